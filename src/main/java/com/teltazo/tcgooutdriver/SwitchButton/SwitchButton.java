/*
 * Adds nothing to CompoundButton beyond its two constructors, so drawing and toggling come wholly
 * from the platform class and the layout's style.
 */
package com.teltazo.tcgooutdriver.SwitchButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off button; a tap toggles its checked state.
 */
public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
