/*
 * Draws the thread history timeline, with one ObjectRecord sample per row, coloured by
 * ThreadStatus2 series, and shows a stack popup for monitor events while the pointer is over a
 * row's bar. onCursorSet turns the pointer position into a row and a time, checks the bar's
 * vertical bounds and the thread's lifetime, then looks up a MonitorEdge in the MonitorsSection.
 * If it finds one, it shows a ThreadHistoryAction popup that is built only once. If not, it stores
 * a fallback string that getTooltipText returns ahead of the superclass text. hideTooltip resets
 * the stored text and the last hovered time, so the next hover shows the popup again.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.core.model.LegendEntry;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.d.b.b.list.SelectableListView;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph;
import com.zendeno.frontend.lockgraph.MonitorEdge;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.timeline.sorting.TimelinePanel;

import java.awt.Point;

public class ThreadHistoryGraph extends TimelinePanel<ObjectRecord> {
    private ThreadHistoryView threadView;
    private ThreadHistoryAction stackPopup;
    /**
     * Time of the last popup shown. hideTooltip resets it to -1, so the next hover counts as a new
     * time.
     */
    private int lastHoveredTime = -1;
    /**
     * Fallback text set when no monitor event is found. While it is non-null it replaces the
     * default tooltip.
     */
    private String tooltipText;

    public ThreadHistoryGraph(ThreadHistoryView view) {
        super(view);
        threadView = view;
        initialize();
    }

    public ThreadHistoryView getConfig() {
        return (ThreadHistoryView) super.getSelectableView();
    }

    @Override
    protected void onCursorSet(Point p) {
        super.onCursorSet(p);
        // With monitor tool tips off, the method returns early and leaves any popup and stored
        // text untouched.
        if (!threadView.refreshView().isShowMonitorToolTips()) {
            return;
        }
        tooltipText = null;
        int row = rowAt(p);
        if (row < 0) {
            hideTooltip();
            return;
        }
        // Top pixel of the row on screen: row index times row height, minus the scroll offset. For
        // example, row 3 with height 20 and offset 25 gives 35.
        int y = row * getRowHeight() - getScrollController().getScrollOffset();
        // only the bar area of the row shows a popup
        if (p.y < y + getBarTop() || p.y >= y + getBarHeight2() + getBarTop()) {
            hideTooltip();
            return;
        }
        // Pointer x converted to a time unit, shifted by the start offset, which is the profile
        // data's selection index.
        int time = toTime(p.x) + getStartOffset();
        ObjectRecord sample = getRecordAt(row);
        Intervals bars = sample.getIntervals().getBounds();
        ThreadRecord thread = sample.getRecord();
        // The end time divided by 10000 is in the same units as time; the monitor lookup
        // multiplies by 10000L to go back. Integer division turns a negative end time such as -1
        // into 0, and 0 is treated as still running, so the selected tick becomes the end.
        int end = (int) (thread.getThreadEndTime() / 10000);
        if (end == 0) {
            end = threadView.getSelectedTick();
        }
        // No popup when the row has no intervals, when its first boundary is not before the
        // hovered time, or when the time is past the thread's end.
        if (bars == null || bars.isEmpty() || bars.getBoundary(0) >= time || end < time) {
            hideTooltip();
            return;
        }
        MonitorsSection monitorRecorder = getFrontend().getProfileData().findSection(MonitorsSection.class);
        // The 10000L literal makes the multiplication happen in long, so large times do not
        // overflow int.
        MonitorEdge stackTrace = monitorRecorder.findThreadState(thread, time * 10000L);
        if (stackTrace == null) {
            hideTooltip();
            // With recording settings enabled the text is a short notice. Otherwise it is HTML
            // telling the user where to record monitor data.
            if (getFrontend().getEventBus().getSession().getRecordingSettings().isEnabled()) {
                tooltipText = "No monitor events have been recorded here";
            } else {
                tooltipText = "<html>No monitor events have been recorded. Please go to" + "<br>" + "<b>Monitors->Locking History Graph</b>" + "<br>" + "and record monitor data to show stack traces in tool tips.";
            }
            return;
        }
        // The popup changes only when the hovered time changes, so moving within one time unit
        // does not show it again.
        if (lastHoveredTime != time) {
            if (stackPopup == null) {
                // The locking graph is passed only when it is not hidden; otherwise the popup gets
                // null.
                LockingHistoryGraph lockPanel = monitorRecorder.isLockingGraphHidden() ? null : (LockingHistoryGraph) monitorRecorder.getLockingHistoryView().getGraph();
                stackPopup = new ThreadHistoryAction(lockPanel, getFrontend(), threadView);
            }
            stackPopup.setEdge(stackTrace);
            // The new edge is always set, but the popup is positioned again (component screen
            // location plus pointer offset) only when it is not ready or not visible.
            if (!stackPopup.isReady() || !stackPopup.isPopupVisible()) {
                Point xy = getScrollController().getComponent().getLocationOnScreen();
                stackPopup.showPopup(xy.x + p.x, xy.y + p.y);
            }
            lastHoveredTime = time;
        }
    }

    @Override
    protected boolean isPopupShowing() {
        return stackPopup != null && stackPopup.isPopupVisible();
    }

    @Override
    protected void clearSelection() {
        super.clearSelection();
        hideTooltip();
    }

    private void hideTooltip() {
        tooltipText = null;
        lastHoveredTime = -1;
        // A visible popup stays open while it reports being hovered, so the pointer can move into
        // it.
        boolean hovered = stackPopup != null && stackPopup.isHovered();
        if (stackPopup != null && stackPopup.isPopupVisible() && !hovered) {
            stackPopup.hidePopup();
        }
    }

    @Override
    public String getTooltipText(Point e) {
        if (tooltipText != null) {
            return tooltipText;
        }
        return super.getTooltipText(e);
    }

    @Override
    protected String getViewName() {
        return "Threads";
    }

    @Override
    protected LegendEntry[] getAllSeries() {
        return ThreadStatus2.values();
    }

    @Override
    protected LegendEntry[] getVisibleSeries() {
        // Uses SELECTABLE_ITEMS when the parent ThreadsView reports a monitor view, and
        // SELECTABLE_STATES otherwise.
        return getConfig().removeExcluded().isMonitorView() ? ThreadStatus2.SELECTABLE_ITEMS : ThreadStatus2.SELECTABLE_STATES;
    }

    @Override
    protected LegendEntry getSeriesAt(int i) {
        return ThreadStatus2.fromId(i);
    }

    @Override
    protected LegendEntry getDefaultSeries() {
        return ThreadStatus2.RUNNABLE;
    }

    @Override
    public int getStartOffset() {
        return getFrontend().getProfileData().getSelectionIndex();
    }

    @Override
    public String getItemLabel(NamedItem sample) {
        StringBuilder displayString = new StringBuilder();
        // Both the label and the group name are escaped, so their text is never read as
        // styled-label markup. The group name is wrapped in gray (128,128,128) styling.
        displayString.append(StyledLabelUtil.escape(sample.createState()));
        if (threadView.refreshView().isShowGroupNames()) {
            displayString.append(" {[");
            displayString.append(StyledLabelUtil.escape(((ObjectRecord) sample).getThreadRecord().getGroupName()));
            displayString.append("]:f:(128,128,128)}");
        }
        return displayString.toString();
    }

    @Override
    public SelectableListView getSelectableView() {
        return getConfig();
    }

    @Override
    public ChartSettingsHolder getChartSettings() {
        return getConfig();
    }

    @Override
    public PopupChartPanel getView() {
        return getConfig();
    }
}
