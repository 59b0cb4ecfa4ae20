/*
 * Builds a two-row summary panel with a "Current event:" row for the ALL scope and an "Event of
 * interest:" row for the INTEREST scope. Each row holds the scope's navigation buttons followed by
 * a styled text label, and the second row ends with a threshold selector. Each EventLabel
 * registers itself in labelsByType when it is constructed, so update routes new counts and times
 * to the label of the matching scope. Construction reads the buttons from the owner's view, so
 * that view must be a LockingHistoryGraphView that already offers buttons for both scopes.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.monitors.RecordingThresholdPanel;
import com.zendeno.frontend.locking.LockingHistoryGraphView.EventScope;
import com.zendeno.frontend.marking.MoveToEventAction;

import java.util.EnumMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EventLabelPanel extends JPanel {
    public static final String EVENT_OF_INTEREST_LABEL = "eventOfInterestLabel";
    public static final String CURRENT_EVENT_LABEL = "currentEventLabel";
    public static final String LABEL_PREFIX = "label_";
    public static final String MOVE_PREFIX = "move_";

    /**
     * The owner supplies the frame for the selector, the view that provides the buttons, and the
     * host view whose start time anchors formatted times.
     */
    private LockingHistoryMonitor owner;
    private EnumMap<EventScope, EventLabel> labelsByType = new EnumMap<>(EventScope.class);
    private RecordingThresholdPanel selector;
    
    public EventLabelPanel(LockingHistoryMonitor owner) {
        this.owner = owner;
        this.selector = new RecordingThresholdPanel((SessionFrame) owner.getFrame());

        // Seven layout columns, the last one growing, and two rows; each EventLabel fills columns
        // after the leading text label, and the "newline" constraint below starts the second row.
        setLayout(new MigLayout(SwingLafUtils.anchorConstraints(SwingLafUtils.Edge.TOP), "[][][][][][][grow]", "[][]"));
        JLabel currentEventLabel = new JLabel("Current event:");
        add(SwingLafUtils.withName(currentEventLabel, CURRENT_EVENT_LABEL));
        // The ALL label is built with isInterest true, so only that row can show the time or range
        // suffix; the INTEREST label is built with false.
        new EventLabel(EventScope.ALL, true).addComponents();
        JLabel eventOfInterestLabel = new JLabel("Event of interest:");
        add(SwingLafUtils.withName(eventOfInterestLabel, EVENT_OF_INTEREST_LABEL), "newline");
        EventLabel labelOfInterest = new EventLabel(EventScope.INTEREST, false);
        labelOfInterest.addComponents();
        // The selector takes the remaining space of the second row and sits against the right
        // edge.
        add(selector, "align right");
    }

    public void update(EventScope type, int selectedIndex, int eventCount, boolean showCurrent,
                       int eventsBefore, int eventsAfter, long rangeStart, long rangeEnd) {
        // Only scopes that were given an EventLabel in the constructor have a map entry; for any
        // other scope get returns null and the call fails.
        labelsByType.get(type).updateText(selectedIndex, eventCount, showCurrent, eventsBefore, eventsAfter, rangeStart, rangeEnd);
    }

    private class EventLabel {
        private EventScope type;
        private boolean isInterest;
        private StyledLabel label;

        private EventLabel(EventScope type, boolean isInterest) {
            this.type = type;
            this.isInterest = isInterest;
            // Registering here, before any text is set, is what lets the panel's update method
            // find this label by scope.
            labelsByType.put(type, this);
            label = new StyledLabel();
            // Initial state with showCurrent true and zero counts renders as a bold "1" followed
            // by " / 0".
            updateText(0, 0, true, 0, 0, 0, 0);
        }

        public void updateText(int selectedIndex, int eventCount, boolean showCurrent,
                               int eventsBefore, int eventsAfter, long rangeStart, long rangeEnd) {
            // The text uses StyledLabelBuilder markup, where "{text:b}" makes text bold and
            // "{text:f:(r,g,b)}" sets its foreground color.
            StringBuilder sb = new StringBuilder();
            if (showCurrent) {
                sb.append("{");
                // selectedIndex is zero-based but shown one-based; for example, selectedIndex 4
                // with eventCount 12 shows a bold "5" followed by " / 12".
                sb.append(selectedIndex + 1);
                sb.append(":b} / ");
                sb.append(eventCount);
            } else {
                // With no events, the scope's empty message is shown in gray; otherwise the
                // position is given as counts, for example "3 before / 7 after".
                if (eventCount == 0) {
                    sb.append("{");
                    sb.append(type.getEmptyMessage());
                    sb.append(":f:(128,128,128)}");
                } else {
                    sb.append(eventsBefore);
                    sb.append(" before / ");
                    sb.append(eventsAfter);
                    sb.append(" after");
                }
            }
            // A bound of zero or less means no time is known, so the suffix is added only when
            // both bounds are positive; equal bounds describe one point and print "[at t]".
            if (isInterest && rangeStart > 0 && rangeEnd > 0) {
                if (rangeStart == rangeEnd) {
                    sb.append("  [at ");
                    sb.append(formatTime(rangeStart));
                    sb.append("]");
                } else {
                    sb.append("  [selected range ");
                    sb.append(formatTime(rangeStart));
                    sb.append(" to ");
                    sb.append(formatTime(rangeEnd));
                    sb.append("]");
                }
            }
            StyledLabelBuilder.setStyledText(label, sb.toString());
        }

        private String formatTime(long time) {
            // Times are shown as the offset from the controller's start time, treated as
            // microseconds; the true argument is passed through to the formatter unchanged.
            return DurationFormatter.formatDuration(time - owner.getHostView().getFrame().getController().getStartTime(),
                    true, DurationFormatter.DurationUnit.MICROSECONDS);
        }

        public void addComponents() {
            // The buttons are added in the iteration order of the returned map, ahead of the
            // label, and each one is named "move_" plus the scope name plus the category name,
            // with no separator.
            for (MoveToEventAction action : ((LockingHistoryGraphView) owner.getView()).getButtons(type).values()) {
                JButton button = action.createButton(false);
                button.setName(MOVE_PREFIX + type.name() + action.getCategory().name());
                add(button);
            }
            label.setName(LABEL_PREFIX + type.name());
            add(label);
        }
    }

    /**
     * Only the threshold selector is refreshed here; the labels change only through update.
     */
    public void refresh() {
        selector.refresh();
    }
}
