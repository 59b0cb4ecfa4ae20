/*
 * Asks for a minimum size with a spinner and sends it, with the definition name, in an
 * IntParameters request; ArrayTypeWithSizeInspection builds on it.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.IntParameters;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class MinimumSizeInspection extends BaseInspection {
    private JSpinner minimumSpinner;

    public MinimumSizeInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    protected void init() {
        super.init();
        // The spinner starts at the definition's default size, allows 0 up to Integer.MAX_VALUE
        // and steps by 10. The int arguments make the model hold Integer values, which
        // getMinimumSize relies on when it casts.
        minimumSpinner = new JSpinner(new SpinnerNumberModel(getDefinition().getDefaultSize(), 0, Integer.MAX_VALUE, 10));
        // The listener is on the model, so each committed value change calls startProgress.
        minimumSpinner.getModel().addChangeListener(event -> getContext().startProgress());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(getSizeLabel() + ":"));
        panel.add(minimumSpinner);
    }

    @Override
    public void addParameters(List<InspectionOption> descriptions) {
        // The description quotes the definition's default size, not the current spinner value.
        descriptions.add(new InspectionOption(getSizeLabel(), "minimumSize", minimumSpinner.getValue(), "The minimum size as an integer value. The default size is " + getDefinition().getDefaultSize() + "."));
    }

    protected String getSizeLabel() {
        // For a size name of "bytes", the label reads "Minimum bytes", and addConfiguration
        // appends a colon.
        return "Minimum " + getDefinition().getSizeName();
    }

    public int getMinimumSize() {
        return (Integer) minimumSpinner.getValue();
    }

    @Override
    public BaseRequest createRequest(int id) {
        return new IntParameters(id, getDefinition().getName(), getMinimumSize());
    }
}
