/*
 * Base node of the comparison tree, pairing a diff entry with the model that owns it. Its label is
 * built lazily on the first toString from the time delta, an optional count delta and the entry's
 * status. The label is then cached until invalidateLabels clears it through the subtree and
 * notifies the model. Time comes from the entry's left delta and count from its right delta.
 * Settings, unit and aggregation level are read from the view, reached through the model.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DeltaFormatter;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.d.display.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;
import com.zendeno.frontend.view.display.tree.MethodNode;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.display.units.ScaleOption;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class ComparisonRowNode extends BaseTreeNode implements MethodNode, DeltaProvider {
    private DiffNode entry;
    private ContentTreeModel treeModel;
    /**
     * Cached display text; null means it has not been built yet or was invalidated.
     */
    private String label;
    private boolean expanded;

    protected ComparisonRowNode(DiffNode entry, ContentTreeModel treeModel) {
        this.entry = entry;
        this.treeModel = treeModel;
    }

    public DiffNode getEntry() {
        return entry;
    }

    protected ContentTreeModel getTreeModel4() {
        return treeModel;
    }

    public void invalidateLabels() {
        // The root always proceeds, while a child whose label was never built is skipped together
        // with its subtree. Otherwise the own label is cleared first, then each comparison child,
        // and nodeChanged fires last.
        if (label == null && getParent() != null)
            return;

        label = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode node = getChildAt(i);
            if (!(node instanceof ComparisonRowNode))
                continue;
            ComparisonRowNode row = (ComparisonRowNode) node;
            row.invalidateLabels();
        }
        treeModel.nodeChanged(this);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        ensureLabel();
        return label;
    }

    private void ensureLabel() {
        if (label == null) {
            label = buildLabel();
        }
    }

    /**
     * Acts only when a label is already cached. It keeps that text and just tells the model the
     * node changed.
     */
    public void refreshLabel() {
        if (label != null) {
            ensureLabel();
            treeModel.nodeChanged(this);
        }
    }

    private String buildLabel() {
        // The root has no entry and so shows an empty label.
        if (entry == null) return "";

        ComparisonTreeView view = getContentView();
        boolean verbose = view.getContext().isVerbose();
        StringBuilder out = new StringBuilder();
        AbstractDifferenceSettings viewSettings = view.updateSelectionInfo();
        // The time delta is formatted with the view's unit and scale option, and the count delta
        // follows without a scale. The resulting text is time, count, count label and then entry
        // status, separated by spaces.
        DeltaFormatter.appendDelta(out, getTimeDelta(), viewSettings.getDifferenceDisplayType(), view.repaintNodes(), (ScaleOption)view.updateSelectionInfo().getScaleOption(), true, false, verbose);
        out.append(" ");
        if (showsCount()) {
            DeltaFormatter.appendDelta(out, getCountDelta(), viewSettings.getDifferenceDisplayType(), StatisticsUnit.COUNT, null, false, false, verbose);
            out.append(" ");
            out.append(view.getCountLabel());
            out.append(" ");
        }
        // The entry is refreshed before its status is read. Signatures appear when settings ask
        // for them or a sibling shares the method name within the same class. Class names appear
        // when settings ask for them or the class differs from the parent's.
        entry.refresh(viewSettings.isShowSignature() || isSameAsSibling(), viewSettings.isShowClassName() || isDistinctFromParent(), getGroupKind());
        out.append(entry.getStatus());
        return out.toString();
    }

    protected boolean showsCount() {
        return true;
    }

    @Override
    public Delta getCountDelta() {
        if (entry == null) {
            return null;
        }
        return entry.getRightEntry();
    }

    @Override
    public Delta getTimeDelta() {
        if (entry == null) {
            return null;
        }
        return entry.getLeftEntry();
    }

    private boolean isDistinctFromParent() {
        ClassInfo classInfo = getNodeData();
        // Null class info or a cumulation class always counts as distinct, so the class name is
        // shown.
        if (classInfo == null || classInfo.getTraceMode() == NodeKind.CUMULATION_CLASS)
            return true;

        // The parent is assumed to be a row node; directly under the root its class info is null,
        // so the name is shown.
        ComparisonRowNode parent = (ComparisonRowNode)this.parent;
        ClassInfo parentClass = parent.getNodeData();
        if (parentClass == null)
            return true;

        return !classInfo.getClassName().equals(parentClass.getClassName());
    }

    @Override
    public ClassInfo getNodeData() {
        MethodDescriptor2 methodInfo = getMethodInfo();
        if (methodInfo == null)
            return null;

        return methodInfo.getClassRef();
    }

    @Override
    public MethodDescriptor2 getMethodInfo() {
        if (entry == null)
            return null;

        return entry.getContext().resolveMethod(entry.getNode());
    }

    @Override
    protected SnapshotView getFilterKind() {
        return entry.getContext();
    }

    @Override
    protected AggregationLevel getGroupKind() {
        return getContentView().getAggregationLevel();
    }

    @Override
    protected String getLabel3() {
        return getContentView().repaintNodes().toString().toLowerCase();
    }

    protected ComparisonTreeView getContentView() {
        return treeModel.getView();
    }

    private boolean isSameAsSibling() {
        // Stops at the first other sibling with the same method name and compares class info by
        // reference. Example: two overloads of one method in one class both answer true, so
        // signatures tell them apart.
        String methodName = getMethodInfo().getMethodName();
        ClassInfo classInfo = getNodeData();

        ComparisonRowNode parent = (ComparisonRowNode)getParent();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = parent.getChildAt(i);
            if (child == this || !(child instanceof ComparisonRowNode))
                continue;
            ComparisonRowNode node = (ComparisonRowNode)child;
            if (node.getMethodInfo().getMethodName().equals(methodName))
                return node.getNodeData() == classInfo;
        }

        return false;
    }

    public String getMethodName2() {
        return getMethodInfo().getMethodName();
    }

    @Override
    public SessionConfig2 getTreeModel() {
        return entry.getContext().getSessionConfig();
    }

    @Override
    public ClassDescProvider getValueType() {
        return getFilterKind();
    }

    @Override
    public void addAttributes(Map<String, String> map) {
        super.addAttributes(map);
        if (entry != null) {
            // Time keys use the lower-cased text of the view's unit as prefix and count keys use
            // the literal count. For example, a unit whose text is TIME yields timeDelta and
            // timeBase next to countDelta and countBase.
            putDeltaAndBase(entry.getLeftEntry(), getLabel3(), map);
            putDeltaAndBase(entry.getRightEntry(), "count", map);
        }
    }

    private void putDeltaAndBase(Delta delta, String prefix, Map<String, String> map) {
        map.put(prefix + "Delta", String.valueOf(delta.getDelta()));
        map.put(prefix + "Base", String.valueOf(delta.getBase()));
    }

    public String getDisplayLabel() {
        // The label is built first so that the entry has been refreshed before its status is
        // returned. rebuildTree uses this status as the key for restoring expanded rows.
        if (label == null) ensureLabel();
        return entry.getStatus();
    }

    protected boolean showsBars() {
        return getContentView().getContext().isShowBars();
    }
}
