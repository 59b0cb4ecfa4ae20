/*
 * An OK/Cancel dialog for entering a method as a class name, a method name and a JVM-format
 * signature. setValues fills the three text fields, and the getters return their trimmed contents.
 * onCancel checks the fields in order and passes on to the base handler only when all three are
 * filled and the signature has the expected shape.
 */
package com.zendeno.frontend.triggers.methods;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.BaseDialog;
import com.app.ui.OkCancelDialog;
import com.A.A.B.undo.UndoableTextField;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.sf.retrotranslator.runtime.java.lang._String;

public class MethodEditDialog extends OkCancelDialog {

    /**
     * Returned unchanged as the dialog's help key.
     */
    private static final String wizardId = "zendeno.sessions.triggers.wizard";
    /**
     * getPreferredHeight returns this -1 unchanged; only the width is fixed, at 400.
     */
    private static final int defaultHeight = -1;
    private static final int defaultWidth = 400;
    
    
    private JTextField classNameField;
    private JTextField methodNameField;
    private JTextField signatureField;

    public MethodEditDialog(BaseDialog owner) {
        super(owner);
        buildDialog();
    }


    public void setValues(String className, String methodName, String methodSignature) {
        classNameField.setText(className);
        methodNameField.setText(methodName);
        signatureField.setText(methodSignature);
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

    protected String getHelpKey() {
        return wizardId;
    }

    protected String getDialogTitle() {
        return "Edit method";
    }

    protected JComponent createContentComponent() {
        JPanel content = new JPanel(new MigLayout("fill, wrap", "[align label]rel[fill, grow]",
                "[]unrel[]unrel[][][grow]"));
        content.add(new JLabel("Class name:"));
        content.add(classNameField);
        content.add(new JLabel("Method name:"));
        content.add(methodNameField);
        content.add(new JLabel("Method signature:"));
        content.add(signatureField);
        content.add(new JLabel("(in JVM format, see help for more information)"), "skip");

        return content;
    }


    protected void createButtons() {
        super.createButtons();
        // The text fields are created here rather than in the constructor. createContentComponent
        // adds them to the layout, so it relies on this method having run first.
        classNameField = new UndoableTextField();
        methodNameField = new UndoableTextField();
        signatureField = new UndoableTextField();
    }


    protected int getPreferredWidth() {
        return defaultWidth;
    }


    protected int getPreferredHeight() {
        return defaultHeight;
    }


    protected void onCancel() {
        // The && chain stops at the first empty field, so only one warning is shown and that field
        // receives focus. A value made only of spaces counts as empty.
        if (checkRequired("class name", classNameField) &&
                checkRequired("method name", methodNameField) &&
                checkRequired("method signature", signatureField)) {
            String signature = signatureField.getText();
            // The signature must start with "(" and contain ")". "(I)V" passes. "I)V" or "(I"
            // shows a warning and moves focus to the field, and the base handler is then not
            // called.
            if (!signature.startsWith("(") || !_String.contains(signature, ")")) {
                FrontendUtil.showMessage(this,
                        "The method signature is not valid.",
                        JOptionPane.WARNING_MESSAGE);
                signatureField.requestFocus();
            } else {
                super.onCancel();
            }
        }
    }


    private boolean checkRequired(String what, JTextField field) {
        if (field.getText().trim().length() == 0) {
            FrontendUtil.showMessage(this,
                    "Please enter a " + what + ".",
                    JOptionPane.WARNING_MESSAGE);
            field.requestFocus();
            return false;
        } else {
            return true;
        }
    }


}
