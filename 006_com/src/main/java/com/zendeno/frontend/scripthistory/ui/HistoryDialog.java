/*
 * Tree-and-preview dialog for choosing a past script from history. The tree shows the shared
 * HistoryTree from HistoryManager, with one node per script signature holding its saved entry
 * nodes. Selecting an entry shows its code in a read-only preview. selectScript is called before
 * showing so the current script's signature node is selected, shown in bold by the renderer and is
 * the only path acceptsItem accepts. Confirming and cancelling both write the tree back to
 * preferences, so deletions made with the Delete key persist either way.
 */
package com.zendeno.frontend.scripthistory.ui;

import com.welneria.javaeditor.ReadOnlyCodeEditor;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.gui.tree2.IconCellRenderer;
import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.TreeBrowserPanel;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.script.ScriptMethod;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class HistoryDialog extends TreeBrowserPanel
{
    private static final int DIALOG_WIDTH = 750;
    private static final int DIALOG_HEIGHT = 550;

    private JideSplitPane splitPane2;
    private ReadOnlyCodeEditor previewArea;
    /**
     * The script whose history is in focus. It is read by the renderer, by DeleteKeyListener and
     * by acceptsItem, and it is null until selectScript runs.
     */
    ScriptMethod selectedScript;

    /**
     * Picks the constructor by window type, and any window that is not an AppFrame is cast to
     * AppDialog.
     */
    public static HistoryDialog open(Window w)
    {
        if (w instanceof AppFrame)
            return new HistoryDialog((AppFrame) w);
        else
            return new HistoryDialog((AppDialog) w);
    }

    public HistoryDialog(AppFrame frame)
    {
        super(frame);
        buildDialog();
    }
    
    public HistoryDialog(AppDialog dlg)
    {
        super(dlg);
        buildDialog();
    }
	
	public ScriptMethod collapseUnmatched() {
		return selectedScript;
	}

    public void selectScript(ScriptMethod method)
    {
    	// The tree is reloaded from preferences only when the script differs by equals, so showing
    	// the same script again keeps the tree as it was. The first call always reloads because
    	// selectedScript starts null.
    	boolean hasChanged = selectedScript == null || !selectedScript.equals(method);
        selectedScript = method;
        HistoryTree model = (HistoryTree) getModel();
        if (hasChanged) {
            model.load();
        }
        // The signature's node comes from findSignatureNode and is then selected, expanded and
        // scrolled into view.
        TreePath path = new TreePath(model.findSignatureNode(method.getSignature()).getPath());
        SearchableTree tree = getTree();

        tree.setSelectionPath(path);
        tree.expandPath(path);
        tree.makeVisible(path);
    }

    protected String getDialogTitle()
    {
        return "script";
    }

    @Override
    protected String getHelpKey()
    {
        return "zendeno.scripts";
    }

    protected String getDialogTitle2()
    {
        return "Select a Script From History";
    }

    /**
     * Every dialog shares the one model from HistoryManager, so addEntry calls and Delete-key
     * removals show up here.
     */
    protected PathTreeModel createModel()
    {
        return HistoryManager.getInstance();
    }

    protected IconCellRenderer createCellRenderer()
    {
        return new HistoryCellRenderer(this);
    }

    /**
     * The split pane and the preview editor are created here. createContent and getSelectedItem
     * use them, so they rely on this method running first.
     */
    protected void createButtons()
    {
        super.createButtons();

        splitPane2 = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        previewArea = new ReadOnlyCodeEditor();
    }

    protected void addListeners()
    {
        super.addListeners();
        
        // Delete handling is attached to the tree itself, so it fires only while the tree has
        // keyboard focus.
        SearchableTree tree = getTree();
		tree.addKeyListener(new DeleteKeyListener(this, tree));
    }

    protected int getPreferredWidth()
    {
        return DIALOG_WIDTH;
    }

    protected int getPreferredHeight()
    {
        return DIALOG_HEIGHT;
    }

	@Override
	protected void onItemSelected(ItemNode node) {
		super.onItemSelected(node);
		// With nothing selected (null) or a signature node selected, the preview is cleared rather than left
		// showing the previous entry.
		if (!(node instanceof HistoryNode)) {
			previewArea.setText("");
		} else {
			HistoryEntry entry = (HistoryEntry) node.getValue();
			previewArea.setText(entry.getCode());
		}
	}

    protected JComponent createContent()
    {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[fill, grow][]"));
        JPanel treePanel = createTreePanel(false);
        // A preferred size of 250 by 250 sets the tree's starting share of the split. The tree is
        // added as FLEXIBLE and the preview as VARY.
        treePanel.setPreferredSize(new Dimension(250, 250));

        splitPane2.add(treePanel, JideBoxLayout.FLEXIBLE);
        splitPane2.add(getSelectedItem(), JideBoxLayout.VARY);

        contentPanel.add(splitPane2);
        contentPanel.add(createHintLabel());
        return contentPanel;
    }

    protected void cancel()
    {
        // Saving on cancel as well keeps deletions even when no script is chosen.
        HistoryManager.getInstance().save();
        super.cancel();
    }

    protected void confirm()
    {
        HistoryManager.getInstance().save();
        super.confirm();
    }

    @Override
    protected boolean showsFilter() {
    	return false;
    }

    private JPanel getSelectedItem()
    {
        // One column: the first row holds the label and the second row grows to fill with the
        // preview editor.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        panel.add(new JLabel("Preview:"));
        panel.add(previewArea);
        return panel;
    }

    @Override
    protected boolean acceptsItem(String path) {
        // Only the path equal to the current script's signature passes, and with no script
        // selected nothing passes.
        return selectedScript != null && path.equals(selectedScript.getSignature());
    }

}
