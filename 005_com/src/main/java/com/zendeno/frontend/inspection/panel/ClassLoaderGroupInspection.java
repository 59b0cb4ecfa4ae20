/*
 * Lets the user pick one way to group classes by their class loaders and turns that choice into a
 * request. The radio group built during construction feeds three things: the configuration row,
 * the cache-key entry from addEntries and the parameters from createOperation. All three therefore
 * read the same selected constant.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.data.request.params.inspection.ClassLoaderGroupParameters;
import com.zendeno.core.data.request.params.inspection.ClassLoaderGrouping;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Inspection operation for grouping classes by their class loaders.
 *
 */
public class ClassLoaderGroupInspection extends InspectionBase {

    /**
     * Assigned inside initComponents, which the base constructor calls. The field has no
     * initializer, so Java does not reset it once the super constructor returns.
     */
    private EnumRadioButtonGroup<ClassLoaderGrouping> groupButtons;

    public ClassLoaderGroupInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        groupButtons = new EnumRadioButtonGroup<ClassLoaderGrouping>(ClassLoaderGrouping.values());
        // Replaces each button's default text, which comes from its enum constant, with the result
        // of ListUtil.formatLabel.
        for (JRadioButton button : groupButtons.getButtons()) {
            button.setText(ListUtil.formatLabel(button.getText()));
        }

        // A change of selection calls showProgress on the tab, as edits to the spinner and the
        // class chooser do in the other panels.
        groupButtons.addActionListener((ActionListener) actionEvent -> getView().showProgress());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(HeapWalkerMessages.getString("group.classes.by.loader.prefix")), "spanx, wrap unrel");
        groupButtons.addToPanel(panel, "spanx, gapleft para");
        panel.add(new JLabel(HeapWalkerMessages.getString("group.classes.by.loader.suffix")), "newline unrel, spanx");
    }

    @Override
    protected void addEntries(List<InspectionEntry> entries) {
        // The value is the enum constant, so setXmlAttribute writes its name() under
        // groupClassesType, while the panel and HTML show its toString().
        entries.add(new InspectionEntry(
                HeapWalkerMessages.getString("referenced.objects.inspection.label"),
                "groupClassesType",
                groupButtons.getSelectedValue(),
                ""));
    }

    @Override
    public Query createOperation(int id) {
        return new ClassLoaderGroupParameters(id, groupButtons.getSelectedValue());
    }

}
