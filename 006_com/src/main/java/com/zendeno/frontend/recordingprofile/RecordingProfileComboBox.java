/*
 * Combo box listing the stored recording profiles, headed by a null entry that stands for no
 * profile. refresh rebuilds the model from ConfigStore and keeps the previous selection by
 * matching profile ids.
 */
package com.zendeno.frontend.recordingprofile;

import com.zendeno.session.ConfigStore;
import com.zendeno.settings.FeatureSet;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class RecordingProfileComboBox extends JComboBox {
  public RecordingProfileComboBox() {
    setRenderer(new ComboItemRenderer(this));
    refresh();
    setName("recordingProfiles");
  }

  /**
   * Reloads the list of recording profiles.
   */
  public void refresh() {
    FeatureSet oldProfile = getSelectedProfile();
    String oldProfileID = oldProfile != null ? oldProfile.getId() : null;

    DefaultComboBoxModel model = new DefaultComboBoxModel();
    // The leading null entry is the one ComboItemRenderer draws as the grey "no recordings" line.
    model.addElement(null);
    List<FeatureSet> profiles = ConfigStore.getInstance().getOptionsStore().getRecordingProfiles();
    for (FeatureSet profile : profiles) {
      model.addElement(profile);
      // Matching by id rather than by identity keeps the selection when the store now returns
      // different FeatureSet instances. A null old id matches nothing.
      if (profile.getId().equals(oldProfileID)) {
        model.setSelectedItem(profile);
      }
    }
    setModel(model);
  }

  /**
   * @return the selected recording profile, or {@code null} if no profile is selected
   */
  public FeatureSet getSelectedProfile() {
    return (FeatureSet)getSelectedItem();
  }
}
