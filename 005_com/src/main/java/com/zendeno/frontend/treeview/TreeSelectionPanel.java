/*
 * Abstract split view with a searchable tree on the left and, on the right, a card panel showing
 * either a title message or the detail view. buildUi creates the components, lays them out and
 * registers the selection listener, in that order. The constructor runs it unless a subclass
 * returns false from shouldBuildOnInit and calls it itself. A tree selection switches the card
 * according to showsDetail and refreshes the detail. rebuildTree swaps the model while a flag
 * suppresses selection handling, then restores expansion and selection by node label.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.HistoryComboBox;
import com.welneria.framework.gui.ItemDeletingKeyAdapter;
import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.tree.CheckTreeModel;
import com.welneria.framework.listener.FilterOptions;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * View for a search-filtered tree and a detail panel by this tree.
 */
public abstract class TreeSelectionPanel extends JPanel {

  /**
   * Card name for the title message shown when showsDetail is false.
   */
  private static final String NO_SELECTION_CARD = "noSelection";
  private static final String SELECTION_CARD = "selection";
  public static final String TREE_SPLIT_PANE = "treeSplitPane";

  private DetailView detailView;
  private ScrollPane toolbar;
  /**
   * Either an ObjectTree or an ObjectCheckTree, chosen once in initComponents by usesCheckTree.
   */
  private TreeHost treeHost;
  private HistoryField searchBox;
  private HistoryComboBox searchField;

  // cards for the no-selection message and the detail view
  private JPanel cardPanel;
  private CardLayout cardLayout;
  // set while the tree model is rebuilt, selection events are ignored meanwhile
  private boolean updatingTree;

  protected abstract DetailView createDetailView();

  protected abstract void onSelectionPresent();

  /**
   * Rebuilds the tree, called when the filter text changes.
   */
  public abstract void refreshTree();


  protected abstract boolean showsDetail();

  /**
   * @return the message shown while no detail is displayed
   */
  protected abstract String getTitle();

  /**
   * @param model The tree model
   * @return creates a root node for the current search model
   */
  public abstract TreeNode createRootNode(DefaultTreeModel model);

  /**
   * This calls overridable methods while subclass constructors have not yet run, so subclasses
   * whose hooks need their own fields return false from shouldBuildOnInit and call buildUi later.
   */
  public TreeSelectionPanel() {
    if (shouldBuildOnInit()) {
      buildUi();
    }
  }

  protected boolean shouldBuildOnInit() {
    return true;
  }

  /**
   * initComponents must run first, because layoutSplit places searchField, toolbar and cardPanel
   * and addListeners needs the tree.
   */
  protected void buildUi() {
    initComponents();
    // layout horizontal split, apply spacing
    layoutSplit();
    addListeners();
  }

  public TreeHost getTreeHost() {
    return this.treeHost;
  }

  /**
   * Null-pointer access before buildUi has run, since treeHost is only set in initComponents.
   */
  public JTree getJTree() {
    return treeHost.asTree();
  }

  protected void initComponents() {
    // card panel holds the no-selection message and the detail view
    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);
    styleCardPanel(cardPanel);
    MessagePanel title = createTitleComponent();
    cardPanel.add(NO_SELECTION_CARD, title);

    // createDetailView is called only once, and its component becomes the selection card.
    detailView = createDetailView();
    cardPanel.add(SELECTION_CARD, detailView.getView());

    // search field with a history combo box model
    searchBox = new HistoryField(this);
    searchField = new HistoryComboBox(searchBox, searchBox.getTrimmedText());
    ItemDeletingKeyAdapter.install(searchField, null);
    // Confirming or choosing an entry in the combo box reapplies the filter through the history
    // field.
    searchField.addActionListener((ActionEvent f) -> searchBox.applyFilter());

