/*
 * Specializes the async options panel for hot spot views by adding a value selector that chooses
 * the summation mode. It keeps its own static defaults, so hot spot panels remember their choices
 * apart from other async panels. The selector's mode sets the add-to-tree label, decides whether
 * the suspended-time box may appear, and supplies the config that AsyncHotSpotsView passes to the
 * hot spot calculation. Changing the mode refreshes the owner and relabels the box.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.HotSpotCalculator;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.SummationMode;

import javax.swing.JLabel;

public class HotSpotsAsyncOptions extends AsyncOptionsPanel<HotSpotCalculator> {
    /**
     * These are separate from the superclass statics; addToTree starts false and showSuspendedTime
     * starts true.
     */
    private static boolean addToTree = false;
    private static boolean showSuspendedTime = true;

    private HotSpotOptionsPanel valueSelector;

    /**
     * Reports the last stored choice, not the state of any live box.
     */
    public static boolean isAddToHotSpotsSelected() {
        return addToTree;
    }

    public HotSpotsAsyncOptions(FrontendContext context, CallTreeView parent, AsyncHotSpotsView owner) {
        super(context, parent, owner);
    }

    @Override
    protected void createComponents() {
        // super runs first so both boxes exist before bindState ties the suspended-time box to the
        // add-to-tree box.
        super.createComponents();
        valueSelector = new HotSpotOptionsPanel(getOwner().getAnalysis().createSummary(), getOwner().getTreeModel().getColumnSettings());
        SwingUtils.bindState(getSuspendedTimeBox(), getAddToTreeBox());
    }

    @Override
    protected String getSuspendedTimeCheckboxText() {
        return CommonMessages.getString("add.suspended.time.checkbox");
    }

    @Override
    protected String getAddTimeHelpText() {
        return CommonMessages.buildHtml("inline.async.execution.add.self.values", "\"Async execution\" nodes can have" +
                " self-{0,choice,0#counts|1#allocations|2#time} due to calls into unprofiled classes. By default, this value is ignored for the calculation of hot spots, but you can include it with this option.")
                .format(getValueTypeIndex());
    }

    @Override
    protected String getSuspendedTimeText() {
        return CommonMessages.getHtml("inline.async.execution.add.suspended.time", "Depending on whether you are interested" +
                " in the CPU time or in the wall clock time of async executions, you can add the total time while the " +
                "async execution was suspended to \"async execution\" nodes, increasing the total time spent in the parent nodes and changing" +
                " the hot spots in total time mode.");
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        valueSelector.addActionListener(e -> {
            // The label is refreshed after the view because its wording depends on total or self
            // mode.
            getOwner().refreshView(true);
            updateAddToTreeText();
        });
    }

    @Override
    protected void addLabelRow(JLabel label, String title) {
        // Split rows put the selector on its own titled row. Otherwise the title, label, selector
        // title and selector share one row, with the label growing.
        if (isSplitRows()) {
            super.addLabelRow(label, title);
            addRow(valueSelector, HotSpotOptionsPanel.TITLE, false);
        } else {
            add(new JLabel(title));
            add(label, "growx, split, h " + ThemeColors.rowHeight);
            add(new JLabel(HotSpotOptionsPanel.TITLE));
            add(valueSelector);
        }
    }

    @Override
    public void updateResult(TreeNodeItem item, HotSpotCalculator result, boolean isFirst) {
        super.updateResult(item, result, isFirst);
        valueSelector.setVisible(hasValueSelector());
        // Filters are applied to the selector only on updates after the first.
        if (!isFirst) {
            valueSelector.applyFilter(item.getFilter());
        }
    }

    @Override
    public void afterUpdate() {
        super.afterUpdate();
        // Runs after the superclass sets visibility, so an unchecked add-to-tree box always hides
        // the suspended-time box.
        if (!getAddToTreeBox().isSelected()) {
            getSuspendedTimeBox().setVisible(false);
        }
    }

    @Override
    protected boolean isSuspendedTimeHidden() {
        return super.isSuspendedTimeHidden() || !getAddToTreeBox().isSelected();
    }

    @Override
    protected boolean isAddToTreeHidden() {
        // In any mode other than TOTAL the suspended-time box is kept hidden. This reads the
        // selector's config without checking hasValueSelector.
        return super.isAddToTreeHidden() || ((HotSpotConfig) valueSelector.getConfig()).getMode() != SummationMode.TOTAL;
    }

    @Override
    public String getAddToTreeText() {
        // Total mode uses the total-value label. Every other case, including no selector, uses the
        // self-value label.
        if (isTotalMode()) {
            return CommonMessages.getString("add.async.0.to.hot.spots", getValueTypeIndex());
        } else {
            return CommonMessages.getString("add.async.self.0.to.hot.spots", getValueTypeIndex());
        }
    }

    private boolean isTotalMode() {
        if (hasValueSelector()) {
            return getValueMode().getMode() == SummationMode.TOTAL;
        }
        return false;
    }

    @Override
    protected boolean getShowSuspendedTimeDefault() {
        return showSuspendedTime;
    }

    @Override
    protected void setShowSuspendedTime(boolean selected) {
        showSuspendedTime = selected;
    }

    @Override
    protected boolean getAddToTreeDefault() {
        return addToTree;
    }

    @Override
    protected void setAddToTree(boolean selected) {
        addToTree = selected;
    }

    @Override
    protected boolean isSplitRows() {
        // Rows are split for every analysis except AllocationsView.
        return !(getOwner().getAnalysis() instanceof AllocationsView);
    }

    public HotSpotConfig getValueMode() {
        // Null when there is no value selector; the view treats null as not total mode.
        return hasValueSelector() ?
                (HotSpotConfig) valueSelector.getConfig() : null;
    }

    public String getValueSelectorText() {
        return valueSelector.getSummationText();
    }
}
