/*
 * Wizard page that offers the locally configured application sessions in a combo box so that one
 * can be picked for conversion. createControls fills the box from ConfigManager and hides the Back
 * button, and createPanel lays out the labels around it. actionPerformed blocks Next with an alert
 * while nothing is selected, and getSelectedSession hands the pick to the caller.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Select a local session for conversion.
 */
public class LocalSessionPage extends WizardPage {
    private static final String CLASS_NAME = LocalSessionPage.class.getName();

    private JComboBox<SessionConfig> sessionBox;

    public LocalSessionPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initPage();
    }

    /**
     * Returns null when the box is empty or has no selection, which is the case Next refuses.
     */
    public SessionConfig getSelectedSession() {
        return (SessionConfig)sessionBox.getSelectedItem();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("select.local.session.index.label");
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == nextButton) {
            // With no application sessions the selection stays null, so this check also covers an
            // empty list. Focus returns to the box and the event is not passed on.
            if (sessionBox.getSelectedItem() == null) {
                DialogUtil.showMessage(getWizardContext(), FrontendMessages.getMessage("select.local.session.alert"), null, 0);
                sessionBox.requestFocus();
                return;
            }
        }

        super.actionPerformed(ev);
    }

    @Override
    protected void createControls() {
        super.createControls();

        List<SessionConfig> sessions = ConfigManager.getInstance().getSessions();
        DefaultComboBoxModel<SessionConfig> model = new DefaultComboBoxModel<>();
        // Only sessions of type APPLICATION are offered, in the order ConfigManager returns them;
        // all others are skipped.
        for (SessionConfig session : sessions)
            if (session.getConnectionType() == SessionType.APPLICATION)
                model.addElement(session);

        // DefaultComboBoxModel selects the first element added, so with at least one session the
        // box starts with a selection.
        sessionBox = new JComboBox<>(model);

        backButton.setVisible(false);
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"));

        panel.add(new MultiLineLabel(
                FrontendMessages.getMessage("select.converted.session.below.label")), "spanx, growx");
        panel.add(new JLabel(FrontendMessages.getMessage("local.session.label")));
        panel.add(sessionBox, "growx");
        panel.add(new JLabel(FrontendMessages.getMessage("session.not.modified.label")), "spanx, growx");

        return panel;
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("select.session.for.conversion.label");
    }
}
