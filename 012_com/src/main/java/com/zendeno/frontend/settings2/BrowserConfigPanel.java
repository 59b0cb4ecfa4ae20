/*
 * Edits the browser start command in two stacked rows: an instruction label above one text field.
 * loadFromSettings fills the field from the JVM registry, and saveToSettings writes the field
 * back, so loading has to happen before the panel is shown.
 */
package com.zendeno.frontend.settings2;

import com.app.ui.MessageLabel;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.app.AppServices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class BrowserConfigPanel extends JPanel {

    private MessageLabel messageLabel;
    private JTextField commandField;

    public BrowserConfigPanel() {
        setLayout(new GridBagLayout());

        // The single space only stays until loadFromSettings replaces it with the stored command.
        commandField = new JTextField(" ");

        messageLabel = new MessageLabel();
        messageLabel.setText("Enter the command to start your browser with URL $URL. Leave empty for system default setting.\n");

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        add(messageLabel, gbc);
        ++gbc.gridy;
        add(commandField, gbc);

        // Invalidating the label and validating the panel makes the layout recompute the label's
        // size for the new width.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                messageLabel.invalidate();
                validate();
            }
        });
    }

    public void loadFromSettings() {
        JvmRegistry jvmRegistry = AppServices.getFrontend().getJvmRegistry();
        commandField.setText(jvmRegistry.getBrowserCommand());
    }

    public boolean saveToSettings() {
        // Trimming turns whitespace-only input into an empty string. The same value then goes to
        // the registry and to PlatformInfo, and the method always reports success.
        String command = commandField.getText().trim();
        AppServices.getFrontend().getJvmRegistry().setBrowserCommand(command);
        PlatformInfo.applyBrowserCommand(command);
        return true;
    }
}
