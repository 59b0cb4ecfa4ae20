/*
 * Offers a numeric minimum through a spinner and sends it with the request. The value is also
 * recorded as an entry, so cached results are matched per minimum. The label text comes from the
 * inspection type. The same spinner backs getMinimumSize, which subclasses reuse.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.data.request.params.inspection.MinimumSizeParameters;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Inspection panel giving the user a minimum size configuration option.
 *
 */
public class MinimumSizeInspection extends InspectionBase {

    private JSpinner minimumSpinner;

    public MinimumSizeInspection(InspectionType host, InspectionsTab view) {
        super(host, view);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Starts at the type's default minimum, allows 0 up to Integer.MAX_VALUE and steps by 10.
        // Built from int arguments, the model holds Integer values, which getMinimumSize relies
        // on.
        minimumSpinner = new JSpinner(new SpinnerNumberModel(getInspectionContext().getDefaultMinimum(), 0, Integer.MAX_VALUE, 10));
        minimumSpinner.getModel().addChangeListener(changeEvent -> getView().showProgress());
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(getLabel() + ":"));
        panel.add(minimumSpinner);
    }

    @Override
    public void addEntries(List<InspectionEntry> entries) {
        // The description is given the type's default minimum, not the spinner's current value.
        entries.add(new InspectionEntry(getLabel(), "minimumSize", SwingLafUtils.getSpinnerValue(minimumSpinner),
                HeapWalkerMessages.getString("minimum.size.inspection.description", getInspectionContext().getDefaultMinimum())));
    }

    protected String getLabel() {
        return getInspectionContext().getMinimumLabel();
    }

    public int getMinimumSize() {
        // The cast holds because the model was built with int bounds; a model with another number
        // type would throw ClassCastException here.
        return (Integer) SwingLafUtils.getSpinnerValue(minimumSpinner);
    }

    @Override
    public Query createOperation(int id) {
        return new MinimumSizeParameters(id, getInspectionContext().getKind(), getMinimumSize());
    }

}
