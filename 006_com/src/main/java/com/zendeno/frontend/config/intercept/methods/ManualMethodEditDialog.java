/*
 * Provides an OK/cancel dialog where the class name, method name and JVM signature are typed in
 * directly. The panel uses it both for new entries and for editing an existing one. setValues
 * fills the fields, and the getters return the trimmed text. confirm checks the input before
 * closing: all three fields must be non-empty, except that when wildcards are allowed, a method
 * name of * needs an empty signature.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog to enter a method manually.
 */
public class ManualMethodEditDialog extends OkCancelDialog {

    private static final int UNLIMITED_HEIGHT = -1;
    private static final int DEFAULT_WIDTH = 400;

    private JTextField classNameField;
    private JTextField methodNameField;
    private JTextField signatureField;

    private MethodSelectionHost host;
    /**
     * When true, the method name * is accepted together with an empty signature, and a hint label
     * is added under the method name field.
     */
    private boolean wildcardAllowed;

    public ManualMethodEditDialog(MethodSelectionHost host, boolean wildcardAllowed) {
        super(host.getParentWindow());
        this.host = host;
        this.wildcardAllowed = wildcardAllowed;
        // This runs only after host and wildcardAllowed are assigned, because createContent reads
        // wildcardAllowed and getHelpKey reads host.
        buildDialog();
    }

    public void setValues(String className, String methodName, String signature) {
        classNameField.setText(className);
        methodNameField.setText(methodName);
        signatureField.setText(signature);
    }

    /**
     * All three getters trim, so leading or trailing spaces never reach the stored entry.
     */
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
        // The help topic is the same key as the host dialog's title.
        return host.getDialogTitle();
    }

    @Override
    protected String getDialogTitle2() {
        return "Edit method";
    }

    @Override
    protected JComponent createContent() {
        // The row spec gains an extra row only when the wildcard hint is added, so rows stay
        // matched to components. With wildcards it becomes []unrel[][]unrel[][][grow], which
        // covers class, method, hint, signature, format note and a growing filler; without them it
        // has five rows.
        JPanel p = new JPanel(new MigLayout("fill, wrap", "[align label]rel[fill, grow]", "[]unrel[]" + (wildcardAllowed ? "[]" : "") + "unrel[][][grow]"));
        p.add(new JLabel("Class name:"));
        p.add(classNameField);
        p.add(new JLabel("Method name:"));
        p.add(methodNameField);
        if (wildcardAllowed) {
            // The skip constraint leaves the label column empty, so the hint sits under the method
            // name field.
            p.add(SwingUtils.useSmallerFont(new JLabel("enter * for all methods")), "skip");
        }
        p.add(new JLabel("Method signature:"));
        p.add(signatureField);
        p.add(SwingUtils.useSmallerFont(new JLabel("in JVM format, see help for more information")), "skip");
        return p;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The fields are created here because createContent adds them to the layout and needs them
        // to exist already; setName gives each one a component name.
        classNameField = new UndoTextField();
        classNameField.setName("className");
        methodNameField = new UndoTextField();
        methodNameField.setName("methodName");
        signatureField = new UndoTextField();
        signatureField.setName("signature");
    }

    @Override
    protected int getContentWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getContentHeight() {
        return UNLIMITED_HEIGHT;
    }

    @Override
    protected void confirm() { // check and then close
        // The checks run in field order and stop at the first failure, so focus lands on the
        // topmost field that has a problem.
        if (!checkNotEmpty("class name", classNameField)) {
            return;
        }
        if (!checkNotEmpty("method name", methodNameField)) {
            return;
        }
        // With wildcards allowed, a method name of * means all methods and must have an empty
        // signature; for example, * with ()V is rejected.
        if (wildcardAllowed && methodNameField.getText().trim().equals("*")) {
            if (signatureField.getText().trim().length() > 0) {
                FrontendUtil.showMessage(this, "The signature must be empty for the wildcard method name.", 2);
                signatureField.requestFocus();
                return;
            }
        } else {
            if (!checkNotEmpty("method signature", signatureField)) {
                return;
            }
            // This is only a coarse check on the untrimmed text: it must start with ( and contain
            // ). For example, (I)V passes and I)V fails, and text with leading spaces is rejected.
            String sig = signatureField.getText();
            if (!sig.startsWith("(") || !sig.contains(")")) {
                FrontendUtil.showMessage(this, "The method signature is not valid.", 2);
                signatureField.requestFocus();
                return;
            }
        }
        // This is reached only when every check has passed.
        super.confirm();
    }

    /**
     * If the trimmed text is empty, this shows a prompt naming the field, moves focus there and
     * returns false, so confirm stops.
     */
    private boolean checkNotEmpty(String fieldName, JTextField field) {
        if (field.getText().trim().length() == 0) {
            FrontendUtil.showMessage(this, "Please enter a " + fieldName + ".", 2);
            field.requestFocus();
            return false;
        }
        return true;
    }

}
