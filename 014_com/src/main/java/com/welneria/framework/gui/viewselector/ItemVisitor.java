/*
 * Callback that ViewSelector.visitItems invokes once per item, the root included.
 */
package com.welneria.framework.gui.viewselector;

public interface ItemVisitor {
    void visit(ViewItem item);
}
