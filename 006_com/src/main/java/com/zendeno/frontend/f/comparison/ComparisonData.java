/*
 * Mutable holder for one comparison's name, icon, title, item list and keyed entries, which the
 * comparison panel and its header read directly.
 */
package com.zendeno.frontend.f.comparison;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class ComparisonData {
	private String name;

	private Icon icon;

	private String title;

	/**
	 * The panel's fillRow indexes this list by row number, so its order is the row order.
	 */
	private List items = new LinkedList();

	/**
	 * Insertion order is kept, and the header shows its entry rows in that order.
	 */
	private Map entries = new LinkedHashMap();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List getItems() {
		return items;
	}

	public Map getEntries() {
		return entries;
	}
}
