/*
 * Detail panel for actions that override a thread's status, using a single ThreadStatusCombo.
 * update selects the action's current status in the combo, and reset stores the combo's selection
 * back into the action.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.frontend.window.views.threads.ThreadStatusCombo;
import com.zendeno.action.OverrideThreadStatusAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadStatusPanel extends ActionPanel {
    private ThreadStatusCombo threadStatusCombo;

    public ThreadStatusPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        getAction().setThreadStatus(threadStatusCombo.getSelectedStatus());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        OverrideThreadStatusAction action = getAction();
        threadStatusCombo.setSelectedItem(action.getThreadStatus());
    }

    private OverrideThreadStatusAction getAction() {
        // Assumes the item is an OverrideThreadStatusAction; any other type fails with
        // ClassCastException.
        return (OverrideThreadStatusAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // ThreadState.NET_IO and the flag are passed through to the combo unchanged.
        threadStatusCombo = new ThreadStatusCombo(ThreadState.NET_IO, true);
        // Styled through the combo-box variant of the styling helpers instead of styleComponent.
        styleAbstractComboBox(threadStatusCombo);
    }

    @Override
    protected JComponent createBody() {
        // The label and the combo sit side by side in the two columns.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));
        styleComponent(panel);

        panel.add(styleComponent(new JLabel("Set thread status:")));
        panel.add(threadStatusCombo);
        return panel;
    }
}
