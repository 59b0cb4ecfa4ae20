/*
 * Lets the user pick one of the local profiling sessions as the source for a conversion. The combo
 * is filled once, when the components are created, with those sessions from SessionManager whose
 * type is LOCAL. The OK button only advances when a session is selected. getSelectedSession hands
 * the choice on to the rest of the wizard.
 */
package com.zendeno.frontend.wizard.pages;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.wizard.integration.WizardContext;
import com.zendeno.frontend.wizard.integration.WizardPage;
import com.zendeno.frontend.sessions.ProfileView;
import com.zendeno.frontend.sessions.SessionManager;
import com.zendeno.frontend.sessions.types.SessionType;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class LocalSessionPage extends WizardPage {

    private final static String className = LocalSessionPage.class.getName();
    private final static String sessionPrompt = "Please select the local session that should be converted below.\n";
    private final static String sessionNote = "\nThe selected session will not be modified.";

    private JComboBox sessionCombo;

    public LocalSessionPage(WizardContext context) {
        super(context, className);
        initialize();
    }

    /**
     * Returns null when no local session exists, since the combo model is then empty.
     */
    public ProfileView getSelectedSession() {
        return (ProfileView) sessionCombo.getSelectedItem();
    }

    @Override
    public String getActionName() {
        return "Select local session";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == okButton) {
            // Guards the case of an empty session list, where nothing can be selected; focus goes
            // back to the combo.
            if (sessionCombo.getSelectedItem() != null) {
                super.actionPerformed(e);
            } else {
                FrontendApplication.showMessage(getContext(), "Please select a local session.", JOptionPane.ERROR_MESSAGE);
                sessionCombo.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        SessionManager sessionManager = SessionManager.getInstance();
        List sessions = sessionManager.getSessions();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (Object session1 : sessions) {
            ProfileView s = (ProfileView) session1;
            // Sessions of other types are left out, so the combo order follows the SessionManager
            // list filtered to local ones.
            if (s.getSessionType() == SessionType.LOCAL) {
                model.addElement(s);
            }
        }
        sessionCombo = new JComboBox(model);

        hiddenComponent.setVisible(false);
    }

    @Override
    protected void layoutComponents(GridBagConstraints gc) {
        addDescription(sessionPrompt, gc);

        gc.gridwidth = 1;
        gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;

        // Label in column 0 with no stretch, combo in column 1 taking the spare width; the row
        // after returns to full width for the note.
        add(new JLabel("Local session: "), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(sessionCombo, gc);

        gc.gridwidth = 2;
        gc.gridy++;
        gc.gridx = 0;
        addDescription(sessionNote, gc);
        gc.gridy++;
    }

    @Override
    protected int getLayoutColumns() {
        return 2;
    }

    @Override
    protected String getTitle() {
        return "Select local session to be converted";
    }
}
