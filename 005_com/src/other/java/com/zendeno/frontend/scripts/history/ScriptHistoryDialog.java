/*
 * Chooser that lists stored script history grouped by signature, previews the code of the selected
 * entry, and lets the user delete signatures or entries with the Delete key. Its model is the
 * shared tree returned by ScriptHistory.getTree(), so deletions here change the same tree that
 * other code adds to. selectMethod must be called before the dialog is shown: it records the
 * current method, reloads the tree when the method changed, and selects and expands that method's
 * signature node. Only entries for the current method can be selected, and that method's node is
 * drawn bold. The tree is written back to preferences whether the dialog closes with OK or Cancel.
 */
package com.zendeno.frontend.scripts.history;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.TreeChooser;
import com.welneria.framework.gui.tree2.ValueNode;
import com.welneria.script.editor.AbstractScriptPanel;
import com.welneria.script.editor.ScriptPreviewPane;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.classpath.ScriptMethod;
import com.zendeno.frontend.FrontendMessages;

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

public class ScriptHistoryDialog extends TreeChooser<HistoryEntry> {
    private static final int DIALOG_WIDTH = 750;
    private static final int DIALOG_HEIGHT = 550;

    private JideSplitPane splitPane2;
    private ScriptPreviewPane previewPane;
    private ScriptMethod currentMethod;

    public ScriptHistoryDialog(Window parent) {
        super(parent);

        initDialog();
    }

    public void selectMethod(ScriptMethod method) {
        // The first call always reloads from preferences; later calls reload only when the method
        // differs from the previous one.
        boolean needReload = true;
        if (currentMethod != null) {
            needReload = !currentMethod.equals(method);
        }

        currentMethod = method;
        ScriptHistoryTree historyTree = (ScriptHistoryTree) getModel();
        if (needReload) {
            historyTree.reload();
        }

        // findSignatureNode adds the signature node if it is missing, so a method with no history
        // still gets a node to select.
        TreePath treePath = new TreePath(historyTree.findSignatureNode(method.getSignature()).getPath());
        QuickSearchJTree tree = getTree2();
        tree.setSelectionPath(treePath);
        tree.expandPath(treePath);

        Rectangle pathBounds = tree.getPathBounds(treePath);
        if (pathBounds != null) {
            // Stretching the rectangle to the viewport height scrolls the signature node toward
            // the top, so the expanded entries below it are shown.
            pathBounds.height = tree.getParent().getHeight();
            tree.scrollRectToVisible(pathBounds);
        }
    }

    @Override
    protected String getCredentials() {
        return "script";
    }

    @Override
    protected String getHelpId() {
        return "zendeno.scripts";
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("select.script.from.history.title");
    }

    @Override
    protected PathTreeModel createModel() {
        return ScriptHistory.getTree();
    }

    @Override
    protected NodeRenderer createRenderer() {
        return new HistoryTreeCellRenderer();
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // Both are created here because createContent, getSelectedText and onNodeSelected use them
        // without null checks.
        splitPane2 = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        previewPane = new ScriptPreviewPane();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        final QuickSearchJTree treeComponent = getTree2();
        treeComponent.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Delete removes the selected node from the shared model at once; the change
                // reaches preferences only when onOk or onCancel saves the tree.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    TreePath selectionPath = treeComponent.getSelectionPath();
                    if (selectionPath == null) {
                        return;
                    }

                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
                    // Don't do anything on the root
                    if (treeNode.getParent() == null) {
                        return;
                    }

                    // Don't do anything on current method signature
                    if (treeNode instanceof ItemNode && currentMethod != null && treeNode.toString().equals(currentMethod.getSignature())) {
                        return;
                    }

                    // The replacement selection is chosen before removal, because the node has no
                    // neighbours once it is detached. The order is next sibling, then previous
                    // sibling, then the node before it in preorder, then the node after it.
                    DefaultMutableTreeNode nodeToSelect = treeNode.getNextSibling();
                    if (nodeToSelect == null) {
                        nodeToSelect = treeNode.getPreviousSibling();
                    }

                    if (nodeToSelect == null) {
                        nodeToSelect = treeNode.getPreviousNode();
                    }

                    if (nodeToSelect == null) {
                        nodeToSelect = treeNode.getNextNode();
                    }

                    ScriptHistory.getTree().removeNodeFromParent(treeNode);

                    if (nodeToSelect != null) {
                        treeComponent.setSelectionPath(new TreePath(nodeToSelect.getPath()));
                    }
                }
            }
        });
    }

    @Override
    protected int getDefaultWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DIALOG_HEIGHT;
    }

    @Override
    protected void onNodeSelected(ValueNode<HistoryEntry> node) {
        super.onNodeSelected(node);

        // A null node means nothing is selected, so the preview is cleared; otherwise the preview
        // shows the entry's stored code.
        if (node == null) {
            previewPane.setText("");
        } else {
            HistoryEntry entry = node.getValue();
            previewPane.setText(entry.getCode());
        }
    }

    @Override
    protected JComponent createContent() {
        // One-column layout: the split pane fills the growing first row, and the search label sits
        // in the second row below it.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[fill, grow][]"));

        {
            JPanel treePanel = createMainPanel(false);
            // The preferred size gives the tree side a starting width of 250 pixels; the tree
            // panel is added as flexible and the preview as vary.
            treePanel.setPreferredSize(new Dimension(250, 250));

            splitPane2.add(treePanel, "flexible");
            splitPane2.add(getSelectedText(), "vary");
            panel.add(splitPane2);
            panel.add(createSearchLabel());
        }

        return panel;
    }

    @Override
    protected String getTreeLabel() {
        return FrontendMessages.getMessage("available.scripts.label");
    }

    @Override
    protected void onOk() {
        // Because both OK and Cancel save, Delete-key removals persist even when the user cancels.
        ScriptHistory.getTree().save();
        super.onOk();
    }

    @Override
    protected void onCancel() {
        ScriptHistory.getTree().save();
        super.onCancel();
    }

    @Override
    protected boolean hasFilter() {
        return false;
    }

    private JPanel getSelectedText() {
        JPanel panelSelectedText = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));

        panelSelectedText.add(new JLabel(FrontendMessages.getMessage("preview.label")));
        panelSelectedText.add(previewPane);

        return panelSelectedText;
    }

    @Override
    protected boolean isLeafSelectable(String signature) {
        return currentMethod != null && signature.equals(currentMethod.getSignature());
    }

    /**
     * One renderer component draws every row, so each call resets the font to plain before the
     * bold case is applied.
     */
    private class HistoryTreeCellRenderer extends NodeRenderer {
        private Font boldFont;
        private Font plainFont;
        
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // The fonts are derived once, from the font the base renderer set on the first call.
            if (plainFont == null) {
                plainFont = getFont();
                boldFont = plainFont.deriveFont(Font.BOLD);
            }

            setFont(plainFont);

            if (value instanceof ItemNode) {
                if (currentMethod != null && currentMethod.getSignature().equals(value.toString())) {
                    setFont(boldFont);
                }

                // A signature node with no entries is a leaf but is still drawn with a folder
                // icon; history entry leaves get the script icon.
                if (leaf) {
                    setIcon(CommonIcons.folderOpenIcon);
                }
            } else {
                if (leaf) {
                    setLeafIcon(AbstractScriptPanel.smallIcon);
                }
            }

            return this;
        }
    }
}
