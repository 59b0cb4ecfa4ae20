/*
 * Lets the user pick an array type and sends an array type query for the current set, the target's
 * kind and that type. The selector is the only configuration row. After the target item, it is
 * also the only report parameter, recorded with both its selected type and its selected value.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.heap.walker.views.inspection.selector.TypeSelectorPanel;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.ArrayTypeQuery;
import com.zendeno.core.model.PrimitiveType;
import com.welneria.framework.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ZeroLengthArraysInspection extends Inspection {

    public static final String ARRAY_TYPE = "Array type";

    private TypeSelectorPanel arrayTypeSelector;

    public ZeroLengthArraysInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Assigned during the Inspection constructor. The field has no initializer, so the value
        // survives.
        arrayTypeSelector = new TypeSelectorPanel(getContext());
    }

    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(ARRAY_TYPE + ":"));
        panel.add(arrayTypeSelector);
    }

    @Override
    public void addParameters(List<ReportItem> parameters) {
        // The help text starts with Object and then joins every PrimitiveType value with commas.
        parameters.add(new ReportItem(ARRAY_TYPE, "arrayType",
                                      arrayTypeSelector.getSelectedType(), arrayTypeSelector.getSelectedValue(),
                                      "The array type for which the inspection will be calculated. One of \"Object," +
                                      StringUtils.join(Arrays.asList(PrimitiveType.values()), ",") + "\"."));
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        // Only the selected type goes into the request, not the selected value recorded in the
        // parameters.
        return new ArrayTypeQuery(currentSetNr, getTarget().getKind(), arrayTypeSelector.getSelectedType());
    }
}
