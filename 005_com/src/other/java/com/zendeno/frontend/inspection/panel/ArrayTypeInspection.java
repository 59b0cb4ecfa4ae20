/*
 * Lets the user pick an array element type and requests the objects in the current set that match
 * it. The selected type also forms the cache-key entry. The selector is created while the base
 * constructor runs initComponents and is read on demand through getArrayType.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.request.params.heap.ClassFilterParameters;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.inspection.control.ObjectTypeSelector;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Inspection type for the array type request.
 *
 */
public class ArrayTypeInspection extends InspectionBase {

    public static final String LABEL = HeapWalkerMessages.getString("array.type.inspection.label");

    private ObjectTypeSelector typeSelector;

    public ArrayTypeInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        typeSelector = new ObjectTypeSelector(getView());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(LABEL + ":"));
        panel.add(typeSelector);
    }

    @Override
    public void addEntries(List<InspectionEntry> entries) {
        // The compared value is the selected HeapObjectType, while the display text comes from the
        // selector item. The description is given "Object," followed by the comma-joined
        // PrimitiveType constants.
        entries.add(new InspectionEntry(
                LABEL,
                "arrayType",
                getArrayType(),
                typeSelector.getSelectedItem(),
                HeapWalkerMessages.getString("array.type.inspection.description", "Object," + ListUtil.join(Arrays.asList(PrimitiveType.values()), ","))));
    }

    @Override
    public Query createOperation(int id) {
        return new ClassFilterParameters(id, getInspectionContext().getKind(), getArrayType());
    }

    /**
     * Returns null while initComponents has not yet created the selector; otherwise returns
     * whatever type the selector currently reports.
     */
    public HeapObjectType getArrayType() {
        return typeSelector == null ? null : typeSelector.getSelectedType();
    }

}
