/*
 * Configures a heap inspection through a WeakReferenceTypeOptions widget built in init. The widget
 * supplies both the displayed option and the reference types sent in a
 * HeapDumpRemoveWeakRefParameters request.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.HeapDumpRemoveWeakRefParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;
import com.zendeno.frontend.referencewidgets.WeakReferenceTypeOptions;

import java.util.List;

import javax.swing.JPanel;

public class FieldInspection extends BaseInspection {
    private WeakReferenceTypeOptions fieldChooser;

    public FieldInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    protected void init() {
        super.init();
        // The widget is assigned here, not in a field initializer, because the base constructor
        // calls init. This way it exists before addConfiguration or createRequest can run.
        fieldChooser = new WeakReferenceTypeOptions(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        // spanx lets the chooser span every column of the two-column configuration row instead of
        // sitting in the label column.
        panel.add(fieldChooser, "spanx");
    }

    @Override
    protected void addParameters(List<InspectionOption> descriptions) {
        descriptions.add(fieldChooser.toOption());
	}

	@Override
	public BaseRequest createRequest(int id) {
        // Unlike most inspections here, the request carries only the id and the chosen reference
        // types, not the definition name.
        return new HeapDumpRemoveWeakRefParameters(id, fieldChooser.getReferenceTypes());
	}
}
