/*
 * Maintains a rebuildable set of settings rows in a given panel, each pairing its panel with an
 * action that writes its control's value back into settings. refresh removes the old rows and asks
 * the subclass to add new ones for the view's current event records. It then relayouts the
 * settings dialog and, on the event queue, resets the dialog's bounds to its preferred bounds.
 * applyAll runs the action of every row built by the last refresh. createScaleRow and
 * createScaleBox give subclasses a combo-box row for duration, throughput and frequency columns.
 */
package com.zendeno.frontend.ui.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtil;
import com.zendeno.config.settings.ColumnScaleSettings;
import com.zendeno.config.option.FrequencyScale;
import com.zendeno.config.option.ScaleRules;
import com.zendeno.config.option.SizeScale;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.jfr.JfrEventsView;
import com.zendeno.frontend.views.jfr.JfrMessages;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.openjdk.jmc.common.item.IAccessorKey;

public abstract class ScaleSettingsBuilder
{
    /**
     * The write is deferred: nothing reaches the settings until apply runs.
     */
    protected static class ScaleRow
    {
        private final JPanel panel;
        private final Runnable applyAction;

        public ScaleRow(JPanel panel, Runnable applyAction)
        {
            this.panel = panel;
            this.applyAction = applyAction;
        }

        public JPanel getPanel()
        {
            return panel;
        }

        public void apply()
        {
            applyAction.run();
        }
    }

    /**
     * Holds only this builder's rows; refresh removes and applyAll runs exactly these.
     */
    private java.util.List<ScaleRow> scaleRows = new ArrayList<>();
    private JfrEventsView view;
    private AbstractSettingsView<?> settingsView;
    private final JPanel panel;

    public ScaleSettingsBuilder(JfrEventsView view, AbstractSettingsView<?> settingsView, JPanel panel)
    {
        this.view = view;
        this.settingsView = settingsView;
        this.panel = panel;
    }

    protected abstract void addRows(java.util.List<EventRecord> eventRecords, JPanel panel, java.util.List<ScaleRow> scaleRows);

    protected JfrEventsView getView()
    {
        return view;
    }

    public void refresh()
    {
        // Only this builder's row panels are removed, so other content in a shared panel, such as
        // the general page's sections, stays in place.
        for (ScaleRow scaleRow : scaleRows)
        {
            panel.remove(scaleRow.getPanel());
        }

        scaleRows.clear();

        java.util.List<EventRecord> eventRecords = view.getEventRecords();

        // With no event records no rows are built, and applyAll then does nothing.
        if (!eventRecords.isEmpty())
        {
            addRows(eventRecords, panel, scaleRows);
        }

        settingsView.relayout();

        if (hidePanelWhenEmpty())
        {
            // Recomputed on each refresh, so the panel reappears once rows exist again.
            panel.setVisible(!scaleRows.isEmpty());
        }

        // Queued to run after the current event rather than immediately.
        EventQueue.invokeLater(() -> settingsView.setBounds(settingsView.getPreferredBounds()));
    }

    protected boolean hidePanelWhenEmpty()
    {
        return false;
    }

    public void applyAll()
    {
        for(ScaleRow scaleRow: scaleRows)
        {
            scaleRow.apply();
        }
    }
    
    protected ScaleRow createScaleRow(String name, IAccessorKey<?> attribute, ColumnType columnType,
                                      java.util.List<EventRecord> eventRecords, ColumnScaleSettings metricSettings)
    {
        // The identifier string, not the key object, selects the stored scale for both the initial
        // value and the write.
        String identifier = attribute.getIdentifier();
        EnumComboBox<?> scaleBox = createScaleBox(columnType, metricSettings, eventRecords, identifier);
        if (scaleBox != null)
        {
            String label = JfrMessages.getString("scale.for.0.title", new Object[]{name});
            // The action keeps the records and identifier from the refresh that built it, so
            // applying after the records change but before another refresh writes the old entry.
            return new ScaleRow(FormUtil.createLabeledPanel(label, scaleBox), () -> metricSettings.setScale(eventRecords, identifier, (ScaleRules) scaleBox.getSelectedValue()));
        }
        return null;
    }

    // returns null for column types that have no configurable scale
    protected EnumComboBox<?> createScaleBox(ColumnType columnType, ColumnScaleSettings metricSettings, java.util.List<EventRecord> eventRecords,
                                    String key)
    {
        EnumComboBox<?> scaleBox;
        // Example: a DURATION column gets a TimeScale box preselected with the stored time scale
        // for that key, and THROUGHPUT a SizeScale box. Any type other than the three listed gives
        // null.
        switch (columnType)
        {
            case DURATION:
                scaleBox = selectValue(new EnumComboBox(TimeScale.values()), metricSettings.getTimeScale(eventRecords, key));
                break;
            case THROUGHPUT:
                scaleBox = selectValue(new EnumComboBox(SizeScale.values()), metricSettings.getSizeScale(eventRecords, key));
                break;
            case FREQUENCY:
                scaleBox = selectValue(new EnumComboBox(FrequencyScale.values()), metricSettings.getFrequencyScale(eventRecords, key));
                break;
            default:
                scaleBox = null;
                break;
        }
        return scaleBox;
    }

    /**
     * Preselects the stored value and returns the same box, so each switch case fits on one line.
     */
    private <S extends Enum<S>> EnumComboBox<S> selectValue(EnumComboBox<S> box, S value)
    {
        box.setSelectedValue(value);
        return box;
    }
}
