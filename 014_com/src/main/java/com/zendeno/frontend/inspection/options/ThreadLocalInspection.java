/*
 * Thread local inspection with the same shape as the stack reference inspection, but with only the
 * referenced-objects scope option, labelled "thread local". init must run first, because layout,
 * parameter listing and createRequest all use the option widget it creates. The request is a
 * HeapDumpReferenceParameters that carries the calculation options, the definition id and the
 * selected scope.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.HeapDumpReferenceParameters;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.analysis.inspection.params.InspectionOption;
import com.zendeno.frontend.referencewidgets.ReferencedObjectsOptions;

import java.util.List;

import javax.swing.JPanel;

public class ThreadLocalInspection extends BaseInspection {

    private ReferencedObjectsOptions objectTypeOptions;

    public ThreadLocalInspection(InspectionDefinition definition, InspectionsView inspectionView) {
        super(definition, inspectionView);
    }

    @Override
    protected void init() {
        super.init();
        // The label ends the layout sentence, giving "by the thread local.".
        objectTypeOptions = new ReferencedObjectsOptions("thread local", getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        objectTypeOptions.layout(panel);
    }

    @Override
    protected void addParameters(List<InspectionOption> parameters) {
        parameters.add(objectTypeOptions.toOption());
    }

    @Override
    public BaseRequest createRequest(int calculationOptions) {
        ReferencedObjectsType scope = objectTypeOptions.getSelectedScope();
        // The scope is read at request time, so the latest radio selection is sent.
        return new HeapDumpReferenceParameters(calculationOptions, getDefinition().getId(), scope);
    }

}
