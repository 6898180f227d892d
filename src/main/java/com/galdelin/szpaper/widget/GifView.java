package com.galdelin.szpaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning loading view shown while an article is fetched.
 */
public class GifView extends ProgressBar {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
