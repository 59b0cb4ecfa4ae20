/*
 * Provides the options subview for async call tree views. It holds a recursion icon row, an
 * add-to-tree check box and a show-suspended-time check box, plus warning, info and description
 * texts drawn from an ExecutionSiteResult and the selected tree item. Components are built in
 * createComponents, laid out in addComponents and wired in afterInit, where each box change stores
 * its state and asks the owner view to refresh. Box defaults live in static fields, so a choice
 * carries over to panels created later, and subclasses can redirect them through the get and set
 * default methods. updateResult and afterUpdate recompute which boxes are visible, and
 * isAddToTreeSelected and isSuspendedTimeSelected report fixed answers for hidden boxes.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.ComponentLayout;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TipPanel;
import com.welneria.framework.text.TextUtils;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.core.execution.ExecutionSiteResult;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.calltree.async.analysis.AsyncStatusProvider;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class AsyncOptionsPanel<R extends ExecutionSiteResult> extends BacktraceSubview {
    /**
     * Static, so once any panel's line number tip is dismissed, no panel shows it again in this
     * process.
     */
    private static boolean warningShown = false;
    private static boolean addToTreeSelected = false;
    private static boolean showSuspendedTimeSelected = true;

    private JCheckBox suspendedTimeBox;
    private JCheckBox addToTreeBox;
    /**
     * Set in updateResult and read by afterUpdate to decide whether the suspended-time box may
     * show.
     */
    private boolean hasSuspendedNodes;

    public AsyncOptionsPanel(FrontendContext frontend, CallTreeView parent, AsyncViewBase owner) {
        super(frontend, parent, owner);
    }

    public void checkWarning(R result) {
        // This calls super.setResult rather than setResult, because this panel's setResult
        // delegates here and would recurse.
        super.setResult(result);
        if (result.needsLineNumberWarning() && !warningShown) {
            // The tip is docked north. Only dismissing it sets warningShown, so it keeps appearing
            // on later results until then.
            add(new TipPanel(CommonMessages.getString("kotlin.coroutine.and.tracking.line.number.warning")) {
                @Override
                protected void dismiss() {
                    super.dismiss();
                    warningShown = true;
                }
            }, "dock north, gapbottom rel");
        }
    }

    protected String getInlinedSitesWarning(ExecutionSiteResult result) {
        return CommonMessages.getBoldArgumentsHtml("0.execution.sites.were.inlined", result.getInlinedCount());
    }

    @Override
    protected String getDescription() {
        String description = CommonMessages.getHtml("inline.async.description", "Local request tracking connects related call sites with execution sites on different threads. " +
                "When execution sites are inlined, they are merged directly below the call sites so you can follow the execution flow in a single tree.");
        int percent = getNotTrackedPercent();
        if (percent > 0) {
            List<String> options = new ArrayList<String>();
            // Instrumentation is always offered. Async sampling is added only when the profiling
            // settings use sampling, and the words are joined with "or".
            options.add(MethodCallRecordingType.INSTRUMENTATION.toString().toLowerCase());
            if (getFrontend().getProfilingSettings().getAsyncOptions().isSampling()) {
                options.add(MethodCallRecordingType.ASYNC_SAMPLING.toString().toLowerCase());
            }
            description += CommonMessages.buildHtml("inline.async.sampling.warning", "<p>In your recording, <b>some async calls were not tracked</b> due to sampling. " +
                            "To capture all async calls, switch to {0}.</p>").
                    format(TextUtils.joinWords(options, TextUtils.Conjunction.OR));
        }
        return description;
    }

    protected String getNotTrackedWarning(R result) {
        // The not-tracked percentage (for example "12%") and the highlighted split-chain notice
        // are joined by one space. Null is returned when neither applies.
        StringBuilder stringBuilder = new StringBuilder();
        int percent = getNotTrackedPercent();
        if (percent > 0) {
            stringBuilder.append(CommonMessages.getBoldArgumentsFormat("0.percent.of.async.calls.not.tracked", new Object[]{percent + "%"}));
        }
        if (result.isChainSplit()) {
            String hotSpotText = SwingUtils.wrapWithHighlight(CommonMessages.getString("long.tracking.chains.were.split"));
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(hotSpotText);
        }
        if (stringBuilder.length() > 0) {
            return stringBuilder.toString();
        }
        return null;
    }

    private int getNotTrackedPercent() {
        // Selections that do not provide async status count as 0 percent, which leaves out the
        // sampling texts.
        TreeNodeItem item = getSelectedItem();
        if (item instanceof AsyncStatusProvider) {
            return ((AsyncStatusProvider) item).getStatus().getNotTrackedPercent();
        }
        return 0;
    }

    @Override
    protected void addComponents() {
        // The icon label uses "split" so the components added by super share its row. The two
        // boxes then follow on rows of their own, and both must already exist from
        // createComponents.
        add(new JLabel(NodeIcons.recursionIcon), "spanx, split");
        super.addComponents();
        ComponentLayout.addOption(addToTreeBox, "newline, spanx", this, getAddTimeHelpText());
        ComponentLayout.addOption(suspendedTimeBox, "newline, spanx", this, getSuspendedTimeText());
    }

    protected String getAddTimeHelpText() {
        // The choice format picks counts, allocations or time from getValueTypeIndex; index 2
        // gives time.
        return CommonMessages.buildHtml("inline.async.add.time", "Async executions are performed on different" +
                " threads, so parent nodes do not contain their total {0,choice,0#counts|1#allocations|2#time}. Sometimes it is useful to see the aggregate of" +
                " invoking code and executing code, so this check box is provided to make the \"async execution\" nodes regular contributors" +
                " to the total {0,choice,0#counts|1#allocations|2#time} of the tree.<p>If deselected, percentages below an async execution node are calculated" +
                " with respect to the nearest \"async execution\" parent node.</p>").format(getValueTypeIndex());
    }

    protected String getSuspendedTimeText() {
        String suspendInfo = CommonMessages.getHtml("inline.async.show.suspended.time", "If selected, the total time while the " +
                "async execution was suspended is shown with a separate node right below the \"async execution\" node. " +
                "This happens for Kotlin Coroutines, for example.<p>Depending on whether you are interested in the CPU time or in " +
                "the wall clock time of async executions, you can add or remove those nodes on the fly.</p>");
        return suspendInfo;
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // Each box first stores its state through the overridable setter, so new panels start with
        // it, then refreshes the owner with false.
        suspendedTimeBox.addActionListener(e -> {
            setShowSuspendedTime(suspendedTimeBox.isSelected());
            getOwner().refreshView(false);
        });
        addToTreeBox.addActionListener(e -> {
            setAddToTree(addToTreeBox.isSelected());
            getOwner().refreshView(false);
        });
    }

    protected boolean getShowSuspendedTimeDefault() {
        return showSuspendedTimeSelected;
    }

    protected void setShowSuspendedTime(boolean selected) {
        showSuspendedTimeSelected = selected;
    }

    protected boolean getAddToTreeDefault() {
        return addToTreeSelected;
    }

    protected void setAddToTree(boolean selected) {
        addToTreeSelected = selected;
    }

    @Override
    protected void createComponents() {
        // The boxes are made before super.createComponents so they exist for whatever super
        // creates. The add-to-tree text starts empty and is filled later by updateAddToTreeText.
        suspendedTimeBox = new JCheckBox(getSuspendedTimeCheckboxText(), getShowSuspendedTimeDefault());
        addToTreeBox = new JCheckBox("", getAddToTreeDefault());
        super.createComponents();
    }

    protected String getSuspendedTimeCheckboxText() {
        return CommonMessages.getString("show.suspended.time.checkbox");
    }

    protected JCheckBox getSuspendedTimeBox() {
        return suspendedTimeBox;
    }

    protected JCheckBox getAddToTreeBox() {
        return addToTreeBox;
    }

    public void updateResult(TreeNodeItem item, R node, boolean isFirst) {
        // Suspended-time nodes count only for items that support multi-select, and the add-to-tree
        // box shows only for refreshable items. The text update runs after super.update.
        hasSuspendedNodes = item.supportsMultiSelect() && hasSuspendedTimeNode(node.getNode());
        addToTreeBox.setVisible(item.isRefreshable());
        super.update(item, node, isFirst);
        updateAddToTreeText();
        refreshProgress();
    }

    protected void updateAddToTreeText() {
        addToTreeBox.setText(getAddToTreeText());
    }

    @Override
    public void afterUpdate() {
        super.afterUpdate();
        // The client property records only the suspended-nodes and add-to-tree condition. The
        // actual visibility also honours isSuspendedTimeHidden.
        boolean visible = hasSuspendedNodes && !isAddToTreeHidden();
        suspendedTimeBox.putClientProperty("overrideInvisible", !visible);
        suspendedTimeBox.setVisible(visible && !isSuspendedTimeHidden());
    }

    /**
     * Hooks for subclasses; both return false here.
     */
    protected boolean isSuspendedTimeHidden() {
        return false;
    }

    protected boolean isAddToTreeHidden() {
        return false;
    }

    public String getAddToTreeText() {
        return CommonMessages.getString("add.async.execution.0.to.tree", getValueTypeIndex());
    }

    private boolean hasSuspendedTimeNode(CallTreeNode2 node) {
        // A node matches when its method has a descriptor whose class is traced as a synthetic
        // node and whose line number, read as a synthetic type code, is SUSPENDED_TIME. A missing
        // descriptor or class info means no match.
        return node.containsMatch(child -> {
            MethodDescriptor2 descriptor = getFrontend().getSessionData().findDescriptor(child.getMethodKey());
            if (descriptor == null) {
                return false;
            }
            ClassInfo classInfo = descriptor.getClassInfo();
            if (classInfo == null) {
                return false;
            }
            if (classInfo.getTraceMode() != NodeKind.SYNTHETIC_NODE) {
                return false;
            }
            return SyntheticNodeType.fromCode(child.getLineNumber()) == SyntheticNodeType.SUSPENDED_TIME;
        });
    }

    protected int getValueTypeIndex() {
        // The index feeds the choice formats: COUNT gives 0, SIZE gives 1, TIME gives 2. Any other
        // unit throws with its name, and a null aggregation fails in the switch.
        StatisticsUnit value = getOwner().getAnalysis().getAggregation();
        switch (value) {
            case COUNT:
                return 0;
            case SIZE:
                return 1;
            case TIME:
                return 2;
            default:
                throw new RuntimeException(value.name());
        }
    }

    public boolean isAddToTreeSelected() {
        // A hidden add-to-tree box counts as selected, while a hidden suspended-time box counts as
        // not selected.
        return addToTreeBox.isVisible() ? addToTreeBox.isSelected() : true;
    }

    public boolean isSuspendedTimeSelected() {
        return suspendedTimeBox.isVisible() ? suspendedTimeBox.isSelected() : false;
    }

    @Override
    protected List<ObjectLocation> getExtraLocations(TreeNodeItem item) {
        return null;
    }

    @Override
    public void update(TreeNodeItem item, Object result, boolean isFirst) {
        // The unchecked casts to R erase to ExecutionSiteResult, so a result of another type fails
        // with ClassCastException.
        updateResult(item, (R) result, isFirst);
    }

    @Override
    protected String getWarningText(Object result) {
        return getNotTrackedWarning((R) result);
    }

    @Override
    protected String getInfoText(Object result) {
        return getInlinedSitesWarning((ExecutionSiteResult) result);
    }

    @Override
    public void setResult(Object result) {
        // Every result handed to setResult goes through checkWarning, which stores it and may add
        // the tip.
        checkWarning((R) result);
    }
}
