/*
 * A dialog panel for choosing a past script. It shows the shared history tree next to a read-only
 * code preview. selectScript marks one signature as current: that group is drawn in bold, expanded
 * and selected, and it cannot be deleted. The Delete key removes other nodes from the shared
 * model. Those removals are written to preferences only when the dialog is accepted or dismissed.
 */
package com.zendeno.frontend.script.history;

import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.ButtonIcons;
import com.welneria.framework.gui.BaseDialog;
import com.common.util.swing.tree.GroupNode;
import com.common.util.swing.tree.TreeModelBase;
import com.common.util.swing.tree.TreeNodeBase;
import com.common.util.swing.tree.TreePanelBase;
import com.common.util.swing.view.TreeView;
import com.common.editor.script.CodeViewer;
import com.zaldevex.editor.ScriptEditorDialog;
import com.zendeno.frontend.scripteditor.ScriptEditDialog;
import com.zendeno.script.signature.InstructionKind;

import com.jidesoft.swing.JideSplitPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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

public class ScriptHistoryPanel extends TreePanelBase<HistoryRecord> {
	private static final int PREFERRED_WIDTH = 750;
	private static final int PREFERRED_HEIGHT = 550;

	private JideSplitPane splitPane;
	private CodeViewer previewArea;
	/**
	 * The script whose signature group is highlighted and protected; it is null until selectScript
	 * is called.
	 */
	private InstructionKind selectedScript;

	/**
	 * The owner must be a BaseFrame or a BaseDialog, or the cast fails.
	 */
	public static ScriptHistoryPanel create(Window owner) {
		if (owner instanceof BaseFrame) {
			return new ScriptHistoryPanel((BaseFrame)owner);
		}
		else {
			return new ScriptHistoryPanel((BaseDialog)owner);
		}		
	}

	public ScriptHistoryPanel(BaseFrame owner) {
		super(owner);
		initialize();
	}
	
	public ScriptHistoryPanel(BaseDialog owner) {
		super(owner);
		initialize();
	}

	public InstructionKind getSelectedScript() {
		return selectedScript;
	}
	
	public void selectScript(InstructionKind script) {
		// The model is reloaded when no script was chosen before or when the script changes;
		// selecting the same script again keeps the tree as it is.
		boolean reload = selectedScript != null && selectedScript.equals(script) ? false : true;
		selectedScript = script;
		ScriptHistoryModel model = (ScriptHistoryModel)getModel();
		if (reload) {
			model.reload();
		}
		// findSignatureNode creates the group if it is missing, so the path is always valid, even
		// for a script with no history.
		TreePath path = new TreePath(model.findSignatureNode(script.getSignature()).getPath());
		TreeView treeView = getTree();
		treeView.setSelectionPath(path);			
		treeView.expandPath(path);
		treeView.makeVisible(path);
	}

	@Override
	protected String getItemType() {
		return "script";
	}
	
	@Override
	protected String getRootNodeName() {
		return ScriptEditDialog.SCRIPTS_NODE;
	}

	@Override
	protected String getHeaderText() {
		return "Select a Script From History";
	}
	
	@Override
	protected TreeModelBase createModel() {
		// The model is the shared registry instance, so the entries the editor adds and the
		// deletions made here act on one tree.
		return ScriptHistoryRegistry.getInstance();
	}

	@Override
	protected CellRenderer createRenderer() {
		return new HistoryCellRenderer();
	}

	@Override
	protected void initContent() {
		super.initContent();

		// createContent and createPreviewPanel read these fields, so they must exist before the
		// content is built.
		splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
		previewArea = new CodeViewer();
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		final TreeView tree = getTree();
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
					TreePath selectionPath = tree.getSelectionPath();
					if (selectionPath == null) {
						// no selection -- do nothing
						return;
					}
					
					DefaultMutableTreeNode current = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
					// The root and the group of the selected script are never deleted.
					if (current.getParent() == null ||
						(current instanceof GroupNode && selectedScript != null && current.toString().equals(selectedScript.getSignature()))) {
						// root node selected or current group selected -- do nothing
						return;
					}
					
					// The next selection is chosen before the removal, while the siblings are
					// still reachable. The order is next sibling, then previous sibling, then the
					// previous node in tree order, then the next node.
					DefaultMutableTreeNode newSelection = current.getNextSibling();
					if (newSelection == null) {
						newSelection = current.getPreviousSibling();
					}
					if (newSelection == null) {
						newSelection = current.getPreviousNode();
					}
					if (newSelection == null) {
						newSelection = current.getNextNode();
					}
					
					// The removal is not saved here; onAccept and onDismiss save the model.
					ScriptHistoryRegistry.getInstance().removeNodeFromParent(current);
					
					if (newSelection != null) {
						tree.setSelectionPath(new TreePath(newSelection.getPath()));
					}
				}
			}
		});
	}

	@Override
	protected int getPreferredWidth() {
		return PREFERRED_WIDTH;
	}

	@Override
	protected int getPreferredHeight() {
		return PREFERRED_HEIGHT;
	}
	
	@Override
	protected void onNodeSelected(TreeNodeBase<HistoryRecord> node) {
		super.onNodeSelected(node);
		// A null node clears the preview, so no stale code stays on screen.
		if (node == null) {
			previewArea.setText("");
		}
		else {
			previewArea.setText(node.getRecord().getCode());
		}
	}
	
	@Override
	protected JComponent createContent() {
		JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[fill, grow][]"));
		JPanel treePanel = createTreePanel(false);
		// This gives the tree side a starting width in the split pane.
		treePanel.setPreferredSize(new Dimension(250, 250));
		splitPane.add(treePanel, "flexible");
		splitPane.add(createPreviewPanel(), "vary");
		
		contentPanel.add(splitPane);
		contentPanel.add(createButtonBar());
		return contentPanel;
	}
	
	@Override
	protected void onAccept() {
		// Both ways of closing the dialog save first, so Delete-key removals reach preferences.
		ScriptHistoryRegistry.getInstance().save();
		super.onAccept();
	}

	@Override
	protected void onDismiss() {
		ScriptHistoryRegistry.getInstance().save();
		super.onDismiss();
	}
	
	@Override
	protected boolean isMultiSelect() {
		return false;
	}


	private JPanel createPreviewPanel() {
		JPanel previewPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
		previewPanel.add(new JLabel("Preview:"));
		previewPanel.add(previewArea);
		return previewPanel;
	}

	@Override
	protected boolean isSelectedSignature(String signature) {
		return selectedScript != null && signature.equals(selectedScript.getSignature());
	}

	/**
	 * Draws the selected script's group in bold and gives empty groups a folder icon.
	 */
	private class HistoryCellRenderer extends CellRenderer {
		private Font boldFont;
		private Font plainFont;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);

			// The fonts are taken once from the first rendered cell and reused. Each call resets
			// to plain, so a reused renderer never keeps bold text.
			if (plainFont == null) {
				plainFont = getFont();
				boldFont = plainFont.deriveFont(Font.BOLD);
			}
			setFont(plainFont);

			if (value instanceof GroupNode) {
				// mark the currently selected signature with a bold font
				if (selectedScript != null && selectedScript.getSignature().equals(value.toString())) {
					setFont(boldFont);
				}
				// A group with no records is a leaf, so it would get the leaf icon without this
				// override.
				if (leaf) {
					setIcon(ButtonIcons.FOLDER_ICON);
				}
			}
			else if (leaf) {
				setLeafIcon(ScriptEditorDialog.smallIcon);
			}
			return this;
		}
	}
}
