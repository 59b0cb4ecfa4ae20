package com.welneria.framework.items;

/**
 * Outcome of a named item dialog.
 *
 * @param <T> the item type
 */
public class ItemDialogResult<T> {
    private final boolean canceled;
    private final T item;
    private final String name;
    private final T currentItem;

    public ItemDialogResult(boolean canceled, T item, String name, T currentItem) {
        this.canceled = canceled;
        this.item = item;
        this.name = name;
        this.currentItem = currentItem;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * @return the chosen item; when saving, the existing item to overwrite or null for a new one
     */
    public T getItem() {
        return item;
    }

    /**
     * @return the name entered when saving, otherwise the name of the chosen item
     */
    public String getName() {
        return name;
    }

    /**
     * @return the item that was selected in the list when the dialog closed, also on cancel
     */
    public T getCurrentItem() {
        return currentItem;
    }
}
