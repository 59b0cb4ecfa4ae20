package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.UndoTextField;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Presents modal dialogs and returns the user's choice. This is a replacement for {@link JOptionPane} that handles dialog ownership on windows.
 * 
 */
public class OptionDialogs extends JOptionPane {
	
	/**
	 * Set by setCheckboxOverridden and cleared again at the start of every showChoiceDialog, so an
	 * override lasts only until the next dialog is shown.
	 */
	private static boolean checkboxOverridden = false;

	private static boolean checkboxChecked = false;

	/**
	 * When true, the result of the "don't show again" checkbox isn't read from the shown JDialog, but we use the stubbed {@link #checkboxChecked}.
	 * 
	 * @return true, if the stubbed value is used.
	 */
	public static boolean isCheckboxOverridden() {
		return checkboxOverridden;
	}

	/**
	 * When true, the result of the "don't show again" checkbox isn't read from the shown JDialog, but we use the stubbed {@link #checkboxChecked}.
	 * 
	 * @param checkboxOverridden whether the stubbed value is used, initially false.
	 */
	public static void setCheckboxOverridden(boolean checkboxOverridden) {
		OptionDialogs.checkboxOverridden = checkboxOverridden;
	}

	/**
	 * The stubbed value of the checkbox. Only has an effect if {@link #isCheckboxOverridden} is true.
	 * 
	 * @return the result of the stub.
	 */
	public static boolean isCheckboxChecked() {
		return checkboxChecked;
	}

	/**
	 * The stubbed value of the checkbox. Only has an effect if {@link #setCheckboxOverridden} is set to true.
	 */
	public static void setCheckboxChecked(boolean checkboxChecked) {
		OptionDialogs.checkboxChecked = checkboxChecked;
	}

	/**
	 * Shows a message dialog without a checkbox.
	 * 
	 * @param parentComponent determines the owner of the dialog.
	 * @param message the message to display in the option dialog. See {@link JOptionPane#showMessageDialog(java.awt.Component, Object)}.
	 * @param title the title of the dialog.
	 * @param messageType the type of message, e.g. {@link JOptionPane#WARNING_MESSAGE}.
	 * @param icon the icon of the option dialog.
	 */
	public static void showMessage(Component parentComponent, Object message, String title, int messageType, Icon icon) {
		showMessage(parentComponent, message, title, messageType, icon, false);
	}

	/**
	 * Shows a message dialog.
	 * 
	 * @param parentComponent determines the owner of the dialog.
	 * @param message the message to display in the option dialog. See {@link JOptionPane#showMessageDialog(java.awt.Component, Object)}.
	 * @param title the title of the dialog.
	 * @param messageType the type of message, e.g. {@link JOptionPane#WARNING_MESSAGE}.
	 * @param icon the icon of the option dialog.
	 * @param showDontShowAgainCheckbox when true a "don't show again" checkbox is included in the dialog. The return value of {@link #isDontShowAgainSet()} can be used to read the checkbox value after the dialog has been closed.
	 */
	public static void showMessage(Component parentComponent, Object message, String title, int messageType, Icon icon,
			boolean showDontShowAgainCheckbox) {
		
		showChoiceDialog(parentComponent, message, title, JOptionPane.DEFAULT_OPTION,
				messageType, icon, null, null, showDontShowAgainCheckbox);
	}

