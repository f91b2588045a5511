package com.cc.ccdtdiagapp.utilities.others;

import java.util.List;

final class SingletonListHelper {
    @SuppressWarnings("unchecked")
    static <T> List<T> of(T e) {
        // A null e throws NullPointerException, and the returned list cannot be modified.
        return UnmodifiableListHelper.fromArray((T[]) new Object[]{e});
    }
}
