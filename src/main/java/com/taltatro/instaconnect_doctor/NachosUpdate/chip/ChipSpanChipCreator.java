package com.taltatro.instaconnect_doctor.NachosUpdate.chip;

import android.content.Context;

import androidx.annotation.NonNull;

import com.taltatro.instaconnect_doctor.NachosUpdate.ChipConfiguration;

/**
 * Makes the ChipSpan for a chip's text; configureChip gives it the text view's chip look.
 */
public abstract class ChipSpanChipCreator {

    public abstract ChipSpan createChip(@NonNull Context context, @NonNull CharSequence text, Object data);

    public void configureChip(@NonNull ChipSpan chip, @NonNull ChipConfiguration chipConfiguration) {
        chip.setChipConfiguration(chipConfiguration);
    }
}