	/**
	 * Shows a dialog with buttons.
	 * 
	 * @param parentComponent determines the owner of the dialog.
	 * @param message the message to display in the option dialog. See {@link JOptionPane#showMessageDialog(java.awt.Component, Object)}.
	 * @param title the title of the dialog.
	 * @param optionType <code>DEFAULT_OPTION</code>, <code>YES_NO_OPTION</code>,
                          * <code>YES_NO_CANCEL_OPTION</code>,
                          * or <code>OK_CANCEL_OPTION</code>
	 * @param messageType the type of message, e.g. {@link JOptionPane#WARNING_MESSAGE}.
	 * @param icon the icon of the option dialog. See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param options an array of options to be presented as push buttons in the dialog. Allowed are String-s, Icon-s or arbitrary
	 * components. See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param initialValue the option to which the focus is initially set (typically the default option in option dialogs). 
	 * See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @return an integer between <code>-1</code> and the number of options - 1 that represents the user choice.
	 * <code>-1</code> means that the dialog has been closed via the window manager close button or the ESC button.
	 */
	public static int showChoiceDialog(Component parentComponent, Object message, String title,
			int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
		
		return showChoiceDialog(parentComponent, message, title, optionType, messageType, icon,
				options, initialValue, false);
	}
	
	/**
	 * Shows a dialog with buttons. The enumeration class of initialValue specifies
	 * the enum constants to be used for the dialog buttons.
	 * 
	 * @param parentComponent determines the owner of the dialog.
	 * @param message the message to display in the option dialog. See {@link JOptionPane#showMessageDialog(java.awt.Component, Object)}.
	 * @param title the title of the dialog.
	 * @param optionType <code>DEFAULT_OPTION</code>, <code>YES_NO_OPTION</code>,
                          * <code>YES_NO_CANCEL_OPTION</code>,
                          * or <code>OK_CANCEL_OPTION</code>.
	 * @param messageType the type of message, e.g. {@link JOptionPane#WARNING_MESSAGE}.
	 * @param icon the icon of the option dialog. See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param initialValue the option to which the focus is initially set (typically the default option in option dialogs).
	 * See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param defaultValue the enum constant to return if no value can be determined because the user aborts the dialog
	 * (e.g. by pressing the window manager close button or the ESC-button).
	 * @return the user choice
	 */
	@SuppressWarnings("unchecked")
	public static Enum showEnumChoiceDialog(Component parentComponent, Object message, String title,
			int optionType, int messageType, Icon icon, Enum initialValue, Enum defaultValue,
			boolean showDontShowAgainCheckbox) {	
		
		// The options are every constant of initialValue's enum class, so initialValue must not be
		// null. For an enum constant with a body, getClass returns the constant's subclass, and
		// getEnumConstants then returns null.
		Enum[] options = ((Class<? extends Enum>)initialValue.getClass()).getEnumConstants();
		int index = showChoiceDialog(parentComponent, message, title, optionType,
				messageType, icon, options, initialValue, showDontShowAgainCheckbox);
		// -1 means the dialog was aborted, so defaultValue is returned instead of an option.
		if (index == -1) {
			return defaultValue;
		} else {
			return options[index];
		}
	}

