/*
 * Shows the full rendering of a tree row in a floating overlay when the row under the pointer is
 * cut off by the visible area. Mouse moves record the pointer's screen position and the hovered
 * row. updateSize measures the renderer's preferred width against the row bounds and stores in
 * padding how far the row spills past each side of the visible rect. If that spill counts for the
 * chosen direction, a one-shot timer shows the overlay over the row. Moving or resizing the tree
 * re-runs the check from the stored screen point, and mouse events coming back from the overlay
 * are shifted into tree coordinates and redispatched to the tree.
 */
package com.gallemex;

import com.welneria.framework.gui.hover.ForwardedMouseEvent;
import com.welneria.framework.gui.hover.ForwardedMouseWheelEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HoverTree extends JTree implements HoverSupport
{
	private boolean hoverEnabled = true;
	private int direction = BOTH;
	/**
	 * Last pointer position in screen coordinates, used to recompute the hovered row after a move
	 * or resize; null once the pointer has left or the tree stops showing.
	 */
	private Point screenPoint;
	/**
	 * Row under the pointer, or -1 when the pointer is over no row.
	 */
	private int hoverRow = -1;
	private Model overlay;
	private Timer hoverTimer;
	private Dimension cellSize;
	private Insets padding = new Insets(0, 0, 0, 0);

	public HoverTree()
	{
		super();
		initListeners();
	}

	public HoverTree(TreeModel newModel)
	{
		super(newModel);
		initListeners();
	}

	public HoverTree(TreeNode root)
	{
		super(root);
		initListeners();
	}

	public HoverTree(TreeNode root, boolean asksAllowsChildren)
	{
		super(root, asksAllowsChildren);
		initListeners();
	}

	public HoverTree(Hashtable value)
	{
		super(value);
		initListeners();
	}

	public HoverTree(Object[] value)
	{
		super(value);
		initListeners();
	}

	public HoverTree(Vector value)
	{
		super(value);
		initListeners();
	}

	/**
	 * Every constructor calls this after the JTree is built. The timer has a zero delay until
	 * setHoverDelay changes it and fires once per restart.
	 */
	private void initListeners()
	{
		TreeRendererHost host = new TreeRendererHost(this);
		overlay = new Model(host);

		hoverTimer = new Timer(0, new TreeTimerListener());
		hoverTimer.setRepeats(false);

		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent e)
			{
				// Unlike the list, the tree ignores exits entirely while hover is disabled.
				if (hoverEnabled)
				{
					hoverTimer.stop();

					if (!getVisibleRect().contains(e.getPoint()))
					{
						hideOverlay();
						hoverRow = -1;
						screenPoint = null;
					}
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if (hoverEnabled && overlay != null && overlay.isShowing())
				{
					overlay.hide();
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				if (hoverEnabled)
				{
					Point point = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(point, HoverTree.this);
					screenPoint = point;

					// getRowForLocation gives -1 for points outside every row, so no separate
					// check on the last row is needed.
					int row = getRowForLocation(e.getX(), e.getY());

					// Changing rows, or leaving all rows, drops the overlay and any pending timer.
					if (hoverRow != row || row == -1)
					{
						hideOverlay();
						hoverTimer.stop();
					}

					if (row == -1)
					{
						hoverRow = row;
					}
					else if (row != hoverRow)
					{
						hoverRow = row;
						updateSize();

						// The timer restarts only on entering a new row whose overflow counts for
						// the chosen direction.
						if (exceedsInsets(padding, hoverRow, direction))
						{
							hoverTimer.restart();
						}
					}
				}
			}

			public void mouseDragged(MouseEvent e)
			{
				if (hoverEnabled)
				{
					Point point = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(point, HoverTree.this);
					screenPoint = point;
				}
			}
		});

		// Hide overlay when WE become invisible
		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				if (hoverEnabled && e.getChanged() == HoverTree.this && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					if (!isShowing())
					{
						hoverTimer.stop();
						hideOverlay();
						screenPoint = null;
					}
				}
			}
		});

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				if (hoverEnabled)
				{
					// With no stored pointer position, no row can be recomputed, so the overlay is
					// simply hidden.
					if (screenPoint == null)
					{
						hideOverlay();
					}
					else
					{
						Point point = new Point(screenPoint);
						SwingUtilities.convertPointFromScreen(point, HoverTree.this);
						updateHover(point.x, point.y);
					}
				}
			}

			public void componentMoved(ComponentEvent e)
			{
				if (hoverEnabled)
				{
					if (screenPoint == null)
					{
						hideOverlay();
					}
					else
					{
						Point point = new Point(screenPoint);
						SwingUtilities.convertPointFromScreen(point, HoverTree.this);
						updateHover(point.x, point.y);
					}
				}
			}
		});
	}

	public void setHoverEnabled(boolean enabled)
	{
		hoverEnabled = enabled;

		if (!hoverEnabled)
		{
			overlay.hide();
		}
	}

	public boolean isHoverEnabled()
	{
		return hoverEnabled;
	}

	public int getHoverDirection()
	{
		return direction;
	}

	public void setHoverDirection(int direction)
	{
		this.direction = direction;
	}

	public void setHoverDelay(int milliseconds)
	{
		hoverTimer.setDelay(milliseconds);
	}

	Component getRendererComponent()
	{
		TreePath path = getPathForRow(hoverRow);

		// No renderer is made for a missing row, including hoverRow -1, or for the row being
		// edited, so the overlay does not cover an editor.
		if (path == null ||
		    path.equals(getEditingPath()))
		{
			return null;
		}

		Object lastPathComponent = path.getLastPathComponent();
		// Nodes that are not TreeNode instances are rendered as leaves.
		boolean isLeaf = (lastPathComponent instanceof TreeNode) ? ((TreeNode) lastPathComponent).isLeaf() : true;
		boolean selected = isPathSelected(path);
		boolean expanded = isExpanded(path);
		// Focus, selection and expansion state match what the tree would paint for this row.
		boolean cellHasFocus = hasFocus() && (hoverRow == getLeadSelectionRow());
		return getCellRenderer().getTreeCellRendererComponent(HoverTree.this, lastPathComponent, selected, expanded, isLeaf, hoverRow, cellHasFocus);
	}

	void forwardMouseEvent(MouseEvent e)
	{
		if (e.getComponent() == this)
		{
			// Prevent recursions
			return;
		}

		// Coordinates wrt component at hoverRow:
		translateEvent(e);

		if (e.getID() == MouseEvent.MOUSE_ENTERED)
		{
			// Enter events are not forwarded
			return;
		}
		if (e.getID() == MouseEvent.MOUSE_EXITED && getVisibleRect().contains(e.getPoint()))
		{
			// Exits that stay inside the visible rect are not forwarded
			return;
		}
		if (e.getID() == MouseEvent.MOUSE_MOVED && !getVisibleRect().contains(e.getPoint()))
		{
			// A move outside the visible rect is turned into an exit
			e = new MouseEvent(e.getComponent(),
					MouseEvent.MOUSE_EXITED,
					e.getWhen(),
					e.getModifiers(),
					e.getX(),
					e.getY(),
					e.getClickCount(),
					false);
		}

		if (e instanceof MouseWheelEvent)
		{
			dispatchEvent(new ForwardedMouseWheelEvent((MouseWheelEvent) e, this));
		}
		else
		{
			dispatchEvent(new ForwardedMouseEvent(e, this));
		}
	}

	/**
	 * Adds the hovered row's origin to the event point; for example, a row at (20, 60) turns (4,
	 * 2) into (24, 62). With no hovered row, only the source changes.
	 */
	private void translateEvent(MouseEvent e)
	{
		if (hoverRow != -1)
		{
			Point location = getPathBounds(getPathForRow(hoverRow)).getLocation();
			e.translatePoint(location.x, location.y);
		}

		e.setSource(this);
	}

	/**
	 * Hides the overlay only if it is showing; unlike the list, this requests no repaint.
	 */
	public void hideOverlay()
	{
		if (overlay != null && overlay.isShowing())
		{
			overlay.hide();
		}
	}

	/**
	 * Repeats the hover check for a point in tree coordinates after the tree moves or resizes. A
	 * showing overlay is rebuilt at once, and a pending timer is left running rather than
	 * restarted.
	 */
	private void updateHover(int x, int y)
	{
		int row = getRowForLocation(x, y);

		if (row == -1)
		{
			hideOverlay();
			hoverTimer.stop();
			hoverRow = row;
		}
		else
		{
			hoverRow = row;
			updateSize();

			if (exceedsInsets(padding, hoverRow, direction))
			{
				if (overlay.isShowing())
				{
					// The cell may have changed; show the overlay again
					hideOverlay();
					showOverlay();
				}
				else if (!hoverTimer.isRunning())
				{
					hoverTimer.restart();
				}
			}
			else if (overlay.isShowing())
			{
				// The cell fits now, so the overlay is not needed
				hideOverlay();
			}
		}
	}

	private void showOverlay()
	{
		overlay.setMargins(padding.top, padding.left, padding.bottom, padding.right);

		Insets borderInsets = new Insets(0,0,0,0);

		Rectangle bounds = getPathBounds(getPathForRow(hoverRow));
		Point location = bounds.getLocation();

		int x = location.x - borderInsets.left;
		int y;

		// Centres a shorter overlay in the row and otherwise aligns it with the row top. Example:
		// a row at y 40 with height 20 and a cell 16 high gives y = (20 - 16) / 2 + 40 = 42.
		if (cellSize.height < bounds.height)
		{
			y = ((bounds.height - cellSize.height) / 2) + location.y - borderInsets.top;
		}
		else
		{
			y = location.y - borderInsets.top;
		}

		overlay.show(x, y, cellSize.width, cellSize.height);
	}

	/**
	 * HORIZONTAL needs left or right overflow with none above or below, VERTICAL needs top or
	 * bottom overflow, and any other value accepts overflow on any side. Example: padding.left 12
	 * with HORIZONTAL passes; with bottom 3 as well, it fails.
	 */
	protected boolean exceedsInsets(Insets insets, int row, int direction)
	{
		if (direction == HORIZONTAL)
		{
			return ((insets.left > 0 || insets.right > 0) && insets.top == 0 && insets.bottom == 0);
		}
		else if (direction == VERTICAL)
		{
			return (insets.top > 0 || insets.bottom > 0);
		}
		else
		{
			return (insets.left > 0 || insets.right > 0 || insets.top > 0 || insets.bottom > 0);
		}
	}

	/**
	 * Measures the hovered row against the visible rect. A null renderer returns early and leaves
	 * cellSize and padding from the last call.
	 */
	private void updateSize()
	{
		Rectangle visibleRect = getVisibleRect();
		Rectangle pathBounds = getPathBounds(getPathForRow(hoverRow));
		Point cellLocation = pathBounds.getLocation();
		Component render = getRendererComponent();

		if (render == null)
		{
			return;
		}

		render.invalidate();
		// The height is the row's own height, not the renderer's, so vertical overflow comes only
		// from a partly scrolled-out row. Example: visible y 100 and a row at y 90 of height 20
		// give padding.top 10 and padding.bottom 0.
		cellSize = new Dimension(render.getPreferredSize().width, pathBounds.height); // Disregard height
		padding.left = Math.max(0, visibleRect.x - cellLocation.x);
		padding.right = Math.max(0, (cellLocation.x - visibleRect.x) + cellSize.width - visibleRect.width);
		padding.top = Math.max(0, visibleRect.y - cellLocation.y);
		padding.bottom = Math.max(0, (cellLocation.y - visibleRect.y) + cellSize.height - visibleRect.height);
	}

	public void updateUI()
	{
		super.updateUI();

		// overlay is still null when the JTree constructor calls updateUI, before initListeners
		// runs.
		if (overlay != null)
		{
			overlay.repaintPanels();
		}
	}

	class TreeRendererHost implements HoverHost
	{
		private HoverTree list;

		public TreeRendererHost(HoverTree tree)
		{
			list = tree;
		}

		public Component getPopupComponent()
		{
			return list.getRendererComponent();
		}

		public void dispatchMouseEvent(MouseEvent e)
		{
			list.forwardMouseEvent(e);
		}

		public JComponent getTable()
		{
			return list;
		}
	}

	private class TreeTimerListener implements ActionListener
	{
		/**
		 * Hiding first makes the overlay show the current hoverRow, cellSize and padding when the
		 * delay ends.
		 */
		public void actionPerformed(ActionEvent e)
		{
			hideOverlay();
			showOverlay();
		}
	}
}
