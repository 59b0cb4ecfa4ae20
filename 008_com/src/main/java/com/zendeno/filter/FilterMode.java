/*
 * Enumerates the two filter modes, included and excluded, each with a label returned by toString,
 * a value string returned by getValue, an icon name for filters and an icon name for packages.
 */
package com.zendeno.filter;

import com.welneria.framework.platform.Labeled;

public enum FilterMode implements Labeled {

	INCLUSIVE("Included", "inclusive", "filter_inclusive_16.png", "package_inclusive_16.png"),
	EXCLUSIVE("Excluded", "exclusive", "filter_exclusive_16.png", "package_exclusive_16.png");

	private String label;
	private String value;
	private String icon;
	private String packageIcon;

	private FilterMode(String label, String value, String icon, String packageIcon) {
		this.label = label;
		this.value = value;
		this.icon = icon;
		this.packageIcon = packageIcon;
	}

	public String getIcon() {
		return icon;
	}

	public String getPackageIcon() {
		return packageIcon;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Returns all constants in declaration order: INCLUSIVE, then EXCLUSIVE.
	 */
	public FilterMode[] getValues() {
		return values();
	}
}
