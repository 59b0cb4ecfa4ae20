/*
 * Offers a combo box of the recording profiles held in the settings store, with a leading null
 * entry that the private renderer draws as a grey placeholder label. refreshProfiles rebuilds the
 * whole model from the store and carries the current selection across by profile name. The
 * renderer shows other entries by their name rather than their toString.
 */
package com.zendeno.frontend.profiles;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings3.ProfileFilter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;

public class RecordingProfileComboBox extends JComboBox<ProfileFilter> {
    public static final String RECORDING_PROFILES_NAME = "recordingProfiles";

    /**
     * The renderer is set before refreshProfiles so the first model is drawn with it; in this
     * first call there is no prior selection, so the null entry stays selected.
     */
    public RecordingProfileComboBox() {
        super();
        setRenderer(new ProfileCellRenderer());
        refreshProfiles();
        setName(RECORDING_PROFILES_NAME);
    }

    public void refreshProfiles() {
        ProfileFilter selectedProfile = getSelectedProfile();
        String selectedName = selectedProfile != null ? selectedProfile.getName() : null;

        DefaultComboBoxModel<ProfileFilter> model = new DefaultComboBoxModel<ProfileFilter>();
        // the null entry stands for "no recording profile"
        model.addElement(null);

        for (ProfileFilter filter : ProfilerConfig.getInstance().getSettingsStore().getRecordingProfiles()) {
            model.addElement(filter);
            // Matching by name keeps the selection when the store returns new objects; if several
            // profiles share the name, the last one wins.
            if (filter.getName().equals(selectedName)) {
                model.setSelectedItem(filter);
            }
        }

        setModel(model);
    }

    public ProfileFilter getSelectedProfile() {
        return (ProfileFilter) getSelectedItem();
    }

    private static class ProfileCellRenderer extends StyledListCellRenderer {

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value == null) {
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, "{[" + FrontendMessages.getMessage("no.recordings.label") + "]:f:(96,96,96)}");
            }
            else {
                ProfileFilter profile = (ProfileFilter) value;
                super.customizeStyledLabel(list, profile.getName(), index, isSelected, cellHasFocus);
            }
        }
    }
}
