/*
 * Combo box model for choosing a profiling settings template, with a text for the current choice.
 * The items are the built-in templates, then the custom templates, then one string marking
 * customized settings. getSelectionDescription maps the selection to help text.
 */
package com.zendeno.frontend.profilingsettings;

import com.zendeno.settings.SessionDescription;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ProfilingSettingsTemplateComboModel extends DefaultComboBoxModel<Object> {
    public static final String customizedLabel = "[Customized Settings]";
    private static final String customizedHint = "The profiling settings have been customized. See the performance indicators below for further information.";

    /**
     * Insertion order fixes the display order. The customized label is added last and is the only
     * String item.
     */
    public ProfilingSettingsTemplateComboModel(List<SessionDescription> templates, List<SessionDescription> customTemplates) {
        for (SessionDescription session : templates) {
            addElement(session);
        }
        for (SessionDescription session : customTemplates) {
            addElement(session);
        }
        addElement(customizedLabel);
    }

    public String getSelectionDescription() {
        Object item = getSelectedItem();
        // A String selection can only be the customized label, since every other item is a
        // SessionDescription.
        if (item instanceof String) {
            return customizedHint;
        } else {
            SessionDescription session = (SessionDescription) item;
            // A null selection or an empty description falls back to the generic user-defined
            // text. A template with its own description shows that text.
            return (session == null || session.getDescription().equals("")) ?
                "This is a user-defined profiling settings template. See the performance indicators below for further information."
            : session.getDescription();
        }
    }
}
