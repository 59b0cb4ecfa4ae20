/*
 * Scope reported with each edit to EditHistory.notifyEdit.
 */
package com.welneria.framework.gui.undo;

public enum EditScope {
    ANY,
    FIRST_UNDO,
    FIRST_REDO
}
