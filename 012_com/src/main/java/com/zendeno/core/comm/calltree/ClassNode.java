/*
 * Tree node labelled with a class name that also holds a heap object reference, given at
 * construction and returned unchanged by getInfo.
 */
package com.zendeno.core.comm.calltree;

import com.zendeno.core.data.HeapObjectRef;

public class ClassNode extends BaseNode {
	private HeapObjectRef classInfo;

	public ClassNode(String className, HeapObjectRef classInfo) {
		super(className);
		this.classInfo = classInfo;
	}

	public String getName() {
		return (String) this.getUserObject();
	}

	public HeapObjectRef getInfo() {
		return this.classInfo;
	}
}
