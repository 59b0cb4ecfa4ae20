/*
 * Handles mouse movement over the ThreadHistoryPanel timeline. Over a row's state bar it converts
 * x to a time, asks MonitorsView for that thread's lock event at that time, and shows a
 * ThreadDumpAction popup for it; if no event is found, it sets a plain tooltip message instead.
 * The popup is created once and reused. lastColumn and tooltipText are cleared by
 * hidePopupAndReset. It also maps thread states to LabeledColor values for the base handler and
 * formats the row labels.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.calltree.LabeledColor;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.rows.Row2;
import com.zendeno.core.rows.ThreadRow;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.locking.LockingHistoryGraphView;
import com.zendeno.frontend.views2.monitors.locking.events.LockEvent;
import com.zendeno.frontend.views2.stacktrace.timeline.AbstractHoverHandler;

import java.awt.Point;

public class ThreadTimelineTooltip extends AbstractHoverHandler<ThreadRow> {

    private ThreadHistoryPanel panel;
    private ThreadDumpAction popup;
    /**
     * Time at which the popup was last shown, or -1 after a reset; it stops redisplay while the
     * mouse stays on the same time.
     */
    private int lastColumn = -1;
    /**
     * Set only when no lock event exists at the hovered time; getToolTipText prefers it over the
     * base text.
     */
    private String tooltipText;

    public ThreadTimelineTooltip(ThreadHistoryPanel panel) {
        super(panel);
        this.panel = panel;
        init();
    }

    @Override
    protected void handleMouseMove(Point p) {
        super.handleMouseMove(p);

        // With monitor tool tips off, this returns before any reset, leaving the popup and message
        // as they were.
        if (!panel.getSettings().isMonitorToolTips()) return;

        tooltipText = null;

        int row = getRowIndex(p);
        if (row < 0) {
            hidePopupAndReset();
            return;
        }

        int rowHeight = getRowHeight();
        // Top of the hovered row in view coordinates: row 3 at height 20 with scroll offset 15
        // gives y = 45.
        int y = row * rowHeight - getTimelineView().getScrollOffset();

        // Only the state bar inside the row reacts to the mouse
        if (p.y < y + 6 || p.y >= y + 8 + 6) {
            hidePopupAndReset();
            return;
        }

        // Timeline times are thread times divided by 10000, which is why the end time is divided
        // and the lookup below multiplies.
        int mouseTime = timeAt(p.x) + getTimeOffset();

        ThreadRow threadRow = getRowAt(row);
        NodeAnnotation annotation = threadRow.getStateData().getMonitorEvents();
        ThreadInfo2 thread = threadRow.getThread();
        int end = (int) (thread.getThreadEndTime() / 10000L);
        // Integer division truncates toward zero, so a live thread's -1 end time becomes 0 and is
        // measured against the panel's current time.
        if (end == 0) end = panel.getCurrentTime();

        // Rejected when there are no monitor events, when the first annotation value is at or
        // after the mouse time, or when the mouse lies past the thread's end.
        if (annotation == null || annotation.size() == 0 || annotation.get(0) >= mouseTime || end < mouseTime) {
            hidePopupAndReset();
            return;
        }

        MonitorsView monitorsView = getSessionFrame().getMainPanel().getView(MonitorsView.class);
        LockEvent ev = monitorsView.findLockEvent(thread, mouseTime * 10000L);
        if (ev == null) {
            // The reset runs before the message is set, because the reset clears tooltipText.
            hidePopupAndReset();
            if (getSessionFrame().getController().hasPendingTelemetry()) {
                tooltipText = "No monitor events have been recorded here";
            } else {
                tooltipText = "<html>No monitor events have been recorded. Please go to<br>" +
                    "<b>Monitors->Locking History Graph</b>" +
                    "<br>and record monitor data to show stack traces in tool tips.";
            }
            return;
        }

        // Nothing is redone while the mouse stays at the time already shown.
        if (lastColumn == mouseTime) return;

        // Created on first need, because it needs the monitors view's locking history graph.
        if (popup == null) {
            popup = new ThreadDumpAction(
                (LockingHistoryGraphView) monitorsView.getLockingHistoryGraph().getView(),
                panel);
        }

        popup.setLockEvent(ev);
        // The popup is reopened only when it is not loaded or not visible; otherwise it just
        // receives the new lock event.
        if (!popup.isLoaded() || !popup.isPopupVisible()) {
            // The popup position is the mouse point converted to screen coordinates.
            Point location = getTimelineView().getComponent().getLocationOnScreen();
            popup.showPopup(location.x + p.x, location.y + p.y);
        }

        lastColumn = mouseTime;
    }

    @Override
    protected boolean isTooltipActive() {
        return popup != null && popup.isPopupVisible();
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        hidePopupAndReset();
    }

    private void hidePopupAndReset() {
        tooltipText = null;
        lastColumn = -1;
        // A pinned popup stays open, but the message and lastColumn are still reset.
        boolean pinned = popup != null && popup.isPinned();
        if (popup != null && popup.isPopupVisible() && !pinned) {
            popup.hidePopup();
        }
    }

    @Override
    public String getToolTipText(Point pnt) {
        if (tooltipText != null) return tooltipText;
        return super.getToolTipText(pnt);
    }

    @Override
    protected String getTitle() {
        return "Threads";
    }

    @Override
    protected LabeledColor[] getAllStates() {
        return com.zendeno.core.model.ThreadState.values();
    }

    @Override
    protected LabeledColor[] getDefaultStates() {
        return com.zendeno.core.model.ThreadState.activeStates;
    }

    @Override
    protected LabeledColor stateAt(int state) {
        return com.zendeno.core.model.ThreadState.fromId(state);
    }

    @Override
    protected LabeledColor getRunnableState() {
        return com.zendeno.core.model.ThreadState.RUNNABLE;
    }

    @Override
    public int getTimeOffset() {
        // This offset is added to timeAt in handleMouseMove.
        return getSessionFrame().getMainPanel().getTimeOffset();
    }

    @Override
    public String describeThread(Row2 thread) {
        StringBuilder buf = new StringBuilder();
        buf.append(StyledLabelUtil.escape(thread.getName()));

        // The group name is escaped and wrapped in styled-label markup in gray (128,128,128); the
        // cast assumes every row passed in is a ThreadRow.
        if (panel.getSettings().isShowGroupNames()) {
            buf.append(" {[");
            buf.append(StyledLabelUtil.escape(((ThreadRow) thread).getDescription().getGroupName()));
            buf.append("]:f:(128,128,128)}");
        }

        return buf.toString();
    }
}
