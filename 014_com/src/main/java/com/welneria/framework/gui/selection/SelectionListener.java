package com.welneria.framework.gui.selection;

/**
 * Receives the item chosen in a {@link SelectionSource}; null when the choice was cancelled.
 */
public interface SelectionListener<T> {

    void selectionMade(T item);
}
