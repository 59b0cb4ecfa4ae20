/*
 * Inspections panel of the heap walker, with a tree of available inspections on the left and a
 * card layout on the right. The cards show either a prompt or the panel of the selected
 * inspection. createWidgets builds the cards and the tree, adding one card per inspection node
 * under its inspection's name; bindActions then attaches the listener that switches cards. Node
 * status flags are refreshed by walking the tree with a FlagApplier, each followed by nodeChanged
 * so the node repaints. CalculatedStateUpdater runs after a wait reset or detach, and
 * BooleanSetter runs when actions are enabled or disabled. setInspectionResult finds a node by
 * inspection type and starts its calculation.
 */
package com.zendeno.frontend.heapwalker2;

import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.heapwalker.HeapWalkerDataCache;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.inspection.InspectionNode;
import com.zendeno.frontend.inspection.InspectionTreeCellRenderer;
import com.zendeno.frontend.inspection.InspectionTreeModel;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.util.Enumeration;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class RefreshHandler extends AbstractSelectionPanel {
    private static final String VIEW_ID = "zendeno.views.heapwalker.inspections";
    public static final String INSPECTIONS_KEY = "inspections";

    private static final String NO_SELECTION_CARD = "noSelection";

    /**
     * The inspection tree takes 0.4 of the split width, leaving 0.6 for the cards.
     */
    private static final double[] SPLIT_PROPORTIONS = new double[]{0.4d};
    
    private JTree tree;
    /*
     * Cards holding either the message "Please choose an inspection"
     * or the panel of the selected inspection.
     */
    private JPanel cards;
    private CardLayout cardLayout;


    public RefreshHandler(ViewHost owner) {
        super(owner, true);
    }

    @Override
    public String getTitle() {
        return VIEW_ID;
    }

    
    @Override
    protected ViewModel createAction() {
        return getView().getInspectionsAction();
    }


    @Override
    protected void createWidgets() {
        super.createWidgets();
        // This panel offers no use button or menu; createUseAction also returns null.
        getUseButton().setVisible(false);
        getUseMenu().setVisible(false);

        // cards must exist before addCard and createSpacerBox, both of which add panels to it.
        cards = new JPanel(cardLayout = new CardLayout());
        cards.setBorder(UIManager.getBorder("ScrollPane.border"));
        cards.setBackground(Color.WHITE);

        // The prompt card is registered under NO_SELECTION_CARD, the name getValueType shows.
        addCard(NO_SELECTION_CARD, "Please choose an inspection");
        tree = new SearchableTree(new InspectionTreeModel(this));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Single selection means createButtonPanel only has one selection path to handle.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        tree.setCellRenderer(new InspectionTreeCellRenderer());

        // Runs after the tree exists because it walks the tree model; getValueType then starts the
        // panel on the prompt card.
        createSpacerBox();
        getValueType();
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        // Added here, after createWidgets has built the tree it listens to.
        tree.addTreeSelectionListener(new InspectionSelectionListener(this));
    }


    /**
     * Calls prepare on the selected inspection's handler and shows its card, or shows the prompt
     * card when nothing or a non-inspection node is selected.
     */
    final void createButtonPanel() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            if (node instanceof InspectionNode) {
                InspectionNode inspectionNode = (InspectionNode) node;
                inspectionNode.getHandler().prepare();
                // The card name is the enum constant's name, matching the key used in
                // createSpacerBox.
                showCard(inspectionNode.getInspection().name());
                return;
            }
        }
        getValueType();
    }

    // adds a card for every inspection and expands the whole tree
    private void createSpacerBox() {
        // Every node is visited, so every inner node ends up expanded; for leaves expandPath has
        // no effect.
        Enumeration enumeration = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            if (node instanceof InspectionNode) {
                InspectionNode inspectionNode = (InspectionNode) node;
                cards.add(inspectionNode.getHandler().createPanel(), inspectionNode.getInspection().name());
            }
            tree.expandPath(new TreePath(node.getPath()));
        }
    }

    @Override
    protected void addButtons(Box spacerBox) {
        super.addButtons(spacerBox);
        spacerBox.add(new JLabel("Available Inspections:"));
    }


    @Override
    protected JPanel createContentPanel() {
        // One growing column and row, filled by the split pane.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        contentPanel.setBackground(Color.WHITE);
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.addPane(new JScrollPane(tree));
        splitPane.addPane(cards);
        // Proportional layout keeps the 0.4 share when the panel is resized.
        splitPane.setProportionalLayout(true);
        splitPane.setProportions(SPLIT_PROPORTIONS);
        splitPane.setOpaque(true);
        splitPane.setBackground(Color.WHITE);
        contentPanel.add(splitPane, "grow");
        return contentPanel;
    }


    @Override
    protected Action createUseAction() {
        return null;
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return null;
    }


    @Override
    public ExportView getSelectionStep() {
        return null;  
    }


    private void getValueType() {
        // Shows the prompt card registered in createWidgets.
        cardLayout.show(cards, NO_SELECTION_CARD);
    }

    private void showCard(String string) {
        cardLayout.show(cards, string);
    }

    private void addCard(String name, String text) {
        JPanel message = new JPanel(new BorderLayout());
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        message.add(label, BorderLayout.CENTER);
        message.setBackground(Color.WHITE);
        cards.add(message, name);
    }


    /**
     * Recomputes each inspection's CALCULATED or NONE status from the heap walker's current data
     * cache, which may be null.
     */
    public void startProgress() {
        final HeapWalkerDataCache cache = getView().getHeapWalker().getCurrentDataCache();
        applyToNodes(new CalculatedStateUpdater(this, cache));
    }

    /**
     * Visits every InspectionNode and applies context to its handler when context is non-null.
     * nodeChanged fires either way, so a null context only repaints the nodes.
     */
    public void applyToNodes(FlagApplier context) {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        Enumeration enumeration = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            if (node instanceof InspectionNode) {
                if (context != null) {
                    context.apply(((InspectionNode) node).getHandler());
                }
                model.nodeChanged(node);
            }
        }
    }

    @Override
    public void setActionsEnabled(final boolean enabled) {
        super.setActionsEnabled(enabled);
        // Every inspection node receives the same enabled flag through BooleanSetter.
        applyToNodes(new BooleanSetter(this, enabled));
    }

    @Override
    public void resetWait(boolean dump) {
        super.resetWait(dump);
        // After a wait reset, statuses are recomputed from the current cache.
        startProgress();
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState session) {
        super.onSelectionChanged(session);
        // A new selection state refreshes the shown card and then enables the actions, which also
        // updates every inspection node.
        createButtonPanel();
        setActionsEnabled(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, statuses are recomputed from the current cache.
        startProgress();
    }


    public void setInspectionResult(InspectionType inspection, ViewModel actionPanel) {
        // Lookup is by the enum constant; when no node matches, an error dialog is shown instead
        // of a calculation.
        InspectionNode selectedInspectionNode = handleResult(inspection);

        if (selectedInspectionNode != null) {
            selectedInspectionNode.getHandler().calculate(actionPanel);
        } else {
            FrontendUtil.showMessage(this, "Cannot find inspection " + inspection, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the first InspectionNode in depth-first order whose inspection is the given one, or
     * null when none matches.
     */
    private InspectionNode handleResult(InspectionType inspection) {
        Enumeration enumeration = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            Object element = enumeration.nextElement();
            if (element instanceof InspectionNode) {
                InspectionNode node = (InspectionNode) element;
                if (node.getInspection() == inspection) {
                    return node;
                }
            }
        }
        return null;
    }
}
