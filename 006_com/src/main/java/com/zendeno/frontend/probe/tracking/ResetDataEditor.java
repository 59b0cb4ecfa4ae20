/*
 * Adds a "Reset data" checkbox to each default-enabled data category of a start-recording action's
 * category checkbox group. initCellRenderer builds one box per such category in an enum map, and
 * decorateOptionsPanel places each box in its category's options panel. build sets the boxes from
 * the action's flags, and commit writes them back. onCheckChanged enables a reset box only while
 * its category is checked. Categories that are not default-enabled have no map entry, so their
 * flags are neither read nor written here.
 */
package com.zendeno.frontend.probe.tracking;

import java.awt.Component;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.zendeno.action.DataCategory;
import com.zendeno.action.StartRecordingAction;

public class ResetDataEditor extends CheckBoxGroupView {

  /**
   * Keys are data categories and values are their reset checkboxes; the map iterates in enum
   * declaration order.
   */
  private EnumMap resetBoxes;

  public ResetDataEditor(ActionEditor editor) {
    super(editor);
  }

  @Override
  public void commit() {
    StartRecordingAction sr = getModel();
    Set entrySet = resetBoxes.entrySet();
    for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataCategory category = (DataCategory)entry.getKey();
      JCheckBox checkBox = (JCheckBox)entry.getValue();
      // The flag is set either way, so clearing a box also clears the stored reset flag for that
      // category.
      sr.setFlag(category, checkBox.isSelected());
    }
    super.commit();
  }

  @Override
  protected void build() {
    super.build();
    StartRecordingAction sr = getModel();
    Set entrySet = resetBoxes.entrySet();
    for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataCategory category = (DataCategory)entry.getKey();
      JCheckBox checkBox = (JCheckBox)entry.getValue();
      checkBox.setSelected(sr.isFlagSet(category));
    }
  }

  private StartRecordingAction getModel() {
    return (StartRecordingAction)getAction();
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    resetBoxes = new EnumMap(DataCategory.class);
    DataCategory[] categories = DataCategory.values();
    for (int i = 0; i < categories.length; i++) {
      DataCategory category = categories[i];
      if (category.isDefaultEnabled()) {
        JCheckBox checkBox = new JCheckBox("Reset data");
        register(checkBox);
        resetBoxes.put(category, checkBox);
      }
    }
  }

  @Override
  protected void decorateOptionsPanel(JPanel optionsPanel, DataCategory category) {
    if (category.isDefaultEnabled()) {
      optionsPanel.add((Component)resetBoxes.get(category));
    }
  }

  @Override
  protected void onCheckChanged() {
    super.onCheckChanged();
    Set entrySet = resetBoxes.entrySet();
    for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataCategory category = (DataCategory)entry.getKey();
      JCheckBox checkBox = (JCheckBox)entry.getValue();
      // A reset box under an unchecked category is disabled but keeps its selection, which commit
      // still stores.
      checkBox.setEnabled(isChecked(category));
    }
  }
}
