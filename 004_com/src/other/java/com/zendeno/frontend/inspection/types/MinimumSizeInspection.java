/*
 * Lets the user set a minimum size in a spinner and sends it with the context type in a
 * MinimumSizeRequest. Both the label and the default size come from the context.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.MinimumSizeRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.inspection.params.InspectionParameter;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class MinimumSizeInspection extends AbstractInspection {
    private JSpinner sizeSpinner;

    public MinimumSizeInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    protected void initComponents() {
        super.initComponents();
        // Starts at the context's default, allows 0 up to Integer.MAX_VALUE and steps by 10.
        sizeSpinner = new JSpinner(new SpinnerNumberModel(getContext().getDefaultMinimumSize(), 0, Integer.MAX_VALUE, 10));
        // Listening on the model reports every value change to the host.
        sizeSpinner.getModel().addChangeListener(e -> getProject().updateState());
    }

    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(getLabel() + ":"));
        panel.add(sizeSpinner);
    }

    public void addParameters(List<InspectionParameter> parameters) {
        // The description quotes the context's default size, not the current value.
        parameters.add(new InspectionParameter(getLabel(), "minimumSize", GuiUtils.commitSpinner(sizeSpinner),
                FrontendMessages.getMessage("minimum.size.inspection.description",
                        Integer.valueOf(getContext().getDefaultMinimumSize()))));
    }

    protected String getLabel() {
        return getContext().getSizeLabel();
    }

    public int getSize() {
        // Reads through GuiUtils.commitSpinner like addParameters does, and casts the result to
        // Integer.
        return (Integer) GuiUtils.commitSpinner(sizeSpinner);
    }

    public InspectionRequest createRequest(int maxNodes) {
        return new MinimumSizeRequest(maxNodes, getContext().getType(), getSize());
    }
}
