package com.cc.ccdtdiagapp.ui.customconfig;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Lets a "Name:\nvalue" entry show on one visual line. The span made with overlap true gives the
 * lines it covers no height, so the next line is drawn over them; the span made with false, set
 * after it on the last line, gives that line its own height back.
 */
public class SetLineOverlap implements LineHeightSpan {
    /**
     * Shared by both spans of an entry, which are applied one after the other on the main thread.
     */
    private static int savedBottom;
    private static int savedDescent;

    private final boolean overlap;

    public SetLineOverlap(boolean overlap) {
        this.overlap = overlap;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        if (overlap) {
            savedBottom = fm.bottom;
            savedDescent = fm.descent;
            fm.bottom = fm.top;
            fm.descent = fm.ascent;
        } else {
            fm.bottom = savedBottom;
            fm.descent = savedDescent;
        }
    }
}
