/*
 * ViewContext that additionally carries a total. Every other constructor argument is forwarded
 * unchanged to ViewContext.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.SymbolResolver;
import com.zendeno.frontend.f.b.aggregation.ViewContext;
import com.zendeno.settings.SessionConfig;

public class ValueDiffNode extends ViewContext {
	/**
	 * Fixed at construction and only read through getTotal.
	 */
	private long total;

	public ValueDiffNode(CallTreeNode node, long total, ClassRegistry classRegistry, HeapObjectTable heapObjectTable, SymbolResolver symbolResolver, SessionConfig sessionConfig, FilterLevel filterLevel, MethodRecordingType inclusiveRecording) {
		super(node, classRegistry, heapObjectTable, symbolResolver, sessionConfig, filterLevel, inclusiveRecording);
		this.total = total;
	}

	public long getTotal() {
		return total;
	}
}
