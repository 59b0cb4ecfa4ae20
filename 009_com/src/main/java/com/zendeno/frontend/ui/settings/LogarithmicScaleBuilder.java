/*
 * Builds one check box row per hotspot scale, switching a logarithmic axis on or off for that
 * scale. Each row is keyed by the scale's accessor key identifier together with the current event
 * records. The initial state is read from the given LogarithmicScaleSettings, and the row's apply
 * action writes the box state back. The section panel is hidden when no row is built.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.config.settings.LogarithmicScaleSettings;
import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.frontend.views.jfr.JfrEventsView;
import com.zendeno.frontend.views.jfr.JfrMessages;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LogarithmicScaleBuilder extends ScaleRowsBuilder
{
    private final LogarithmicScaleSettings logScaleSettings;

    public LogarithmicScaleBuilder(LogarithmicScaleSettings logScaleSettings, JfrEventsView view, AbstractSettingsView<?> settingsView, JPanel panel)
	{
		super(view, settingsView, panel);
		this.logScaleSettings = logScaleSettings;
	}

	@Override
	protected ScaleRow createRow(List<EventRecord> eventRecords, HotspotScale scale)
	{
	    String key = scale.getAccessorKey().getIdentifier();

	    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
	    String text = JfrMessages.getString("logarithmic.for.0.checkbox", new Object[]{scale.getSource().getName()});
	    JCheckBox box = new JCheckBox(text, logScaleSettings.isLogarithmic(eventRecords, key));
	    panel.add(box);

	    // The apply action captures the same records and key used for the initial read, so it
	    // writes the entry it was read from.
	    return new ScaleRow(panel, () -> logScaleSettings.setLogarithmic(eventRecords, key, box.isSelected()));
	}

    @Override
    protected boolean hidePanelWhenEmpty()
    {
        // A section without any scale would be an empty titled panel, so it is hidden instead.
        return true;
    }
}
