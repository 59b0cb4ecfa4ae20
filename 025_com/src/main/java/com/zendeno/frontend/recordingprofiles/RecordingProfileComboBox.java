/*
 * Combo box of the recording profiles from the global settings, headed by a null entry that is
 * drawn as a grey "no recordings" label. reload rebuilds the model from the settings each time. It
 * restores the previous choice by profile key, so the selection survives even when the settings
 * hand back different profile objects.
 */
package com.zendeno.frontend.recordingprofiles;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;

public class RecordingProfileComboBox extends JComboBox<ProfileFilter> {
    public static final String NAME = "recordingProfiles";

    public RecordingProfileComboBox() {
        setRenderer(new ProfileRenderer());
        reload();
        setName(NAME);
    }


    public void reload() {
        ProfileFilter oldSelection = getSelectedProfile();
        // The key is kept rather than the object, so a reloaded profile with the same key is
        // selected again.
        String oldProfileName = oldSelection != null ? oldSelection.getKey() : null;

        DefaultComboBoxModel model = new DefaultComboBoxModel();

        // The null entry stands for "no profile". DefaultComboBoxModel does not auto-select a null
        // first element, so when no key matches, the selection stays null and shows as this entry.
        model.addElement(null);

        for (ProfileFilter recordingProfile : ConfigManager.getInstance().getGlobalSettings().getRecordingProfiles()) {
            model.addElement(recordingProfile);

            // When the old name is null, equals never matches, and nothing is selected.
            if (recordingProfile.getKey().equals(oldProfileName))
                model.setSelectedItem(recordingProfile);
        }

        setModel(model);
    }

    public ProfileFilter getSelectedProfile() {
        return (ProfileFilter)getSelectedItem();
    }


    private static class ProfileRenderer extends StyledListCellRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int i, boolean isSelected, boolean isFocused) {
            if (value == null) {
                // Style ranges are cleared first so the styling of a previously rendered value
                // does not carry over to this label.
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, "{[" + FrontendMessages.getMessage("no.recordings.label") + "]:f:(96,96,96)}");
            } else
                super.customizeStyledLabel(list, ((ProfileFilter)value).getName(), i, isSelected, isFocused);
        }
    }
}
