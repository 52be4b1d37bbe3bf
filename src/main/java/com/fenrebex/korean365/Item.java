/*
 * Holds one phrase as shown in the lists: its text in the chosen language, the Korean text, its
 * romanization, a favorite flag, its category number, a timestamp and a raw sound resource id.
 * Both activities build it from parallel string arrays, with index as the zero-based position in
 * those arrays; that position, as a string, is also what the favorites preference sets store.
 */
package com.fenrebex.korean365;

public class Item {
    private int index;
    private String selectedLangText;
    private String koreanText;
    private String romanizationText;
    private boolean isFavorite;
    private int category;
    /**
     * Milliseconds since the epoch; FavoritesActivity sorts by it, newest first.
     */
    private long timestamp;
    /**
     * 0 when getIdentifier found no matching raw resource.
     */
    private int soundResourceId; // To store the sound resource ID

    public Item(int index, String selectedLangText, String koreanText, String romanizationText, boolean isFavorite, int category, long timestamp, int soundResourceId) {
        this.index = index;
        this.selectedLangText = selectedLangText;
        this.koreanText = koreanText;
        this.romanizationText = romanizationText;
        this.isFavorite = isFavorite;
        this.category = category;
        this.timestamp = timestamp;
        this.soundResourceId = soundResourceId; // Store the sound resource ID
    }

    public int getSoundResourceId() {
        return soundResourceId;
    }

    public void setSoundResourceId(int soundResourceId) {
        this.soundResourceId = soundResourceId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSelectedLangText() {
        return selectedLangText;
    }

    public void setSelectedLangText(String selectedLangText) {
        this.selectedLangText = selectedLangText;
    }

    public String getKoreanText() {
        return koreanText;
    }

    public void setKoreanText(String koreanText) {
        this.koreanText = koreanText;
    }

    public String getRomanizationText() {
        return romanizationText;
    }

    public void setRomanizationText(String romanizationText) {
        this.romanizationText = romanizationText;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
