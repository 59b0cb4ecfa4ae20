package com.zendeno.core.comm.calltree;

import com.zendeno.core.model.HeapItem;

/**
 * Tree node for a class; the user object holds the class name.
 */
public class ClassNode extends BaseNode {
	private HeapItem classInfo;

	public ClassNode(String className, HeapItem classInfo) {
		super(className);
		this.classInfo = classInfo;
	}

	public String getName() {
		return (String) this.getUserObject();
	}

	public HeapItem getInfo() {
		return this.classInfo;
	}
}
