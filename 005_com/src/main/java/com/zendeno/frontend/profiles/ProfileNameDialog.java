/*
 * Prompts for a recording profile name in a text input pane whose validator callback rejects an
 * empty name or one already used by another profile. In each case it shows an alert and returns
 * false. isNameTaken does the duplicate check by exact, case-sensitive comparison and skips the
 * profile being edited by identity, so keeping that profile's current name passes.
 */
package com.zendeno.frontend.profiles;

import com.welneria.framework.gui.TextInputPane;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings3.ProfileFilter;

import java.util.List;

import javax.swing.JComponent;

public class ProfileNameDialog {

  public static String askProfileName(String oldName, JComponent parent, final List<ProfileFilter> existingProfiles, final ProfileFilter profile) {
    return TextInputPane.showTextInput(parent,
        "Please enter a name for the recording profile:",
        "ZendeNo",
        oldName, text -> {
          // Only a zero-length string fails here; a name made of spaces is accepted.
          if (text.isEmpty()) {
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("name.empty.alert"), null, 0);
            return false;
          }
          else if (isNameTaken(text, profile, existingProfiles)) {
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("recording.profile.name.exists.alert"), null, 0);
            return false;
          }
          return true;
        });
  }

  private static boolean isNameTaken(String name, ProfileFilter profile, List<ProfileFilter> existingProfiles) {
    for (ProfileFilter filter : existingProfiles) {
      // The profile being edited is skipped by reference, not by equals, so another profile with
      // the same name still counts as taken.
      if (filter != profile && filter.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  private ProfileNameDialog() {}
}
