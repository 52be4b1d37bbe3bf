// Stand-in for AdMob's mediation adapter class, used only as the key of network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
