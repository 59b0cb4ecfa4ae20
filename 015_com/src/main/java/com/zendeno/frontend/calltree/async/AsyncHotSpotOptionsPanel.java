/*
 * Options panel for the async hot spot view. It adds a hot spot mode selector next to the
 * inherited async check boxes and words the labels and help text for hot spots. It keeps its own
 * static defaults for the two async boxes, shared by every instance of this type. The
 * show-suspended box is hidden unless async time is added and the hot spot summation is TOTAL.
 * Changing the mode refreshes the tree and relabels the add-async box.
 */
package com.zendeno.frontend.calltree.async;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.util.TextUtils;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.analysis.actions.CachedHotSpotTree;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.calltree.tracking.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree.tracking.HotSpotSettings;
import com.zendeno.frontend.calltree.tracking.HotSpotType;

import javax.swing.JLabel;

public class AsyncHotSpotOptionsPanel extends AsyncOptionsPanel<CachedHotSpotTree> {

    /**
     * Static, so the add-async choice stored through setAddAsyncDefault is the starting state of
     * every later panel of this type. It starts unchecked and is also exposed by
     * isAddAsyncDefault.
     */
    private static boolean suspendedTimeChecked2 = false;
    /**
     * Static default for the show-suspended box, kept apart from the one in AsyncOptionsPanel so
     * the two panel types remember separate choices. It starts checked.
     */
    private static boolean suspendedTimeDefault = true;
    /**
     * Created in createCheckBoxes. addListeners, addHotSpotOptions, updateFor and getHotSpotTitle
     * all dereference it, so they rely on createCheckBoxes having run first.
     */
    private HotSpotOptionsPanel hotSpotModeBox;

    public static boolean isAddAsyncDefault() {
        return suspendedTimeChecked2;
    }


    public AsyncHotSpotOptionsPanel(FrontendContext context, CallTreeContext ctx, AsyncHotSpotTreeView view) {
        super(context, ctx, view);
    }

    @Override
    protected void createCheckBoxes() {
        super.createCheckBoxes();

        // Built after super.createCheckBoxes has returned, so the parent's show-suspended and
        // add-async boxes already exist for the makeDependent call below.
        hotSpotModeBox = new HotSpotOptionsPanel(
                getTreeView().getOptions().getSummaryOptions(),
                getTreeView().getTreeSession().getTrackingSettings());
        // Makes the show-suspended box dependent on the add-async box through the framework
        // helper. updateVisibility also hides it while add-async is off.
        EditorUiUtils.makeDependent(getShowSuspendedBoxComponent(), getAddAsyncBoxComponent());
    }

    @Override
    protected String getShowSuspendedLabel() {
        return "Add suspended time to hot spots";
    }

    @Override
    protected String asyncNodesHelp() {
        return "\"" + TextUtils.capitalize(SyntheticNodeType.ASYNC_EXECUTION.toString()) + "\" nodes can have self-" + getMetricName() + " due to calls into unprofiled classes." +
            " By default, this value is ignored for the calculation of hot spots, but you can include it with this option.";
    }

    @Override
    protected String suspendedNodesHelp() {
        return "Depending on whether you are interested in the CPU time or in the wall clock time of async executions," +
                " you can add the total time while the async execution was suspended to " +
                "\"" + SyntheticNodeType.ASYNC_EXECUTION + "\" nodes, increasing the total time spent in the parent nodes" +
                " and changing the hot spots in total time mode.";
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // A mode change calls refresh(true), unlike the parent's check boxes, which pass false. It
        // then relabels the add-async box, whose text depends on whether the summation is TOTAL.
        hotSpotModeBox.addActionListener(e -> {
            getTreeView().refresh(true);
            updateAddAsyncText();
        });
    }

    @Override
    protected void addHotSpotOptions() {
        add(EditorUiUtils.labelFor(new JLabel("Hot spot options:"),hotSpotModeBox));
        add(hotSpotModeBox, "growx, h " + SizeConstants.FIELD_HEIGHT);
    }

    @Override
    public void updateFor(AnalysisAction action, CachedHotSpotTree result, boolean isNew) {
        super.updateFor(action, result, isNew);
        // The mode selector is shown only when hot spots are enabled. For a result that is not
        // new, the selector is refreshed from the action's hot spot state.
        hotSpotModeBox.setVisible(isHotSpotsEnabled());
        if (!isNew) hotSpotModeBox.refreshFrom(action.getHotSpotState());
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        // Suspended time is hidden when async nodes are hidden
        if (!getAddAsyncBoxComponent().isSelected()) getShowSuspendedBoxComponent().setVisible(false);
    }

    @Override
    protected boolean isSuspendedHidden() {
        // Hidden whenever async time is not added, so suspended time is only offered on top of
        // included async time.
        return super.isSuspendedHidden() || !getAddAsyncBoxComponent().isSelected();
    }

    @Override
    protected boolean isSuspendedDisabled() {
        // Counts as disabled for every summation other than TOTAL.
        // AsyncOptionsPanel.updateVisibility then hides the box and marks it with the
        // overrideInvisible property.
        return super.isSuspendedDisabled() || ((HotSpotSettings) hotSpotModeBox.getSettings()).getSummation() != HotSpotType.TOTAL;
    }

    @Override
    protected String asyncLabel(String metric) {
        // With metric "time", TOTAL mode gives "Add async time to hot spots". Any other mode, or
        // disabled hot spots, gives "Add async self-time to hot spots".
        return "Add async " + (isTotalMode() ? "" : "self-") + metric + " to hot spots";
    }

    private boolean isTotalMode() {
        // Disabled hot spots count as non-total mode, which also keeps the null from
        // getAsyncSettings from being dereferenced below.
        if (!isHotSpotsEnabled()) return false;
        return getAsyncSettings().getSummation() == HotSpotType.TOTAL;
    }

    @Override
    protected boolean getDefaultShowSuspended() {
        return suspendedTimeDefault;
    }

    @Override
    protected void setShowSuspended(boolean value) {
        // Redirects the parent's show-suspended listener to this class's static default instead of
        // the parent's.
        suspendedTimeDefault = value;
    }

    @Override
    protected boolean getAddAsyncDefault() {
        return suspendedTimeChecked2;
    }

    @Override
    protected void setAddAsyncDefault(boolean value) {
        // Redirects the parent's add-async listener to this class's static default instead of the
        // parent's.
        suspendedTimeChecked2 = value;
    }

    @Override
    protected boolean isSelfTimeEnabled() {
        return true;
    }

    public HotSpotSettings getAsyncSettings() {
        // Null when hot spots are disabled; AsyncHotSpotTreeView treats null as self-time mode.
        return isHotSpotsEnabled() ? ((HotSpotSettings) hotSpotModeBox.getSettings()) : null;
    }

    public String getHotSpotTitle() {
        // Serves as the view title through AsyncHotSpotTreeView.getTitle.
        return hotSpotModeBox.describeCalculation();
    }
}
