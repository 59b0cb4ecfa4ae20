/*
 * Holds what the selection dialog returns: the typed name, the chosen item and the list of edited
 * items. isEmpty is true only when name and item are both null, as when the dialog is cancelled.
 */
package com.welneria.framework.selection;

import java.util.List;

public class SelectionResult<T extends Named> {
    private String name;
    private T item;
    private List<T> items;

    public SelectionResult(String name, T item, List<T> items) {
        this.name = name;
        this.item = item;
        this.items = items;
    }

    public boolean isEmpty() {
        return item == null && name == null;
    }

    public String getName() {
        return name;
    }

    public T getItem() {
        return item;
    }

    public List<T> getItems() {
        return items;
    }
}
