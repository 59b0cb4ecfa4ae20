/*
 * Themed panel pairing a spinner for the maximum number of recorded call traces with a checkbox
 * for recording calls into unprofiled classes. Its getters and setters read and write those two
 * widgets directly and hold no other state. The constructor first stores the two style inputs,
 * which isStyled() and getStyleSource() hand back to ThemedPanel. It then creates the controls
 * before laying them out, because layout adds the spinner and checkbox fields.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.listedit.ThemedPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with widgets for configuring the number of traces recorded by the call tracer.
 */
public class CallTracerLimitPanel extends ThemedPanel {

    private JComponent targetComponent;
    private boolean recordUnprofiled;
    private JSpinner maxTracesSpinner;
    private JCheckBox unprofiledBox;

    /**
     * @param targetComponent component to whose entry style this panel's style will follow
     * @param recordUnprofiled value returned from <code>isStyled()</code>
     */
    public CallTracerLimitPanel(JComponent targetComponent, boolean recordUnprofiled) {
        this.targetComponent = targetComponent;
        this.recordUnprofiled = recordUnprofiled;
        createControls();
        layoutControls();
    }

    @Override
    protected boolean isStyled() {
        return recordUnprofiled;
    }

    @Override
    protected JComponent getStyleSource() {
        return targetComponent;
    }

    public int getMaxTraces() {
        // The spinner model starts with an Integer value and setMaxTraces boxes an int, so the
        // value unboxes to int here.
        return (int) maxTracesSpinner.getValue();
    }

    public void setMaxTraces(int maxTraces) {
        maxTracesSpinner.setValue(maxTraces);
    }

    public boolean isRecordUnprofiled() {
        return unprofiledBox.isSelected();
    }

    public void setRecordUnprofiled(boolean selected) {
        unprofiledBox.setSelected(selected);
    }

    private void createControls() {
        maxTracesSpinner = createSpinner();
        styleComponent(maxTracesSpinner);

        unprofiledBox = new JCheckBox("Record calls into unprofiled classes");
        styleComponent(unprofiledBox);
    }

    private void layoutControls() {
        styleComponent(this);
        // Two columns, the second growing, with an unrelated-size gap between the spinner row and
        // the checkbox row.
        setLayout(new MigLayout("insets 0", "[][grow]", "[]unrel[]"));
        
        add(styleComponent(new JLabel("Maximum number of recorded call traces:")));
        add(maxTracesSpinner, "wrap");

        // spanx with split puts the checkbox and its description group into one cell spanning both
        // columns.
        add(unprofiledBox, "spanx, split");
        add(styleComponent(new ComponentGroup(
            "By default, the call tracer ignores compact filters and only traces method calls into profiled classes. To see compact-filtered classes as well, you can select this option.",
            new JComponent[]{unprofiledBox})));
    }

    private JSpinner createSpinner() {
        // The model has a minimum of 0 and a step of 10000, so one arrow click from 0 gives 10000.
        // No maximum is set.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(0);
        model.setStepSize(10000);

        JSpinner result = new JSpinner(model);
        ((JSpinner.DefaultEditor)result.getEditor()).getTextField().setColumns(7);

        return result;
    }

}
