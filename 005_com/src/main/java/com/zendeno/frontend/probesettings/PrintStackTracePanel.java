/*
 * Edits one flag of a method-invocation print action: whether a stack trace is printed.
 * ensureBuilt sets the checkbox from getPrintStackTrace, and updateColors writes its state back
 * through setPrintStackTrace.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.PrintMethodInvocation;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrintStackTracePanel extends ActionPanel {

    private JCheckBox printStackCheck;

    public PrintStackTracePanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        // The checkbox state is written straight through, with no defaulting or conversion.
        getPrintMethodInvocation().setPrintStackTrace(printStackCheck.isSelected());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();

        PrintMethodInvocation action = getPrintMethodInvocation();
        printStackCheck.setSelected(action.getPrintStackTrace());
    }

    private PrintMethodInvocation getPrintMethodInvocation() {
        return (PrintMethodInvocation)getValue();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();

        printStackCheck = new JCheckBox(FrontendMessages.getMessage("print.stack.trace.checkbox"));
        makeWrapperTransparent(printStackCheck);
    }

    @Override
    protected JComponent isTransparent() {
        // Single-column layout without insets; the checkbox is its only child.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]"));
        makeWrapperTransparent(panel);

        panel.add(printStackCheck);

        return panel;
    }

}
