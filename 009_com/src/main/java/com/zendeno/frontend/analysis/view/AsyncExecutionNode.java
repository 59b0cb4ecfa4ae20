/*
 * Turns recorded async execution data into view registry entries under the call tree view's entry,
 * each of which builds its analysis view only when first needed. createNodes registers one node
 * per data item. The node's lazy value later configures the call tree's snapshot action. It then
 * fills an AsyncResultSource with the data's texts, resolved caller and execution threads, time
 * statistics, metadata and snapshot. Finally it asks the action to create an AnalysisResultView
 * for the data's result.
 */
package com.zendeno.frontend.analysis.view;

import com.welneria.framework.gui.lazy.LazyValue;
import com.welneria.framework.gui.registry.RegistryEntry;
import com.welneria.framework.gui.registry.ViewRegistry;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.tracking.AsyncExecutionData;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.ViewItemBase;
import com.zendeno.frontend.sections.analysis.view.actions.AsyncResultSource;
import com.zendeno.frontend.analysis.actions.CallTreeSnapshotAction;
import com.zendeno.frontend.sections.views.calltree.CallTreeView;
import com.zendeno.frontend.stacktrace.Sorting;
import com.zendeno.frontend.d.b.thread.ThreadGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AsyncExecutionNode extends ViewItemBase {

	public static List<AsyncExecutionNode> createNodes(List<AsyncExecutionData> ns, CpuView cpuView) {
		// Nodes come back in input order, each named by its data's name and registered as a child
		// of the CallTreeView entry.
		List<AsyncExecutionNode> result = new ArrayList<AsyncExecutionNode>();
		ViewRegistry ctx = cpuView.getFrame().getSession().getViewRegistry();
		RegistryEntry parent = ctx.findEntry(CallTreeView.class);
		for (AsyncExecutionData n : ns) {
			AsyncExecutionNode object = new AsyncExecutionNode(n.getName(), n, cpuView);
			result.add(object);
			ctx.register(object, parent);
		}
		return result;
	}
	
	private AsyncExecutionNode(String id, AsyncExecutionData n, CpuView cpuView) {
		// LazyValue defers createNodeData, so the call tree view, its action and its thread
		// registry are looked up when the view is first needed, not at registration.
		super(id, AnalysisResultView.class, new LazyValue<>(() -> createNodeData(n, cpuView)));
	}

	private static AnalysisResultView createNodeData(AsyncExecutionData node, CpuView cpuView) {
		CallTreeView callTreeView = cpuView.getCallTreeView();
		CallTreeSnapshotAction action = callTreeView.getActionRegistry().getAction(CallTreeSnapshotAction.class);
		// The action is configured for this call tree view before createOptions and createView, so
		// both options and view come from that binding.
		action.configure(callTreeView);
		// Caller and execution thread ids become sets of known threads, or stay null when the data
		// has no list; the snapshot is passed both as a method reference and as its current value.
		AsyncResultSource source = new AsyncResultSource(null, action.createOptions(), node.getTitle(), node.getSubtitle(), node.getDescription(), resolveThreads(node.getCallerThreads(), callTreeView), node.getCallerInfo(), resolveThreads(node.getExecutionThreads(), callTreeView), 
			callTreeView, node.getTimeStamp(), callTreeView, node::getSnapshot, node.getSnapshot(), createTimeData(node), null, null, 0L, callTreeView.getSource(), node.getMetadata());
		return (AnalysisResultView) action.createView(new AnalysisResult(node.getResultData()), source);
	}

	private static Sorting createTimeData(AsyncExecutionData node) {
		// Times are added before counts, and the total comes straight from the data rather than
		// being summed.
		Sorting data = new Sorting();
		data.add(node.getTimes());
		data.add(node.getCounts());
		data.setTotal(node.getTotal());
		return data;
	}

	private static Set<ThreadRecord> resolveThreads(List<Long> links, CallTreeView callTreeView) {
		// A null id list yields null, not an empty set, so callers can tell no list from an empty
		// one.
		if(links == null)
			return null;
		
		// LinkedHashSet keeps the first-seen order and drops a thread met twice; ids the registry
		// does not know are skipped, so an empty result is possible.
		Set<ThreadRecord> result = new LinkedHashSet<ThreadRecord>();
		for (Long id : links) {
			ThreadRecord snapshot = callTreeView.getThreadRegistry().findThread(id);
			if(snapshot != null)
				result.add(snapshot);
		}
		return result;
	}
	
	// a named group of the given threads, a single thread, or all threads
	private static Object resolveThreads(AsyncExecutionData.ThreadSelection selection, CallTreeView callTreeView) {
		String groupName = selection.getGroupName();
		List<Long> ids = selection.getThreadIds();
		Object value;
		// A group name wins over single-thread lookup; a named group with null ids stays an empty
		// group rather than falling back.
		if(groupName != null) {
			ThreadGroup group = new ThreadGroup(groupName);
			if(ids != null) {
				for (ThreadRecord s : resolveThreads(ids, callTreeView))
					group.putThread(s);
			}
			value = group;
		}
		else if(ids != null && !ids.isEmpty())
			value = callTreeView.getThreadRegistry().findThread(ids.getFirst());
		else
			value = null;
		// An id the registry cannot find, or no ids at all, ends in ALL_THREADS.
		return value != null ? value : ThreadGroup.ALL_THREADS;
	}
}
