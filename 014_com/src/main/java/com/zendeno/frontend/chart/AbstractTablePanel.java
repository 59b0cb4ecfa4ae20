/*
 * Keeps the rows of a timeline list both in the list model and in a map keyed by data id, merges
 * new snapshots of thread data into them, and tracks a base level that marks the current end of
 * data. updateItems does its work on the Swing event thread: it updates rows in place, inserts new
 * rows at their start-time position, and removes rows that are missing or excluded. After each
 * change, refreshView rebuilds the selection and sets the owner's data length to the base level
 * minus the origin. Whether a row is shown depends on both the ViewOptions parent and leaf flags
 * and the inherited filter.
 */
package com.zendeno.frontend.chart;

import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.core.calltree.ThreadData;
import com.zendeno.core.metrics2.DataSet;
import com.zendeno.core.metrics2.Row2;
import com.zendeno.core.metrics2.RowBase;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BookmarkListModel;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.chart.selection.SelectableListPanel;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public abstract class AbstractTablePanel<H extends ThreadData, R extends RowBase<H>, T extends AbstractHoverHandler<R>>
        extends SelectableListPanel
{
    /**
     * Set to -1 by clear() until a time is known; used as the end of open rows.
     */
    private int baseLevel;
    /**
     * Lookup by data id, so updates find existing rows without scanning; it must stay in step with
     * the list model on every add and remove.
     */
    private Map<Long, R> itemsById = new HashMap<Long, R>();

    protected abstract List<R> loadItems(DataSet ds);
    protected abstract R createItem(H ih);
    public abstract BackgroundViewSettings clearHover();

    public AbstractTablePanel(CpuViewBase frame)
    {
        super(frame);
    }

    @Override
    public void clear()
    {
        super.clear();
        itemsById.clear();
        baseLevel = -1;
    }

    @Override
    protected DetailPanel createDetailPanel()
    {
        return new TimelineBookmarks(this);
    }

    public int getBaseLevel()
    {
        return baseLevel;
    }

    /**
     * Empties the list returned by loadItems and refills it with every current row in list order,
     * so that list must be mutable.
     */
    public void fillList(DataSet ds)
    {
        List<R> modelList = loadItems(ds);
        modelList.clear();
        for (Enumeration e = getAllItems().elements(); e.hasMoreElements();)
        {
            R item = (R) toModelItem(e.nextElement());
            modelList.add(item);
        }
    }

    /**
     * Refreshes the base level, then appends the loaded rows at the end of the list, without the
     * sorted insertion that updateItems uses.
     */
    public void appendItems(DataSet ds)
    {
        updateBaseLevel();
        List<R> modelList = loadItems(ds);
        for (R item : modelList)
        {
            itemsById.put(item.getData().getId(), item);
            getAllItems().addElement(item);
        }

        refreshView();
    }

    protected void updateBaseLevel()
    {
        // Takes the frame's current time divided by 10000, truncated to int.
        baseLevel = (int) (((SessionFrame) getFrame()).getTimeInfo().getCurrentTime() / 10000);
        AbstractTimelinePanel owner = getOwner();
        owner.setDataLength(getBaseLevel() - owner.getOriginValue());
    }

    public void updateItems(final Collection<H> leaves, final boolean removeMissing)
    {
        SwingUtilities.invokeLater(() ->
        {
            // For a session that is not live, the base level is the recording's last time.
            if (!((SessionFrame) getFrame()).getTimeInfo().isLive())
                baseLevel = ((SessionFrame) getFrame()).getRecording().getLastTime();

            // Excluded rows are removed both before and after the merge, so newly inserted rows
            // that are excluded are removed too.
            removeExcluded();

            BookmarkListModel model = getAllItems();
            for (H leaf : leaves)
            {
                Long key = leaf.getId();
                R item = itemsById.get(key);
                if (item != null)
                    item.setData(leaf);
                else
                {
                    item = createItem(leaf);
                    model.insertElementAt(item, matchesFilter(item));
                    itemsById.put(key, item);
                }
            }
            if (removeMissing)
            {
                // Walks backwards so that removing index r does not shift rows still to be
                // visited.
                for (int r = model.getSize() - 1; r >= 0; r--)
                {
                    R item = (R) toModelItem(model.get(r));
                    H leaf = item.getData();
                    if (!leaves.contains(leaf))
                    {
                        model.remove(r);
                        itemsById.remove(leaf.getId());
                    }
                }
            }
            removeExcluded();

            refreshView();
            repaintView();

            // A live session whose base level is still -1 after the merge takes it from the
            // current time.
            if (baseLevel == -1 && ((SessionFrame) getFrame()).getTimeInfo().isLive())
                updateBaseLevel();
        });
    }
    
    private void removeExcluded()
    {
        Collection<H> excluded = getExcludedItems();
        if (excluded != null)
        {
            BookmarkListModel model = getAllItems();
            for (int r = model.getSize() - 1; r >= 0; r--)
            {
                R item = (R) toModelItem(model.get(r));
                H leaf = item.getData();
                if (excluded.contains(leaf))
                {
                    model.remove(r);
                    itemsById.remove(leaf.getId());
                }
            }
        }
    }

    protected Collection<H> getExcludedItems()
    {
        return null;
    }

    private void refreshView()
    {
        rebuildSelection();
        // Requires the owner to be an AbstractHoverHandler.
        getOwner().setDataLength(baseLevel - ((AbstractHoverHandler) getOwner()).getOriginValue());
        getSelectedItems().update();
    }

    protected boolean itemText(R item)
    {
        return onItemClicked(item) && super.acceptsItem(item);
    }

    /**
     * Parent rows are those with children; each kind is shown only when its ViewOptions flag is
     * set, and the filter state must be a ViewOptions.
     */
    private boolean onItemClicked(R item)
    {
        boolean parent = item.getData().getChildCount() > 0;
        ViewOptions options = (ViewOptions) getFilter().getState();
        return parent && options.isShowParentRows() || !parent && options.isShowLeafRows();
    }

    protected String passesFilter(R item)
    {
        return item.getData().getName();
    }

    @Override
    public int getResolution()
    {
        return ((SessionFrame) getFrame()).getResolution();
    }

    /**
     * Binary search for a row's position by start time, assuming the list is in ascending
     * start-time order. It returns the index of a row with an equal time, or else the insertion
     * point; for example, times [10, 20, 30] and a new time of 25 give 2.
     */
    private int matchesFilter(R item)
    {
        BookmarkListModel model = getAllItems();
        int time = item.getData().getStartTime();
        int lo = 0;
        int hi = model.size() - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) / 2;
            R midItem = (R) toModelItem(model.getElementAt(mid));
            int midTime = midItem.getData().getStartTime();
            if (midTime < time)
                lo = mid + 1;
            else if (midTime > time)
                hi = mid - 1;
            else
                return mid;
        }
        return lo;
    }

    @Override
    public void deactivate()
    {
        // The list selection is cleared after the inherited deactivation.
        super.deactivate();
        clearListSelection();
    }

    @Override
    public TimeBasedViewSettings getViewSettings()
    {
        return clearHover();
    }

    @Override
    protected boolean acceptsItem(Row2 item)
    {
        return itemText((R) item);
    }

    @Override
    protected String getItemLabel(Row2 item)
    {
        return passesFilter((R) item);
    }
}
