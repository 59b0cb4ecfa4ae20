/*
 * Dialog that asks for a substitute account type, a user name and a password, and returns them as
 * an SshLoginUser. getCredentials shows the dialog and builds the result from the field values
 * afterwards. The name and password fields follow the NONE radio button inversely, and each label
 * follows its field's enabled state. applySize requires a non-empty user name unless NONE is
 * selected.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.SshLoginUser;
import com.zendeno.frontend.docker.SubstituteType;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SwitchUserDialog2 extends AbstractDialog implements SwitchUserPrompt {
    private EnumRadioButtonGroup<SubstituteType> accountTypeGroup;
    private JTextField userNameField;
    private JPasswordField passwordField;

    public SwitchUserDialog2(Window parent) {
        super(parent);
        initialize2();
    }

    @Override
    public SshLoginUser getCredentials() {
        // Field values are read after setVisible returns. A result is built only when isReady() is
        // false; otherwise null is returned.
        setVisible(true);

        if (!isReady()) {
            // The user name is trimmed and the password is turned into a String, so " admin "
            // becomes "admin".
            return new SshLoginUser(accountTypeGroup.getSelected(), userNameField.getText().trim(), new String(passwordField.getPassword()));
        }

        return null;
    }

    @Override
    protected void createButtons() {
        // The group and fields are created in this hook, and getScaledSavedBounds needs them to be
        // non-null when it lays them out.
        super.createButtons();

        accountTypeGroup = new EnumRadioButtonGroup<>(SubstituteType.values());
        // Prefilled user name.
        userNameField = new JTextField("root");
        passwordField = new JPasswordField();
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("switch.user.title");
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        // Two columns, labels and then a growing field column; the info label and the radio
        // buttons span both.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new MessageLabel(FrontendMessages.getMessage("switch.user.info.label")), "spanx, growx, wrap para");
        accountTypeGroup.addAllTo(panel, "spanx");
        addCredentialRow(panel, com.welneria.ssh.ui.Messages.getString("user.name.label"), userNameField);
        addCredentialRow(panel, FrontendMessages.getMessage("password.label"), passwordField);

        return panel;
    }

    private void addCredentialRow(JPanel panel, String labelText, JTextField field) {
        // Each row's field is bound inversely to the NONE button, and its label is bound to the
        // field's enabled state.
        JRadioButton noneButton = accountTypeGroup.getButton(SubstituteType.NONE);

        JLabel label = new JLabel(labelText);
        // The label is indented by the radio button width.
        panel.add(SwingLafUtils.bindEnabled(label, field), "gapleft " + ThemeColors.radioButtonWidth);
        panel.add(SwingLafUtils.bindToToggleInverted(field, noneButton), "growx");
    }

    @Override
    protected int getBaseWidth() {
        return 400;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    @Override
    protected void applySize() {
        // The user name is checked only when a type other than NONE is selected. If the check
        // fails, a message is shown and super.applySize is skipped.
        if (!accountTypeGroup.isSelected(SubstituteType.NONE)) {
            if (!validateNotEmpty(userNameField, FrontendMessages.getMessage("enter.user.name.name"))) {
                return;
            }
        }

        super.applySize();
    }

    /**
     * Text made only of whitespace counts as empty, which matches the trim in getCredentials.
     */
    private boolean validateNotEmpty(JTextField field, String message) {
        if (field.getText().trim().isEmpty()) {
            DialogUtil.showMessage(this, message, null, 2);
            return false;
        }

        return true;
    }
}
