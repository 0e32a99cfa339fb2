/*
 * Restricts an edit field to a signed decimal number with at most mIntMaxLength integer digits and
 * mDecMaxLength fraction digits. filter rebuilds the text the edit would produce and keeps the
 * edit only when that whole text matches the pattern. Returning the empty string cancels the edit.
 */
package com.dalratix.jp.dataviewer.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormatSymbols;

public class DecimalInputEditTextFilter implements InputFilter {
    public static final String TAG = "DecimalInputEditTextFilter";

    private int mIntMaxLength;
    private int mDecMaxLength;
    private char mDecimalSeparator;

    public DecimalInputEditTextFilter(int intMaxLength, int decMaxLength) {
        this.mIntMaxLength = intMaxLength;
        this.mDecMaxLength = decMaxLength;
        this.mDecimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String inputTxt = dest.toString();

        String preTxt = inputTxt.substring(0, dstart);

        String cmpTxt = preTxt + source + inputTxt.substring(dend);

        // With limits 3 and 2 and '.' as separator, "-", "-12." and "123.45" match, while "0123"
        // and "1234" do not.
        String regex = "(-|(-?(0|[1-9]\\d{0," + (mIntMaxLength - 1) + "})\\" + mDecimalSeparator + "[0-9]{0,"
                + mDecMaxLength + "})|(-?(0|[1-9]\\d{0," + (mIntMaxLength - 1) + "})))";

        if (cmpTxt.matches(regex)) {
            return source;
        } else {
            return "";
        }
    }
}
