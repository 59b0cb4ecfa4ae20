/*
 * Keeps a list of class path entry strings in one mutable field, so the default resolution in
 * ClassPathSource can run on them.
 */
package com.zendeno.settings;

import java.util.Collections;
import java.util.List;

public class ClassPathHolder implements ClassPathSource {
	private List<String> classPathEntries;

	public ClassPathHolder() {
		// The default list comes from Collections.emptyList, which is immutable, so adding to it
		// throws.
		this(Collections.emptyList());
	}

	public ClassPathHolder(List<String> classPathEntries) {
		this.classPathEntries = classPathEntries;
	}

	@Override
	public List<String> getClassPathEntries() {
		return classPathEntries;
	}

	@Override
	public void setClassPathEntries(List<String> entries) {
		classPathEntries = entries;
	}
}
