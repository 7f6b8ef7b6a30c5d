package com.taltatro.instaconnect_doctor.NachosUpdate.chip;

/**
 * A chip of a NachoTextView. Its toString() is the chip's text.
 */
public interface Chip {

    CharSequence getText();
}
