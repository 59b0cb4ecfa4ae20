/*
 * Edits a save-snapshot action's target file and whether a unique number is added to the snapshot
 * name. build copies both from the action, and commit stores the trimmed file text and the
 * checkbox state. setLabel moves keyboard focus to the file field when the "file" label is chosen.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.SaveSnapshotAction;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SnapshotEditor extends ActionPanel {

  private JTextField fileField;
  private JCheckBox uniqueNumberBox;

  public SnapshotEditor(ActionEditor editor) {
    super(editor);
  }

  @Override
  public void setLabel(String labelId) {
    super.setLabel(labelId);
    // labelId must be non-null, since equals is called on it.
    if (labelId.equals("file")) {
      fileField.requestFocus();
    }
  }

  @Override
  public void commit() {
    SaveSnapshotAction s = getSnapshot();
    // Trimming drops surrounding blanks, so "  heap1 " is stored as "heap1" and an all-blank field
    // as an empty string.
    s.setFile(fileField.getText().trim());
    s.setNumbered(uniqueNumberBox.isSelected());
    super.commit();
  }

  @Override
  protected void build() {
    super.build();
    SaveSnapshotAction s = getSnapshot();
    fileField.setText(s.getFile());
    uniqueNumberBox.setSelected(s.isNumbered());
  }

  private SaveSnapshotAction getSnapshot() {
    return (SaveSnapshotAction)getAction();
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    fileField = new JTextField();
    register(fileField);
    uniqueNumberBox = new JCheckBox("Add a unique number to the snapshot name");
    register(uniqueNumberBox);
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
    register(panel);
    panel.add(register(new JLabel("Snapshot file:")));
    panel.add(fileField);
    // skip leaves the label column empty, so the checkbox lines up under the file field.
    panel.add(uniqueNumberBox, "skip");
    return panel;
  }
}
