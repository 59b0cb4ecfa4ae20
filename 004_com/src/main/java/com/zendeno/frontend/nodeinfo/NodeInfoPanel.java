/*
 * Shows the context of the current call-tree view: thread selection, thread status, aggregation
 * level, view filter, tree root and removed nodes. The constructor builds the UI through
 * createComponents, layoutComponents and onInitialized, but only when isThreadSectionEnabled
 * returns true. update then pushes the current state into those components and keeps it for the
 * getters. Subclasses reshape the panel through hooks such as hasThreadRow, usesGridLayout,
 * createRootSelector, applyBorder, onLayoutExtras and onInitialized.
 */
package com.zendeno.frontend.nodeinfo;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.NodeIcons;
import com.zendeno.frontend.display.base.threads.ThreadDisplay;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.FilterSelector;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.views.calltree.common.aggregation.NodeAggregation;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public class NodeInfoPanel extends JPanel
{
	/**
	 * These values match the parameter ids that TimeBasedNode.addParameters uses.
	 */
	public static final String threadSelectionKey = "threadSelection";
	public static final String threadStatusKey = "threadStatus";

	private JLabel threadLabel;
	private NodeLabel nodeLabel;
	private JLabel aggregationLabel;
	private ResetRootPanel rootSelector;
	private RemovedNodesPanel removedNodesSelector;
	private FilterSelector filterSelector;
	
	private Object selection;
	private ThreadStatus2 status;
	private List<FrameLocation> nodes;
	private NodeAggregation aggregation;
	private AggregationLevel node;
	private MainWindow frontend;
	private CallTreeContext settings;

	public NodeInfoPanel(MainWindow frontend, CallTreeContext settings)
	{
		// Both fields are set before buildUi, because createComponents reads settings to build the
		// selectors.
		this.frontend = frontend;
		this.settings = settings;

		if (isThreadSectionEnabled())
			buildUi();
	}
	
	/**
	 * Runs from the constructor, so an override executes before the subclass's own fields are
	 * initialized. If it returns false, no components exist and update or setNodes would
	 * dereference null.
	 */
	protected boolean isThreadSectionEnabled()
	{
		return true;
	}
	
	protected void buildUi()
	{
		// Components must exist before layout adds them, and onInitialized runs last so it sees a
		// fully laid-out panel.
		createComponents();
		layoutComponents();
		onInitialized();
	}

	public Object getSelection()
	{
		return selection;
	}
	
	public ThreadStatus2 getStatus()
	{
		return status;
	}

	public AggregationLevel getNode()
	{
		return node;
	}
	
	public List<FrameLocation> getNodes()
	{
		return nodes;
	}

	public NodeAggregation getAggregation()
	{
		return aggregation;
	}

	public void update(AggregationLevel node, Object selection, ThreadStatus2 status, List<FrameLocation> nodes,
					   NodeAggregation aggregation, String filter, ThresholdSettings nodeConverter, boolean mixedLambda)
	{
		// node is stored before setNodes runs below, because setNodes hands the current node to
		// the root selector. node must be non-null for the label lookups that follow.
		this.node = node;
		this.selection = selection;
		this.status = status;
		this.aggregation = aggregation;
		
		aggregationLabel.setText(node.getLabel4());
		aggregationLabel.setIcon(NodeIcons.getIcon(node));

		// With a null selection the label keeps its old text and is simply hidden.
		if (selection != null)
		{
			threadLabel.setIcon(ThreadDisplay.getIcon(selection));
			threadLabel.setText(ThreadDisplay.getText(selection));
		}
		threadLabel.setVisible(selection != null);
		// Filters go to the renderer before setNode, so the status is drawn with the new settings.
		nodeLabel.setFilters(nodeConverter, mixedLambda);
		nodeLabel.setNode(status);
		nodeLabel.setVisible(status != null);
		setNodes(nodes);
		removedNodesSelector.update(aggregation, node);
		filterSelector.setFilter(filter);

		// Called even when selection is null. The field border is drawn with width 0 when the
		// selection has an icon and width 1 when it does not.
		updateBorder(ThreadDisplay.getIcon(selection) != null);
	}

	/**
	 * Pairs the nodes with whatever aggregation level the last update stored, which is null before
	 * the first update.
	 */
	public void setNodes(List<FrameLocation> nodes)
	{
		this.nodes = nodes;
		rootSelector.setNodes(nodes, node);
	}

	protected void createComponents()
	{
		threadLabel = new JLabel();
		nodeLabel = new NodeLabel();
		aggregationLabel = new JLabel();
		rootSelector = createRootSelector();
		removedNodesSelector = new RemovedNodesPanel(settings.getRemovalFactory(), false);
		filterSelector = new FilterSelector(settings, false);
		// Starts with width-1 borders. This must come after the labels are created, because
		// applyBorder sets their borders.
		updateBorder(false);
	}
	
	protected ResetRootPanel createRootSelector()
	{
		return new ResetRootPanel(frontend, settings.getButtonFactory(), false);
	}
	
	public JComponent getNodeLabel()
	{
		return nodeLabel;
	}

	protected MainWindow getFrontend()
	{
		return frontend;
	}

	private void updateBorder(boolean invisible)
	{
		CompoundBorder border = UiConstants.createFieldBorder(invisible ? 0 : 1);
		applyBorder(border);
	}

	protected void applyBorder(CompoundBorder border)
	{
		threadLabel.setBorder(border);
		aggregationLabel.setBorder(border);
	}

	protected void layoutComponents()
	{
		// hidemode 3 lets hidden rows, such as the thread label without a selection, take no
		// space; the second of the two columns grows.
		setLayout(new MigLayout(GuiUtils.withSmallFont(GuiUtils.InsetSide.TOP) + ", wrap, hidemode 3", "[][grow]"));

		addRows();		
		onLayoutExtras();
	}
	
	protected CallTreeContext getSettings()
	{
		return settings;
	}
	
	protected boolean usesGridLayout()
	{
		return true;
	}

	protected void addRows()
	{
		// The status row is optional. The filter, root and removed-nodes rows each start a new
		// line with a label tied to their component's enabled and visible state.
		if (hasThreadRow())
		{
			addRow(nodeLabel, FrontendMessages.getMessage("thread.status.label"), false);
		}
		addRow(threadLabel, FrontendMessages.getMessage("thread.selection.label"), true);
		addLabelRow(aggregationLabel, FrontendMessages.getMessage("aggregation.level.label"));
		Component filterPanelLabel = GuiUtils.bindEnabledAndVisible((Component) new JLabel(FrontendMessages.getMessage("view.filters.label")), (JComponent) filterSelector);
		add(filterPanelLabel, "newline");
		add(filterSelector, "growx, spanx, h " + UiConstants.comboBoxHeight);
		Component rootSelectorLabel = GuiUtils.bindEnabledAndVisible((Component) new JLabel(FrontendMessages.getMessage("call.tree.root.label")), (JComponent) rootSelector);
		add(rootSelectorLabel, "newline");
		add(rootSelector, "growx, spanx, h " + UiConstants.comboBoxHeight);
		Component removedLabel = GuiUtils.bindEnabledAndVisible((Component) new JLabel(FrontendMessages.getMessage("removed.nodes.label")), (JComponent) removedNodesSelector);
		add(removedLabel, "newline");
		add(removedNodesSelector, "growx, spanx, h " + UiConstants.comboBoxHeight);
	}

	protected boolean hasThreadRow()
	{
		return true;
	}

	protected void addRow(JComponent c, String lbl, boolean spanX)
	{
		// In grid mode the component is wrapped in a labeled panel spanning the row, growing only
		// when spanX is set. Otherwise the label takes the first column and the component fills
		// the growing second column at combo-box height.
		if (usesGridLayout())
		{
			Component labelPanel = GuiUtils.createLabeledPanel(c, lbl);
			add(labelPanel, "gaptop 8, split, spanx" + (spanX ? ",growx" : ""));
		}
		else
		{
			Component label = new JLabel(lbl);
			label = GuiUtils.bindEnabledAndVisible(label, c);
			add(label);
			add(c, "growx, h " + UiConstants.comboBoxHeight);
		}
	}

	protected void addLabelRow(JLabel label, String lbl)
	{
		addRow(label, lbl, false);
	}

	protected void onLayoutExtras()
	{

	}

	protected void onInitialized()
	{
	}
}
