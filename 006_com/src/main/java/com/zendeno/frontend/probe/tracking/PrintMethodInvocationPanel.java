/*
 * Edits one flag of a PrintMethodInvocationAction, whether a stack trace is printed, through a
 * checkbox. build fills the checkbox from the action, and commit writes it back before the
 * superclass commit.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.PrintMethodInvocationAction;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrintMethodInvocationPanel 
    extends ActionPanel
{
    private JCheckBox stackTraceBox;
    
    public PrintMethodInvocationPanel(ActionEditor host) {
        super(host);
    }

    @Override
    public void commit() {
        getPrintInvocationAction().setPrintStackTrace(stackTraceBox.isSelected());
        super.commit();
    }

    @Override
    protected void build() {
        super.build();
        PrintMethodInvocationAction action = getPrintInvocationAction();
        stackTraceBox.setSelected(action.isPrintStackTrace());
    }

    private PrintMethodInvocationAction getPrintInvocationAction() {
        return (PrintMethodInvocationAction) getItem();
    }
    
    @Override
    protected void initCellRenderer() {
        super.initCellRenderer();
        // Created here, so build and commit require initCellRenderer to have run.
        stackTraceBox = new JCheckBox("Print stack trace");
        styleComponent(stackTraceBox);
    }
    
    @Override
    protected JComponent createExtraComponent() {
        // A single column that holds only the checkbox.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]"));
        styleComponent(p);
        p.add(stackTraceBox);
        return p;
    }
}
