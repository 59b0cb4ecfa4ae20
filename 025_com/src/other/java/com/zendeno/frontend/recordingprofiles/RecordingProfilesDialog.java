/*
 * Edits the stored recording profiles on copies. Each time the dialog is shown, the profiles from
 * the telemetry configuration are copied through an XML round trip into the list, and a profile
 * chosen beforehand is selected. OK writes the copies back, saves the configuration and reloads
 * the recording controls of every frontend window. Cancel asks for confirmation only when the list
 * reported a change through markChanged.
 */
package com.zendeno.frontend.recordingprofiles;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.DialogBase;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.RecordingProfile;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RecordingProfilesDialog extends DialogBase {
    private static final String PREFERENCES_KEY = "zendeno.recording";

    private RecordingProfileList profileList;
    /**
     * Set through markChanged by the profile list, and reset each time the dialog is shown.
     */
    private boolean changed;
    /**
     * Set before showing; it is matched by identity against the stored profiles, then cleared once
     * the dialog appears.
     */
    private ProfileFilter selectedProfile;


    public RecordingProfilesDialog(FrontendWindow frontend) {
        this(frontend.getWindow());
    }

    public RecordingProfilesDialog(Window window) {
        super(window);

        initDialog();
    }


    protected int getPreferredWidth() {
        return 600;
    }

    protected int getPreferredHeight() {
        return 500;
    }

    protected String getPreferencesKey() {
        return PREFERENCES_KEY;
    }

    protected String getDialogTitle() {
        return FrontendMessages.getMessage("configure.recording.profiles.title");
    }

    protected JComponent createContent() {
        profileList = new RecordingProfileList(this);

        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("recording.profiles.label")));
        panel.add(profileList, "grow");
        return panel;
    }

    protected void doOk() {
        // Any editing in progress is ended before the edited items are read.
        profileList.stopEditing();

        ConfigManager configRegistry = ConfigManager.getInstance();

        configRegistry.getTelemetryConfig().setRecordingProfiles((List)profileList.getEditedItems());
        configRegistry.saveConfig();

        // Each open window reloads its profiles so its recording controls show the saved list.
        for (FrontendWindow window : FrontendApplication.getInstance().getWindows())
            window.getRecordingControls().reloadRecordingProfiles();

        super.doOk();
    }

    protected void doCancel() {
        profileList.stopEditing();

        // Confirmation is asked only after a change. A NO answer returns and keeps the dialog
        // open; any other answer cancels.
        if (changed) {
            DialogOption confirmation = DialogUtil.showConfirmDialog(this, com.zendeno.frontend.FrontendMessages.getMessage("confirm.cancel.alert"),
                    FrontendMessages.getMessage("discard.recording.profiles.message"),
                    DialogOption.YES, DialogOption.NO, 3);

            if (confirmation == DialogOption.NO)
                return;
        }

        super.doCancel();
    }

    public void markChanged() {
        changed = true;
    }


    public void setVisible(boolean b) {
        if (b) {
            // Raw list; every element is cast to ProfileFilter.
            List originalProfiles = ConfigManager.getInstance().getTelemetryConfig().getRecordingProfiles();
            List editableProfiles = new ArrayList();

            // edit copies so that cancelling leaves the stored profiles untouched
            for (Object o : originalProfiles) {
                ProfileFilter originalProfile = (ProfileFilter)o;

                ProfileFilter editableProfile = new RecordingProfile();
                // The XML round trip gives each copy state separate from the stored profile, so
                // edits touch only the copy.
                editableProfile.fromXmlString(originalProfile.toXmlString());

                editableProfiles.add(editableProfile);

                // A preselected stored profile is swapped for its copy, since only the copies are
                // in the list.
                if (selectedProfile == originalProfile)
                    selectedProfile = editableProfile;
            }

            profileList.setItems(editableProfiles);
            profileList.scrollRectToVisible(SwingLafUtils.ORIGIN_RECTANGLE);

            if (selectedProfile != null)
                profileList.selectItem(selectedProfile);

            // Both fields are reset after loading, so the next showing starts unchanged with no
            // preselection.
            changed = false;
            selectedProfile = null;
        }

        super.setVisible(b);
    }

    public void setSelectedProfile(ProfileFilter recordingProfile) {
        this.selectedProfile = recordingProfile;
    }

    public ProfileFilter getSelectedProfile() {
        // This reads the list's current selection; the selectedProfile field is already cleared
        // once the dialog is shown.
        return profileList.getSelectedItem();
    }
}