	/**
	 * Shows a dialog with buttons.
	 * 
	 * @param parentComponent determines the owner of the dialog.
	 * @param message the message to display in the option dialog. See {@link JOptionPane#showMessageDialog(java.awt.Component, Object)}.
	 * @param title the title of the dialog.
	 * @param optionType <code>DEFAULT_OPTION</code>, <code>YES_NO_OPTION</code>,
                          * <code>YES_NO_CANCEL_OPTION</code>,
                          * or <code>OK_CANCEL_OPTION</code>.
	 * @param messageType the type of message, e.g. {@link JOptionPane#WARNING_MESSAGE}.
	 * @param icon the icon of the option dialog. See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param options an array of options to be presented as push buttons in the dialog. Allowed are String-s, Icon-s or arbitrary
	 * components. See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param initialValue the option to which the focus is initially set (typically the default option in option dialogs).
	 * See {@link JOptionPane#showOptionDialog(java.awt.Component, Object, String, int, int, Icon, Object[], Object)}
	 * @param showDontShowAgainCheckbox when true a "don't show again" checkbox is included in the dialog. The return value of {@link #isDontShowAgainSet()} can be used to read the checkbox value after the dialog has been closed.
	 * @return an integer between <code>-1</code> and the number of options - 1 that represents the user choice.
	 * <code>-1</code> means that the dialog has been closed via the window manager close button or the ESC button.
	 */
	public static int showChoiceDialog(Component parentComponent, Object message, String title,
			int optionType, int messageType, Icon icon, Object[] options, Object initialValue,
			boolean showDontShowAgainCheckbox) {
		
		// Clears any stub before each dialog, so a stubbed checkbox value never outlives the
		// dialog it was set for.
		checkboxOverridden = false;
		// A dummy owner frame may be created here. It must be released with disposeOwnerWindow
		// after the modal dialog returns.
		Window owner = getOwnerWindow(parentComponent);
		
		Object theMessage;
		if (showDontShowAgainCheckbox) {
			// JOptionPane stacks the elements of an Object[] message vertically, so the checkbox
			// appears below the message.
			theMessage = new Object[] { message, createDontShowAgainBox() };
		} else {
			theMessage = message;
		}
		final JOptionPane pane = new JOptionPane(theMessage, messageType, optionType, icon, options, initialValue);
		// Sets the initial value explicitly as well as through the constructor, so
		// selectInitialValue below has a target to focus.
		pane.setInitialValue(initialValue);
		final JDialog dialog = pane.createDialog(owner, title);
		dialog.setBackground(UIManager.getColor("control"));
		
		if (SystemUtil.isMacOs()) {
			JComponent contentPane = (JComponent) dialog.getContentPane();
			// Adds 11 pixels of bottom padding on macOS only.
			contentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
		}
		// Packs again after the border change so the dialog size includes the padding.
		dialog.pack();
		pane.selectInitialValue();

		// Blocks here until the modal dialog is closed.
		dialog.setVisible(true);

		// Disposes the owner only after the dialog has closed, so an owner frame created here
		// stays alive while it is needed.
		disposeOwnerWindow(owner);
		
		Object selectedValue = pane.getValue();

		// A null value means the dialog was closed without a button, for example by the close
		// button.
		if (selectedValue == null) {
			return -1;
		}
		// Without custom options, JOptionPane stores the chosen button as an Integer. Any other
		// value is treated as no choice.
		if (options == null) {
			if (selectedValue instanceof Integer) {
				return ((Integer) selectedValue).intValue();
			}
			return -1;
		}
		
		int counter = 0;
		// Maps the chosen object back to its index by equals. A value that matches no option gives
		// -1.
		for (int maxCounter = options.length; counter < maxCounter; counter++) {
			if (options[counter].equals(selectedValue)) {
				return counter;
			}
		}
		
		return -1;
	}
	
	/**
	 * Lets the user type an arbitrary String and validates the String.
	 * 
	 * @param parentComponent determines the owner of the dialog.
	 * @param displayMessage the message to display in the option dialog. See {@link JOptionPane#showMessageDialog(java.awt.Component, Object)}.
	 * @param title the title of the dialog.
	 * @param initialValue the default initial value to display in the text field.
	 * @param validator determines whether the input value is valid. If invalid, the text field is displayed again and the user is supposed to repeat data entry. When null, no check is performed.
	 * @return the user-supplied value, or null if the user clicked cancel.
	 */
	public static String showValidatedInput(Component parentComponent, String displayMessage, String title, String initialValue,
			StringValidator validator) {
		
		// Shows the prompt again until the input passes validation or the user cancels. The
		// validator has to give the user its own feedback, because this loop only reopens the
		// prompt.
		while (true) {
			String result = showInputPrompt(parentComponent, displayMessage, title, initialValue);
			if (result == null) {
				return null;
			}
			if (validator == null || validator.isValid(result)) {
				return result;
			}
		}
	}

