/*
 * Defines the three icon display modes. Each one has a label and a title, looked up through
 * Messages when the enum is initialized, and a fixed key returned by getKey. toString returns the
 * label, and getValues returns all constants through getAll.
 */
package com.welneria.framework.listener;

import com.welneria.framework.localization.Messages;

public enum IconSize implements NamedEnum {

    LARGE_WITH_TEXT(Messages.getString("icon.mode.large.icons.with.text"), Messages.getString("icon.mode.large.icons.with.text.title"), "largeWithText"), //$NON-NLS-1$
	LARGE(Messages.getString("icon.mode.large.icons"), Messages.getString("icon.mode.large.icons.title"), "large"), //$NON-NLS-1$
	SMALL(Messages.getString("icon.mode.small.icons"), Messages.getString("icon.mode.small.icons.title"), "small"); //$NON-NLS-1$

	private final String label;
	private final String title;
	private final String key;
	
	private IconSize(String label, String title, String key) {
		this.label = label;
		this.title = title;
		this.key = key;
	}
	
	public String getTitle() {
		return title;
	}

	@Override
	public String getKey() {
		return key;
	}

	public IconSize[] getAll() {
		return values();
	}
	
	@Override
	public String toString() {
		return label;
	}

	@Override
	public Enum<IconSize>[] getValues() {
		return getAll();
	}
}
