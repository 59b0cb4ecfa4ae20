/*
 * Binds a thread-status chooser to the status of a ThreadStatusAction. loadFromAction selects the
 * action's status, and applyToAction writes the chooser's getStatus back.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.selector.threads.ThreadStatusChooser;
import com.zendeno.settings.trigger.action.ThreadStatusAction;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadStatusActionPanel extends ActionPanel {
    private ThreadStatusChooser threadStatusCombo;

    public ThreadStatusActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        getConfig().setStatus(threadStatusCombo.getStatus());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        ThreadStatusAction c = getConfig();
        // The stored status is passed straight to setSelectedItem.
        threadStatusCombo.setSelectedItem(c.getStatus());
    }

    private ThreadStatusAction getConfig() {
        return (ThreadStatusAction) getAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        threadStatusCombo = new ThreadStatusChooser(ThreadStatus2.NET_IO, true);
        registerComponent(threadStatusCombo);
    }

    @Override
    protected JComponent createPanel() {
        // There are two columns, so the label and the chooser share one row.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));
        registerComponent(p);

        p.add(registerComponent(new JLabel("Set thread status:")));
        p.add(threadStatusCombo);

        return p;
    }
}
