/*
 * Predicate over tree items, used by TreeBase.anyItemMatches and hasItemTitled.
 */
package com.welneria.framework.gui.nodes;

public interface ItemMatcher {
    boolean matches(Node2 item);
}
