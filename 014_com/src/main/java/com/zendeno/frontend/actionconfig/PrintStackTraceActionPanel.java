/*
 * Binds one checkbox to the print-stack-trace flag of a PrintStackTraceAction. loadFromAction
 * copies the flag into the box, and applyToAction copies the selection back.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.settings.trigger.action.PrintStackTraceAction;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrintStackTraceActionPanel extends ActionPanel {
    private JCheckBox printStackTrace;

    public PrintStackTraceActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        getConfig().setPrintStackTrace(printStackTrace.isSelected());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        PrintStackTraceAction c = getConfig();
        printStackTrace.setSelected(c.isPrintStackTrace());
    }

    private PrintStackTraceAction getConfig() {
        return (PrintStackTraceAction) getAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        printStackTrace = new JCheckBox("Print stack trace");
        registerComponent(printStackTrace);
    }

    @Override
    protected JComponent createPanel() {
        // The layout has a single column, so the checkbox is the only cell.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]"));
        registerComponent(p);

        p.add(printStackTrace);

        return p;
    }
}
