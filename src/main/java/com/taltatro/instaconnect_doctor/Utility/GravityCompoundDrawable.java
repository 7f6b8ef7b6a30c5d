/*
 * Wraps another drawable and passes its size, alpha, colour filter and opacity straight through;
 * only draw differs, moving the canvas so the wrapped drawable lines up with the first text line.
 */
package com.taltatro.instaconnect_doctor.Utility;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * A compound drawable for a TextView that is drawn beside the first line of the text, where
 * TextView would centre it on all the lines.
 */
public class GravityCompoundDrawable extends Drawable {

    private final Drawable mDrawable;

    public GravityCompoundDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The callback must be the TextView this drawable is set on; any other host fails the
        // cast.
        TextView textView = (TextView) getCallback();
        int textHeight = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
        canvas.save();
        // Shifts by half of one line height minus the text height. Example: text height 90 and
        // line height 30 give (30 - 90) / 2 = -30, so it moves up 30 pixels.
        canvas.translate(0, (textView.getLineHeight() - textHeight) / 2f);
        mDrawable.draw(canvas);
        // Restoring keeps the translation out of the rest of the TextView's drawing.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }
}
