/*
 * Wizard page that asks for the port the GUI frontend uses to reach the profiled JVM, defaulting
 * to 8849. The same isValidPort check guards both paths: it blocks Next in the Swing dialog and
 * repeats the prompt on the console. In both cases the text lives in portField, which getPort
 * later reads back trimmed.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.PortField;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.agent.Messages2;
import com.zendeno.frontend.agent.wizard.ClientOptions;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PortSettings extends ClientOptions {
    private static final String pageName = PortSettings.class.getName();

    private PortField portField;

    public PortSettings(IntegrationWizard wizard) {
        super(wizard, pageName);
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == nextButton) {
            // Only Next is checked; on invalid input the event is swallowed so the page does not
            // advance, while other sources pass through to the superclass.
            if (!isValidPort()) return;
        }

        super.actionPerformed(e);
    }

    private boolean isValidPort() {
        try {
            // The raw field text is parsed untrimmed, so surrounding spaces or any non-digit raise
            // NumberFormatException and end in the catch with the numeric-value alert.
            int i = Integer.parseInt(portField.getText());
            // Accepts 1 through 65535: 8849 passes, while 0 or 70000 show the range alert. Either
            // failure refocuses the field and returns false.
            if (i < 1 || i > 65535) {
                Dialogs.showMessage(getWizard(), Messages2.getString("enter.value.range.for.profiling.port.alert"), null, 0);
                portField.requestFocus();
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e2) {
            Dialogs.showMessage(getWizard(), Messages2.getString("enter.numeric.value.for.profiling.port.alert"), null, 0);
            portField.requestFocus();
            return false;
        }
    }

    public String getPort() {
        return portField.getText().trim();
    }

    @Override
    public String getIndexLabel() {
        return Messages2.getString("choose.profiling.port.index.label");
    }

    @Override
    protected String getHeading() {
        return Messages2.getString("choose.port.for.profiling.connection.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // The field starts at 8849, the same value named in the explanatory text and offered as
        // the console default.
        portField = new PortField(6);
        portField.setText(String.valueOf(8849));
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));

        panel.add(new MessageLabel(Messages2.getText("integration.profiling.port",
                "ZendeNo's GUI frontend connects to the profiled JVM through a specific port.\n\n" +
                "The default port is 8849.\n\n" +
                "Please choose the port you would like to use for this server integration. " +
                "Please do not choose other well known ports like 80 or 8080.")),
                "spanx, growx");
        panel.add(new JLabel(Messages2.getString("zendeno.port.label")));
        panel.add(portField);
        return panel;
    }
    @Override
    public boolean runInConsole(Console console) throws UserCanceledException {
        console.println();

        String portString;
        // Each console answer is written into portField so that isValidPort can check it and
        // getPort can return it later. An invalid answer prompts again with 8849 as the default.
        // The loop exits only on a valid port, after which the method always returns true.
        do {
            portString = console.askString(getHeading(), String.valueOf(8849));
            portField.setText(portString);
        } while (!isValidPort());

        return true;
    }

}
