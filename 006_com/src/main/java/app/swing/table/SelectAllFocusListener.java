package app.swing.table;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

/**
 * Selects all text when the field gains focus from the keyboard, but not when the focus comes from
 * a mouse press, so the click can place the caret.
 */
class SelectAllFocusListener extends FieldCommitListener
{
	/**
	 * Determines if the user action is caused by a mouse
	 * press event in the text field in order to suppress
	 * automatic selection of the text value.
	 */
	private boolean pressed;
	private final SliderEditor editor4;

	/**
	 * Creates an instance of SelectAllFocusListener for
	 * the specified slider editor.
	 */
	public SelectAllFocusListener(SliderEditor editor)
	{
		super(editor);
		this.editor4 = editor;
		pressed = false;
	}
	
	/**
	 * Called when the text field component gains input focus.
	 * @param event Swing focus event.
	 */
	public void focusGained(FocusEvent event)
	{
		if (pressed == false)
		{
			SliderEditor.getTextField(editor4).selectAll();
		}
		// Cleared on every focus gain, so the next keyboard focus selects the text again.
		pressed = false;
	}
	
	/**
	 * Called when the mouse button is pressed.
	 * @param event Swing mouse event.
	 */
	public void mousePressed(MouseEvent event)
	{
		pressed = true;
	}
}
