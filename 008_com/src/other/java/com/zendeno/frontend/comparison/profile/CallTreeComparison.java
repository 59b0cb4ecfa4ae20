/*
 * Builds the call-tree comparison of two snapshots. fetchData asks each session for its invocation
 * tree and stores it under the dataset index. addChildren, called by the inherited tree builder,
 * first lays out thread-group rows for the root's invocations and then lets the base class add the
 * compared call-tree children. Thread groups from both snapshots are bucketed by key, with one
 * GroupNode per key in ascending key order. Inside each bucket, entries are paired by equal
 * description, and an unpaired entry gets a row with zero on its missing side.
 */
package com.zendeno.frontend.comparison.profile;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.request.InvocationTreeRequest;
import com.zendeno.core.comm.response.InvocationTreeResponse;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.InvocationTreeData;
import com.zendeno.core.model.ThreadGroup;
import com.zendeno.core.session.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.options.cpu.TimeMode;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonOption;
import com.zendeno.frontend.comparison.ui.common.CallTreeOptions;
import com.zendeno.frontend.comparison.ui.common.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.common.InvocationData;
import com.zendeno.frontend.comparison.ui.common.ValueMetric;
import com.zendeno.frontend.comparison.tree.ComparisonTree;
import com.zendeno.frontend.comparison.tree.ComparisonTreeBuilder;
import com.zendeno.frontend.comparison.tree.TreeNode2;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.views.base.grouping.GroupNode;
import com.zendeno.frontend.E.A.treeview.ExpansionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/*
 * Compares the call trees of two snapshots.
 */
