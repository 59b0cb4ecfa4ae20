/*
 * Lets the user pick a reference kind and sends a reference type query for the current set and
 * that kind. The selector is built in createComponents during the Inspection constructor. It is
 * both the only configuration row and the only parameter after the target item.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.heap.walker.views.inspection.selector.ReferenceTypeSelectorPanel;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.ReferenceTypeQuery;
import com.zendeno.core.model.ReferenceKind;
import com.welneria.framework.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WeaklyReferencedInspection extends Inspection {

    public static final String REFERENCE_TYPE = "Reference type";

    private ReferenceTypeSelectorPanel referenceTypeSelector;

    public WeaklyReferencedInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The field has no initializer, so this assignment made from the super constructor
        // survives.
        referenceTypeSelector = new ReferenceTypeSelectorPanel(getContext());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(REFERENCE_TYPE + ":"));
        panel.add(referenceTypeSelector);
    }

    @Override
    protected void addParameters(List<ReportItem> parameters) {
        // The help text lists every ReferenceKind value joined by commas within quotes, and the
        // selected kind is stored as the parameter value.
        parameters.add(new ReportItem(REFERENCE_TYPE, "referenceType",
                                      referenceTypeSelector.getSelectedReferenceType(),
                                      "The type of the reference for which the inspection will be calculated, one of \"" +
                                      StringUtils.join(Arrays.asList(ReferenceKind.values()), ",") + "\"."));
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        // The target's kind is not part of this request.
        return new ReferenceTypeQuery(currentSetNr, referenceTypeSelector.getSelectedReferenceType());
    }
}
