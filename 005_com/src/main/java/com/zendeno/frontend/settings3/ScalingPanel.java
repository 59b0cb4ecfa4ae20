/*
 * The base for settings sections that show one scale entry per column of the event types selected
 * in the event browser. refresh removes the previous entries from the container, has the subclass
 * fill new ones, relays out the owning dialog and resizes it later on the event queue. Each
 * ScalingEntry pairs its panel with an action that stores the choice, and updateEntries runs all
 * actions; a dialog calls refresh when it loads and updateEntries when it applies. createEntry and
 * createScale map a column type to an enum radio group preselected from ScaleSettings.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.OptionPanels;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.view.settings.ScaleSettings;
import com.zendeno.views.options.FrequencyScale;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.SizeScale;
import com.zendeno.display.units.TimeScale;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.openjdk.jmc.common.item.IAccessorKey;

public abstract class ScalingPanel {
    /**
     * Holds exactly the entries whose panels are currently in the container, so refresh can remove
     * them again.
     */
    private List<ScalingEntry> entries = new ArrayList<ScalingEntry>();
    private JfrEventBrowserView session;
    private ViewSettingsDialog<?> view;
    private final JPanel panel;

    public ScalingPanel(JfrEventBrowserView browserData, ViewSettingsDialog<?> view, JPanel panel) {
        session = browserData;
        this.view = view;
        this.panel = panel;
    }

    protected abstract void fillPanel(List<EventEntry> list, JPanel panel, List<ScalingEntry> entries);

    protected JfrEventBrowserView getSession() {
        return session;
    }

    public void refresh() {
        for (ScalingEntry entry : entries) {
            // Only the entries' own panels are removed, so other components in the shared
            // container stay.
            panel.remove(entry.getPanel());
        }
        entries.clear();
        List accessors = session.getSelectedAccessors();
        // With no selected event types the list stays empty and the container gets no entries.
        if (!accessors.isEmpty()) {
            fillPanel(accessors, panel, entries);
        }
        // Called whether or not entries were added, so removed entries also disappear from the
        // layout.
        view.relayout();
        if (isSingleScale()) {
            // Only single-scale panels hide the container; for others it keeps whatever visibility
            // it had.
            panel.setVisible(!entries.isEmpty());
        }
        // Deferred to the event queue so the dialog's bounds are computed after the current event,
        // including the relayout, has been handled.
        EventQueue.invokeLater(() -> view.setBounds(view.computeBounds()));
    }

    protected boolean isSingleScale() {
        return false;
    }

    public void updateEntries() {
        for (ScalingEntry entry : entries) {
            // Runs in list order; each action writes one column's choice into the settings.
            entry.run();
        }
    }

    protected ScalingEntry createEntry(String title, IAccessorKey<?> key, ColumnType valueType, List<EventEntry> list, ScaleSettings settings) {
        String identifier = key.getIdentifier();
        // A null group means the column type has no scale, and the method then returns null as
        // well.
        EnumRadioButtonGroup group = createScale(valueType, settings, list, identifier);
        if (group != null) {
            String scaleTitle = JfrMessages.getString("scale.for.0.title", new Object[] {title});
            return new ScalingEntry(OptionPanels.createTitledPanel(scaleTitle,
                    group),
                    () -> {
                        // The cast works because every enum used in createScale implements
                        // ScaleOption.
                        ScaleOption scale = (ScaleOption) group.getSelected();
                        settings.setScale(list, identifier, scale);
                    });
        }
        return null;
    }

    protected EnumRadioButtonGroup<?> createScale(ColumnType valueType, ScaleSettings settings, List<EventEntry> list, String identifier) {
        EnumRadioButtonGroup group = null;
        // DURATION uses TimeScale, THROUGHPUT uses SizeScale and FREQUENCY uses FrequencyScale,
        // each preselected from settings; for example, HistogramMetric.MEMORY has type THROUGHPUT
        // and gets a SizeScale group, while EVENT_COUNT's INTEGER_NUMBER reaches default and gets
        // null.
        switch(valueType) {
            case DURATION:
                group = selectValue(new EnumRadioButtonGroup<TimeScale>(TimeScale.values()),
                        settings.getTimeScale(list, identifier));
                break;
            case THROUGHPUT:
                group = selectValue(new EnumRadioButtonGroup<SizeScale>(SizeScale.values()),
                        settings.getOutgoingScale(list, identifier));
                break;
            case FREQUENCY:
                group = selectValue(new EnumRadioButtonGroup<FrequencyScale>(FrequencyScale.values()),
                        settings.getColorScale(list, identifier));
                break;
            default:
                // other column types have no scale
        }
        return group;

    }

    private <S extends Enum<S>> EnumRadioButtonGroup<S> selectValue(EnumRadioButtonGroup<S> group, S value) {
        // Preselects the stored value before the group is placed in a panel.
        group.select(value);
        return group;
    }

    /**
     * The panel is what refresh adds and removes; the action is what updateEntries runs to store
     * the choice.
     */
    protected static class ScalingEntry {
        private final JPanel panel;
        private final Runnable action;

        public ScalingEntry(JPanel panel, Runnable action) {
            this.panel = panel;
            this.action = action;
        }

        public JPanel getPanel() {
            return panel;
        }

        public void run() {
            action.run();
        }
    }
}
