/*
 * Adds an array-type choice to the value statistics inspection, so the request names the
 * inspection kind, the minimum from the inherited spinner and the selected array type.
 * Configuration rows and report parameters are appended after the parent's, giving the order
 * target, minimum, array type.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.heap.walker.views.inspection.selector.TypeSelectorPanel;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.DuplicateArraysQuery;
import com.zendeno.core.model.PrimitiveType;
import com.welneria.framework.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DuplicateArraysInspection extends ValueStatisticsInspection {

    public static final String ARRAY_TYPE_LABEL = "Array type";

    private TypeSelectorPanel arrayTypeSelector;

    public DuplicateArraysInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Created while the Inspection constructor runs, after the parent's spinner. The field has
        // no initializer, so this value survives.
        arrayTypeSelector = new TypeSelectorPanel(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        super.addConfiguration(panel);
        panel.add(new JLabel(ARRAY_TYPE_LABEL + ":"));
        panel.add(arrayTypeSelector);
    }

    @Override
    public void addParameters(List<ReportItem> parameters) {
        super.addParameters(parameters);
        // The description lists Object first and then every PrimitiveType value joined by commas.
        // Both the selected type and the selected value are recorded.
        parameters.add(new ReportItem(ARRAY_TYPE_LABEL, "arrayType",
                                      arrayTypeSelector.getSelectedType(), arrayTypeSelector.getSelectedValue(),
                                      "The array type for which the inspection will be calculated. One of \"Object," +
                                      StringUtils.join(Arrays.asList(PrimitiveType.values()), ",") + "\"."));
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        // getMinimumSize reads the spinner built by the parent's createComponents, which ran
        // before this class added its selector.
        return new DuplicateArraysQuery(currentSetNr, getTarget().getKind(), getMinimumSize(), arrayTypeSelector.getSelectedType());
    }
}
