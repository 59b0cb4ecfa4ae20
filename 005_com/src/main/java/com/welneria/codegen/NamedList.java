/*
 * Holds a list together with a name in final fields; the list is stored as given, so later changes
 * to it show through getItems.
 */
package com.welneria.codegen;

import java.util.List;

public class NamedList<C> {
    private final List<C> items;
    private final String name;

    public NamedList(List<C> items, String name) {
        this.items = items;
        this.name = name;
    }

    public List<C> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
