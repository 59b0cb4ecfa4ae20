/*
 * An inspection with no settings: it adds no configuration components or parameters and sends only
 * the context's type in a NoParameterRequest.
 */
package com.zendeno.frontend.inspection.types;

import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.NoParameterRequest;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.List;

import javax.swing.JPanel;

public class NoParameterInspection extends AbstractInspection {
    public NoParameterInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    /**
     * Leaving the panel empty makes the base class omit the configuration section.
     */
    protected void addConfiguration(JPanel panel) {
        // Empty
    }

    /**
     * collectParameters still contributes the context parameter ahead of this call.
     */
    protected void addParameters(List<InspectionParameter> parameters) {
        // Empty
    }

    public InspectionRequest createRequest(int maxNodes) {
        return new NoParameterRequest(maxNodes, getContext().getType());
    }
}