	/**
	 * Returns the trimmed text on OK and null on cancel or close. Any other button also counts as
	 * cancel.
	 */
	private static String showInputPrompt(Component parentComponent, String displayMessage, String title, String initialValue) {
		JTextField textField = new UndoTextField(initialValue);
		// The listener moves the focus into the field once it is added to the dialog.
		textField.addAncestorListener(new FocusOnAncestorListener());
		JPanel panel = new JPanel(new MigLayout("insets 10 0 5 0", "[grow]", "[]"));
		panel.add(textField, "growx");

		// Passing -1 as the message type gives no look-and-feel icon, so PROMPT_ICON is used. On
		// abort, the CANCEL default makes the result null.
		Object choice = showEnumChoiceDialog(parentComponent, new Object[]{displayMessage, panel}, title,
				OK_CANCEL_OPTION, -1, IconLoader.PROMPT_ICON, OkCancelChoice.OK, OkCancelChoice.CANCEL, false);

		if (((OkCancelChoice) choice).isOk()) {
			return textField.getText().trim();
		}

		return null;
	}

	/**
	 * Gets the frame which owns a newly created option dialog. This method performs the following sequence:
	 * <ul>
	 * <li>if the given component is null and we are running on Windows, an artificial frame is created with a window title set
	 * to the application name.</li>
	 * <li>if the given component is a window, the given window is returned.</li>
	 * <li>otherwise, the window ancestor of the given component is returned.</li>
	 * <li>If the resulting owner window is an instance of {@link AppFrame}, it is passed to {@link AppDialog#prepareOwner} before it is returned.</li>
	 * </ul>
	 * If the return value is a dummy frame (in the first case), it needs to be disposed with disposeOwnerWindow.
	 * 
	 * @param parentComponent a component used to determine the owner of the dialog to be shown.
	 * @return the owner for a newly created dialog that pops up next to the given component.
	 * @see #disposeOwnerWindow(java.awt.Window)
	 */
	public static Window getOwnerWindow(Component parentComponent) {
		Window owner;
		// When there is no parent on Windows, a dummy frame is created so the dialog still has an
		// owner window.
		if (parentComponent == null && SystemUtil.isWindows()) {
			owner = new OwnerFrame();
		} else if (parentComponent instanceof Window) {
			owner = (Window) parentComponent;
		} else if (parentComponent != null) {
			// Returns null if the component is not yet inside any window.
			owner = (Window) SwingUtilities.getAncestorOfClass(Window.class, parentComponent);
		} else {
			owner = null;
		}
		
		if (owner instanceof AppFrame) {
			AppDialog.setLastOwner((AppFrame) owner);
		}
		return owner;
	}
	
	/**
	 * Disposes the owner of an option dialog, if it is a dummy frame. Does nothing otherwise.
	 * @param owner the owner to dispose, if it is a dummy frame.
	 * @see #getOwnerWindow(java.awt.Component)
	 */
	public static void disposeOwnerWindow(Window owner) {
		// Only frames created by getOwnerWindow are disposed. Real application windows are left
		// open.
		if (owner instanceof OwnerFrame) {
			owner.dispose();
		}
	}
	
	/**
	 * Returns true, if a dialog had been shown with a checkbox and that checkbox had been checked by the user.
	 * @return true, if the "don't show again" checkbox is set.
	 */
	public static boolean isDontShowAgainSet() {
		if (checkboxOverridden) {
			return checkboxChecked;
		}
		// Reads the box of the last dialog that had a checkbox. It stays valid until resetCheckbox
		// or the next such dialog.
		return dontShowAgainBox != null && dontShowAgainBox.isSelected();
	}

	/**
	 * Holds only the most recently created checkbox. Showing another dialog with a checkbox
	 * replaces it.
	 */
	private static JCheckBox dontShowAgainBox;

	private static JCheckBox createDontShowAgainBox() {
		dontShowAgainBox = new JCheckBox("Don't show this dialog again");
		dontShowAgainBox.setFont(UIManager.getFont("OptionPane.font"));
		dontShowAgainBox.setSelected(false);
		dontShowAgainBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		return dontShowAgainBox;
	}
	
	/**
	 * Forgets the last "don't show again" checkbox, so that {@link #isDontShowAgainSet()} returns false until
	 * another dialog with a checkbox is shown.
	 */
	public static void resetCheckbox() {
		dontShowAgainBox = null;
	}
}
