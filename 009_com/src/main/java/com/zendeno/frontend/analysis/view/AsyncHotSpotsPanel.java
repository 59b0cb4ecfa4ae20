/*
 * Extends the async options panel for hot spot views with a mode selector placed with the label,
 * built from the source's modes and the saved hot-spot mode. Changing the mode refreshes the view
 * and relabels the add-async box, whose text says total or self values by mode. Visibility is
 * chained: add-async is hidden unless the selected mode is of type TOTAL, and show-suspended is
 * hidden unless add-async is checked. Its two check box states are static fields of their own,
 * reached through the overridden getters and setters. Hot spot panels therefore share one saved
 * choice among themselves, apart from the one plain async panels use.
 */
package com.zendeno.frontend.analysis.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.sections.analysis.node.HotSpotType;
import com.zendeno.frontend.sections.analysis.node.ModeSelector;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.CachedHotSpotsResult;
import com.zendeno.frontend.analysis.actions.HotspotBase;

import javax.swing.JLabel;

public class AsyncHotSpotsPanel extends AsyncNodesPanel<CachedHotSpotsResult> {

	/**
	 * Read and written only through the overridden accessors, so the base panel's defaults and
	 * listeners use these values for hot spot panels.
	 */
	private static boolean addAsyncSelected = false;
	private static boolean showSuspendedSelected = true;

	private ModeSelector suspendedCheckBox;
	
 	/**
 	 * Lets other code read the saved add-async default without a panel instance.
 	 */
 	public static boolean isAddAsyncDefault() {
		return addAsyncSelected;
	}

	public AsyncHotSpotsPanel(FrontendFrame mainFrame, ProfileModel model, AsyncHotSpotsView view) {
		super(mainFrame, model, view);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// Built after super.createComponents, so both base check boxes already exist for the
		// bindCheckBoxes call below.
		suspendedCheckBox = new ModeSelector(getView().getSource().getModes(), getView().getSettings().getHotSpotMode());
		SwingLafUtils.bindCheckBoxes(getShowSuspendedCheckBox(), getAddAsyncCheckBox());
	}

	@Override
	protected String getShowSuspendedLabel() {
		return CommonViewsMessages.getString("add.suspended.time.checkbox");
	}

	@Override
	protected String getAddTimeText() {
		return CommonViewsMessages.buildHtml("inline.async.execution.add.self.values", 
			"\"Async execution\" nodes can have self-{0,choice,0#counts|1#allocations|2#time} due to calls into unprofiled classes. " + 
			"By default, this value is ignored for the calculation of hot spots, but you can include it with this option.")
			.format(getValueKind());
	}

	@Override
	protected String getShowSuspendedText() {
		return CommonViewsMessages.getHtml("inline.async.execution.add.suspended.time", 
			"Depending on whether you are interested in the CPU time or in the wall clock time of async executions, you can add the total time while the async execution was " +
			"suspended to \"async execution\" nodes, increasing the total time spent in the parent nodes and changing the hot spots in total time mode.");
	}
	
	@Override
	protected void addListeners() {
		super.addListeners();

		// Mode changes refresh with true, unlike the check boxes, and then relabel add-async
		// because getAddText depends on total versus self mode.
		suspendedCheckBox.addActionListener(e -> {
			getView().refresh(true);
			updateAddText();
		});
	}

	@Override
	protected void addLabel(JLabel label, String string) {
		addLabelWithSelector(label, string, suspendedCheckBox);
	}


	@Override
	public void updateView(HotspotBase view, CachedHotSpotsResult hotspotResult, boolean beforeSorting) {
		super.updateView(view, hotspotResult, beforeSorting);
		// The selector shows only while the hotspot has options; those options are applied to it
		// only on the pass after sorting.
		suspendedCheckBox.setVisible(hasSelectedNode());
		if(!beforeSorting)
			suspendedCheckBox.applyOptions(view.getOptions());
	}

	@Override
	public void updateCheckBoxState() {
		super.updateCheckBoxState();
		// Runs after the base rule, so an unchecked add-async box hides show-suspended even when
		// suspended nodes exist.
		if(!getAddAsyncCheckBox().isSelected())
			getShowSuspendedCheckBox().setVisible(false);
	}
	
	@Override
	protected boolean hideShowSuspended() {
		return super.hideShowSuspended() || !getAddAsyncCheckBox().isSelected();
	}


	@Override
	protected boolean hideAddAsync() {
		// Example: with a self mode selected this returns true, so the base updateCheckBoxState
		// computes enable as false and show-suspended is hidden as well.
		return super.hideAddAsync() || ((Options) suspendedCheckBox.getSelection()).getType() != HotSpotType.TOTAL;
	}

	@Override
	public String getAddText() {
		// With no options on the hotspot, isTotalMode is false and the self wording is used.
		if(isTotalMode())
			return CommonViewsMessages.getString("add.async.0.to.hot.spots", getValueKind());
		else
			return CommonViewsMessages.getString("add.async.self.0.to.hot.spots", getValueKind());
	}

	private boolean isTotalMode() {
		if(hasSelectedNode())
			return getSelectedMode().getType() == HotSpotType.TOTAL;
		else
			return false;
	}

	@Override
	protected boolean isShowSuspendedSelected() {
		return showSuspendedSelected;
	}


	@Override
	protected void setShowSuspendedSelected(boolean showSuspendedSelected) {
		AsyncHotSpotsPanel.showSuspendedSelected = showSuspendedSelected;
	}


	@Override
	protected boolean isAddAsyncSelected() {
		return addAsyncSelected;
	}


	@Override
	protected void setAddAsyncSelected(boolean addAsyncSelected) {
		AsyncHotSpotsPanel.addAsyncSelected = addAsyncSelected;
	}

	@Override
	protected boolean isNewLineLayout() {
		// Sources that are AllocationTreeView instances answer false, all others true.
		return !(getView().getSource() instanceof AllocationTreeView);
	}

	public Options getSelectedMode() {
		// Null when the hotspot has no options; that null is passed on into the hot spot
		// computation and filters.
		return hasSelectedNode() ? (Options) suspendedCheckBox.getSelection() : null;
	}


	public String getSuspendedLabel() {
		return suspendedCheckBox.getSelectionText();
	}

	private boolean hasSelectedNode() {
		// "Selected node" here only means the hotspot's options are set.
		return getHotspot().getOptions() != null;
	}

}
