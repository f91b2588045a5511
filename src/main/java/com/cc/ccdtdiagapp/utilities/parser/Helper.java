package com.cc.ccdtdiagapp.utilities.parser;

/**
 * String helper in the style of the C# one the parser follows.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * True for null, "" or text made only of whitespace.
     */
    public static boolean IsNullOrWhiteSpace(String value) {
        return value == null || value.trim().isEmpty();
    }
}
