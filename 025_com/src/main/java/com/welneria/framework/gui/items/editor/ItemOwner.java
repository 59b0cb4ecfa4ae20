package com.welneria.framework.gui.items.editor;

/**
 * What an {@link ItemEditorPanel} reports to: the list that holds the edited items.
 */
public interface ItemOwner {

    /**
     * An edited item has changed.
     */
    void modified();
}
