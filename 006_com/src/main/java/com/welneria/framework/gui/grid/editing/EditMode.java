/*
 * Tells editCell whether to clear, keep or fill its queue of columns.
 */
package com.welneria.framework.gui.grid.editing;

public enum EditMode {
    NONE,
    ALL_EMPTY,
    KEEP
}
