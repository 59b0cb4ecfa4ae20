/*
 * Form section for call-tracer options: a spinner for the maximum number of recorded traces and a
 * check box for tracing into unprofiled classes. Callers read and write the two values through the
 * getter and setter pairs, and every component is passed to register. The constructor creates the
 * components before laying them out, because the layout adds the fields created first.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TreeEditSupport;
import com.welneria.framework.gui.form.panel.RendererComponent;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CallTracerSettingsPage extends RendererComponent {
    private JSpinner maxTracesSpinner;
    private JCheckBox unprofiledBox;

    public CallTracerSettingsPage(RendererComponent parent) {
        super(parent);
        createComponents();
        layoutComponents();
    }

    public int getMaxTraces() {
        return (int) GuiUtils.commitSpinner(maxTracesSpinner);
    }

    public void setMaxTraces(int maxTraces) {
        maxTracesSpinner.setValue(maxTraces);
    }

    public boolean isUnprofiledEnabled() {
        return unprofiledBox.isSelected();
    }

    public void setUnprofiledEnabled(boolean enabled) {
        unprofiledBox.setSelected(enabled);
    }

    private void createComponents() {
        maxTracesSpinner = createSpinner();
        register(maxTracesSpinner);
        unprofiledBox = new JCheckBox(FrontendMessages.getMessage("record.calls.into.unprofiled.classes.checkbox"));
        register(unprofiledBox);
    }

    private void layoutComponents() {
        register(this);
        // Two columns with the second one growing, and an unrelated gap between the two rows. The
        // label and spinner fill row one; the check box spans row two, split with its help
        // component.
        setLayout(new MigLayout("insets 0", "[][grow]", "[]unrel[]"));
        add(register(new JLabel(FrontendMessages.getMessage("maximum.recorded.call.traces.checkbox"))));
        add(maxTracesSpinner, "wrap");
        add(unprofiledBox, "spanx, split");
        add(register(new TreeEditSupport(FrontendMessages.getHtml("call.tracer.record.filtered",
                "By default, the call tracer ignores compact filters and only traces method calls into profiled classes. " +
                        "To see compact-filtered classes as well, you can select this option."),
                new JComponent[]{unprofiledBox})));
    }

    /**
     * The model starts at 0 with a minimum of 0 and no maximum. Each arrow step moves by 10000,
     * for example from 0 to 10000 to 20000, and the editor is seven columns wide.
     */
    private JSpinner createSpinner() {
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(0);
        model.setStepSize(10000);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(7);
        return spinner;
    }
}
