/*
 * Group row for a method name. It counts hits, shows the name with the package icon, and yields a
 * MethodNameFilter for that name.
 */
package com.zendeno.frontend.tree.row;

import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.tree.filter.HiddenElementFilter;
import com.zendeno.frontend.tree.filter.MethodNameFilter;

import javax.swing.Icon;

public class TraceMethodNameRow extends GroupRow implements Countable {

	private String name;
	/**
	 * Starts at zero and rises by one with each incrementHits call; BaseRow shows it in column 1.
	 */
	private int hits;

	public TraceMethodNameRow(String name, Long rowId) {
		super(rowId);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int getHits() {
		return hits;
	}

	public void incrementHits() {
		hits++;
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public Icon getIcon() {
		return NodeIcons.packageIcon;
	}

	@Override
	public HiddenElementFilter createFilter() {
		return new MethodNameFilter(name);
	}

}
