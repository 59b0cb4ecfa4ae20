/*
 * Builds, for each quantity column, a check box that turns logarithmic scaling on or off for the
 * histogram of the selected events. Each box starts from EventLogarithmicSettings and is written
 * back by its entry's action when updateEntries runs. The scale is single, so the container is
 * hidden when no column produced a box.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.view.settings.EventLogarithmicSettings;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LogarithmicScalingPanel extends ColumnScalingPanel {
    private final EventLogarithmicSettings settings;

    public LogarithmicScalingPanel(EventLogarithmicSettings settings, JfrEventBrowserView browserData, ViewSettingsDialog<?> view, JPanel panel) {
        super(browserData, view, panel);
        this.settings = settings;
    }

    @Override
    protected ScalingEntry createColumnEntry(List<EventEntry> list, HistogramColumn column) {
        // The column needs a non-null accessor key and describable, so the EVENT_COUNT column,
        // which has neither, cannot be passed here.
        String identifier = column.getAccessorKey().getIdentifier();
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
        JCheckBox box = new JCheckBox(JfrMessages.getString("logarithmic.for.0.checkbox", new Object[]{column.getDescribable().getName()}),
                settings.isLogarithmic(list, identifier));
        panel.add(box);
        // The lambda captures the list and identifier of this refresh; the box's state is only
        // stored when updateEntries runs the entry.
        return new ScalingEntry(panel, () -> {
            settings.setLogarithmic(list, identifier, box.isSelected());
        });
    }

    @Override
    protected boolean isSingleScale() {
        // Returning true lets refresh hide the whole container when there are no entries.
        return true;
    }
}
