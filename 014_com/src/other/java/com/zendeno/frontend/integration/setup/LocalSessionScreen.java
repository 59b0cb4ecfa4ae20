/*
 * Wizard page that lets the user pick one existing local session to convert, leaving that session
 * unmodified. createControls fills a combo box with only the configured sessions whose
 * attachToCurrentSession() yields APPLICATION, and it hides the Back button, so this page offers
 * no way back. Next advances only when some session is selected, and getSelectedSession() hands
 * the choice to the caller.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LocalSessionScreen extends WizardPage {
    private static final String CLASS_NAME = LocalSessionScreen.class.getName();

    private JComboBox<SessionConfig> sessionCombo;

    public LocalSessionScreen(WizardContext wizard) {
        super(wizard, CLASS_NAME);

        init();
    }

    public SessionConfig getSelectedSession() {
        return (SessionConfig)sessionCombo.getSelectedItem();
    }

    @Override
    public String getTitle() {
        return "Select local session";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextButton) {
            // With no matching sessions the combo is empty and its selection is null, so Next
            // shows an error and returns focus to the combo instead of advancing.
            if (sessionCombo.getSelectedItem() != null) {
                super.actionPerformed(e);
            } else {
                IconLoader.showMessage(getWizard(), "Please select a local session.", null, JOptionPane.ERROR_MESSAGE);
                sessionCombo.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void createControls() {
        super.createControls();

        // Sessions are walked in configuration order, and DefaultComboBoxModel selects the first
        // element added. If, say, only the second and fourth sessions are APPLICATION sessions,
        // the second one is preselected.
        List sessions = ProfilerConfig.getInstance().getSessions();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (Iterator it = sessions.iterator(); it.hasNext();) {
            SessionConfig session = (SessionConfig)it.next();
            if (session.attachToCurrentSession() == SessionType.APPLICATION) {
                model.addElement(session);
            }
        }
        sessionCombo = new JComboBox<>(model);
        // Hidden so this page can't step back; navigation out of it is only forward through Next
        // or the other remaining buttons.
        backButton.setVisible(false);
    }

    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para"));
        result.add(new PlainTextArea("Please select the local session that should be converted below."),
            "spanx, growx");
        result.add(new JLabel("Local session: "));
        result.add(sessionCombo, "growx");
        result.add(new PlainTextArea("The selected session will not be modified."), "spanx, growx");
        return result;
    }

    @Override
    protected String getSubtitle() {
        return "Select local session to be converted";
    }
}
