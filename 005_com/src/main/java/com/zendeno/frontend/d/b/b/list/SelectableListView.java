/*
 * Keeps a list of named items in two models: every item, and the subset that the filter panel
 * accepts. The content view draws that subset, and the selection handler is bound to it.
 * rebuildFilteredList recomputes the subset by name pattern and republishes it only when its order
 * or membership differs. One mouse adapter turns presses, releases, moves and popup triggers into
 * hover, pressed and selected flags on the item under the pointer, then repaints that row.
 * moveItem reorders the full list, records the move so restoreMovedItems can replay it, and
 * refilters. createComponents must run before layoutComponents and any mouse handling, because it
 * creates the filter model and selection handler that they use.
 */
package com.zendeno.frontend.d.b.b.list;

import com.welneria.framework.gui.AutoScroller;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.listener.FilterPatterns;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.text.TextUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.profile.Marker;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.view.display.chart.ClearableChart;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.TimelineViewSettings;

import java.awt.BorderLayout;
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

public abstract class SelectableListView<F extends ActiveViewHolder, T extends ListContentView<F, R>, R extends NamedItem, S extends RowType>
		extends ChartSettingsHolder<F, T> {

	/**
	 * Callback that executeAt runs with the row index under the pointer and the item shown in that
	 * row of the filtered list.
	 */
	protected interface ClickAction<R extends NamedItem> {
		public void execute(int index, R item);
	}

	/**
	 * Every item in its current order, including items the filter hides; moveItem and
	 * restoreMovedItems reorder this list.
	 */
	private ListModel2<R> selectedItems;
	/**
	 * Filtered subset of selectedItems in the same relative order; the content view reads its rows
	 * from it and the selection handler uses it as its model.
	 */
	private ListModel2<R> selectedItemsCopy;
	/**
	 * Moves applied through moveItem, in order, so that restoreMovedItems can apply them again;
	 * emptied by clearData.
	 */
	private List<Marker> movedRanges = new ArrayList<>();
	private FilterPanel<? extends S> filterModel;

	private ListSelectionHandler<R> selectionHandler;
	private MouseAdapter mouseHandler;
	private PopupMenuHandler<R> popupHandler;
	private JLabel emptyLabel;

	private DefaultOverlayable overlayable;

	/**
	 * Item whose hovered flag is set, or null; clearHover resets the flag and repaints its row
	 * before setting this to null.
	 */
	private R hoveredItem;
	/**
	 * Result of the last applyCursor call: true when the pointer is inside the item's hit area.
	 * The content view reads it through isDragAllowed and starts a row drag only when it is false.
	 */
	private boolean dragAllowed;

	private AutoScroller dragGesture;

	public SelectableListView(FilterSectionPanel<F> owner) {
		super(owner);

		selectedItems = new ListModel2<>();
		selectedItemsCopy = new ListModel2<>();
	}

	protected abstract FilterPanel<? extends S> createFilterModel();

	protected abstract String getItemName(R item);

	/**
	 * By default, acceptance is the name-pattern test in matchesFilter; subclasses may add
	 * conditions.
	 */
	protected boolean acceptsItem(R s) {
		return matchesFilter(s);
	}

	public R getHoveredItem() {
		return hoveredItem;
	}

	@Override
	public void clearData() {
		// Requires createComponents to have run, since filterModel stays null until then.
		super.clearData();
		selectedItems.removeAllElements();
		selectedItemsCopy.removeAllElements();
		movedRanges.clear();
		((ClearableChart) getContentView()).resetView();
		filterModel.applyFilter();
	}

	@Override
	public void resetFilter() {
		super.resetFilter();
		filterModel.clearFilter();
	}

	public void refreshSelection() {
		selectionHandler.reset();
	}

	/**
	 * Notifies listeners of the filtered model first, then recomputes it, then invalidates the
	 * content and refreshes the scroll panel layout for the new list.
	 */
	public synchronized void updateFilteredItems() {
		selectedItemsCopy.fireChanged();
		rebuildFilteredList();
		((ListContentView) getContentView()).invalidateContent();
		((ListContentView) getContentView()).getScrollPanel().refreshLayout();
	}

	protected List<Marker> getMovedRanges() {
		return movedRanges;
	}

	public ListModel2<R> getFilteredItems() {
		return selectedItemsCopy;
	}

	protected ListModel2<R> getAllItems() {
		return selectedItems;
	}

	protected FilterPanel<? extends S> getFilterModel() {
		return filterModel;
	}

	/**
	 * Builds the accepted items into a temporary list first, so the published model is touched
	 * only when the result actually differs.
	 */
	protected void rebuildFilteredList() {
		List<R> items = new ArrayList<>();
		int sz = selectedItems.getSize();
		for (int i = 0; i < sz; i++) {
			R element = selectedItems.getElementAt(i);
			if (acceptsItem(element)) {
				items.add(element);
			}
		}
		// Compares element by element by identity. For example, filtered [a,b] against a copy of
		// [a,b] leaves the model and the selection untouched, while [b,a] or [a] triggers a
		// rebuild.
		boolean contentsChanged = items.size() != selectedItemsCopy.size();
		if (!contentsChanged) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) != selectedItemsCopy.get(i)) {
					contentsChanged = true;
					break;
				}
			}
		}
		// Rebuilds by clearing and re-adding, followed by a single fireChanged; updateSize
		// recomputes content height from the new count, and the selection handler refreshes its
		// items.
		if (contentsChanged) {
			selectedItemsCopy.clear();
			for (R item : items) {
				selectedItemsCopy.addElement(item);
			}
			selectedItemsCopy.fireChanged();
			((ListContentView) getContentView()).updateSize();

			selectionHandler.refreshItems();
		}

		// Runs on every rebuild, even when nothing changed, and passes whether any row remains;
		// the base updateOverlay does nothing.
		updateOverlay(overlayable, emptyLabel, selectedItemsCopy.size() > 0);
	}

	protected void updateOverlay(DefaultOverlayable overlayable, JLabel emptyLabel, boolean b) {
	}

	@Override
	protected void createComponents() {
		this.overlayable = new DefaultOverlayable();
		this.emptyLabel = new JLabel();
		// The empty-state overlay starts hidden.
		overlayable.setOverlayVisible(false);

		popupHandler = createPopupHandler();
		// Popup triggers are checked on press, release and click, because platforms differ in
		// which event reports isPopupTrigger.
		mouseHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				handlePopup(e);
				handlePress(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				handlePopup(e);
				handleRelease(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				handlePopup(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				clearHover();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// Moving below the last row clears the hover instead of leaving it on the previous
				// item.
				if (indexAtMouse(e) < 0) {
					clearHover();
				} else {
					updateHover(e);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// During a drag, only the cursor is updated, against the item hovered before the
				// drag; the hover does not follow the pointer.
				applyCursor(hoveredItem, e);
			}
		};
		// Closing or cancelling the popup clears the selection that handlePopup set when the popup
		// was shown.
		if (popupHandler != null) {
			popupHandler.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					selectionHandler.clearSelection();
				}

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					selectionHandler.clearSelection();
				}
			});
		}
		super.createComponents();
		filterModel = createFilterModel();
		selectionHandler = new ListSelectionHandler<>(this);
		dragGesture = new AutoScroller(((ListContentView) getContentView()).getScrollPanel().getRowHeader(),
				AutoScroller.Orientation.VERTICAL, this::onAutoScroll);
	}

	/**
	 * Scrolls the vertical bar by the direction's step, in units, each time the autoscroller
	 * fires.
	 */
	private void onAutoScroll(AutoScroller.Direction direction) {
		ScrollPanel scrollPanel = ((ListContentView) getContentView()).getScrollPanel();
		scrollPanel.scrollByUnits(scrollPanel.getVerticalBar(), direction.getStep(), 1);
	}

	public AutoScroller getDragGesture() {
		return dragGesture;
	}

	/**
	 * Marks the item as pressed only if the point is inside its hit area and the item is not
	 * selected (see isHit).
	 */
	private void handlePress(MouseEvent e) {
		executeAt(e, (index, item) -> {
			if (isHit(item, e)) {
				item.setPressed(true);
			}
		});
	}

	/**
	 * Releasing always clears the pressed flag. If the pointer ended on a row other than the
	 * hovered one, the hover moves there and no click is reported.
	 */
	private void handleRelease(MouseEvent e) {
		executeAt(e, (index, item) -> {
			item.setPressed(false);
			if (hoveredItem != item) {
				clearHover();
				updateHover(e);
			} else {
				handleItemClick(e, item);
			}
		});
	}

	/**
	 * A click counts only when it is released on the hovered item and inside its hit area.
	 */
	protected void handleItemClick(MouseEvent e, R item) {
		if (isHit(item, e)) {
			onItemSelected(item);
		}
	}

	protected void onItemSelected(R item) {
	}

	/**
	 * Switching to a new item clears the old hover first, so at most one item is flagged as
	 * hovered. The cursor is refreshed even when the item is unchanged.
	 */
	private void updateHover(MouseEvent e) {
		executeAt(e, (index, item) -> {
			if (item != hoveredItem) {
				clearHover();
				item.setHovered(true);
				hoveredItem = item;
			}
			applyCursor(item, e);
		});
	}

	/**
	 * Gives the row header and the selection handler the same cursor. A null item always results
	 * in the default cursor and disables dragAllowed.
	 */
	protected void applyCursor(R item, MouseEvent e) {
		Component rowHeader = ((ListContentView) getContentView()).getScrollPanel().getRowHeader();
		dragAllowed = item != null && isHit(item, e);
		if (dragAllowed) {
			rowHeader.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			selectionHandler.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			rowHeader.setCursor(Cursor.getDefaultCursor());
			selectionHandler.setCursor(Cursor.getDefaultCursor());
		}
	}

	public boolean isDragAllowed() {
		return dragAllowed;
	}

	private void clearHover() {
		if (hoveredItem != null) {
			hoveredItem.setHovered(false);
			// Looks up the row in the filtered model at the time of clearing, so the repaint
			// targets the item's current position.
			int row = ((ListContentView<F, R>) getContentView()).indexOf(hoveredItem);
			((ListContentView<F, R>) getContentView()).describeAt(row);
			hoveredItem = null;
		}
	}

	/**
	 * Converts the event's y from viewport to content coordinates by adding the vertical scroll
	 * value; for example, y=12 with a scroll of 40 tests content y=52. Selected items never count
	 * as hit.
	 */
	protected final boolean isHit(R item, MouseEvent e) {
		ScrollPanel scrollPanel = ((ListContentView) getContentView()).getScrollPanel();
		return isItemHit(item, e.getX(), e.getY() + scrollPanel.getVerticalValue()) && !item.isSelected();
	}

	/**
	 * The default has no hit area, so pressing, clicking and the hand cursor do nothing until a
	 * subclass overrides this.
	 */
	protected boolean isItemHit(R item, int x, int y) {
		return false;
	}

	/**
	 * Wraps the content view in the overlayable, with emptyLabel as its overlay at index 0.
	 */
	@Override
	protected JComponent getViewComponent(T view) {
		overlayable.setActualComponent(view);
		overlayable.addOverlayComponent(emptyLabel, 0);
		return overlayable;
	}

	protected PopupMenuHandler<R> getPopupHandler() {
		return popupHandler;
	}

	@Override
	public abstract TimelineViewSettings getViewSettings();

	protected PopupMenuHandler<R> createPopupHandler() {
		return null;
	}

	/**
	 * The row under the pointer, if there is one, is flagged selected and becomes the popup
	 * target. The menu is shown even when no row was hit, and the previous target is left
	 * unchanged in that case.
	 */
	private void handlePopup(MouseEvent e) {
		if (popupHandler == null || !e.isPopupTrigger()) {
			return;
		}
		executeAt(e, (index, item) -> {
			item.setSelected(true);
			popupHandler.setTargetItem(item);
			selectionHandler.setSelectedIndex(index);
		});
		popupHandler.show((Component) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Does nothing when the pointer is below the last row. Otherwise it runs the action, repaints
	 * that row and notifies selection listeners, so callers need not repaint.
	 */
	protected void executeAt(MouseEvent e, ClickAction<R> action) {
		int index = indexAtMouse(e);
		if (index < 0) {
			return;
		}
		R item = ((ListContentView<F, R>) getContentView()).getElementAt(index);
		action.execute(index, item);
		((ListContentView<F, R>) getContentView()).describeAt(index);
		selectionHandler.fireSelectionChanged();
	}

	/**
	 * The content view maps the point's y plus the scroll value to a row, or returns -1 below the
	 * end of the list.
	 */
	private int indexAtMouse(MouseEvent e) {
		Point point = e.getPoint();
		return ((ListContentView<F, R>) getContentView()).updateCursor(point);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		getMainPanel().add(filterModel, BorderLayout.NORTH);
		((ListContentView) getContentView()).getScrollPanel().add(selectionHandler, "hidemode 3");
		// Binding the handler to the filtered model means selection indices refer to displayed
		// rows, not to positions in selectedItems.
		selectionHandler.setModel(selectedItemsCopy);
	}

	@Override
	public boolean isZoomable() {
		return true;
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		// Leaving the view with the mouse, or hiding the view, resets the selection handler.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				selectionHandler.reset();
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				selectionHandler.reset();
			}
		});
	}

	@Override
	public MouseAdapter getMouseAdapter() {
		return mouseHandler;
	}

	@Override
	protected void collectDescriptors(List<ItemDescriptor> infoLabels) {
		super.collectDescriptors(infoLabels);
		// Adds a row-type descriptor only when the list returned by clearSelectionCache is empty,
		// and a name-filter descriptor whenever the filter text is not empty.
		RowTypeComboBox results = filterModel.getResults();
		if (results != null) {
			List selectedTags = results.clearSelectionCache();
			if (selectedTags.isEmpty()) {
				infoLabels.add(
						new ItemDescriptor(
								FrontendMessages.getMessage("show.0.label",
										new Object[] { ListUtil.toDisplayString(filterModel.getHint()) }),
								filterModel.getTitle(),
								TextUtils.joinWords(selectedTags, TextUtils.Conjunction.OR)));
			}
		}

		String filter = filterModel.getFilter().getText();
		if (!filter.equals("")) {
			infoLabels.add(new ItemDescriptor(FrontendMessages.getMessage("filtered.names.parameter.label"),
					"filteredNames", filter));
		}
	}

	@Override
	public void onSettingsChanged(SettingsChangeEvent evt) {
		super.onSettingsChanged(evt);
		// Notifies views bound to the filtered model after a settings change, without refiltering.
		selectedItemsCopy.fireChanged();
	}

	@Override
	public void refreshView() {
		super.refreshView();
		refreshSelection();
	}

	/**
	 * True when the name matches any pattern, inverted in exclude mode. For example, with a
	 * pattern matching "foo", the item "foo1" is shown in include mode and hidden in exclude mode.
	 */
	private boolean matchesFilter(R item) {
		String name = getItemName(item);
		Matcher[] patterns = getFilterModel().getFilter().getPatterns();
		boolean exclude = getFilterModel().getFilter().getMatchMode().isExclude();
		boolean include = FilterPatterns.matchesAny(name, patterns);
		return exclude ? !include : include;
	}

	/**
	 * The to argument is an insertion index in the list before removal, and indices past from
	 * shift down once it is removed. Moving 1 to 4 in [a,b,c,d,e] removes b and inserts it at 3,
	 * giving [a,c,d,b,e]; moving 3 to 0 gives [d,a,b,c,e].
	 */
	public void moveItem(int from, int to) {
		movedRanges.add(new Marker(from, to));
		R removed = selectedItems.remove(from);
		selectedItems.add(to - (from < to ? 1 : 0), removed);
		updateFilteredItems();
		onItemsMoved();
	}

	protected void onItemsMoved() {
	}

	/**
	 * Replays every recorded move in order, using the same index adjustment as moveItem. It
	 * reproduces the same order only when selectedItems starts in the order the moves were made
	 * from. It does not refilter.
	 */
	protected void restoreMovedItems() {
		for (Marker marker : getMovedRanges()) {
			int from = marker.getFrom();
			R element = selectedItems.remove(from);
			int to = marker.getTo();
			selectedItems.add(to - (from < to ? 1 : 0), element);
		}

	}

	public boolean hasSelectionHandler() {
		return selectionHandler.isActive();
	}

}
