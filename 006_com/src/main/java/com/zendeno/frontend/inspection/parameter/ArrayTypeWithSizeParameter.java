/*
 * Adds an array element type to the minimum-size parameters, so each request carries both a size
 * threshold and a type. Each override calls the superclass first. As a result the size row appears
 * above the array type row, and the minimumSize property comes before arrayType in the list.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.IndexedKindRequest;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.combo.ReferenceTypeComboPanel;
import com.zendeno.frontend.inspection.property.Property;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArrayTypeWithSizeParameter extends MinimumSizeParameter {
    public static final String ARRAY_TYPE_LABEL = "Array type";
    private ReferenceTypeComboPanel arrayTypeEditor;

    public ArrayTypeWithSizeParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        arrayTypeEditor = new ReferenceTypeComboPanel(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        // Calling super first keeps the size label and spinner on the row above. The two-column
        // configuration layout wraps after each label and editor pair.
        super.addConfiguration(panel);
        panel.add(new JLabel("Array type:"));
        panel.add(arrayTypeEditor);
    }

    @Override
    public void addProperties(List<Property> properties) {
        super.addProperties(properties);
        properties.add(new Property(ARRAY_TYPE_LABEL, "arrayType", arrayTypeEditor.getSelectedType(), arrayTypeEditor.getSelectedValue(),
                "The array type for which the inspection will be calculated. One of \"Object," + StringUtils.join(Arrays.asList(PrimitiveType.values()), ",") + "\"."));
    }

    @Override
    public BaseMessage createRequest(int step) {
        // getSize reads the spinner inherited from MinimumSizeParameter at the moment the request
        // is built.
        return new IndexedKindRequest(step, getInfo().getKind(), getSize(), arrayTypeEditor.getSelectedType());
    }
}
