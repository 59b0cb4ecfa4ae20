/*
 * A dialog that lets the user pick one leaf value from a tree of folders and ValueNode leaves,
 * with a quick-search filter field and a description pane below the tree. onInit builds the model,
 * tree, filter and description components, and createContent then lays them out, so it needs
 * onInit to have run first. Selection changes drive the OK button, the description text and a
 * subclass hook. showAndGetSelection returns the chosen leaf's value, or null when cancelled or
 * when no leaf is chosen. Subclasses supply the model and label text and may override the filter,
 * renderer and panel hooks.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.welneria.framework.gui.quicksearch.TreeFilterField;
import com.install4j.api.Util;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"serial","unchecked"})
/**
 * @param <T> The type of tree-leaf values
 */
public abstract class TreeSelectionDialog<T> extends AbstractDialog implements TreeFilterField.NodeFilter, TreeSelectionListener {
    public static final String TREE_NAME = "registryTree";
    // Scrolling to a zero rectangle at the origin brings the description back to its top.
    private static final Rectangle EMPTY_BOUNDS = new Rectangle(0, 0, 0, 0);
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 550;

    private ExtendedJTree tree;
    private JTextComponent description;
    private JideSplitPane splitPane;
    private TreeFilterField quickSearch;
    private NodeTreeModel model;
    private JScrollPane descriptionScroll;

    protected TreeSelectionDialog(Window owner) {
        super(owner);
    }

    protected abstract String getLayoutConstraints();

    protected abstract NodeTreeModel createModel();

    @Override
    protected void initialize2() {
        super.initialize2();
    }

    protected NodeTreeModel getModel() {
        return model;
    }

