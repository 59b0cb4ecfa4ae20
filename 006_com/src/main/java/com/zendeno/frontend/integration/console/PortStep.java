/*
 * Asks for the TCP port of the profiling connection, both in the Swing wizard and in a text
 * console. Both paths put the entered text into portField and run the same validatePort check.
 * getPortText returns the trimmed text to callers. portField is created in initialize and read by
 * createContent, so initialize must run first.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.FilteredTextField;
import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PortStep extends WizardPage {
    private static final String PAGE_ID = PortStep.class.getName();

    private FilteredTextField portField;

    public PortStep(WizardContext wizardContext) {
        super(wizardContext, PAGE_ID);
        setupGui();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A failed check swallows the Next event, which keeps the wizard on this page. Other
        // buttons are not validated.
        if (e.getSource() == nextButton && !validatePort()) {
            return;
        }
        super.actionPerformed(e);
    }

    /**
     * Accepts 1 to 65535 inclusive. For example, "8849" passes, "0" or "70000" get the range
     * message, and "abc" or an empty field get the numeric message. Integer.parseInt does not
     * strip spaces, so " 8849" counts as non-numeric.
     */
    private boolean validatePort() {
        try {
            int port = Integer.parseInt(portField.getText());
            if (port < 1 || port > 65535) {
                FrontendUtil.showMessage(getContext(), "Please enter a value between 1 and 65535 for the ZendeNo port.", JOptionPane.ERROR_MESSAGE);
                portField.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            FrontendUtil.showMessage(getContext(), "Please enter a numerical value for the ZendeNo port.", JOptionPane.ERROR_MESSAGE);
            portField.requestFocus();
            return false;
        }
        return true;
    }

    public String getPortText() {
        return portField.getText().trim();
    }

    @Override
    public String getTitle() {
        return "Choose profiling port";
    }

    @Override
    protected String getHeading() {
        return "Choose the port used for the profiling connection";
    }

    @Override
    protected void initialize() {
        super.initialize();
        portField = new FilteredTextField(6);
        // Prefills the default port that the panel text names.
        portField.setText(String.valueOf(8849));
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        panel.add(new WrappingTextLabel("ZendeNo's GUI frontend connects to the profiled JVM through a specific port.\n\n" +
                "The default port is 8849.\n\n" +
                "Please choose the port you would like to use for this server integration. " +
                "Please do not choose other well known ports like 80 or 8080."), "spanx, growx");
        panel.add(new JLabel("ZendeNo port:"));
        panel.add(portField);
        return panel;
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        String port;
        // Repeats the prompt until validatePort passes. The method never returns false, so it ends
        // without a valid port only through an exception.
        while (true) {
            port = console.askString(getHeading(), String.valueOf(8849));
            portField.setText(port);
            if (validatePort())
                return true;
        }
    }
}
