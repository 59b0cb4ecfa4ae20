/*
 * Renders combo entries for RecordingProfileComboBox, showing each FeatureSet by its name and the
 * null entry as a grey "no recordings" line.
 */
package com.zendeno.frontend.recordingprofile;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.settings.FeatureSet;

import javax.swing.JList;

class ComboItemRenderer extends StyledListCellRenderer {
  final RecordingProfileComboBox combo;

  ComboItemRenderer(RecordingProfileComboBox combo) {
    this.combo = combo;
  }

  @Override
  protected void customizeStyledLabel(JList list, Object value, int index,
                                      boolean isSelected, boolean cellHasFocus) {
    // The renderer is reused for every row, so style ranges left from a previous entry are cleared
    // before the fixed grey text is set.
    if (value == null) {
      clearStyleRanges();
      StyledLabelBuilder.setStyledText(this, "{[no recordings]:f:(96,96,96)}");
    } else {
      super.customizeStyledLabel(list,
                                 ((FeatureSet)value).getName(), index,
                                 isSelected, cellHasFocus);
    }
  }
}