public class CallTreeComparison extends ComparisonTreeBuilder {
	private static final String CALLTREE_ID = "zendeno.comparisons.cpu.calltree";
	/**
	 * Returned whenever a snapshot has no invocations, so callers can iterate without null checks;
	 * remove is never reached on it because findMatch finds nothing in an empty list.
	 */
	private static final List<ThreadGroup> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<ThreadGroup>(0));
	private CallTreeOptions callTreeFilter = new CallTreeOptions();
	/**
	 * Receives the id names of the first dataset only and is handed to every GroupNode created in
	 * addMatchedRows.
	 */
	private ExpansionState treeState = new ExpansionState();

	public CallTreeComparison(ComparisonInfo comparisonInfo, SnapshotComparisonFrame dataModel) {
		super(comparisonInfo, dataModel);
	}

	@Override
	protected SelectionView<SnapshotComparisonFrame> createContentView() {
		CallTreeNodeFactory dataModel = new CallTreeNodeFactory(getTableContext(), this);
		return dataModel;
	}

	@Override
	public String getTypeId() {
		return CALLTREE_ID;
	}

	@Override
	public int getFlags() {
		return super.getFlags() | 1 | 2;
	}

	public CallTreeOptions getFilter() {
		return callTreeFilter;
	}

	@Override
	public void loadSettings() {
		super.loadSettings();
		callTreeFilter.readSettings(getSettingsStore().getValues());
	}

	@Override
	protected boolean usesAverageTimes() {
		// The value stored under useAverageTimes must be a ComparisonOption; a missing or
		// differently typed entry fails here with an exception.
		return ((ComparisonOption)getSettingsStore().getValues().get("useAverageTimes")).getValue() == TimeMode.AVERAGE_TIMES;
	}

	@Override
	public void fetchData(int dataset, SnapshotSession session) throws SnapshotException {
		super.fetchData(dataset, session);
		// Id names come only from the first dataset (index 0), and the second fetch leaves them as
		// they were set.
		if (dataset == 0) {
			treeState.setIdNames(session.getIdNames());
		}
		InvocationTreeRequest itr = new InvocationTreeRequest(getThreadSelection(), callTreeFilter.getThreadFilter(dataset, session), null, null,
				callTreeFilter.getOptions(), true);
		InvocationTreeResponse response = (InvocationTreeResponse) session.request(CommandType.INVOCATION_TREE_UPDATE, itr);
		// Wraps the tree with the session's type descriptions, telemetry info and filter settings
		// and stores it under this dataset index for buildTree to read.
		setData(dataset, new InvocationData(response.getInvocationTree(), session.getTypeDescriptions(), session.getTelemetryInfo(), getFilterSettings(session)));
	}

	@Override
	protected TreeNode2 createNode(ComparisonEntry child, ComparisonTree table) {
		return new InvocationNode(child, table);
	}
	
	@Override
	protected void addChildren(ComparisonTree table, TreeNode2 parent, CallTreeData base1, CallTreeData base2) {
		List<ThreadGroup> invocations1 = invocationsOf(base1);
		List<ThreadGroup> invocations2 = invocationsOf(base2);
		// Group rows are added before the inherited call-tree children are processed.
		addMatchedRows(table, parent, invocations1, invocations2);
		super.addChildren(table, parent, base1, base2);
	}

	private List<ThreadGroup> invocationsOf(CallTreeData base1) {
		if (base1 == null) {
			return EMPTY_LIST;
		}
		CallTreeData.CallTreeEntry entry = base1.getRootEntry();
		if (entry == null) {
			return EMPTY_LIST;
		}
		// Assumes the root entry is an InvocationTreeData.GroupedEntry; any other entry type fails
		// this cast.
		InvocationTreeData.GroupedEntry entry2 = (InvocationTreeData.GroupedEntry) entry;
		List<ThreadGroup> invocations = entry2.getInvocations();
		if (invocations == null) {
			return EMPTY_LIST;
		}
		return invocations;
	}

	private void addMatchedRows(ComparisonTree table, TreeNode2 parent, List<ThreadGroup> invocations1,
			List<ThreadGroup> invocations2) {
		if (invocations1.size() == 0 && invocations2.size() == 0) {
			return;
		}
		Map<Integer, List<ThreadGroup>> groups1 = ThreadGroup.groupByKey(invocations1);
		Map<Integer, List<ThreadGroup>> groups2 = ThreadGroup.groupByKey(invocations2);
		// One group node for each key present in either snapshot.
		for (Integer threadGroupId : mergedKeys(groups1, groups2)) {
			GroupNode groupNode = new GroupNode(threadGroupId, treeState);
			addRows(groupNode, table, nonNullList(groups1.get(threadGroupId)), nonNullList(groups2.get(threadGroupId)));
			parent.add(groupNode);
		}
	}

	private List<ThreadGroup> nonNullList(List<ThreadGroup> threadGroups) {
		if (threadGroups == null) {
			return EMPTY_LIST;
		}
		return threadGroups;
	}

	private List<Integer> mergedKeys(Map<Integer, List<ThreadGroup>> groups1, Map<Integer, List<ThreadGroup>> groups2) {
		// Union of both key sets, sorted ascending: keys {3,1} and {1,2} give [1,2,3].
		HashSet<Integer> hashSet = new HashSet<Integer>();
		hashSet.addAll(groups1.keySet());
		hashSet.addAll(groups2.keySet());
		ArrayList<Integer> result = new ArrayList<Integer>(hashSet);
		Collections.sort(result);
		return result;
	}

	private void addRows(GroupNode groupNode, ComparisonTree table, List<ThreadGroup> list1, List<ThreadGroup> list2) {
		for (ThreadGroup first : list1) {
			ThreadGroup second = findMatch(first, list2);
			// Removing the match stops one second-snapshot entry from pairing twice and keeps it
			// out of the loop below; descriptions [a,b] and [b,c] give rows (a,–), (b,b), (–,c).
			if (second != null) {
				list2.remove(second);
			}
			groupNode.add(createRow(first, second, table));
		}
		// Entries of the second snapshot without a match in the first one
		for (ThreadGroup second : list2) {
			groupNode.add(createRow(null, second, table));
		}
	}

	private ThreadGroup findMatch(ThreadGroup one, List<ThreadGroup> list2) {
		String stack1 = one.getDescription();
		for (ThreadGroup candidate : list2) {
			String stack2 = candidate.getDescription();
			// With duplicate descriptions, the earliest remaining candidate wins.
			if (stack1.equals(stack2)) {
				return candidate;
			}
		}
		return null;
	}

	private ComparisonRow createRow(ThreadGroup group1, ThreadGroup group2, ComparisonTree table) {
		// A missing side counts as 0 for both time and count.
		ValueMetric time = createMetric(timeOf(group1), timeOf(group2));
		ValueMetric count = createMetric(countOf(group1), countOf(group2));
		return new ComparisonRow((CallTreeNodeFactory) table.getModel(), time, count, descriptionOf(group1, group2));
	}

	private long timeOf(ThreadGroup group) {
		if (group == null) {
			return 0;
		}
		// Time is read for the time type chosen in the current filter options.
		return group.getTime(callTreeFilter.getOptions().getTimeType());
	}

	private long countOf(ThreadGroup group) {
		if (group == null) {
			return 0;
		}
		return group.getCount();
	}

	private String descriptionOf(ThreadGroup group1, ThreadGroup group2) {
		// At least one argument is non-null here, since addRows passes either a first entry or an
		// unmatched second one.
		if (group1 == null) {
			return group2.getDescription();
		}
		return group1.getDescription();
	}

}
