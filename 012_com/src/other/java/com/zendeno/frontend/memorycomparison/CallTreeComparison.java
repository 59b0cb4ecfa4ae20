/*
 * Memory call-tree comparison tab. loadSettings reads the class selection and liveness type from
 * the stored properties; collectSnapshot, for each snapshot index, resolves that selection against
 * the session, requests the allocation call tree and stores the returned roots as that index's
 * comparison context. createNode then wraps each compared node in an AllocationDiffView with each
 * side's own value and count. loadSettings has to run before collectSnapshot, since the request
 * uses the fields it sets.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.comm.message.ExtendedSnapshotRequest;
import com.zendeno.core.comm.message.LivenessType;
import com.zendeno.core.comm.messages.EntryListMessage;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonViewModel;
import com.zendeno.frontend.comparison.model.ComparisonContext;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.view.model.ValuePair;
import com.zendeno.frontend.calltree.node.ProfileNode;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.calltree.node.TreeModelBuilder;
import com.zendeno.frontend.view.BaseGraphPanel;

import java.util.Iterator;
import java.util.Map;

public class CallTreeComparison extends TreeModelBuilder {

	public CallTreeComparison(ComparisonViewModel owner, ComparisonWindow context) {
		super(owner, context);
	}

    public String getSettingsKey() {
        return CALLTREE_SETTINGS_KEY;
    }

	protected BaseGraphPanel<ComparisonWindow> createTable() {
		return new ComparisonOptions(getTabbedView(), this);
	}

	/**
	 * Adds bits 1, 2 and 8 to the superclass flags, the same bits HotspotsComparison adds.
	 */
	public int getFlags() {
		return super.getFlags() | 1 | 8 | 2;
	}
	
	public void loadSettings() {
	    super.loadSettings();
	    
        Map properties = getInfo().getProperties();
        firstClassSelection = (ClassFilter)getProperty("firstClassSelection", properties);
		// Without a stored liveness type, reachable objects are used.
		livenessType = (LivenessType)getPropertyOr("livenessType", 
			properties, LivenessType.REACHABLE);
    }
    
    public void collectSnapshot(int selectedIndex, SnapshotSession session) throws SnapshotException {
        super.collectSnapshot(selectedIndex, session);
        
        // The selection is resolved against each session separately, so each snapshot's request
        // carries class ids from its own class map.
        ExtendedSnapshotRequest request = new ExtendedSnapshotRequest(true, 
        		getAggregationSettings(), livenessType, null, null, false,
                ClassSelectionResolver.resolveClassSelection(session, firstClassSelection), true);
        EntryListMessage answer = (EntryListMessage)session.sendRequest(CommandType.ALLOCATION_UPDATE, request);
        setComparisonContext(selectedIndex, 
        		new ComparisonContext(answer.getRoots(), session.getClassInfos(), 
        		    session.getProfileInfo(), 
                    createSummary(session)));
    }

    protected ProfileNode createNode(ComparisonTreeNode node, SortableTableModel model) {
        // A node missing from one snapshot has null data there and gets zero value and count.
        Totals first = computeTotals(node.getFirstValue());
        Totals second = computeTotals(node.getSecondValue());
        ValuePair timeStats = createValuePair(first.value, second.value);
        ValuePair countStats = createValuePair(first.count, second.count);
        return new AllocationDiffView(node, model, timeStats, countStats);
    }

    // the node's own values: its totals minus those of its children
    private Totals computeTotals(CallTreeNode.NodeData value) {
        // Example: value 1000 and count 10, with children of 600/4 and 300/3, gives 100 and 3.
        Totals result = new Totals();
        if (value == null) {
            return result;
        }

        result.value = value.getValue2();
        result.count = value.getCount2();
        Iterator it = value.getOwner().childIterator();
        while (it.hasNext()) {
            CallTreeNode child = (CallTreeNode)it.next();
            CallTreeNode.NodeData d = child.getData();
            result.value -= d.getValue2();
            result.count -= d.getCount2();
        }
        return result;
    }
    
    private LivenessType livenessType;
	private ClassFilter firstClassSelection;

    private static final String CALLTREE_SETTINGS_KEY = "zendeno.comparisons.memory.calltree";
    
    /**
     * Mutable holder for one side's own value and count.
     */
    private static class Totals {
        public long value;
        public int count;
    }

}
