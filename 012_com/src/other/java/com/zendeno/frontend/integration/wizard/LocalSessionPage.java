/*
 * Provides the wizard's first page, which lists the local sessions from AppServices in a combo box
 * for the user to pick one to convert. Next passes on only with a selection, and the back button
 * is hidden. getSelectedSession returns the chosen session.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.core.session.SessionConfig;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class LocalSessionPage extends IntegrationItem {
    private static final String ID = LocalSessionPage.class.getName();

    private static final String SELECT_TEXT =
        "Please select the local session that " +
        "should be converted below.\n";
    private static final String NOT_MODIFIED_TEXT = "\nThe selected session will not be modified.";

    private JComboBox sessionBox;

    public LocalSessionPage(WizardDialog wizard) {
        super(wizard, ID);
        initPage();
    }

    /**
     * Null when there are no local sessions, since the box is then empty.
     */
    public SessionConfig getSelectedSession() {
        return (SessionConfig)sessionBox.getSelectedItem();
    }

    public String getLabel() {
        return "Select local session";
    }

    /**
     * With nothing selected, Next shows a message and refocuses the box instead of passing the
     * event on.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == nextButton) {
            if (sessionBox.getSelectedItem() != null)
                super.actionPerformed(event);
            else {
                FrontendUtil.showMessage(getWizard(), "Please select a local session.", JOptionPane.OK_OPTION);
                sessionBox.requestFocus();
            }
        }
        else
            super.actionPerformed(event);
    }

    protected void createComponents() {
        super.createComponents();

        // Only LOCAL sessions are added. DefaultComboBoxModel selects the first element added, so
        // the first local session starts selected.
        Iterator it = AppServices.getInstance().getSessions().iterator();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        while (it.hasNext()) {
            SessionConfig sessionConfig = (SessionConfig)it.next();
            if (sessionConfig.getType() == SessionType.LOCAL)
                model.addElement(sessionConfig);
        }
        sessionBox = new JComboBox(model);

        // Hidden because this page is expected to start the wizard.
        backButton.setVisible(false);
    }

    /**
     * Label and box share one row, with the box taking the spare width; the not-modified note then
     * spans both columns below.
     */
    protected void layoutComponents(GridBagConstraints c) {
        addDescription(SELECT_TEXT, c);

        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel("Local session: "), c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(sessionBox, c);

        c.gridwidth = 2;
        c.gridy++;
        c.gridx = 0;
        addDescription(NOT_MODIFIED_TEXT, c);
        c.gridy++;
    }

    protected int getColumnCount() { return 2; }


    protected String getTitle() {
        return "Select local session to be converted";
    }
}
