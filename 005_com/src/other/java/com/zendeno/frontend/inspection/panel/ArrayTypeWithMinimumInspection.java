/*
 * Adds an array type choice to the minimum size inspection and sends the spinner value and the
 * selected type in one request. Each override calls the parent first. As a result, the minimum
 * size row and entry come before the array type ones, and the cache key holds the kind, the
 * minimum size and the type, in that order.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.data.request.params.inspection.ArrayMinimumSizeParameters;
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
 * Minimum size inspection that is additionally restricted to an array type.
 *
 */
public class ArrayTypeWithMinimumInspection extends MinimumSizeInspection {

    public static final String LABEL = "Array type";

    private ObjectTypeSelector typeSelector;

    public ArrayTypeWithMinimumInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Runs after super.initComponents, so the spinner already exists when the selector is
        // created.
        typeSelector = new ObjectTypeSelector(getView());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        super.addConfiguration(panel);
        panel.add(new JLabel("Array type:"));
        panel.add(typeSelector);
    }

    @Override
    public void addEntries(List<InspectionEntry> entries) {
        super.addEntries(entries);
        // Uses the selected type as the compared value and the selector item as display text, with
        // the same description text as the plain array type inspection.
        entries.add(new InspectionEntry(
                LABEL,
                "arrayType",
                typeSelector.getSelectedType(),
                typeSelector.getSelectedItem(),
                HeapWalkerMessages.getString("array.type.inspection.description", "Object," + ListUtil.join(Arrays.asList(PrimitiveType.values()), ","))));
    }

    @Override
    public Query createOperation(int id) {
        // The minimum comes from the parent's spinner, and the type is read from the selector at
        // call time.
        return new ArrayMinimumSizeParameters(
                id,
                getInspectionContext().getKind(),
                getMinimumSize(),
                typeSelector.getSelectedType());
    }

}
