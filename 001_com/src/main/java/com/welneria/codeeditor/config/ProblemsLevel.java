/*
 * Lists how many editor problems are shown, from NONE through ERRORS to ALL. Each level is a
 * labelled option with a stored id and an HTML description, which the framework reads through
 * getValues.
 */
package com.welneria.codeeditor.config;

import com.welneria.framework.util.EnumValuesProvider;
import com.welneria.framework.util.OptionDescriptor;

public enum ProblemsLevel implements OptionDescriptor, EnumValuesProvider {
	/**
	 * NONE has no description, so getDescription returns null for it.
	 */
	NONE(EditorConfigMessages.getString("problems.level.none.radio"), "none", null),
	ERRORS(EditorConfigMessages.getString("problems.level.errors.radio"), "errors",
		EditorConfigMessages.getHtml("problems.level.errors",
			"Only problems that prevent code compilation are displayed. Errors show as red underlines in the editor and red stripes in the right gutter.")),
	/**
	 * ALL is EditorSettingsIo.DEFAULT_PROBLEMS_LEVEL.
	 */
	ALL(EditorConfigMessages.getString("problems.level.all.radio"), "all",
		EditorConfigMessages.getHtml("problems.level.all",
			"In addition to errors, warnings are displayed. Warnings cover all kinds of suspicious conditions that " +
				"could be sources of bugs, such as an unused local variable. Warnings are displayed as yellow backgrounds in the editor and yellow stripes in the right gutter."));

	private final String label;
	private final String id;
	private final String description;

	ProblemsLevel(String label, String id, String description) {
		this.label = label;
		this.id = id;
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Returns every level in declaration order, NONE, ERRORS, ALL; getValues returns the same
	 * array.
	 */
	public ProblemsLevel[] getLevels() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public Enum[] getValues() {
		return getLevels();
	}
}
