/*
 * Provides the radio buttons for choosing a ReferencedObjectsMode, laid out inside a localized
 * sentence. Any change to the selection refreshes the owning inspections tab. createInspection
 * packs the current mode into an Inspection.
 */
package com.zendeno.frontend.inspection.criteria;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.source.heap.inspection.types.ReferencedObjectsMode;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.panels.InspectionsTab;
import com.zendeno.frontend.views.heapwalker.panels.inspection.base.Inspection;

import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ReferencedObjectsCriteria {
    private RadioButtonGroup<ReferencedObjectsMode> modeSelector;
    private final int objectLimit;

    public ReferencedObjectsCriteria(int objectLimit, final InspectionsTab ownerTab) {
        this.objectLimit = objectLimit;
        modeSelector = new RadioButtonGroup<>(ReferencedObjectsMode.values());
        for (JRadioButton button : modeSelector.getButtons()) {
            // Button texts are decapitalized because they appear in the middle of the surrounding
            // sentence.
            button.setText(StringUtils.decapitalize(button.getText()));
        }
        modeSelector.addActionListener((ActionListener) event -> ownerTab.refreshInspections());
    }

    public void addControls(JPanel panel) {
        // Formats the message with "*" as a marker and objectLimit as the other argument. The text
        // before the marker goes on the first line, the buttons follow, and the text after the
        // marker goes on the last line.
        String label = HeapWalkerMessages.getString("select.referenced.objects.label", "*", objectLimit);
        panel.add(new JLabel(CalculatePanel.getTextBeforeToken(label)), "spanx, wrap unrel");
        modeSelector.addAll(panel, "spanx, gapleft para");
        panel.add(new JLabel(CalculatePanel.getTextAfterToken(label)), "newline unrel, spanx");
    }

    public Inspection createInspection() {
        // Packs the label, the key "referencedObjectsType", the selected mode and a description
        // listing every mode joined by commas.
        return new Inspection(HeapWalkerMessages.getString("referenced.objects.inspection.label"),
                                "referencedObjectsType",
                                modeSelector.getSelected(),
                                HeapWalkerMessages.getString("referenced.objects.inspection.description",
                                        new Object[]{StringUtils.join(Arrays.asList(ReferencedObjectsMode.values()), ",")}));
    }

    public ReferencedObjectsMode getSelectedMode() {
        return modeSelector.getSelected();
    }
}
