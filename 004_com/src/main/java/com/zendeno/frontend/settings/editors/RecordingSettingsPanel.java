/*
 * Probe selection editor for RecordingSettings that adds a record events box and a connection leak
 * box. The leak box is shown only while the JDBC probe type is selected in the type combo, and its
 * value maps to the first element of the model's leak flags.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.ProbeType;
import com.zendeno.backend.trigger.action.ProbeActionSettings;
import com.zendeno.backend.trigger.action.RecordingSettings;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class RecordingSettingsPanel extends ProbeSelectionPanel {

  private JCheckBox recordEventsCheckBox;
  private JCheckBox recordConnectionLeaksCheckBox;

  public RecordingSettingsPanel(ActionTableModel model) {
    super(model);
  }

  protected RecordingSettings getRecordingSettings() {
    // Calls super.getTriggerSettings because this class overrides getTriggerSettings to call back
    // into this method; calling the override here would recurse without end.
    return (RecordingSettings)super.getTriggerSettings();
  }

  @Override
  protected void init() {
    super.init();

    recordEventsCheckBox = register(new JCheckBox(FrontendMessages.getMessage("record.events.checkbox")));

    recordConnectionLeaksCheckBox = register(new JCheckBox(FrontendMessages.getMessage("record.connection.leaks.checkbox")));
    // Stays hidden until a load or a type combo change finds JDBC selected.
    recordConnectionLeaksCheckBox.setVisible(false);
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    getTypeCombo().addActionListener(event -> updateLeakCheckBox());
  }

  private void updateLeakCheckBox() {
    recordConnectionLeaksCheckBox.setVisible(isJdbcSelected());
  }

  @Override
  protected JComponent createPanel() {
    JComponent result = super.createPanel();
    result.add(recordEventsCheckBox, "spanx, split");
    result.add(recordConnectionLeaksCheckBox);
    return result;
  }

  @Override
  protected void load() {
    super.load();

    RecordingSettings model = getRecordingSettings();

    recordEventsCheckBox.setSelected(model.isRecordEvents());

    // For any other probe type, both the box and leakFlags[0] are left unchanged.
    if (isJdbcSelected()) {
      recordConnectionLeaksCheckBox.setSelected(model.getLeakFlags()[0]);
    }

    // Runs after super.load, so visibility follows the type that is now selected.
    updateLeakCheckBox();
  }

  @Override
  protected void save() {
    super.save();

    RecordingSettings model = getRecordingSettings();
    model.setRecordEvents(recordEventsCheckBox.isSelected());

    if (isJdbcSelected()) {
      model.getLeakFlags()[0] = recordConnectionLeaksCheckBox.isSelected();
    }
  }

  private boolean isJdbcSelected() {
    return getTypeCombo().getSelectedType() == ProbeType.JDBC;
  }

  @Override
  protected ProbeActionSettings getTriggerSettings() {
    return getRecordingSettings();
  }

}
