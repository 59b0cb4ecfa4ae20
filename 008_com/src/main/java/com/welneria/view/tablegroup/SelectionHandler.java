/*
 * Handles pointer presses on the current table group node: a press on a row or column highlights
 * it, and a press on the table's background selects the node or clears existing highlights.
 * accepts and onPress both go through hitTest, which stores the hit row or column in hoverRow and
 * hoverColumn for onPress to read; the view and tableRealizer it checks against are inherited. A
 * press with the toggle modifier flips one item, while a plain press clears everything and
 * highlights just that item. In live mode each view pressed in is registered once, tracked in a
 * weak map, and selection change events then clear the highlights of unlocked table nodes.
 */
package com.welneria.view.tablegroup;

import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.diagram.GraphListener;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.HitInfo;
import com.welneria.obf.diagram.LabelChangeEvent;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.diagram.PointerEvent;
import com.welneria.obf.diagram.SelectionTool;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A selection handler which lets rows and columns of table group nodes be
 * highlighted directly.
 * <P>
 * The mode is either {@link #MODE_DEFERRED} (the default) or
 * {@link #MODE_LIVE}. In live mode the handler also registers itself as
 * listener of the graph views it works on.
 */
public class SelectionHandler extends SelectionBase
implements GraphListener
{
	public static final byte MODE_DEFERRED = 1;
	public static final byte MODE_LIVE = 2;

	/**
	 * Set by hitTest and read by onPress; at most one of the two is non-null after a hit test.
	 */
	private TableGroupNodeRealizer.Row2 hoverRow;
	private TableGroupNodeRealizer.Column hoverColumn;

	private byte mode = MODE_DEFERRED;
	private boolean selectOnBackground = true;
	private boolean toggleAll;
	private boolean useLabels = true;

	/**
	 * Views this handler was added to as listener; weak keys let a view be collected without
	 * unregistering, and the values are unused.
	 */
	private final WeakHashMap /* <GraphView,null> */ registeredViews =
		new WeakHashMap();

	/**
	 * Tests if the specified coordinates hit a row, a column or the background
	 * of the current table and remembers the hit row or column.
	 */
	public boolean hitTest(final double x, final double y)
	{
		// Cleared first so a miss never leaves a stale row or column for onPress.
		hoverRow = null;
		hoverColumn = null;
		if (this.view != null)
		{
			final HitInfo hi = new HitInfo(this.view, x, y, true);
			final Node2 node = findNodeAt(hi);
			if (node != null)
			{
				final GraphView view = this.view.getModel();
				// Only hits on the node of the current table realizer count; any other node
				// returns false.
				if (view != null && realizerOf(view, node) == this.tableRealizer)
				{
					final TableGroupNodeRealizer.Row2 row =
						this.tableRealizer.getTable().getRowAt(x, y);
					// Rows are tried before columns, so where both cover the point the row wins.
					if (row != null && hitsRow(row, x, y))
					{
						this.hoverRow = row;
						return true;
					}
					else
					{
						final TableGroupNodeRealizer.Column column =
							this.tableRealizer.getTable().getColumnAt(x, y);
						if (column != null && hitsColumn(column, x, y))
						{
							this.hoverColumn = column;
							return true;
						}
						else if (row == null && column == null)
						{
							// background hit
							if (hasNoHighlights())
							{
								// With nothing highlighted, a background press is taken unless the
								// realizer is locked.
								return !tableRealizer.isLocked();
							}
							else
							{
								return isSelectOnBackground();
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean hasNoHighlights()
	{
		return tableRealizer.getTable().getHighlightedColumns().isEmpty()
			&& tableRealizer.getTable().getHighlightedRows().isEmpty();
	}

	protected boolean hitsColumn(final TableGroupNodeRealizer.Column n,
			final double x, final double y)
	{
		return hitColumn(n, x, y, isUseLabels());
	}

	protected boolean hitsRow(final TableGroupNodeRealizer.Row2 o,
			final double x, final double y)
	{
		return hitRow(o, x, y, isUseLabels());
	}

	protected boolean isToggleModifier(final PointerEvent ma)
	{
		// Toggle presses are those with bit 0x40 set in the event's modifier mask; overriding
		// changes which presses toggle.
		return (ma.getModifiers() & 0x40) != 0;
	}

	public void graphChanged(final LabelChangeEvent a)
	{
		final Object payload = a.getPayload();
		// Only selection events in live mode matter; the payload is then cast to a node.
		if (a.isSelectionPayload() && isLive())
		{
			final NodeRealizer realizer = realizerOf(a.getGraph(), (Node2) payload);
			if (realizer instanceof TableGroupNodeRealizer
					&& !realizer.isLocked())
			{
				unhighlightAll((TableGroupNodeRealizer) realizer);
			}
		}
	}

	/**
	 * Gets the selection mode.
	 */
	public byte getMode()
	{
		return this.mode;
	}

	/**
	 * Sets the selection mode.
	 */
	public void setMode(final byte mode)
	{
		// Any value other than the two mode constants is rejected and the mode stays unchanged.
		switch (mode)
		{
		case MODE_DEFERRED:
		case MODE_LIVE:
			this.mode = mode;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Gets whether a click on the background of a table with highlighted rows
	 * or columns is handled and clears those highlights.
	 */
	public boolean isSelectOnBackground()
	{
		return this.selectOnBackground;
	}

	/**
	 * Sets whether a click on the background of a table with highlighted rows
	 * or columns is handled and clears those highlights.
	 */
	public void setSelectOnBackground(final boolean selectOnBackground)
	{
		this.selectOnBackground = selectOnBackground;
	}

	/**
	 * Gets the flag indicating that a toggle click always toggles the item,
	 * even when items of the other kind are highlighted.
	 */
	public boolean isToggleAll()
	{
		return toggleAll;
	}

	/**
	 * Sets whether a toggle click always toggles the item, even when items of
	 * the other kind are highlighted.
	 */
	public void setToggleAll(final boolean boolValue)
	{
		this.toggleAll = boolValue;
	}

	/**
	 * Gets the flag passed on to the row and column hit tests.
	 */
	public boolean isUseLabels()
	{
		return useLabels;
	}

	/**
	 * Sets the flag passed on to the row and column hit tests.
	 */
	public void setUseLabels(final boolean disableLabels)
	{
		this.useLabels = disableLabels;
	}

	/**
	 * Goes through the protected setters so subclass overrides see each cleared item; columns are
	 * cleared before rows.
	 */
	private void unhighlightAll(final TableGroupNodeRealizer realizer)
	{
		for (final Iterator it =
			realizer.getTable().getHighlightedColumns().iterator(); it.hasNext();)
		{
			final TableGroupNodeRealizer.Column c =
				(TableGroupNodeRealizer.Column) it.next();
			setColumnHighlighted(c, false);
		}
		for (final Iterator it =
			realizer.getTable().getHighlightedRows().iterator(); it.hasNext();)
		{
			final TableGroupNodeRealizer.Row2 r =
				(TableGroupNodeRealizer.Row2) it.next();
			setRowHighlighted(r, false);
		}
	}

	public boolean accepts(final PointerEvent ma)
	{
		return isHitEvent(ma);
	}

	private boolean isHitEvent(final PointerEvent ma)
	{
		return isValidEvent(ma)
		&& hitTest(ma.getX(), ma.getY());
	}

	public void onPress(final PointerEvent ma)
	{
		// hitTest runs again here, refreshing hoverRow and hoverColumn for this press.
		if (isHitEvent(ma))
		{
			final GraphView view = this.view.getModel();
			if (tableRealizer != null)
			{
				// Registration happens at most once per view, checked through the weak map, and
				// only while in live mode.
				if (isLive() && !registeredViews.containsKey(view))
				{
					view.addGraphListener(this);
					registeredViews.put(view, null);
				}
				if (hoverRow != null)
				{
					toggleRow(view, hoverRow, isToggleModifier(ma));
				}
				else if (hoverColumn != null)
				{
					toggleColumn(view, hoverColumn, isToggleModifier(ma));
				}
				else
				{
					updateTableSelection(view, tableRealizer.getTable(),
							isToggleModifier(ma));
				}
			}
			view.updateInteractions();
		}
		// Called whether or not the press was a hit.
		endPress();
	}

	protected void toggleRow(final GraphView view, final TableGroupNodeRealizer.Row2 row,
			final boolean isToggleModifier)
	{
		toggleSelection(view, new NodeSelection(row), isToggleModifier);
	}

	protected void toggleColumn(final GraphView view, final TableGroupNodeRealizer.Column column,
			final boolean isToggleModifier)
	{
		toggleSelection(view, new EdgeSelection(column), isToggleModifier);
	}

	private void toggleSelection(final GraphView view, final SelectionTarget target,
			final boolean inGroup)
	{
		// Example: with a column highlighted and toggleAll off, a toggle press on a row changes
		// nothing, so toggle presses do not mix rows and columns.
		final TableGroupNodeRealizer realizer = target.getRealizer();
		if (inGroup)
		{
			if (isToggleAll() || target.isOtherEmpty())
			{
				target.setSelected(!target.isSelected());
			}
		}
		else
		{
			// A plain press clears every highlight of the table and the graph selection before
			// highlighting the one item.
			unhighlightAll(realizer);
			view.unselectAll();
			target.setSelected(true);
		}

		// In live mode the owning node is marked too, unless its realizer is locked.
		if (isLive() && !realizer.isLocked())
		{
			markRealizer(realizer, true);
		}
	}

	protected void updateTableSelection(final GraphView view,
			final TableGroupNodeRealizer.Table table, final boolean isToggleModifier)
	{
		// Background press: with no highlights it marks the table node, on a toggle press only
		// when hasSelection holds; with highlights it only clears them, and only when
		// selectOnBackground is on.
		if (hasNoHighlights())
		{
			if (isToggleModifier)
			{
				if (hasSelection(view))
				{
					markRealizer(table.getRealizer(), true);
				}
			}
			else
			{
				view.unselectAll();
				markRealizer(table.getRealizer(), true);
			}
		}
		else if (isSelectOnBackground())
		{
			unhighlightAll(table.getRealizer());
		}
	}

	private boolean hasSelection(final GraphView view)
	{
		return view.canRemove()
			|| view.getSelectedNodes().isEmpty()
			|| view.getSelectedLabels().isEmpty();
	}

	/**
	 * With b true, a realizer without a node is locked instead, while one with a node has that
	 * node's subtree marked through SelectionTool; b false unlocks.
	 */
	protected void markRealizer(final TableGroupNodeRealizer realizer, final boolean b)
	{
		if (b)
		{
			final Node2 node = realizer.getNode();
			if (node == null)
			{
				realizer.setLocked(true);
			}
			else
			{
				SelectionTool.markNodeSubtree((GraphView) node.getGraph(), node);
			}

		}
		else
		{
			realizer.setLocked(false);
		}

	}

	protected void setColumnHighlighted(final TableGroupNodeRealizer.Column n,
			final boolean highlight)
	{
		n.setHighlighted(highlight);
	}

	protected void setRowHighlighted(final TableGroupNodeRealizer.Row2 o,
			final boolean highlight)
	{
		o.setHighlighted(highlight);
	}

	private boolean isLive()
	{
		return MODE_LIVE == getMode();
	}

	/**
	 * Lets toggleSelection treat a row and a column the same way.
	 */
	private interface SelectionTarget
	{
		boolean isSelected();
		void setSelected(boolean set);
		boolean isOtherEmpty();
		TableGroupNodeRealizer getRealizer();
	}

	private final class NodeSelection
	implements SelectionTarget
{
		private final TableGroupNodeRealizer.Row2 row;

		NodeSelection(final TableGroupNodeRealizer.Row2 o)
		{
			this.row = o;
		}

		public boolean isSelected()
		{
			return this.row.isHighlighted();
		}

		public void setSelected(final boolean set)
		{
			setRowHighlighted(this.row, set);
		}

		public boolean isOtherEmpty()
		{
			// Checks the handler's current table, not the row's own.
			return tableRealizer.getTable().getHighlightedColumns().isEmpty();
		}

		public TableGroupNodeRealizer getRealizer()
		{
			// Climbs past enclosing rows to the table; null when the chain ends in something else.
			TableGroupNodeRealizer.RowContainer m = this.row.getParent();
			while (m instanceof TableGroupNodeRealizer.Row2)
			{
				m = ((TableGroupNodeRealizer.Row2) m).getParent();
			}
			if (m instanceof TableGroupNodeRealizer.Table)
			{
				return ((TableGroupNodeRealizer.Table) m).getRealizer();
			}
			return null;
		}
	}

	private final class EdgeSelection
	implements SelectionTarget
{
		private final TableGroupNodeRealizer.Column column;

		EdgeSelection(final TableGroupNodeRealizer.Column n)
		{
			this.column = n;
		}

		public boolean isSelected()
		{
			return this.column.isHighlighted();
		}

		public void setSelected(final boolean set)
		{
			setColumnHighlighted(this.column, set);
		}

		public boolean isOtherEmpty()
		{
			// Same rule as NodeSelection, with rows and columns swapped.
			return tableRealizer.getTable().getHighlightedRows().isEmpty();
		}

		public TableGroupNodeRealizer getRealizer()
		{
			TableGroupNodeRealizer.ColumnContainer r = this.column.getParent();
			while (r instanceof TableGroupNodeRealizer.Column)
			{
				r = ((TableGroupNodeRealizer.Column) r).getParent();
			}
			if (r instanceof TableGroupNodeRealizer.Table)
			{
				return ((TableGroupNodeRealizer.Table) r).getRealizer();
			}
			return null;
		}
	}
}
