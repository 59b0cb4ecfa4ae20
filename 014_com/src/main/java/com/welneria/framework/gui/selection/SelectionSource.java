package com.welneria.framework.gui.selection;

/**
 * A component that lets the user choose one item and reports the choice to a listener.
 */
public interface SelectionSource<T> {

    void setSelectionListener(SelectionListener<T> listener);
}
