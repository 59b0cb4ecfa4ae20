/*
 * Asks for the port that the GUI uses to reach the profiled JVM, with the field prefilled as 8849.
 * Clicking Next parses the field and stops with a message unless the value is an integer from 1 to
 * 65535. getPort reads the value back as trimmed text. The layout puts the label and the field in
 * two grid columns, which is why getGridWidth returns 2.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.RangeTextField;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;

public class PortSettings extends IntegrationItem {
    public PortSettings(WizardDialog wizard) {
        super(wizard, pageName);
        init();
    }

    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == nextButton) {
            try {
                // The text is parsed untrimmed. "8849" passes; "70000" and "0" get the range
                // message; "abc" and " 8849" get the numeric message. After either failure the
                // field regains focus and the page stays.
                int port = Integer.parseInt(portField.getText());
                if (port < 1 || port > 65535) {
                    FrontendUtil.showMessage(getWizard(), "Please enter a value between 1 and 65535 for the ZendeNo port.",
                                                    0);
                    portField.requestFocus();
                    return;
                }
            } catch (NumberFormatException ex) {
                FrontendUtil.showMessage(getWizard(), "Please enter a numerical value for the ZendeNo port.",
                                                0);
                portField.requestFocus();
                return;
            }
        }
        super.actionPerformed(ae);
    }

    public String getPort() {
        return portField.getText().trim();
    }

    public String getLabel() {
        return "Choose profiling port";
    }

    protected String getSubtitle() {
        return "Choose the port used for the profiling connection";
    }

    protected void createComponents() {
        super.createComponents();
        portField = new RangeTextField(6);
        // The default set here matches the port stated in portDescription, so the two must change
        // together.
        portField.setText(String.valueOf(8849));
    }

    protected void layoutComponents(GridBagConstraints gc) {
        addDescription(portDescription, gc);
        // The description spans both columns; the port row then uses single-column cells with a
        // 15-pixel gap above.
        gc.gridwidth = 1;
        gc.insets.top = 15;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 0;
        gc.gridx = 0;
        gc.fill = GridBagConstraints.NONE;
        add(new JLabel("ZendeNo port:"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        // The extra 10 pixels of left inset apply only to the field and are removed afterwards, so
        // later rows keep the original indent.
        gc.insets.left += 10;
        add(portField, gc);
        gc.insets.left -= 10;
        gc.insets.top = 0;
        gc.gridy++;
        // After the port row, rows start again at column 0, span both columns and have a 5-pixel
        // top inset.
        gc.insets.top = 5;
        gc.gridx = 0;
        gc.gridwidth = 2;
    }

    protected int getGridWidth() {
        return 2;
    }

    private RangeTextField portField;

    private static final String pageName = PortSettings[].class.getComponentType().getName();
    private static final String portDescription = "ZendeNo's GUI frontend connects to the profiled JVM through a specific port.\n\n" +
            "The default port is 8849" +
            ".\n\nPlease choose the port you would like to use for this server integration. " +
            "Please do not choose other well known ports like 80 or 8080.";
}
