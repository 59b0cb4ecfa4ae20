/*
 * Extends the minimum-size inspection with an array type choice, so a run sends both the size and
 * the element type in a SizedArrayTypeRequest.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.framework.util.StringUtil;
import com.zendeno.core.events.WrapperType;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.SizedArrayTypeRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.editors.ArrayTypeEditor;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SizedArrayTypeInspection extends MinimumSizeInspection {
    /**
     * Unlike the other labels in these inspections, this one is a fixed string and not a localized
     * message.
     */
    public static final String ARRAY_TYPE_LABEL = "Array type";

    private ArrayTypeEditor typeEditor;

    public SizedArrayTypeInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    protected void initComponents() {
        // The super call creates the size spinner first, then the type editor is built.
        super.initComponents();
        typeEditor = new ArrayTypeEditor(getProject());
    }

    protected void addConfiguration(JPanel panel) {
        // The size row comes first and the array type row follows it.
        super.addConfiguration(panel);
        panel.add(new JLabel(ARRAY_TYPE_LABEL + ":"));
        panel.add(typeEditor);
    }

    public void addParameters(List<InspectionParameter> parameters) {
        // The size parameter is added before the array type. The array type is shown by the
        // editor's display value.
        super.addParameters(parameters);
        parameters.add(new InspectionParameter(ARRAY_TYPE_LABEL, "arrayType", typeEditor.getSelectedType(), typeEditor.getSelectedDisplayValue(),
                FrontendMessages.getMessage("array.type.inspection.description",
                        "Object," + StringUtil.join(Arrays.asList(WrapperType.values()), ","))));
    }

    public InspectionRequest createRequest(int maxNodes) {
        return new SizedArrayTypeRequest(maxNodes, getContext().getType(),
                getSize(), typeEditor.getSelectedType());
    }
}
