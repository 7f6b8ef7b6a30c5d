/*
 * Turns typed text into chip spans by watching its own edits. beforeTextChanged marks every chip
 * that the coming change touches. afterTextChanged then deletes those chips and, if any unchipped
 * text holds a terminator, rewrites each stretch of unchipped text as chips. A chip tokenizer must
 * be set before the watcher or setText(List) can do anything, because it creates the chips and
 * shares one ChipConfiguration with them. onMeasure keeps that configuration's width current, and
 * a touch that ends on a chip goes to the click listener.
 */
package com.taltatro.instaconnect_doctor.NachosUpdate;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.taltatro.instaconnect_doctor.NachosUpdate.chip.Chip;
import com.taltatro.instaconnect_doctor.NachosUpdate.tokenizer.SpanChipTokenizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A text field of chips. Typing a terminator character turns all text that is not yet a chip into
 * chips, split at the terminators; a picked suggestion becomes a chip. A chip that loses any of
 * its characters is removed whole.
 */
public class NachoTextView extends AppCompatMultiAutoCompleteTextView implements TextWatcher {

    public interface OnChipClickListener {
        void onChipClick(Chip chip, MotionEvent event);
    }

    /**
     * Shared with every chip through the tokenizer, so a change such as maxAvailableWidth reaches
     * each chip on its next measure.
     */
    private final ChipConfiguration mChipConfiguration;
    private final Set<Character> mChipTerminators = new HashSet<>();
    /**
     * Filled in beforeTextChanged and emptied in afterTextChanged of the same edit.
     */
    private final List<Chip> mChipsToRemove = new ArrayList<>();
    private SpanChipTokenizer<?> mChipTokenizer;
    private OnChipClickListener mOnChipClickListener;
    /**
     * Set while this view rewrites its own text, so the watcher ignores the edits that this
     * causes.
     */
    private boolean mIsEditing;

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Example: a 40 px text size gives 72 px chips with a 36 px corner radius, which makes a
        // pill shape. The spacing is 4 dp.
        int chipHeight = (int) (getTextSize() * 1.8f);
        mChipConfiguration = new ChipConfiguration((int) (4 * density), Color.parseColor("#E0E0E0"),
                chipHeight / 2, getCurrentTextColor(), (int) getTextSize(), chipHeight);
        // The view listens to its own text so it can fix up chips after each edit.
        addTextChangedListener(this);
    }

    /**
     * The behavior 0 (the only one used) turns all unchipped text into chips.
     */
    public void addChipTerminator(char character, int behavior) {
        mChipTerminators.add(character);
    }

    public void setOnChipClickListener(OnChipClickListener onChipClickListener) {
        mOnChipClickListener = onChipClickListener;
    }

    public void setChipTokenizer(SpanChipTokenizer<?> chipTokenizer) {
        mChipTokenizer = chipTokenizer;
        // Gives the tokenizer the shared configuration before it creates any chips.
        chipTokenizer.applyConfiguration(mChipConfiguration);
        setTokenizer(chipTokenizer);
    }

    public SpanChipTokenizer<?> getChipTokenizer() {
        return mChipTokenizer;
    }

    public List<Chip> getAllChips() {
        if (mChipTokenizer == null) {
            return new ArrayList<>();
        }
        return mChipTokenizer.findAllChips(getText());
    }

    /**
     * Replaces the text with one chip for each value.
     */
    public void setText(List<String> chipValues) {
        SpannableStringBuilder chips = new SpannableStringBuilder();
        for (String value : chipValues) {
            // This needs a tokenizer to be set. Blank values are skipped and the rest are trimmed,
            // so ["a", " ", " b "] gives chips "a" and "b".
            appendChip(chips, value);
        }
        setText(chips);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super measures, so chip widths computed during this layout use the new width.
        mChipConfiguration.maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The chip is looked up before the base class handles the event, and only when the finger
        // is lifted.
        Chip touchedChip = event.getAction() == MotionEvent.ACTION_UP ? findChip(event) : null;
        boolean handled = super.onTouchEvent(event);
        if (touchedChip != null && mOnChipClickListener != null) {
            mOnChipClickListener.onChipClick(touchedChip, event);
            // A tap on a chip returns true, whatever the base class returned.
            return true;
        }
        return handled;
    }

    private Chip findChip(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        // Touch coordinates become layout coordinates by subtracting the padding and adding the
        // scroll.
        float x = event.getX() - getTotalPaddingLeft() + getScrollX();
        int line = layout.getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY());
        Editable text = getText();
        for (Chip chip : getAllChips()) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            if (layout.getLineForOffset(start) == line) {
                float left = layout.getPrimaryHorizontal(start);
                // A chip that ends at the end of its line reaches to the line's right edge, so a
                // touch just past its last glyph still hits it.
                float right = end < layout.getLineEnd(line) ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
                if (x >= left && x < right) {
                    return chip;
                }
            }
        }
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A count of 0 is a pure insertion, which cannot overwrite a chip.
        if (mIsEditing || mChipTokenizer == null || count == 0) {
            return;
        }
        Spanned text = (Spanned) s;
        for (Chip chip : mChipTokenizer.findAllChips(s)) {
            // Overlap test: a chip at [5,10) is marked when one character at 9 is deleted (5 < 10
            // and 10 > 9), but not when the deleted character is at 10.
            if (text.getSpanStart(chip) < start + count && text.getSpanEnd(chip) > start) {
                mChipsToRemove.add(chip);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mIsEditing || mChipTokenizer == null) {
            return;
        }
        mIsEditing = true;
        // Each chip the edit touched is removed whole through the tokenizer.
        for (Chip chip : mChipsToRemove) {
            mChipTokenizer.deleteChip(chip, s);
        }
        mChipsToRemove.clear();
        // Runs while mIsEditing is set, so the replacements it makes do not re-enter this method.
        chipifyAll(s);
        mIsEditing = false;
    }

    private void chipifyAll(Editable text) {
        List<int[]> runs = new ArrayList<>();
        int runStart = 0;
        // Builds the runs of plain text around the chips: "ab" followed by a chip and then "c,"
        // gives the runs [0,2) and [chip end, length).
        for (Chip chip : mChipTokenizer.findAllChips(text)) {
            runs.add(new int[]{runStart, text.getSpanStart(chip)});
            runStart = text.getSpanEnd(chip);
        }
        runs.add(new int[]{runStart, text.length()});
        boolean hasTerminator = false;
        for (int[] run : runs) {
            for (int i = run[0]; i < run[1]; i++) {
                hasTerminator |= mChipTerminators.contains(text.charAt(i));
            }
        }
        // If no run contains a terminator, the text is left unchanged.
        if (!hasTerminator) {
            return;
        }
        // From the last run back, so the positions of earlier runs stay valid.
        for (int r = runs.size() - 1; r >= 0; r--) {
            int start = runs.get(r)[0];
            int end = runs.get(r)[1];
            SpannableStringBuilder chips = new SpannableStringBuilder();
            StringBuilder value = new StringBuilder();
            // The step at i == end flushes the last value, so "foo,bar" with ',' as a terminator
            // gives chips "foo" and "bar".
            for (int i = start; i <= end; i++) {
                if (i == end || mChipTerminators.contains(text.charAt(i))) {
                    appendChip(chips, value.toString());
                    value.setLength(0);
                } else {
                    value.append(text.charAt(i));
                }
            }
            // An empty run is skipped. A run of only spaces and terminators is replaced by nothing
            // and so disappears.
            if (start < end) {
                text.replace(start, end, chips);
            }
        }
    }

    private void appendChip(SpannableStringBuilder chips, String value) {
        // The chip gets the trimmed value, and a value that is blank after trimming adds no chip.
        if (value.trim().length() > 0) {
            chips.append(mChipTokenizer.terminateToken(value.trim()));
        }
    }
}
