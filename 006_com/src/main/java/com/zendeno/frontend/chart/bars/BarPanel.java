/*
 * Keeps a chart's rows of counter samples in start-time order and shows the subset that passes the
 * filter bar. Rows arrive from ProfileData through loadResults, or as a batch of sources through
 * scheduleUpdate, which queues a RefreshTask. Both paths keep rows, rowsByKey and visibleRows in
 * step and finish in syncRows or refresh. visibleRows is the model for the row PopupList and,
 * through storeSettings, for the BarView canvas. timeSlot, read through loadSettings, is the end
 * time used for rows that have not ended. Subclasses supply the filter bar, the row conversions
 * and the view mode.
 */
package com.zendeno.frontend.chart.bars;

import com.zendeno.core.model2.ListItem;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model.CounterSource;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.d.b.charts.IntervalGraphBase;
import com.zendeno.frontend.d.b.charts.RefreshingListModel;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.ui.BookmarkController;
import com.zendeno.frontend.ui.FilterPanel;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.TimelineView;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.SwingUtilities;

public abstract class BarPanel extends IntervalGraphBase {
    /**
     * All rows, sorted by sample start time so findInsertIndex can binary-search them; visibleRows
     * holds the filtered subset in the same order.
     */
    RefreshingListModel rows = new RefreshingListModel();
    private RefreshingListModel visibleRows = new RefreshingListModel();
    private FilterPanel filterBar;
    /**
     * Current time as reduced by updateTimeSlot, or -1 after onClear until a live refresh sets it
     * again.
     */
    int timeSlot;
    /**
     * Maps a sample's record id to its row, so a refreshed sample updates its existing row instead
     * of adding a second one; every add to or remove from rows is mirrored here.
     */
    Map rowsByKey;
    PopupList list;
    private MouseListener popupListener;

    private AbstractPopupHost popupMenu2;

    public BarPanel(BaseView view) {
        super(view);
        this.rowsByKey = new HashMap();
    }

    protected abstract FilterPanel createFilterBar();

    protected abstract List getRows(ProfileData data);

    protected abstract ListItem toRow(CounterSource item);

    protected abstract ListItem toRowOf(Object model);

    @Override
    public void onClear() {
        super.onClear();
        this.rows.removeAllElements();
        this.visibleRows.removeAllElements();
        this.getBarView().resetZoom();
        this.rowsByKey.clear();
        this.filterBar.resetSilently();
        // -1 marks the slot as unset; RefreshTask recomputes it on its next run in a live session.
        this.timeSlot = -1;
    }

    @Override
    public void onSnapshotUnload() {
        super.onSnapshotUnload();
    }

    public void resetHighlight() {
        this.list.initDelegate();
    }

    /**
     * Synchronized so two callers can't rebuild visibleRows at the same time; the canvas is
     * refreshed after the rebuild so it draws the new row set.
     */
    public synchronized void refresh() {
        this.visibleRows.fireContentsChangedLater();
        this.rebuildVisibleRows();
        this.getBarView().refreshView();
    }

    @Override
    protected RowModel createTimeline() {
        return new BookmarkController(this);
    }

    /**
     * Despite its name, returns the visible-row model, which BarView's constructor hands to its
     * superclass as the list it draws.
     */
    public RefreshingListModel storeSettings() {
        return this.visibleRows;
    }

    public int loadSettings() {
        return this.timeSlot;
    }

    protected FilterPanel chooseOutputFile() {
        return this.filterBar;
    }

    /**
     * Writes the rows back into the data's list in their current order, replacing what it held;
     * the reverse of loadResults.
     */
    public void applyResults(ProfileData data) {
        List list = this.getRows(data);
        list.clear();
        Enumeration enumeration = this.rows.elements();
        while (enumeration.hasMoreElements())
            list.add(this.toRowOf(enumeration.nextElement()));

    }

    /**
     * Appends each row from the data to rows and rowsByKey without clearing them first (onClear
     * does that), then filters and resizes the chart.
     */
    public void loadResults(ProfileData data) {
        this.updateTimeSlot();
        List list = this.getRows(data);
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ListItem item = (ListItem)iterator.next();
            this.rowsByKey.put(item.getSample().getRecordId(), item);
            this.rows.addElement(item);
        }

