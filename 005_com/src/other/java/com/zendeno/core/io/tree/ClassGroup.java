/*
 * Class-level InstanceGroup used for groups of class objects: it reports isClassLevel true,
 * rejects every item in acceptsItem, and keeps the parent's class-id tracking.
 */
package com.zendeno.core.io.tree;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.snapshot.ClassDescLookup;

public class ClassGroup extends InstanceGroup{
	public ClassGroup(HeapAnalysis information, HeapItem group) {
		super(information, group);
	}

	@Override
	public boolean acceptsItem(ClassDescLookup item) {
		return false;
	}

	@Override
	public boolean isClassLevel() {
		return true;
	}
}
