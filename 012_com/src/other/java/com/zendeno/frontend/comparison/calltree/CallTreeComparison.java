/*
 * Builds the CPU call-tree comparison. Each snapshot slot's invocation tree is fetched from its
 * session and stored. When the two trees are merged, each node also gets grouping nodes for the
 * annotated calls held in its data. Those calls are grouped by type id and the type ids from both
 * sides are visited in ascending order; within a type, calls are paired by equal description, and
 * a missing side counts as zero time and zero count. Slot 0 must be computed first, because it
 * creates the annotation registry that the grouping nodes read back from the comparison
 * properties.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.message.ExtendedLoadRequest;
import com.zendeno.core.comm.messages.CallTreeMessage;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadRecord;
import com.zendeno.core.model.ProfilePayload;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.profiling.CallTimesMode;
import com.zendeno.frontend.comparison.view.ComparisonHost;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.model.ComparisonContext;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.view.model.ComparisonValue;
import com.zendeno.frontend.comparison.model.ThreadSelection;
import com.zendeno.frontend.calltree.node.ProfileNode;
import com.zendeno.frontend.comparison.view.model.calltree.ProfileTreeModel;
import com.zendeno.frontend.calltree.node.TreeModelBuilder;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.detail.tree.AnnotationNode;
import com.zendeno.frontend.detail.tree.AnnotationRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CallTreeComparison extends TreeModelBuilder {
    /**
     * Shared, unmodifiable fallback for absent call lists; addCallPairs never removes from it,
     * because findMatch finds nothing in an empty list.
     */
    private static final List<ProfilePayload> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<ProfilePayload>(0));
    private static final String CALLTREE_ID = "zendeno.comparisons.cpu.calltree";

    /**
     * Thread choice for both slots; loadSettings fills it, and getTimeOf also uses it to pick the
     * thread set.
     */
    private ThreadSelection options = new ThreadSelection();


    public CallTreeComparison(ComparisonHost host, ComparisonWindow section) {
        super(host, section);
    }

    protected BaseGraphPanel<ComparisonWindow> createModel() {
        return new ComparisonTableModel(getSection(), this);
    }

    public String getComparisonId() {
        return CALLTREE_ID;
    }

    public int getFlags() {
        return super.getFlags() | 1 | 2;
    }

    public ThreadSelection getOptions() {
        return options;
    }

    public void loadSettings() {
        super.loadSettings();

        options.loadSelections(getConfig().getProperties());
    }

    protected boolean usesAverageTimes() {
        return ((ComparisonProperty)(getConfig().getProperties().get("useAverageTimes"))).getValue() == CallTimesMode.AVERAGE_TIMES;
    }

    public void computeResults(int index,SnapshotSession session) throws SnapshotException {
        super.computeResults(index,session);

        // Only the first slot creates the registry and names it from its own session's name table;
        // later slots reuse it through the property.
        if (index == 0) {
            AnnotationRegistry registry = new AnnotationRegistry();
            getConfig().getProperties().put("annotationTypeManager", new ComparisonProperty(null, registry));
            registry.setCustomNames(session.getNameTable());
        }

        ExtendedLoadRequest cmd = new ExtendedLoadRequest(true, getSessionId(),options.findSelectedThreads(index, session), null, null, options.getThreadStatus(), true);
        CallTreeMessage callTree = (CallTreeMessage) session.sendRequest(CommandType.INVOCATION_TREE_UPDATE, cmd);
        // Unlike the hotspot comparison, no total time is kept here, so a plain ComparisonContext
        // is enough.
        storeResult(index, new ComparisonContext(callTree.getRoot(), session.getClassInfos(), session.getProfileInfo(), getSessionConfig(session)));
    }

    protected ProfileNode createNode(ComparisonTreeNode DTO, ProfileTreeModel treeModel) {
        return new InvertedComparisonTree(DTO, treeModel);
    }

    /**
     * Annotation grouping nodes are added to the node before the children that the superclass
     * adds.
     */
    protected void addChildren(ProfileTreeModel treeModel, ProfileNode node, CallTreeNode first, CallTreeNode second) {
        addMatchedCalls(treeModel, node,
                getNodeCalls(first),
                getNodeCalls(second));
        super.addChildren(treeModel, node, first, second);
    }

    /**
     * Returns the annotated calls held by a node's data, or the shared empty list when the node,
     * its data or the list is null; any non-null data must be an AnnotationState.
     */
    private List<ProfilePayload> getNodeCalls(CallTreeNode node){
        if(node==null)
            return EMPTY_LIST;
        CallTreeNode.NodeData datas = node.getData();
        if(datas==null)
            return EMPTY_LIST;
        List list= ((PayloadRecord.AnnotationState)datas).getChildList();
        if(list==null)
            return EMPTY_LIST;
        return list;        
    }
 
    private void addMatchedCalls(ProfileTreeModel treeModel, ProfileNode node,
            List<ProfilePayload> firstList,
            List<ProfilePayload> secondList) {
        // A node with no calls on either side gets no grouping nodes.
        if (firstList.size() == 0 && secondList.size() == 0) {
            return;
        }
        Map<Integer, List<ProfilePayload>> first = ProfilePayload.groupByType(firstList);
        Map<Integer, List<ProfilePayload>> second = ProfilePayload.groupByType(secondList);
        // Example: types {2, 5} on the first side and {5, 9} on the second give group nodes 2, 5
        // and 9 in that order. Group 2 holds only first-side rows and group 9 only second-side
        // rows.
        for (Integer typeId : mergeKeys(first, second)) {
            AnnotationNode groupingNode = new AnnotationNode(typeId, (AnnotationRegistry) ((ComparisonProperty)getConfig().getProperties().get("annotationTypeManager")).getValue());
            addCallPairs(groupingNode, treeModel, orEmptyList(first.get(typeId)), orEmptyList(second.get(typeId)));
            node.add(groupingNode);
        }
    }

    private List<ProfilePayload> orEmptyList(List<ProfilePayload> list) {
        if (list == null) {
            return EMPTY_LIST;
        }
        return list;
    }

    /**
     * Sorted union of the keys of both maps, with each key appearing once.
     */
    private List<Integer> mergeKeys(Map<Integer, List<ProfilePayload>> first, Map<Integer, List<ProfilePayload>> second) {
        HashSet<Integer> allKeys = new HashSet<Integer>();
        allKeys.addAll(first.keySet());
        allKeys.addAll(second.keySet());
        ArrayList<Integer> result = new ArrayList<Integer>(allKeys);
        Collections.sort(result);
        return result;
    }

    private void addCallPairs(AnnotationNode parent, ProfileTreeModel treeModel,
                              List<ProfilePayload> first,
                              List<ProfilePayload> second) {
        // Each first-side call takes the first second-side call with the same description, and
        // that call is then removed so it can pair only once. The calls left over become
        // second-only rows, so first [a, b] and second [b, c] yield (a, none), (b, b) and (none,
        // c). This changes the second list that is passed in.
        for (ProfilePayload actualCall : first) {
            ProfilePayload call = findMatch(actualCall, second);
            if (call != null) {
                second.remove(call);
            }
            parent.add(createCallRow(actualCall, call, treeModel));
        }
        for (ProfilePayload call : second) {
            parent.add(createCallRow(null, call, treeModel));
        }
    }

    /**
     * Linear scan by description in which the first equal description wins; the given call's own
     * description must not be null.
     */
    private ProfilePayload findMatch(ProfilePayload call, List<ProfilePayload> secondList) {
        String description = call.getDescription();
        for (ProfilePayload c : secondList) {
            if (description.equals(c.getDescription())) {
                return c;
            }
        }
        return null;
    }

    /**
     * The tree model's view must be the ComparisonTableModel that this class creates in
     * createModel.
     */
    private CallTreeDiffNode createCallRow(ProfilePayload actualCall, ProfilePayload call, ProfileTreeModel treeModel) {
        ComparisonValue time = compareValues(getTimeOf(actualCall), getTimeOf(call));
        ComparisonValue count = compareValues(getCountOf(actualCall), getCountOf(call));
        CallTreeDiffNode model = new CallTreeDiffNode((ComparisonTableModel)treeModel.getView(), time, count, getDescriptionOf(actualCall, call));
        return model;
    }

    /**
     * Time is summed over the thread set of the selected thread status; an absent call counts as
     * 0.
     */
    private long getTimeOf(ProfilePayload actualCall) {
        if (actualCall == null) {
            return 0;
        }
        return actualCall.getTime(options.getThreadStatus().getThreadSet());
    }

    private long getCountOf(ProfilePayload actualCall) {
        if (actualCall == null) {
            return 0;
        }
        return actualCall.getCount();
    }

    /**
     * Uses the first-side description when there is one; addCallPairs never passes two nulls.
     */
    private String getDescriptionOf(ProfilePayload actualCall, ProfilePayload call) {
        if (actualCall==null) {
            return call.getDescription();
        }        
        return actualCall.getDescription();
    }
}
