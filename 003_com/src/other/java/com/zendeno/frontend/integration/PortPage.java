/*
 * Wizard screen that asks for the port the frontend uses to connect to the profiled JVM, prefilled
 * with 8849. One validation guards both the GUI next button and the console loop. The text must
 * parse as an integer from 1 to 65535; otherwise an alert is shown, focus returns to the field and
 * the step is refused. getPort hands the trimmed field text to later steps.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.NumericTextField;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PortPage extends WizardScreen {
    private static final String className = PortPage.class.getName();
    private NumericTextField portField;

    public PortPage(SetupWizard setupWizard) {
        super(setupWizard, className);
        setupScreen();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextButton) {
            // Only the next button is checked; back and other actions pass through even while the
            // port is invalid.
            if (!validatePort()) {
                return;
            }
        }
        super.actionPerformed(e);
    }

    /**
     * Returns true only for a port that parses and lies in range. For example, "0" or "70000"
     * parse but get the range alert, "abc" or an empty field throw NumberFormatException and get
     * the numeric alert, and "8849" passes.
     */
    private boolean validatePort() {
        try {
            int port = Integer.parseInt(portField.getText());
            if (port < 1 || port > 65535) {
                DialogUtil.showMessage(getWizard(), FrontendMessages.getMessage("enter.value.range.for.profiling.port.alert"), null, 0);
                portField.requestFocus();
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            DialogUtil.showMessage(getWizard(), FrontendMessages.getMessage("enter.numeric.value.for.profiling.port.alert"), null, 2);
            portField.requestFocus();
            return false;
        }
    }

    public String getPort() {
        return portField.getText().trim();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("choose.profiling.port.index.label");
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("choose.port.for.profiling.connection.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        portField = new NumericTextField(6);
        portField.setText(String.valueOf(8849));
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.profiling.port",
                                  "ZendeNo's GUI frontend connects to the profiled JVM through a specific port.\n\n" +
                                  "The default port is 8849.\n\n" +
                                  "Please choose the port you would like to use for this server integration. Please do not choose other well-known ports like 80 or 8080.")),
                  "spanx, growx");
        panel.add(new JLabel(FrontendMessages.getMessage("zendeno.port.label")));
        panel.add(portField);
        return panel;
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        // The console keeps asking, with 8849 as the default answer, until the entry validates.
        // Each answer is written into the field, so validatePort and getPort read it just as they
        // do in the GUI.
        do {
            String port = console.askString(getQuestion(), String.valueOf(8849));
            portField.setText(port);
        } while (!validatePort());
        return true;
    }
}
