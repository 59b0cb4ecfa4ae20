/*
 * Lets the user pick a primitive wrapper type and sends it in a PrimitiveWrapperRequest. That
 * request takes only the node limit and the selected type, not the context type.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.framework.util.StringUtil;
import com.zendeno.core.events.WrapperType;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.PrimitiveWrapperRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.editors.WrapperTypeEditor;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PrimitiveWrapperInspection extends AbstractInspection {
    public static final String PRIMITIVE_LABEL = FrontendMessages.getMessage("primitive.wrapper.type.label");

    private WrapperTypeEditor wrapperEditor;

    public PrimitiveWrapperInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    protected void initComponents() {
        super.initComponents();
        // The editor is created with the host once the base widgets exist.
        wrapperEditor = new WrapperTypeEditor(getProject());
    }

    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(PRIMITIVE_LABEL + ":"));
        panel.add(wrapperEditor);
    }

    public void addParameters(List<InspectionParameter> parameters) {
        // The selected type serves as both value and display value. The description lists every
        // WrapperType, joined by commas.
        parameters.add(new InspectionParameter(PRIMITIVE_LABEL, "primitiveWrapperType",
                wrapperEditor.getSelectedType(),
                FrontendMessages.getMessage("primitive.type.inspection.description",
                        StringUtil.join(Arrays.asList(WrapperType.values()), ","))));
    }

    public InspectionRequest createRequest(int maxNodes) {
        // The request gets the same selection that addParameters reads.
        return new PrimitiveWrapperRequest(maxNodes, wrapperEditor.getSelectedType());
    }
}
