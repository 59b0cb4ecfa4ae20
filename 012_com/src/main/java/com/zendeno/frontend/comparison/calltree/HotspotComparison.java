/*
 * Builds the CPU hotspot comparison. For each snapshot slot it asks the snapshot session for
 * hotspot data and stores the result as a TotalTimedNode that carries the total time.
 * isBelowThreshold later divides by that total to hide rows that are too small in both snapshots.
 * Depending on the loaded hotspot type, the data arrives either as a ready hotspot tree or as flat
 * value records, which buildHotspots turns into a one-level tree. loadSettings must run before
 * computeResults, because the branch in computeResults reads the hotspotType field that
 * loadSettings sets.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.message.AllocationRequest;
import com.zendeno.core.comm.message.CollectionConfig;
import com.zendeno.core.comm.message.SettingsWithCommandPayload;
import com.zendeno.core.comm.messages.ObjectCommand;
import com.zendeno.core.comm.messages.SymbolCommand;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadInfo;
import com.zendeno.core.data.CountedValue;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.profiling.CallTimesMode;
import com.zendeno.frontend.comparison.view.ComparisonHost;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.model.ThreadSelection;
import com.zendeno.frontend.comparison.view.model.hotspot.HotSpotTableView;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.hotspots.HotSpotValueNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotspotComparison extends HotSpotTableView {
    /**
     * Share of a snapshot's total time below which a row counts as insignificant; 0.0005 is 0.05
     * percent.
     */
    private static final float SIGNIFICANCE_THRESHOLD = 0.0005f;
    private static final String HOTSPOTS_ID = "zendeno.comparisons.cpu.hotspots";

    /**
     * Thread selection used for every slot; loadSettings fills it from the comparison properties.
     */
    private ThreadSelection options = new ThreadSelection();
    private CollectionConfig hotspotType;

    public HotspotComparison(ComparisonHost host, ComparisonWindow owner) {
        super(host, owner);
    }

    public String getComparisonId() {
        return HOTSPOTS_ID;
    }

    protected BaseGraphPanel<ComparisonWindow> createModel() {
        return new CallTreeComparisonView(this, getSpots());
    }

    public int getFlags() {
        return super.getFlags() | 1 | 2;
    }

    public void loadSettings() {
        super.loadSettings();

        Map map = getConfig().getProperties();
        options.loadSelections(map);
        // Stays null until this runs, and computeResults dereferences it without a check.
        hotspotType = (CollectionConfig) readSetting("hotspotType", map);
    }

    public void computeResults(int slot, SnapshotSession session) throws SnapshotException {
        super.computeResults(slot, session);

        SessionConfig2 sessionConfig2 = getSessionConfig(session);
        TotalTimedNode tree;

        // A flagged type returns a full hotspot tree together with its total time; otherwise flat
        // annotation values arrive and their total is summed locally.
        if (hotspotType.isFlagged()) {
            SettingsWithCommandPayload settings = new SettingsWithCommandPayload(true, getSessionId(), options.findSelectedThreads(slot, session), null, options.getThreadStatus(), hotspotType, true);
            ObjectCommand result = (ObjectCommand) session.sendRequest(CommandType.HOTSPOT_TREE_UPDATE, settings);
            tree = new TotalTimedNode(result.getRootHotspot(), result.getTotalTime(), session.getClassInfos(), session.getProfileInfo(), sessionConfig2);
        } else {
            AllocationRequest settings = new AllocationRequest(true, getSessionId(), options.findSelectedThreads(slot, session), options.getThreadStatus(), hotspotType, null);
            SymbolCommand result = (SymbolCommand) session.sendRequest(CommandType.ANNOTATION_HOTSPOT_UPDATE, settings);

            HotspotResult hotspotResult = buildHotspots(result);
            tree = new TotalTimedNode(hotspotResult.getTree(), hotspotResult.getTime(), session.getClassInfos(), session.getProfileInfo(), sessionConfig2);
        }
        storeResult(slot, tree);
    }

    /**
     * Indexes the descriptor records by id, then adds one child under a fresh root for each value
     * whose class id has a record, and sums only those totals. With records 3 and 5 and values (3,
     * 40), (7, 10), (5, 60), the root gets two children and the time is 100.
     */
    private HotspotResult buildHotspots(SymbolCommand result) {
        Map<Integer, PayloadInfo> records = new HashMap<Integer, PayloadInfo>();
        for (PayloadInfo record : result.getRecords()) {
            records.put(record.getId(), record);
        }

        CallTreeNode tree = new CallTreeNode();
        long time = 0;
        for (CountedValue value : (List<CountedValue>) (List) result.getValues()) {
            // samples without a known descriptor are skipped
            PayloadInfo record = records.get(value.getClassId());
            if (record == null) continue;
            time += value.getTotal();

            CallTreeNode childNode = new CallTreeNode();
            childNode.setData(new HotSpotValueNode(childNode, value, record));
            tree.addChild(childNode);
        }
        return new HotspotResult(tree, time);
    }

    /**
     * A pair is hidden only when each side's second value is under the threshold share of its own
     * snapshot's total. With totals of 1,000,000 each, values 400 and 450 give 0.0004 and 0.00045,
     * so the row is hidden; a value of 600 on either side keeps it.
     */
    protected boolean isBelowThreshold(CallTreeNode.NodeData first, CallTreeNode.NodeData second) {
        // Rows built from flat hotspot values are always kept.
        if (first instanceof HotSpotValueNode) return false;

        long totalFirstTime = ((TotalTimedNode)getFirstResult()).getTotalTime();
        long totalSecondTime = ((TotalTimedNode)getSecondResult()).getTotalTime();

        // A zero total on either side hides every remaining row and avoids dividing by zero.
        if (totalFirstTime == 0 || totalSecondTime == 0) return true;

        return 1f * first.getValue2() / totalFirstTime < SIGNIFICANCE_THRESHOLD
                && 1f * second.getValue2() / totalSecondTime < SIGNIFICANCE_THRESHOLD;
    }

    protected boolean usesAverageTimes() {
        // Reads the comparison property and compares its value to the average-times mode by
        // identity.
        return ((ComparisonProperty)getConfig().getProperties().get("useAverageTimes")).getValue() == CallTimesMode.AVERAGE_TIMES;
    }

    /**
     * Pairs the one-level tree from buildHotspots with the summed time of the values it kept.
     */
    private static class HotspotResult {
        private CallTreeNode tree;
        private long time;

        public HotspotResult(CallTreeNode tree, long time) {
            this.tree = tree;
            this.time = time;
        }

        public CallTreeNode getTree() {
            return tree;
        }

        public long getTime() {
            return time;
        }
    }
}
