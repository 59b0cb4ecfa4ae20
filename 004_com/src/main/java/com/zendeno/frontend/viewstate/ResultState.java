/*
 * Keeps the settings of a heap walker result view: index positions, sort mode, filter, depth, a
 * timestamp and a tree view state. Each field is a plain stored value, read back through getters
 * without any checks.
 */
package com.zendeno.frontend.viewstate;

import com.zendeno.frontend.views.heapwalker.HeapWalkerState;
import com.zendeno.frontend.views.heapwalker.analysis.references.options.FilterSettings;
import com.zendeno.frontend.views.heapwalker.analysis.references.options.SortMode;
import com.zendeno.frontend.treeview.TreeViewState;

public class ResultState extends HeapWalkerState {
	private int index;
	/**
	 * Starts at -1 while index starts at 0, so in a fresh state the last index differs from the
	 * index.
	 */
	private int lastIndex = -1;
	/**
	 * Created together with the object and has no setter, so it is never null and is only changed
	 * in place.
	 */
	private TreeViewState stats = new TreeViewState();
	private SortMode sort;
	private long timestamp;
	private FilterSettings filter;
	private int depth;

	public TreeViewState getStats() {
		return this.stats;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	public SortMode getSort() {
		return sort;
	}

	public void setSort(SortMode sort) {
		this.sort = sort;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public FilterSettings getFilter() {
		return filter;
	}

	public void setFilter(FilterSettings filter) {
		this.filter = filter;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
}
