/*
 * Edits a snapshot-saving action through a text field for the file and a check box for numbering.
 * createRenderer creates both widgets, buildContent copies the current SnapshotSettings into them,
 * applySelectionColors writes them back, and isSkinEnabled lays them out. The other methods use
 * the widgets, so createRenderer must run before any of them. getSettings casts the action held by
 * the superclass, so every method that touches settings needs that action to be a
 * SnapshotSettings.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.trigger.action.SnapshotSettings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SaveSnapshotPanel extends ActionPanel {
  public static final String SNAPSHOT_FILE_NAME = "snapshotFile";
  public static final String NUMBER_SNAPSHOT_NAME = "numberSnapshot";

  private JTextField snapshotFileField;
  private JCheckBox numberSnapshotCheckBox;

  public SaveSnapshotPanel(ActionListPanel listPanel) {
    super(listPanel);
  }

  /**
   * Only the caption "file" moves keyboard focus to the file field. The caption must not be null,
   * because equals is called on it.
   */
  public void setCaption(String caption) {
    super.setCaption(caption);
    if (caption.equals("file"))
      snapshotFileField.requestFocus();
  }

  protected void applySelectionColors() {
    super.applySelectionColors();

    SnapshotSettings settings = getSettings();
    // The text is trimmed before it is stored, so " snap.bin " is saved as "snap.bin".
    settings.setSnapshotFile(snapshotFileField.getText().trim());
    settings.setNumberSnapshot(numberSnapshotCheckBox.isSelected());
  }

  protected void buildContent() {
    super.buildContent();

    SnapshotSettings settings = getSettings();
    snapshotFileField.setText(settings.getSnapshotFile());
    numberSnapshotCheckBox.setSelected(settings.isNumberSnapshot());
  }

  private SnapshotSettings getSettings() {
    // Throws ClassCastException if the action is not a SnapshotSettings.
    return (SnapshotSettings) getAction();
  }

  protected void createRenderer() {
    super.createRenderer();
    snapshotFileField = new JTextField();
    // The public constant becomes the component's name.
    snapshotFileField.setName(SNAPSHOT_FILE_NAME);
    registerComponent(snapshotFileField);
    numberSnapshotCheckBox = new JCheckBox("Add a unique number to the snapshot name");
    numberSnapshotCheckBox.setName(NUMBER_SNAPSHOT_NAME);
    registerComponent(numberSnapshotCheckBox);
  }

  protected JComponent isSkinEnabled() {
    // Uses two columns: labels go in the first, and the second fills and grows. The check box
    // skips the label column so it lines up under the field, then wraps with a paragraph gap. The
    // note spans both columns.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
    registerComponent(panel);
    panel.add(registerComponent(new JLabel("Snapshot file:")));
    panel.add(snapshotFileField);
    panel.add(numberSnapshotCheckBox, "skip, wrap para");
    panel.add(registerComponent(new HtmlTextPane("<b>Note:</b> If the ZendeNo GUI is connected, the saved snapshot will only have partial content.")),
	      "spanx, growx");
    return panel;
  }
}
