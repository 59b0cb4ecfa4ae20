/*
 * Edits the thread status that an override-thread-status action applies, through a
 * ThreadStatusChooser combo next to a label. ensureBuilt selects the action's current status in
 * the combo, and updateColors writes the combo's status back to the action.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.d.b.thread.ThreadStatusChooser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.OverrideThreadStatus;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadStatusPanel extends ActionPanel {

    private ThreadStatusChooser threadStatusCombo;

    public ThreadStatusPanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        getAction4().setThreadStatus(threadStatusCombo.getStatus());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();

        OverrideThreadStatus action = getAction4();
        threadStatusCombo.setSelectedItem(action.getThreadStatus());
    }

    private OverrideThreadStatus getAction4() {
        return (OverrideThreadStatus)getValue();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();

        // The chooser is built once per panel with fixed arguments and is reused each time the
        // action is reloaded.
        threadStatusCombo = new ThreadStatusChooser(CallTreeScope.NET_IO, true);
        makeWrapperTransparent(threadStatusCombo);
    }

    @Override
    protected JComponent isTransparent() {
        // The label and combo share one row; with wrap and two columns, a new row starts after
        // them.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));
        makeWrapperTransparent(panel);

        panel.add(makeWrapperTransparent(new JLabel(FrontendMessages.getMessage("set.thread.status.label"))));
        panel.add(threadStatusCombo);

        return panel;
    }

}
