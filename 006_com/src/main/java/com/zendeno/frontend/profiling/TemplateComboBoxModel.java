/*
 * Combo model holding the system templates, then the custom templates, then a final
 * customized-settings label, and mapping the current selection to a description text. The first
 * addElement makes the first entry selected, so with two empty lists the label itself ends up
 * selected.
 */
package com.zendeno.frontend.profiling;

import com.zendeno.session.DescribedItem;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class TemplateComboBoxModel extends DefaultComboBoxModel {

    public static final String CUSTOMIZED_LABEL = "[Customized Settings]";

    private static final String CUSTOMIZED_DESCRIPTION = "The profiling settings have been customized. See the " +
            "performance indicators below for further information.";

    public TemplateComboBoxModel(List<DescribedItem> systemTemplates, List<DescribedItem> customTemplates) {
        for (DescribedItem template : systemTemplates) {
            addElement(template);
        }
        for (DescribedItem template : customTemplates) {
            addElement(template);
        }
        addElement(CUSTOMIZED_LABEL);
    }

    /**
     * A String selection can only be the label added last, so it gets the customized text. A null
     * selection or a template with an empty description gets the generic user-defined text, and
     * any other template returns its own description.
     */
    public String getSelectedDescription() {
        Object selectedItem = getSelectedItem();
        if (selectedItem instanceof String) {
            return CUSTOMIZED_DESCRIPTION;
        }
        DescribedItem selectedTemplate = (DescribedItem) selectedItem;
        if (selectedTemplate == null || selectedTemplate.getDescription().equals("")) {
            return "This is a user-defined profiling settings template. See the performance indicators below " +
                "for further information.";
        } else {
            return selectedTemplate.getDescription();
        }
    }

}
