/*
 * Base info panel for a selected analysis node: a title row with a description and action buttons,
 * a details field, and the rows its superclass adds. Subclasses supply formatTitle and
 * getDescription for the item type R. showNode stores the node, takes the key and thread status
 * from time-based nodes, hands everything to the superclass update, fills the details field for
 * allocation views, and then calls the onUpdated hook. The panel implements NodeViewContext, which
 * lets its ButtonPanel reach the frontend and session info.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.DescriptionLabel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.TextFieldPanel;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.actions.ActionListBuilder;
import com.zendeno.core.config.profiling.SamplingMode;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplaySettings;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.views.analysis.backtrace.nodes.AnalysisView;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.actions3.TimeBasedNode;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.nodeinfo.NodeInfoPanel;
import com.zendeno.frontend.views.shared.labels.LabelTexts;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;

public abstract class NodeViewPanel<R> extends NodeInfoPanel implements NodeViewContext
{
	private ButtonPanel buttonPanel;
	private TextFieldPanel descriptionField;
	private AnalysisView node;
	private DescriptionLabel descriptionView;
	private DisplaySettings settings;
	private HtmlLabel titleLabel;
	private NodeModel nodeModel;

	public NodeViewPanel(MainWindow frontend, CallTreeContext context, DisplaySettings settings, NodeModel nodeModel)
	{
		super(frontend, context);
		this.settings = settings;
		this.nodeModel = nodeModel;
		// Settings and node model are set before buildUi, so components built there can read them;
		// during the superclass constructor they are still null.
		buildUi();
	}

	@Override
	protected boolean isThreadSectionEnabled()
	{
		return false;
	}

	public void updateTitle(R item)
	{
		// The title joins the subclass text, the host part and the extra text. It needs showNode
		// to have set the node unless the session is a snapshot.
		titleLabel.setText(formatTitle(item) + describeNode() + describeExtra(item));
	}

	private String describeNode()
	{
		// Snapshot sessions get no host suffix.
		if (getFrontend().getSessionInfo().isSnapshotSession())
			return "";

		String s = node.getCustomTitle();
		// A node without a custom title falls back to the profiled host name.
		if (s == null)
			s = getFrontend().getProfileSettings().getHostName();

		return " " + FrontendMessages.getMessage("at.0", new Object[] {s});
	}

	protected abstract String formatTitle(R item);

	protected abstract String getDescription();

	protected DisplaySettings getActiveSettings()
	{
		return settings;
	}

	protected String describeExtra(R item)
	{
		return "";
	}

	public void showNode(AnalysisView node, R item, boolean manual)
	{
		this.node = node;
		Object key = null;
		ThreadStatus2 threadStatus = null;

		// Only time-based nodes supply a key and thread status; other nodes pass null for both.
		if (node instanceof TimeBasedNode)
		{
			TimeBasedNode timeBasedNode = (TimeBasedNode)node;
			key = timeBasedNode.getKey();
			threadStatus = timeBasedNode.getStatus();
		}

		String s = node.getHeaderInfo().getText();
		MainWindow frontend = getFrontend();
		ThresholdSettings chunkReader = frontend.getSessionInfo().getChunkReader();
		// Async sampling counts only when the node is async-capable and the session samples in
		// ASYNC_SAMPLING mode.
		boolean isAsyncSampling = node.isAsyncCapable() ? (frontend.getSessionInfo().getSamplingMode() == SamplingMode.ASYNC_SAMPLING) : false;

		super.update(node.getAggregationLevel(), key, threadStatus, getKeys(node), node.getViewAggregationLevel(), s, chunkReader, isAsyncSampling);

		String text = null;
		if (node instanceof AllocationsView)
			text = ((AllocationsView)node).describeFor(frontend);

		// A null text hides the field, so nodes other than AllocationsView never show details.
		descriptionField.getTextField().setText(text);
		descriptionField.setVisible(text != null);

		// Subclass hook, called after all fields are updated.
		onUpdated();
	}

	/**
	 * Overridable so subclasses can give the superclass update different keys.
	 */
	protected List<FrameLocation> getKeys(AnalysisView node)
	{
		return node.getKeys();
	}

	@Override
	public AnalysisView getNode()
	{
		return node;
	}

	@Override
	public MainWindow getFrontend()
	{
		return super.getFrontend();
	}

	@Override
	public NodeModel getNodeModel()
	{
		return nodeModel;
	}

	@Override
	public DisplaySettings getSettings()
	{
		return settings;
	}

	@Override
	protected boolean usesGridLayout() {
		// Grid layout is used only in live sessions.
		return getTreeContext().isLiveSession();
	}

	@Override
	protected void createComponents()
	{
		// These fields are assigned before super.createComponents, so any code it triggers that
		// reads them finds them set.
		titleLabel = new HtmlLabel();
		buttonPanel = new ButtonPanel(this);
		descriptionField = new TextFieldPanel();
		descriptionView = new DescriptionLabel(getDescription());
		super.createComponents();
	}

	@Override
	protected void addRows()
	{
		// Title, description and button panel share the first row; the button panel is pushed
		// right and ends the row.
		add(titleLabel, "spanx, split, h " + UiConstants.iconLabelHeight);
		add(descriptionView);
		add(buttonPanel, "gapleft push, wrap");
		// The label follows the details field's enabled and visible state, so hiding the field at
		// showNode hides its label too.
		add(GuiUtils.bindEnabledAndVisible((Component)new JLabel(LabelTexts.DETAILS), (JComponent)descriptionField));
		add(descriptionField, "wrap, growx, h " + UiConstants.comboBoxHeight);
		super.addRows();
	}

	protected void refreshDescription()
	{
		descriptionView.setDescription(getDescription());
	}

	@Override
	protected void applyBorder(CompoundBorder border)
	{
		super.applyBorder(border);
		descriptionField.setBorder(border);
	}

	/**
	 * Does nothing here; SummationPanel overrides it to add its summation mode.
	 */
	public void addParameters(List<ParameterEntry> parameterList)
	{

	}

	public void addActions(ActionListBuilder builder)
	{
		buttonPanel.addActions(builder);
	}

	/**
	 * Empty hook run at the end of showNode.
	 */
	public void onUpdated()
	{

	}

	protected boolean hasCallStack()
	{
		return getNode().getCallStack() != null;
	}

	@Override
	protected boolean hasThreadRow()
	{
		// The thread row depends on whether the tree context has thread status.
		return getTreeContext().hasThreadStatus();
	}
}
