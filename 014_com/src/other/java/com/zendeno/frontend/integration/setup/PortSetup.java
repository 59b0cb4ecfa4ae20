/*
 * Wizard page for the port of the profiling connection, defaulting to 8849. In the GUI, Next is
 * blocked until isPortValid() accepts the field text. In the console, promptUser asks repeatedly,
 * writes each answer into the same field and reuses the same check. getPort() gives the trimmed
 * field text to the caller.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.PlainTextArea;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PortSetup extends WizardPage {
    private static final String CLASS_NAME = PortSetup.class.getName();

    private DigitTextField portField;

    public PortSetup(WizardContext wizard) {
        super(wizard, CLASS_NAME);

        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only Next is checked; other buttons pass even while the port is invalid.
        if (e.getSource() == nextButton && !isPortValid()) {
            return;
        }
        super.actionPerformed(e);
    }

    private boolean isPortValid() {
        try {
            // There are two failure paths, each with its own message and focus return. Text that
            // isn't an integer, such as "abc", throws NumberFormatException, while an integer
            // outside 1 to 65535, such as 0 or 70000, fails the range test; 8849 passes.
            int portNumber = Integer.parseInt(portField.getText());
            if (portNumber < 1 || portNumber > 65535) {
                WizardContext wizard = getWizard();
                IconLoader.showMessage(wizard, "Please enter a value between 1 and 65535 for the ZendeNo port.",
                                                null, JOptionPane.ERROR_MESSAGE);
                portField.requestFocus();
                return false;
            }
            return true;
        } catch (NumberFormatException ex) {
            WizardContext wizard = getWizard();
            IconLoader.showMessage(wizard, "Please enter a numerical value for the ZendeNo port.",
                                            null, JOptionPane.ERROR_MESSAGE);
            portField.requestFocus();
            return false;
        }
    }

    public String getPort() {
        return portField.getText().trim();
    }

    @Override
    public String getTitle() {
        return "Choose profiling port";
    }

    @Override
    protected String getSubtitle() {
        return "Choose the port used for the profiling connection";
    }

    @Override
    protected void createControls() {
        super.createControls();

        portField = new DigitTextField(6);
        // The field and the console prompt both default to 8849, the default named in the panel
        // text.
        portField.setText(String.valueOf(8849));
    }

    @Override
    public JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        result.add(new PlainTextArea("ZendeNo's GUI frontend connects to the profiled JVM through a specific " +
                "port.\n\nThe default port is 8849.\n\nPlease choose the port " +
                "you would like to use for this server integration. Please do not choose other well " +
                "known ports like 80 or 8080."),
            "spanx, growx");
        result.add(new JLabel("ZendeNo port:"));
        result.add(portField);
        return result;
    }

    @Override
    public boolean promptUser(Console con) throws UserCanceledException {
        con.println();
        // Each answer goes through the field so that the same validation applies in both modes.
        // The loop ends only on a valid port, so this method either returns true or leaves through
        // the declared UserCanceledException.
        do {
            String port = con.askString(getSubtitle(), String.valueOf(8849));
            portField.setText(port);
        } while (!isPortValid());
        return true;
    }
}
