/*
 * Lists the three problem levels, from none through errors only to errors and warnings. Each has a
 * display label, returned by toString, and an id, returned by getId. getEnumValues returns every
 * constant to Labeled callers.
 */
package com.welneria.editor.settings;

import com.welneria.framework.platform.Labeled;

public enum ProblemLevel implements Labeled {
	NONE ("None", "none"),
	ERRORS ( "Errors only", "errors" ),
	ALL ("Errors and Warnings", "all");

    private String label;
    private String id;

	private ProblemLevel(String label, String id) {
		this.label = label;
		this.id = id;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public ProblemLevel[] getValues() {
		return ProblemLevel.values();
	}
	
	@Override
	public String toString() {
		return label;
	}

	@Override
	public Enum[] getEnumValues() {
		return getValues();
	}
}
