/*
 * List view holding one row per sampled item, each row wrapping an H value, and keeping the rows
 * in the order of the sort panel's selected comparator. applySamples merges new samples on the
 * Swing event thread. It updates existing rows through an id index, inserts new rows at their
 * sorted slot, and drops rows that are excluded or, for exact updates, no longer sampled.
 * updateItems loads rows and markers from a snapshot, and collectItems writes them back. A row is
 * shown only if the sort panel's result selection accepts its end-time state and the base view
 * also shows it.
 */
package com.zendeno.frontend.timeline.sorting;

import com.zendeno.core.model.ThreadData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.Marker;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.core.profile.ValueHolder;
import com.zendeno.core.util.collections.cache.Cache;
import com.zendeno.core.util.collections.cache.NodeMap;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.d.b.b.list.ListModel2;
import com.zendeno.frontend.d.b.b.list.SelectableListView;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;

public abstract class TelemetryView<H extends ThreadData, R extends ValueHolder<H>, T extends TimelinePanel<R>>
    extends SelectableListView {
    /**
     * End of the shown range in ticks. It is -1 after clearData, until a live tick or
     * updateTimeWindow sets it.
     */
    private int selectedTick;
    /**
     * Maps item ids to their rows so applySamples can update a row in place instead of adding a
     * duplicate.
     */
    private Cache<R> index = new NodeMap<>();
    /**
     * Markers read by updateItems into an empty view are held here until the next applySamples
     * applies them.
     */
    private List<Marker> pendingItems;

    public TelemetryView(AbstractSection section) {
        super(section);
    }

    protected abstract List<R> loadItems(GcSnapshot snapshot);
    protected abstract List<Marker> loadMarkers(GcSnapshot snapshot);
    protected abstract R createItem(H summary);
    public abstract BackgroundSettings clearHover();

    @Override
    public void clearData() {
        super.clearData();
        index.clear();
        selectedTick = -1;
    }

    protected abstract SortOrderPanel<? extends FilterCriterion, R> createSortPanel();

    protected SortOrderPanel<? extends FilterCriterion, R> getSortPanel() {
        return (SortOrderPanel<? extends FilterCriterion, R>)super.getFilterModel();
    }

    @Override
    protected ChartDataSource createDataSource() {
        return new BookmarkTimeline(this);
    }

    public int getSelectedTick() {
        return selectedTick;
    }

    public void collectItems(GcSnapshot snapshot) {
        // Fills the lists returned by loadItems and loadMarkers in place, so they must be mutable
        // lists held by the snapshot. The item list is cleared first, then refilled with the
        // current rows in display order.
        List<R> items = loadItems(snapshot);
        items.clear();
        Enumeration<NamedItem> e = getAllItems().elements();
        while (e.hasMoreElements()) {
            items.add((R)e.nextElement());
        }

        List<Marker> markers = loadMarkers(snapshot);
        markers.addAll(getMovedRanges());
    }

    public void updateItems(GcSnapshot items) {
        updateTimeWindow();

        ListModel2 allItems = getAllItems();

        // Taken before any rows are added, so it tells whether the view was empty when loading
        // began.
        boolean first = allItems.isEmpty();

        for (R item : loadItems(items)) {
            ((Cache)index).put(item.getValue().getId(), (Object)item);
            allItems.addElement(item);
        }

        List<Marker> markers = loadMarkers(items);
        // An empty view holds its markers until applySamples; otherwise any marker switches the
        // drop-down to the custom order.
        if (first) {
            pendingItems = markers;
        }
        else if (markers != null && markers.size() > 0) {
            getSortPanel().addCustomOrdering();
        }

        refreshView();
    }

    protected void updateTimeWindow() {
        // Converts the end time to ticks by dividing by 10000; for example, an end time of 250000
        // gives tick 25.
        selectedTick = (int)(((FrontendContext)getFrontendContext()).getTimeInfo().getEndTime() / 10000L);
        AbstractTimeRuler ruler = (AbstractTimeRuler)getContentView();
        ruler.setTimeLength(getSelectedTick() - ruler.getStartOffset());
    }

    protected boolean isIncluded(H item) {
        return true;
    }

    public void applySamples(Collection<H> heap, boolean exact) {
        // All list changes run later on the event thread, so this may be called from any thread,
        // but callers see no change right away.
        SwingUtilities.invokeLater(() -> {
            // While the session is still running, the end tick follows the live timeline.
            if (!((FrontendContext)getFrontendContext()).getSessionState().isFinished()) {
                selectedTick = ((FrontendContext)getFrontendContext()).getLiveTimeline().getCurrentTick();
            }

            // Excluded rows are removed both before and after the merge, so rows the merge has
            // just created are also dropped.
            removeExcluded();

            ListModel2 allItems = getAllItems();
            for (H item : heap) {
                if (isIncluded(item)) {
                    long id = item.getId();
                    R node = index.get(id);
                    if (node != null) {
                        node.setValue(item);
                    }
                    else {
                        node = createItem(item);
                        // New rows go to the sorted slot that matchesFilter finds, or to the end
                        // when no comparator applies.
                        allItems.insertElementAt(node, matchesFilter(node));
                        index.put(id, node);
                    }
                }
            }

            // An exact sample set is complete, so rows whose value is missing from it are removed.
            // The loop runs backwards so that each removal does not shift indices it has not yet
            // visited.
            if (exact) {
                for (int i = allItems.getSize() - 1; i >= 0; i--) {
                    ThreadData data = ((ValueHolder)allItems.get(i)).getValue();
                    if (!heap.contains(data)) {
                        allItems.remove(i);
                        index.remove(data.getId());
                    }
                }
            }

            removeExcluded();

            // Markers held by updateItems are applied once, after the first sample rows exist, and
            // they also switch to the custom order; null then marks them as handled.
            if (pendingItems != null) {
                if (pendingItems.size() > 0) {
                    getMovedRanges().addAll(pendingItems);
                    restoreMovedItems();
                    getSortPanel().addCustomOrdering();
                }
                pendingItems = null;
            }

            refreshView();
            clearWaitCursor();

            // A finished session that never received a live tick takes its end tick from the time
            // info.
            if (selectedTick == -1 && ((FrontendContext)getFrontendContext()).getSessionState().isFinished()) {
                updateTimeWindow();
            }
        });
    }

    private void removeExcluded() {
        Collection<H> excluded = getExcludedSamples();
        if (excluded != null) {
            ListModel2 allItems = getAllItems();
            for (int i = allItems.getSize() - 1; i >= 0; i--) {
                ThreadData data = ((ValueHolder)allItems.get(i)).getValue();
                if (excluded.contains(data)) {
                    allItems.remove(i);
                    index.remove(data.getId());
                }
            }
        }
    }

    protected Collection<H> getExcludedSamples() {
        return null;
    }

    private void refreshView() {
        // Rebuilds the filtered list and stretches the ruler from its start offset to the current
        // end tick.
        rebuildFilteredList();
        AbstractTimeRuler ruler = (AbstractTimeRuler)getContentView();
        ruler.setTimeLength(selectedTick - ((TimelinePanel)getContentView()).getStartOffset());
        getFilteredItems().refresh();
    }

    protected boolean isItemVisible(R item) {
        // The row must pass both the result-type check and the base view's own visibility.
        return onItemSelected(item) && super.isVisible(item);
    }

    private boolean onItemSelected(R item) {
        // A row is accepted if any selected criterion accepts its end state: a positive end time
        // needs acceptsNonZeroCount, and otherwise acceptsZeroCount is needed. With no result box,
        // or nothing selected, the row is hidden.
        boolean hasEndTime = item.getValue().getEndMillis() > 0;
        RowTypeComboBox resultBox = getSortPanel().getResults();
        if (resultBox != null) {
            List<FilterCriterion> items = (List<FilterCriterion>)resultBox.getSelectedItems();
            for (FilterCriterion selection : items) {
                if ((hasEndTime && selection.acceptsNonZeroCount()) || (!hasEndTime && selection.acceptsZeroCount()))
                    return true;
            }
        }

        return false;
    }

    protected String getItemLabel(R item) {
        return item.getValue().getName();
    }

    @Override
    public int getRowHeight() {
        return ((FrontendContext)getFrontendContext()).getRowHeight();
    }

    private int matchesFilter(R item) {
        // Returns the insertion index for the item by binary search with the selected comparator,
        // so the rows must already be sorted by it. For example, with start times 10, 20, 30 and a
        // new 25: mid 1 compares lower, so low becomes 2; mid 2 compares higher, so high becomes
        // 1; the result is 2.
        SortOption<R> option = getSortPanel().getSelectedOrdering();
        Comparator<R> comparator = option.getComparator();

        // Any moved range, or the custom option with its null comparator, turns off sorted
        // insertion, and the item is appended.
        if (getMovedRanges().isEmpty() && comparator != null) {
            ListModel2 allItems = getAllItems();
            int low = 0;
            int high = allItems.size() - 1;

            while (low <= high) {
                int mid = (low + high) / 2;
                R midItem = (R)allItems.getElementAt(mid);

                int cmp = comparator.compare(midItem, item);

                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    // An equal item is inserted before the row it matched.
                    return mid;
                }
            }
            return low;
        }
        else {
            return getAllItems().size();
        }
    }

    public void resort() {
        // Clearing the moved ranges must come first, because matchesFilter appends instead of
        // sorting while any exist. The rows are then saved, removed, and reinserted one at a time
        // at their sorted slot.
        getMovedRanges().clear();

        ListModel2 allItems = getAllItems();
        List<R> savedItems = new ArrayList<>();
        Enumeration<NamedItem> allElements = allItems.elements();
        while (allElements.hasMoreElements()) {
            savedItems.add((R)allElements.nextElement());
        }

        allItems.removeAllElements();
        for (R savedItem : savedItems) {
            allItems.insertElementAt(savedItem, matchesFilter(savedItem));
        }
    }

    @Override
    public void activate() {
        super.activate();
        refreshSelection();
    }

    @Override
    public void moveItem(int src, int dst) {
        super.moveItem(src, dst);
        // Any manual move switches the sort drop-down to the custom entry.
        getSortPanel().addCustomOrdering();
    }

    @Override
    public TimelineViewSettings getViewSettings() {
        return clearHover();
    }

    @Override
    protected FilterPanel getFilterModel() {
        return getSortPanel();
    }

    @Override
    protected boolean isVisible(NamedItem item) {
        return isItemVisible((R)item);
    }

    @Override
    protected String getItemName(NamedItem item) {
        return getItemLabel((R)item);
    }

    @Override
    protected FilterPanel createFilterModel() {
        return createSortPanel();
    }
}
