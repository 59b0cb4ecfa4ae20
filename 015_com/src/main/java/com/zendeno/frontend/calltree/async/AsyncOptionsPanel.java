/*
 * Options panel for async call trees. It adds one check box that adds async execution values to
 * the tree and one that shows suspended time, along with help text, a one-time notice, and
 * descriptions of inlining and untracked calls. Results arrive through loadSample and
 * updateForSample, which cast the generic CallTreeResult to the panel's result type and forward to
 * loadData and updateFor. updateFor records whether the tree holds a suspended-time synthetic
 * node; updateVisibility combines that with the overridable hidden and disabled checks to show or
 * hide the suspended box. Check box choices are stored in static defaults through overridable
 * setters, so new panels start from the last choice.
 */
package com.zendeno.frontend.calltree.async;

import com.welneria.framework.gui.DismissibleNotice;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.util.ColorUtils;
import com.welneria.framework.util.TextUtils;
import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.a.calltree.AsyncTreeConverter;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.common.icons.Icons;
import com.zendeno.frontend.ui.common.options.TreeScope;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.calltree.async.actions.SampledTreeAction;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class AsyncOptionsPanel<R extends AsyncTreeConverter.TreeResult> extends AbstractOptionsPanel {
    /**
     * Static, so once the notice has been closed in one panel, no later panel shows it again.
     */
    private static boolean lineNumberNoticeShown; 

    /**
     * Static defaults, read when the check boxes are created and written by their listeners. They
     * are shared by every panel that does not override the matching getters and setters.
     */
    private static boolean suspendedTimeChecked = true;
    private static boolean addAsyncDefault = false;
    private JCheckBox showSuspendedBox;
    private JCheckBox addAsyncBox;
    /**
     * Set in updateFor. It is true only when the action tracks async calls and the result tree
     * contains a suspended-time synthetic node.
     */
    private boolean hasAsyncNodes;


    public AsyncOptionsPanel(FrontendContext context, CallTreeContext ctx, AbstractSessionTreeView view) {
        super(context, ctx, view);
    }

    public void loadData(R result) {
        super.loadSample(result);
        // The notice is added on each load of an async-root result until the user closes one.
        if (result.isAsyncRoot() && !lineNumberNoticeShown) {
            add( new DismissibleNotice("Line number resolution is not supported for Kotlin Coroutine tracking. All line numbers were removed in the analysis.") {
                @Override
                protected void close() {
                    super.close();
                    lineNumberNoticeShown = true;
                }
            }, "dock north, gapbottom rel");
        }
    }

    protected String describeInlinedSites(AsyncTreeConverter.TreeResult result) {
        StringBuilder builder = new StringBuilder();
        // The inlined count comes from getDepth. Exactly 1 uses the singular wording; any other
        // value, including 0, uses the plural, so 3 gives "<b>3</b> execution sites were inlined".
        int inlinedCount = result.getDepth();
        if (inlinedCount == 1) builder.append("<html><b>1</b> execution site was inlined");
        else builder.append("<html><b>").append(inlinedCount).append("</b> execution sites were inlined");
        // Suspended results get a note, coloured with WARNING_COLOR converted to hex, that some
        // tracking chains were split.
        if (result.isSuspended()) {

            builder.append(", <font color=\"").append(ColorUtils.toHex(SizeConstants.WARNING_COLOR)).append("\">");
            builder.append("some tracking chains were too long and have been split");
            builder.append("</font>");
        }
        return builder.toString();
    }

    @Override
    protected String describeAsyncTracking() {
        StringBuilder builder = new StringBuilder("<html>");
        builder.append("Local request tracking connects related call sites with execution sites on different threads. ");
        builder.append("When execution sites are inlined, they are merged directly below the call sites so you can follow the execution flow in a single tree.");
        // The sampling advice is added only when some async calls went untracked. The async
        // sampling mode is named only when the sampling options report it available.
        int untracked = getUntrackedPercent();
        if (untracked > 0) {
            builder.append("<p>In your recording, <b>async calls were not tracked</b> due to sampling. ");
            builder.append("To capture all async calls, switch to ");
            builder.append(MethodCallRecordingType.INSTRUMENTATION.toString().toLowerCase());
            if (getSessionContext().getProfilingSettings().getSamplingOptions().isAsyncSamplingAvailable()) {
                builder.append(" or ");
                builder.append(MethodCallRecordingType.ASYNC_SAMPLING.toString().toLowerCase());
            }
            builder.append(".");
        }
        return builder.toString();
    }

    protected String asyncNotTrackedSuffix(R result) {
        int percent = getUntrackedPercent();
        // With 12 untracked the suffix is ". <b>12%</b> of all async calls were not tracked during
        // sampling."; with 0 it is an empty string.
        if (percent > 0) return ". <b>" + percent + "%</b> of all async calls were not tracked during sampling.";
        return "";
    }

    private int getUntrackedPercent() {
        AnalysisAction action = getAnalysis();
        // Only sampled analyses report an untracked share; any other action counts as 0.
        if (action instanceof SampledTreeAction) {
            return ((SampledTreeAction) action).getSampling().getUntrackedPercent();
        }
        return 0;
    }

    @Override
    protected void layoutComponents() {
        // The info icon goes in before the parent's components. The two check boxes with their
        // help follow, each on a new line.
        add(new JLabel(Icons.INFO_ICON), "spanx, split");
        super.layoutComponents();
        HelpText.addWithHelp(addAsyncBox, "newline, spanx", this, asyncNodesHelp());

        HelpText.addWithHelp(showSuspendedBox, "newline, spanx", this, suspendedNodesHelp());
    }

    protected String asyncNodesHelp() {
        return "Async executions are performed on different threads, so parent nodes do not contain their total " + getMetricName() + "." +
                " Sometimes it is useful to see the aggregate of invoking code and executing code, so this check box is provided to make the \"" + SyntheticNodeType.ASYNC_EXECUTION + "\""+
                " nodes regular contributors" +
                " to the total " + getMetricName() + " of the tree." +
                "<br><br>If deselected, percentages below " + TextUtils.quote(SyntheticNodeType.ASYNC_EXECUTION.toString()) + " nodes are calculated with respect to the nearest \"" + SyntheticNodeType.ASYNC_EXECUTION +
                "\" parent node.";
    }

    protected String suspendedNodesHelp() {
        return "If selected, the total time while the async execution was suspended is shown with a separate node right below the \"" +
                SyntheticNodeType.ASYNC_EXECUTION + "\" node. This happens for Kotlin Coroutines, for example." +
                "<br><br>Depending on whether you are interested in the CPU time or in the wall clock time of async executions," +
                " you can add or remove those nodes on the fly.";
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Each box stores its choice as the new default before calling refresh(false).
        showSuspendedBox.addActionListener(e -> {
            setShowSuspended(showSuspendedBox.isSelected());
            getTreeView().refresh(false);
        });
        addAsyncBox.addActionListener(e -> {
            setAddAsyncDefault(addAsyncBox.isSelected());
            getTreeView().refresh(false);
        });
    }

    protected boolean getDefaultShowSuspended() {
        return suspendedTimeChecked;
    }

    protected void setShowSuspended(boolean value) {
        AsyncOptionsPanel.suspendedTimeChecked = value;
    }

    protected boolean getAddAsyncDefault() {
        return addAsyncDefault;
    }

    protected void setAddAsyncDefault(boolean addAsyncDefault) {
        AsyncOptionsPanel.addAsyncDefault = addAsyncDefault;
    }

    @Override
    protected void createCheckBoxes() {
        // Both boxes exist before super.createCheckBoxes runs, and subclasses can use them once it
        // returns. addAsyncBox starts with empty text, which updateAddAsyncText fills in during
        // updateFor.
        showSuspendedBox = new JCheckBox(getShowSuspendedLabel(), getDefaultShowSuspended());
        addAsyncBox = new JCheckBox("", getAddAsyncDefault());
        super.createCheckBoxes();
    }

    protected String getShowSuspendedLabel() {
        return "Show suspended time";
    }

    protected JCheckBox getShowSuspendedBoxComponent() {
        return showSuspendedBox;
    }

    protected JCheckBox getAddAsyncBoxComponent() {
        return addAsyncBox;
    }


    public void updateFor(AnalysisAction action, R result, boolean isNew) {
        // Set first, so it reflects this result before the parent update and updateControls run.
        hasAsyncNodes = action.isAsyncTracked() && hasSuspendedSyntheticNode(result.getRoot());

        // While hidden because the action lacks async support, isAsyncIncluded reports true.
        addAsyncBox.setVisible(action.isAsyncSupported());
        // Calls the parent's version explicitly, because this class's own updateForSample forwards
        // back to updateFor.
        super.updateForSample(action, result, isNew);
        updateAddAsyncText();
        updateControls();
    }

    protected void updateAddAsyncText() {
        addAsyncBox.setText(asyncLabel(getMetricName()));
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        // The box is shown only when a suspended node exists, suspended time is not disabled, and
        // it is not hidden. The overrideInvisible property is true exactly when there is no usable
        // suspended node.
        boolean hasSuspendedNode = hasAsyncNodes && !isSuspendedDisabled();
        showSuspendedBox.putClientProperty("overrideInvisible", !hasSuspendedNode);
        showSuspendedBox.setVisible(hasSuspendedNode && !isSuspendedHidden());
    }

    protected boolean isSuspendedHidden() {
        return false;
    }

    protected boolean isSuspendedDisabled() {
        return false;
    }

    protected String asyncLabel(String metric) {
        return "Add async execution " + metric + " to tree";
    }

    private boolean hasSuspendedSyntheticNode(CallTree root) {
        // A node matches when its method descriptor and info both exist, its class type is
        // SYNTHETIC_NODE, and SyntheticNodeType.fromCode maps its line number to SUSPENDED_TIME. A
        // missing descriptor or info rejects the node.
        return root.anyMatch(callTree -> {
            MethodDescriptor2 methodDesc = getSessionContext().getSession().getMethodDesc(callTree.getMethodId());
            if (methodDesc == null) return false;
            MethodInfo mi = methodDesc.getInfo();
            if (mi == null) return false;
            if (mi.getClassType() != NodeKind.SYNTHETIC_NODE) return false;

            SyntheticNodeType executionSiteType = SyntheticNodeType.fromCode(callTree.getLineNumber());
            if (executionSiteType != SyntheticNodeType.SUSPENDED_TIME) return false;
            return true;
        });
    }

    protected String getMetricName() {
        TreeScope scope = getTreeView().getOptions().getScope();
        // Maps the view's tree scope to the metric word used in labels and help. Any other scope
        // throws a RuntimeException carrying the scope's name.
        switch (scope) {
            case TIME:
                return "time";
            case SIZE:
                return "allocations";
            case COUNT:
                return "counts";
            default:
                throw new RuntimeException(scope.name());
        }
    }

    public boolean isAsyncIncluded() {
        // A hidden add-async box means async values are included, whatever its selection.
        if (addAsyncBox.isVisible()) return addAsyncBox.isSelected();
        return true;
    }

    public boolean isSuspendedIncluded() {
        // A hidden suspended box means suspended time is excluded, whatever its selection.
        if (showSuspendedBox.isVisible()) return showSuspendedBox.isSelected();
        return false;
    }

    @Override
    protected List<ObjectLocation> createExtraNodes(AnalysisAction action) {
        return null;
    }

    @Override
    public void updateForSample(AnalysisAction action, CallTreeResult result, boolean isNew) {
        // The cast assumes every result handed to this panel is of the panel's result type.
        updateFor(action, (R) result, isNew);
    }

    @Override
    protected String describeUntrackedSample(CallTreeResult result) {
        return asyncNotTrackedSuffix((R) result);
    }

    @Override
    protected String describeInliningSample(CallTreeResult result) {
        return describeInlinedSites((AsyncTreeConverter.TreeResult) result);
    }

    @Override
    public void loadSample(CallTreeResult result) {
        // Same cast assumption as updateForSample; loading then continues in loadData.
        loadData((R) result);
    }
}
