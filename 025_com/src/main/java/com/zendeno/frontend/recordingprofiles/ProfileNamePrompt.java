/*
 * Asks the user for a recording profile name in a validated input dialog. Input is accepted only
 * when it is non-empty and no other profile in the given list already uses it. The profile passed
 * as current is skipped in that check, so a rename may keep the profile's own name.
 */
package com.zendeno.frontend.recordingprofiles;

import com.welneria.framework.gui.OptionDialogs;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.util.List;

import javax.swing.JComponent;

public class ProfileNamePrompt {
    public static String promptName(
        String initialValue,
        final JComponent component,
        final List<ProfileFilter> profiles,
        final ProfileFilter current)
    {
        return OptionDialogs.showValidatedInput(component, "Please enter a name for the recording profile:", "ZendeNo", initialValue,
                input -> {
            // An empty name shows an alert and returns false, rejecting the input.
            if (input.isEmpty()) {
                DialogUtil.showMessage(component, FrontendMessages.getMessage("name.empty.alert"), null, 0);
                return false;
            }

            if (isNameTaken(input, current, profiles)) {
                DialogUtil.showMessage(component, FrontendMessages.getMessage("recording.profile.name.exists.alert"), null, 0);
                return false;
            }

            return true;
        });
    }

    private static boolean isNameTaken(String name, ProfileFilter current, List<ProfileFilter> profiles) {
        // Profiles are compared by reference to current, and names with case-sensitive equals.
        // With profiles "A" and "B", renaming "A" to "A" is allowed, but renaming it to "B" counts
        // as taken.
        for (ProfileFilter profileInUse : profiles)
            if (profileInUse != current && profileInUse.getName().equals(name))
                return true;

        return false;
    }


    private ProfileNamePrompt() {
    }
}
