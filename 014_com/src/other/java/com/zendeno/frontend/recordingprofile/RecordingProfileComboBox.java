/*
 * Offers the configured recording profiles in a combo box, with a leading null entry drawn as a
 * grey "[no recordings]" item. reloadModel rebuilds the model from the settings store and
 * reselects the previously selected profile by key, so the selection survives the profiles being
 * replaced by new instances.
 */
package com.zendeno.frontend.recordingprofile;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.RecordingProfile;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box that displays all recording profiles.
 */
public class RecordingProfileComboBox extends JComboBox<RecordingProfile> {
   public static final String COMPONENT_NAME = "recordingProfiles";

   public RecordingProfileComboBox() {
      setRenderer(new ItemRenderer());
      reloadModel();
      setName(COMPONENT_NAME);
   }

   public void reloadModel() {
      RecordingProfile selected = getSelected();
      String currentKey = selected != null ? selected.getKey() : null;

      DefaultComboBoxModel<RecordingProfile> model = new DefaultComboBoxModel<>();
      // The null entry stands for choosing no recording profile, and getSelected returns null for
      // it.
      model.addElement(null);

      for (RecordingProfile template : ProfilerConfig.getInstance().getSettingsStore().getRecordingProfiles()) {
         model.addElement(template);
         // Matches by key, not identity. If nothing was selected or the old key is gone, no
         // profile is selected and the null entry stays selected.
         if (template.getKey().equals(currentKey)) {
            model.setSelectedItem(template);
         }
      }
      setModel(model);
   }

   public RecordingProfile getSelected() {
      return (RecordingProfile) getSelectedItem();
   }

   private class ItemRenderer extends StyledListCellRenderer {
      @Override
      protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         if (value == null) {
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, "{[no recordings]:f:(96,96,96)}");
         } else {
            super.customizeStyledLabel(list, ((RecordingProfile) value).getName(), index, isSelected, cellHasFocus);
         }
      }
   }
}
