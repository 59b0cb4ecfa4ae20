/*
 * Dialog that edits one method as a class name, a method name and a JVM signature, with optional
 * support for the wildcard method name "*". The three text fields are built in createComponents,
 * laid out in createContent, filled by setValues and read back trimmed by the getters. okPressed
 * checks the fields in a fixed order and stops at the first failure, showing a warning and
 * focusing the field at fault. The base okPressed runs only when every check passes.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.widgets.FormTextField;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MethodEditDialog extends AbstractDialog {

	private static final int WIDTH = 400;

	private static final int NO_LIMIT = -1;

	private JTextField classNameField;
	private JTextField methodNameField;
	private JTextField signatureField;
	private boolean wildcardAllowed;

	public MethodEditDialog(boolean wildcardAllowed) {
		super(BaseFrame.getActiveWindow());
		// Stored before initDialog, so createContent finds it set if building the dialog calls it.
		this.wildcardAllowed = wildcardAllowed;

		initDialog();
	}

	public void setValues(String className, String methodName, String signature) {
		// Values are stored as given; trimming happens only in the getters and in the checks.
		classNameField.setText(className);
		methodNameField.setText(methodName);
		signatureField.setText(signature);
	}

	public String getClassName() {
		// Trimmed, so surrounding spaces typed into the field are dropped from the returned name
		// while the field itself keeps them.
		return classNameField.getText().trim();
	}

	public String getMethodName() {
		return methodNameField.getText().trim();
	}

	public String getSignature() {
		return signatureField.getText().trim();
	}

	@Override
	protected String createTitle() {
		return FrontendMessages.getMessage("edit.method.title");
	}

	@Override
	protected JComponent createContent() {
		// Labels align in the first column and fields grow in the second. Allowing wildcards adds
		// one row to the spec; without them it is "[]unrel[]unrel[][][grow]".
		JPanel content = new JPanel(new MigLayout("fill, wrap", "[align label]rel[fill, grow]",
				"[]unrel[]" + (wildcardAllowed ? "[]" : "") + "unrel[][][grow]"));

		content.add(new JLabel(FrontendMessages.getMessage("class.name.label")));
		content.add(classNameField);

		content.add(new JLabel(FrontendMessages.getMessage("method.name.label")));
		// With wildcards allowed, "split 2" puts the method field and its help label in one cell;
		// otherwise the field takes the cell alone.
		String methodNameConstraint = wildcardAllowed ? "split 2" : "";
		content.add(methodNameField, methodNameConstraint);
		if (wildcardAllowed) {
			content.add(new HelpLabel(FrontendMessages.getHtml("method.edit.name",
					"To select all methods from a class, enter <tt>*</tt> for the method name and the empty string for the signature."),
					new JComponent[]{methodNameField}));
		}

		content.add(new JLabel(FrontendMessages.getMessage("method.signature.label")));
		// The signature field always shares its cell with the format help label and grows
		// horizontally.
		content.add(signatureField, "split 2, growx");
		content.add(new HelpLabel(
				FrontendMessages.getHtml(
						"method.edit.signature",
						"<p>The signature is written in JVM format. This format is also used by JNI and is of the form <tt>(argument-type*)return-type</tt> and uses the JVM representation of type signatures for both argument type and return type:</p><table border=\"0\"><tr><th>Type</th><th>Signature</th></tr><tr><td>Z</td><td>boolean</td></tr><tr><td>B</td><td>byte</td></tr><tr><td>C</td><td>char</td></tr><tr><td>S</td><td>short</td></tr><tr><td>I</td><td>int</td></tr><tr><td>J</td><td>long</td></tr><tr><td>F</td><td>float</td></tr><tr><td>D</td><td>double</td></tr><tr><td>L&lt;FQN&gt;;</td><td>&lt;FQN&gt;</td></tr><tr><td>[type</td><td>type[]</td></tr></table><p>Fully qualified class references (FQN) have to be written with '/' package separators instead of the usual '.' package separators. There must be no spaces in a type signature.</p><p>For example, the Java method <tt>long someMethod (int n, String s, int[] arr);</tt> has the type signature <tt>(ILjava/lang/String;[I)J</tt>.</p>"),
				new JComponent[]{signatureField}));

		// "skip" leaves the label column empty, so this blank small-font label sits in the field
		// column.
		content.add(SwingLafUtils.useSmallFont(new JLabel()), "skip");

		return content;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		classNameField = new FormTextField();
		classNameField.setName("className");
		methodNameField = new FormTextField();
		methodNameField.setName("methodName");
		signatureField = new FormTextField();
		signatureField.setName("signature");
	}

	@Override
	protected int getDialogWidth() {
		return WIDTH;
	}

	@Override
	protected int getDialogHeight() {
		return NO_LIMIT;
	}

	@Override
	protected void okPressed() {
		// Checks return at the first failure, so only one warning shows per OK press.
		if (!requireField(FrontendMessages.getMessage("enter.class.name.alert"), classNameField))
			return;

		if (!requireField(FrontendMessages.getMessage("enter.method.name.alert"), methodNameField))
			return;

		// "*" counts as a wildcard only when allowed. With wildcards off, "*" is an ordinary
		// method name and a signature is then required.
		boolean isWildcard = wildcardAllowed && methodNameField.getText().trim().equals("*");

		if (isWildcard) {
			// A wildcard must come with an empty signature; for example, "*" with "()V" is
			// refused.
			if (signatureField.getText().trim().length() > 0) {
				DialogUtil.showMessage(this, FrontendMessages.getMessage("signature.not.empty.for.wildcard.alert"), null,
						JOptionPane.WARNING_MESSAGE);
				signatureField.requestFocus();
				return;
			}
		} else {
			if (!requireField(FrontendMessages.getMessage("enter.method.signature.alert"), signatureField))
				return;

			String signature = signatureField.getText();
			// A minimal shape check: the text must begin with "(" and contain ")". "(I)V" passes,
			// while "I)V" and "(I" fail; the types inside are not examined.
			if (!signature.startsWith("(") || !signature.contains(")")) {
				DialogUtil.showMessage(this, FrontendMessages.getMessage("method.signature.not.valid.alert"), null, JOptionPane.WARNING_MESSAGE);
				signatureField.requestFocus();
				return;
			}
		}

		super.okPressed();
	}

	private boolean requireField(String message, JTextField textField) {
		// Whitespace-only text counts as empty. The warning uses the given message and focus moves
		// to that field.
		if (textField.getText().trim().length() == 0) {
			DialogUtil.showMessage(this, message, null, JOptionPane.WARNING_MESSAGE);
			textField.requestFocus();
			return false;
		} else
			return true;
	}
}
