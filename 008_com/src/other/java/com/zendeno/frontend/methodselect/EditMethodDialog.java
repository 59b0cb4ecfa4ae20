/*
 * Collects a class name, method name and JVM-format signature for one method entry and checks them
 * before the dialog closes. The caller fills the fields with setValues, shows the dialog, and once
 * it closes without cancel reads the values back through the getters, which trim them. When
 * wildcardAllowed is set, a hint row is added to the layout. In that mode a method name of * is
 * accepted only with an empty signature.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.frontend.GuiHelper;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.AbstractDialog;
import com.sylanex.gui.widgets.text.EditField;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class EditMethodDialog extends AbstractDialog {
    private static final int NO_HEIGHT = -1;
    private static final int PREFERRED_WIDTH = 400;

    private JTextField classNameField;
    private JTextField methodNameField;
    private JTextField signatureField;

    private MethodListOwner host;
    /**
     * When true, a method name of * stands for every method of the class, adds a hint row under
     * the method field and requires an empty signature.
     */
    private boolean wildcardAllowed;

    public EditMethodDialog(MethodListOwner host, boolean wildcardAllowed) {
        super(host.getParentWindow());
        // Set before initialize2() so the overrides that read host and wildcardAllowed see them if init()
        // calls them.
        this.host = host;
        this.wildcardAllowed = wildcardAllowed;
        initialize2();
    }

    /**
     * Text is stored as given and may have surrounding spaces; the getters trim it, so callers
     * never see them.
     */
    public void setValues(String className, String methodName, String signature) {
        classNameField.setText(className);
        methodNameField.setText(methodName);
        signatureField.setText(signature);
    }

    public String getClassName() {
        return classNameField.getText().trim();
    }

    public String getMethodName() {
        return methodNameField.getText().trim();
    }

    public String getSignature() {
        return signatureField.getText().trim();
    }

    @Override
    protected String getHelpKey() {
        return host.getHelpId();
    }

    @Override
    protected String getDialogTitle() {
        return "Edit method";
    }

    @Override
    protected JComponent createContent() {
        // The row constraints gain one extra row only when wildcardAllowed is true, matching the
        // extra hint label added below. Both depend on the same flag, so the gaps fall between the
        // intended rows.
        JPanel contentPanel = new JPanel(new MigLayout("fill, wrap", "[align label]rel[fill, grow]",
                "[]unrel[]" + (wildcardAllowed ? "[]" : "") + "unrel[][][grow]"));
        contentPanel.add(new JLabel("Class name:"));
        contentPanel.add(classNameField);

        contentPanel.add(new JLabel("Method name:"));
        contentPanel.add(methodNameField);
        if (wildcardAllowed)
            contentPanel.add(EdtRunner.wrapLabel(new JLabel("enter * for all methods")), "skip");

        contentPanel.add(new JLabel("Method signature:"));
        contentPanel.add(signatureField);
        contentPanel.add(EdtRunner.wrapLabel(new JLabel("in JVM format, see help for more information")), "skip");

        return contentPanel;
    }

    @Override
    protected void createComponents() {
        // The fields must exist before createContent adds them to the panel.
        super.createComponents();
        classNameField = new EditField();
        classNameField.setName("className");

        methodNameField = new EditField();
        methodNameField.setName("methodName");

        signatureField = new EditField();
        signatureField.setName("signature");
    }

    @Override
    protected int getPreferredWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return NO_HEIGHT;
    }

    @Override
    protected void accept() {
        // Each failed check shows a warning, focuses the field at fault and returns before
        // super.accept, so the dialog stays open with the input kept.
        if (!validateField("class name", classNameField)) return;
        if (!validateField("method name", methodNameField)) return;

        // A signature is required unless the wildcard is allowed and the trimmed method name is
        // exactly *. For example, name run with signature ()V passes, while signature V fails the
        // parenthesis test.
        if (!wildcardAllowed || !methodNameField.getText().trim().equals("*")) {
            if (!validateField("method signature", signatureField)) return;
            String signature = signatureField.getText();
            if (!signature.startsWith("(") || !signature.contains(")")) {
                GuiHelper.showMessage(this, "The method signature is not valid.", JOptionPane.WARNING_MESSAGE);
                signatureField.requestFocus();
                return;
            }
        } else {
            // For the wildcard name, any non-blank signature is rejected because * already covers
            // every signature.
            if (signatureField.getText().trim().length() > 0) {
                GuiHelper.showMessage(this, "The signature must be empty for the wildcard method name.", JOptionPane.WARNING_MESSAGE);
                signatureField.requestFocus();
                return;
            }
        }

        super.accept();
    }

    /**
     * Returns false for empty or whitespace-only text. The message fills the gap in "Please enter
     * a ..." to name the missing field.
     */
    private boolean validateField(String message, JTextField valueField) {
        if (valueField.getText().trim().length() == 0) {
            GuiHelper.showMessage(this, "Please enter a " + message + ".", JOptionPane.WARNING_MESSAGE);
            valueField.requestFocus();
            return false;
        }
        return true;
    }

}
