/*
 * Collects a non-negative size threshold through a spinner and sends it in an IndexRequest.
 * Subclasses such as ArrayTypeWithSizeParameter reuse the spinner, its label and getSize.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.IndexRequest;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.property.Property;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class MinimumSizeParameter extends ParameterPanel {
    private JSpinner sizeSpinner;

    public MinimumSizeParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The spinner starts at the inspection's default threshold, ranges from 0 to
        // Integer.MAX_VALUE and steps by 10. SpinnerNumberModel throws IllegalArgumentException if
        // that default is negative.
        sizeSpinner = new JSpinner(new SpinnerNumberModel(getInfo().getDefaultThreshold(), 0, Integer.MAX_VALUE, 10));

        sizeSpinner.getModel().addChangeListener(new MinimumSizeChangeListener(this));
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(getLabelText() + ":"));
        panel.add(sizeSpinner);
    }

    @Override
    public void addProperties(List<Property> properties) {
        properties.add(new Property(getLabelText(), "minimumSize", sizeSpinner.getValue(), "The minimum size as an integer value. The default size is " + getInfo().getDefaultThreshold() + "."));
    }

    protected String getLabelText() {
        // For example, a size label of "size" gives "Minimum size". The same text labels the
        // spinner and names the property.
        return "Minimum " + getInfo().getSizeLabel();
    }

    public int getSize() {
        // The cast holds because the model was built from int values and so holds Integer objects.
        return (Integer)sizeSpinner.getValue();
    }

    @Override
    public BaseMessage createRequest(int step) {
        return new IndexRequest(step, getInfo().getKind(), getSize());
    }
}
