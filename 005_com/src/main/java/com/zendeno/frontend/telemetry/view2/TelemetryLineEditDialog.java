/*
 * Extends the script edit dialog with a caption field for a telemetry line, placed in a bordered
 * panel above the script components. On confirmation, the trimmed caption must be non-empty and
 * not taken in the TelemetryNameRegistry before the base dialog applies the script. Initial focus
 * goes to the caption field, and Tab moves from it to the script editor. TelemetryScriptConfig
 * fills the caption and the validator and reads the caption back through reloadTarget.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.DelegatingFocusTraversalPolicy;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.scripteditor.ScriptEditDialog;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TelemetryLineEditDialog extends ScriptEditDialog {

    /**
     * Set as the caption field's component name, so the field can be located by name.
     */
    public static final String LINE_NAME_COMPONENT = "lineName";

    private JTextField lineNameField;

    /**
     * Dereferenced without a null check in applySize, so it must be set before the user confirms.
     */
    private TelemetryNameRegistry nameValidator;

    public TelemetryLineEditDialog(Window owner, SettingsHolder<JdkInfo> settings, EnumSelector<JdkMode> jdkMode, ClassPathSource classPathSource) {
        super(owner, settings, jdkMode, classPathSource);
    }

    @Override
    protected void applySize() {
        // The trimmed caption is validated here. Each failure shows a warning, refocuses the
        // caption field and returns before super.applySize, which keeps the dialog open.
        String name = reloadTarget();
        if (name.isEmpty()) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("enter.caption.for.telemetry.line.alert"), null, JOptionPane.WARNING_MESSAGE);
            lineNameField.requestFocus();
            return;
        }

        if (nameValidator.isNameTaken(name)) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("name.exists.alert"), TelemetryMessages.getString("telemetry.line.name.exists.message"), JOptionPane.WARNING_MESSAGE);
            lineNameField.requestFocus();
            return;
        }

        super.applySize();
    }

    @Override
    protected String getScriptLabel() {
        return TelemetryMessages.getString("telemetry.script.label");
    }

    @Override
    protected String getDialogId() {
        return "TelemetryScriptEditDialog";
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // The caption field is created here because createNamePanel, the focus policy and
        // getFocusComponent all use it later.
        lineNameField = new BasePanel();
        lineNameField.setName(LINE_NAME_COMPONENT);
    }

    @Override
    protected void configureFocusTraversal(JPanel main) {
        super.configureFocusTraversal(main);

        // Tabbing out of the name field moves focus to the script editor.
        main.setFocusTraversalPolicy(new DelegatingFocusTraversalPolicy() {
            @Override
            public Component getComponentAfter(Container container, Component c) {
                if (c == lineNameField) {
                    return getEditorComponent();
                }
                // Every component other than the caption field keeps the traversal order of the
                // delegating policy.
                return super.getComponentAfter(container, c);
            }
        });
        // Makes main supply the policy above to the components inside it.
        main.setFocusTraversalPolicyProvider(true);
    }

    @Override
    protected void addComponents(JPanel panel) {
        // The caption panel is added before the base components, so it sits above the script area.
        panel.add(createNamePanel());
        super.addComponents(panel);
    }

    private JPanel createNamePanel() {
        JPanel namePanel = new JPanel(new MigLayout("insets 3 5 3 5", "[][grow]", "[]"));
        JLabel labelComponent = new JLabel();
        // The label's text and mnemonic come from one message. The label is tied to the caption
        // field, so the mnemonic focuses that field.
        SwingUtils.setLabelTextWithMnemonic(labelComponent, lineNameField, TelemetryMessages.getString("line.caption.label"));
        namePanel.add(labelComponent);
        namePanel.add(lineNameField, "growx");
        namePanel.setBorder(BorderFactory.createTitledBorder(""));
        return namePanel;
    }

    public void setLineName(String lineName) {
        lineNameField.setText(lineName);
    }

    /**
     * Returns the caption trimmed of surrounding whitespace. For example, " Heap " becomes "Heap".
     */
    public String reloadTarget() {
        return lineNameField.getText().trim();
    }

    public void setNameValidator(TelemetryNameRegistry nameValidator) {
        this.nameValidator = nameValidator;
    }

    @Override
    protected JComponent getFocusComponent() {
        return lineNameField;
    }

    @Override
    protected Component getInitialFocus() {
        return getFocusComponent();
    }
}
