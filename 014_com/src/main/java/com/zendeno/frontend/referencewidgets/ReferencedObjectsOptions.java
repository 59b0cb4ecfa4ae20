/*
 * Radio buttons for choosing a ReferencedObjectsType, laid out as a sentence around the options:
 * "Select objects that are", then the options, then "by the" plus the scope name. Any radio action
 * starts progress on the inspections view. The current choice is exposed both as a value for
 * requests and as an InspectionOption.
 */
package com.zendeno.frontend.referencewidgets;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.views.heap.analysis.inspection.params.InspectionOption;

import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ReferencedObjectsOptions {

    private RadioButtonGroup<ReferencedObjectsType> radioButtons;
    private String scopeName;

    public ReferencedObjectsOptions(String scopeName, InspectionsView context) {
        this.scopeName = scopeName;
        radioButtons = new RadioButtonGroup<>(ReferencedObjectsType.values());
        for(JRadioButton button : radioButtons.getButtons()) {
            // Lowercases the first letter so the labels read naturally inside the sentence.
            button.setText(StringUtils.decapitalize(button.getText()));
        }
        radioButtons.addActionListener(event -> {
            context.startProgress();
        });
    }

    public void layout(JPanel panel) {
        panel.add(new JLabel("Select objects that are"), "spanx, wrap unrel");
        // Each button spans the row, with a paragraph-sized left indent.
        radioButtons.addAll(panel, "spanx, gapleft para");
        panel.add(new JLabel("by the " + scopeName + "."), "newline unrel, spanx");
    }

    public InspectionOption toOption() {
        return new InspectionOption("Referenced objects type", "referencedObjectsType", radioButtons.getSelected(), "The scope of the referenced objects, one of " + StringUtils.join(Arrays.asList(ReferencedObjectsType.values()), ",") + "\".");
    }

    public ReferencedObjectsType getSelectedScope() {
        return radioButtons.getSelected();
    }

}
