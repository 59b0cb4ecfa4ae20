/*
 * Adds paging figures (offset, limit, total), a selected thread tree model and a merge
 * configuration of counters to the tree state. The counters object is created with the state and
 * has no setter, so it is never null and can only be changed in place.
 */
package com.zendeno.frontend.viewstate;

import com.zendeno.core.config.merge.MergeConfig;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class ViewState extends TreeState {
	private ThreadTreeModel selection;
	private int offset;
	private int limit;
	private int total;
	private MergeConfig counters = new MergeConfig();
	
	public MergeConfig getCounters() {
		return this.counters;
	}

	public ThreadTreeModel getSelection() {
		return selection;
	}

	public void setSelection(ThreadTreeModel selection) {
		this.selection = selection;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
