/*
 * Adds one checkbox, with a help icon beside it, to the shared probe config panel. The checkbox
 * decides whether primitive values stay in query descriptions for single events. Its value is read
 * from and written to the probe's MongoProbeConfig.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.mongo.MongoProbeConfig;
import com.zendeno.core.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MongoProbeSettingsPanel extends ProbeConfigPanel
{
    private JCheckBox keepPrimitivesBox;

    public MongoProbeSettingsPanel(Probe probe, ProbeConfigView ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        keepPrimitivesBox = registerComponent(new JCheckBox("Keep primitive data in query descriptions for single events"));
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();
        // split 2 puts the checkbox and the HelpIcon added next into one cell of a new indented
        // row that spans all columns.
        panel.add(enableWithProbe(keepPrimitivesBox), getNewlineConstraints() + ", spanx, split 2, gapleft " + SizeConstants.INDENT);
        panel.add(new HelpIcon("By default, the MongoDB probe removes primitive data from JSON objects that are used in queries and replaces them " +
                        "with question marks in the hot spots view. This is necessary to be able to group similar queries and reduce memory consumption. " +
                        "For debugging purposes, you can choose to keep primitive data in the events view. This option adds memory overhead.",
                new JComponent[]{keepPrimitivesBox}));

        return panel;
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        keepPrimitivesBox.setSelected(getSettings().isKeepPrimitiveData());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final MongoProbeConfig settings = getSettings();

        // The change is recorded before setKeepPrimitiveData overwrites the stored flag, so the
        // old and new values differ whenever the user changed the box.
        getSettingsUpdater().recordChange(keepPrimitivesBox.isSelected(), settings.isKeepPrimitiveData());
        settings.setKeepPrimitiveData(keepPrimitivesBox.isSelected());
    }

    private MongoProbeConfig getSettings()
    {
        // Throws ClassCastException if the probe's settings are of another type.
        return (MongoProbeConfig) getProbe().getSettings();
    }
}
