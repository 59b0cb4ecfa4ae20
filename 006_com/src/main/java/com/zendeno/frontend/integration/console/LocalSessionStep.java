/*
 * Lets the user pick one saved session of application type as the source for a conversion, and
 * refuses to advance until a session is chosen. The combo box is filled from ConfigStore in
 * initialize and placed on the panel in createContent, so initialize must run first. Callers read
 * the choice through getSelectedSession.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.a.option.SessionType;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LocalSessionStep extends WizardPage {
    private static final String PAGE_ID = LocalSessionStep.class.getName();

    private JComboBox sessionBox;

    public LocalSessionStep(WizardContext wizardContext) {
        super(wizardContext, PAGE_ID);
        setupGui();
    }

    /**
     * Returns null when the list is empty, because the combo box then has no selection.
     */
    public Session getSelectedSession() {
        return (Session) sessionBox.getSelectedItem();
    }

    @Override
    public String getTitle() {
        return "Select local session";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the Next button is checked. With no session selected the event is dropped, so the
        // wizard stays on this page and focus returns to the combo box.
        if (e.getSource() == nextButton) {
            if (sessionBox.getSelectedItem() != null)
                super.actionPerformed(e);
            else {
                FrontendUtil.showMessage(getContext(), "Please select a local session.", JOptionPane.ERROR_MESSAGE);
                sessionBox.requestFocus();
            }
        } else
            super.actionPerformed(e);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Only sessions whose connection type is APPLICATION are offered. If there are none, the
        // box is empty and Next is always refused.
        List<Session> sessions = ConfigStore.getInstance().getSessions();
        // DefaultComboBoxModel selects the first element added, so the first matching session is
        // preselected.
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        for (Session sc : sessions) {
            if (sc.getConnectionType() == SessionType.APPLICATION)
                model.addElement(sc);
        }
        sessionBox = new JComboBox(model);
        backButton.setVisible(false);
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"));
        panel.add(new WrappingTextLabel("Please select the local session that should be converted below."),
                "spanx, growx");
        panel.add(new JLabel("Local session: "));
        panel.add(sessionBox, "growx");
        panel.add(new WrappingTextLabel("The selected session will not be modified."), "spanx, growx");
        return panel;
    }

    @Override
    protected String getHeading() {
        return "Select local session to be converted";
    }
}
