/*
 * Tree node labelled with a package name; getName returns that label.
 */
package com.zendeno.core.comm.calltree;

public class PackageNode extends BaseNode {
	public PackageNode(String name) {
		super(name);
	}

	public String getName() {
		return (String) this.getUserObject();
	}
}
