/*
 * Reference-type selector for the weak reference inspection. It turns the selected strengths into
 * a set of ReferenceKind values, forbids an empty selection, and starts progress on the
 * inspections view whenever the selection changes.
 */
package com.zendeno.frontend.referencewidgets;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.frontend.actionconfig.ReferenceStrength;
import com.zendeno.frontend.actionconfig.ReferenceTypeSelector;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.views.heap.analysis.inspection.params.InspectionOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class WeakReferenceTypeOptions extends ReferenceTypeSelector {
    private InspectionsView context;

    public WeakReferenceTypeOptions(InspectionsView context) {
        this.context = context;
    }

    /**
     * EnumSet.copyOf throws an IllegalArgumentException on an empty list, so at least one strength
     * must be selected. Duplicate kinds collapse into one element.
     */
    public EnumSet<ReferenceKind> getReferenceTypes() {
        List<ReferenceStrength> selectedStrengths = getSelectedStrengths();
        List<ReferenceKind> referenceTypes = new ArrayList<>();
        for(ReferenceStrength strength : selectedStrengths) {
            referenceTypes.add(strength.getReferenceType());
        }
        return EnumSet.copyOf(referenceTypes);
    }

    @Override
    protected boolean allowsEmpty() {
        return false;
    }

    @Override
    protected String getLabel() {
        return "Weak reference type:";
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        // Context may be null, in which case a change only reaches the superclass.
        if(context != null) {
            context.startProgress();
        }
    }

    public InspectionOption toOption() {
        // The description lists every ReferenceKind, joined with commas.
        return new InspectionOption("Weak reference type", "referenceType", getReferenceTypes(), "The type of the reference for which the inspection will be calculated, one of \"" + StringUtils.join(Arrays.asList(ReferenceKind.values()), ",") + "\".");
    }
}
