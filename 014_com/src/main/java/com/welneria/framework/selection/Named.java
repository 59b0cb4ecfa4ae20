/*
 * Gives an item a display name that can be changed.
 */
package com.welneria.framework.selection;

public interface Named {
    String getName();
    void setName(String name);
}
