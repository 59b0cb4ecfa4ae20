/*
 * Prompts for a recording profile name in a validated input dialog and checks whether a name is
 * already used. ProfileNameValidator calls isNameTaken for each name it checks.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.OptionDialogs;
import com.zendeno.settings.FeatureSet;

import java.util.List;

import javax.swing.JComponent;

public class ProfileNameDialogs {
  @SuppressWarnings("unchecked")
  public static String showNameDialog(
      String initialValue, JComponent owner,
      List profiles, FeatureSet ignoredProfile) {
    return OptionDialogs.showValidatedInput(
        owner,
        "Please enter a name for the recording profile:",
        "ZendeNo", initialValue,
        new ProfileNameValidator(
            owner, ignoredProfile,
            profiles));
  }

  @SuppressWarnings("unchecked")
  static boolean isNameTaken(
      String desiredName,
      FeatureSet ignoredProfile,
      List profiles) {
    for (Object profileObj : profiles) {
      FeatureSet profile = (FeatureSet)profileObj;
      // Skipped by identity, so renaming a profile to its current name does not clash with itself.
      if (profile == ignoredProfile) {
        continue;
      }
      // The comparison is exact and case-sensitive: "Default" and "default" count as different
      // names.
      if (profile.getName().equals(desiredName)) {
        return true;
      }
    }
    return false;
  }

  private ProfileNameDialogs() {
  }
}
