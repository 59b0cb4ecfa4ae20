/*
 * A quick-search JTree whose rows carry check boxes drawn by a CheckCellRenderer, with single
 * selection only. A left press on a row's check area, the space key, or removeSelectionRow flips
 * that node's check state, cascading to descendants when toggleOnClick is set. The mouse handler
 * is inserted first among the mouse listeners so it can consume presses on the check area before
 * the tree's UI sees them. It also suspends the toggle click count while such clicks are in
 * progress.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ToggleTree extends QuickSearchJTree
{
	private CheckCellRenderer renderer;
	/**
	 * When true, a check change cascades to all descendants.
	 */
	private boolean toggleOnClick = false;
	/**
	 * False stops mouse and space-key toggling and hides the check boxes.
	 */
	private boolean clickEnabled = true;
	/**
	 * Also read by the renderer: when true, parent boxes show checked or indeterminate based on
	 * their descendants.
	 */
	private boolean toolTipEnabled = false;

	public ToggleTree(TreeModel model)
	{
		super(null);

		// createRenderer runs from this constructor before any subclass constructor body, so
		// overrides must not depend on their own fields. The model is set last.
		renderer = createRenderer();
		setCellRenderer(renderer);

		// Index 0 places this handler ahead of the UI's listeners, so a consumed press is ignored
		// by the tree UI.
		JideSwingUtilities.insertMouseListener(this, new MouseHandler(), 0);

		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setShowsRootHandles(showsRootHandles());
		// The root is shown only when getSearchRenderer returns true.
		setRootVisible(getSearchRenderer());

		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				handleKey(e);
			}
		});

		ToolTipManager.sharedInstance().registerComponent(this);

		setModel(model);
	}

	protected CheckCellRenderer getRenderer()
	{
		return renderer;
	}

	protected void handleKey(KeyEvent e)
	{
		boolean space = e.getKeyCode() == KeyEvent.VK_SPACE;
		if (space && clickEnabled)
			selectPath(getSelectionPath());
	}

	private void selectPath(TreePath path)
	{
		// A path count above 1 skips the root. The node flips to the opposite of its current
		// state.
		if (path != null && path.getPathCount() > 1)
		{
			CheckNode n = (CheckNode) path.getLastPathComponent();
			if (n.hasCheckBox())
				n.setChecked(n.isUnchecked(), toggleOnClick);
		}
	}

	protected boolean getSearchRenderer()
	{
		return true;
	}

	protected boolean showsRootHandles()
	{
		return true;
	}

	protected CheckCellRenderer createRenderer()
	{
		return new CheckCellRenderer(this);
	}

	public boolean isToggleOnClick()
	{
		return toggleOnClick;
	}

	public void setToggleOnClick(boolean b)
	{
		toggleOnClick = b;
	}

	public boolean isToolTipEnabled()
	{
		return toolTipEnabled;
	}

	public void setToolTipEnabled(boolean b)
	{
		toolTipEnabled = b;
	}

	public void setClickEnabled(boolean b)
	{
		clickEnabled = b;
		renderer.setCheckVisible(b);
	}

	@Override
	public void removeSelectionRow(int row)
	{
		if (!clickEnabled)
			return;

		Object node = getPathForRow(row).getLastPathComponent();

		if (node instanceof CheckNode)
		{
			CheckNode cn = (CheckNode) node;
			cn.setChecked(!cn.isChecked(), toggleOnClick);
		}
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		String s = null;

		if (event != null)
		{
			Point p = getCellPoint(event);

			if (p != null)
				s = renderer.getToolTipText(p);
		}

		return (s);
	}	
	
	/**
	 * Converts the event point to renderer coordinates and lays the renderer out for the row's
	 * node, so getToolTipText can hit-test its parts. For example, a point at (50, 40) on a row
	 * whose bounds start at (20, 32) becomes (30, 8).
	 */
	private Point getCellPoint(MouseEvent event)
	{
		TreePath path = getPathForLocation(event.getX(), event.getY());
		if (path == null)
			return null;
		Rectangle bounds = getRowBounds(getRowForLocation(event.getX(), event.getY()));
		
		Point p = event.getPoint();
		p.translate(-bounds.x, -bounds.y);
		renderer.getTreeCellRendererComponent(this, path.getLastPathComponent(), false, false, true, 0, false);
		renderer.setSize(renderer.getPreferredSize());
		renderer.doLayout();

		return p;
	}

	public CheckNode findNode(CheckNode node)
	{
		// The post-order walk visits children before parents and returns the first node holding
		// the same item, or null if none does.
		Enumeration e = ((DefaultMutableTreeNode) getModel().getRoot()).depthFirstEnumeration();

		while (e.hasMoreElements())
		{
			TreeNode n = (TreeNode) e.nextElement();

			if (n instanceof CheckNode)
			{
				CheckNode cn = (CheckNode) n;

				if (cn.isSameItem(node))
					return (cn);
			}
		}

		return (null);
	}

	private class MouseHandler extends MouseAdapter
	{
		/**
		 * The toggle click count saved before it is set to -1 for a check-area click. -1 means
		 * nothing has been saved yet.
		 */
		private int savedToggleClicks = -1;

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (e.isConsumed())
				return;

			getClickPath(e);
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// A press on the check area flips the check, requests focus for the tree and is
			// consumed.
			if (!e.isConsumed() && clickEnabled)
			{
				TreePath path = getClickPath(e);

				if (path != null)
				{
					selectPath(path);

					Object source = e.getSource();

					if (source instanceof JTree)
					{
						JTree t = (JTree) source;

						if (!t.hasFocus() && t.isFocusable() && t.isRequestFocusEnabled())
							t.requestFocusInWindow();
					}

					e.consume();
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (e.isConsumed())
				return;

			if (getClickPath(e) != null)
				e.consume();

			// Restores the saved count on each release once a value has been saved. The saved
			// value is kept afterwards.
			if (savedToggleClicks != -1)
			{
				setToggleClickCount(savedToggleClicks);
			}
		}

		private TreePath getClickPath(MouseEvent e)
		{
			TreePath path = findClickedPath(e);

			if (path != null)
			{
				int clicks = getToggleClickCount();
				
				// -1 matches no click count, so repeated clicks on the box do not expand or
				// collapse the row.
				if (clicks != -1)
				{
					savedToggleClicks = clicks;
					setToggleClickCount(-1);
				}
			}

			return (path);
		}

		private TreePath findClickedPath(MouseEvent e)
		{
			if ((!SwingUtilities.isLeftMouseButton(e)) || clickEnabled == false)
			{
				return null;
			}
			else
			{
				TreePath path = getPathForLocation(e.getX(), e.getY());

				if (path == null)
					return null;

				if (isOnToggle(e, path))
					return (path);
				else
					return (null);
			}
		}

		private boolean isOnToggle(MouseEvent e, TreePath path)
		{
			Rectangle bounds = getPathBounds(path);

			if (bounds == null)
				return (false);

			// The check area is the first CHECK_WIDTH pixels of the row bounds on the leading
			// side: the left edge in left-to-right orientation, and the right edge otherwise.
			if (getComponentOrientation().isLeftToRight())
				return e.getX() < bounds.x + ThemeColors.CHECK_WIDTH;
			else
				return e.getX() > ((bounds.x + bounds.width) - ThemeColors.CHECK_WIDTH);
		}
	}
}
