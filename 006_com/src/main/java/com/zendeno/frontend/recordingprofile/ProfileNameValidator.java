/*
 * Checks a proposed profile name for the name dialog. It rejects an empty name and a name held by
 * another profile in the list, and shows an error message to the owner before returning false.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.StringValidator;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.settings.FeatureSet;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

final class ProfileNameValidator implements StringValidator {
  final JComponent owner;
  final FeatureSet ignoredProfile;
  @SuppressWarnings("rawtypes")
  final List profiles;

  @SuppressWarnings("rawtypes")
  ProfileNameValidator(JComponent owner, FeatureSet ignoredProfile, List profiles) {
    this.owner = owner;
    this.ignoredProfile = ignoredProfile;
    this.profiles = profiles;
  }

  @Override
  public boolean isValid(String name) {
    // Only the exact empty string fails here; a name of spaces such as "  " passes this check.
    if (name.isEmpty()) {
      FrontendUtil.showMessage(owner, "The name must not be empty.", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // ignoredProfile is left out of the search, so the profile being renamed may keep its own
    // name.
    if (ProfileNameDialogs.isNameTaken(name, ignoredProfile, profiles)) {
      FrontendUtil.showMessage(owner, "A recording profile with that name already exists.",
                               JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }
}
