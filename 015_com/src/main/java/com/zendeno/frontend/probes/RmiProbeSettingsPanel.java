/*
 * Extends the shared probe config panel with RMI options: recording client calls, recording server
 * calls, and splitting calls in the call tree by a chosen RmiCallSplittingMode. Enabling forms a
 * chain: the two record boxes follow the probe, the call splitting box follows the server calls
 * box, and the mode buttons follow the call splitting box. loadSettings and saveSettings map all
 * four widgets to RmiProbeSettings.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.KeyBindingMap;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.settings.RmiCallSplittingMode;
import com.zendeno.agent.probe.settings.RmiProbeSettings;
import com.zendeno.core.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RmiProbeSettingsPanel extends ProbeConfigPanel
{
    private JCheckBox recordClientCallsBox;
    private JCheckBox recordServerCallsBox;
    private JCheckBox callSplittingBox;
    private SegmentedSelector<RmiCallSplittingMode> callSplittingModeField;

    public RmiProbeSettingsPanel(Probe probe, ProbeConfigView ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        recordClientCallsBox = registerComponent(new JCheckBox("Record RMI client calls"));
        recordServerCallsBox = registerComponent(new JCheckBox("Record RMI server calls"));
        callSplittingBox = registerComponent(new JCheckBox("Call splitting in the call tree:"));

        // The selector is subclassed so that each mode button gets its tooltip from
        // getModeToolTip; only IP_AND_PORT has text, and every other mode gets null.
        callSplittingModeField = new SegmentedSelector<RmiCallSplittingMode>(RmiCallSplittingMode.values()) {
            protected String getModeToolTip(RmiCallSplittingMode mode)
            {
                if (mode == RmiCallSplittingMode.IP_AND_PORT) {
                    return "Use this option if you have multiple clients on a single remote machine and " +
                            "you want to separately see those calls in the call tree.";
                }

                return null;
            }

            // getToolTip receives a plain Enum, and the cast lets getModeToolTip compare it
            // against RmiCallSplittingMode constants.
            @Override
            protected String getToolTip(Enum e)
            {
                return getModeToolTip((RmiCallSplittingMode) e);
            }
        };
        // the mode buttons are only enabled while call splitting is selected
        callSplittingModeField.setButtonDecorator((KeyBindingMap.ComponentDecorator) this::enableWithSplitting);

        // Each mode button is registered on its own; the selector object itself is never passed to
        // registerComponent.
        for (JRadioButton button : callSplittingModeField.getButtons())
            registerComponent(button);
    }

    @Override
    protected JComponent buildPanel()
    {
        JPanel panel = (JPanel) super.buildPanel();

        final String c = getNewlineConstraints() + ", spanx, gapleft " + SizeConstants.INDENT;

        panel.add(enableWithProbe(recordClientCallsBox), c);
        panel.add(enableWithProbe(recordServerCallsBox), c);
        // Indented twice so it sits under the server calls box, whose selection enables it.
        panel.add(enableWithServerCalls(callSplittingBox), getNewlineConstraints() + ", gapleft " + 2 * SizeConstants.INDENT);
        callSplittingModeField.addButtons(panel, (String) null, "newline, skip|");

        return panel;
    }

    /**
     * Returns the component it was given, bound so that its enabled state follows
     * recordServerCallsBox; it is used for the call splitting checkbox.
     */
    private <T extends JComponent> T enableWithServerCalls(T component)
    {
        return EditorUiUtils.bindEnabled(component, recordServerCallsBox);
    }

    /**
     * Works like enableWithServerCalls but binds to callSplittingBox; it serves as the decorator
     * for the mode buttons.
     */
    private <T extends JComponent> T enableWithSplitting(T component)
    {
        return EditorUiUtils.bindEnabled(component, callSplittingBox);
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        final RmiProbeSettings settings = getSettings();

        recordClientCallsBox.setSelected(settings.isRecordClientCalls());
        recordServerCallsBox.setSelected(settings.isRecordServerCalls());
        callSplittingBox.setSelected(settings.isCallSplitting());
        callSplittingModeField.setSelectedValue(settings.getCallSplittingMode());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final RmiProbeSettings settings = getSettings();

        // All four changes are recorded before any setter runs, so each comparison uses the value
        // stored before this save.
        getSettingsUpdater().recordChange(recordClientCallsBox.isSelected(), settings.isRecordClientCalls());
        getSettingsUpdater().recordChange(recordServerCallsBox.isSelected(), settings.isRecordServerCalls());
        getSettingsUpdater().recordChange(callSplittingBox.isSelected(), settings.isCallSplitting());
        getSettingsUpdater().recordChange(callSplittingModeField.getSelectedValue(), settings.getCallSplittingMode());

        settings.setRecordClientCalls(recordClientCallsBox.isSelected());
        settings.setRecordServerCalls(recordServerCallsBox.isSelected());
        settings.setCallSplitting(callSplittingBox.isSelected());
        settings.setCallSplittingMode(callSplittingModeField.getSelectedValue());
    }

    private RmiProbeSettings getSettings()
    {
        return (RmiProbeSettings) getProbe().getSettings();
    }
}
