/*
 * Row for a thread that groups children and counts hits, which callers add one at a time. Its
 * label comes from the frontend's thread data. Its filter matches events whose object id equals
 * the thread id.
 */
package com.zendeno.frontend.tree.row;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.cpu.tree.CallTraceView;
import com.zendeno.frontend.tree.filter.HiddenElementFilter;
import com.zendeno.frontend.tree.filter.NodeKeyFilter;

import javax.swing.Icon;

/**
 * Refers to a thread.
 */
public class TraceGroupRow extends GroupRow implements Countable {

	/**
	 * Loaded once and shared by every thread row.
	 */
	public static final Icon THREAD_ICON = DialogUtil.loadIcon("threads_16.png");

	private CallTraceView provider;
	private long threadId;
	/**
	 * Starts at zero and is changed only by incrementHits. BaseRow shows it in column 1.
	 */
	private int hits;

	public TraceGroupRow(long threadId, Long rowId, CallTraceView provider) {
		super(rowId);
		this.provider = provider;
		this.threadId = threadId;
	}

	public long getThreadId() {
		return threadId;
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
		// Looked up on each call, so a record that appears later shows its name. Without a record,
		// a placeholder is returned.
		ThreadRecord record = ((FrontendContext) provider.getContext()).getThreadData().getThreadRecord(threadId);
		if (record == null) {
			return "<Unknown thread>";
		} else {
			return record.getThreadName();
		}
	}

	@Override
	public Icon getIcon() {
		return THREAD_ICON;
	}

	@Override
	public HiddenElementFilter createFilter() {
		return new NodeKeyFilter(threadId);
	}
}
