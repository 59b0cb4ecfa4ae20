/*
 * Enumerates the three filter kinds, tying each to a display label, an XML value for persistence,
 * list and table icons, a core ProfileType and an HTML tooltip. Stored settings use the XML values
 * "inclusive", "exclusive" and "ignored" through getXMLValue and getXMLEnums, so changing a label
 * does not change the stored form.
 */
package com.zendeno.filter;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.core.filter.ProfileType;

public enum FilterType implements XmlEnum {

	/**
	 * Declaration order sets the order of values(), which getValues and getXMLEnums return.
	 */
	PROFILED("Profiled", "inclusive", "filter_profiled_16.png", "filter_profiled_table_16.png", ProfileType.PROFILED,
			"<html>All methods of <b>profiled</b> packages are shown in the call tree. "
					+ "Start the filter list with this type to profile selected packages only."),
	COMPACT("Compact", "exclusive", "filter_compact_16.png", "filter_compact_table_16.png", ProfileType.COMPACT,
			"<html>The first call from a profiled class into a <b>compact</b> class is shown in the call tree, "
					+ "but further calls into compact classes are not measured separately."),
	IGNORED("Ignored", "ignored", "filter_ignored_16.png", "filter_ignored_table_16.png", ProfileType.IGNORED,
			"<html><b>Ignored</b> packages or classes are not profiled at all.");

	private String label;
	private String xmlValue;
	private String iconPath;
	private String tableIconPath;
	private final ProfileType mode;
	private String description;

	FilterType(String label, String xmlValue, String iconPath, String tableIconPath, ProfileType mode, String description) {
		this.label = label;
		this.xmlValue = xmlValue;
		this.iconPath = iconPath;
		this.tableIconPath = tableIconPath;
		this.mode = mode;
		this.description = description;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getTableIconPath() {
		return tableIconPath;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The label also feeds getAddText.
	 */
	public String toString() {
		return label;
	}

	public String getXMLValue() {
		return xmlValue;
	}

	public char getModeChar() {
		return mode.getSymbol();
	}

	public FilterType[] getValues() {
		return values();
	}

	public ProfileType getMode() {
		return mode;
	}

	/**
	 * Example: COMPACT gives "Add compact package or class".
	 */
	public String getAddText() {
		return "Add " + toString().toLowerCase() + " package or class";
	}

	/**
	 * Returns every constant, in declaration order.
	 */
	public Enum[] getXMLEnums() {
		return getValues();
	}
}
