/*
 * Adds one checkbox to the shared probe settings panel that decides whether exceptions thrown and
 * caught in filtered methods are recorded. initComponents creates the checkbox and buildPanel
 * places it. loadSettings fills it from the probe's ExceptionProbeSettings and saveSettings writes
 * it back, each step running after the base class's own step.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.settings.ExceptionProbeSettings;
import com.zendeno.config.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExceptionProbeSettingsPanel extends ProbeSettingsPanel
{
    private JCheckBox recordExceptionsBox;

    public ExceptionProbeSettingsPanel(Probe probe, ProbeSettingsContext ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        recordExceptionsBox = registerComponent(new JCheckBox("Record exceptions thrown and caught in filtered methods"));
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();

        panel.add(enableWithProbe(recordExceptionsBox), getNewlineConstraints() + ", spanx, gapleft " + SizeConstants.INDENT);

        return panel;
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        final ExceptionProbeSettings settings = getProbeSettings();

        recordExceptionsBox.setSelected(settings.isRecordFilteredExceptions());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final ExceptionProbeSettings settings = getProbeSettings();

        // The change is recorded while the settings still hold the old value; calling the setter
        // first would hand recordChange two equal values.
        getSettingsUpdater().recordChange(recordExceptionsBox.isSelected(), settings.isRecordFilteredExceptions());

        settings.setRecordFilteredExceptions(recordExceptionsBox.isSelected());
    }

    /**
     * Throws ClassCastException if the probe's settings are not ExceptionProbeSettings.
     */
    private ExceptionProbeSettings getProbeSettings()
    {
        return (ExceptionProbeSettings) getProbe().getSettings();
    }
}
