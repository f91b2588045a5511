package com.cc.ccdtdiagapp.utilities.others;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsFilter implements InputFilter {
    Pattern pattern;
    /**
     * Both arguments must be at least 1, because 0 produces a {0,-1} range and Pattern.compile
     * throws.
     */
    public DecimalDigitsFilter(int preDigit, int digit) {
        pattern = Pattern.compile("[0-9]{0," + (preDigit - 1) + "}+((\\.[0-9]{0," + (digit - 1) + "})?)|(\\.)?");
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This checks dest, the text before the edit. With (3, 2), "12" passes and one more digit
        // gives "123", after which returning "" drops input and null keeps it.
        Matcher matcher=pattern.matcher(dest);
        if(!matcher.matches())
            return "";
        return null;
    }
}
