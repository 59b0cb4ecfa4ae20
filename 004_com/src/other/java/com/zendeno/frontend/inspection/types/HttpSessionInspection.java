/*
 * Runs a ClassNameRequest for the context type with the class name fixed to
 * javax.servlet.http.HttpSession, so there is nothing to configure.
 */
package com.zendeno.frontend.inspection.types;

import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.ClassNameRequest;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.List;

import javax.swing.JPanel;

public class HttpSessionInspection extends AbstractInspection {
    public HttpSessionInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    public InspectionRequest createRequest(int maxNodes) {
        return new ClassNameRequest(maxNodes, getContext().getType(), "javax.servlet.http.HttpSession");
    }

    /**
     * No components are added, so the base panel shows no configuration section. The parameters
     * are only the context one from collectParameters.
     */
    @Override
    protected void addConfiguration(JPanel panel) {
        // Empty
    }

    @Override
    protected void addParameters(List<InspectionParameter> parameters) {
        // Empty
    }
}