    // Runs on every selection change, including when the selection is cleared; a folder or an
    // empty selection yields a null item and an empty description.
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        updateButtons();
        ValueNode<T> selItem = getSelectedItem();
        String sel = selItem == null ? "" : selItem.getLabel();
        onItemSelected(selItem);
        // formatDescription receives the leaf label or an empty string, and the caret and scroll
        // reset so long text starts at the top.
        description.setText(formatDescription(sel));
        description.setCaretPosition(0);
        description.scrollRectToVisible(EMPTY_BOUNDS);
        final TreePath path = e.getPath();
        if (path != null) {
            // scroll after the tree has finished handling the selection change
            SwingUtilities.invokeLater(() -> tree.scrollPathToVisible(path));
        }
    }

    protected void updateButtons() {
        // Only ValueNode selections enable OK; folders leave it off.
        getOkButton().setEnabled(getSelectedItem() != null);
    }

    protected String formatDescription(String s) {
        return s;
    }

    protected boolean usesHtmlDescription() {
        return false;
    }

    protected void onItemSelected(ValueNode<T> node) {
    }

    @Override
    protected void onInit() {
        super.onInit();
        model = createModel();
        tree = new ExtendedJTree();
        tree.setName(TREE_NAME);

        quickSearch = new TreeFilterField(tree, model, this);
        // Ctrl+Shift+C on the tree copies the selected node as a quoted name followed by
        // getLayoutConstraints(), e.g. node Foo with text bar gives "Foo" bar; with nothing
        // selected it does nothing.
        KeyBindings.bindKeyCode(JComponent.WHEN_FOCUSED, tree, tree, e -> {
            TreePath selPath = tree.getSelectionPath();
            if (selPath != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("\"");
                sb.append(selPath.getLastPathComponent());
                sb.append("\" ").append(getLayoutConstraints());
                StringSelection selection = new StringSelection(sb.toString());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            }
        }, KeyEvent.VK_C, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK);
        // Single selection matches getSelectedItem, which reads only one path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(createRenderer());

        splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

        // The description is either an HTML pane, whose activated links are passed to
        // Util.showUrl, or a plain text area, both sized to DESCRIPTION_ROWS rows.
        if (usesHtmlDescription()) {
            HtmlTextPane htmlTextPane = new HtmlTextPane();
            htmlTextPane.setMinRows(DESCRIPTION_ROWS);
            description = htmlTextPane;
            htmlTextPane.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    Util.showUrl(e.getURL());
                }
            });

        } else {
            PlainTextArea textArea = new PlainTextArea();
            textArea.setRows(DESCRIPTION_ROWS);
            description = textArea;
        }
        // Built here but placed by createDescriptionPanel, so that call depends on onInit.
        descriptionScroll = new JScrollPane(description);
        descriptionScroll.setBorder(BorderFactory.createEmptyBorder());
        descriptionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        SwingLafUtils.makeScrollPaneTransparent(descriptionScroll);

        quickSearch.expandMatches(false);
    }

    protected boolean isEditable() {
        return false;
    }

    // Only folders whose name passes matchesFilter are accepted; since the default matchesFilter
    // returns false, no node passes until a subclass overrides it.
    @Override
    public boolean accept(DefaultMutableTreeNode n) {
        return n instanceof FolderNode && matchesFilter(n.toString());
    }

    // Subclasses may return their own renderer; the default gives folders open and closed folder
    // icons.
    protected IconRenderer createRenderer() {
        return new IconRenderer();
    }

    public class IconRenderer extends BaseTreeRenderer {
        public IconRenderer() {
            setOpenIcon(IconLoader.folderOpenIcon16);
            setClosedIcon(IconLoader.folderClosedIcon16);
        }
    }

    protected ExtendedJTree getTree2() {
        return tree;
    }

    protected void setBusy(boolean b) {
        quickSearch.expandMatches(b);
    }

    protected boolean matchesFilter(String s) {
        return false;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double-clicks act here; single clicks are left to normal selection.
                if (e.getClickCount() != 2) {
                    return;
                }

                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                // Folders are skipped, so a double-click on one keeps the tree's usual expand or
                // collapse; a leaf is selected before initialize() is called.
                if (path != null && !(path.getLastPathComponent() instanceof FolderNode)) {
                    tree.setSelectionPath(path);
                    initialize();
                }
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // Focus goes to the filter field when quick search is shown, otherwise to the
                // tree.
                if (isQuickSearchEnabled()) {
                    quickSearch.getTextField().requestFocus();
                } else {
                    tree.requestFocus();
                }
            }
        });
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        getOkButton().setEnabled(false); // not enabled until selection is made
    }

    protected JideSplitPane getSplitPane() {
        return splitPane;
    }

    @Override
    protected JComponent createContent() {
        // The tree panel takes the top of a vertical split and the description takes the bottom;
        // wrapWithToolBar may then add to the panel.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        JPanel treePanel = createTreePanel(true);
        splitPane.add(treePanel, "vary");
        splitPane.add(createDescriptionPanel(), "flexible");
        panel.add(splitPane, "grow, push");
        wrapWithToolBar(panel);
        return panel;
    }

    protected void wrapWithToolBar(JPanel panel) {
    }

    protected JPanel createTreePanel(boolean showHint) {
        // Rows in order: an optional header, the scrolling tree, an optional hint, then the Filter
        // label and field sharing one row through split 2.
        JPanel treePanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        JPanel headerPanel = createHeaderPanel();
        // A subclass may return null from createHeaderPanel to drop the header.
        if (headerPanel != null) {
            treePanel.add(headerPanel);
        }
        treePanel.add(new JScrollPane(tree), "push, grow");
        if (showHint)
            treePanel.add(createHintLabel());
        if (isQuickSearchEnabled()) {
            treePanel.add(new JLabel("Filter:"), "split 2");
            treePanel.add(quickSearch, "growx, wrap");
        }
        return treePanel;
    }

    protected JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout("insets 0, fillx", "[]", "[nogrid]"));
        // getLayoutConstraints() is used as a singular noun here, e.g. widget gives Available
        // widgets:.
        headerPanel.add(new JLabel("Available " + getLayoutConstraints() + "s:"));
        return headerPanel;
    }

    protected boolean isQuickSearchEnabled() {
        return true;
    }

    protected JLabel createHintLabel() {
        JLabel hintLabel = new JLabel("Type into the tree to start quicksearch");
        hintLabel.setEnabled(false);
        return hintLabel;
    }

    @Override
    public void setVisible(boolean visible) {
        // Each showing starts with an empty filter, and tree focus is queued until the dialog is
        // shown.
        if (visible) {
            quickSearch.setText("");
            EventQueue.invokeLater(() -> tree.requestFocus());
        }
        super.setVisible(visible);
    }

    protected JComponent createDescriptionPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        wrapDescription(panel, descriptionScroll);
        return panel;
    }

    protected void wrapDescription(JPanel panel, JScrollPane descScroll) {
        // A titled border around a one-pixel empty gap, with the scroll pane filling the centre.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder(getDescriptionTitle()), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        panel.add(descScroll, BorderLayout.CENTER);
    }

    protected String getDescriptionTitle() {
        return "Description";
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    public T showAndGetSelection() {
        // The selection is read as soon as setVisible(true) returns, so this expects a modal
        // dialog whose setVisible blocks until it closes.
        setVisible(true);
        return isCancelled() ? null : getSelectedValue();
    }

    protected T getSelectedValue() {
        ValueNode<T> node = getSelectedItem();
        return node != null ? node.getValue() : null;
    }

    private ValueNode<T> getSelectedItem() {
        // Returns a node only when the selected last path component is a ValueNode; folders and no
        // selection give null.
        TreePath selPath = tree.getSelectionPath();
        if (selPath != null) {
            SortableNode node = (SortableNode) selPath.getLastPathComponent();
            if (node instanceof ValueNode)
                return (ValueNode<T>) node;
        }
        return null;
    }

    // Minimum or fixed row count for the description area, depending on which component is used.
    private static final int DESCRIPTION_ROWS = 5;
}
