/*
 * Shows a split view with a tree of inspections on the left and a card panel on the right, where
 * each inspection's panel is a card keyed by its type name. initComponents builds the tree and
 * registers every inspection card plus a placeholder, and the tree's selection listener switches
 * cards through showSelectedInspection, applying the chosen inspection first. forEachInspection
 * walks the tree and refreshes each inspection node; refreshCalculatedState uses it to mark
 * inspections whose summary the current object set model already holds. Selection, reset and
 * clear-pending events from the host re-run these steps.
 */
package com.zendeno.frontend.heap.views;

import com.jidesoft.swing.JideSplitPane;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.heap.walker.ObjectSetModel;
import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.inspection.InspectionNode;
import com.zendeno.frontend.inspection.InspectionStatus;
import com.zendeno.frontend.inspection.InspectionTreeCellRenderer;
import com.zendeno.frontend.inspection.InspectionTreeModel;
import com.zendeno.frontend.heap.walker.views.inspection.types.Inspection;
import com.sylanex.ui.widgets.tree.TreeWidget;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class InspectionsView extends AbstractSelectionPanel {
	public static final String INSPECTIONS_ID = "inspections";
	private static final String NO_SELECTION_CARD = "noSelection";
	private static final String VIEW_ID = "zendeno.views.heapwalker.inspections";

	/**
	 * The tree pane gets 40 percent of the split width and the card panel gets the rest.
	 */
	private static final double[] PANE_PROPORTIONS = new double[] { 0.4 };
	private static final Icon ICON = GuiHelper.loadIcon("heap_inspections_48.png");

	private JTree inspectionTree;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	
	public InspectionsView(ProfileViewPanel host) {
		super(host, true);
	}

	@Override
	public String getViewId() {
		return VIEW_ID;
	}

	@Override
	public Icon getIcon() {
		return ICON;
	}

	@Override
	protected HeapAction getObjectSet() {
		return getHost().getRetainedSizeItem();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		getUseButton().setVisible(false);
		getUseMenuButton().setVisible(false);

		// The layout is kept in its own field because CardLayout.show needs both the layout and
		// its parent panel.
		cardPanel = new JPanel(cardLayout = new  CardLayout());
		cardPanel.setBorder(UIManager.getBorder("ScrollPane.border"));
		cardPanel.setBackground(Color.WHITE);
		// The placeholder is registered under NO_SELECTION_CARD and is shown whenever no
		// InspectionNode is selected.
		addPlaceholderCard(NO_SELECTION_CARD, "Please choose an inspection");
		// Single selection means showSelectedInspection only ever deals with one path.
		inspectionTree = new TreeWidget(new InspectionTreeModel(this));
		inspectionTree.setRootVisible(false);
		inspectionTree.setShowsRootHandles(true);
		inspectionTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		inspectionTree.setCellRenderer(new InspectionTreeCellRenderer());

		// This must run after the tree is built, because the cards are found by walking the tree's
		// model.
		populateInspectionCards();
		
		showNoSelectionCard();
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		inspectionTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				showSelectedInspection();
			}
		});
	}
	
	/**
	 * Applies and shows the selected inspection; a null selection path, or a selected node that is
	 * not an InspectionNode, falls back to the placeholder card.
	 */
	private void showSelectedInspection () {
		TreePath path = inspectionTree.getSelectionPath();
		if (path != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			if (node instanceof InspectionNode) {
				InspectionNode inspectionNode = (InspectionNode)node;
				// onApply runs before the card becomes visible, each time the node is selected and
				// each time the host selection changes.
				inspectionNode.getInspection().onApply();
				showCard(inspectionNode.getType().name());
				return;
			}
		}
		
		showNoSelectionCard();
	}

	/**
	 * Adds one card per InspectionNode under getType().name(), which is the same key
	 * showSelectedInspection passes to showCard.
	 */
	private void populateInspectionCards() {
		Enumeration children = 
			((DefaultMutableTreeNode)inspectionTree.getModel().getRoot()).depthFirstEnumeration();
		
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)children.nextElement();
			if (node instanceof InspectionNode) {
				InspectionNode inspectionNode = (InspectionNode)node;
				cardPanel.add(inspectionNode.getInspection().buildPanel(), 
							  inspectionNode.getType().name());
			}
			
			// This runs for every node in the walk, including the root and nodes that are not
			// inspections, so the whole tree starts expanded.
			inspectionTree.expandPath(new TreePath(node.getPath()));
		}
	}

	@Override
	protected void addButtons(Box buttonPanel) {
		super.addButtons(buttonPanel);
		buttonPanel.add(new JLabel("Available Inspections:"));
	}

	@Override
	protected JPanel createContentPanel() {
		// One growing column and one growing row with zero insets let the split pane fill the
		// panel.
		JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
		contentPanel.setBackground(Color.WHITE);
		JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
		splitPane.addPane(new JScrollPane(inspectionTree));
		splitPane.addPane(cardPanel);
		splitPane.setProportionalLayout(true);
		splitPane.setProportions(PANE_PROPORTIONS);
		splitPane.setOpaque(true);
		splitPane.setBackground(Color.WHITE);
		contentPanel.add(splitPane, "grow");
		return contentPanel;
	}
	
	@Override
	protected javax.swing.Action createToolBar() {
		return null;
	}

	@Override
	protected MenuBuilder createFooter() {
		return null;
	}

	@Override
	public SelectionView getHelpLink() {
		return null;
	}

	private void showNoSelectionCard() {
	    cardLayout.show(cardPanel, NO_SELECTION_CARD);
	}

	private void showCard(String name) {
		cardLayout.show(cardPanel, name);
	}

	private void addPlaceholderCard(String name, String title) {
	    JPanel placeHolderPanel = new JPanel(new BorderLayout());
	    JLabel placeHolderLabel = new JLabel(title);
	    placeHolderLabel.setHorizontalAlignment(JLabel.CENTER);
	    placeHolderPanel.add(placeHolderLabel, BorderLayout.CENTER);
		placeHolderPanel.setBackground(Color.WHITE);
	    cardPanel.add(placeHolderPanel, name);
	}

	/**
	 * Marks each inspection CALCULATED if the host's current model has a summary for that
	 * inspection's parameters, otherwise NONE. With no current model, every inspection becomes
	 * NONE.
	 */
	public void refreshCalculatedState() {
		final ObjectSetModel model = getHost().getHeapWalkerView().getCurrentModel();
		forEachInspection(new InspectionVisitor() {
			@Override
			public void visit(Inspection inspection) {
				InspectionStatus status;

				if (model != null && model.hasSummary(inspection.createParameters()))
					status = InspectionStatus.CALCULATED;
				else
					status = InspectionStatus.NONE;

				inspection.setStatus(status);
			}
		});
	}
	
	/**
	 * Walks all nodes depth first, children before parents. For each InspectionNode it calls the
	 * visitor when one is given, then nodeChanged; passing null only refreshes the rows.
	 */
	public void forEachInspection(InspectionVisitor visitor) {
		DefaultTreeModel model = (DefaultTreeModel)inspectionTree.getModel();
		Enumeration children = 
			((DefaultMutableTreeNode)model.getRoot()).depthFirstEnumeration();
		
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)children.nextElement();
			if (node instanceof InspectionNode) {
				if (visitor != null)
					visitor.visit(((InspectionNode)node).getInspection());
				
				// The model is notified even though only the inspection object changed, so the
				// renderer redraws the row with its new state.
				model.nodeChanged(node);
			}
		}
	}

	@Override
	public void setActionsEnabled(boolean actionsEnabled) {
		super.setActionsEnabled(actionsEnabled);
		forEachInspection(new InspectionVisitor() {
			@Override
			public void visit(Inspection inspection) {
				inspection.setCalculateEnabled(actionsEnabled);
			}
		});
	}
	
	@Override
	public void onSelectionChanged(SelectionContext selectionContext) {
		super.onSelectionChanged(selectionContext);
		showSelectedInspection();
		setActionsEnabled(true);
	}

	@Override
	public void onReset() {
		super.onReset();
		refreshCalculatedState();
	}

	@Override
	public void clearPending(boolean ensureRefresh) {
		super.clearPending(ensureRefresh);
		refreshCalculatedState();
	}
	
	/**
	 * Callback that forEachInspection calls with each inspection found in the tree.
	 */
	private interface InspectionVisitor {
		void visit(Inspection inspection);
	}
}