    // usesCheckTree is consulted here and again in rebuildTree to pick the model type, so it
    // should return the same value for the panel's lifetime.
    treeHost = usesCheckTree() ? createCheckTree() : createTree();
    toolbar = new ScrollPane(getJTree());
    // The field was assigned on the previous line, so the parameter and this.toolbar refer to the
    // same scroll pane.
    attachToolbar(toolbar);
  }

  protected JPanel getCardPanel() {
    return cardPanel;
  }

  /**
   * @return a simple tree implementation
   */
  protected ObjectTree createTree() {
    return new ObjectTree(this);
  }

  /**
   * @return a simple check tree implementation
   */
  protected ObjectCheckTree createCheckTree() {
    return new ObjectCheckTree(this);
  }

  protected boolean usesCheckTree() {
    return false;
  }

  public DetailView getDetailView() {
    return detailView;
  }

  public HistoryField getSearchField() {
    return searchBox;
  }

  protected String getFilterText() {
    return searchBox.getCurrentText();
  }

  protected FilterOptions getSearchModel() {
    return searchBox.getCriteria();
  }

  protected MessagePanel createTitleComponent() {
    return new MessagePanel(getTitle());
  }

  protected void attachToolbar(ScrollPane toolbar) {
    toolbar.useEmptyBorder();
    SwingUtils.useTableViewportBackground(TreeSelectionPanel.this.toolbar);
  }

  protected void styleCardPanel(JPanel panel) {
    panel.setBorder(SwingUtils.createCenterBorder());
  }

  protected void layoutSplit() {
    setLayout(new BorderLayout());
    setOpaque(false);
    JideSplitPane splitPane = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setName(TREE_SPLIT_PANE);
    splitPane.addPane(createLeftPane());
    splitPane.addPane(cardPanel);
    // With exactly two panes there is a single divider, at index 0.
    styleDivider(splitPane.getDividerAt(0));
    splitPane.setOpaque(true);
    splitPane.setBackground(SwingUtils.getControlBackgroundColor());
    splitPane.setProportionalLayout(true);
    // One proportion for two panes. The default of 0.3 gives the tree side about thirty percent of
    // the width.
    splitPane.setProportions(new double[]{getSplitRatio()});
    add(splitPane, BorderLayout.CENTER);
  }

  protected double getSplitRatio() {
    return 0.3;
  }

  private JPanel createLeftPane() {
    JPanel jPanel = new JPanel(new MigLayout("insets 0", "[grow]"));
    // The gap string is appended to the constraint, so overrides of getSearchInsets and
    // getTreeInsets must return valid MigLayout gap values.
    jPanel.add(searchField, "wrap 0, growx, gap " + getSearchInsets());
    jPanel.add(toolbar, "grow, pushy, gap " + getTreeInsets());
    return jPanel;
  }

  protected String getSearchInsets() {
    return "5 5 8 5";
  }

  protected String getTreeInsets() {
    return "0";
  }

  protected void addListeners() {
    getJTree()
        .addTreeSelectionListener((TreeSelectionEvent selectionEvent) -> onTreeSelected());
  }

  /**
   * Called by the tree selection listener and also by TreePage.reselect.
   */
  protected void onTreeSelected() {
    if (updatingTree) {
      // selection changes caused by rebuilding the tree are ignored
      return;
    }
    // showsDetail decides the card. When it is true, the selection card is shown, the detail
    // refreshes and then the subclass is notified.
    if (showsDetail()) {
      showCard(SELECTION_CARD);
      detailView.refresh();
      onSelectionPresent();
    } else {
      showNoSelection();
    }
  }

  /**
   * Rebuilds the model from the factory while keeping the user's view. No selection event is
   * handled during the rebuild, so the detail card is not updated here.
   */
  protected void rebuildTree(Supplier<DefaultMutableTreeNode> modelFactory) {
    updatingTree = true;
    try {
      JTree tree = getJTree();
      // remember expanded paths and selection
      List expandedPaths = TreeUtils.getExpandedPaths(tree);
      TreePath selectionPath = tree.getSelectionPath();
      DefaultMutableTreeNode node = modelFactory.get();
      TreeModel model = usesCheckTree() ? new CheckTreeModel(node, null)
          : new DefaultTreeModel(node);
      // A CheckTreeModel is needed when the tree is a check tree, matching the choice made in
      // initComponents.
      tree.setModel(model);

      //restore expanded paths and selection
      TreeUtils.TextPathBuilder pathBuilder =
          new TreeUtils.TextPathBuilder() {
            @Override
            protected String nodeKey(DefaultMutableTreeNode node) {
              // Paths are matched by label text rather than by node identity, so they can be
              // located in a model built from different node objects.
              return TreeSelectionPanel.this.getNodeLabel(node);
            }
          };

      // With an empty filter the previously expanded paths are restored. With a filter, the whole
      // tree is expanded so that every match is visible.
      if (getSearchField().getCurrentText().isEmpty()) {
        TreeUtils.expandPaths(tree, expandedPaths, pathBuilder);
      } else {
        // while a filter is active, the whole tree is expanded
        TreeUtils.expandAll(tree);
      }
      // restore single path selection
      TreeUtils.expandPath(tree, selectionPath, pathBuilder);
    } finally {
      // The flag is cleared in finally, so an exception from the factory does not leave selection
      // handling switched off.
      updatingTree = false;
    }


  }

  /**
   * Label used to match nodes across rebuilds. It defaults to toString, and subclasses can supply
   * a steadier key.
   */
  protected String getNodeLabel(DefaultMutableTreeNode node) {
    return node.toString();
  }

  /**
   * Refreshes only the detail's data and never switches cards, unlike onTreeSelected.
   */
  public void refreshDetail() {
    if (showsDetail()) {
      detailView.refresh();
    }
  }

  private void styleDivider(JideSplitPaneDivider divider) {
    divider.setLayout(new BorderLayout());
    divider.add(SwingUtils.verticalSeparator(), BorderLayout.CENTER);
  }

  protected void showNoSelection() {
    showCard(getNoSelectionCard());
  }

  /**
   * Overrides must return a name already added to the card panel; only the no-selection and
   * selection cards are added there.
   */
  protected String getNoSelectionCard() {
    return NO_SELECTION_CARD;
  }

  private void showCard(String cardName) {
    cardLayout.show(cardPanel, cardName);
  }

  /**
   * Read only when the tree is configured, so changing the result later does not alter the
   * selection mode.
   */
  public boolean allowsMultiSelect() {
    return false;
  }

  /**
   * Key under which HistoryField keeps a separate search history for each caption.
   */
  public abstract String getCaption();

}
