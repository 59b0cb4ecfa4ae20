/*
 * Result of AbstractFileDialog.show: the typed name, the chosen item and the dialog's item list.
 */
package com.welneria.framework.filedialog;

import java.util.List;

public class Selection<T extends Named> {
    private String name;
    private T item;
    private List<T> items;

    public Selection(String name, T item, List<T> items) {
        this.name = name;
        this.item = item;
        this.items = items;
    }

    /**
     * True only when neither a name nor an item was chosen, as built when the dialog reports
     * isReady.
     */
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
