/*
 * Check box group editor for ResetDataSettings that gives each resettable ResetDataType an extra
 * reset check box next to its option. init builds an EnumMap holding boxes only for resettable
 * types. load and save copy each box's state from and to the model's per-type flag, and
 * onSelectionChanged enables a box only while its type's option is selected.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.trigger.action.ResetDataSettings;
import com.zendeno.backend.trigger.action.ResetDataType;
import com.zendeno.frontend.FrontendMessages;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ResetDataPanel extends CheckBoxGroupPanel {

  /**
   * The EnumMap iterates in enum declaration order and has no entry for types that are not
   * resettable.
   */
  private EnumMap<ResetDataType, JCheckBox> checkBoxes;

  public ResetDataPanel(ActionTableModel model) {
    super(model);
  }

  @Override
  protected void save() {
    super.save();

    ResetDataSettings model = getResetDataSettings();

    for (Map.Entry<ResetDataType, JCheckBox> mapEntry : checkBoxes.entrySet()) {
      model.setEnabled(mapEntry.getKey(), mapEntry.getValue().isSelected());
    }
  }

  @Override
  protected void load() {
    super.load();

    ResetDataSettings model = getResetDataSettings();

    for (Map.Entry<ResetDataType, JCheckBox> mapEntry : checkBoxes.entrySet()) {
      mapEntry.getValue().setSelected(model.isEnabled(mapEntry.getKey()));
    }

  }

  private ResetDataSettings getResetDataSettings() {
    return (ResetDataSettings)getModel();
  }

  @Override
  protected void init() {
    super.init();

    checkBoxes = new EnumMap<ResetDataType, JCheckBox>(ResetDataType.class);

    for (ResetDataType resetDataType : ResetDataType.values()) {
      if (resetDataType.isResettable()) {
        JCheckBox checkBox = new JCheckBox(FrontendMessages.getMessage("reset.data.checkbox"));
        register(checkBox);
        checkBoxes.put(resetDataType, checkBox);
      }
    }
  }

  @Override
  protected void addExtraControls(JPanel panel, ResetDataType type) {
    // This guard matters: for a type that is not resettable, the map lookup returns null.
    if (type.isResettable()) {
      panel.add(checkBoxes.get(type));
    }
  }

  @Override
  protected void onSelectionChanged() {
    super.onSelectionChanged();

    for (Map.Entry<ResetDataType, JCheckBox> mapEntry : checkBoxes.entrySet()) {
      // setEnabled does not change selection, so deselecting a type's option disables its reset
      // box but keeps the box's checked state.
      mapEntry.getValue().setEnabled(isOptionSelected(mapEntry.getKey()));
    }
  }

}
