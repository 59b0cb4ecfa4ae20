/*
 * Edits the single print-stack-trace flag of a print stack trace action with one checkbox. init
 * creates and registers it, createPanel places it alone in a panel, load sets it from the action
 * and save writes its state back.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.triggers.actions.PrintStackTraceAction;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"ALL"})
public class PrintStackTraceOptionPanel extends ActionEditor {
    private JCheckBox printStackTraceBox;

    public PrintStackTraceOptionPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void save() {
        super.save();
        PrintStackTraceAction action = getModel();
        action.setPrintStackTrace(printStackTraceBox.isSelected());
    }

    @Override
    protected void load() {
        super.load();
        PrintStackTraceAction action = getModel();
        // init must have run first, since the checkbox is only created there.
        printStackTraceBox.setSelected(action.isPrintStackTrace());
    }

    private PrintStackTraceAction getModel() {
        return (PrintStackTraceAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        printStackTraceBox = new JCheckBox(FrontendMessages.getMessage("print.stack.trace.checkbox"));
        registerComponent(printStackTraceBox);
    }

    @Override
    protected JComponent createPanel() {
        // A single cell; insets 0 keeps the checkbox flush with the surrounding editor.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]"));
        registerComponent(p);

        p.add(printStackTraceBox);

        return p;
    }
}
