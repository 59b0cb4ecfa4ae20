/*
 * Edits the single print-stack-trace flag of a PrintMethodInvocationAction with one checkbox,
 * loaded in update after super.update() and written back in reset before super.reset().
 */
package com.zendeno.frontend.probes.settings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.action.PrintMethodInvocationAction;

public class PrintStackTracePanel extends TriggerPanel {
    private JCheckBox printStackTraceCheck;

    public PrintStackTracePanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        getSettings().setPrintStackTrace(printStackTraceCheck.isSelected());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        PrintMethodInvocationAction settings = getSettings();
        printStackTraceCheck.setSelected(settings.isPrintStackTrace());
    }

    private PrintMethodInvocationAction getSettings() {
        // The item must be a PrintMethodInvocationAction, otherwise this cast throws
        // ClassCastException.
        return (PrintMethodInvocationAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        printStackTraceCheck = new JCheckBox("Print stack trace");
        styleComponent(printStackTraceCheck);
    }

    @Override
    protected JComponent createBody() {
        // A one-column, one-row layout with no insets, so the checkbox starts at the edge of the
        // body.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]"));
        styleComponent(result);
        result.add(printStackTraceCheck);
        return result;
    }
}
