/*
 * Implements the header shown above a backtrace view: a styled title, a help label with a
 * description, an action panel, an optional extra-info line and a ratio panel for recorded
 * allocations, followed by the rows of the thread selection panel it extends. setNode stores the
 * selected row, forwards thread data, frames and thresholds to the superclass update, fills the
 * ratio panel and calls the afterUpdate hook. updateInfo and updateTitle render text for a node of
 * type R through the abstract getTitleText and the optional getExtraInfo. The panel also acts as
 * the BacktraceContext handed to its action panel.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.RatioPanel;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.allocation3.AllocationSelectionPanel;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TimesNode;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.cpu.view.ThreadSelectionPanel;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;

public abstract class BacktraceHeaderPanel<R> extends ThreadSelectionPanel implements BacktraceContext {
	private BacktraceActionPanel actionPanel;
	private RatioPanel ratioPanel;
	private TreeNodeItem currentNode;
	private HelpLabel progressBar;
	private ViewPanel dataModel;
	private StyledLabel headerLabel;
	private StyledLabel style;
	private NodeAction view;

	/**
	 * The constructor calls initialize() itself, once dataModel and view are stored.
	 */
	public BacktraceHeaderPanel(FrontendContext _frontend, CallTreeView _callTreeView, ViewPanel _model, NodeAction _treeView) {
		super(_frontend, _callTreeView);
		dataModel = _model;
		view = _treeView;
		initialize();
	}

	@Override
	protected boolean shouldInitialize() {
		return false;
	}

	/**
	 * The extra-info line is hidden when created and only made visible here; a null from
	 * getExtraInfo leaves it as it was, including text from an earlier node.
	 */
	public void updateInfo(R node) {
		updateTitle(node);
		String extraInfo = getExtraInfo(node);
		if (extraInfo != null) {
			style.setVisible(true);
			StyledLabelBuilder.setStyledText(style, StyledLabelUtil.toStyledText(extraInfo));
		}
	}

	/**
	 * The title is the subclass text followed by a location suffix such as " " plus the localized
	 * "at.0" message for the tree name.
	 */
	public void updateTitle(R node) {
		String prefix = getTitleText(node) + getLocationText();
		StyledLabelBuilder.setStyledText(headerLabel, StyledLabelUtil.toStyledText(prefix));
	}

	/**
	 * Reads currentNode, so setNode must have run unless the session is read-only, which returns
	 * an empty suffix first. The node's secondary text is preferred, then the current view's
	 * display name; a blank name also gives no suffix.
	 */
	private String getLocationText() {
		if (getFrontend().getSession().isReadOnly()) {
			return "";
		}
		String treeName = currentNode.getSecondaryText();
		if (treeName == null) {
			treeName = getFrontend().getCurrentView().getDisplayName();
		}
		if (treeName.isBlank()) {
			return "";
		}
		return " " + CommonMessages.getString("at.0", new Object[]{treeName});
	}

	protected abstract String getTitleText(R obj);

	protected abstract String getDescription();

	protected ViewPanel getDataModel() {
		return dataModel;
	}

	protected String getExtraInfo(R obj) {
		return null;
	}

	/**
	 * Only a TimesNode carries thread selection and status; for any other row both reach the
	 * superclass update as null.
	 */
	public void setNode(TreeNodeItem settings, R node, boolean runAsked) {
		currentNode = settings;
		Object selection = null;
		CallTreeScope status = null;
		if (settings instanceof TimesNode) {
			TimesNode timesSettings = (TimesNode) settings;
			selection = timesSettings.getThreadSelection();
			status = timesSettings.getThreadStatus();
		}

		String probeName = settings.getProbe().getName();
		FrontendContext frontend = getFrontend();
		ThresholdSettings thresholds = frontend.getSession().getThresholds();
		// Async sampling is flagged only when the row is filterable and the recording type is
		// ASYNC_SAMPLING.
		boolean asyncSampling = settings.isFilterable() && frontend.getRecordingConfig().getRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING;
		super.update(settings.getAggregation(), selection, status, getBacktraceRows(settings), settings.getSettings(), probeName, thresholds, asyncSampling);

		// The ratio panel shows the description from an AllocationsView row and is hidden for
		// other rows, whose text is null.
		String recordedAllocsText;
		if (settings instanceof AllocationsView) {
			recordedAllocsText = ((AllocationsView)settings).describeSession(frontend);
		}
		else {
			recordedAllocsText = null;
		}
		ratioPanel.getLabel().setText(recordedAllocsText);
		ratioPanel.setVisible(recordedAllocsText != null);

		// Runs last, after the superclass update and the ratio panel, so subclasses see the
		// finished state.
		afterUpdate();
	}

	/**
	 * Supplies the frames passed to the superclass update; subclasses can override it to pass
	 * other frames.
	 */
	protected List<ObjectLocation> getBacktraceRows(TreeNodeItem settings) {
		return settings.getAllFrames();
	}

	@Override
	public TreeNodeItem getSelectedRow() {
		return currentNode;
	}

	@Override
	public FrontendContext getFrontend() {
		return super.getFrontend();
	}

	@Override
	public NodeAction getTreeView() {
		return view;
	}

	@Override
	public ViewPanel getModel() {
		return dataModel;
	}

	@Override
	protected boolean isSplitRows() {
		return getCallTreeView().isTracking();
	}

	@Override
	protected void createComponents() {
		headerLabel = new StyledLabel();
		style = new StyledLabel();
		style.setVisible(false);
		actionPanel = new BacktraceActionPanel(this);
		ratioPanel = new RatioPanel();
		progressBar = new HelpLabel(getDescription());
		super.createComponents();
	}

	@Override
	protected void addComponents() {
		// Title, help label and the action panel pushed to the right share one row; the extra-info
		// line takes the next; the ratio panel follows with a label bound to its state, before the
		// superclass rows.
		add(headerLabel, "spanx, split, h " + ThemeColors.lineHeight);
		add(progressBar);
		add(actionPanel, "gapleft push, wrap");
		add(style, "spanx");
		add(SwingUtils.bindState((Component) new JLabel(AllocationSelectionPanel.RECORDED_ALLOCATIONS_LABEL), (JComponent) ratioPanel));
		add(ratioPanel, "wrap, growx, h " + ThemeColors.fieldHeight);
		super.addComponents();
	}

	/**
	 * Re-reads getDescription, which subclasses may compute from the selected row, into the help
	 * label.
	 */
	protected void refreshProgress() {
		progressBar.setHelpText(getDescription());
	}

	@Override
	protected void applyBorder(CompoundBorder border) {
		super.applyBorder(border);
		ratioPanel.setBorder(border);
	}

	/**
	 * Empty hook; subclasses append their own setting descriptors.
	 */
	public void collectSettings(List<ItemDescriptor> result) {
	}

	public void addToolbar(MenuBuilder menuBuilder) {
		actionPanel.populateToolbar(menuBuilder);
	}

	/**
	 * Empty hook called at the end of setNode.
	 */
	public void afterUpdate() {
	}

	/**
	 * Reads the selected row, so it only works after setNode has stored one.
	 */
	protected boolean hasParentNode() {
		return getSelectedRow().getParentNode() != null;
	}

	@Override
	protected boolean hasStatusRow() {
		return getCallTreeView().hasThreadStatus();
	}
}
