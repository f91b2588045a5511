package com.cc.ccdtdiagapp.utilities.others;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsFilter implements InputFilter {
    Pattern pattern;
    /**
     * Allows up to preDigit whole digits and up to digit decimal digits. Neither argument may be
     * negative, because that produces a {0,-1} range and Pattern.compile throws.
     */
    public DecimalDigitsFilter(int preDigit, int digit) {
        pattern = Pattern.compile("[0-9]{0," + preDigit + "}+((\\.[0-9]{0," + digit + "})?)|(\\.)?");
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This checks the text as the edit would leave it. With (3, 2), "123" passes and one more
        // digit gives "1234", so returning "" drops the input, while null keeps it.
        Matcher matcher=pattern.matcher(new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()));
        if(!matcher.matches())
            return "";
        return null;
    }
}
