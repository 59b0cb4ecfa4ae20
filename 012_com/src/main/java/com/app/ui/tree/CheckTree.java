package com.app.ui.tree;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CheckTree extends JTree
{
	private ItemCellRenderer renderer;

	private ItemCellRenderer editor;

	private boolean editingAtPath = false;

	private boolean recursive = false;

	private boolean checkBoxesShown = true;

	public CheckTree(TreeModel model)
	{
		super(model);

		// Create and set renderer and editor.
		renderer = new ItemCellRenderer(this);
		editor = new ItemCellRenderer(this);
		editor.addCellEditorListener(new EditorFocusListener());

		setCellRenderer(renderer);
		setCellEditor(editor);
		// Makes the tree commit the edit, rather than cancel it, when editing is interrupted.
		setInvokesStopCellEditing(true);
		setEditable(true);

		// Only single selection allowed.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Mouse handler selects rows and toggles expansion on double-click.
		addMouseListener(new MouseHandler());
		// On Java 1.5 the space key toggles the selected node.
		if (System.getProperty("java.version").startsWith("1.5"))
			addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent event)
				{
					if (event.getKeyCode() == KeyEvent.VK_SPACE)
					{
						TreePath selectionPath = getSelectionPath();
						// A path count of 1 is the root alone, so this toggles only when the root
						// is selected.
						if (selectionPath != null && selectionPath.getPathCount() == 1)
						{
							ItemNode node = ((ItemNode) selectionPath.getLastPathComponent());
							node.setSelected(!node.isSelected(), false);
						}
					}
				}
			});
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Ends any open edit first so the editor does not stay active over a disabled tree.
		if (!enabled)
			stopEditing();
		super.setEnabled(enabled);
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	public void setCheckBoxesShown(boolean shown)
	{
		checkBoxesShown = shown;
		renderer.setCheckBoxVisible(shown);
		editor.setCheckBoxVisible(shown);
	}

	@Override
	public void startEditingAtPath(TreePath path)
	{
		// Disable auto-scrolling while editing is being started.
		editingAtPath = true;
		// The finally block clears the flag even if starting the edit throws, otherwise scrolling
		// would stay off.
		try
		{
			super.startEditingAtPath(path);
		}
		finally
		{
			editingAtPath = false;
		}
	}

	@Override
	public void scrollPathToVisible(TreePath path)
	{
		if (!editingAtPath)
			super.scrollPathToVisible(path);
	}

	@Override
	public void removeSelectionRow(int row)
	{
		// Removing a row from the selection toggles its check box instead.
		if (!checkBoxesShown)
			return;

		// Assumes the row exists; an invalid row gives a null path here.
		Object lastPathComponent = getPathForRow(row).getLastPathComponent();
		if (lastPathComponent instanceof ItemNode)
		{
			ItemNode node = (ItemNode) lastPathComponent;
			// Deselecting a row toggles its check box instead, so the row selection itself is
			// never removed.
			node.setSelected(!node.isSelected(), recursive);
		}
	}

/*
 ******************************************************************************
 * Implementation
 ******************************************************************************
 */

	/**
	 * Dispatching mouse events. Reacting on double-click and mouse press.
	 */
	private class MouseHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent event)
		{
			// On double click toggle expansion if clicked on the toggle area.
			if (event.getClickCount() == 2)
			{
				TreePath path = getPathForLocation(event.getX(), event.getY());
				// A null path is caught inside isOnToggleArea, so the expand or collapse calls
				// only get a real path.
				if (isOnToggleArea(event))
					if (isExpanded(path))
						collapsePath(path);
					else
						expandPath(path);
			}
		}

		@Override
		public void mousePressed(MouseEvent event)
		{
			// On mouse down stop editing and select the pressed row.
			TreePath path = getPathForLocation(event.getX(), event.getY());
			// Only presses on the label part select the row; clicks on the check box are left to
			// the editor.
			if (isEnabled() && isOnToggleArea(event))
			{
				stopEditing();
				setSelectionPath(path);
			}
		}

		/**
		 * Check if event location is over toggle cell.
		 * 
		 * @param event
		 *            mouse event.
		 * @return true if cell is toggle cell.
		 */
		private boolean isOnToggleArea(MouseEvent event)
		{
			// If mouse is not over any tree item - no action is done.
			TreePath path = getPathForLocation(event.getX(), event.getY());
			if (path == null)
				return false;

			// Verify if event is in tree area and outside the check-box itself.
			int row = getRowForLocation(event.getX(), event.getY());
			Rectangle bound = getRowBounds(row);
			Point point = event.getPoint();
			// Turns the point into row coordinates, so x is measured from the row's left edge.
			point.translate(-bound.x, -bound.y);
			// With check boxes hidden, any point right of the row's left edge counts as the label.
			return isCheckBoxesShown(CheckTree.this) ? getRenderer(CheckTree.this).isOnLabel(point) : point.x > 0;
		}
	}

	public class EditorFocusListener implements CellEditorListener
	{
		final CheckTree tree;

		public EditorFocusListener()
		{
			tree = CheckTree.this;
		}

		public void editingCanceled(ChangeEvent e)
		{
			// Set focus back on tree.
			tree.requestFocus();
		}

		public void editingStopped(ChangeEvent e)
		{
		}
	}

	static boolean isCheckBoxesShown(CheckTree tree)
	{
		return tree.checkBoxesShown;
	}

	static ItemCellRenderer getRenderer(CheckTree tree)
	{
		return tree.renderer;
	}
}
