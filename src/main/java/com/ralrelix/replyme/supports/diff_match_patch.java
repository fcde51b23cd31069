/*
 * Adds to the DiffMatchPatch library class a method that turns a diff list into a SpannableString.
 * Both removed and added text appear inline, each styled according to its diff operation.
 */
package com.ralrelix.replyme.supports;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.sksamuel.diffpatch.DiffMatchPatch;

import java.util.LinkedList;

/**
 * diff-match-patch with a spannable rendering of a diff, used to show a correction against the
 * original answer.
 */
public class diff_match_patch extends DiffMatchPatch {

    /**
     * All diff texts in order: deleted text red and struck through, inserted text green and bold,
     * equal text without spans (so a correction equal to the answer gives a plain string).
     */
    public SpannableString diff_spannable(LinkedList<Diff> diffs) {
        // The text is built from the same diffs in the same order, so the running offset start
        // always points at the current diff's text.
        SpannableString spannable = new SpannableString(diff_text(diffs));
        int start = 0;
        for (Diff aDiff : diffs) {
            int end = start + aDiff.text.length();
            if (aDiff.operation == Operation.DELETE) {
                spannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (aDiff.operation == Operation.INSERT) {
                spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 150, 0)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end;
        }
        return spannable;
    }

    /**
     * Concatenates the text of every diff, including deletions, so the result is neither the old
     * text nor the new one but both interleaved.
     */
    private static String diff_text(LinkedList<Diff> diffs) {
        StringBuilder text = new StringBuilder();
        for (Diff aDiff : diffs) {
            text.append(aDiff.text);
        }
        return text.toString();
    }
}
