package com.taltatro.instaconnect_doctor.NachosUpdate;

/**
 * How chips look. Sizes are in pixels. maxAvailableWidth is the text view's inner width (0 while
 * unknown); longer chips are ellipsized to fit it.
 */
public class ChipConfiguration {

    public final int chipSpacing;
    public final int chipBackground;
    public final int chipCornerRadius;
    public final int chipTextColor;
    public final int chipTextSize;
    public final int chipHeight;
    public int maxAvailableWidth;

    public ChipConfiguration(int chipSpacing, int chipBackground, int chipCornerRadius, int chipTextColor, int chipTextSize, int chipHeight) {
        this.chipSpacing = chipSpacing;
        this.chipBackground = chipBackground;
        this.chipCornerRadius = chipCornerRadius;
        this.chipTextColor = chipTextColor;
        this.chipTextSize = chipTextSize;
        this.chipHeight = chipHeight;
    }
}
