/*
 * Builds a call tree comparison between two snapshots and adds grouped payload rows under each
 * tree node. For each snapshot, update asks the loader for an invocation tree using the
 * aggregator's selected threads and stores it with setSelection under that snapshot's index.
 * populate then reads the payload children of the base and compared nodes, groups them by type and
 * adds one ProtocolNode per type before the parent populates the node. Inside each type, entries
 * from both sides are paired by description, and each pair or unpaired entry becomes a
 * ComparisonRow holding time and count differences.
 */
package com.zendeno.frontend.f.b.comparison;

import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.ThresholdTreeCommand;
import com.zendeno.core.comm.response.InvocationResponse;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.threads.CallTimeDifference;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.view.diff.DiffContext;
import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.view.diff.ThreadSelector;
import com.zendeno.frontend.calltree.DiffCallTreeNode;
import com.zendeno.frontend.calltree.NodeTreeModel;
import com.zendeno.frontend.calltree.TreeBuilder;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.view.tree.ProtocolNode;
import com.zendeno.frontend.tree.ProbeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallTreeComparison extends TreeBuilder
{
	private static final String SETTING_KEY = "zendeno.comparisons.cpu.calltree";
	/**
	 * Shared immutable list returned wherever a node, its data or a group is missing, so callers
	 * can iterate without null checks.
	 */
	private static final List EMPTY_LIST = Collections.unmodifiableList (new ArrayList (0));
	private ThreadSelector aggregator;
	private ProbeTypes hotspots;

	public CallTreeComparison (ComparisonData comparisonData_, SnapshotComparisonFrame window_)
	{
		super (comparisonData_, window_);
		aggregator = new ThreadSelector ();
		hotspots = new ProbeTypes ();
	}

	@Override
	protected ExportView createView ()
	{
		return new ComparisonTreeModel (getParentContainer (), this);
	}

	@Override
	public String getPanelTitle ()
	{
		return SETTING_KEY;
	}

	@Override
	public int count ()
	{
		return super.count () | 1 | 2;
	}

	public ThreadSelector getAggregator ()
	{
		return aggregator;
	}

	@Override
	public void refresh ()
	{
		super.refresh ();

		Map entries = getData ().getEntries ();

		aggregator.load (entries);
	}

	@Override
	protected boolean isPercentage ()
	{
		Map entries = getData ().getEntries ();
		ComparisonEntry percentages = (ComparisonEntry) entries.get ("useAverageTimes");
		return percentages.getValue () == CallTimeDifference.AVERAGE_TIMES;
	}

	@Override
	public void update (int snapshot_, SnapshotLoader tunnel_) throws SnapshotException
	{
		super.update (snapshot_, tunnel_);
		
		// Only the snapshot with index 0 sets the custom types on hotspots, and every ProtocolNode
		// built later in addMergedRows shares that one object.
		if (snapshot_ == 0)
		{
			hotspots.setCustomTypes (tunnel_.getIndexMap ());
		}

		// The request carries this snapshot's selected threads and the aggregator's current thread
		// status.
		ThresholdTreeCommand request = new ThresholdTreeCommand (repaintOwner (), aggregator.findSelectedThreads (snapshot_, tunnel_), null, null, aggregator.getThreadStatus (), true);
		InvocationResponse response = (InvocationResponse) tunnel_.request (EvalRequestType.INVOCATION_TREE_UPDATE, request);
		setSelection (snapshot_, new DiffContext (response.getTree (), tunnel_.getHeapData (), tunnel_.getAllocations (), createViewFor (tunnel_)));
	}

	@Override
	protected DiffCallTreeNode createNode (DiffTreeNode node_, NodeTreeModel select_)
	{
		return new InvocationComparisonTree (node_, select_);
	}

	@Override
	protected void populate (NodeTreeModel tree_, DiffCallTreeNode node_, CallNode2 base_, CallNode2 stack_)
	{
		List baseProbes = extractChildren (base_);
		List stackProbes = extractChildren (stack_);

		// The protocol rows are added to node_ before super.populate runs on the same node.
		addMergedRows (tree_, node_, baseProbes, stackProbes);
		super.populate (tree_, node_, base_, stack_);
	}

	/**
	 * Returns EMPTY_LIST when the node, its data or its child list is null; otherwise the data is
	 * cast to CallNode and its child list is returned as is.
	 */
	private List extractChildren (CallNode2 base_)
	{
		if (base_ == null)
		{
			return EMPTY_LIST;
		}

		CallNodeData2 valueData = base_.getData ();
		if (valueData == null)
		{
			return EMPTY_LIST;
		}

		CallNode value = (CallNode) valueData;

		List elements = value.getChildren ();

		if (elements == null)
		{
			return EMPTY_LIST;
		}

		return elements;
	}

	// Adds one protocol node per payload type found in either snapshot
	private void addMergedRows (NodeTreeModel tree_, DiffCallTreeNode node_, List baseProbes_, List stackProbes_)
	{
		// When neither side has payload children, no protocol node is added at all.
		if (baseProbes_.size () == 0 && stackProbes_.size () == 0)
		{
			return;
		}

		Map baseGroups = PayloadEntry.groupByType (baseProbes_);
		Map stackGroups = PayloadEntry.groupByType (stackProbes_);
		// The keys are the union of both sides' types in ascending order; for example, base types
		// {3, 1} and stack types {2, 3} give [1, 2, 3], so type 2 gets a node with only
		// compared-side rows.
		List keys = mergeKeys (baseGroups, stackGroups);

		for (Iterator i = keys.iterator (); i.hasNext ();)
		{
			Integer type = (Integer) i.next ();
			ProtocolNode protocolNode = new ProtocolNode (type, hotspots);
			
			// A type missing from one side yields EMPTY_LIST there, so all of that type's entries
			// on the other side become one-sided rows.
			List leftEntries = nonNullList ((List) baseGroups.get (type));
			List rightEntries = nonNullList ((List) stackGroups.get (type));

			addNodeRows (protocolNode, tree_, leftEntries, rightEntries);

			node_.add (protocolNode);
		}
	}

	private List nonNullList (List list_)
	{
		if (list_ == null)
		{
			return EMPTY_LIST;
		}
		
		return list_;
	}

	private List mergeKeys (Map baseGroups_, Map stackGroups_)
	{
		Set mergedKeys = new HashSet ();
		mergedKeys.addAll (baseGroups_.keySet ());
		mergedKeys.addAll (stackGroups_.keySet ());
		List keyList = new ArrayList (mergedKeys);
		Collections.sort (keyList);
		return keyList;
	}

	// Pairs entries of both snapshots by description; unmatched entries get a row of their own
	private void addNodeRows (ProtocolNode protocolNode_, NodeTreeModel tree_, List baseEntries_, List stackEntries_)
	{
		// Each base entry takes the first compared entry with an equal description. With two base
		// entries named "x" and one compared "x", the first pair matches and the second base "x"
		// gets a row with no compared side.
		for (Iterator j = baseEntries_.iterator (); j.hasNext ();)
		{
			PayloadEntry baseProbe = (PayloadEntry) j.next ();
			PayloadEntry stackProbe = findMatch (baseProbe, stackEntries_);
			if (stackProbe != null)
			{
				// Removing the matched entry keeps it from pairing again and leaves only unmatched
				// entries for the second loop.
				stackEntries_.remove (stackProbe);
			}

			ComparisonRow row = buildRow (baseProbe, stackProbe, tree_);
			protocolNode_.add (row);
		}

		// Whatever is left here had no base partner, so each gets a row whose base side is null.
		for (Iterator j = stackEntries_.iterator (); j.hasNext ();)
		{
			PayloadEntry stackProbe = (PayloadEntry) j.next ();
			ComparisonRow row = buildRow (null, stackProbe, tree_);
			protocolNode_.add (row);
		}
	}

	/**
	 * Linear scan by description; returns the first equal entry or null when none matches.
	 */
	private PayloadEntry findMatch (PayloadEntry baseProbe_, List stackEntries_)
	{
		String description = baseProbe_.getDescription ();
		for (Iterator j = stackEntries_.iterator (); j.hasNext ();)
		{
			PayloadEntry value = (PayloadEntry) j.next ();
			if (description.equals (value.getDescription ()))
			{
				return value;
			}
		}
		
		return null;
	}

	private ComparisonRow buildRow (PayloadEntry base_, PayloadEntry stack_, NodeTreeModel tree_)
	{
		// A missing side contributes zero; for example, no base entry and a compared time of 500
		// give createDiffValue(0, 500).
		DiffValue time = createDiffValue (getTimeOf (base_), getTimeOf (stack_));
		DiffValue count = createDiffValue (getCountOf (base_), getCountOf (stack_));

		return new ComparisonRow ((ComparisonTreeModel) tree_.getView (), time, count, getDescriptionOf (base_, stack_));
	}

	private long getTimeOf (PayloadEntry itemProbe_)
	{
		if (itemProbe_ == null)
		{
			return 0L;
		}

		// Time is read for the id of the aggregator's current thread status, so the same status
		// chosen for the tree request also selects the payload times.
		return itemProbe_.getTime (aggregator.getThreadStatus ().getId ());
	}

	private long getCountOf (PayloadEntry itemProbe_)
	{
		if (itemProbe_ == null)
		{
			return 0;
		}

		return itemProbe_.getCount ();
	}

	/**
	 * Matched pairs share a description, so preferring the base side only matters when one side is
	 * null.
	 */
	private String getDescriptionOf (PayloadEntry baseProbe_, PayloadEntry stackProbe_)
	{
		if (baseProbe_ == null)
		{
			return stackProbe_.getDescription ();
		}
		else
		{
			return baseProbe_.getDescription ();
		}
	}
}
