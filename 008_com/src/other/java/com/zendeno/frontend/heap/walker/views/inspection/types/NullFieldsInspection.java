/*
 * Runs the null-fields query for the current set and the target's kind, with no user settings.
 * Both hooks are empty, so the configuration section is hidden and the parameter list used to find
 * stored results holds only the target item.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.NullFieldsQuery;

import java.util.List;

import javax.swing.JPanel;

public class NullFieldsInspection extends Inspection {

    public NullFieldsInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected void addConfiguration(JPanel panel) {
    }

    @Override
    protected void addParameters(List<ReportItem> parameters) {
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        return new NullFieldsQuery(currentSetNr, getTarget().getKind());
    }
}
