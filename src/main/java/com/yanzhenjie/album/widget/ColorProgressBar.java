/*
 * Adds setColorFilter, which tints only the indeterminate drawable by wrapping one colour in a
 * ColorStateList that gives that colour in every state. The three constructors pass straight
 * through to ProgressBar.
 */
package com.yanzhenjie.album.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate progress bar whose colour is set from code.
 */
public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context) {
        super(context);
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorFilter(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
