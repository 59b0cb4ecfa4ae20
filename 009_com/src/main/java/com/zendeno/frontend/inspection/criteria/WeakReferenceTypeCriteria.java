/*
 * A reference-type selector used as an inspection criterion. It starts with nothing selected,
 * turns the checked items into an EnumSet of WeakRefType, and refreshes the owning tab whenever
 * the selection changes. createInspection wraps the chosen set in an Inspection keyed
 * "referenceType".
 */
package com.zendeno.frontend.inspection.criteria;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.heap.WeakRefType;
import com.zendeno.frontend.settings.heap.options.references.ReferenceTypeItem;
import com.zendeno.frontend.settings.heap.options.references.ReferenceTypeSelector;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.panels.InspectionsTab;
import com.zendeno.frontend.views.heapwalker.panels.inspection.base.Inspection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class WeakReferenceTypeCriteria extends ReferenceTypeSelector {
    private InspectionsTab owner;

    public WeakReferenceTypeCriteria(InspectionsTab owner) {
        this.owner = owner;
    }

    public EnumSet<WeakRefType> getReferenceTypes() {
        List<ReferenceTypeItem> types = getSelectedItems();
        List<WeakRefType> theTypes = new ArrayList<>();
        for (ReferenceTypeItem type : types) {
            theTypes.add(type.getType());
        }
        // EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet collection, so
        // an empty selection goes through noneOf instead. Duplicate types collapse into one entry.
        return theTypes.isEmpty() ? EnumSet.noneOf(WeakRefType.class) : EnumSet.copyOf(theTypes);
    }

    @Override
    protected boolean isInitiallySelected() {
        return false;
    }

    @Override
    protected String getLabelText() {
        return HeapWalkerMessages.getString("weak.reference.type.label");
    }

    @Override
    protected String getDescriptionText() {
        // Supplies an empty description text.
        return "";
    }

    @Override
    protected void selectionChanged() {
        super.selectionChanged();
        // owner can be null, in which case only the base class reacts to the change.
        if (owner != null) {
            owner.refreshInspections();
        }
    }

    public Inspection createInspection() {
        return new Inspection(HeapWalkerMessages.getString("weak.reference.type.inspection.label"),
                "referenceType",
                getReferenceTypes(),
                HeapWalkerMessages.getString("weak.reference.type.inspection.description",
                        new Object[]{StringUtils.join(Arrays.asList(WeakRefType.values()), ",")}));
    }
}
