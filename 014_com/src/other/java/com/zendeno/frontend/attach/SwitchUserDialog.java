/*
 * Dialog that asks for the user whose JVMs should be listed: an EscalationMethod choice, a user
 * name prefilled with "root", and a password. The name and password fields are bound through
 * SwingLafUtils to the NONE radio button, and each label is bound to its field. initialize goes on
 * to the superclass only when NONE is chosen or the name is not blank. getLoginUser then packs the
 * choice, the trimmed name and the password into a LoginUser.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.UndoableTextField;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.remote2.EscalationMethod;
import com.zendeno.frontend.remote2.LoginUser;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SwitchUserDialog extends AbstractDialog {
    private RadioButtonGroup<EscalationMethod> userScope;
    private JTextField userNameField;
    private JPasswordField passwordField;

    public SwitchUserDialog(Window parentDialog) {
        super(parentDialog);
        initDialog();
    }

    public LoginUser getLoginUser() {
        // The name is trimmed, matching the blank check in checkNotEmpty. The password char array
        // is turned into a String.
        return new LoginUser(userScope.getSelectedValue(), userNameField.getText().trim(), new String(passwordField.getPassword()));
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // createMainComponent, addField, initialize and getLoginUser all read these three fields,
        // so they must be built before any of those runs.
        userScope = new RadioButtonGroup<>(EscalationMethod.values());
        userNameField = new UndoableTextField("root");
        passwordField = new JPasswordField();
    }

    @Override
    protected String getDialogTitle() {
        return "Switch User";
    }

    @Override
    protected JComponent createMainComponent() {
        final JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

        final PlainTextArea hintTextArea = new PlainTextArea("Only JVMs started by one particular user are shown. Please configure that user below.");
        panel.add(hintTextArea, "spanx, growx, wrap para");

        userScope.addTo(panel, "spanx");
        addField(panel, "User name:", userNameField);
        addField(panel, "Password:", passwordField);

        return panel;
    }

    private void addField(final JPanel panel, final String text, final JTextField textField) {
        final JRadioButton sameUserButton = userScope.getButton(EscalationMethod.NONE);
        final JLabel textFieldLabel = new JLabel(text);
        // Indents each label by the radio button width so it sits under the radio group added just
        // above.
        panel.add(SwingLafUtils.bindEnabled(textFieldLabel, textField), "gapleft " + Dimens.RADIO_BUTTON_WIDTH);
        panel.add(SwingLafUtils.bindToToggle(textField, sameUserButton, true), "growx");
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
    protected void initialize() {
        // With NONE selected no name is needed. Otherwise a blank name, for example "  ", shows a
        // warning and the superclass initialize is skipped.
        if (userScope.isSelected(EscalationMethod.NONE) || checkNotEmpty(userNameField, "the user name")) {
            super.initialize();
        }
    }

    /**
     * Shows "Please enter " followed by the given phrase, for example "Please enter the user
     * name", and returns false.
     */
    private boolean checkNotEmpty(final JTextField textField, final String errorMessage) {
        if (textField.getText().trim().isEmpty()) {
            IconLoader.showMessage(this, "Please enter " + errorMessage, null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
