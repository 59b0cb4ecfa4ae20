/*
 * Tree leaf named by the last segment of a class name that collects every record mapped to that
 * name in its package.
 */
package com.zendeno.core.model.tree;

import com.zendeno.core.heap2.ClassRecord;

public class MemberLeafNode extends TreeNodeBase {
	private ClassRecord[] samples;

	public MemberLeafNode(String name, ClassRecord record) {
		super(name);
		samples = new ClassRecord[] {record};
	}

	@Override
	public String getName() {
		return (String) getUserObject();
	}

	public ClassRecord[] getSamples() {
		return samples;
	}

	public String getQualifiedName() {
		// The parent must be a PackageNode. A leaf Map under java.util gives java.util.Map;
		// directly under the unnamed root, the result starts with a dot, as in .Map.
		PackageNode parent = (PackageNode) getParent();
		String packageName = parent.getQualifiedName();
		return packageName + "." + getName();
	}

	public void addSample(ClassRecord record) {
		// Copies into an array one longer, keeping addition order; getSamples hands out the array
		// itself.
		int count = samples.length;
		ClassRecord[] newSamples = new ClassRecord[count + 1];
		System.arraycopy(samples, 0, newSamples, 0, count);
		newSamples[count] = record;
		samples = newSamples;
	}
}
