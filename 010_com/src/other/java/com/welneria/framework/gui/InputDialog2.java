package com.welneria.framework.gui;

import com.welneria.framework.gui.text.LabelBase;
import com.welneria.framework.util.ColorFormat;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Generic input dialog used to capture a single line of text; similar to JOptionPane.showInputDialog, but more flexible.
 * The dialog is disposed by showAndGetInput().
 */
public abstract class InputDialog2<T extends InputDialog2<T>> extends BaseDialog2 {
	
	public static final String INPUT_COMPONENT_NAME = "input";

	/**
	 * A negative message or hint width shows a plain label instead of a width-limited HTML pane.
	 * The default is therefore a plain label.
	 */
	private static final int UNSET = -1;
	private static final int WRAP_WIDTH = -400;

	private String message;
	private int messageWidth = UNSET;
	private String hint;
	private int hintWidth = UNSET;
	private String caption;
	private String initialValue = "";
	private InputValidator validator;
	private boolean password;
	private String helpText;
	private Icon icon;

	private JTextField inputField;

	protected InputDialog2(Window parent) {
		super(parent);
		// This runs inside the superclass constructor chain, before a subclass's own field
		// initializers have run. Overrides must not rely on subclass fields set by initializers.
		initDialog();
	}
	
	// Hook for subclasses, called at the end of the constructor.
	protected void initDialog() {
		// Do nothing
	}

	public T setMessage(String message) {
		this.message = message;
		return self();
	}

	public T setMessageWidth(int width) {
		this.messageWidth = width;
		return self();
	}

	public T setHint(String hint) {
		this.hint = hint;
		return self();
	}

	public T setHintWidth(int width) {
		this.hintWidth = width;
		return self();
	}

	public T setCaption(String caption) {
		this.caption = caption;
		return self();
	}

	public T setInitialValue(String initialValue) {
		this.initialValue = initialValue;
		return self();
	}

	/** Optional validator for input text prior to exiting the dialog. */
	public T setValidator(InputValidator validator) {
		this.validator = validator;
		return self();
	}
	
	public T setPassword(boolean password) {
		this.password = password;
		return self();
	}
	
	public T setHelpText(String helpText) {
		this.helpText = helpText;
		return self();
	}
	
	public T setIcon(Icon icon) {
		this.icon = icon;
		return self();
	}

	@SuppressWarnings("unchecked")
	private T self() {
		// Unchecked cast. It is valid only when T is the concrete subclass itself, for example
		// `class X extends InputDialog2<X>`.
		return (T)this;
	}

	/** Shows the dialog and returns the user input.  Cancelled dialogs return null (as with JOptionPane.showInputDialog). */
	public String showAndGetInput() {
		prepareToShow();
		setVisible(true);
		// The field's text stays readable after dispose(), so the input is read afterwards.
		dispose();
		return isCancelled() ? null : getInputText();
	}

	@Override
	protected String getHelpText() {
		return helpText;
	}

	@Override
	protected String getCaption() {
		return caption;
	}

	@Override
	protected int getInitialWidth() {
		return WRAP_WIDTH;
	}

	@Override
	protected int getInitialHeight() {
		return UNSET;
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		// Choose password mode before the dialog is shown. The field type is fixed once components
		// are created.
		if (password) {
			inputField = new JPasswordField(initialValue);
		} else {
			inputField = new LabelBase(initialValue);
		}
		inputField.setName(INPUT_COMPONENT_NAME);
	}

	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 5", "[][grow]", "[][][]"));
		
		// The icon spans all three rows. The following rows use "skip" to leave its column free.
		panel.add(new JLabel(resolveIcon()), "spany 3, aligny top, gapright 10");
		
		addMessage(panel, message, messageWidth, "");

		panel.add(wrapField(inputField), "newline, skip, growx");
		
		if (hint != null) {
			// Password hints always appear in the alert color, and hintWidth is ignored for them.
			if (password) {
				InfoTextArea hintArea = new InfoTextArea(hint);
				hintArea.setForeground(LafMetrics.getAlertColor());
				panel.add(hintArea, "newline, skip, growx");
			} else {
				addMessage(panel, hint, hintWidth, ", newline, skip");
			}
		}
		
		return panel;
	}
	
	/**
	 * `constraints` is appended directly after "growx" or the wmax value, so it must be empty or
	 * start with ", ". For example, width 300 gives "growx, wmax 300, newline, skip".
	 */
	private void addMessage(JPanel panel, String msg, int messageWidth, String constraints) {
		// A negative width shows a plain label, otherwise an HTML pane limited to that width
		if (messageWidth < 0) {
			JLabel msgLabel = new JLabel(msg);
			panel.add(msgLabel, "growx" + constraints);
		} else {
			// Newlines become <br> because the HTML pane would otherwise collapse them.
			HtmlTextPane messageArea = new HtmlTextPane(ColorFormat.formatColors(msg).replace("\n", "<br>"));
			panel.add(messageArea, "growx, wmax " + messageWidth + constraints);
		}
	}
	
	private Icon resolveIcon() {
		if (this.icon != null) {
			return this.icon;
		} else {
			return password ? Icons.passwordIconLarge : Icons.renameIconLarge;	
		}
	}

	/** Wraps the input component, default no wrapping. */
	protected JComponent wrapField(JTextField field) {
		return field;
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		// Focus the input field whenever the dialog is activated
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent evt) {
				inputField.requestFocus();
			}
		});
	}

	@Override
	protected void onOk() {
		// A rejected input keeps the dialog open and returns focus to the field. The validator is
		// responsible for telling the user why.
		if (validator != null && !validator.isValidInputText(getInputText(), this)) {
			inputField.requestFocus();
			return;
		}
		super.onOk();
	}

	/**
	 * @return Text entered in this dialog.
	 */
	private String getInputText() {
		return inputField.getText();
	}

	public static interface InputValidator {
		public boolean isValidInputText(String inputText, InputDialog2 dialog);
	}
	
}
