package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.SwingUtils;
import com.google.common.collect.Lists;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.session.ProbeType;

import java.util.List;

import javax.swing.JLabel;

/**
 * A selector for the probes of one category. Consists of a summary label and a CheckBoxListComboBox for selection
 * of probes.
 */
public class ProbeSelector {

  private CheckBoxListComboBox probeCombo;

  private JLabel summaryLabel;

  private ConfigCategory probeType;

  /**
   * Holds only the probes of one category, so each category gets its own selector and combo.
   */
  public ProbeSelector(ConfigCategory probeType, RecordingProfileEditor editor) {
    this.probeType = probeType;
    List<ProbeType> listProbeType = ProbeType.ofCategory(probeType);

    probeCombo = new SelectorComboBox(this, listProbeType.toArray(new ProbeType[listProbeType.size()]), ProbeType[].class);
    probeCombo.setEditable(false);
    probeCombo.setButtonOnly(true);
    // The row count equals the probe count, so the popup lists every probe without scrolling.
    probeCombo.setMaximumRowCount(listProbeType.size());
    // A changed selection takes effect only when the popup closes. Then the summary is rebuilt and
    // the editor commits the row.
    probeCombo.addPopupMenuListener(new PopupCloseListener(this, editor));

    summaryLabel = SwingUtils.callOnEdt(() -> new JLabel());
  }

  /**
   * Shows "[none]" when nothing is selected. Otherwise it shows the selected probes joined by ",
   * ", e.g. "A, B".
   */
  final void updateSummary() {
    Object selectedObj[] = probeCombo.getSelectedObjects();
    if (selectedObj.length == 0) {
      summaryLabel.setText("[none]");
    } else {
      StringBuilder sb = new StringBuilder();
      for (Object currentObj : selectedObj) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(currentObj);
      }
      summaryLabel.setText(sb.toString());
    }
  }

  /**
   * @return the probe combo box
   */
  public CheckBoxListComboBox getProbeCombo() {
    return probeCombo;
  }

  /**
   * @return the summary label
   */
  public JLabel getSummaryLabel() {
    return summaryLabel;
  }

  /**
   * Sets the currently selected probes.
   *
   * @param actionKeys list of action keys
   */
  public void setSelectedProbes(List<String> actionKeys) {
    List<ProbeType> selected = Lists.newArrayList();
    for (String actionKey : actionKeys) {
      ProbeType probeType = ProbeType.fromProbeClassName(actionKey);
      // Skips keys that name no probe or a probe of another category, so one shared key list can
      // feed every selector.
      if (probeType != null && probeType.getCategory() == this.probeType) {
        selected.add(probeType);
      }
    }
    probeCombo.setSelectedObjects(selected.toArray());
    updateSummary();
  }

  /**
   * Stores the current selection in the given list.
   *
   * @param actionKeys the list to store the action keys
   */
  public void saveSelection(List<String> actionKeys) {
    // Appends to actionKeys and keeps what is already there. The caller collects all selectors
    // into one list.
    for (Object selectedObj : probeCombo.getSelectedObjects()) {
      ProbeType probeType = (ProbeType)selectedObj;
      actionKeys.add(probeType.getProbeClassName());
    }
  }
}
