/*
 * Options panel for async hot spots. It adds a hot-spot mode selector to the async options and
 * keeps its own static add-async and show-suspended flags, separate from the base class's statics,
 * by overriding the accessors. Changing the mode refreshes the view and relabels the add-async
 * check box, because that label differs between total and self mode. The suspended-time check box
 * is hidden unless add-async is selected and disabled unless the selected mode is TOTAL. For an
 * AllocationsView analysis, the selector is laid out on one line.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.actions3.AnalysisAction;
import com.zendeno.frontend.actions3.HotSpotCalculator;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.SummationMode;

import javax.swing.JLabel;

public class AsyncHotSpotsOptionsPanel extends AsyncOptionsPanel<HotSpotCalculator> {

    /**
     * These statics are shared by every hot spots panel. New panels start from the last choice
     * made in any of them, independently of the other async views.
     */
    private static boolean hotSpotsAddAsync = false;
    private static boolean hotSpotsShowSuspended = true;

    /**
     * Static access lets other code read the add-async choice without a panel instance.
     */
    public static boolean isHotSpotsAddAsync() {
        return AsyncHotSpotsOptionsPanel.hotSpotsAddAsync;
    }

    /**
     * Created in createComponents and null before that, so methods that read it need
     * createComponents to have run.
     */
    private com.zendeno.frontend.calltree2.HotSpotOptionsPanel asyncModeBox;

    public AsyncHotSpotsOptionsPanel(MainWindow owner, CallTreeContext b, AsyncHotSpotsView analysisView) {
        super(owner, b, analysisView);
    }

    @Override
    protected void createComponents() {
        // The base class creates both check boxes during this call, so they exist before they are
        // bound below.
        super.createComponents();
        asyncModeBox = new com.zendeno.frontend.calltree2.HotSpotOptionsPanel(getView().getAnalysis().getHotSpotModes(), getView().getSessionConfig().getHotSpotDefaults());

        SwingLafUtils.bindToToggle(getShowSuspendedCheckBox(), getAddAsyncCheckBox());
    }

    @Override
    protected String getSuspendedCheckBoxLabel() {
        return FrontendMessages.getMessage("add.suspended.time.checkbox");
    }

    @Override
    protected String getAddAsyncDescription() {
        // The argument picks the choice branch: 0 gives counts, 1 gives allocations and 2 gives
        // time. For example, a TIME analysis yields the text "self-time".
        return FrontendMessages.buildHtml("inline.async.execution.add.self.values", "\"Async execution\" nodes can have self-{0,choice,0#counts|1#allocations|2#time} due to calls into unprofiled classes. By default, this value is ignored for the calculation of hot spots," +
                " but you can include it with this option.").format(getValueTypeIndex());
    }

    @Override
    protected String getSuspendedTimeDescription() {
        return FrontendMessages.getHtml("inline.async.execution.add.suspended.time", "Depending on whether you are interested in the CPU time or in the wall clock time of async executions," +
                " you can add the total time while the async execution was suspended to \"async execution\" nodes, increasing the total time spent in the parent nodes and changing the hot spots in total time mode.");
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        asyncModeBox.addActionListener(a -> {
            // The refresh runs first and the label update second, because the add-async text
            // depends on whether the newly selected mode is TOTAL.
            getView().refresh(true);
            updateAddAsyncText();
        });
    }

    @Override
    protected void addModeSelector(JLabel modeLabel, String label) {
        // In multi-line layout, the inherited selector is added, followed by the mode box on its
        // own labeled row. In single-line layout, the inherited method is skipped, and the label,
        // mode label (at combo box height), prefix and mode box share one row.
        if (isMultiLine()) {
            super.addModeSelector(modeLabel, label);
            addLabeledComponent(asyncModeBox, com.zendeno.frontend.calltree2.HotSpotOptionsPanel.HOT_SPOT_OPTIONS_PREFIX, false);
        }
        else {
            add(new JLabel(label));
            add(modeLabel, "growx, split, h " + UiConstants.comboBoxHeight);
            add(new JLabel(com.zendeno.frontend.calltree2.HotSpotOptionsPanel.HOT_SPOT_OPTIONS_PREFIX));
            add(asyncModeBox);
        }
    }

    @Override
    public void updateForNode(AnalysisAction actionInPanel, HotSpotCalculator node, boolean initialOpen) {
        super.updateForNode(actionInPanel, node, initialOpen);
        // The mode box is hidden when the panel has no mode selection; getSelectedMode then
        // returns null.
        asyncModeBox.setVisible(hasModeSelection());
        // On the initial open, the selector keeps its defaults from the session config. After that
        // it follows the action's current hot spot setting.
        if (!initialOpen) {
            asyncModeBox.setSelectedSetting(actionInPanel.getHotSpotSetting());
        }
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        // This overrides any visibility the base class set. Suspended time only makes sense once
        // async executions are added.
        if (!getAddAsyncCheckBox().isSelected()) {
            getShowSuspendedCheckBox().setVisible(false);
        }
    }

    @Override
    protected boolean isSuspendedTimeHidden() {
        return super.isSuspendedTimeHidden() || !getAddAsyncCheckBox().isSelected();
    }

    @Override
    protected boolean isSuspendedTimeDisabled() {
        // The cast assumes the selector holds HotSpotConfig values. Any mode other than TOTAL
        // disables the suspended-time option.
        return super.isSuspendedTimeDisabled() || ((HotSpotConfig)asyncModeBox.getSelectedSetting()).getMode() != SummationMode.TOTAL;
    }

    @Override
    public String getAddAsyncText() {
        // Total mode and self mode use different message keys. The value type index fills the
        // count, allocation or time wording.
        if (isTotalTimeMode()) {
            return FrontendMessages.getMessage("add.async.0.to.hot.spots", getValueTypeIndex());
        }
        else {
            return FrontendMessages.getMessage("add.async.self.0.to.hot.spots", getValueTypeIndex());
        }
    }

    private boolean isTotalTimeMode() {
        // Without a mode selection this is treated as not total, so the self-value text is shown.
        return hasModeSelection() ? getSelectedMode().getMode() == SummationMode.TOTAL : false;
    }

    @Override
    protected boolean isShowSuspendedTime() {
        // The four overrides below redirect the base class's persisted state to this class's
        // statics. The base class reads them when creating its check boxes and writes them from
        // its listeners.
        return hotSpotsShowSuspended;
    }

    @Override
    protected void setShowSuspendedTime(boolean showSuspendedSelected) {
        hotSpotsShowSuspended = showSuspendedSelected;
    }

    @Override
    protected boolean isAddAsync() {
        return hotSpotsAddAsync;
    }

    @Override
    protected void setAddAsync(boolean addAsyncSelected) {
        hotSpotsAddAsync = addAsyncSelected;
    }

    @Override
    protected boolean isMultiLine() {
        // Allocation analyses use the compact single-line layout; every other analysis is
        // multi-line.
        return !(getView().getAnalysis() instanceof AllocationsView);
    }

    public HotSpotConfig getSelectedMode() {
        // Returns null when there is no mode selection. AsyncHotSpotsView treats null as self
        // mode.
        return hasModeSelection() ? (HotSpotConfig)asyncModeBox.getSelectedSetting() : null;
    }

    public String getModeLabel() {
        // Supplies the header text that AsyncHotSpotsView shows above the tree.
        return asyncModeBox.getCalculationText();
    }
}
