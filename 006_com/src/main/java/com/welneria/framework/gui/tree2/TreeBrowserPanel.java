package com.welneria.framework.gui.tree2;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.tree.QuickTreeFilterField;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * base class for selecting leaf items from
 * a tree.
 */
public abstract class TreeBrowserPanel extends OkCancelDialog implements TreeSelectionListener {

    private static final Rectangle EMPTY_BOUNDS = new Rectangle(0, 0, 0, 0);
    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 550;
    
    // the tree to quicksearch through
    SearchableTree tree;

    // text area to show the description of the currently selected item
    private JTextComponent descriptionArea;

    // splitpane dividing the filterable tree from the description area
    private JideSplitPane splitPane;
    
    // the filter field attached to the tree
    private QuickTreeFilterField filterField;

    // underlying model of the tree
    private PathTreeModel model;

    // scroll pane containing the <code>descriptionArea</code>
    private JScrollPane scrollPane;
    
    private static final int DESCRIPTION_ROWS = 5;
        
    /**
     * The tree, model and description area are not built here but in createButtons.
     */
    protected TreeBrowserPanel(AppFrame owner) {
        super(owner);
    }
    
    protected TreeBrowserPanel(AppDialog owner) {
        super(owner);
    }
    
    /**
     * override and return the descriptive name of your dialog's items.
     */
    protected abstract String getDialogTitle();
    
    protected abstract PathTreeModel createModel();
    
    /**
     * Override and perform any pre-dialog build operations.
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();
    }
    
    protected PathTreeModel getModel() {
        return model;
    }
    
    /**
     * update the description area with any selection change.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        updateOkButton();
        ItemNode selectedItem = getSelectedItem();
        String description = selectedItem == null ? "" : selectedItem.getText();
        onItemSelected(selectedItem);
        
        descriptionArea.setText(formatDescription(description));
        // Resetting the caret keeps a long text from leaving the view at its end.
        descriptionArea.setCaretPosition(0);
        // scroll the description back to the top
        descriptionArea.scrollRectToVisible(EMPTY_BOUNDS);
        TreePath path = e.getPath();
        if (path != null) {
            // The scroll is deferred to a later event, so it runs after this selection change has
            // been handled.
            SwingUtilities.invokeLater(new ScrollToPathTask(this, path));
        }
        
    }
    
    protected void updateOkButton() {
        // OK is enabled only while an ItemNode is selected.
        getPrimaryButton().setEnabled(getSelectedItem() != null);
    }
    
    /**
     * Formats the selected value's description. 
     */
    protected String formatDescription(String description) { 
        return description; 
    }
    
    /**
     * default is false, otherwise use a DetailLabel with clickable
     * links instead of a WrappingTextLabel
     */ 
    protected boolean isUseHtmlDescription() { return false; }

    /**
     * hook method to perform any processing when the selected
     * item changes. The selection may be null.
     */
    protected void onItemSelected(ItemNode selectedItem) {}
    
