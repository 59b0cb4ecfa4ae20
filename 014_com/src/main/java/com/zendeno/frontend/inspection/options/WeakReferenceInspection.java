/*
 * Weak reference inspection that combines a reference-type selector with the referenced-objects
 * scope. init creates both widgets and the other methods reuse them. The selector component is
 * added directly to the panel above the scope radio buttons. Both widgets contribute an
 * InspectionOption, in that order, and createRequest packs the selected reference kinds and the
 * scope into a HeapDumpWeakRefParameters.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.HeapDumpWeakRefParameters;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.analysis.inspection.params.InspectionOption;
import com.zendeno.frontend.referencewidgets.ReferencedObjectsOptions;
import com.zendeno.frontend.referencewidgets.WeakReferenceTypeOptions;

import java.util.List;

import javax.swing.JPanel;

public class WeakReferenceInspection extends BaseInspection {

    private WeakReferenceTypeOptions weakReferenceTypeOptions;
    private ReferencedObjectsOptions objectTypeOptions;

    public WeakReferenceInspection(InspectionDefinition definition, InspectionsView inspectionView) {
        super(definition, inspectionView);
    }

    @Override
    protected void init() {
        super.init();
        weakReferenceTypeOptions = new WeakReferenceTypeOptions(getContext());
        objectTypeOptions = new ReferencedObjectsOptions("weak reference", getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        // MigLayout constraints: span all columns, then end the row with a paragraph gap before
        // the scope options.
        panel.add(weakReferenceTypeOptions, "spanx, wrap para");
        objectTypeOptions.layout(panel);
    }

    @Override
    protected void addParameters(List<InspectionOption> parameters) {
        parameters.add(weakReferenceTypeOptions.toOption());
        parameters.add(objectTypeOptions.toOption());
    }

    @Override
    public BaseRequest createRequest(int calculationOptions) {
        ReferencedObjectsType scope = objectTypeOptions.getSelectedScope();
        // getReferenceTypes needs at least one selected strength, because EnumSet.copyOf rejects
        // an empty list.
        return new HeapDumpWeakRefParameters(calculationOptions, weakReferenceTypeOptions.getReferenceTypes(), scope);
    }

}
