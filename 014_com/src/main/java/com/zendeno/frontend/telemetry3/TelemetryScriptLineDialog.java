/*
 * Script edit dialog for a telemetry line that adds a caption field above the inherited header. On
 * confirm the trimmed caption must be non-empty and not taken in the NameScope before the base
 * dialog goes on. Tabbing out of the caption moves straight to the script editor, and the caption
 * gets the first focus. ScriptTelemetryEditor sets the caption and checker before the dialog shows
 * and reads the caption back afterwards.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.core.env.provider.EnvironmentProvider;
import com.welneria.core.env.provider.ValueProvider;
import com.welneria.framework.gui.DelegatingFocusTraversalPolicy;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.script.dialog.ScriptEditDialog;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TelemetryScriptLineDialog extends ScriptEditDialog {
    public static final String LINE_NAME = "lineName";

    private JTextField captionField;
    private NameScope nameChecker;

    public TelemetryScriptLineDialog(Window window, EnvironmentProvider<JdkInstallation> environmentProvider, ValueProvider<JdkOverrideMode> jdkOverrideModeProvider, ClassPathProvider classPathProvider) {
        super(window, environmentProvider, jdkOverrideModeProvider, classPathProvider);
    }

    @Override
    protected void initialize() {
        // getCaption trims, so a caption of spaces only counts as empty.
        String caption = getCaption();
        if (caption.isEmpty()) {
            MessageDialogs.showMessage(this, "Please enter a caption for the telemetry line", null, 2);
            captionField.requestFocus();
            return;
        }

        // setNameChecker must have been called before confirming, as the checker is used without a
        // null check.
        if (nameChecker.isNameTaken(caption)) {
            MessageDialogs.showMessage(this, "Name already exists", "A telemetry line with that name already exists. Please choose a different name.", 2);
            captionField.requestFocus();
            return;
        }
        // Only a valid caption gets to the base dialog's confirmation.
        super.initialize();
    }

    @Override
    protected String getMessageParent() {
        return "Telemetry script:";
    }

    @Override
    protected String getPreferenceKey() {
        return "TelemetryScriptEditDialog";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The caption field is created along with the inherited buttons, so it exists before the
        // panels that use it are built.
        captionField = new UndoableTextField();
        captionField.setName(LINE_NAME);
    }

    @Override
    protected void setupContentPanel(JPanel panel) {
        super.setupContentPanel(panel);
        // A custom policy sends focus from the caption to the script component and leaves every
        // other step to the delegate.
        panel.setFocusTraversalPolicy(new DelegatingFocusTraversalPolicy() {
            @Override
            public Component getComponentAfter(Container container, Component c1) {
                if (c1 == captionField) {
                    return getScriptComponent();
                }
                return super.getComponentAfter(container, c1);
            }
        });
        // Without this flag the panel would not supply its own policy, and the override above
        // would go unused.
        panel.setFocusTraversalPolicyProvider(true);
    }

    @Override
    protected void addHeaderComponents(JPanel panel) {
        // The caption panel is added before the inherited header components, so it appears first.
        panel.add(createCaptionPanel());
        super.addHeaderComponents(panel);
    }

    private JPanel createCaptionPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 3 5 3 5", "[][grow]", "[]"));

        JLabel label = new JLabel("Line caption:");
        label.setLabelFor(captionField);
        label.setDisplayedMnemonic('n');
        label.setDisplayedMnemonicIndex(label.getText().indexOf("name"));
        panel.add(label);

        panel.add(captionField, "growx");
        panel.setBorder(BorderFactory.createTitledBorder(""));
        return panel;
    }

    public void setCaption(String caption) {
        captionField.setText(caption);
    }

    public String getCaption() {
        return captionField.getText().trim();
    }

    public void setNameChecker(NameScope nameChecker) {
        this.nameChecker = nameChecker;
    }

    @Override
    protected JComponent getInitiallyFocusedComponent() {
        // Focus starts on the caption, the first field the user has to fill.
        return captionField;
    }
}