    @Override
    protected void createButtons() {
        super.createButtons();
        model = createModel();
        filterField = new FilterField(this, model);
        filterField.setIcon(IconLoader.searchIcon16);
        filterField.setHideEmptyParentNode(true);
        // Only leaves are matched, and categories left with no matching leaf are hidden.
        filterField.setMatchesLeafNodeOnly(true);
        
        tree = new SearchableTree(filterField.getDisplayTreeModel());
        KeyBindings2.bindListener(JComponent.WHEN_FOCUSED, tree, tree, 
                new CopyPathAction(this),
                KeyEvent.VK_C, 3);
        
        // hook up the filter.
        filterField.setTree(tree);
        // The filter field's display model is attached to the tree before the tree is configured.
        tree.setActive(true);        
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setRootVisible(false);
        // The root is hidden, so its children show as top-level rows with their own handles.
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(createCellRenderer());
        
        splitPane = new JideSplitPane(0);
        
        // The choice is read once here, so isUseHtmlDescription must not depend on state set
        // later.
        if (isUseHtmlDescription()) {
            DetailLabel field = new DetailLabel();
            field.setRows(DESCRIPTION_ROWS);
            field.addHyperlinkListener(new HyperlinkOpener(this));
            descriptionArea = field;
        }
        else {
            WrappingTextLabel field = new WrappingTextLabel();
            field.setRows(DESCRIPTION_ROWS);
            descriptionArea = field;
        }
        scrollPane = new JScrollPane(descriptionArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        SwingUtils.makeScrollPaneTransparent(scrollPane);
        // With the default acceptsItem this expands nothing.
        expandNodes(false);
    }

    protected boolean isSelectionOptional() { return false; }
    
    /**
     * This collapses every node except the hidden root, the ancestors of the selection and
     * categories the subclass accepts. Every node must be a DefaultMutableTreeNode, or the cast fails.
     */
    void collapseUnmatched() {
        TreePath selectedPath = tree.getSelectionPath();
        Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot())
            .depthFirstEnumeration();
            
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            TreePath path = new TreePath(node.getPath());
        
            // don't collapse the root node
            if (node.getParent() != null && !isBelowSelection(path, selectedPath) && !matchesFilter(node)) {
                tree.collapsePath(path);
            }
        }
    }

    /**
     * Returns true only when path is a proper ancestor of selectedPath, so the selection stays
     * reachable. It returns false with no selection or with the same path.
     */
    private boolean isBelowSelection(TreePath path, TreePath selectedPath) {
        if (selectedPath == null) return false;
        if (path.equals(selectedPath)) return false;
        
        return path.isDescendant(selectedPath);
    }
    
    /**
     * Only categories can match, and only when acceptsItem accepts their name.
     */
    private boolean matchesFilter(DefaultMutableTreeNode node) {
        return node instanceof CategoryNode && acceptsItem(node.toString());
    }
    
    protected IconCellRenderer createCellRenderer() {
        return new IconCellRenderer(this);
    }
    
    protected SearchableTree getTree() { return tree; }
    
    /**
     * With filteredOnly every node is expanded, which has no effect on leaves. Otherwise only
     * accepted categories are expanded. Children are visited before their parents.
     */
    protected void expandNodes(boolean filteredOnly) {
        Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot())
            .depthFirstEnumeration();

        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (filteredOnly || matchesFilter(node)) {
                tree.expandPath(new TreePath(node.getPath()));
            }
        }        
    }
    
    /**
     * whether or not a matched tree item is acceptable depending on
     * the item's <code>String</code> value.
     */
    protected boolean acceptsItem(String item) { return false; }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new DoubleClickListener(this));
        addWindowListener(new WindowFocusListener(this));
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        // Nothing is selected yet, so OK starts disabled.
        getPrimaryButton().setEnabled(false);
    }
    
    protected JideSplitPane getSplitPane() {
        return splitPane;
    }
    
    @Override
    protected JComponent createContent() {
        JPanel content = new JPanel(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        
        splitPane.add(createTreePanel(true), "vary");
        splitPane.add(createDescriptionPanel(), "flexible");
        
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        content.add(splitPane, c);
        
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0;
        c.weightx = 0;
        
        customizeLayout(content, c);
        
        return content;
    }
    
    /**
     * hook method to allow subclasses to add any extra data
     * to the layout.
     */
    protected void customizeLayout(JPanel content, GridBagConstraints c) {}

    protected JPanel createTreePanel(boolean addInstructions) {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        
        JPanel headerPanel = createHeaderPanel();
        if (headerPanel != null)
            panel.add(headerPanel);
        
        panel.add(new JScrollPane(tree), "push, grow");
        
        if (addInstructions)
            panel.add(createHintLabel());
        
        if (showsFilter()) {
            // "split 2" puts the label and the filter field on one row.
            panel.add(new JLabel("Filter:"), "split 2");
            panel.add(filterField, "growx, wrap");
        }
        
        return panel;
    }
    
    /**
     * override to change the header placed above the tree;
     * may return null for no header.
     */
    protected JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, fillx", "[]", "[nogrid]"));
        // The title is made plural by adding "s", for example "Action" gives "Available Actions:".
        panel.add(new JLabel("Available "+getDialogTitle()+"s:"));
        return panel;
    }
    
    /**
     * if true, then a filter field will be placed below the
     * tree panel.
     */
    protected boolean showsFilter() {
        return true;
    }
    
    protected JLabel createHintLabel() {
        JLabel lbl = new JLabel("Type into the tree to start quicksearch");
        lbl.setEnabled(false);
        return lbl;
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The filter is cleared each time the dialog is shown, so an old filter does not hide
            // nodes.
            filterField.setText("");
            // Focus is requested from a queued event, so it runs after the dialog is shown.
            EventQueue.invokeLater(new FocusRequester(this));
        }
        
        super.setVisible(visible);
    }
    
    protected JComponent createDescriptionPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        layoutDescription(panel, scrollPane);
        
        return panel;
    }
    
    /**
     * default lays out the description in a titled
     * border. Override to change how the description is
     * laid out.
     */
    protected void layoutDescription(JPanel panel, JScrollPane scrollPane) {
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(getDescriptionTitle()),
                BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        
        panel.add(scrollPane, BorderLayout.CENTER);
    }
    
    /**
     * override to provide a better descriptor of the area
     * The default is just "Description"
     */
    protected String getDescriptionTitle() { return "Description"; }

    @Override
    protected int getContentWidth() {
        return PREFERRED_WIDTH;
    }
    
    @Override
    protected int getContentHeight() {
        return PREFERRED_HEIGHT;
    }

    /**
     * display this dialog and wait for it to close
     * @return the selected item value, <code>null</code> if the
     * dialog was cancelled or nothing was selected.
     */
    public Object showAndGetSelection() {
        setVisible(true);
        return isConfirmed() ? null : getSelectedValue();
    }
    
    /**
     * Closes the dialog with the selection kept (see showAndGetSelection); overridden so that
     * DoubleClickListener in this package can call it.
     */
    @Override
    protected void cancel() {
        super.cancel();
    }

    protected Object getSelectedValue() {
        ItemNode itemNode = getSelectedItem();
        if (itemNode != null) {
            return itemNode.getValue();
        }
        
        return null;
    }
    
    /**
     * Returns null when nothing is selected or when the selection is not an ItemNode.
     */
    private ItemNode getSelectedItem() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            Object node = path.getLastPathComponent();
            return node instanceof ItemNode ? (ItemNode) node : null;
        }
        
        return null;
    }
    
}
