/*
 * A modal form for a method reference made of class name, method name and JVM signature. When
 * wildcards are allowed, a "*" method name with an empty signature stands for all methods of the
 * class, and the form gains an extra layout row and a help note for it. OK is accepted only after
 * each field passes its checks; otherwise a warning is shown and focus moves to the first field
 * that failed. The getters return trimmed field text.
 */
package com.zendeno.frontend.split;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.frontend.IconLoader;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MethodEditDialog extends AbstractDialog {
	/**
	 * Returned as the base height.
	 */
	private static final int NO_LIMIT=-1;
	private static final int DEFAULT_WIDTH=400;

	private JTextField classNameField;
	private JTextField methodNameField;
	private JTextField signatureField;

    private MethodSource owner;
    private boolean wildcardAllowed;

    public MethodEditDialog (MethodSource owner, boolean wildcardAllowed) {
        // The dialog is parented to whichever window is active at construction time.
        super(CascadingFrame.getActiveWindow());
        this.owner=owner;
        this.wildcardAllowed=wildcardAllowed;
        // Runs after wildcardAllowed is stored, because the layout and the validation both read
        // it.
        initialize2();
    }

	/**
	 * The fields must already exist, so this is usable only once createButtons has run.
	 */
	public void setValues (String className, String methodName, String signature) {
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

	protected String getDialogTitle() {
		return "Edit method";
	}

    protected JComponent getContentComponent() {
	    // Row constraints gain one extra row when wildcards are allowed, to hold the wildcard help
	    // next to the method name field.
	    JPanel panel=new JPanel(new MigLayout("fill, wrap", "[align label]rel[fill, grow]",
              "[]unrel[]" + (wildcardAllowed ? "[]" : "") + "unrel[][][grow]"));

	    panel.add(new JLabel("Class name:"));
	    panel.add(classNameField);

	    panel.add(new JLabel("Method name:"));
	    // "split 2" keeps the wildcard help on the same row as the method name field.
	    panel.add(methodNameField, wildcardAllowed ? "split 2" : "");
	    if(wildcardAllowed) {
		    panel.add(new ComponentGroup("To select all methods from a class, enter <tt>*</tt> for the method name and the empty string for the signature.", new JComponent[]{methodNameField}));
	    }

	    panel.add(new JLabel("Method signature:"));
	    panel.add(signatureField, "split 2, growx");
	    panel.add(new ComponentGroup(
	     "<p>The signature is written in JVM format. This format is also used by JNI and is of the form <tt>(argument-type*)return-type</tt>"
	     + " and uses the JVM representation of type signatures for both argument type and return type:</p><table border=\"0\"><tr><th>Type</th><th>Signature</th></tr>"
          + "<tr><td>Z</td><td>boolean</td></tr>"
          + "<tr><td>B</td><td>byte</td></tr>"
          + "<tr><td>C</td><td>char</td></tr>"
          + "<tr><td>S</td><td>short</td></tr>"
          + "<tr><td>I</td><td>int</td></tr>"
          + "<tr><td>J</td><td>long</td></tr>"
          + "<tr><td>F</td><td>float</td></tr>"
          + "<tr><td>D</td><td>double</td></tr>"
          + "<tr><td>L&lt;FQN&gt;;</td><td>&lt;FQN&gt;</td></tr>"
          + "<tr><td>[type</td><td>type[]</td></tr></table>"
          + "<p>Fully qualified class references (FQN) have to be written with '/' package separators instead of the usual '.' package separators."
          + " There must be no spaces in a type signature.</p>"
		  + "<p>For example, the Java method <tt>long someMethod (int n, String s, int[] arr);</tt> has the type signature <tt>(ILjava/lang/String;[I)J</tt>.",
          new JComponent[]{signatureField}));
	    // An empty small-font label placed in the field column, skipping the label column.
	    panel.add(SwingLafUtils.useSmallFont(new JLabel()),"skip");

		return panel;
    }

    protected void createButtons() {
        super.createButtons();

        // getContentComponent and setValues use these fields, so they stay null until this runs.
        classNameField=new UndoableTextField();
        classNameField.setName("className");
        methodNameField=new UndoableTextField();
        methodNameField.setName("methodName");
        signatureField = new UndoableTextField();
        signatureField.setName("signature");
    }

    protected int getBaseWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getBaseHeight() {
        return NO_LIMIT;
    }

	protected void okPressed() {
		// The class name is checked before the method name, so only the first empty field raises a
		// warning.
		if(!(requireField("class name", classNameField) && requireField("method name", methodNameField))) return;
        // "*" as method name selects all methods of the class and needs an empty signature
        if(wildcardAllowed && methodNameField.getText().trim().equals("*")) {
            if(signatureField.getText().trim().length()>0) {
                IconLoader.showMessage(this, "The signature must be empty for the wildcard method name.", null, JOptionPane.WARNING_MESSAGE);
                signatureField.requestFocus();
                return;
            }
        } else {
            if(!requireField("method signature", signatureField)) return;
            String text=signatureField.getText();
            // A shallow shape check: "(I)V" passes and "I)V" fails. The check uses the untrimmed
            // text, so " (I)V" with a leading space also fails.
            if(!text.startsWith("(") || !text.contains(")")) {
                IconLoader.showMessage(this, "The method signature is not valid.", null, JOptionPane.WARNING_MESSAGE);
                signatureField.requestFocus();
                return;
            }
        }
		super.okPressed();
	}

	private boolean requireField (String label, JTextField field) {
		// Whitespace-only text counts as empty.
		if(field.getText().trim().length() == 0) {
			IconLoader.showMessage(this, "Please enter a "+label+".", null, JOptionPane.WARNING_MESSAGE);
			field.requestFocus();
			return false;
		}
		return true;
	}
}
