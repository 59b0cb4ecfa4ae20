/*
 * Keeps a filtered list of rows beside a chart and drives hover, press, click and context-menu
 * behaviour for those rows. Raw elements sit in allItems. rebuildSelection converts each one
 * through toModelItem and keeps those that pass the filter panel's wildcard matchers. It copies
 * them into selectedItems, which is the model of the OverlayList placed in the owner's scroll
 * panel. Mouse events reach the shared mouseHandler, which finds the row under the pointer through
 * runOnItemAt and updates that row's rollover, pressed and highlighted flags.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.util.WildcardMatcher;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.metrics2.Row2;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.StateFilterPanel;
import com.zendeno.settings.FilterEvent;
import com.zendeno.view.TimeBasedViewSettings;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class SelectableListPanel<F extends ProfilerWindow, T extends ListViewBase<F>, R extends Row2, S extends FilterItem>
	extends IntervalSelectionController
{
	private BookmarkListModel allItems = new BookmarkListModel(); // all items before the filter is applied
	private BookmarkListModel selectedItems = new BookmarkListModel(); // visible data, i.e. only items that pass the filter
	private StateFilterPanel<? extends S> filter;
	private OverlayList<R> list;
	private MouseAdapter mouseHandler;
	private ListDetailPanel<R> popupMenu;
	private JLabel label;
	private DefaultOverlayable overlay;
	/**
	 * The row that currently has rollover set, or null. hoverAt replaces it, and only clearHover
	 * resets it to null.
	 */
	private R hoveredItem;

	public SelectableListPanel(SectionPanel section)
	{
		super(section);
	}

	public abstract R toModelItem(Object o);

	protected abstract StateFilterPanel<? extends S> createFilter();

	protected abstract String itemText(R item);

	protected boolean passesFilter(R item)
	{
		return matchesFilter(item);
	}

	@Override
	public void resetView()
	{
		super.resetView();
		// Both models are emptied, so the list shows no rows until allItems is filled again and
		// the selection is rebuilt.
		allItems.removeAllElements();
		selectedItems.removeAllElements();
		getOwner().clearView();
		filter.refreshSilently();
	}

	/**
	 * Only hides the list's tooltip; the list's selected index is left as it is.
	 */
	public void clearListSelection()
	{
		list.hideTooltip();
	}

	/**
	 * Refreshes the visible model, refilters from allItems and then asks the owner to update, so
	 * the owner sees the rebuilt selection.
	 */
	public synchronized void refreshItems()
	{
		selectedItems.refresh();
		rebuildSelection();
		getOwner().updateView();
	}

	public BookmarkListModel getSelectedItems()
	{
		return selectedItems;
	}

	protected BookmarkListModel getAllItems()
	{
		return allItems;
	}

	protected StateFilterPanel<? extends S> getFilter()
	{
		return filter;
	}

	protected void rebuildSelection()
	{
		List<R> selection = new ArrayList<R>();
		int count = allItems.getSize();
		for (int idx = 0; idx < count; idx++)
		{
			R r = toModelItem(allItems.getElementAt(idx));
			if (passesFilter(r))
			{
				selection.add(r);
			}
		}

		// The comparison uses identity and order. The same rows in the same order leave
		// selectedItems untouched and skip the owner notification and the bounds update. For
		// example, filtered [a, b] against shown [a, b] changes nothing, while [b, a] or [a]
		// causes a full replace.
		boolean selectionChanged = selection.size() != selectedItems.size();
		if (!selectionChanged)
		{
			for (int idx = 0; idx < selection.size(); idx++)
			{
				if (selection.get(idx) != selectedItems.get(idx))
				{
					selectionChanged = true;
					break;
				}
			}
		}

		if (selectionChanged)
		{
			selectedItems.clear();
			for (R item : selection)
			{
				selectedItems.addElement(item);
			}
			selectedItems.refresh();
			getOwner().itemsChanged();
			list.updateBounds();
		}
		// The overlay hook runs on every rebuild, even when the rows did not change, and gets true
		// only if at least one row is visible.
		boolean hasSelection = selectedItems.size() > 0;
		updateOverlay(overlay, label, hasSelection);
	}

	protected void updateOverlay(DefaultOverlayable overlay, JLabel label, boolean hasSelection)
	{
	}

	/**
	 * Uses super.getChart because getChart is overridden below to call this method; calling the
	 * override here would recurse without end.
	 */
	public T getOwner()
	{
		return (T)super.getChart();
	}

	@Override
	protected void initComponents()
	{
		// The overlay, label, popup menu and mouse handler are created before
		// super.initComponents, and the filter and list after it; layoutComponents then adds that
		// filter and list.
		overlay = new DefaultOverlayable();
		label = new JLabel();
		overlay.setOverlayVisible(false);

		popupMenu = createPopupMenu();
		// One handler serves all list rows. The popup trigger is checked on press, release and
		// click because platforms raise it on different events. Press and release together form a
		// click, moves update hover and cursor, and drags only update the cursor for the row
		// already hovered.
		mouseHandler = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent mouseEvent)
			{
				showPopupOnTrigger(mouseEvent);
				selectOnPress(mouseEvent);
			}

			@Override
			public void mouseReleased(MouseEvent mouseEvent)
			{
				showPopupOnTrigger(mouseEvent);
				selectOnRelease(mouseEvent);
			}

			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				showPopupOnTrigger(mouseEvent);
			}

			@Override
			public void mouseExited(MouseEvent mouseEvent)
			{
				clearHover();
			}

			@Override
			public void mouseMoved(MouseEvent mouseEvent)
			{
				hoverAt(mouseEvent);
			}

			@Override
			public void mouseDragged(MouseEvent mouseEvent)
			{
				updateCursor(hoveredItem, mouseEvent);
			}
		};
		// The list selection made when the popup opens is cleared again when the popup closes or
		// is cancelled.
		if (popupMenu != null)
		{
			popupMenu.addPopupMenuListener(new PopupMenuListener()
			{
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
				{
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
				{
					list.clearSelection();
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent popupMenuEvent)
				{
					list.clearSelection();
				}
			});
		}

		super.initComponents();
		filter = createFilter();
		list = new OverlayList<R>(this);
	}

	/**
	 * Marks the row pressed only if the pointer is inside the row's hit area, not merely somewhere
	 * in its row.
	 */
	private void selectOnPress(final MouseEvent e)
	{
		runOnItemAt(e, new RowAction<R>()
		{
			public void execute(int idx, R item)
			{
				if (isOverItem(item, e))
				{
					item.setPressed(true);
				}
			}
		});
	}

	/**
	 * Release always clears the pressed flag. A click fires only when the release lands on the
	 * hovered row inside its hit area; if the pointer ended on another row, hover moves there
	 * instead and no click is reported.
	 */
	private void selectOnRelease(final MouseEvent e)
	{
		runOnItemAt(e, new RowAction<R>()
		{
			public void execute(int idx, R item)
			{
				item.setPressed(false);
				if (hoveredItem != item)
				{
					clearHover();
					hoverAt(e);
				}
				else if (isOverItem(item, e))
				{
					onItemClicked(item);
				}
			}
		});
	}


	/**
	 * Called when the user clicks inside an item.
	 *
	 * @param item the list item
	 */
	protected void onItemClicked(R item)
	{
	}

	/**
	 * Hover changes only when the row under the pointer differs from the hovered one. The cursor
	 * is updated on every move, since the pointer can enter or leave the hit area within one row.
	 */
	private void hoverAt(final MouseEvent e)
	{
		runOnItemAt(e, new RowAction<R>()
		{
			public void execute(int idx, R item)
			{
				if (item != hoveredItem)
				{
					clearHover();
					item.setRollover(true);
					hoveredItem = item;
				}
				updateCursor(item, e);
			}
		});
	}

	/**
	 * The scroll pane and the list always get the same cursor: the hand over a hit area, the
	 * default elsewhere or when no row is hovered.
	 */
	private void updateCursor(R item, MouseEvent e)
	{
		Component component = getOwner().getScrollPanel().getScrollPane();
		if (item == null || !isOverItem(item, e))
		{
			component.setCursor(Cursor.getDefaultCursor());
			list.setCursor(Cursor.getDefaultCursor());
		}
		else
		{
			component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	private void clearHover()
	{
		if (hoveredItem != null)
		{
			hoveredItem.setRollover(false);
			int idx = getOwner().indexOfItem(hoveredItem);
			getOwner().repaintRow(idx);
			hoveredItem = null;
		}
	}

	/**
	 * The scroll offset is added to the event's y before hitTest. With offset 120 and event y 30,
	 * hitTest gets y 150.
	 */
	protected final boolean isOverItem(R item, MouseEvent e)
	{
		ScrollPanel scrollPanel = getOwner().getScrollPanel();
		return hitTest(item, e.getX(), e.getY() + scrollPanel.getScrollOffset());
	}

	/**
	 * Returns false here, so without an override no row is ever hit: no clicks, no pressed state
	 * and no hand cursor.
	 */
	protected boolean hitTest(R item, int x, int y)
	{
		return false;
	}

	protected JComponent wrapWithOverlay(T view)
	{
		overlay.setActualComponent(view);
		overlay.addOverlayComponent(label, 0);
		return overlay;
	}

	protected ListDetailPanel<R> getPopupMenu()
	{
		return popupMenu;
	}

	@Override
	public abstract TimeBasedViewSettings getDataModel();

	protected ListDetailPanel<R> createPopupMenu()
	{
		return null;
	}

	/**
	 * When a popup menu exists and the event is a trigger, the row under the pointer is
	 * highlighted, handed to the menu and selected in the list. The menu still opens when no row
	 * is under the pointer.
	 */
	private void showPopupOnTrigger(MouseEvent e)
	{
		if (popupMenu != null)
		{
			if (e.isPopupTrigger())
			{
				runOnItemAt(e, new RowAction<R>()
				{
					public void execute(int idx, R item)
					{
						item.setHighlighted(true);
						popupMenu.setSelected(item);
						list.setSelectedIndex(idx);
					}
				});
				popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
				return;
			}
		}
	}

	/**
	 * A negative row from the owner's rowAt means empty space, so nothing runs or repaints.
	 * Otherwise the action gets the row index and the converted item, and then the row and the
	 * list are repainted.
	 */
	protected void runOnItemAt(MouseEvent e, RowAction<R> action)
	{
		Point p = e.getPoint();
		int row = getOwner().rowAt(p);
		if (row < 0)
		{
			return;
		}

		action.execute(row, toModelItem(getOwner().getElementAt(row)));
		getOwner().repaintRow(row);
		list.repaintItems();
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		getContentPanel().add(filter, "North");

		getOwner().getScrollPanel().add(list, "hidemode 3");
		list.setModel(selectedItems);
	}

	@Override
	public boolean isPannable()
	{
		return true;
	}

	@Override
	protected void installListeners()
	{
		super.installListeners();
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseExited(MouseEvent e)
			{
				list.hideTooltip();
			}
		});
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				list.hideTooltip();
			}
		});
	}

	@Override
	public MouseAdapter getItemMouseHandler()
	{
		return mouseHandler;
	}

	@Override
	protected void addDescriptors(List list)
	{
		super.addDescriptors(list);
		// A descriptor is added only when it has content: a null state or empty filter text adds
		// nothing.
		FilterItem state = filter.getSelectedState();
		if (state != null)
		{
			list.add(new ActionDescriptor("Show " + filter.getLabel(), state.toString()));
		}
		String text = filter.getText();
		if (!text.equals(""))
		{
			list.add(new ActionDescriptor("Filtered names", text));
		}
	}

	@Override
	public void handleFilterEvent(FilterEvent evt)
	{
		super.handleFilterEvent(evt);
		selectedItems.refresh();
	}

	@Override
	public void onDeactivated()
	{
		super.onDeactivated();
		clearListSelection();
	}

	protected interface RowAction<R extends Row2>
	{
		void execute(int rowIdx, R item);
	}

	/**
	 * The item's text is matched against every filter matcher, and inverse flips the result. With
	 * inverse on, a matching item is excluded and a non-matching one is kept.
	 */
	private boolean matchesFilter(R item)
	{
		String displayString = itemText(item);
		Matcher[] matchers = getFilter().getMatchers();
		boolean inverse = getFilter().getMatchOptions().isInverse();
		boolean match = WildcardMatcher.matchesAny(displayString, matchers);
		return inverse ? !match : match;
	}

	@Override
	protected JComponent asComponent(AbstractTimelinePanel s)
	{
		return wrapWithOverlay((T)(ListViewBase)s);
	}

	@Override
	public AbstractTimelinePanel getChart()
	{
		return getOwner();
	}
}
