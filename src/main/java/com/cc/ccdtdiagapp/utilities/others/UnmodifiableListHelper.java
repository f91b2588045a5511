package com.cc.ccdtdiagapp.utilities.others;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class UnmodifiableListHelper {
    @SuppressWarnings("unchecked")
    static <T> List<T> fromArray(T[] input) {
        List<T> l = new ArrayList<T>(input.length);
        for (T i : input) {
            l.add(Objects.requireNonNull(i));
        }
        return Collections.unmodifiableList((List<T>) l);
    }
}
