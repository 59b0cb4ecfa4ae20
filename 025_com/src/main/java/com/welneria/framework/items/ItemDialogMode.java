package com.welneria.framework.items;

/**
 * What a named item dialog is opened for: picking an item, saving under a new or existing name, or
 * only looking at and deleting the saved items.
 */
public enum ItemDialogMode {
    OPEN,
    SAVE,
    SHOW
}
