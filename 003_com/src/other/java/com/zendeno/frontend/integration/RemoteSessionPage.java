/*
 * Wizard screen that lets the user pick an existing local session to convert. The dropdown is
 * filled once, when components are set up, from the config manager's sessions, keeping only
 * application sessions. Next is refused with an alert while nothing is selected.
 * getSelectedSession hands the chosen config to later steps, and the page tells the user that the
 * session itself is not modified.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.session.setting.SessionType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RemoteSessionPage extends WizardScreen {
    private static final String className = RemoteSessionPage.class.getName();
    private JComboBox<AgentConfig> sessionCombo;

    public RemoteSessionPage(SetupWizard wizard) {
        super(wizard, className);
        setupScreen();
    }

    public AgentConfig getSelectedSession() {
        // Null when no application session exists; actionPerformed stops the wizard from moving on
        // in that case.
        return (AgentConfig) sessionCombo.getSelectedItem();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("select.local.session.index.label");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextButton) {
            // With no application sessions the model is empty and the selection stays null, which
            // makes this the branch that blocks next and shows the alert.
            if (sessionCombo.getSelectedItem() != null) {
                super.actionPerformed(e);
            } else {
                DialogUtil.showMessage(getWizard(), FrontendMessages.getMessage("select.local.session.alert"), null, 0);
                sessionCombo.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Read only once, here, so sessions added after the page is built do not appear in the
        // dropdown.
        List<AgentConfig> configs = ConfigManager.getInstance().getSessions();
        DefaultComboBoxModel<AgentConfig> model = new DefaultComboBoxModel<AgentConfig>();
        // only application sessions are offered for conversion
        for (AgentConfig config : configs) {
            if (config.getSessionType() == SessionType.APPLICATION) {
                model.addElement(config);
            }
        }
        sessionCombo = new JComboBox<AgentConfig>(model);
        extraComponent.setVisible(false);
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"));
        panel.add(new MultiLineLabel(FrontendMessages.getMessage("select.converted.session.below.label")), "spanx, growx");
        panel.add(new JLabel(FrontendMessages.getMessage("local.session.label")));
        panel.add(sessionCombo, "growx");
        panel.add(new JLabel(FrontendMessages.getMessage("session.not.modified.label")), "spanx, growx");
        return panel;
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("select.session.for.conversion.label");
    }
}
