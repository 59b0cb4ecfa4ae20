/*
 * Shows one tree of package and class nodes for a ClassSelectionPanel, with a filter field and an
 * optional hint above it. In array mode it renders packages as array containers and accepts only
 * class nodes. Selection changes push the OK state to the owner's shared accept button, and a
 * double-click on a class node accepts through the owner. getSelectedResult turns the current
 * selection into a ContentElement, and setRoot swaps in a new hierarchy while keeping the
 * expansion and selection.
 */
package com.zendeno.frontend.tree.selection;

import com.welneria.framework.gui.ComponentScrollPane;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.tree.ExtendedTree;
import com.welneria.framework.gui.tree.TreeFilterField;
import com.zendeno.core.config.classes.tree.ClassNode;
import com.zendeno.core.config.classes.tree.PackageNode;
import com.zendeno.core.config.filter.ContentElement;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapNode2;
import com.zendeno.frontend.components.hints.HintPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ClassTreePanel extends JPanel {
	private ClassSelectionPanel owner;
	private boolean arrayMode;
	private boolean padded;
	private ExtendedTree tree;
	private ComponentScrollPane treeFinder;
	private TreeFilterField filterField;
	private HintPanel hintPanel;
	private DefaultTreeModel treeModel;

	public ClassTreePanel(ClassSelectionPanel owner, boolean arrayMode, boolean padded) {
		this.owner = owner;
		this.arrayMode = arrayMode;
		this.padded = padded;
		setOpaque(false);
		initTree();
		initLayout();
		initListeners();
	}

	public void focusTree() {
		tree.requestFocus();
	}

	public ContentElement getSelectedResult() {
		// Both lookups run, but a selected package wins. For a ClassNode the package name is null,
		// so the array types are used; with no selection, or another node kind, the result is
		// null.
		String packageName = getSelectedPackageName();
		HeapNode2[] arrayTypes = getSelectedArrayTypes();
		if (packageName != null) {
			return new ContentElement(packageName);
		}
		if (arrayTypes != null) {
			// The element kind comes from the owner's selection type.
			return new ContentElement(arrayTypes, owner.getSelectionType().getKind());
		}
		return null;
	}

	public void setRoot(PackageNode hierarchyRoot) {
		// Selection and expanded paths are captured first, because replacing the model root resets
		// both in the JTree.
		TreePath path = tree.getSelectionPath();
		List expandedPaths = TreeUtils.getExpandedPaths(tree);

		// The filter is cleared before the new root goes in.
		filterField.setText("");
		treeModel.setRoot(null);
		treeModel.setRoot(hierarchyRoot);

		// paths are reused unchanged for the new root
		TreeUtils.restoreExpandedPaths(tree, expandedPaths, (p, m) -> p);
		if (path != null) {
			tree.setSelectionPath(path);
			tree.makeVisible(path);
		}
	}

	private void initTree() {
		tree = new ExtendedTree();
		tree.setDisplayMode(1);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new ArrayTreeCellRenderer(arrayMode));
		treeModel = new DefaultTreeModel(new PackageNode());
		filterField = new TreeFilterField(tree, treeModel, null);
		// Filtering matches from the start of a name, is case-sensitive and accepts wildcards.
		filterField.setFromStart(true);
		filterField.setCaseSensitive(true);
		filterField.setWildcardEnabled(true);
		treeFinder = new ComponentScrollPane(tree);
		hintPanel = new HintPanel();
	}

	private void initLayout() {
		setLayout(new MigLayout("insets " + (padded ? "panel" : "0") + ", wrap", "[grow]"));
		// With hidemode 2 a hidden hint takes no space and leaves no gaps.
		add(hintPanel, "dock north, hidemode 2");
		add(treeFinder, "grow, pushy");
		add(GuiUtils.disable(new JLabel(Messages.getString("tree.start.search.label"))));
		add(new JLabel(Messages.getString("filter.label")), "split 2");
		add(filterField, "growx");
	}

	private void initListeners() {
		tree.addTreeSelectionListener(e -> updateOkState());
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a ClassNode accepts on double-click, even where packages are otherwise
				// selectable.
				if (e.getClickCount() == 2 && isClassNodeSelected()) {
					owner.getOwner().acceptSelection();
				}
			}
		});
	}

	private boolean isOkEnabled() {
		TreePath path = tree.getSelectionPath();
		// In the class tab with packages allowed, any selected node enables OK. In every other
		// case only a ClassNode does, so selecting a package in array mode leaves OK disabled.
		if (owner.isAllowPackages() && !arrayMode)
			return path != null;
		if (path == null || !(path.getLastPathComponent() instanceof ClassNode))
			return false;
		return true;
	}

	private boolean isClassNodeSelected() {
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return false;
		if (!(path.getLastPathComponent() instanceof ClassNode))
			return false;
		return true;
	}

	private PackageNode getSelectedPackageNode() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			// The cast assumes every node in the model is a DefaultMutableTreeNode.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (node instanceof PackageNode)
				return (PackageNode) node;
		}
		return null;
	}

	private String getSelectedPackageName() {
		PackageNode node = getSelectedPackageNode();
		if (node != null) {
			return node.getPackageName();
		}
		return null;
	}

	private HeapNode2[] getSelectedArrayTypes() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (node instanceof ClassNode) {
				ClassNode aggregationNode = (ClassNode) node;
				ClassRecord[] classes = aggregationNode.getClassDescs();
				// Builds one HeapNode2 per class record, each with the node's class name and that
				// record's id. A node with no records yields an empty array, not null.
				HeapNode2[] arrayTypes = new HeapNode2[classes.length];
				for (int i = 0; i < classes.length; i++) {
					arrayTypes[i] = new HeapNode2(aggregationNode.getClassName(), classes[i].getId());
				}
				return arrayTypes;
			}
		}
		return null;
	}

	public void updateOkState() {
		// Writes the result straight onto the host's accept button, which all tabs share.
		owner.getOwner().getAcceptButton().setEnabled(isOkEnabled());
	}

	public void setHintVisible(boolean visible) {
		hintPanel.setVisible(visible);
	}
}
