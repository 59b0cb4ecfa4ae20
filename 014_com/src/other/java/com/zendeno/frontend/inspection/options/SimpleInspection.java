/*
 * Runs an inspection that needs no input: it adds no widgets or options and sends a
 * BaseInspectionParameters request with only the id and the definition name.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.BaseInspectionParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;

import java.util.List;

import javax.swing.JPanel;

public class SimpleInspection extends BaseInspection {
    public SimpleInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    /**
     * No components here means BaseInspection leaves out the Configuration section.
     */
    @Override
    protected void addConfiguration(JPanel panel) {
    }

    @Override
    protected void addParameters(List<InspectionOption> descriptions) {
    }

    @Override
    public BaseRequest createRequest(int id) {
        return new BaseInspectionParameters(id, getDefinition().getName());
    }
}
