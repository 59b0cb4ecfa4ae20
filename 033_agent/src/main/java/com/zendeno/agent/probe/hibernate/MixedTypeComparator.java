/*
 * Orders Integers numerically and Strings lexicographically, and puts an Integer after a String.
 * Every other pairing, including a String against an Integer, compares as -1.
 */
package com.zendeno.agent.probe.hibernate;

import java.util.Comparator;

final class MixedTypeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        if (o1 instanceof Integer && o2 instanceof Integer) {
            return ((Integer) o1).compareTo((Integer) o2);
        } else if (o1 instanceof String && o2 instanceof String) {
            return ((String) o1).compareTo((String) o2);
        } else if (o1 instanceof Integer && o2 instanceof String) {
            return 1;
        } else {
            return -1;
        }
    }
}
