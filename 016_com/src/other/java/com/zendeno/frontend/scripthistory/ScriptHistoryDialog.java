/*
 * A dialog that browses the script history as a tree of signature folders, each holding stored
 * script entries, with a read-only preview of the chosen script beside the tree. selectScript
 * records the current script, reloads the shared history model when the script changes, then
 * selects, expands and scrolls to that script's folder. The selected script is shared state: the
 * renderer shows its folder in bold, acceptsNode accepts only that folder, and the Delete handler
 * refuses to remove it. The tree model is the ScriptHistoryHolder instance; deletions go straight
 * to it, and it is saved whenever the dialog closes or is disposed.
 */
package com.zendeno.frontend.scripthistory;

import com.welneria.editor.text.EditorIcons;
import com.welneria.editor.text.EditorPane;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.components.RegistryTree;
import com.welneria.framework.gui.tree.RegistryItemNode;
import com.welneria.framework.gui.tree.RegistryTreeModel;
import com.welneria.framework.gui.tree.RegistryTreePanel;
import com.welneria.framework.gui.tree.ValueNode;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.script.ScriptDefinition;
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
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class ScriptHistoryDialog extends RegistryTreePanel<Script>
{
    private static final int WIDTH = 750;
    private static final int HEIGHT = 550;

    private JideSplitPane splitPane2;

    private EditorPane previewPane;

    private ScriptDefinition selectedScript;

    public ScriptHistoryDialog(Window parent)
    {
        super(parent);
        buildUi();
    }


    public void selectScript(ScriptDefinition script)
    {
        // The model is reloaded only when the script differs from the current one (or none was
        // set), so repeated calls for the same script keep the tree's in-memory state.
        boolean changeSelectedScript = selectedScript == null || !selectedScript.equals(script);
        selectedScript = script;
        ScriptHistoryModel model = (ScriptHistoryModel) getModel();

        if (changeSelectedScript)
        {
            model.reload();
        }
        // The folder is looked up by the script's name, which the model treats as a signature; for
        // example, a script named "filter" maps to the folder "filter".
        TreePath path = new TreePath(model.getSignatureNode(script.getName()).getPath());
        RegistryTree tree = getTree();
        tree.setSelectionPath(path);
        tree.expandPath(path);
        // getPathBounds returns null when the path is not displayed, in which case no scrolling is
        // done.
        Rectangle rect = tree.getPathBounds(path);
        if (rect != null)
        {
            // Setting the height to the viewport's height makes the scroll bring the folder to the
            // top with its expanded children visible below it.
            rect.height = tree.getParent().getHeight();
            tree.scrollRectToVisible(rect);
        }
    }

    @Override
    protected String getClipboardSuffix()
    {
        return "script";
    }

    @Override
    protected String getSettingsKey()
    {
        return "zendeno.scripts";
    }

    @Override
    protected String getDialogTitle()
    {
        return FrontendMessages.getMessage("select.script.from.history.title");
    }

    @Override
    protected RegistryTreeModel createModel()
    {
        return ScriptHistoryHolder.getInstance();
    }

    @Override
    protected RegistryTreeCellRenderer createRenderer()
    {
        return new ScriptCellRenderer();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        splitPane2 = new JideSplitPane(1);
        previewPane = new EditorPane();
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        RegistryTree tree = getTree();
        tree.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // the delete key removes the selected history entry
                if (e.getKeyCode() == KeyEvent.VK_DELETE)
                {
                    TreePath selectionPath = tree.getSelectionPath();
                    // With nothing selected, Delete does nothing.
                    if (selectionPath == null)
                    {
                        return;
                    }
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
                    // The root (no parent) cannot be deleted, and neither can the folder of the
                    // currently selected script.
                    if (node.getParent() == null || node instanceof RegistryItemNode &&
                                                    selectedScript != null && node.toString().equals(selectedScript.getName()))
                    {
                        return;
                    }
                    // The next selection is chosen before removal, because afterwards the node no
                    // longer has siblings. The order tried is next sibling, previous sibling,
                    // previous node in tree order, then next node.
                    DefaultMutableTreeNode selectionNode = node.getNextSibling();
                    if (selectionNode == null)
                    {
                        selectionNode = node.getPreviousSibling();
                    }
                    if (selectionNode == null)
                    {
                        selectionNode = node.getPreviousNode();
                    }
                    if (selectionNode == null)
                    {
                        selectionNode = node.getNextNode();
                    }
                    // Removal goes through the model so tree listeners are notified; nothing is
                    // saved here, because persisting happens on close or dispose.
                    ScriptHistoryHolder.getInstance().removeNodeFromParent(node);
                    // If no neighbour exists, the selection is left to the tree after the removal.
                    if (selectionNode != null)
                    {
                        tree.setSelectionPath(new TreePath(selectionNode.getPath()));
                    }
                }
            }
        });
    }

    @Override
    protected int getDefaultWidth()
    {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight()
    {
        return HEIGHT;
    }

    @Override
    protected void onItemSelected(ValueNode<Script> valueNode)
    {
        super.onItemSelected(valueNode);
        if (valueNode == null)
        {
            // The preview is cleared when a folder or nothing is selected.
            previewPane.setText("");
        }
        else
        {
            previewPane.setText(valueNode.getValue().getPreviewText());
        }
    }

    @Override
    protected JComponent buildContent()
    {
        // One column in two rows: the split pane takes all extra space, and the search label below
        // keeps its natural height.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[fill, grow][]"));

        JPanel treePanel = createTreePanel(false);
        // Gives the tree side a starting size inside the split pane.
        treePanel.setPreferredSize(new Dimension(250, 250));
        splitPane2.add(treePanel, "flexible");
        splitPane2.add(getSelectedDescription(), "vary");

        panel.add(splitPane2);
        panel.add(createSearchLabel());
        return panel;
    }

    @Override
    protected String getHeaderText()
    {
        return FrontendMessages.getMessage("available.scripts.label");
    }

    @Override
    protected void onClose()
    {
        // Saved on both close and dispose, so Delete edits persist whichever way the dialog ends.
        ScriptHistoryHolder.getInstance().save();
        super.onClose();
    }

    @Override
    protected void onDispose()
    {
        ScriptHistoryHolder.getInstance().save();
        super.onDispose();
    }

    @Override
    protected boolean isFilterEnabled()
    {
        return false;
    }

    private JPanel getSelectedDescription()
    {
        JPanel descriptionPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        descriptionPanel.add(new JLabel(FrontendMessages.getMessage("preview.label")));
        descriptionPanel.add(previewPane);

        return descriptionPanel;
    }

    @Override
    protected boolean acceptsNode(String nodeName)
    {
        // Only the folder named like the selected script is accepted; with no script selected,
        // every node is rejected.
        return selectedScript != null && nodeName.equals(selectedScript.getName());
    }

    private class ScriptCellRenderer extends RegistryTreeCellRenderer
    {
        /**
         * The fonts are taken from the renderer's font on first use and then reused for every
         * cell.
         */
        private Font boldFont;
        private Font plainFont;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            if (plainFont == null)
            {
                plainFont = getFont();
                boldFont = plainFont.deriveFont(Font.BOLD);
            }
            // The renderer is reused for all cells, so the plain font is restored first and a bold
            // font from an earlier cell is not carried over.
            setFont(plainFont);

            if (value instanceof RegistryItemNode)
            {
                if (selectedScript != null && selectedScript.getName().equals(value.toString()))
                {
                    setFont(boldFont);
                }
                // A folder node with no children would otherwise get a leaf icon, so it is given
                // the folder icon instead.
                if (leaf)
                {
                    setIcon(IconLoader.FOLDER);
                }
            }
            else if (leaf)
            {
                // Non-folder leaves, the history entries, get the script icon as their leaf icon.
                setLeafIcon(EditorIcons.SCRIPT);
            }

            return this;
        }
    }
}