        this.syncRows();
    }

    protected void updateTimeSlot() {
        FrontendFrame frame = (FrontendFrame)this.getSession();
        // Integer division: a current time of 259999 gives slot 25. The chart length is the slot
        // minus getInitialZoom, so slot 25 with 5 gives length 20.
        this.timeSlot = (int)(frame.getSessionControl().getCurrentTime() / 10000L);
        TimelinePanel panel = this.getBarView();
        panel.setLength(this.loadSettings() - panel.getInitialZoom());
    }

    public void scheduleUpdate(Collection sources, boolean removeMissing) {
        SwingUtilities.invokeLater(new RefreshTask(this, sources, removeMissing));
    }

    /**
     * Walks backwards so removing index i doesn't shift indices still to be visited. Nothing is
     * removed unless a subclass overrides getRowsToRemove to return a non-null collection of
     * samples.
     */
    void removeRows() {
        Collection keysToRemove = this.getRowsToRemove();
        if (keysToRemove != null)
            for (int i = this.rows.getSize() - 1; i >= 0; i--) {
                ListItem item = this.toRowOf(this.rows.get(i));
                CounterSource source = item.getSample();
                if (keysToRemove.contains(source)) {
                    this.rows.remove(i);
                    this.rowsByKey.remove(source.getRecordId());
                }
            }

    }

    protected Collection getRowsToRemove() {
        return null;
    }

    /**
     * Same length rule as updateTimeSlot, but it reuses the stored timeSlot instead of reading the
     * session clock.
     */
    void syncRows() {
        this.rebuildVisibleRows();
        this.getBarView().setLength(this.timeSlot - this.getBarView().getInitialZoom());
        this.visibleRows.fireContentsChangedLater();
    }

    /**
     * Builds the filtered list first and touches visibleRows only if it differs, so listeners
     * aren't notified when filtering changes nothing.
     */
    private void rebuildVisibleRows() {
        List newVisibleRows = new ArrayList();
        int size = this.rows.getSize();
        for (int i = 0; i < size; i++) {
            ListItem item = this.toRowOf(this.rows.getElementAt(i));
            if (this.matchesFilter(item))
                newVisibleRows.add(item);
        }

        // Rows are compared by identity and position, so the same rows in a new order also count
        // as a change.
        boolean changed = newVisibleRows.size() != this.visibleRows.size();
        if (!changed)
            for (int i = 0; i < newVisibleRows.size(); i++)
                if (newVisibleRows.get(i) != this.visibleRows.get(i)) {
                    changed = true;
                    break;
                }

        if (changed) {
            this.visibleRows.removeAllElements();
            for (Iterator iterator = newVisibleRows.iterator(); iterator.hasNext();) {
                ListItem item = (ListItem)iterator.next();
                this.visibleRows.addElement(item);
            }

            this.visibleRows.fireContentsChangedLater();
        }
    }

    private boolean matchesFilter(ListItem item) {
        return this.matchesType(item) && this.matchesName(item);
    }

    private boolean matchesType(ListItem item) {
        CounterSource source = item.getSample();
        boolean active = source.getEndMillis() == 0;
        StateSource type = (StateSource)this.chooseOutputFile().getSelectedType();
        // The selected type decides this: isReadOnly keeps rows that are still open (no end time),
        // and isActive keeps rows that have ended.
        return active && type.isReadOnly() || !active && type.isActive();
    }

    /**
     * A null matcher array means there is no name filter, so every row passes. Otherwise the name
     * must fully match (matches, not find) at least one non-null matcher, so an empty array, or
     * one holding only nulls, rejects every row. Matchers are reset in place, so they are shared
     * with the filter bar.
     */
    private boolean matchesName(ListItem item) {
        String name = item.getSample().getName();
        Matcher matchers[] = this.chooseOutputFile().getMatchers();
        if (matchers == null) {
            return true;
        } else {
            Matcher candidates[] = matchers;
            int i = candidates.length;
            for (int j = 0; j < i; j++) {
                Matcher matcher = candidates[j];
                if (matcher == null)
                    continue;
                matcher.reset(name);
                if (matcher.matches())
                    return true;
            }

            return false;
        }
    }

    /**
     * The row list over the bar chart's row header; its selection is the selected row.
     */
    public PopupList getRowList() {
        return this.list;
    }

    public BarView getBarView() {
        return (BarView)super.getCanvas();
    }

    @Override
    protected void onInit() {
        // The popup listener is created only when a subclass supplies a popup host; without one,
        // getSecondaryMouseListener returns null. The filter bar is created only after
        // super.onInit.
        this.popupMenu2 = this.createPopupMenu2();
        if (this.popupMenu2 != null) {
            this.popupListener = new PopupTriggerListener(this);
            this.popupMenu2.addPopupMenuListener(new PopupClearListener(this));
        }
        super.onInit();
        this.filterBar = this.createFilterBar();
    }

    protected AbstractPopupHost getPopupMenu2() {
        return this.popupMenu2;
    }

    public abstract TimelineView getViewMode();

    protected AbstractPopupHost createPopupMenu2() {
        return null;
    }

    /**
     * Reached only through PopupTriggerListener, which onInit creates only when popupMenu2 is
     * non-null, so the host is present here. Acts only on popup triggers over a row: that row
     * becomes the popup's model and the list's selection, which PopupClearListener clears when the
     * menu closes.
     */
    void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger())
            return;
        Point point = e.getPoint();
        int row = this.getBarView().getRowAt(point);
        if (row < 0)
            return;
        ListItem item = this.getBarView().getSegmentAt(row);
        item.setHidden(true);
        this.getBarView().adjustScroll(row);
        this.popupMenu2.setModel(item);
        this.list.setSelectedIndex(row);
        this.popupMenu2.show((Component)e.getSource(), e.getX(), e.getY());
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        this.getContentPanel().add(this.filterBar, "North");
        // The list follows the chart's row header, which exists once createCards made the canvas.
        this.list = new PopupList(this);
        this.getBarView().getChart().add(this.list, "hidemode 3");
        this.list.setModel(this.visibleRows);
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public int getPriority() {
        FrontendFrame frame = (FrontendFrame)this.getSession();
        return frame.getProfiledMethodCount();
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        this.addMouseListener(new MouseExitListener(this));
        this.addComponentListener(new ComponentHideListener(this));
    }

    @Override
    public MouseListener getSecondaryMouseListener() {
        return this.popupListener;
    }

    @Override
    protected void addHtmlItems(List list) {
        super.addHtmlItems(list);
        // Adds the filter settings to the exported summary: the selected type always, the filter
        // text only when it isn't empty.
        list.add(new SelectableItem((new StringBuilder("Show ")).append(this.filterBar.getItemName()).toString(),
                ((StateSource)this.filterBar.getSelectedType()).toString()));
        String filter = this.filterBar.getFilterText();
        if (!filter.equals(""))
            list.add(new SelectableItem("Filtered names", filter));
    }

    @Override
    public void onItemAdded(ItemEvent event) {
        super.onItemAdded(event);
        this.visibleRows.fireContentsChangedLater();
    }

    // binary search over the rows, which are sorted by start time
    int findInsertIndex(ListItem item) {
        CounterSource counter = item.getSample();
        int counterTimeStamp = counter.getStartMillis();
        int lowIndex = 0;
        // Example: start times 10, 20, 30 and a new row at 25. Mid 1 (20 < 25) moves low to 2,
        // then mid 2 (30 > 25) moves high to 1, and the loop ends returning 2, between 20 and 30.
        for (int highIndex = this.rows.size() - 1; lowIndex <= highIndex;) {
            int midIndex = (lowIndex + highIndex) / 2;
            ListItem midElement = (ListItem)this.toRowOf(this.rows.getElementAt(midIndex));
            int midTimeStamp = midElement.getSample().getStartMillis();
            if (midTimeStamp < counterTimeStamp)
                lowIndex = midIndex + 1;
            else if (midTimeStamp > counterTimeStamp)
                highIndex = midIndex - 1;
            else
                return midIndex;
        }

        // On an equal start time the matching index is returned instead, so the new row lands
        // before that existing row.
        return lowIndex;
    }

    @Override
    public void onShow() {
        super.onShow();
        this.resetHighlight();
    }

    @Override
    public TimelineView getViewSettings() {
        return this.getViewMode();
    }

    @Override
    public TimelinePanel getCanvas() {
        return this.getBarView();
    }
}
