/*
 * Keeps a list of statistic rows ordered by start time, one row per thread record, and shows the
 * rows that pass the filter panel in a timeline view with a hover list laid over it. loadRows
 * fills the list from fetchRows. applyChanges merges later record updates on the Swing event
 * thread: it inserts new rows by start time and drops excluded or missing ones. items holds every
 * row and rowsByKey indexes them by thread id. visibleItems is the filtered copy that the view and
 * the PopupList share as their model. The filter and popupList exist only once initFilterAndPopup
 * has run, and layoutComponents and the hover listeners need both.
 */
package com.zendeno.frontend.timing;

import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.StatRow;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.filter.FilterPanel;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.window.common.components.Controller;
import com.zendeno.frontend.window.common.components.IntervalSelector;
import com.zendeno.frontend.window.common.components.ItemListModel;
import com.zendeno.frontend.window.common.components.ScaleController;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.views.filter.PanelController;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.model.display.DisplayOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class FilteredListPanel<H extends ThreadRecord, R extends StatRow<H>, T extends TimelineBarView<R>> extends IntervalSelector<MainWindow, T> {
	/**
	 * Every row, ordered by start time; findInsertIndex relies on this order when it adds rows.
	 */
	private ItemListModel items = new ItemListModel();
	/**
	 * Rows from items that pass isVisible, rebuilt by rebuildVisible; also the model that
	 * popupList shows.
	 */
	private ItemListModel visibleItems = new ItemListModel();
	private FilterPanel<? extends VisibilityFilter> filter;
	/**
	 * After reset it is -1, which tells applyChanges to compute a new target when following is on.
	 */
	private int scrollTarget;
	private Map<Long, R> rowsByKey = new HashMap<Long, R>();
	private PopupList popupList;	
	private MouseListener mouseListener;
	private RowPopupMenu<R> popupMenu;
	
	protected abstract FilterPanel<? extends VisibilityFilter> createFilter();
	protected abstract List<R> fetchRows(AnalysisSettings settings);
	protected abstract R createRow(H threadRecord);
	/**
	 * Turns an element of the list models into a row; every read of items goes through it.
	 */
	protected abstract R rowOf(Object item);
	
	public FilteredListPanel(AbstractView owner) {
		super(owner);
	}

	@Override
	public void reset() {
		super.reset();
		this.items.removeAllElements();
		this.visibleItems.removeAllElements();
		getView().clearAll();
		rowsByKey.clear();
		filter.reset();
		// Clearing to -1 lets the next applyChanges made while following set a fresh target.
		scrollTarget = -1;
	}
	
	@Override
	public void activate() {
		super.activate();
	}
	
	public void clearPopupHover() {
		popupList.dispatchExit();
	}

	/**
	 * Rechecks every row against the current filter and repaints; synchronized on the panel.
	 */
	public synchronized void refreshRows() {
		visibleItems.fireChanged();
		rebuildVisible();
		getView().repaintView();
	}
	
	@Override
	protected Controller createController() {
		return new PanelController(this);
	}
	
	public ItemListModel getVisibleItems() {
		return visibleItems;
	}
	
	public int getScrollTarget() {
		return scrollTarget;
	}

	protected FilterPanel<? extends VisibilityFilter> getFilter() {
		return filter;
	}
	
	/**
	 * Refills the list that fetchRows returns with the panel's current rows, in list order, in
	 * place of what was fetched.
	 */
	public void collectItems(AnalysisSettings settings) {
		List<R> items = fetchRows(settings);
		items.clear();
		Enumeration<?> e = this.items.elements();
		while (e.hasMoreElements()) {
			items.add(rowOf(e.nextElement()));
		}
	}
	
	public void loadRows(AnalysisSettings settings) {
		updateScrollTarget();

		for (StatRow<?> row: fetchRows(settings)) {
			rowsByKey.put(row.getRecord().getThreadId2(), (R)row);
			items.addElement((R)row);
		}
		refreshVisibleRows();
	}

	/**
	 * Divides the settings' scroll ticks by 10000 to get the target, then passes the view the
	 * difference between target and current offset.
	 */
	protected void updateScrollTarget() {
		scrollTarget = (int)(((MainWindow)getWindow()).getSettings().getScrollTicks() / 10000L);
		ScaleController v = getView();
		v.setOffset(getScrollTarget() - v.getOffset());
	}
	
	public void applyChanges(final Collection<H> records, final boolean removeMissing) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// While following is off, the target is taken from the timeline cursor so the view
				// keeps its place.
				if (!((MainWindow)getWindow()).getSettings().isFollowing()) {
					scrollTarget = ((MainWindow)getWindow()).getTimeline().getCursorIndex();
				}
				removeExcluded();
				// A known thread id updates its row in place; a new one gets a row inserted at its
				// start-time position and indexed by id.
				for (ThreadRecord record: records) {
					Long key = record.getThreadId();
					R row = rowsByKey.get(key);
					if (row != null) {
						row.setRecord((H)record);
					} else {
						row = createRow((H)record);
						items.insertElementAt(row, findInsertIndex(row));
						rowsByKey.put(key, row);
					}
				}
				
				if (removeMissing) {
					// Walks backwards so that removing index i does not shift rows not yet
					// checked; records not in the given collection are dropped.
					for (int i = items.getSize() - 1; i >= 0; i--) {
						ThreadRecord record = rowOf(items.get(i)).getRecord();
						if (!records.contains(record)) {
							items.remove(i);
							rowsByKey.remove(record.getThreadId());
						}
					}
				}
				
				// Runs again after the merge so that rows just added for excluded records are
				// dropped too.
				removeExcluded();
				refreshVisibleRows();
				refreshLayout();

				if ((scrollTarget == -1) && ((MainWindow)getWindow()).getSettings().isFollowing()) {
					updateScrollTarget();
				}
			}
		});
	}
	
	private void removeExcluded() {
		Collection<?> excluded = getExcludedKeys();
		if (excluded != null) {
			for (int i = items.getSize() - 1; i >= 0; i--) {
				ThreadRecord record = rowOf(items.get(i)).getRecord();
				if (excluded.contains(record)) { 
					items.remove(i);
					rowsByKey.remove(record.getThreadId());
				}
			}
		}
	}
	
	/**
	 * Subclasses may return records to hide; the default null removes nothing.
	 */
	protected Collection<H> getExcludedKeys() {
		return null;
	}
	
	private void refreshVisibleRows() {
		rebuildVisible();
		getView().setOffset(scrollTarget - getView().getOffset());
		visibleItems.fireChanged();
	}
	
	/**
	 * Compares the new visible list with the old one by identity, and replaces the model and fires
	 * a change only when the size or any element differs.
	 */
	private void rebuildVisible() {
		List<R> visible = new ArrayList<R>();
		int nItems = items.getSize();
		for (int i = 0; i < nItems; i++) {
			R row = (R) rowOf(items.getElementAt(i));
			if (isVisible(row)) {
				visible.add(row);
			}
		}

		boolean changed = (visible.size() != visibleItems.size());
		if (!changed) {
			for (int i = 0; i < visible.size(); i++) {
				if (visible.get(i) != this.visibleItems.get(i)) {
					changed = true;
					break;
				}
			}
		}

		if (changed) {
			visibleItems.removeAllElements();
			for (R row: visible) {
				visibleItems.addElement(row);
			}
			visibleItems.fireChanged();
		}
	}
	
	private boolean isVisible(R row) {
		return passesCountFilter(row) && matchesNameFilter(row);
	}
	
	private boolean passesCountFilter(R row) {
		// A record ending after time 0 counts as positive: end 0 shows only if the selected filter
		// accepts zero, and end 12 only if it accepts positive.
		boolean positive = (row.getRecord().getEndTimeMillis() > 0);
		VisibilityFilter selected = (VisibilityFilter)getFilter().getSelectedItem();
		return (positive && selected.acceptsPositive()) || (!positive && selected.acceptsZero());
	}
	
	private boolean matchesNameFilter(R row) {
		String name = row.getRecord().getThreadName2();
		// A null array shows every name; otherwise the name must fully match at least one non-null
		// matcher, so an array of only nulls hides every row.
		Matcher[] matchers = getFilter().getMatchers();
		if (matchers == null) {
			return true;
		} else {
			for (Matcher matcher: matchers) {
				if (matcher != null) {
					matcher.reset(name);
					if (matcher.matches()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T getView() {
		return (T)super.getView();
	}

	@Override
	protected void initFilterAndPopup() {
		// When createPopupMenu returns null, no mouse listener is built and getMouseListener
		// returns null.
		popupMenu = createPopupMenu();
		if (popupMenu != null) {
			// Each mouse event calls showPopup because Swing reports the popup trigger on
			// different events on different platforms.
			mouseListener = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					showPopup(e);
				}
				
				@Override
				public void mouseReleased(MouseEvent e) {
					showPopup(e);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					showPopup(e);
				}
			};
			
			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Hiding or cancelling the menu drops the list selection that showPopup made.
					popupList.clearSelection();
				}
				
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					popupList.clearSelection();
				}
			});
		}
		
		super.initFilterAndPopup();
		
		// Both are created after the superclass setup.
		this.filter = createFilter();
		popupList = new PopupList(this);
	}
	
	protected RowPopupMenu<R> getPopupMenu() {
		return popupMenu;
	}
	
	@Override
	public abstract DisplayOptions getDisplayMode();
	
	protected RowPopupMenu<R> createPopupMenu() {
		return null;
	}
	
	private void showPopup(MouseEvent e) {
		// Acts only on the popup trigger, and only over a row; a point below the rows gives a
		// negative index and is ignored.
		if (!e.isPopupTrigger()) {
			return;
		}
		
		Point point = e.getPoint();
		T view = getView();
		int row = view.getRowAt(point);
		if (row < 0) {
			return;
		}

		R statRow = view.getRow(row);
		// The highlight is cleared again by RowPopupMenu when the menu hides.
		statRow.setHighlighted(true);
		view.selectRow(row);
			
		popupMenu.setSelectedRow(statRow);
		popupList.setSelectedIndex(row);
		popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
	}
	
	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		getContentPanel().add(filter, BorderLayout.NORTH);
		getView().getScrollPane().add(popupList, "hidemode 3");
		// Sharing visibleItems keeps the list's indexes equal to the view's row indexes, which
		// showPopup relies on.
		popupList.setModel(visibleItems);
	}

	@Override
	public boolean isAutoScroll() {
		return true;
	}

	@Override
	public int getRowHeight() {
		return ((MainWindow)getWindow()).getRowHeight();
	}
	
	@Override
	protected void addHoverListeners() {
		super.addHoverListeners();
		// Leaving the panel or hiding it sends a synthetic exit so that no list row stays hovered.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				popupList.dispatchExit();
			}
		});
		
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
			    popupList.dispatchExit();
			}
		});
		
	}
	
	@Override
	public MouseListener getMouseListener() {
		return mouseListener;
	}

	@Override
	protected void addDetails(List<SelectableItem> props) {
		super.addDetails(props);
		// Reports the selected filter choice, and the name filter text only when it is not empty.
		props.add(new SelectableItem("Show " + filter.getItemName(), filter.getSelectedItem().toString()));
		String filterText = filter.getFilterText();
		if (!filterText.equals("")) {
			props.add(new SelectableItem("Filtered names", filterText));
		}
	}
	
	@Override
	public void onSettingsChanged(SnapshotEvent event) {
		super.onSettingsChanged(event);
		visibleItems.fireChanged();
	}

	/**
	 * Binary search on start time: for starts 10, 20 and 30 and a key of 25, low moves to 2, high
	 * drops to 1, and the result is 2.
	 */
	private int findInsertIndex(R row) {
		int key = row.getRecord().getStartTimeMillis();
		int low = 0;
	    int high = items.size() - 1;

	    while (low <= high) {
	        int mid = (low + high) / 2;
	        R midVal = (R)rowOf(items.getElementAt(mid));
	        int midKey = midVal.getRecord().getStartTimeMillis();

	        if (midKey < key) {
	            low = mid + 1;
	        } else if (midKey > key) {
	        	high = mid - 1;
	        } else {
	        	// An equal start time returns that index, so the new row goes before the existing
	        	// row with that time.
	        	return mid;
	        }
	    }
	    
	    return low;
	}
	
	@Override
	public void onHidden() {
		super.onHidden();
		clearPopupHover();
	}
	
}
