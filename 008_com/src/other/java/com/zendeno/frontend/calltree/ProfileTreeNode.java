/*
 * Call-tree node that wraps one CallTreeEntry, resolves its class and call data lazily from the
 * session panel, and builds display text, icon, percentages and exported properties from them. The
 * entry's value is the node's time. Inherent time subtracts the children's values, and percentages
 * divide by the parent's or root's total. ensureResolved records success in initialized, and once
 * the class is resolved it also highlights siblings that call the same method at the same line.
 * Label text is replaced through resetLabel or cleared by invalidate, and refresh and
 * markIfMatches report changes to the tree model.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.core.comm.response.ResponseCache;
import com.zendeno.core.comm.response.CumulationKind;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.data.calls.sites.CallSites;
import com.zendeno.frontend.window.common.treeview.AbstractCallTreeNode;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.window.common.treeview.InvalidatableNode;
import com.zendeno.frontend.window.common.NodeTextBuilder;
import com.zendeno.frontend.window.common.ExecutionSiteNode;
import com.zendeno.frontend.window.common.view.DisplayMode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.model.FilterSettings;
import com.zendeno.settings.view.ProfileSettings;
import com.zendeno.chart.options.PathMode;
import com.sylanex.widgets.level.LevelLimit;
import com.sylanex.widgets.segment.SegmentedText;
import com.sylanex.widgets.segment.SelectedElement;
import com.sylanex.widgets.tree.DescribedNode;
import com.sylanex.widgets.TextMarkup;
import com.welneria.framework.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ProfileTreeNode extends AbstractCallTreeNode
    implements Comparable<Object>, InvalidatableNode, DescribedNode, SegmentedText
{
    /**
     * Shared by all nodes to build icons in createIcon.
     */
    private static final CallTreeIconFactory renderer = new CallTreeIconFactory();

    /**
     * Entry backing this node. It is null for the root, which several methods treat specially.
     */
    private CallTreeEntry data;
    private AbstractTreeView view;
    private CallTreeModel treeModel;
    protected String label;
    protected boolean highlighted;
    /**
     * Looked up from the entry's id on demand. ClassInfo.UNRESOLVED means the lookup found no
     * class, and callNode then stays null.
     */
    protected ClassInfo classInfo;
    protected CallNodeData callNode;
    /**
     * True once ensureResolved has fully succeeded, so later calls return at once.
     */
    protected boolean initialized = false;
    protected boolean expanded = false;
    private boolean flagged = false;
    /**
     * Built on first request by getShortText and getLongText and reused afterwards.
     */
    protected String shortText, longText;
    /**
     * Segments produced by the last appendText run and returned by getSegments.
     */
    private List<SelectedElement> elements;

    /**
     * In tree mode the layout data takes the entry's value; the root has no entry and is skipped.
     */
    public ProfileTreeNode(CallTreeEntry data, CallTreeModel treeModel) {
        this.data = data;
        this.treeModel = treeModel;
        view = treeModel.getView();
        initNode();
        if (isTreeMode() && data != null) {
            getLayoutData().value = data.getValue();
        }
    }

    protected ProfileSettings getProfileSettings() {
        return view.getProfileSettings();
    }

    /**
     * Shows the call-site icon only for entries with call sites whose cached icon is not already
     * the combined call-and-execution-site icon; otherwise it returns null.
     */
    @Override
    public Icon getIcon() {
        return getCallSites() != null && getCachedIcon() != CallTreeIcons.CALL_AND_EXECUTION_SITE ? CallTreeIcons.CALL_SITE : null;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public String getDisplayText() {
        return getLongText();
    }

    /**
     * In tree mode the level limit is the node's depth. getPath includes the root, so a direct
     * child of the root (path length 2) gets 1.
     */
    @Override
    public void setParent(MutableTreeNode parent) {
        super.setParent(parent);
        if (isTreeMode()) {
            getLayoutData().levelLimit = new LevelLimit(getPath().length-1);
        }
    }

    /**
     * Resolves first so the text has class and call data; a failed resolution yields <error>.
     */
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (!ensureResolved()) {
            return "<error>";
        }
        appendText(sb);
        return sb.toString();
    }

    @Override
    public List<SelectedElement> getSegments() {
        return elements;
    }

    @Override
    public void refresh() {
        resetLabel();
        treeModel.nodeChanged(this);
    }

    /**
     * Returns false with an explanatory label for the root, for a missing call node or for a
     * missing parent. A null classInfo after resolving returns true without setting initialized,
     * so the next call tries again. UNRESOLVED counts as done without marking siblings.
     */
    public boolean ensureResolved() {
        if (initialized) {
            return true;
        }
        if (data == null) {
            label = "root note";
            return false;
        }
        resolveMethod();
        if (classInfo == null) {
            return true;
        }
        if (classInfo != ClassInfo.UNRESOLVED) {
            if (callNode == null) {
                label = "unknown class";
                return false;
            }
            if (parent == null) {
                label = "node without parent";
                return false;
            }
            markSiblings();
        }
        initialized = true;
        return true;
    }

    /**
     * Clones the node and gives the clone data.copy() as its entry, so data must be non-null here.
     */
    public ProfileTreeNode copy() {
        ProfileTreeNode node = (ProfileTreeNode) clone();
        node.data = node.data.copy();
        return node;
    }

    /**
     * Returns the first ProfileTreeNode child whose entry matches the given one, or null; other
     * child types are skipped.
     */
    public ProfileTreeNode findChild(CallTreeEntry data) {
        if (children == null) {
            return null;
        }
        ProfileTreeNode match = null;
        for (Object o : children) {
            ProfileTreeNode node = asTreeNode(o);
            if (node != null && node.getData().matches(data)) {
                match = node;
                break;
            }
        }
        return match;
    }

    public List<ProfileTreeNode> getFilteredChildren(MethodLocation callee) {
        if (children == null) {
            return Collections.emptyList();
        }
        Iterator iterator = children.iterator();
        List results = new ArrayList();
        while (iterator.hasNext()) {
            ProfileTreeNode child = asTreeNode(iterator.next());
            if (child == null) {
                continue;
            }
            if (callee.getLineNumber() < 0 && child.getData().getId().equals(callee.getId())) {
                if (child.getData().getLineNumber() == 0) {
                    results.add(0, child);
                }
                else {
                    results.add(child);
                }
            }
            else if (child.getData().matchesLocation(callee)) {
                results.add(0, child);
            }
        }
        return results;
    }

    /**
     * Builds a fresh text on each call instead of reusing the cached longText.
     */
    public String getDetailText() {
        StringBuilder sb = new StringBuilder();
        appendText(sb);
        return sb.toString();
    }

    private ProfileTreeNode asTreeNode(Object o) {
        if (o instanceof ProfileTreeNode) {
            return (ProfileTreeNode) o;
        }
        return null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public CallTreeEntry getData() {
        return data;
    }

    /**
     * Resolution is tried only while callNode is null, and resolveMethod returns early once
     * classInfo is set, so an UNRESOLVED class keeps this null.
     */
    @Override
    public CallNodeData getCallInfo() {
        if (callNode == null) {
            resolveMethod();
        }
        return callNode;
    }

    @Override
    public ClassInfo getMethodRef() {
        if (classInfo == null) {
            resolveMethod();
        }
        return classInfo;
    }

    @Override
    protected ResponseCache getSettings() {
        return view.getSessionPanel();
    }

    @Override
    protected AggregationLevel getThreadInfo() {
        return view.getAggregationLevel();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setData(CallTreeEntry data) {
        this.data = data;
        resetLabel();
    }

    public long getTime() {
        if (data == null) {
            return 0;
        }
        return data.getValue();
    }

    /**
     * Own value minus the values of the direct ProfileTreeNode children; for example, 500 with
     * children 200 and 120 gives 180. The root, entries without a node kind and aggregated kinds
     * give 0.
     */
    public long getInherentTime() {
        if (data == null || data.getNodeKind() == null || data.getNodeKind().isAggregated()) {
            return 0;
        }
        long time = getData().getValue();
        int childCount = getChildCount();
        for (int n = 0; n < childCount; n++) {
            TreeNode child = getChildAt(n);
            if (child instanceof ProfileTreeNode) {
                ProfileTreeNode node = (ProfileTreeNode) child;
                time -= node.getData().getValue();
            }
        }
        return time;
    }

    // Highlights this node if it calls the given method at the given line
    public boolean markIfMatches(String name, Long id, short lineNumber) {
        // Only resolved nodes can match. The first match re-labels the node, and the model is told
        // only when the node is initialized and aggregation is possible. A repeat match still
        // returns true.
        if (classInfo == null || callNode == null) {
            return false;
        }
        if (getLineNumber() != lineNumber || callNode.getId() != id || !classInfo.getMethodName().equals(name)) {
            return false;
        }
        if (!highlighted) {
            highlighted = true;
            resetLabel();
            if (initialized && canAggregate()) {
                treeModel.nodeChanged(this);
            }
        }
        return true;
    }

    /**
     * Clears labels down through invalidatable children, and calls nodeChanged only for nodes that
     * had a label.
     */
    @Override
    public void invalidate() {
        boolean changed = label != null;
        label = null;
        for (int n = 0, nmax = getChildCount(); n < nmax; n++) {
            TreeNode tn = getChildAt(n);
            if (tn instanceof InvalidatableNode) {
                InvalidatableNode node = (InvalidatableNode) tn;
                node.invalidate();
            }
        }
        if (changed) {
            treeModel.nodeChanged(this);
        }
    }

    public String getShortText() {
        if (shortText == null) {
            StringBuilder sb = new StringBuilder();
            appendShort(sb);
            shortText = sb.toString();
        }
        return shortText;
    }

    public String getLongText() {
        if (longText == null) {
            StringBuilder sb = new StringBuilder();
            appendText(sb);
            longText = sb.toString();
        }
        return longText;
    }

    /**
     * After invalidate the label is rebuilt by resetLabel, which in this class sets it to
     * "unknown".
     */
    @Override
    public String toString() {
        if (label == null) {
            resetLabel();
        }
        return label;
    }

    /**
     * Decorated entries supply their own text. Resolved nodes get method text from
     * NodeTextBuilder, which reuses the previous segments. An unresolved node two or more levels
     * deep reads as a direct JVM call, while the root and its children read as calls to filtered
     * classes.
     */
    protected void appendText(StringBuilder sb) {
        if (data instanceof DecoratedTreeEntry) {
            DecoratedTreeEntry sd = (DecoratedTreeEntry) data;
            sb.append(sd.getText());
        }
        else if (classInfo != null && callNode != null) {
            AggregationLevel aggregation = view.getAggregationLevel();
            ProfileSettings settings = getProfileSettings();
            // The class part is highlighted when there are no settings, when settings always show
            // the class, or when the parent is in another class.
            boolean highlightMethod = settings == null || settings.isClassAlwaysShown() || !hasSameParentClass();
            boolean tailHighlightMethod = (settings != null && settings.isMethodHighlighted()) || highlighted;
            short lineNumber = getLineNumber();
            boolean detailed = isDetailed();
            List<SelectedElement> previousElements = elements;
            elements = NodeTextBuilder.appendMethod(sb, callNode, classInfo, lineNumber, aggregation, highlightMethod, tailHighlightMethod,
                    view.getSessionPanel(), true, detailed, previousElements);
            // negative line numbers from -4 to -505 denote exceptional runs
            if (isExceptional()) {
                if (lineNumber == -4) {
                    sb.append(" {[current exceptional run]:f:(128,128,128)}");
                }
                else if (lineNumber == -5) {
                    sb.append(" {[merged exceptional runs]:f:(128,128,128)}");
                }
                else if (lineNumber >= -505 && lineNumber <= -6) {
                    sb.append(" {[exceptional run");
                    appendExtra(sb);
                    sb.append("]:f:(128,128,128)}");
                }
            }

            CallSites callSites = getCallSites();
            if (callSites != null) {
                sb.append(" - ");
                ExecutionSiteNode node = new ExecutionSiteNode(callSites);
                elements = NodeTextBuilder.appendNode(sb, node, elements, true, detailed, previousElements);
                sb.append(" {[call site");
                // Uses the plural for more than one site and lists the ids with commas; for
                // example, sites 12 and 40 give "call sites: #12, #40".
                if (callSites.getCount() > 1) {
                    sb.append("s");
                }
                sb.append(TextMarkup.escape(": "));
                for (int n = 0; n < callSites.getCount(); n++) {
                    if (n > 0) {
                        sb.append(", ");
                    }
                    int lineNo = callSites.getSiteId(n);
                    sb.append('#');
                    sb.append(lineNo);
                }
                sb.append("]:f:(128,128,128)}");
            }
        }
        else if (getParent() != null && getParent().getParent() != null) {
            sb.append("direct JVM call");
        }
        else {
            sb.append("direct calls to methods of filtered classes");
        }
    }

    protected boolean isDetailed() {
        return false;
    }

    private CallSites getCallSites() {
        return data != null ? data.getCallSites() : null;
    }

    /**
     * Subclass hooks; both are empty here, so the exceptional-run extra and the short text add
     * nothing.
     */
    protected void appendExtra(StringBuilder sb) {
    }

    protected void appendShort(StringBuilder sb) {
    }

    protected void resetLabel() {
        label = "unknown";
    }

    /**
     * Swaps the dot for the application's decimal separator; for example, 25.0 becomes 25,0 when
     * that separator is a comma.
     */
    protected String getPercentText() {
        return String.valueOf(getPercent()).replace('.', FrontendApplication.DECIMAL_SEPARATOR);
    }

    /**
     * Divides this node's total by the parent's (PARENT reference mode) or the root's aggregated
     * total, rounds to one decimal and caps at 100. For example, 250 of 1000 gives round(250.0) /
     * 10 = 25.0. A zero total or one equal to this node's gives 100, and a node without data gives
     * 0.
     */
    public float getPercent() {
        if (data == null) {
            return 0;
        }
        ProfileSettings settings = getProfileSettings();
        long total;
        if (settings != null && settings.getReferenceMode() == PathMode.PARENT) {
            total = ((ProfileTreeNode) parent).getAggregatedTotal();
        }
        else {
            total = ((ProfileTreeNode) getTree().getRoot()).getAggregatedTotal();
        }
        long myTotal = getTotal();
        return total == 0 || total == myTotal ? 100 : Math.min(100f, 1f * Math.round(1000f * myTotal / total) / 10f);
    }

    protected long getTotal() {
        return data.getValue();
    }

    protected CallTreeModel getTree() {
        return treeModel;
    }

    protected AbstractTreeView getViewContext() {
        return view;
    }

    /**
     * False for flattened trees and tree maps; markIfMatches then skips the model update.
     */
    protected boolean canAggregate() {
        AbstractTreeView view = treeModel.getView();
        return !view.getTreeOptions().isFlattened() && view.getDisplayMode() != DisplayMode.TREE_MAP;
    }

    /**
     * Class-cumulation nodes never count as same-class. Otherwise the class names of this node and
     * its parent are compared, and the result is false when the parent has no call data.
     */
    protected boolean hasSameParentClass() {
        if (callNode.getCumulationKind() == CumulationKind.CUMULATION_CLASS) {
            return false;
        }
        CallNodeData nodeData = ((ProfileTreeNode)parent).getCallInfo();
        if (nodeData == null) {
            return false;
        }
        return callNode.getClassName().equals(nodeData.getClassName());
    }

    /**
     * Asks each other ProfileTreeNode sibling to highlight itself if it calls the same method
     * name, id and line; any match highlights this node too.
     */
    private void markSiblings() {
        int childCount = parent.getChildCount();
        String name = classInfo.getMethodName();
        for (int n = 0; n < childCount; n++) {
            TreeNode siblingNode = parent.getChildAt(n);
            if (!(siblingNode instanceof ProfileTreeNode)) {
                continue;
            }
            ProfileTreeNode siblingSDNode = (ProfileTreeNode) siblingNode;
            if (siblingSDNode == this) {
                continue;
            }
            if (siblingSDNode.markIfMatches(name, callNode.getId(), getLineNumber())) {
                highlighted = true;
            }
        }
    }

    /**
     * For the root, returns the model total if it is positive, or else the sum of the direct
     * children's values; for example, children 300 and 700 give 1000. Other nodes return their own
     * value.
     */
    private long getAggregatedTotal() {
        CallTreeEntry data = getData();
        if (data == null) {
            if (treeModel.getTotal() > 0) {
                return treeModel.getTotal();
            }
            else {
                if (children == null) {
                    return 0;
                }
                long total = 0;
                for (Object o : children) {
                    ProfileTreeNode node = asTreeNode(o);
                    if (node == null) {
                        continue;
                    }
                    total += node.getData().getValue();
                }
                return total;
            }
        }
        return data.getValue();
    }

    /**
     * Looks the class up by entry id only while classInfo is unset. callNode is taken from the
     * class unless the lookup gave null or UNRESOLVED.
     */
    private void resolveMethod() {
        if (classInfo != null) {
            return;
        }
        SessionViewPanel settings = view.getSessionPanel();
        if (data != null && settings != null) {
            classInfo = settings.getObjectById(data.getId());
            if (classInfo != null && classInfo != ClassInfo.UNRESOLVED){
                callNode = classInfo.getCallNode();
            }
        }
    }

    /**
     * Sorts larger values first, and this node sorts after any non-node object. Both nodes need
     * non-null data.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof ProfileTreeNode)) {
            return 1;
        }
        ProfileTreeNode sd = (ProfileTreeNode) o;
        long time = sd.data.getValue();
        long myTime = data.getValue();
        if (myTime < time) {
            return 1;
        }
        else if (myTime > time) {
            return -1;
        }
        else {
            return 0;
        }
    }

    @Override
    public short getLineNumber() {
        if (data != null) {
            return data.getLineNumber();
        }
        else {
            return 0;
        }
    }

    @Override
    public FilterSettings getSettingsRoot() {
        return view.getMainWindow().getFilterSettings();
    }

    /**
     * A decorated entry's own non-null icon wins. Otherwise the shared factory draws the icon from
     * the resolved data, aggregation level, exceptional flag, line and session panel.
     */
    @Override
    protected Icon createIcon() {
        if (data instanceof DecoratedTreeEntry) {
            DecoratedTreeEntry sd = (DecoratedTreeEntry) data;
            Icon icon = sd.getIcon();
            if (icon != null) {
                return icon;
            }
        }

        return renderer.getIcon(getCallInfo(), getMethodRef(), getThreadInfo(), isExceptional(), getLineNumber(), data, getSettings());
    }

    @Override
    protected boolean isTreeMode() {
        return treeModel != null && treeModel.isTreeMode();
    }

    @Override
    protected String getValueKey() {
        return "value";
    }

    @Override
    public void fillProperties(Map<String, String> properties) {
        super.fillProperties(properties);
        CallTreeEntry data = getData();
        if (getCallInfo() != null) {
            properties.put(getValueKey(), String.valueOf(getTime()));
            properties.put("count", String.valueOf(data.getCount()));
            if (!isInherentShown()) {
                properties.put("inherent" + TextUtils.capitalize(getValueKey()), String.valueOf(getInherentTime()));
            }
            short lineNumber = getLineNumber();
            properties.put("lineNumber", String.valueOf(lineNumber == 0? -1 : lineNumber));
            properties.put("percent", getPercentText());
        }
        if (data != null) {
            StringBuilder sb = new StringBuilder();
            CallSites callSites = data.getCallSites();
            if (callSites != null && callSites.getCount() > 0) {
                for (int n = 0; n < callSites.getCount(); n++) {
                    if (n > 0) {
                        sb.append(",");
                    }
                    sb.append(callSites.getSiteId(n));
                }
                properties.put("callSites", sb.toString());
            }
            if (data instanceof DecoratedTreeEntry) {
                DecoratedTreeEntry ed = (DecoratedTreeEntry) data;
                ed.addProperties(properties);
            }
        }
    }

    /**
     * Direct children of the root report "hotspot" in a hotspot view.
     */
    @Override
    public String getNodeType() {
        if (getParent().getParent() == null && isInherentShown()) {
            return "hotspot";
        }
        return super.getNodeType();
    }

    private boolean isInherentShown() {
        return treeModel.getView().isHotspotView();
    }

    public String getSourceName() {
        if (data instanceof DecoratedTreeEntry) {
            DecoratedTreeEntry ed = (DecoratedTreeEntry) data;
            return ed.getSourceName();
        }
        return null;
    }
}
