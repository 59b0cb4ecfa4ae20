/*
 * Edits the RMI probe's SplitSettings: whether client calls and server calls are recorded, whether
 * calls are split in the call tree, and which SplitType is used for splitting. The controls form a
 * chain of enabled-state dependencies. The split checkbox is bound to the server-calls checkbox,
 * and the split-type group hands its components to a binding on the split checkbox. Components are
 * created first, then laid out, then loaded from and saved to the holder's config, and each
 * override calls its superclass version first.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.apache5.SplitSettings;
import com.zendeno.agent.probe.apache5.SplitType;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RmiProbeSettingsPanel extends ProbeEditorPanel {

    private JCheckBox recordClientCallsCheckBox;
    private JCheckBox recordServerCallsCheckBox;
    private JCheckBox splitCallsCheckBox;
    private EnumRadioGroup<SplitType> ipModeSelector;


    public RmiProbeSettingsPanel(ProbeType probeType, ProbeTable table) {
        super(probeType, table);
    }


    @Override
    protected void createComponents() {
        super.createComponents();

        recordClientCallsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("record.rmi.client.calls.checkbox")));
        recordServerCallsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("record.rmi.server.calls.checkbox")));
        splitCallsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("call.splitting.in.call.tree.checkbox")));

        // The anonymous subclass only supplies an HTML description for IP_AND_PORT. Every other
        // SplitType value gets null and therefore shows no description.
        ipModeSelector = new EnumRadioGroup<SplitType>(SplitType.values()) {
            @Override
            protected String describeValue(SplitType value) {
                if (value == SplitType.IP_AND_PORT) {
                    return FrontendMessages.getHtml("rmi.probe.ip.and.port.description", "Use this option if you have multiple clients on a " +
                            "single remote machine and you want to separately see those calls in the call tree.");
                }

                return null;
            }
        };
        // The group receives bindToSplitCalls as its listener, so any component it passes there is
        // tied to splitCallsCheckBox.
        ipModeSelector.setChangeListener(this::bindToSplitCalls);

        // The radio buttons are registered through addComponent just like the checkboxes, but they
        // are placed later by ipModeSelector.addTo.
        for (JRadioButton button : ipModeSelector.getRadioButtons()) {
            addComponent(button);
        }
    }


    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // This constraint is shared by the two record checkboxes: a full-width row indented by one
        // INDENT_OFFSET.
        String checkBoxLayout = getRowConstraints() + ", spanx, gapleft " + UiConstants.INDENT_OFFSET;

        panel.add(bindToCheckBox(recordClientCallsCheckBox), checkBoxLayout);
        panel.add(bindToCheckBox(recordServerCallsCheckBox), checkBoxLayout);
        // The split checkbox is indented by twice INDENT_OFFSET, one level deeper than the record
        // checkboxes, and is bound to recordServerCallsCheckBox rather than passed through
        // bindToCheckBox.
        panel.add(bindToServerCalls(splitCallsCheckBox), getRowConstraints() + ", gapleft " + 2 * UiConstants.INDENT_OFFSET);
        // The group adds itself starting on a new row and skips the first cell, so the buttons do
        // not start in the leftmost column.
        ipModeSelector.addTo(panel, null, "newline, skip|");

        return panel;
    }


    /**
     * The method is generic so the caller gets back the same component type it passed in, which
     * lets the binding be written inline inside panel.add.
     */
    private <C extends JComponent> C bindToServerCalls(C component) {
        return GuiUtils.bindEnabled(component, recordServerCallsCheckBox);
    }


    private <C extends JComponent> C bindToSplitCalls(C component) {
        return GuiUtils.bindEnabled(component, splitCallsCheckBox);
    }


    @Override
    protected void loadSettings() {
        super.loadSettings();

        SplitSettings settings = getRmiSettings();

        recordClientCallsCheckBox.setSelected(settings.isRecordClient());
        recordServerCallsCheckBox.setSelected(settings.isRecordServer());
        splitCallsCheckBox.setSelected(settings.isSplit());
        ipModeSelector.setSelectedValue(settings.getSplitType());
    }


    @Override
    public void saveSettings() {
        super.saveSettings();

        SplitSettings settings = getRmiSettings();

        // All four setOptionValue calls run before any setter, so each one receives the value
        // stored before this save as its second argument.
        getProbesView().setOptionValue(recordClientCallsCheckBox.isSelected(), settings.isRecordClient());
        getProbesView().setOptionValue(recordServerCallsCheckBox.isSelected(), settings.isRecordServer());
        getProbesView().setOptionValue(splitCallsCheckBox.isSelected(), settings.isSplit());
        getProbesView().setOptionValue(ipModeSelector.getSelectedValue(), settings.getSplitType());

        settings.setRecordClient(recordClientCallsCheckBox.isSelected());
        settings.setRecordServer(recordServerCallsCheckBox.isSelected());
        settings.setSplit(splitCallsCheckBox.isSelected());
        settings.setSplitType(ipModeSelector.getSelectedValue());
    }

    private SplitSettings getRmiSettings() {
        return (SplitSettings) getProbeHolder().getConfig();
    }

}
