/*
 * Tree node for time-based call trees. It builds two texts: an HTML tooltip with the name, value,
 * call count and depth, and the tooltipText string with percentage, value, count detail, name and
 * an inline note. Formatting follows the view's trace settings from getMeasure, the recording
 * type, the data source and the selected thread status. JFR data with RUNNING selected prints
 * plain values, and simplified nodes drop call counts. Subclasses supply the unit label and can
 * change the counted number and its prefix through getCallCount and getDetailPrefix. Outer and
 * labeled call trees get their own signature and export values.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.text.HtmlUtil;
import com.zendeno.config.views.SettingsBase;
import com.zendeno.config.views.TraceViewSettings;
import com.zendeno.settings.option.ViewType;
import com.zendeno.core.calltree.InlinedCallTree;
import com.zendeno.core.calltree.OuterCallTree;
import com.zendeno.core.data.DataSource;
import com.zendeno.core.request.ProbeMode;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.nodes.CallTree;
import com.zendeno.core.nodes.ClassType;
import com.zendeno.core.nodes.ExecutionSiteType;
import com.zendeno.core.nodes.NameFormat;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.tree.ValueFormatter;
import com.zendeno.frontend.common.tree.display.TreeScope;
import com.zendeno.frontend.common.tree.nodes.LabeledCallTree;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

import java.util.Map;

import javax.swing.tree.TreePath;

public abstract class TimeTreeNode extends ThreadTreeNode {

    public TimeTreeNode(CallTree callTree, ThreadTreeModel treeModel) {
        super(callTree, treeModel);
    }

    @Override
    public void clearCache() {
        super.clearCache();
        // The cached value is reset along with the superclass cache, so it is computed again on
        // next use.
        cachedValue = null;
    }

    @Override
    public String createToolTipHtml() {
        if (!isValidNode()) {
            // An invalid node returns the literal "<error>" instead of HTML.
            return "<error>";
        }
        StringBuilder result = new StringBuilder();
        result.append("<html><b>");
        result.append(HtmlUtil.escape(getDisplayName()));
        result.append("</b><br>");

        result.append(getView().showsTime() ? "Time" : "Value");
        result.append(": ");
        appendHeaderValue(result);
        if (getMeasure().isShowCallCounts() && !isSimplified()) {
            result.append("<br>Calls: ");
            result.append(FrontendApplication.formatCount(getCallTree().getCount()));
        }
        result.append("<br>Depth: ");
        // A placeholder node reports its parent's depth.
        ThreadTreeNode node = isPlaceholder() ? (ThreadTreeNode) getParent() : this;
        // If reading the depth throws, the node path and stack trace go to standard error. The
        // tooltip still ends with " levels", just with no number before it.
        try {
            result.append((int) node.getPosition().depth.getValue());
        } catch (Exception ex) {
            System.err.println(new TreePath(getPath()));
            ex.printStackTrace();
        }
        result.append(" levels");
        return result.toString();
    }

    protected boolean isSimplified() {
        ThreadTreeView ttv = getView();
        // True only when recording is not instrumentation and either the view options have no call
        // counts or JFR data is shown with RUNNING selected. For example, sampling with call
        // counts enabled and no JFR gives false, so counts are shown.
        return ((FrontendContext) ttv.getContext()).getProfilingSettings().getCallRecordingType() != ProbeMode.INSTRUMENTATION &&
                (!ttv.getViewOptions().hasCallCounts() || isJfrRunning());
    }

    public abstract String getUnitLabel();

    @Override
    protected void buildTooltip() {
        if (!isValidNode()) {
            return;
        }

        StringBuilder result = new StringBuilder();
        if (getMeasure() != null) {
            appendHeaderValue(result);
            // Count detail needs call counts enabled and a non-simplified node. It is skipped for
            // synthetic nodes, except a synthetic node whose line number is the async execution
            // marker while the view shows async execution.
            if (getMeasure().isShowCallCounts() && !isSimplified() &&
                    (getClassInfo() == null || getClassInfo().getClassType() != ClassType.SYNTHETIC_NODE || (getView().showsAsyncExecution() && getCallTree().getLineNumber() == ExecutionSiteType.ASYNC_EXECUTION.getMarkerLine()))) {
                appendCountDetail(result);
            }
        }

        appendNodeName(result, false);
        TraceViewSettings settings = getMeasure();
        // Only inlined trees get the parenthetical note, and only when values are shown, the view
        // shows time and the inlined value is positive. For example, a synthetic node with self
        // weight 3 reads "(up to <value> from 3 <unit> was already inline)".
        if (getCallTree() instanceof InlinedCallTree) {
            InlinedCallTree timeTreeNodeStatistics = (InlinedCallTree) getCallTree();
            if (settings.isShowValues() && getView().showsTime()) {
                if (timeTreeNodeStatistics.percentageValue() > 0) {
                    result.append(" (");
                    if (timeTreeNodeStatistics.isSynthetic()) {
                        result.append("up to ");
                    }
                    ValueFormatter.appendValue(result, timeTreeNodeStatistics.percentageValue(), TreeScope.TIME, (ViewType) settings.getDisplayUnit());
                    if (!isSimplified()) {
                        int selfWeight = timeTreeNodeStatistics.selfWeight();
                        if (selfWeight > 0) {
                            result.append(" from ");
                            appendCount(result, null, selfWeight);
                        }
                    }
                    // appendCount already ends with a space, but the value formatter may not, so
                    // exactly one space is ensured before the closing words.
                    if (result.charAt(result.length() - 1) != ' ') {
                        result.append(" ");
                    }
                    result.append("was already inline)");
                }
            }
        }
        tooltipText = result.toString();
    }

    protected void appendCountDetail(StringBuilder result) {
        CallTree callTree = getCallTree();
        result.append("- ");
        // Writes "- " and then the count from getCallCount, with any prefix from getDetailPrefix.
        appendCount(result, getDetailPrefix(callTree), getCallCount(callTree));
    }

    protected String getDetailPrefix(CallTree callTree) {
        // Null by default, so no word appears between the count and the unit.
        return null;
    }

    protected int getCallCount(CallTree callTree) {
        return callTree.getCount();
    }

    /**
     * Produces the formatted count, a space, the optional word (the parameter named suffix goes
     * before the unit), the unit label, the view's count suffix, and a trailing space. For
     * example, suffix null and count 1200 gives formatCount(1200), then " ", the unit label, the
     * count suffix and " ".
     */
    protected final void appendCount(StringBuilder result, String suffix, int count) {
        result.append(FrontendApplication.formatCount(count));
        result.append(" ");
        if (suffix != null) {
            result.append(suffix).append(" ");
        }
        result.append(getUnitLabel());
        result.append(((ThreadStatusView) getView()).getCountSuffix());
        result.append(" ");
    }

    @Override
    public void appendSignature(StringBuilder result, boolean useHtml, NameFormat settings, ProfileScope scope) {
        // For outer call trees the view formats the stored signature, and useHtml, settings and
        // scope are not used.
        if (getCallTree() instanceof OuterCallTree) {
            OuterCallTree outerCallTree = (OuterCallTree) getCallTree();
            String signatureForOutlining = outerCallTree.getSignature();
            result.append(getView().formatSignature(signatureForOutlining, null));
        } else {
            super.appendSignature(result, useHtml, settings, scope);
        }
    }

    protected void appendHeaderValue(StringBuilder result) {
        ThreadTreeView ttv = getView();
        // The percentage is written only in relative mode and never for the root node.
        if (!isAbsoluteTime() && !isRootNode()) {
            result.append(getPercentage());
            result.append("% ");
        }
        TraceViewSettings measure = getMeasure();
        long callTreeValue = getCallTree().getValue();
        if (measure.isShowValues() && ttv.showsTime()) {
            // The value is written only when it is positive. It is preceded by "- " when something
            // is already in the builder, for example "42% - <value>".
            if (callTreeValue > 0) {
                if (result.length() > 0) {
                    result.append("- ");
                }
                appendValue(measure, callTreeValue, result);
            }
        }
    }

    protected void appendValue(TraceViewSettings measure, long callTreeValue, StringBuilder result) {
        // JFR data with RUNNING selected prints the raw number; absolute mode formats it as time
        // in the display unit; otherwise time and count are formatted together.
        if (isJfrRunning()) {
            ValueFormatter.appendPlain(result, callTreeValue);
            result.append(' ');
        } else if (isAbsoluteTime()) {
            ValueFormatter.appendValue(result, callTreeValue, TreeScope.TIME, (ViewType) measure.getDisplayUnit());
            result.append(' ');
        } else {
            ValueFormatter.appendTimeAndCount(callTreeValue, getCallTree().getCount(), result, measure);
        }
    }

    private boolean isJfrRunning() {
        // True only for a JFR data source combined with the RUNNING thread status filter.
        return ((FrontendContext) getView().getContext()).getSessionInfo().getDataSource() == DataSource.JFR && (getThreadStatus() == ThreadStateFilter.RUNNING);
    }

    public TraceViewSettings getMeasure() {
        // The cast requires the view's settings to be TraceViewSettings.
        return (TraceViewSettings) getView().getViewSettings();
    }

    @Override
    protected void appendThreadStatusInfo(StringBuilder result) {
        int selectionId = getThreadStatus().getId();
        int recordedId = getNodeData().getThreadStatusId();
        // Appends the recorded status only when it differs from the selected one. An id that forId
        // does not know still produces the quotes with nothing between them: , recorded for "".
        if (selectionId != recordedId) {
            result.append(", recorded for \"");
            ThreadStateFilter recordedStatus = ThreadStateFilter.forId(recordedId);
            if (recordedStatus != null) {
                result.append(recordedStatus.toString().trim());
            }
            result.append("\"");
        }
    }

    private ThreadStateFilter getThreadStatus() {
        return getView().getThreadStatus();
    }

    @Override
    protected String getValueKey() {
        // The key under which exportValues stores the node value.
        return "time";
    }

    @Override
    public void exportValues(Map<String, String> result) {
        CallTree callTree = getCallTree();
        // Labeled and outer call trees export their label text or signature under "value", the
        // node value under getValueKey(), and the call count under "count". Other trees defer to
        // the superclass.
        if (callTree instanceof LabeledCallTree) {
            LabeledCallTree timeCallTree = (LabeledCallTree) callTree;
            result.put("value", timeCallTree.getLabel().getText());
            result.put(getValueKey(), String.valueOf(getNodeValue()));
            result.put("count", String.valueOf(callTree.getCount()));
        } else if (callTree instanceof OuterCallTree) {
            OuterCallTree timeCallTree = (OuterCallTree) callTree;
            result.put("value", timeCallTree.getSignature());
            result.put(getValueKey(), String.valueOf(getNodeValue()));
            result.put("count", String.valueOf(callTree.getCount()));
        } else {
            super.exportValues(result);
        }
    }

    @Override
    public SettingsBase getSettings() {
        return getMeasure();
    }
}
