/*
 * Wizard page where the user picks one existing application-type session from the global
 * configuration. initComponents fills a combo box with only the APPLICATION sessions, in the order
 * the config manager returns them, and hides the inherited help label. buildPanel lays the combo
 * out between explanatory labels. Next is blocked with an alert while nothing is selected, and
 * getSelectedSession hands the chosen config back to the caller.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.agent.Messages2;
import com.zendeno.frontend.agent.wizard.ClientOptions;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LocalSessionPage extends ClientOptions {
    private static final String pageName = LocalSessionPage.class.getName();

    private JComboBox<SessionConfig2> sessionCombo;

    public LocalSessionPage(IntegrationWizard wizard) {
        super(wizard, pageName);
        init();
    }

    /**
     * The model holds only SessionConfig2 items, so the cast holds; the result is null when the
     * combo is empty.
     */
    public SessionConfig2 getSelectedSession() {
        return (SessionConfig2) sessionCombo.getSelectedItem();
    }

    @Override
    public String getIndexLabel() {
        return Messages2.getString("select.local.session.index.label");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextButton) {
            // With no application sessions the model is empty and getSelectedItem returns null.
            // Each Next press then shows the alert and refocuses the combo instead of advancing.
            if (sessionCombo.getSelectedItem() != null) {
                super.actionPerformed(e);
            } else {
                Dialogs.showMessage(getWizard(),
                        Messages2.getString("select.local.session.alert"), null, 0);
                sessionCombo.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        List<SessionConfig2> sessions = ConfigManager.getInstance().getSessions();
        DefaultComboBoxModel<SessionConfig2> model = new DefaultComboBoxModel<>();
        for (SessionConfig2 session : sessions) {
            // Example: a list with two APPLICATION sessions and one other type yields a two-item
            // combo. DefaultComboBoxModel selects the first element added, so a non-empty model
            // starts with a selection.
            if (session.getSessionType() == SessionType.APPLICATION)
                model.addElement(session);
        }
        sessionCombo = new JComboBox<>(model);

        helpLabel.setVisible(false);
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"));

        panel.add(new MessageLabel(Messages2.getString("select.converted.session.below.label")), "spanx, growx");
        panel.add(new JLabel(Messages2.getString("local.session.label")));
        panel.add(sessionCombo, "growx");
        panel.add(new JLabel(Messages2.getString("session.not.modified.label")), "spanx, growx");
        return panel;
    }

    @Override
    protected String getHeading() {
        return Messages2.getString("select.session.for.conversion.label");
    }

}
