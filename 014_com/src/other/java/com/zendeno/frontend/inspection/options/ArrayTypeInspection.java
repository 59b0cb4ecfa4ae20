/*
 * Restricts an inspection to one array element kind chosen in an ObjectKindSelector. That kind is
 * sent, with the definition name, as a FilterParameters request, and the same selector feeds the
 * described option list through addParameters.
 */
package com.zendeno.frontend.inspection.options;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.calltree.TypeKind;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.FilterParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;
import com.zendeno.frontend.referencewidgets.ObjectKindSelector;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArrayTypeInspection extends BaseInspection {
    /**
     * Display name of the array type option; ArrayTypeWithSizeInspection declares the same text.
     */
    public static final String ARRAY_TYPE_NAME = "Array type";

    private ObjectKindSelector arrayTypeChooser;

    public ArrayTypeInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    protected void init() {
        super.init();
        // Created in init because the base constructor calls init, before this class's constructor
        // body runs.
        arrayTypeChooser = new ObjectKindSelector(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel("Array type:"));
        panel.add(arrayTypeChooser);
    }

    @Override
    public void addParameters(List<InspectionOption> descriptions) {
        // The option records both the selected kind and the selected value. Its description lists
        // "Object" followed by every TypeKind value, comma-joined inside one quoted string.
        descriptions.add(new InspectionOption(ARRAY_TYPE_NAME, "arrayType", arrayTypeChooser.getSelectedKind(), arrayTypeChooser.getSelectedValue(), "The array type for which the inspection will be calculated. One of " +
								"\"Object," + StringUtils.join(Arrays.asList(TypeKind.values()), ",") + "\"."));
	}

    @Override
    public BaseRequest createRequest(int id) {
        // Only the kind is sent; the selector's value appears in the option list but not in the
        // request.
        return new FilterParameters(id, getDefinition().getName(), arrayTypeChooser.getSelectedKind());
    }
}
