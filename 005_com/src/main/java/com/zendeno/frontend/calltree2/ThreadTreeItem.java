/*
 * A labeled tree item that also reports whether it is a leaf.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.components.LabeledItem;

public interface ThreadTreeItem extends LabeledItem {
	boolean isLeaf2();

	@Override
	String getLabel();
}
