/*
 * Adds two check boxes to the probe action panel for a StartProbeRecordingCommand: one for
 * recording events and one for connection leaks. The leaks box is shown only while the type combo
 * selects Probe2.JDBC. The leak flag lives in the first element of getRecordSpecial, and
 * ensureBuilt and updateColors read or write it only for the JDBC probe, leaving the array
 * untouched for other types.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;
import com.zendeno.probe.action.NamedAction;
import com.zendeno.probe.action.StartProbeRecordingCommand;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class JdbcSettingsPanel extends ProbeActionPanel {

    private JCheckBox recordEventsBox;
    private JCheckBox recordLeaksBox;

    public JdbcSettingsPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    protected StartProbeRecordingCommand getSettings() {
        return (StartProbeRecordingCommand)super.getNamedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        recordEventsBox = prepareComponent(new JCheckBox(FrontendMessages.getMessage("record.events.checkbox")));
        recordLeaksBox = prepareComponent(new JCheckBox(FrontendMessages.getMessage("record.connection.leaks.checkbox")));
        // Stays hidden until updateLeaksVisibility finds the JDBC probe selected.
        recordLeaksBox.setVisible(false);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Every change of the probe type shows or hides the leaks box.
        getTypeCombo().addActionListener(( e ) -> updateLeaksVisibility());
    }

    private void updateLeaksVisibility() {
        recordLeaksBox.setVisible(isJdbcProbe());
    }

    @Override
    protected JComponent createContent() {
        JComponent panel = super.createContent();
        // Appended to the base layout, spanning all columns, with the leaks box split into the
        // same cell.
        panel.add(recordEventsBox, "spanx, split");
        panel.add(recordLeaksBox);
        return panel;
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        StartProbeRecordingCommand probeActionSettings = getSettings();
        recordEventsBox.setSelected(probeActionSettings.isRecordEvents());
        // the first special recording flag holds the connection leak option
        if (isJdbcProbe()) {
            recordLeaksBox.setSelected(probeActionSettings.getRecordSpecial()[0]);
        }
        // Visibility is set from the combo's current selection after the values are loaded.
        updateLeaksVisibility();
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        StartProbeRecordingCommand probeActionSettings = getSettings();
        probeActionSettings.setRecordEvents(recordEventsBox.isSelected());
        if (isJdbcProbe()) {
            probeActionSettings.getRecordSpecial()[0] = recordLeaksBox.isSelected();
        }
    }

    private boolean isJdbcProbe() {
        return getTypeCombo().getSelectedValue() == Probe2.JDBC;
    }

    @Override
    protected NamedAction getNamedAction() {
        return getSettings();
    }
}
