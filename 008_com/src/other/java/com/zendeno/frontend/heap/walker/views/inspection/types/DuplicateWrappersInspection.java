/*
 * Lets the user pick one primitive type and sends a primitive-wrapper query for that type and the
 * current set. The single selector is both the only configuration row and the only parameter after
 * the target item, so stored results are matched on that choice.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.heap.walker.views.inspection.selector.EnumSelectorPanel;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.PrimitiveWrapperQuery;
import com.zendeno.core.model.PrimitiveType;
import com.welneria.framework.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DuplicateWrappersInspection extends Inspection {

    public static final String PRIMITIVE_WRAPPER_TYPE = "Primitive wrapper type";

    private EnumSelectorPanel typeSelector;

    public DuplicateWrappersInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Created in createComponents, which is called from the Inspection constructor, so the
        // field must not get an initializer.
        typeSelector = new EnumSelectorPanel(getContext());
    }

    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(PRIMITIVE_WRAPPER_TYPE + ":"));
        panel.add(typeSelector);
    }

    @Override
    public void addParameters(List<ReportItem> parameters) {
        // The help text joins every PrimitiveType value with commas inside quotes, and the
        // selected enum is stored as the parameter value.
        parameters.add(new ReportItem(PRIMITIVE_WRAPPER_TYPE, "primitiveWrapperType",
                                      typeSelector.getSelectedEnum(),
                                      "The primitive type for which the inspection will be calculated. One of \"" +
                                      StringUtils.join(Arrays.asList(PrimitiveType.values()), ",") + "\"."));
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        // Unlike the array inspections, the target's kind is not passed. Only the set number and
        // the selected enum go into the request.
        return new PrimitiveWrapperQuery(currentSetNr, typeSelector.getSelectedEnum());
    }
}
