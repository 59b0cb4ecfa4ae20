package com.zendeno.frontend.comparison.ui;

import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.SnapshotFile;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * The ComparisonInfo class contains information about a comparison.
 */
public class ComparisonInfo {
	/** The name of the comparison. */
	private String name;

	/** The icon of the comparison. */
	private Icon icon;

	/** The title of the comparison. */
	private String title;

	/** The snapshots in the comparison. */
	private List<SnapshotFile> snapshots = new LinkedList<SnapshotFile>();

	/** The entries map. */
	private Map<String, ComparisonEntry> entries = new LinkedHashMap<String, ComparisonEntry>();

	/**
	 * Return the name of the comparison.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the comparison.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the current icon.
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Set the current icon.
	 */
	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * Get the current title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the current title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the snapshots in the comparison.
	 */
	public List<SnapshotFile> getSnapshots() {
		// The live list is returned; the export and table rows index into it by position.
		return snapshots;
	}

	/**
	 * Get the entries in the comparison.
	 */
	public Map<String, ComparisonEntry> getEntries() {
		// The live map is returned, so callers' changes to it edit this comparison directly.
		return entries;
	}
}
