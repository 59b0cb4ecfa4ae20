package com.welneria.framework.gui;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

// Maps a TreePath onto the corresponding path in the given TreeModel, or
// returns null if there is none.
public interface TreePathResolver {
	/**
	 * Implementations may return null; callers skip unresolved paths.
	 */
	public TreePath resolve(TreePath path, TreeModel model);
}
