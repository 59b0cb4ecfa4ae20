package com.zendeno.launch;

import com.welneria.framework.platform.Labeled;

/*

 Title:  JdkChoice

 Description:	Determines whether the default JDK is used or overridden with another one.
*/

public enum JdkChoice implements Labeled {
	/**
	 * Both constants keep label first and value second; value "auto" or "override" is what gets
	 * stored.
	 */
	DEFAULT("Default JDK", "auto"),
	JDK("Override default JDK with", "override");

	private String label;
	private String value;

	private JdkChoice(String label, String value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	public JdkChoice[] getValues() {
		return values();
	}

    @Override
    public String toString() {
        return label;
    }

}
