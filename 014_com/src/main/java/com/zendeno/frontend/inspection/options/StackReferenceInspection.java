/*
 * Configures a stack reference inspection from two option widgets: one picks the scope of the
 * referenced objects and the other picks the referencing threads. init creates both widgets, so
 * layout, parameter listing and request creation only work after init has run. createRequest reads
 * the current selections into a HeapDumpStackReferenceParameters tagged with this inspection's
 * definition id. beforeCalculate refreshes the thread chooser before each calculation.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.HeapDumpStackReferenceParameters;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.analysis.inspection.params.InspectionOption;
import com.zendeno.frontend.referencewidgets.ReferencedObjectsOptions;
import com.zendeno.frontend.referencewidgets.ReferencingThreadsOptions;

import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public class StackReferenceInspection extends BaseInspection {
    private ReferencedObjectsOptions referencedObjects;
    private ReferencingThreadsOptions threadOptions;

    public StackReferenceInspection(InspectionDefinition definition, InspectionsView inspectionView) {
        super(definition, inspectionView);
    }

    @Override
    protected void init() {
        super.init();
        // The scope name ends the sentence that the widget lays out, giving "by the stack
        // reference.".
        referencedObjects = new ReferencedObjectsOptions("stack reference", getContext());
        threadOptions = new ReferencingThreadsOptions(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        referencedObjects.layout(panel);
        // Thread options are laid out below the scope radio buttons, and their label starts a new
        // row.
        threadOptions.layout(panel);
    }

    @Override
    protected void addParameters(List<InspectionOption> parameters) {
        parameters.add(referencedObjects.toOption());
        parameters.add(threadOptions.toOption());
    }

    @Override
    public BaseRequest createRequest(int calculationOptions) {
        ReferencedObjectsType scope = referencedObjects.getSelectedScope();
        // Thread ids are read at request time, so the latest chooser selection is sent.
        Set<Long> threadIds = threadOptions.getSelectedThreadIds();
        return new HeapDumpStackReferenceParameters(calculationOptions, getDefinition().getId(), scope, threadIds);
    }

    @Override
    public void beforeCalculate() {
        super.beforeCalculate();
        // Re-checks whether the connected JVM supports thread selection and asks the connection
        // for an update.
        threadOptions.refresh();
    }

}
