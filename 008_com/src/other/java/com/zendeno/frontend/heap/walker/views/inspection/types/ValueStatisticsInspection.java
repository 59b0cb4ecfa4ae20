/*
 * Lets the user set a minimum size and sends a value statistics query for the current set, the
 * target's kind and that minimum. The spinner starts at the target's default threshold. Any change
 * refreshes the host's calculated state, since the minimum is one of the parameters that identify
 * a stored result.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.ValueStatisticsQuery;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ValueStatisticsInspection extends Inspection {

    private JSpinner minimumSpinner;

    public ValueStatisticsInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The range is 0 to Integer.MAX_VALUE with step 10, so a default of 100 steps to 110 or
        // 90. SpinnerNumberModel rejects a default threshold outside that range with an
        // IllegalArgumentException.
        minimumSpinner = new JSpinner(new SpinnerNumberModel(getTarget().getDefaultThreshold(), 0, Integer.MAX_VALUE, 10));
        minimumSpinner.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                getContext().refreshCalculatedState();
            }
        });
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(getMinimumLabel() + ":"));
        panel.add(minimumSpinner);
    }

    @Override
    public void addParameters(List<ReportItem> parameters) {
        parameters.add(new ReportItem(getMinimumLabel(), "minimumSize",
                                      minimumSpinner.getValue(),
                                      "The minimum size as an integer value. The default size is " +
                                      getTarget().getDefaultThreshold() + "."));
    }

    protected String getMinimumLabel() {
        return "Minimum " + getTarget().getSizeUnit();
    }

    public int getMinimumSize() {
        // The model was built from int values, so its value is an Integer and the cast holds.
        return (Integer) minimumSpinner.getValue();
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        return new ValueStatisticsQuery(currentSetNr, getTarget().getKind(), getMinimumSize());
    }
}
