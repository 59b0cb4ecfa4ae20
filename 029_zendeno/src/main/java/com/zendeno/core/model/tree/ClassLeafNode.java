/*
 * Leaf used for array classes that reports the record's array type instead of the INSTANCE type of
 * its base class.
 */
package com.zendeno.core.model.tree;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;

public class ClassLeafNode extends MemberLeafNode {
	private HeapItemType kind;

	public ClassLeafNode(String name, ClassRecord record) {
		super(name, record);
		// Fixed from the first record; records added later through addSample do not change it.
		kind = record.getArrayType();
	}

	@Override
	public HeapItemType getType() {
		return kind;
	}
}
