/*
 * Measures and paints one chip in place of its text range. getSize works out the width from the
 * text, padding, icon and spacing, ellipsizes the text to the available width and stretches the
 * line to the chip height. draw then reuses the width and shown text stored by the latest getSize.
 * A ChipConfiguration must be set before either method is called, because both read it.
 */
package com.taltatro.instaconnect_doctor.NachosUpdate.chip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltatro.instaconnect_doctor.NachosUpdate.ChipConfiguration;

/**
 * Draws its text range as a rounded chip: the text, then the icon at the right end. Nothing reads
 * the data a chip is created with, so it is not kept.
 */
public class ChipSpan extends ReplacementSpan implements Chip {

    private final CharSequence mText;
    private final Drawable mIcon;
    private final int mPadding;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChipConfiguration mChipConfiguration;
    /**
     * The text as last measured, possibly ellipsized; draw paints this rather than mText.
     */
    private CharSequence mShownText;
    /**
     * Includes the trailing chipSpacing, which draw leaves unpainted as the gap before the next
     * chip.
     */
    private int mWidth;

    public ChipSpan(@NonNull Context context, @NonNull CharSequence text, @Nullable Drawable icon, Object data) {
        mText = text;
        mShownText = text;
        mIcon = icon;
        // 8 dp, for example 16 px at density 2.
        mPadding = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    public void setChipConfiguration(ChipConfiguration chipConfiguration) {
        mChipConfiguration = chipConfiguration;
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    @Override
    public String toString() {
        return mText.toString();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        TextPaint textPaint = textPaint(paint);
        int iconSpace = mIcon != null ? mPadding / 2 + iconSize() : 0;
        // Example at density 2 with 72 px chips and 8 px spacing: padding is 16, the icon is 56,
        // icon space is 8 + 56 = 64, so outside = 32 + 64 + 8 = 104.
        int outside = 2 * mPadding + iconSpace + mChipConfiguration.chipSpacing;
        mShownText = mText;
        if (mChipConfiguration.maxAvailableWidth > 0) {
            // With maxAvailableWidth at 600, the text may take 600 - 104 = 496 px before it is cut
            // with an ellipsis.
            mShownText = TextUtils.ellipsize(mText, textPaint, mChipConfiguration.maxAvailableWidth - outside, TextUtils.TruncateAt.END);
        }
        mWidth = (int) Math.ceil(textPaint.measureText(mShownText, 0, mShownText.length())) + outside;
        if (fm != null) {
            Paint.FontMetricsInt textMetrics = textPaint.getFontMetricsInt();
            // Centres the text in the chip height: an ascent of -30 and a descent of 8 (38 px) in
            // a 72 px chip give extra = 17, so the line reports an ascent of -47 and a descent of
            // 25.
            int extra = Math.max(0, (mChipConfiguration.chipHeight - (textMetrics.descent - textMetrics.ascent)) / 2);
            fm.ascent = textMetrics.ascent - extra;
            fm.descent = textMetrics.descent + extra;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return mWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        TextPaint textPaint = textPaint(paint);
        float chipTop = top + (bottom - top - mChipConfiguration.chipHeight) / 2f;
        // The right edge stops chipSpacing short of the measured width.
        RectF rect = new RectF(x, chipTop, x + mWidth - mChipConfiguration.chipSpacing, chipTop + mChipConfiguration.chipHeight);
        mBackgroundPaint.setColor(mChipConfiguration.chipBackground);
        canvas.drawRoundRect(rect, mChipConfiguration.chipCornerRadius, mChipConfiguration.chipCornerRadius, mBackgroundPaint);
        textPaint.setColor(mChipConfiguration.chipTextColor);
        // Places the text's vertical middle on the chip's centre line.
        float baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(mShownText, 0, mShownText.length(), x + mPadding, baseline, textPaint);
        if (mIcon != null) {
            // The icon sits one padding in from the chip's right edge and is centred vertically.
            int iconLeft = (int) rect.right - mPadding - iconSize();
            int iconTop = (int) (rect.centerY() - iconSize() / 2f);
            mIcon.setBounds(iconLeft, iconTop, iconLeft + iconSize(), iconTop + iconSize());
            mIcon.draw(canvas);
        }
    }

    private TextPaint textPaint(Paint paint) {
        // A copy, so setting the chip text size does not change the view's own paint.
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTextSize(mChipConfiguration.chipTextSize);
        return textPaint;
    }

    private int iconSize() {
        // The icon is a square of the chip height minus one padding, for example 72 - 16 = 56 px.
        return mChipConfiguration.chipHeight - mPadding;
    }
}
