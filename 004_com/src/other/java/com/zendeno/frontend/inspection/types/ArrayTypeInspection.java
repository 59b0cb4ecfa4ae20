/*
 * Lets the user choose an array element type in an ArrayTypeEditor and sends it with the context
 * type in an ArrayTypeRequest.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.framework.util.StringUtil;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.events.WrapperType;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.ArrayTypeRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.editors.ArrayTypeEditor;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArrayTypeInspection extends AbstractInspection {
    public static final String LABEL = FrontendMessages.getMessage("array.type.inspection.label");

    private ArrayTypeEditor typeEditor;

    public ArrayTypeInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    protected void initComponents() {
        super.initComponents();
        // Built after the base widgets, with the host passed to the editor.
        typeEditor = new ArrayTypeEditor(getProject());
    }

    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(LABEL + ":"));
        panel.add(typeEditor);
    }

    public void addParameters(List<InspectionParameter> parameters) {
        // The selected ItemType is the parameter's value, and the editor's display value is what
        // is shown. The description lists Object followed by every WrapperType, joined by commas.
        parameters.add(new InspectionParameter(LABEL, "arrayType", getArrayType(), typeEditor.getSelectedDisplayValue(),
                FrontendMessages.getMessage("array.type.inspection.description",
                        "Object," + StringUtil.join(Arrays.asList(WrapperType.values()), ","))));
    }

    public InspectionRequest createRequest(int maxNodes) {
        // createRequest and addParameters both read the type through getArrayType.
        return new ArrayTypeRequest(maxNodes, getContext().getType(), getArrayType());
    }

    public ItemType getArrayType() {
        // Returns null while no editor exists, otherwise the editor's selected type.
        return typeEditor == null ? null : typeEditor.getSelectedType();
    }
}
