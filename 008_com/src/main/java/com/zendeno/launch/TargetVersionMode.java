package com.zendeno.launch;

import com.welneria.framework.platform.Labeled;

/**
 * Title: TargetVersionMode
 * <p/>
 * Description: Determines whether the JDK version should be detected automatically or be assigned manually.
 */

public enum TargetVersionMode implements Labeled {

	/**
	 * Note the argument order is label first, then value, the reverse of SyncMode; value is what
	 * gets stored.
	 */
	AUTO("Automatic detection or fallback to default JDK version", "auto"),
	MANUAL("Use target version", "manual");

	private String label;
	private String value;

	private TargetVersionMode(String label, String value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	public TargetVersionMode[] getValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
