/*
 * Lists the current removals in a single-selection dialog drawn by RemovedNodeRenderer. With
 * restoreMode set, the button panel is hidden, entries cannot be removed and the dialog is always
 * closeable; otherwise removal is allowed and closing follows the base class. A key binding on the
 * list copies the selected entry to the system clipboard as text.
 */
package com.zendeno.frontend.noderemoval;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ElementListDialog;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.TypedList;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.tree.TreeNode;

public class RemovedNodesDialog extends ElementListDialog<RemovedNode>
{
	private static final int dialogWidth = 500;
	private static final int dialogHeight = 500;
	
	private boolean restoreMode;

	public RemovedNodesDialog(BaseFrame parent, boolean restoreMode)
	{
		super(parent, null, restoreMode ? CommonMessages.getString("removed.nodes.title") :
			CommonMessages.getString("restore.removed.nodes.title"),
			CommonMessages.getString("currently.removed.nodes.label"), dialogWidth, dialogHeight);
		this.restoreMode = restoreMode;
		if (restoreMode)
			getButtonPanel().setVisible(false);
	}

	@Override
	protected int getVisibleRows()
	{
		return 2;
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		// Runs after the base setup so that the list draws each entry with its icon and mode
		// label.
		TypedList.applyRenderer(getList(), new RemovedNodeRenderer());
	}

	@Override
	protected void addButtons()
	{
		super.addButtons();
		// keyboard shortcut that copies the selected entry to the clipboard
		KeyBindings.registerAction(1,
			getList(), getList(),
			this::copySelectedToClipboard,
			KeyEvent.VK_C,
			192);
	}

	@Override
	protected boolean canRemove()
	{
		return !restoreMode;
	}

	@Override
	protected boolean allowsMultiSelect()
	{
		return false;
	}

	@Override
	protected boolean isCloseable()
	{
		return restoreMode ? true : super.isCloseable();
	}

	/**
	 * Does nothing when there is no selection or the entry has no node. For SUB_TREE and
	 * SELF_VALUE, which affect one position in the tree, it copies every CallTreeNode on the path
	 * from the root down, one per line. For ALL_INVOCATIONS it copies only the node itself.
	 */
	private void copySelectedToClipboard(ActionEvent event)
	{
		RemovedNode node = (RemovedNode) getList().getSelectedValue();
		if (node != null)
		{
			CallTreeNode callTreeNode = node.getNode();
			if (callTreeNode != null)
			{
				StringBuilder builder = new StringBuilder();

				if (RemovalMode.keepsOtherInvocations(node.getMode()))
					for (TreeNode treeNode : callTreeNode.getPath())
					{
						if (treeNode instanceof CallTreeNode)
							appendNodeDescription(builder, (CallTreeNode) treeNode);
					}
				else
					appendNodeDescription(builder, callTreeNode);

				// Nodes without method info add nothing, so an empty result leaves the clipboard
				// unchanged.
				if (builder.length() > 0)
				{
					StringSelection selection = new StringSelection(builder.toString());
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
				}
			}
		}
	}

	/**
	 * Newlines go only between entries. A synthetic node is written as the SyntheticNodeType
	 * decoded from its indent, and any other node as its method description.
	 */
	private static void appendNodeDescription(StringBuilder builder, CallTreeNode treeNode)
	{
		MethodDescriptor2 methodInfo = treeNode.getMethodInfo();
		if (methodInfo != null)
		{
			if (builder.length()> 0)
				builder.append("\n");

			if (methodInfo.getClassInfo() != null && methodInfo.getClassInfo().getTraceMode() == NodeKind.SYNTHETIC_NODE)
				builder.append(SyntheticNodeType.fromCode(treeNode.getIndent()));
			else
				builder.append(methodInfo.getDescription());
		}
	}
}
