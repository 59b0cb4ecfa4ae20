/*
 * A dialog that shows the shared history tree, with one folder per method signature and entries
 * beneath each folder. It previews the selected entry's code in a read-only editor and returns the
 * chosen entry. selectTarget has to be called before showing. It records the method, reloads the
 * model from preferences when the method changed, and selects, expands and scrolls to that
 * method's folder. The Delete key removes nodes from the shared registry model. The model is saved
 * in initialize and in cancelAndHide. The renderer draws the target's folder in bold.
 */
package com.zendeno.frontend.scripts.history;

import com.welneria.javaeditor.ReadOnlyCodeEditor;
import com.welneria.codeeditor.completion2.ScriptEditorPanel;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.quicksearch.ExtendedJTree;
import com.welneria.framework.gui.tree.FolderNode;
import com.welneria.framework.gui.tree.NodeTreeModel;
import com.welneria.framework.gui.tree.TreeSelectionDialog;
import com.welneria.framework.gui.tree.ValueNode;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.classpath.MethodDescriptor2;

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
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class ScriptHistoryBrowser extends TreeSelectionDialog<ScriptHistoryEntry> {
    private static final int PREFERRED_WIDTH = 750;
    private static final int PREFERRED_HEIGHT = 550;

    private JideSplitPane splitPane2;
    private ReadOnlyCodeEditor previewArea;
    private MethodDescriptor2 target;

    public ScriptHistoryBrowser(Window parent) {
        super(parent);
        initialize2();
    }

    public void selectTarget(MethodDescriptor2 target) {
        // Uses equals, and the first call always counts as a change because no target is stored
        // yet.
        boolean targetChanged = this.target == null || !this.target.equals(target);
        this.target = target;

        ScriptHistoryModel model = (ScriptHistoryModel) getModel();
        if (targetChanged) {
            // Rebuilding from preferences replaces whatever the tree held in memory.
            model.reload();
        }

        FolderNode folderNode = model.findScriptNode(target.getSignature());
        // Expanding the selected folder lists its entries, newest first.
        TreePath path = new TreePath(folderNode.getPath());
        ExtendedJTree tree = getTree2();
        tree.setSelectionPath(path);
        tree.expandPath(path);
        Rectangle rect = tree.getPathBounds(path);
        if (rect != null) {
            // scroll so that the expanded entries below the folder are visible as well
            rect.height = tree.getParent().getHeight();
            tree.scrollRectToVisible(rect);
        }
    }

    @Override
    protected String getLayoutConstraints() {
        return "script";
    }

    protected String getHelpKey() {
        return "zendeno.scripts";
    }

    protected String getDialogTitle() {
        return "Select a Script From History";
    }

    protected NodeTreeModel createModel() {
        return ScriptHistoryRegistry.getModel();
    }

    protected IconRenderer createRenderer() {
        return new HistoryCellRenderer();
    }

    protected void createButtons() {
        super.createButtons();

        // createContent adds splitPane2 and previewArea to the layout, so both must exist before
        // it runs.
        splitPane2 = new JideSplitPane(1);
        previewArea = new ReadOnlyCodeEditor();
    }

    protected void addListeners() {
        super.addListeners();

        ExtendedJTree tree = getTree2();
        // Delete removes the selected node, unless it is the root or the current target's folder,
        // and then moves the selection to a neighbouring node.
        tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    TreePath selectionPath = tree.getSelectionPath();
                    if (selectionPath == null) return;

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
                    // Only the root has no parent, so the root itself is never removed.
                    if (node.getParent() == null) return;
                    if (node instanceof FolderNode) {
                        // The target's folder is kept because it is the one selectTarget selects
                        // and the renderer highlights.
                        if (target != null && node.toString().equals(target.getSignature()))
                            return;
                    }

                    // The neighbour is found before removal, because the node is detached from the
                    // tree afterwards. The search tries the next sibling, then the previous
                    // sibling, then the previous node in preorder, then the next node in preorder.
                    DefaultMutableTreeNode nextNode = node.getNextSibling();
                    if (nextNode == null)
                        nextNode = node.getPreviousSibling();
                    if (nextNode == null)
                        nextNode = node.getPreviousNode();
                    if (nextNode == null)
                        nextNode = node.getNextNode();

                    // Removal goes through the model so the tree receives the change events. The
                    // change reaches preferences only on the next save.
                    ScriptHistoryRegistry.getModel().removeNodeFromParent(node);
                    if (nextNode != null)
                        tree.setSelectionPath(new TreePath(nextNode.getPath()));
                }
            }
        });
    }

    protected int getBaseWidth() {
        return PREFERRED_WIDTH;
    }

    protected int getBaseHeight() {
        return PREFERRED_HEIGHT;
    }

    protected void onItemSelected(ValueNode<ScriptHistoryEntry> newItem) {
        super.onItemSelected(newItem);

        // A null selection clears the preview instead of keeping stale code.
        if (newItem == null) {
            previewArea.setText("");
        } else {
            previewArea.setText(newItem.getValue().getCode());
        }
    }

    protected JComponent createContent() {
        // One column, two rows: the split pane fills the space, and the hint label keeps its
        // natural height below it.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[fill, grow][]"));

        JPanel treePanel = createTreePanel(false);
        treePanel.setPreferredSize(new Dimension(250, 250));

        splitPane2.add(treePanel, "flexible");
        splitPane2.add(createPreviewPanel(), "vary");
        panel.add(splitPane2);
        panel.add(createHintLabel());

        return panel;
    }

    protected void initialize() {
        // Saving here and in cancelAndHide writes Delete-key removals to preferences.
        ScriptHistoryRegistry.getModel().save();
        super.initialize();
    }

    protected void cancelAndHide() {
        ScriptHistoryRegistry.getModel().save();
        super.cancelAndHide();
    }

    protected boolean isQuickSearchEnabled() {
        return false;
    }

    private JPanel createPreviewPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        panel.add(new JLabel("Preview:"));

        panel.add(previewArea);
        return panel;
    }

    protected boolean matchesFilter(String value) {
        // Only the current target's exact signature matches, and nothing matches while no target
        // is set.
        return target!=null && value.equals(target.getSignature());
    }

    /**
     * Folders and entries both pass through this renderer. The plain and bold fonts are taken from
     * the first rendered cell and cached. Empty folders get a closed-folder icon, and entry leaves
     * get the script icon.
     */
    private class HistoryCellRenderer extends IconRenderer {
        private Font boldFont;
        private Font plainFont;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (plainFont == null) {
                plainFont = getFont();
                boldFont = plainFont.deriveFont(Font.BOLD);
            }

            setFont(plainFont);

            if (value instanceof FolderNode) {
                // Folder text is its signature, and that is what the comparison relies on.
                if (target != null && target.getSignature().equals(value.toString()))
                    setFont(boldFont);
                if (leaf)
                    setIcon(IconLoader.folderClosedIcon16);
            } else {
                if (leaf)
                    setLeafIcon(ScriptEditorPanel.SMALL_ICON);
            }

            return this;
        }
    }
}
