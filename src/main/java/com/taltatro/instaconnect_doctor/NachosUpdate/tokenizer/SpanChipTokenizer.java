/*
 * Tells MultiAutoCompleteTextView where the token under the cursor begins and ends, using chip
 * spans as the boundaries, and turns a finished token into chip text. findTokenStart and
 * findTokenEnd both walk the list from findAllChips, which reads the spans of mChipClass and
 * orders them by start offset. terminateToken builds each chip with mChipCreator and the
 * configuration from applyConfiguration, so until applyConfiguration runs, configureChip receives
 * null. deleteChip takes out a chip's span and its text together.
 */
package com.taltatro.instaconnect_doctor.NachosUpdate.tokenizer;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.MultiAutoCompleteTextView;

import com.taltatro.instaconnect_doctor.NachosUpdate.ChipConfiguration;
import com.taltatro.instaconnect_doctor.NachosUpdate.chip.Chip;
import com.taltatro.instaconnect_doctor.NachosUpdate.chip.ChipSpan;
import com.taltatro.instaconnect_doctor.NachosUpdate.chip.ChipSpanChipCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A chip is a span of chipClass over its text and one trailing space (so lines can break between
 * chips). The text between chips is the token that suggestions complete; a picked suggestion
 * becomes a chip.
 */
public class SpanChipTokenizer<C extends Chip> implements MultiAutoCompleteTextView.Tokenizer {

    private final Context mContext;
    private final ChipSpanChipCreator mChipCreator;
    private final Class<C> mChipClass;
    private ChipConfiguration mChipConfiguration;

    public SpanChipTokenizer(Context context, ChipSpanChipCreator chipCreator, Class<C> chipClass) {
        mContext = context;
        mChipCreator = chipCreator;
        mChipClass = chipClass;
    }

    public void applyConfiguration(ChipConfiguration chipConfiguration) {
        mChipConfiguration = chipConfiguration;
    }

    /**
     * The chips in text order.
     */
    public List<Chip> findAllChips(CharSequence text) {
        // The cast makes a Spanned text a precondition; a plain String throws ClassCastException
        // here.
        Spanned spanned = (Spanned) text;
        List<Chip> chips = new ArrayList<>(Arrays.asList(spanned.getSpans(0, text.length(), mChipClass)));
        Collections.sort(chips, (first, second) -> spanned.getSpanStart(first) - spanned.getSpanStart(second));
        return chips;
    }

    public void deleteChip(Chip chip, Editable text) {
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // getSpanStart gives -1 when the chip is not attached to this text, and then nothing is
        // changed.
        if (start < 0) {
            return;
        }
        text.removeSpan(chip);
        text.delete(start, end);
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Since chips come in order, the loop keeps the end of the last chip ending at or before
        // the cursor. Example: "Ann Bo" with the chip "Ann " over 0..4 and the cursor at 6 gives
        // start 4, so the token is "Bo".
        int start = 0;
        for (Chip chip : findAllChips(text)) {
            int chipEnd = ((Spanned) text).getSpanEnd(chip);
            if (chipEnd <= cursor) {
                start = chipEnd;
            }
        }
        // Skips spaces after the last chip, and stops at the cursor so the token never starts past
        // it.
        while (start < cursor && text.charAt(start) == ' ') {
            start++;
        }
        return start;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // The first chip starting at or after the cursor bounds the token; with no such chip the
        // token runs to the end of the text.
        for (Chip chip : findAllChips(text)) {
            int chipStart = ((Spanned) text).getSpanStart(chip);
            if (chipStart >= cursor) {
                return chipStart;
            }
        }
        return text.length();
    }

    /**
     * Returns the text as a chip. The text must not be empty.
     */
    @Override
    public CharSequence terminateToken(CharSequence text) {
        // The span covers the trailing space as well, so "Bo" becomes "Bo " with the chip over
        // 0..3.
        SpannableString chipText = new SpannableString(text + " ");
        ChipSpan chip = mChipCreator.createChip(mContext, text, null);
        mChipCreator.configureChip(chip, mChipConfiguration);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the chip out of its
        // span.
        chipText.setSpan(chip, 0, chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chipText;
    }
}
