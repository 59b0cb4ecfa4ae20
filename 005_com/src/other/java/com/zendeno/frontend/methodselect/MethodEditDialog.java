/*
 * Dialog on the active window for entering a class name, method name and JVM signature.
 * setupComponents creates the three fields and createMainPanel lays them out with help labels;
 * with wildcards allowed, an extra help label explains the "*" method name. okPressed reaches the
 * inherited handler only after the class and method names are non-blank. The signature must also
 * be blank for a "*" wildcard, or otherwise non-blank, starting with "(" and containing ")". The
 * getters return trimmed field text.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MethodEditDialog extends AbstractDialog
{
    private static final int AUTO_HEIGHT = -1;
    private static final int DEFAULT_WIDTH = 400;

    private JTextField classNameField;
    private JTextField methodNameField;
    private JTextField signatureField;
    /**
     * Fixed at construction; it shapes the layout rows and decides whether "*" counts as a
     * wildcard method name.
     */
    private boolean allowWildcard;

    public MethodEditDialog(boolean allowWildcard)
    {
        super(BaseFrame.getActiveWindow());
        this.allowWildcard = allowWildcard;

        // initialize2() must run after allowWildcard is set, because createMainPanel reads that
        // flag to build its rows.
        initialize2();
    }

    /**
     * Fills the fields as given, with no trimming or checks; validation happens only in okPressed.
     */
    public void setValues(String className, String methodName, String signature)
    {
        classNameField.setText(className);
        methodNameField.setText(methodName);
        signatureField.setText(signature);
    }

    public String getClassName()
    {
        // The getters trim surrounding whitespace, so " Foo " reads as "Foo", and they perform no
        // validation.
        return classNameField.getText().trim();
    }

    public String getMethodName()
    {
        return methodNameField.getText().trim();
    }

    public String getSignature()
    {
        return signatureField.getText().trim();
    }

    @Override
    protected String createTitle()
    {
        return FrontendMessages.getMessage("edit.method.title");
    }

    @Override
    protected JComponent createMainPanel()
    {
        // With wildcards the row spec is "[]unrel[][]unrel[][][grow]", without them
        // "[]unrel[]unrel[][][grow]". Labels sit in a label-aligned first column and fields in a
        // growing fill column.
        JPanel panel = new JPanel(new MigLayout("fill, wrap", "[align label]rel[fill, grow]",
                                                "[]unrel[]" + (allowWildcard ? "[]" : "") + "unrel[][][grow]"));

        panel.add(new JLabel(FrontendMessages.getMessage("class.name.label")));
        panel.add(classNameField);

        panel.add(new JLabel(FrontendMessages.getMessage("method.name.label")));
        // "split 2" lets the method field share its cell with the wildcard help label added next.
        // Without wildcards the field takes the cell alone.
        panel.add(methodNameField, allowWildcard ? "split 2" : "");

        // The wildcard help appears only when "*" is also accepted by okPressed.
        if (allowWildcard) {
            panel.add(new HelpLabel(FrontendMessages.getHtml("method.edit.name",
                                                          "To select all methods from a class, enter <tt>*</tt> for the method name and the " +
                                                          "empty string for the signature."), new JComponent[] {methodNameField}));
        }

        panel.add(new JLabel(FrontendMessages.getMessage("method.signature.label")));
        // The signature field always shares its cell with the signature help label that follows.
        panel.add(signatureField, "split 2, growx");
        panel.add(new HelpLabel(FrontendMessages.getHtml("method.edit.signature",
                                                      "<p>The signature is written in JVM format. This format is also used by JNI and is of " +
                                                      "the form <tt>(argument-type*)return-type</tt> and uses the JVM representation of " +
                                                      "type signatures for both argument type and return type:</p>" +
                                                      "<table border=\"0\"><tr><th>Type</th><th>Signature</th></tr>" +
                                                      "<tr><td>Z</td><td>boolean</td></tr>" +
                                                      "<tr><td>B</td><td>byte</td></tr>" +
                                                      "<tr><td>C</td><td>char</td></tr>" +
                                                      "<tr><td>S</td><td>short</td></tr>" +
                                                      "<tr><td>I</td><td>int</td></tr>" +
                                                      "<tr><td>J</td><td>long</td></tr>" +
                                                      "<tr><td>F</td><td>float</td></tr>" +
                                                      "<tr><td>D</td><td>double</td></tr>" +
                                                      "<tr><td>L&lt;FQN&gt;;</td><td>&lt;FQN&gt;</td></tr>" +
                                                      "<tr><td>[type</td><td>type[]</td></tr>" +
                                                      "</table>" +
                                                      "<p>Fully qualified class references (FQN) have to be written with '/' package separators " +
                                                      "instead of the usual '.' package separators. There must be no spaces in a type " +
                                                      "signature.</p>" +
                                                      "<p>For example, the Java method <tt>long someMethod (int n, String s, int[] arr);</tt> " +
                                                      "has the type signature <tt>(ILjava/lang/String;[I)J</tt>.</p>"), new JComponent[] {signatureField}));
        // An empty transparent label in the second column, after skipping the label cell, adds one
        // more row below the signature.
        panel.add(SwingUtils.makeTransparent(new JLabel()), "skip");

        return panel;
    }

    @Override
    protected void setupComponents()
    {
        super.setupComponents();
        // createMainPanel and setValues dereference these fields, so this must run before either.
        classNameField = new UndoableTextField();
        classNameField.setName("className");
        methodNameField = new UndoableTextField();
        methodNameField.setName("methodName");
        signatureField = new UndoableTextField();
        signatureField.setName("signature");
    }

    @Override
    protected int getBaseWidth()
    {
        // The width is fixed at 400, while getBaseHeight returns the AUTO_HEIGHT value of -1.
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getBaseHeight()
    {
        return AUTO_HEIGHT;
    }

    @Override
    protected void okPressed()
    {
        // Checks run in order: class, method, then signature. The first failure shows its alert,
        // focuses that field and returns without calling super.okPressed.
        if (!validateField(FrontendMessages.getMessage("enter.class.name.alert"), classNameField)) {
            return;
        }
        if (!validateField(FrontendMessages.getMessage("enter.method.name.alert"), methodNameField)) {
            return;
        }
        // The trimmed "*" is special only when wildcards are allowed; otherwise it is an ordinary
        // name that needs a signature.
        if (allowWildcard && methodNameField.getText().trim().equals("*")) {
            // A wildcard needs a blank signature: "*" with "(I)V" is rejected, while "*" with "
            // " passes.
            if (signatureField.getText().trim().length() > 0) {
                DialogUtil.showMessage(this, FrontendMessages.getMessage("signature.not.empty.for.wildcard.alert"), null, 2);
                signatureField.requestFocus();
                return;
            }
        } else {
            // A blank signature fails here, before the format check below.
            if (!validateField(FrontendMessages.getMessage("enter.method.signature.alert"), signatureField)) {
                return;
            }
            String text = signatureField.getText();
            // This is only a shallow shape check: "(I)V" and "(x)" both pass, "I)V" and "(I" fail,
            // and type letters are not verified.
            if (!text.startsWith("(") || !text.contains(")")) {
                DialogUtil.showMessage(this, FrontendMessages.getMessage("method.signature.not.valid.alert"), null, 2);
                signatureField.requestFocus();
                return;
            }
        }

        // Reached only when every check above passed.
        super.okPressed();
    }

    private boolean validateField(String alertText, JTextField field)
    {
        // Whitespace-only text counts as missing. On failure the alert is shown, focus moves to
        // the field, and false stops okPressed.
        if (field.getText().trim().length() == 0) {
            DialogUtil.showMessage(this, alertText, null, 2);
            field.requestFocus();
            return false;
        }
        return true;
    }
}
