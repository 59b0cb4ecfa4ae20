/*
 * Lists the two JRE choices. Each has a display label, returned by toString, and an id, returned
 * by getId. getEnumValues returns every constant to callers that use the Labeled interface.
 */
package com.welneria.editor.settings;

import com.welneria.framework.platform.Labeled;

public enum JreType implements Labeled {
	RUNTIME_JRE ( "Currently Used JRE", "runtimeJre" ),
	JDK ("JDK", "jdk");
	
    private String description;
    private String id;

	private JreType(String description, String id) {
		this.description = description;
		this.id = id;
	}
	
	@Override
	public String getId() {
		return id;
	}

	public JreType[] getValues() {
		return JreType.values();
	}
	
	@Override
	public String toString() {
		return description;
	}

	@Override
	public Enum[] getEnumValues() {
		return getValues();
	}
}
