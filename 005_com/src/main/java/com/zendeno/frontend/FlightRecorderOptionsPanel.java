/*
 * Shows a dialog where the user ticks JDK Flight Recorder event categories to leave out when a
 * snapshot is loaded. There is one checkbox per non-frontend event type, held in an EnumMap that
 * three methods share. The button hook fills the map, the content hook lays the boxes out in that
 * order, and getCredentials turns the ticked boxes into the set of types to load. Because of that
 * order, createButtons must run before getScaledSavedBounds.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.core.base.EventType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FlightRecorderOptionsPanel extends AbstractDialog {
    private static final int PREFERRED_WIDTH = 430;
    /**
     * Keyed by event type and filled only in createButtons, so it holds exactly the non-frontend
     * events once the buttons exist.
     */
    private EnumMap<EventType, JCheckBox> checkBoxes = new EnumMap<>(EventType.class);

    public FlightRecorderOptionsPanel(FrontendContext frontendContext) {
        super(frontendContext.getWindow());
        initialize2();
    }

    // returns the event types to load, i.e. all types whose exclusion box is not checked
    public EnumSet<EventType> getCredentials() {
        // When isReady() is true, the caller gets null instead of a set.
        if (isReady()) {
            return null;
        }
        Set set = this.checkBoxes.entrySet().stream().filter(entry -> entry.getValue().isSelected())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        // The empty check is needed because EnumSet.copyOf throws on an empty plain collection.
        // Otherwise the complement is taken over every EventType, so frontend events that have no
        // box are always included. Example: ticking only one category returns all types except
        // that one.
        return set.isEmpty() ? EventType.all() : EnumSet.complementOf(EnumSet.copyOf(set));
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("flight.recorder.snapshot.options.title");
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        for (EventType eventType : EventType.nonFrontendEvents) {
            this.checkBoxes.put(eventType, new JCheckBox(eventType.toString()));
        }
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new MessageLabel(FrontendMessages.getText("jfr.exclude.event.types", "To reduce the overhead when loading JDK Flight Recorder snapshots, you can exclude certain event categories if they are not required for your analysis.\n\nExclude the following event categories:")), "wrap para, growx");
        // Reads boxes from the map that createButtons filled; a missing entry would add null here.
        for (EventType eventType : EventType.nonFrontendEvents) {
            panel.add(this.checkBoxes.get(eventType));
        }
        return panel;
    }

    @Override
    protected int getBaseWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }
}
