/*
 * A check-box tree node with a stored check flag, whose effective state can also come from its
 * children. Once checked, an expandable node collapses and reports itself as a leaf. setChecked
 * cancels any quick search, updates the children, notifies listeners and refreshes the path, all
 * through the CheckTreeModel that getTreeModel returns.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.listener.ModifiedListener;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class AbstractCheckNode extends CheckNode {

	private boolean checked;

	public AbstractCheckNode(DefaultTreeModel model, boolean checked) {
		super(model, null);
		this.checked = checked;
	}

	@Override
	public final String getText() {
		return getTitle();
	}

	protected abstract String getTitle();

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public boolean isBold() {
		return false;
	}

	@Override
	public boolean isUnchecked() {
		return !isEffectivelyChecked();
	}
	private boolean isEffectivelyChecked() {
		// With checking allowed, a node whose own flag is false still counts as checked when
		// isAllChecked holds.
		return checked || (isCheckingAllowed() && isAllChecked());
	}

	@Override
	public boolean isLeaf() {
		// An expandable node reports itself as a leaf while its own flag is set, so the tree shows
		// no children under it.
		return isExpandable() && isChecked() || super.isLeaf();
	}

	@Override
	public void setChecked(final boolean checked, boolean applyChange) {
		if (getCheckTreeModel() == null)
			return;
		CheckTreeModel treeModel = getCheckTreeModel();
		final boolean change = isEffectivelyChecked() != checked;
		final QuickSearchJTree tree = treeModel.getTree();
		// The flag is stored only for a leaf, or when checking is not allowed. For an unchecked
		// expandable node with children, the state comes from applyToChildren below.
		if (isLeaf() || !isCheckingAllowed())
			this.checked = checked;
		if (change) {
			tree.getSearchHandler().cancelSearch();
			if (isExpandable() && checked)
				tree.collapsePath(new TreePath(getPath()));
			if (treeModel.isCheckable()) {
				applyToChildren(checked, applyChange);
				notifyListener();
				ModifiedListener l = treeModel.getListener();
				if (l != null)
					l.modified();
			}
			refreshPath();
		}
	}

	private boolean isCheckingAllowed() {
		QuickSearchJTree tree = getCheckTreeModel().getTree();
		return tree instanceof ToggleTree && ((ToggleTree) tree).isToolTipEnabled();
	}

	public CheckTreeModel getCheckTreeModel() {
		return (CheckTreeModel) super.getTreeModel();
	}

	@Override
	public Icon getClosedIcon() {
		return CommonIcons.folderClosedIcon;
	}

	@Override
	public Icon getOpenIcon() {
		return CommonIcons.folderOpenIcon;
	}

	@Override
	public Icon getLeafIcon() {
		return CommonIcons.folderClosedIcon;
	}

	protected boolean isExpandable() {
		return true;
	}

	@Override
	public DefaultTreeModel getTreeModel() {
		return getCheckTreeModel();
	}
}
