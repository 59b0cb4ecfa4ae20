package com.zendeno.core;

import java.util.List;

/**
 * Small helpers for lists.
 */
public class ListUtil {

    private ListUtil() {
    }

    /**
     * Appends to target each element of more that it does not hold yet, in the order of more.
     *
     * @return target
     */
    public static <T> List<T> merge(List<T> target, List<? extends T> more) {
        for (T element : more) {
            if (!target.contains(element)) {
                target.add(element);
            }
        }
        return target;
    }
}
