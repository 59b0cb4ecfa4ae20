/*
 * Edits the thread status of an OverrideThreadStatusAction with a ThreadStatusComboBox. build
 * selects the action's current status, and commit writes the combo's status back before the
 * superclass commit.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.OverrideThreadStatusAction;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.threads.selector.ThreadStatusComboBox;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OverrideThreadStatusPanel
    extends ActionPanel
{
    private ThreadStatusComboBox statusCombo;
    
    public OverrideThreadStatusPanel(ActionEditor host) {
        super(host);
    }

    @Override
	public void commit() {
        getOverrideAction().setThreadStatus(statusCombo.getStatus());
        super.commit();
    }
    
    @Override
	protected void build() {
        super.build();
        
        OverrideThreadStatusAction action = getOverrideAction();
        statusCombo.setSelectedItem(action.getThreadStatus());
    }
    
    private OverrideThreadStatusAction getOverrideAction() {
        return (OverrideThreadStatusAction) getItem();
    }

    @Override
	protected void initCellRenderer() {
        super.initCellRenderer();
        // The combo is created here, so build, commit and createExtraComponent depend on
        // initCellRenderer running first.
        statusCombo = new ThreadStatusComboBox(ThreadState.NET_IO, true);
        styleComponent(statusCombo);
    }
    
    @Override
	protected JComponent createExtraComponent() {
        // One row, with the label and the combo in two columns.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));
        styleComponent(p);
        p.add(styleComponent(new JLabel("Set thread status:")));
        p.add(statusCombo);
        return p;
    }
}
