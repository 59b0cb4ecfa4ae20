/*
 * Table of recording profiles inside the profiles dialog. It supplies the row renderer and editor
 * panel, and adds or renames profiles through ProfileNamePrompt, checking names against the
 * current items. Modifications are forwarded to the dialog's change flag, which makes cancelling
 * ask for confirmation.
 */
package com.zendeno.frontend.recordingprofiles;

import com.welneria.framework.gui.items.editor.ItemTablePanel;
import com.zendeno.export.RecordingProfile;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.table.TableCellRenderer;

public class RecordingProfileList extends ItemTablePanel<ProfileFilter> {
    private RecordingProfilesDialog dialog;


    public RecordingProfileList(RecordingProfilesDialog dialog) {
        super(dialog);

        this.dialog = dialog;
    }


    protected TableCellRenderer createCellRenderer() {
        return new RecordingProfileCellRenderer(this);
    }

    protected RecordingProfilePanel createEditor(ProfileFilter recordingProfile) {
        // The editor is tied to this list; the profile argument is not passed to it here.
        return new RecordingProfilePanel(this);
    }

    protected String getAddActionName() {
        return FrontendMessages.getMessage("add.recording.profile.action");
    }

    protected String getAddActionDescription() {
        return FrontendMessages.getMessage("add.recording.profile.description");
    }

    protected String getDeleteConfirmationMessage(int n) {
        return FrontendMessages.getMessage("delete.recording.profiles.alert", n);
    }

    public void addItem() {
        // The prompt starts empty, and a null result adds nothing.
        String recordingProfileName = promptForName("");
        if (recordingProfileName != null) {
            ProfileFilter recordingProfile = new RecordingProfile();
            recordingProfile.setName(recordingProfileName);
            appendItem(recordingProfile);
            selectItem(recordingProfile);
            modified();
        }
    }

    private String promptForName(String recordingProfileName) {
        // The selected item is passed as the profile to skip, so its own name does not count as
        // taken.
        return ProfileNamePrompt.promptName(recordingProfileName, this, getItems(), getSelectedItem());
    }

    public void renameSelected() {
        ProfileFilter recordingProfile = getSelectedItem();

        // A profile must be selected; the rename button is shown only on the selected row.
        String newName = promptForName(recordingProfile.getName());
        if (newName != null) {
            recordingProfile.setName(newName);
            updateView();
        }
    }

    @Override
    public void modified() {
        // Sets the dialog's changed flag, so doCancel then asks before discarding edits.
        dialog.markChanged();
    }
}
