package com.taltatro.instaconnect_doctor.Utility;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Like InputFilterMinMax, but lets a number below min stand while more digits can still bring it
 * into range (typing "1" on the way to "10"). The caller checks the minimum on submit.
 */
public class InputFilterMinMaxNew implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMaxNew(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            int input = Integer.parseInt(result);
            if (input <= max && (input >= min || input * 10 <= max)) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a number: the edit is refused.
        }
        return "";
    }
}
