/*
 * Tree node for a method name that collects every ClassInfo registered under that name, starting
 * with the one given at construction and growing by one with each addMethod call.
 */
package com.zendeno.core.comm.calltree;

import com.zendeno.core.model.ClassInfo;

public class MethodNode extends BaseNode {
	private ClassInfo[] methods;

	public MethodNode(String name, ClassInfo classInfo) {
		super(name);
		this.methods = new ClassInfo[] { classInfo };
	}

	public String getName() {
		return (String) this.getUserObject();
	}

	public ClassInfo[] getMethods() {
		return this.methods;
	}

	/**
	 * The parent must be a PathNode or the cast throws; a parent path a.b and the name run give
	 * a.b.run.
	 */
	public String getQualifiedName() {
		return new StringBuffer().append(((PathNode) getParent()).getPathName()).append(".").append(getName()).toString();
	}

	/**
	 * Copies into an array one slot larger and appends, so insertion order is kept and duplicates
	 * are not checked; three entries become four, with the new one last.
	 */
	public void addMethod(ClassInfo classInfo) {
		int n = this.methods.length;
		ClassInfo[] newMethods = new ClassInfo[n + 1];
		System.arraycopy(this.methods, 0, newMethods, 0, n);
		newMethods[n] = classInfo;

		this.methods = newMethods;
	}
}
