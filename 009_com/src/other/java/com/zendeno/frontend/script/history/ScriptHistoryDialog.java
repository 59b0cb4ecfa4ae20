/*
 * Tree selector dialog that shows the script history grouped by method signature. The entry tree
 * sits on the left of a split pane and a code preview of the selected entry sits on the right. Its
 * model is the shared ScriptHistoryModel from HistoryHolder, so deletions here change the same
 * history that new entries are added to. ShowHistoryAction calls selectEntry before each display.
 * The renderer, the Delete handler and matchesSearch all use that target to mark or protect its
 * category.
 */
package com.zendeno.frontend.script.history;

import com.welneria.codeeditor.ui.CodeViewer;
import com.welneria.codeeditor.ui.EditorIcons;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.components.ExtendedTree;
import com.welneria.framework.gui.selector.CategoryNode;
import com.welneria.framework.gui.selector.ItemNode;
import com.welneria.framework.gui.selector.SelectorTreeModel;
import com.welneria.framework.gui.selector.TreeSelectorDialog;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.script.MethodTarget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * A simple dialog allowing the user to browse saved {@link HistoryEntry}s
 */
public class ScriptHistoryDialog extends TreeSelectorDialog<HistoryEntry> {
    private static final int DEFAULT_WIDTH = 750;
    private static final int DEFAULT_HEIGHT = 550;

    private JideSplitPane splitPane;
    private CodeViewer previewArea;

    /**
     * Method target whose signature category is highlighted, protected from deletion and matched
     * by searches; null until the first selectEntry call.
     */
    private MethodTarget selectedEntry;

    public ScriptHistoryDialog(Window window) {
        super(window);
        initDialog();
    }

    /**
     * Reloads the model from preferences only when the target differs from the previous call, so
     * repeated opens for one method skip the reload. It then selects, expands and scrolls to the
     * target's signature category.
     */
    public void selectEntry(MethodTarget target) {
        boolean reload = selectedEntry == null || !selectedEntry.equals(target);
        selectedEntry = target;

        ScriptHistoryModel model = (ScriptHistoryModel) getTreeModel();
        if (reload)
            model.reload();

        TreePath link = new TreePath(model.findSignatureNode(target.getSignature()).getPath());
        ExtendedTree tree = getTree();
        tree.setSelectionPath(link);
        tree.expandPath(link);

        Rectangle rectangle = tree.getPathBounds(link);
        if (rectangle != null) { // null if the tree isn't visible yet
            // Stretching the rectangle to the parent's height makes scrollRectToVisible bring the
            // category row to the top when there is room below it, which keeps its expanded
            // entries in view.
            rectangle.height = tree.getParent().getHeight(); // make sure we actually scroll to the correct location
            tree.scrollRectToVisible(rectangle);
        }
    }

    @Override
    protected String getItemType() {
        return "script";
    }

    @Override
    protected String getPreferenceKey() {
        return "zendeno.scripts";
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("select.script.from.history.title");
    }

    @Override
    protected SelectorTreeModel getHistoryModel() {
        return HistoryHolder.getInstance();
    }

    @Override
    protected TreeSelectorDialog.SelectorCellRenderer createCellRenderer() {
        return new HistoryCellRenderer();
    }

    @Override
    protected void initComponents() {
        // The split pane and the preview viewer are created here because createContentPanel and
        // onSelectionChanged use these fields.
        super.initComponents();

        splitPane = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        previewArea = new CodeViewer();
    }

    @Override
    protected void addKeyBindings() {
        super.addKeyBindings();

        final ExtendedTree tree = getTree();
        tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Delete removes the selected node from the shared model, whether it is an entry
                // or a whole signature group. The change reaches preferences when the model is
                // next saved.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    TreePath selectionPath = tree.getSelectionPath();

                    if (selectionPath == null) {
                        return;
                    }

                    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();

                    // the root and the group of the current method cannot be deleted
                    if (selectedNode.getParent() == null ||
                            (selectedNode instanceof CategoryNode &&
                                    selectedEntry != null && selectedNode.toString().equals(selectedEntry.getSignature()))) {
                        return;
                    }

                    // The next selection is chosen before removal, while the node still has
                    // neighbours. The order is: next sibling, then previous sibling, then the
                    // previous node in tree order (usually the parent), then the next node.
                    DefaultMutableTreeNode nodeToSelect = selectedNode.getNextSibling();

                    if (nodeToSelect == null) {
                        nodeToSelect = selectedNode.getPreviousSibling();
                    }

                    if (nodeToSelect == null) {
                        nodeToSelect = selectedNode.getPreviousNode();
                    }

                    if (nodeToSelect == null) {
                        nodeToSelect = selectedNode.getNextNode();
                    }

                    HistoryHolder.getInstance().removeNodeFromParent(selectedNode);

                    if (nodeToSelect != null) {
                        tree.setSelectionPath(new TreePath(nodeToSelect.getPath()));
                    }
                }
            }
        });
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void onSelectionChanged(ItemNode<HistoryEntry> selection) {
        super.onSelectionChanged(selection);

        // A null selection empties the preview, so it never shows code from an entry that is no
        // longer selected.
        if (selection == null)
            previewArea.setText("");
        else
            previewArea.setText(selection.getItem().getCode());
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[fill, grow][]"));

        JPanel treePanel = createTreePanel(false);
        treePanel.setPreferredSize(new Dimension(250, 250));
        splitPane.add(treePanel, "flexible");
        splitPane.add(createPreviewPanel(), "vary");

        contentPanel.add(splitPane);
        contentPanel.add(createButtonPanel());

        return contentPanel;
    }

    @Override
    protected String getListLabel() {
        return FrontendMessages.getMessage("available.scripts.label");
    }

    /**
     * Hiding and showing both write the whole tree to preferences, so deletions made in the dialog
     * are stored.
     */
    @Override
    protected void onHide() {
        HistoryHolder.getInstance().save();
        super.onHide();
    }

    @Override
    protected void onShow() {
        HistoryHolder.getInstance().save();
        super.onShow();
    }

    @Override
    protected boolean allowsMultipleSelection() {
        return false;
    }

    private JPanel createPreviewPanel() {
        JPanel previewPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        previewPanel.add(new JLabel(FrontendMessages.getMessage("preview.label")));
        previewPanel.add(previewArea);

        return previewPanel;
    }

    /**
     * Only the path equal to the current target's signature matches, and nothing matches before
     * selectEntry has set a target.
     */
    @Override
    protected boolean matchesSearch(String path) {
        return selectedEntry != null && path.equals(selectedEntry.getSignature());
    }

    /**
     * Renders a group node in bold when it belongs to the current target, and gives empty groups
     * the group icon instead of a leaf icon.
     */
    private class HistoryCellRenderer extends TreeSelectorDialog.SelectorCellRenderer {
        private Font boldFont;
        private Font plainFont;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean focus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

            // Both fonts are derived once from the first rendered cell's font and reused for later
            // cells.
            if (plainFont == null) {
                plainFont = getFont();
                boldFont = plainFont.deriveFont(Font.BOLD);
            }

            setFont(plainFont);
            if (value instanceof CategoryNode) {
                if (selectedEntry != null && selectedEntry.getSignature().equals(value.toString()))
                    setFont(boldFont);

                if (leaf)
                    setIcon(CommonIcons.GROUP_ICON);
            } else if (leaf) {
                setLeafIcon(EditorIcons.HISTORY_ICON);
            }
            return this;
        }

    }
}
