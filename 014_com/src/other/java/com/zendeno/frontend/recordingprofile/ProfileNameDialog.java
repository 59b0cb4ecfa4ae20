/*
 * Shows an input prompt for a recording profile name and keeps it open until the entry is valid.
 * The validator rejects an empty name and any name already used by another profile in the given
 * list, showing an error message in each case.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.InputDialog;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.export.RecordingProfile;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Prompts for the name of a recording profile.
 */
public class ProfileNameDialog {

   /**
    * currentProfile is left out of the duplicate check, so a profile being renamed can keep its
    * own name.
    */
   public static String promptName(String initialString, JComponent owner, List<RecordingProfile> recordingProfiles, RecordingProfile currentProfile) {
      return InputDialog.prompt(owner,
              "Please enter a name for the recording profile:",
              "ZendeNo",
              initialString,
              (name) -> {
                 if (name.isEmpty()) {
                    FrontendUtil.showMessage(owner, "The name must not be empty.", JOptionPane.ERROR_MESSAGE);
                    return false;
                 } else if (isNameTaken(name, currentProfile, recordingProfiles)) {
                    FrontendUtil.showMessage(owner, "A recording profile with that name already exists.", JOptionPane.ERROR_MESSAGE);
                    return false;
                 }

                 return true;
              }
      );
   }

   private static boolean isNameTaken(String name, RecordingProfile currentProfile, List<RecordingProfile> recordingProfiles) {
      for (RecordingProfile setting : recordingProfiles) {
         // Compares by identity, so only the exact instance passed as currentProfile is skipped.
         // Names are then compared case-sensitively with equals.
         if (setting != currentProfile) {
            if (setting.getName().equals(name)) {
               return true;
            }
         }
      }
      return false;
   }

   private ProfileNameDialog() {
   }
}
