/*
 * Shows the full rendering of a list cell in a floating overlay when the cell under the pointer is
 * cut off by the visible area. Mouse moves record the pointer's screen position and the hovered
 * index. updateSize then measures the renderer's preferred size and stores in padding how many
 * pixels spill past each side of the visible rect. If that spill counts for the chosen direction,
 * a one-shot timer shows the overlay at the cell's origin. Moving or resizing the list re-runs the
 * check from the stored screen point, and mouse events coming back from the overlay are shifted
 * into list coordinates and redispatched to the list.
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
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class HoverList extends JList implements HoverSupport
{
	private boolean hoverEnabled = true;
	private int direction = BOTH;
	/**
	 * Last pointer position in screen coordinates, kept so that a move or resize of the list can
	 * find the cell now under a pointer that stayed still; null once the pointer has left.
	 */
	private Point screenPoint;
	private Model overlay;
	private Timer hoverTimer;
	private Dimension cellSize;
	/**
	 * Index of the hovered cell, or -1 when the pointer is over no cell.
	 */
	private int hoverIndex = -1;
	/**
	 * Pixels of the hovered cell lying outside the visible rect on each side, rewritten by each
	 * updateSize call and passed to the overlay as margins.
	 */
	private Insets padding = new Insets(0, 0, 0, 0);

	public HoverList()
	{
		super();
		initListeners();
	}

	public HoverList(ListModel dataModel)
	{
		super(dataModel);
		initListeners();
	}

	public HoverList(Object[] listData)
	{
		super(listData);
		initListeners();
	}

	public HoverList(Vector listData)
	{
		super(listData);
		initListeners();
	}

	/**
	 * Every constructor calls this after the JList is built. The timer starts with a zero delay
	 * until setHoverDelay changes it, and it is one-shot, so each restart shows the overlay at
	 * most once.
	 */
	private void initListeners()
	{
		ListRendererHost host = new ListRendererHost(this);
		overlay = new Model(host);

		hoverTimer = new Timer(0, new ListTimerListener());
		hoverTimer.setRepeats(false);

		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent e)
			{
				// Stopping the timer cancels an overlay that has not appeared yet. Hover state is
				// cleared only if the exit point lies outside the visible rect; an exit reported
				// inside it keeps the current index and overlay.
				hoverTimer.stop();

				if (!getVisibleRect().contains(e.getPoint()))
				{
					hideOverlay();
					hoverIndex = -1;
					screenPoint = null;
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if (overlay != null && overlay.isShowing())
				{
					// A press hides the overlay at once; unlike hideOverlay, this requests no full
					// repaint of the list.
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
					SwingUtilities.convertPointToScreen(point, HoverList.this);
					screenPoint = point;

					int index = locationToIndex(e.getPoint());

					// Any change of cell, or no cell at all, drops the visible overlay and the
					// pending timer; staying on the same cell leaves both as they are.
					if (hoverIndex != index || index == -1)
					{
						hideOverlay();
						hoverTimer.stop();
					}

					// locationToIndex gives the nearest index even for points below the last cell,
					// which is why the next check is needed.
					ListModel model = getModel();

					// Strip out index if outside the bounds of the last cell
					if (index != -1 && model != null && index == model.getSize() - 1
							&& !getCellBounds(index, index).contains(e.getX(),e.getY()))
					{
						index = -1;
					}

					if (index == -1)
					{
						hoverIndex = index;
					}
					else if (index != hoverIndex)
					{
						hoverIndex = index;
						updateSize();

						// The timer restarts only on entering a new cell, and only if that cell
						// spills out in the chosen direction. For example, with BOTH and
						// padding.right 50, the overlay appears after the delay.
						if (exceedsInsets(padding, direction))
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
					SwingUtilities.convertPointToScreen(point, HoverList.this);
					screenPoint = point;
				}
			}
		});

		// Forward mousewheel events to the parent
		addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				// Each wheel event is dispatched again to the parent component, so the container
				// around the list handles the scrolling.
				Component c = getParent();
				c.dispatchEvent(e);
			}
		});

		// Hide overlay when WE become invisible
		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				// Acts only when this list itself has stopped showing, so the overlay does not
				// stay up over a hidden list.
				if (hoverEnabled && e.getChanged() == HoverList.this && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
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
				// A move or resize changes which cell lies under a still pointer, for example when
				// a viewport scrolls the list. The stored screen point is converted back to list
				// coordinates and checked again.
				if (hoverEnabled && screenPoint != null)
				{
					Point point = new Point(screenPoint);
					SwingUtilities.convertPointFromScreen(point, HoverList.this);
					updateHover(point.x, point.y);
				}
			}

			public void componentMoved(ComponentEvent e)
			{
				if (hoverEnabled && screenPoint != null)
				{
					Point point = new Point(screenPoint);
					SwingUtilities.convertPointFromScreen(point, HoverList.this);
					updateHover(point.x, point.y);
				}
			}
		});
	}

	/**
	 * Disabling hides the overlay directly. Enabling shows nothing until the next mouse move,
	 * because no hover state is recomputed here.
	 */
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

	/**
	 * exceedsInsets compares this by equality: HORIZONTAL and VERTICAL have their own rules, and
	 * any other value, including BOTH, counts overflow on every side.
	 */
	public void setHoverDirection(int direction)
	{
		this.direction = direction;
	}

	public void setHoverDelay(int milliseconds)
	{
		hoverTimer.setDelay(milliseconds);
	}

	public Component getRendererComponent()
	{
		if (hoverIndex == -1)
		{
			return null;
		}

		// The model may have shrunk since the index was recorded; an index past its end hides the
		// overlay and yields null.
		if (hoverIndex >= getModel().getSize())
		{
			hideOverlay();
			return null;
		}

		// The renderer gets the same value, selection and focus state the list would paint for
		// this cell, so the overlay matches the cell.
		Object value = getModel().getElementAt(hoverIndex);
		boolean isSelected = getSelectionModel().isSelectedIndex(hoverIndex);
		boolean cellHasFocus = isFocusOwner() && (hoverIndex == getLeadSelectionIndex());
		return getCellRenderer().getListCellRendererComponent(
				HoverList.this, value, hoverIndex, isSelected, cellHasFocus);
	}

	/**
	 * Replays on the list the mouse events that the overlay host passes back. translateEvent
	 * changes the event in place before filtering, so the caller's event keeps the shifted point
	 * and the new source.
	 */
	void forwardMouseEvent(MouseEvent e)
	{
		if (e.getComponent() == this)
		{
			// Prevent recursions
			return;
		}

		// Coordinates wrt component at hoverIndex:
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
	 * Adds the hovered cell's origin to the event point, turning a cell-relative point into list
	 * coordinates; for example, origin (0, 40) and point (5, 3) give (5, 43). With no hovered
	 * cell, only the source changes.
	 */
	private void translateEvent(MouseEvent e)
	{
		if (hoverIndex != -1)
		{
			Point location = getCellBounds(hoverIndex, hoverIndex).getLocation();
			e.translatePoint(location.x, location.y);
		}

		e.setSource(this);
	}

	private void hideOverlay()
	{
		if (overlay != null && overlay.isShowing())
		{
			overlay.hide();
			// Marking the whole list dirty repaints the area the overlay covered.
			RepaintManager.currentManager(this).markCompletelyDirty(this);
		}
	}

	/**
	 * Repeats the hover check for a point in list coordinates after the list moves or resizes.
	 * Unlike mouseMoved, it also acts when the cell is unchanged, because the cell's clipping may
	 * have changed.
	 */
	private void updateHover(int x, int y)
	{
		int index = locationToIndex(new Point(x, y));

		if (index == -1)
		{
			hideOverlay();
			hoverTimer.stop();
		}
		else
		{
			ListModel model = getModel();

			if (model != null && index == model.getSize() - 1 && !getCellBounds(index, index).contains(x, y))
			{
				index = -1;
			}
		}

		hoverIndex = index;

		if (index != -1)
		{
			updateSize();

			if (exceedsInsets(padding, direction))
			{
				if (overlay.isShowing())
				{
					// The cell may have changed; show the overlay again
					hideOverlay();
					showOverlay();
				}
				else if (!hoverTimer.isRunning())
				{
					// A pending timer keeps running rather than restarting, so a series of moves
					// does not put off the overlay.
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

	/**
	 * Places the overlay at the hovered cell's origin with cellSize as its size, passing padding
	 * as margins in top, left, bottom, right order. borderInsets is all zeros, so x and y equal
	 * the cell origin.
	 */
	private void showOverlay()
	{
		if (hoverEnabled)
		{
			overlay.setMargins(padding.top, padding.left, padding.bottom, padding.right);

			Insets borderInsets = new Insets(0,0,0,0);

			Point location = getCellBounds(hoverIndex, hoverIndex).getLocation();

			int x = location.x - borderInsets.left;
			int y = location.y - borderInsets.top;

			overlay.show(x, y, cellSize.width, cellSize.height);
		}
	}

	/**
	 * Measures the hovered cell against the visible rect. A cell starting at or left of the
	 * visible left edge is widened to reach the visible right edge. Example: visible x 30 and
	 * width 100, cell at x 0 with preferred width 150 give width max(150, 130) = 150, padding.left
	 * 30 and padding.right 0 - 30 + 150 - 100 = 20. A null renderer returns early and keeps the
	 * last cellSize and padding.
	 */
	private void updateSize()
	{
		Rectangle bounds = getVisibleRect();
		Point location = getCellBounds(hoverIndex, hoverIndex).getLocation();

		Component render = getRendererComponent();

		if (render == null)
		{
			return;
		}

		// Invalidating first makes the preferred size reflect the value just set on the renderer.
		render.invalidate();
		cellSize = render.getPreferredSize();

		if (location.x <= bounds.x)
		{
			cellSize.width = Math.max(cellSize.width, (bounds.x - location.x) + bounds.width);
		}

		padding.left = Math.max(0, bounds.x - location.x);
		padding.right = Math.max(0, (location.x - bounds.x) + cellSize.width - bounds.width);

		padding.top = Math.max(0, bounds.y - location.y);
		padding.bottom = Math.max(0, (location.y - bounds.y) + cellSize.height - bounds.height);
	}

	public void updateUI()
	{
		super.updateUI();

		// overlay is still null when the JList constructor calls updateUI, before initListeners
		// runs.
		if (overlay != null)
		{
			overlay.repaintPanels();
		}
	}

	/**
	 * HORIZONTAL needs left or right overflow with none above or below, so padding.right 50 passes
	 * but adding top 5 fails. VERTICAL needs top or bottom overflow, and any other direction
	 * accepts overflow on any side.
	 */
	private static boolean exceedsInsets(Insets insets, int direction)
	{
		if (direction == HORIZONTAL)
		{
			return ((insets.left > 0 || insets.right > 0) && insets.top == 0 && insets.bottom == 0);
		}
		else if (direction == HoverSupport.VERTICAL)
		{
			return (insets.top > 0 || insets.bottom > 0);
		}
		else
		{
			return (insets.left > 0 || insets.right > 0 || insets.top > 0 || insets.bottom > 0);
		}
	}

	/**
	 * Gives the overlay the hovered renderer, sends its mouse events back to the list, and hands
	 * over the list as its table component.
	 */
	class ListRendererHost implements HoverHost
	{
		private HoverList list;

		public ListRendererHost(HoverList list)
		{
			this.list = list;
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

	private class ListTimerListener implements ActionListener
	{
		/**
		 * Hiding before showing lets the overlay take the current hoverIndex, cellSize and padding
		 * when the delay ends.
		 */
		public void actionPerformed(ActionEvent e)
		{
			hideOverlay();
			showOverlay();
		}
	}
}
