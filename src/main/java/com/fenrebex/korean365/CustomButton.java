package com.fenrebex.korean365;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Button that the settings and notice screens use in their layouts.
 */
public class CustomButton extends Button {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
