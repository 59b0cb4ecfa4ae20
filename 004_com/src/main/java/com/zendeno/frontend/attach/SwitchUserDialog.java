/*
 * Asks for the account used to list remote JVMs: a SubstituteType radio choice plus user name and
 * password fields, which getCredentials packs into an SshLogin after the dialog closes. The fields
 * are bound to the NONE radio button, and doOk requires a non-blank user name only when a type
 * other than NONE is selected.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.common.i18n.Messages;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.WrappedLabel;
import com.welneria.framework.gui.text.DefaultTextField;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.docker.RemoteAttach.SshLogin;
import com.zendeno.frontend.docker.RemoteAttach.SubstituteType;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SwitchUserDialog extends BaseDialog {
    private EnumRadioGroup<SubstituteType> accountType;
    private JTextField userNameField;
    private JPasswordField passwordField;

    public SwitchUserDialog(Window owner) {
        super(owner);
        buildDialog();
    }

    public SshLogin getCredentials() {
        // The user name is trimmed and the password char array is turned into a String; the type
        // comes from the radio group's current selection.
        return new SshLogin(accountType.getSelectedValue(), userNameField.getText().trim(), new String(passwordField.getPassword()));
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        accountType = new EnumRadioGroup<>(SubstituteType.values());
        userNameField = new DefaultTextField("root");
        passwordField = new JPasswordField();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("switch.user.title");
    }

    @Override
    protected JComponent getMainComponent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new WrappedLabel(FrontendMessages.getMessage("switch.user.info.label")), "spanx, growx, wrap para");

        accountType.addTo(panel, "spanx");
        addRow(panel, Messages.getMessage("user.name.label"), userNameField);
        addRow(panel, FrontendMessages.getMessage("password.label"), passwordField);

        return panel;
    }

    private void addRow(JPanel panel, String text, JTextField component) {
        // Both the label and the field are tied to the NONE button: the label's enabled state
        // follows the field, and the field is bound to the button's toggle with the true flag; the
        // gapleft of UiConstants.radioButtonWidth indents the row past the radio column.
        JRadioButton radioButton = accountType.getButton(SubstituteType.NONE);
        panel.add(SwingLafUtils.bindEnabled(new JLabel(text), component), "gapleft " + UiConstants.radioButtonWidth);
        panel.add(GuiUtils.bindToToggleWithOffset(component, radioButton, true), "growx");
    }

    @Override
    protected int getPreferredWidth() {
        return 400;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected void doOk() {
        // Short-circuit: with NONE selected the user name is not checked at all, so a blank name
        // is accepted; for any other type a blank name shows a warning and keeps the dialog open.
        if (accountType.isSelected(SubstituteType.NONE) || validateField(userNameField, FrontendMessages.getMessage("enter.user.name.name"))) {
            super.doOk();
        }
    }

    private boolean validateField(JTextField textField, String message) {
        // Whitespace-only text counts as empty, matching the trim in getCredentials.
        if (textField.getText().trim().isEmpty()) {
            DialogUtil.showMessage(this, message, null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
