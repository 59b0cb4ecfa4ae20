/*
 * Gives an item a string key for matching and lookup.
 */
package com.welneria.framework.selection;

public interface Keyed {
    String getKey();
}
