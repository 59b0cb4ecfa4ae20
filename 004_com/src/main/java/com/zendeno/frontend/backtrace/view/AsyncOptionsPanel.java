/*
 * Base options panel for async tree views. It offers two check boxes, add async executions and
 * show suspended time, whose states persist in static fields shared across panels; subclasses can
 * redirect them through the protected accessors. A change to either box stores its state and then
 * refreshes the view. updateForNode decides whether suspended time is available: the action must
 * be leaf-only and the tree must contain a synthetic suspended-time node. It also shows the
 * add-async box only for collapsible actions, and updateVisibility combines these with the
 * subclass hooks. The description, info and suffix texts report the inlining depth, chain
 * splitting and the percentage of untracked async calls.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.ActionLabel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LayoutUtils;
import com.welneria.framework.text.TextUtils;
import com.zendeno.core.calltree.async.AsyncInliner.AsyncTreeResult;
import com.zendeno.core.comm.request.ProfilingMode;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.events.LineKind;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions3.AnalysisAction;
import com.zendeno.frontend.actions3.InvocationTreeAction;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.ui.base.icons.Icons;
import com.zendeno.frontend.ui.base.values.ValueKind;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class AsyncOptionsPanel<R extends AsyncTreeResult> extends TitledNodePanel {

    /**
     * These statics are shared by every panel using the default accessors. New check boxes start
     * from the last choice made.
     */
    private static boolean addAsyncSelected = false;
    private static boolean showSuspendedSelected = true;
    /**
     * Static, so once any panel's warning is closed, no panel adds it again while the process
     * runs.
     */
    private static boolean coroutineWarningShown;

    private JCheckBox showSuspendedCheckBox;
    private JCheckBox addAsyncCheckBox;

    /**
     * Set in updateForNode and read by updateVisibility.
     */
    private boolean suspendedTimeAvailable;

    public AsyncOptionsPanel(MainWindow owner, CallTreeContext b, AbstractAsyncTreeView analysisView) {
        super(owner, b, analysisView);
    }

    public void refresh(R node) {
        super.setData(node);
        // The Kotlin coroutine warning is docked at the top only for a collapsed result, and only
        // until a user closes it.
        if (node.isCollapsed() && !coroutineWarningShown) {
            add(new ActionLabel(FrontendMessages.getMessage("kotlin.coroutine.and.tracking.line.number.warning")) {
                @Override
                protected void onClose() {
                    super.onClose();
                    coroutineWarningShown = true;
                }
            }, "dock north, gapbottom rel");
        }
    }

    protected String describeInlining(AsyncTreeResult arr) {
        StringBuilder buff = new StringBuilder();
        // The inlined depth is shown in bold. When long chains were split, a colored note is
        // appended after a comma.
        buff.append(FrontendMessages.getBoldArgumentsHtml("0.execution.sites.were.inlined", arr.getDepth()));
        if (arr.isSplit()) {
            buff.append(",");
            buff.append(GuiUtils.wrapInFontColor(FrontendMessages.getMessage("long.tracking.chains.were.split")));
        }

        return buff.toString();
    }

    @Override
    protected String getDescription() {
        String res = FrontendMessages.getHtml("inline.async.description", "Local request tracking connects related call sites with execution sites on different threads. When execution sites are inlined, they are merged directly below the call sites so you can follow the execution flow in a single tree.");

        // The sampling warning is appended only when some async calls were untracked.
        // Instrumentation is always suggested, and async sampling only if the agent supports it;
        // the options are joined with "or".
        if (getUntrackedAsyncPercent() > 0) {
            List<String> l = new ArrayList<String>();
            l.add(ProfilingMode.INSTRUMENTATION.toString().toLowerCase());
            if (getSession().getExecutionHandler().getAgentInfo().isAsyncSamplingSupported()) {
                l.add(ProfilingMode.ASYNC_SAMPLING.toString().toLowerCase());
            }

            String htmlWarning = FrontendMessages.buildHtml("inline.async.sampling.warning", "<p>In your recording, <b>async calls were not tracked</b> due to sampling. To capture all async calls, switch to {0}.</p>").format(TextUtils.joinWords(l, TextUtils.Conjunction.OR));
            res += htmlWarning;
        }

        return res;
    }

    protected String getNotTrackedText(R data) {
        int untracked = getUntrackedAsyncPercent();
        String notTrackedText = "";
        // Returns an empty string when everything was tracked. Otherwise it returns the bold
        // percentage, for example 25 becomes "25%", prefixed with ". " so it can be appended to
        // the existing text.
        if (untracked > 0) {
            notTrackedText = ". " + FrontendMessages.getBoldArgumentsHtml("0.percent.of.async.calls.not.tracked", untracked + "%");
        }
        return notTrackedText;
    }

    private int getUntrackedAsyncPercent() {
        // Only an InvocationTreeAction supplies an untracked percentage. For any other action the
        // result is 0, which suppresses both warnings.
        AnalysisAction view = getAnalysisAction();
        int untracked = 0;
        if (view instanceof InvocationTreeAction) {
            untracked = ((InvocationTreeAction)view).getTree().getUntrackedPercent();
        }
        return untracked;
    }

    @Override
    protected void addComponents() {
        // The icon starts a split row so the inherited components follow on the same line.
        add(new JLabel(Icons.INLINE_ASYNC), "spanx, split");
        super.addComponents();
        // Each check box gets its own row with help text from the overridable descriptions, so a
        // subclass's texts are used here.
        LayoutUtils.addWithHelp(addAsyncCheckBox, "newline, spanx", this, getAddAsyncDescription());
        LayoutUtils.addWithHelp(showSuspendedCheckBox, "newline, spanx", this, getSuspendedTimeDescription());
    }

    protected String getAddAsyncDescription() {
        return FrontendMessages.buildHtml("inline.async.add.time",
                "Async executions are performed on different threads, so parent nodes do not contain their total {0,choice,0#counts|1#allocations|2#time}. Sometimes it is useful to see the aggregate of invoking code and executing code, so this check box is provided to make the \"async execution\" nodes regular contributors to the total {0,choice,0#counts|1#allocations|2#time} of the tree." +
                        "<p>If deselected, percentages below an async execution node are calculated with respect to the nearest \"async execution\" parent node.</p>").format(getValueTypeIndex());
    }

    protected String getSuspendedTimeDescription() {
        return FrontendMessages.getHtml("inline.async.show.suspended.time",
                "If selected, the total time while the async execution was suspended is shown with a separate node right below the \"async execution\" node. This happens for Kotlin Coroutines, for example." +
                        "<p>Depending on whether you are interested in the CPU time or in the wall clock time of async executions, you can add or remove those nodes on the fly.</p>");
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        showSuspendedCheckBox.addActionListener(a -> {
            // The state is stored through the overridable setter before the refresh, so the
            // refreshed view reads the new value.
            setShowSuspendedTime(showSuspendedCheckBox.isSelected());
            getView().refresh(false);
        });
        addAsyncCheckBox.addActionListener(a -> {
            setAddAsync(addAsyncCheckBox.isSelected());
            getView().refresh(false);
        });
    }

    protected boolean isShowSuspendedTime() {
        return showSuspendedSelected;
    }

    protected void setShowSuspendedTime(boolean showSuspendedSelected) {
        // Assigns the shared static field, even though it is written through this.
        this.showSuspendedSelected = showSuspendedSelected;
    }

    protected boolean isAddAsync() {
        return addAsyncSelected;
    }

    protected void setAddAsync(boolean addAsyncSelected) {
        this.addAsyncSelected = addAsyncSelected;
    }

    @Override
    protected void createComponents() {
        // The initial selection comes from the overridable accessors. The add-async label stays
        // empty until updateForNode calls updateAddAsyncText.
        showSuspendedCheckBox = new JCheckBox(getSuspendedCheckBoxLabel(), isShowSuspendedTime());
        addAsyncCheckBox = new JCheckBox("", isAddAsync());

        super.createComponents();
    }

    protected String getSuspendedCheckBoxLabel() {
        return FrontendMessages.getMessage("show.suspended.time.checkbox");
    }

    protected JCheckBox getShowSuspendedCheckBox() {
        return showSuspendedCheckBox;
    }

    protected JCheckBox getAddAsyncCheckBox() {
        return addAsyncCheckBox;
    }

    public void updateForNode(AnalysisAction analysisAction, R node, boolean initialOpen) {
        // Availability is computed before the inherited update and the relayout. It requires a
        // leaf-only action and at least one suspended-time node in the tree.
        suspendedTimeAvailable = analysisAction.isLeafOnly() && hasSuspendedTimeNode(node.getTree());
        // When hidden, isAddAsyncEnabled reports true, so async executions are then always
        // included.
        addAsyncCheckBox.setVisible(analysisAction.isCollapsible());
        super.updateView(analysisAction, node, initialOpen);
        updateAddAsyncText();
        refreshLayout();
    }

    protected void updateAddAsyncText() {
        addAsyncCheckBox.setText(getAddAsyncText());
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        // the suspended time check box is only offered if the tree has suspended time nodes
        boolean visible = suspendedTimeAvailable && !isSuspendedTimeDisabled();
        // The unavailability is recorded as a client property, separately from whether the box is
        // actually shown. For example, if the box is available and not disabled but hidden, the
        // property is false and the box is invisible.
        showSuspendedCheckBox.putClientProperty("overrideInvisible", !visible);
        showSuspendedCheckBox.setVisible(visible && !isSuspendedTimeHidden());
    }

    protected boolean isSuspendedTimeHidden() {
        return false;
    }

    protected boolean isSuspendedTimeDisabled() {
        return false;
    }

    public String getAddAsyncText() {
        return FrontendMessages.getMessage("add.async.execution.0.to.tree", getValueTypeIndex());
    }

    private boolean hasSuspendedTimeNode(CallTreeNode2 root) {
        // A node matches only if its method is registered, the method has a class record, that
        // class is a SYNTHETIC_NODE, and the node's line number maps to SUSPENDED_TIME. A null at
        // any step means no match.
        return root.anyMatch(n -> {
            FrameRef method = getSession().getMethodRegistry().getMethod(n.getMethodId());
            if (method == null) {
                return false;
            }
            ClassRecord classDesc = method.getClassDesc();
            if (classDesc == null) {
                return false;
            }
            if (classDesc.getKind() != FrameType.SYNTHETIC_NODE) {
                return false;
            }
            return LineKind.fromLineNumber(n.getLineNumber()) == LineKind.SUSPENDED_TIME;
        });
    }

    protected int getValueTypeIndex() {
        ValueKind valueKind = getView().getAnalysis().getValueKind();
        // The index matches the choice patterns in the message texts. Any other value kind throws
        // a RuntimeException carrying the kind's name.
        switch (valueKind) {
            case COUNT: return 0;
            case SIZE : return 1;
            case TIME : return 2;
            default: throw new RuntimeException(valueKind.name());
        }
    }

    public boolean isAddAsyncEnabled() {
        // When the box is hidden, async executions count as added.
        return addAsyncCheckBox.isVisible() ? addAsyncCheckBox.isSelected() : true;
    }

    public boolean isShowSuspendedSelected() {
        // When the box is hidden, suspended time is never shown, even if the stored state is
        // selected.
        return showSuspendedCheckBox.isVisible() ? showSuspendedCheckBox.isSelected() : false;
    }

    @Override
    protected List<FrameLocation> getCallTreeKeys(AnalysisAction actionInPanel) {
        return null;
    }

    @Override
    public void updateView(AnalysisAction actionInPanel, Object node, boolean showPackages) {
        // The third argument is passed on as initialOpen; the cast to R is unchecked.
        updateForNode(actionInPanel, (R)node, showPackages);
    }

    @Override
    protected String getSuffixText(Object data) {
        return getNotTrackedText((R)data);
    }

    @Override
    protected String getInfoText(Object data) {
        return describeInlining((AsyncTreeResult)data);
    }

    @Override
    public void setData(Object data) {
        // Every setData goes through refresh, which may add the coroutine warning.
        refresh((R)data);
    }
}
