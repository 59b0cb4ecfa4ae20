/*
 * Receives tree paths one at a time, as JTreeUtils.resolvePaths delivers them.
 */
package com.welneria.framework.gui;

import javax.swing.tree.TreePath;

public interface TreePathConsumer {
    public void accept(TreePath path);
}
