/*
 * Builds a two-pane panel. The left pane holds a filter combo box above a scrollable object tree.
 * The right pane is a card panel that switches between a selection view and a no-selection
 * message. Tree selection events drive the cards: when the subclass reports a selection view, that
 * card is shown and refreshed, and otherwise the message card is shown. Subclasses supply the root
 * nodes, the selection panel and the titles through abstract hooks, and they adjust the look
 * through protected overrides. rebuildTree swaps in a fresh model while a flag mutes selection
 * handling, then restores expansion and selection by node label.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.filter.FilterOptions;
import com.welneria.framework.gui.ComboBoxDecorator;
import com.welneria.framework.gui.ContentScrollPane;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HistoryComboBox;
import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.checktree.CheckTreeModel;
import com.welneria.framework.gui.tree.BaseTree;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractTreePanel extends JPanel
{
  /**
   * Card names. The literal strings passed to cardPanel.add and showCard below must keep these
   * same values.
   */
  private static final String noSelectionCard = "noSelection";
  private static final String selectionCard = "selection";
  public static final String treeSplitPaneName = "treeSplitPane";

  private SelectionPanel selectionPanel;
  private ContentScrollPane treeScroll;
  private RefreshableTree tree;
  private ObjectNameFilterField filterField;
  private HistoryComboBox filterComboBox;
  private JPanel cardPanel;
  private CardLayout cardLayout;
  /**
   * True only while rebuildTree runs. onTreeSelectionChanged ignores events while it is set, so
   * swapping the model does not flip the cards.
   */
  private boolean rebuilding;
  /**
   * The last card passed to showCard, and null until the first switch. onTreeSelectionChanged uses
   * it to avoid showing the no-selection card again.
   */
  private String currentCard;

  protected abstract SelectionPanel createSelectionPanel();

  protected abstract void onSelected();

  public abstract void refresh();

  protected abstract boolean hasSelectionView();

  protected abstract String getCardTitle();

  public abstract TreeNode createRoot(DefaultTreeModel paramDefaultTreeModel);

  /**
   * Builds the UI at once unless shouldBuildUi is overridden to return false. Such subclasses must
   * call buildUi themselves after setting the fields the hooks read. initComponents calls
   * createSelectionPanel and getCardTitle, and it calls getTitle through the filter field's
   * constructor.
   */
  public AbstractTreePanel()
  {
    if (shouldBuildUi())
      buildUi();
  }

  protected boolean shouldBuildUi()
  {
    return true;
  }

  /**
   * The order matters. initComponents creates the card panel, filter box and scroll pane that
   * buildSplitPane places, and addListeners needs the tree to exist.
   */
  protected void buildUi() {
    initComponents();
    buildSplitPane();
    addListeners();
  }

  public RefreshableTree getTree()
  {
    return this.tree;
  }

  public JTree getJTree()
  {
    return this.tree.getJTree();
  }

  protected void initComponents()
  {
    this.cardLayout = new CardLayout();
    this.cardPanel = new JPanel(this.cardLayout);
    configurePanel(this.cardPanel);

    MessagePanel noSelectionPanel = createNoSelectionPanel();
    this.cardPanel.add("noSelection", noSelectionPanel);
    this.selectionPanel = createSelectionPanel();
    this.cardPanel.add("selection", this.selectionPanel.getComponent());

    this.filterField = new ObjectNameFilterField(this);
    this.filterComboBox = new HistoryComboBox(this.filterField, this.filterField.getHistoryModel());
    ComboBoxDecorator.decorate(this.filterComboBox, null);
    // Picking an entry in the history combo commits the field, which applies its filter.
    this.filterComboBox.addActionListener(e -> this.filterField.commit());

    // usesCheckTree chooses the tree type here, and createTreeModel checks the same flag, so the
    // tree and its models stay of matching kinds.
    this.tree = (usesCheckTree() ? createCheckTree() : createTree());
    this.treeScroll = new ContentScrollPane(getJTree());
    configureScroll(this.treeScroll);
  }

  protected JPanel getCardPanel()
  {
    return this.cardPanel;
  }

  protected ObjectNameTree createTree()
  {
    return new ObjectNameTree(this);
  }

  protected CheckedObjectTree createCheckTree()
  {
    return new CheckedObjectTree(this);
  }

  protected boolean usesCheckTree()
  {
    return false;
  }

  public SelectionPanel getSelectionPanel()
  {
    return this.selectionPanel;
  }

  public ObjectNameFilterField getFilterField()
  {
    return this.filterField;
  }

  protected String getFilterText()
  {
    return this.filterField.getFilterText();
  }

  protected FilterOptions getFilterOptions()
  {
    return this.filterField.getFilterOptions();
  }

  protected MessagePanel createNoSelectionPanel()
  {
    return new MessagePanel(getCardTitle());
  }

  /**
   * treeScroll is assigned before this call, so in the base class the field and the parameter
   * refer to the same pane.
   */
  protected void configureScroll(ContentScrollPane scroll)
  {
    scroll.applyDefaults();
    EdtRunner.makeScrollPaneTransparent(this.treeScroll);
  }

  protected void configurePanel(JPanel panel) {
    panel.setBorder(EdtRunner.createDefaultBorder());
  }

  protected void buildSplitPane() {
    setLayout(new BorderLayout());
    setOpaque(false);

    JideSplitPane treeSplitPane = new JideSplitPane(1);
    treeSplitPane.setName("treeSplitPane");
    treeSplitPane.addPane(createLeftPanel());
    treeSplitPane.addPane(this.cardPanel);
    JideSplitPaneDivider divider = treeSplitPane.getDividerAt(0);
    configureDivider(divider);
    treeSplitPane.setOpaque(true);
    treeSplitPane.setBackground(EdtRunner.getSplitPaneBackground());
    treeSplitPane.setProportionalLayout(true);
    // Two panes take one proportion. The first pane, holding the filter and tree, gets 0.3 of the
    // space and the card panel gets the rest.
    treeSplitPane.setProportions(new double[] { getSplitRatio() });
    add(treeSplitPane, "Center");
  }

  protected double getSplitRatio() {
    return 0.3D;
  }

  private JPanel createLeftPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
    // The strings from getFilterGap and getTreeGap are appended as MigLayout gap constraints, so
    // any override must return valid gap syntax.
    panel.add(this.filterComboBox, "wrap 0, growx, gap " + getFilterGap());
    panel.add(this.treeScroll, "grow, pushy, gap " + getTreeGap());
    return panel;
  }

  protected String getFilterGap()
  {
    return "5 5 8 5";
  }

  protected String getTreeGap() {
    return "0";
  }

  protected void addListeners()
  {
    getJTree().addTreeSelectionListener(e -> onTreeSelectionChanged());
  }

  /**
   * The CheckTreeModel callback also invokes this method. Without a selection view, it switches
   * cards only when the no-selection card is not already showing. This keeps showNoSelection
   * overrides, such as DelegatingTreePanel's view refresh, from running on every event.
   */
  protected void onTreeSelectionChanged()
  {
    if (this.rebuilding) {
      return;
    }
    if (hasSelectionView()) {
      showCard("selection");
      this.selectionPanel.refresh();
      onSelected();
    }
    else if (!"noSelection".equals(this.currentCard)) {
      showNoSelection();
    }
  }

  /**
   * Expansion and selection are captured from the old model before it is replaced. The model is
   * set on the tree before its root, so the tree learns of the new root through the model. The
   * finally block clears the flag even if the supplier throws.
   */
  protected void rebuildTree(Supplier<DefaultMutableTreeNode> rootSupplier)
  {
    this.rebuilding = true;
    try {
      JTree tree = getJTree();

      List openPaths = SwingLafUtils.getExpandedPaths(tree);
      TreePath selectionPath = tree.getSelectionPath();

      DefaultTreeModel model = createTreeModel();
      tree.setModel(model);
      model.setRoot(rootSupplier.get());

      restoreSelection(openPaths, selectionPath);
    }
    finally {
      this.rebuilding = false;
    }
  }

  /**
   * Paths are resolved through names taken from getNodeLabel. With a non-empty filter the whole
   * tree is expanded, and the saved expansion is used only when the filter is empty. The selection
   * is restored in both cases.
   */
  protected void restoreSelection(List<TreePath> openPaths, TreePath selectionPath)
  {
    JTree tree = getJTree();

    SwingLafUtils.NodeNameProvider nameExtractor = new SwingLafUtils.NodeNameProvider()
    {
      @Override
      protected String getNodeName(DefaultMutableTreeNode node) {
        return AbstractTreePanel.this.getNodeLabel(node);
      }
    };

    if (getFilterField().getFilterText().isEmpty())
      SwingLafUtils.restoreExpandedPaths(tree, openPaths, nameExtractor);
    else {
      SwingLafUtils.expandAll(tree);
    }

    SwingLafUtils.restoreSelectionPath(tree, selectionPath, nameExtractor);
  }

  /**
   * Default name used to match nodes across rebuilds. Override this if toString does not give a
   * stable name.
   */
  protected String getNodeLabel(DefaultMutableTreeNode node) {
    return node.toString();
  }

  /**
   * Refreshes the selection view only when one exists, and never switches cards.
   */
  public void refreshSelection()
  {
    if (hasSelectionView())
      this.selectionPanel.refresh();
  }

  private void configureDivider(JideSplitPaneDivider divider)
  {
    divider.setLayout(new BorderLayout());
    divider.add(EdtRunner.createSeparator(), "Center");
  }

  protected void showNoSelection()
  {
    showCard(getEmptyCardName());
  }

  /**
   * Any override must return the name of a card that was added to cardPanel.
   */
  protected String getEmptyCardName() {
    return "noSelection";
  }

  private void showCard(String card) {
    this.currentCard = card;
    this.cardLayout.show(this.cardPanel, card);
  }

  public boolean isMultiSelect()
  {
    return false;
  }

  public abstract String getTitle();

  /**
   * Package-private so that CheckedObjectTree.refresh builds the same model type. The check
   * variant starts with a null root and calls onTreeSelectionChanged through its callback. Its
   * cast requires the JTree to be a BaseTree.
   */
  DefaultTreeModel createTreeModel()
  {
    if (usesCheckTree()) {
      CheckTreeModel model = new CheckTreeModel(null, this::onTreeSelectionChanged);
      model.setTree((BaseTree) getJTree());
      return model;
    }

    return new DefaultTreeModel(null);
  }
}
