/*
 * Row for a class nested under a package row; it differs from ObjectRow only by showing the class
 * icon.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.model.HeapNode;
import com.zendeno.frontend.ui.components.icons.Icons;
import com.zendeno.frontend.ui.components.table.TreeModel;

import javax.swing.Icon;

public class ClassNode extends ObjectRow {

	public ClassNode(HeapNode item, TreeModel parent) {
		super(item, parent);
	}

	@Override
	protected Icon getIcon() {
		return Icons.CLASS;
	}

}
