/*
 * Predicate over view items, used by ViewSelector.anyMatch and hasItemTitled.
 */
package com.welneria.framework.gui.viewselector;

public interface ItemMatcher {
    boolean matches(ViewItem item);
}
