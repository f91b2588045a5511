/*
 * Reduces a TextWatcher to one validate hook that gets the watched view and its full text after
 * each edit; the other two callbacks are final no-ops.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * TextWatcher that calls validate with the watched view and its text after each edit.
 */
public abstract class AppTextValidator implements TextWatcher {
    private final TextView textView;

    public AppTextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        // Reads the whole text from the view, not from the Editable passed in.
        validate(textView, textView.getText().toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
