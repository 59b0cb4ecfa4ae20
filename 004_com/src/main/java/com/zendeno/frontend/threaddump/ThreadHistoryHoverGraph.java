/*
 * Draws each thread's state history as a horizontal bar and adds hover help on top of the base
 * history graph. When the pointer rests on a bar inside the thread's lifetime, updateHover asks
 * the monitor history view for the event at that time slot and shows it in a lazily created
 * ThreadSnapshotAction popup. If there is no event, it stores a message in tooltipText, which
 * getToolTip returns instead of the base tooltip. The fields tooltipText, lastTimeSlot and
 * stackPopup are shared by updateHover, clearHover and getToolTip, and clearHover resets the first
 * two on every miss.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.events.HistoryState;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ThreadStatus2;
import com.zendeno.core.records.ProfileRecord;
import com.zendeno.core.records.ThreadRecord;
import com.zendeno.core.util.collection.primitive.IntList;
import com.zendeno.frontend.bookmark.AbstractBookmarkView;
import com.zendeno.frontend.bookmark.BaseTableView;
import com.zendeno.frontend.views.MonitorHistory;
import com.zendeno.frontend.monitor.popup.MonitorEdge;
import com.zendeno.frontend.views.monitor.popup.MonitorHistoryTableModel;
import com.zendeno.frontend.views.toolbar.history.HistoryGraph;

import java.awt.Point;

public class ThreadHistoryHoverGraph extends HistoryGraph<ThreadRecord> {
    private ThreadHistoryView view;
    private ThreadSnapshotAction stackPopup;
    /**
     * Time slot the popup was last filled for; -1 means none, so the next hit always refreshes the
     * popup.
     */
    private int lastTimeSlot = -1;
    /**
     * When non-null, this message replaces the base class tooltip in getToolTip.
     */
    private String tooltipText;

    public ThreadHistoryHoverGraph(ThreadHistoryView view) {
        super(view);
        this.view = view;
        this.init();
    }

    public ThreadHistoryView getView() {
        return (ThreadHistoryView)super.getBaseView();
    }

    @Override
    protected void updateHover(Point point) {
        super.updateHover(point);
        // With monitor tooltips switched off, only the base hover runs and this class's hover
        // state is left as it is.
        if (!this.view.getOptions().isMonitorTooltipsEnabled()) {
            return;
        }
        this.tooltipText = null;
        int row = this.rowAtPoint(point);
        if (row < 0) {
            this.clearHover();
            return;
        }
        // Top of the row in viewport pixels: for example row 3 with a row height of 20 and a
        // scroll offset of 25 gives 35.
        int rowTop = row * this.getRowHeight() - this.getScrollPane().getScrollOffset();
        int y = point.y;
        int barOffset = this.getBarOffset();
        // Only the bar band of the row counts, from rowTop + barOffset up to, but not including,
        // that plus the bar height; gaps between bars clear the hover.
        if (y < rowTop + barOffset || y >= rowTop + this.getBarHeight() + barOffset) {
            this.clearHover();
            return;
        }
        // The pixel slot is shifted by the view container's time offset so it matches the absolute
        // slots stored in the record.
        int timeSlot = this.toTimeSlot(point.x) + this.getTimeOffset();
        ThreadRecord threadRecord = this.getRecord(row);
        IntList times = threadRecord.getStatusData().getTimes();
        ThreadInfo2 threadInfo = threadRecord.getThreadInfo();
        // Convert the end time to the graph's time slots; 0 means the thread is still alive
        int endSlot = (int)(threadInfo.getThreadEndTime() / 10000);
        if (endSlot == 0) {
            endSlot = this.view.getEndTimeSlot();
        }
        // A slot at or before the first recorded status time, or after the thread's end slot, is
        // outside the bar and is rejected, as is a record with no status times.
        if (times == null || times.size() == 0 || times.get(0) >= timeSlot || endSlot < timeSlot) {
            this.clearHover();
            return;
        }
        MonitorHistory array = this.getMainWindow().getViewContainer().getView(MonitorHistory.class);
        MonitorEdge monitorEdge = array.findEvent(threadInfo, (long)timeSlot * 10000);
        if (monitorEdge == null) {
            this.clearHover();
            // clearHover has just nulled tooltipText, so the message has to be set after it.
            if (this.getMainWindow().getSession().isMonitorRecordingEnabled()) {
                this.tooltipText = "No monitor events have been recorded here";
            }
            else {
                this.tooltipText = "<html>No monitor events have been recorded. Please go to<br><b>Monitors->Locking History Graph</b><br>and record monitor data to show stack traces in tool tips.";
            }
            return;
        }
        // The popup is refilled only when the pointer moves to a new slot, so moving within one
        // slot does not reposition it.
        if (this.lastTimeSlot != timeSlot) {
            if (this.stackPopup == null) {
                // Created once and then reused; the table model is passed only if the monitor
                // history view was active at that first moment.
                this.stackPopup = new ThreadSnapshotAction(array.isInactive() ? null : (MonitorHistoryTableModel)array.getContent().getModel(), this.getMainWindow(), this.view);
            }
            this.stackPopup.setEdge(monitorEdge);
            // A sticky popup that is already visible keeps its place and only gets the new edge.
            if (!this.stackPopup.isSticky() || !this.stackPopup.isPopupVisible()) {
                // Converts the hover point to screen coordinates using the scroll pane's view
                // component as origin.
                Point locationOnScreen = this.getScrollPane().getViewComponent().getLocationOnScreen();
                this.stackPopup.showPopup(locationOnScreen.x + point.x, locationOnScreen.y + point.y);
            }
            this.lastTimeSlot = timeSlot;
        }
    }

    @Override
    protected boolean isPopupShowing() {
        return this.stackPopup != null && this.stackPopup.isPopupVisible();
    }

    @Override
    protected void onMouseExit() {
        super.onMouseExit();
        this.clearHover();
    }

    private void clearHover() {
        this.tooltipText = null;
        this.lastTimeSlot = -1;
        // The popup stays open while the mouse is over it, so the user can move from the bar into
        // the popup without it closing.
        boolean mouseOverPopup = this.stackPopup != null && this.stackPopup.isMouseOver();
        if (this.stackPopup != null && this.stackPopup.isPopupVisible() && !mouseOverPopup) {
            this.stackPopup.hidePopup();
        }
    }

    @Override
    public String getToolTip(Point point) {
        if (this.tooltipText != null) {
            return this.tooltipText;
        }
        return super.getToolTip(point);
    }

    @Override
    protected String getEntityName() {
        return "Threads";
    }

    @Override
    protected HistoryState[] getAllStates() {
        return ThreadStatus2.values();
    }

    @Override
    protected HistoryState[] getVisibleStates() {
        // The thread view decides whether the legend and filters use the extended or the basic set
        // of states.
        return this.getView().getHistoryModel().hasExtendedStates() ? ThreadStatus2.EXTENDED_STATES : ThreadStatus2.BASIC_STATES;
    }

    @Override
    protected HistoryState getState(int code) {
        return ThreadStatus2.fromCode(code);
    }

    @Override
    protected HistoryState getDefaultState() {
        return ThreadStatus2.RUNNABLE;
    }

    @Override
    public int getTimeOffset() {
        return this.getMainWindow().getViewContainer().getTimeSlotOffset();
    }

    @Override
    public String getLabel(ProfileRecord record) {
        StringBuilder sb = new StringBuilder();
        // Names are escaped so that characters in thread names are not read as styled-label
        // markup.
        sb.append(StyledLabelUtil.escape(record.getName()));
        if (this.view.getOptions().isShowThreadGroup()) {
            sb.append(" {[");
            sb.append(StyledLabelUtil.escape(((ThreadRecord)record).getGroupInfo().getGroupName()));
            // Closes the styled segment so the group name is drawn grey, the text being
            // "{[group]:f:(128,128,128)}".
            sb.append("]:f:(128,128,128)}");
        }
        return sb.toString();
    }

    @Override
    public BaseTableView getBaseView() {
        return this.getView();
    }

    @Override
    public AbstractBookmarkView getBookmarkView() {
        return this.getView();
    }
}
