/*
 * Wizard page that asks for the port the GUI uses to reach the profiled JVM, prefilled with 8849.
 * In the GUI the value is typed into a text field and checked by isValidPort when Next is pressed.
 * In console mode runConsole writes each answer into the same field and repeats the same check
 * until it passes. getPort therefore reads whatever was last entered in the field.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.FormTextField;
import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Page for choosing the port to use for profiling.
 */
public class ProfilingPortPage extends WizardPage {
    private static final String CLASS_NAME = ProfilingPortPage.class.getName();

    private FormTextField portField;

    public ProfilingPortPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Only Next is checked; an invalid port stops the event so the page stays.
        if (ev.getSource() == nextButton)
            if (!isValidPort()) return;

        super.actionPerformed(ev);
    }

    /**
     * Parses the field text as an int and accepts 1 through 65535. For example, "0" or "70000"
     * triggers the range alert, while "abc" or an empty field triggers the numeric alert. The text
     * is parsed untrimmed, so " 8849" also counts as non-numeric. On failure focus returns to the
     * field and false is returned.
     */
    private boolean isValidPort() {
        try {
            int port = Integer.parseInt(portField.getText());
            if (port < 1 || port > 65535) {
                DialogUtil.showMessage(getWizardContext(), FrontendMessages.getMessage("enter.value.range.for.profiling.port.alert"), null, 0);
                portField.requestFocus();
                return false;
            }
            return true;
        }
        catch (NumberFormatException ex) {
            DialogUtil.showMessage(getWizardContext(), FrontendMessages.getMessage("enter.numeric.value.for.profiling.port.alert"), null, 0);
            portField.requestFocus();
            return false;
        }
    }

    public String getPort() {
        // Returned as trimmed text rather than a number.
        return portField.getText().trim();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("choose.profiling.port.index.label");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("choose.port.for.profiling.connection.label");
    }

    @Override
    protected void createControls() {
        super.createControls();
        portField = new FormTextField(6);
        // Default 8849, the same value the explanatory text names and the console prompt offers.
        portField.setText(String.valueOf(8849));
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.profiling.port",
                "ZendeNo's GUI frontend connects to the profiled JVM through a specific port.\n\n" +
                "The default port is 8849.\n\n" +
                "Please choose the port you would like to use for this server integration. Please do not " +
                "choose other well known ports like 80 or 8080.")), "spanx, growx");

        panel.add(new JLabel(FrontendMessages.getMessage("zendeno.port.label")));
        panel.add(portField);

        return panel;
    }

    @Override
    public boolean runConsole(Console c) throws UserCanceledException {
        c.println();
        // Each answer is stored in the field and validated. On an invalid value isValidPort shows
        // its alert and the question repeats with 8849 as the default. Any UserCanceledException
        // from the console propagates out.
        do {
            String port = c.askString(getDescription(), String.valueOf(8849));
            portField.setText(port);
        } while (!isValidPort());
        return true;
    }
}
