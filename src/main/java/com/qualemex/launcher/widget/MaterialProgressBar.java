/*
 * A plain View that draws an animated spinner as its own background and ties the animation to the
 * view's visibility. Every constructor calls initSpinner after the superclass constructor, so the
 * spinner is ready before any later setVisibility call. The spinner runs while the view is VISIBLE
 * and is stopped otherwise.
 */
package com.qualemex.launcher.widget;

import ui.widget.progress.material.drawable.SpinnerDrawable;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class MaterialProgressBar extends View
{
    public MaterialProgressBar(Context context)
    {
        super(context);
        initSpinner();
    }

    public MaterialProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSpinner();
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttrs)
    {
        super(context, attrs, defStyleAttrs);
        initSpinner();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttrs,
            int defStyleRes)
    {
        super(context, attrs, defStyleAttrs, defStyleRes);
        initSpinner();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // INVISIBLE and GONE both stop the animation; only VISIBLE starts it.
        if (visibility == VISIBLE)
            spinner.start();
        else spinner.stop();
    }

    private void initSpinner()
    {
        spinner = new SpinnerDrawable(getContext(), this);
        spinner.setSize(0);
        spinner.setColors(
                0xfff44336,
                0xff9c27b0,
                0xff3f51b5,
                0xff03a9f4,
                0xff009688,
                0xff8bc34a,
                0xffff9800
        );
        spinner.setAlpha(255);
        spinner.setArrowEnabled(false);
        // The spinner becomes the background, so the view draws it without overriding onDraw.
        setBackground(spinner);
        // Start at once if the view is already visible, since setVisibility may never be called.
        if (getVisibility() == VISIBLE)
            spinner.start();
    }

    private SpinnerDrawable spinner;
}
