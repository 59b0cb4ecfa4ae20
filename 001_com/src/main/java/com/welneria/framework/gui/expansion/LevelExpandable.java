package com.welneria.framework.gui.expansion;

/**
 * A tree whose rows can be expanded down to a level: automatically, all at once, or back to
 * collapsed.
 */
public interface LevelExpandable {

	void setAutoExpandEnabled(boolean autoExpand);

	boolean isAutoExpandEnabled();

	int getExpandLevel();

	void setExpandLevel(int newLevel);

	void collapseAll();

	void expandAll();

	/**
	 * The indent, in pixels, of each expanded level.
	 */
	void setIndent(int newIndent);
}
