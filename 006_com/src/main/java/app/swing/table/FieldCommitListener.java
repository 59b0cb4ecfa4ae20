/*
 * Commits the slider editor's text field when Enter is pressed with no modifiers, or when focus is
 * lost for good while the editor is not editing. In both cases it reads the binding's text value
 * and passes it to updateFromEvent with source code 1; the slider listener uses 0. The on/off
 * switch comes from ToggleableListener, and while it is off every handler does nothing.
 */
package app.swing.table;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class FieldCommitListener extends ToggleableListener implements FocusListener, KeyListener, MouseListener
{
	private final SliderEditor editor;
	
	FieldCommitListener(SliderEditor editor)
	{
		this.editor = editor;
	}
	
	public void focusLost(FocusEvent event)
	{
		if (getEnabled())
		{
			// Temporary focus losses are ignored; after committing, the caret moves to 0 so the
			// start of the value is visible.
			if (editor.isEditing() == false && event.isTemporary() == false)
			{
				SliderEditor.getBinding(editor).updateFromEvent(
					SliderEditor.getBinding(editor).readTextValue(),
					(byte) 1);
				SliderEditor.getTextField(editor).setCaretPosition(0);
			}
		}
	}

	public void keyPressed(KeyEvent event)
	{
		if (getEnabled())
		{
			// Requiring zero modifiers means Shift+Enter or Ctrl+Enter do not commit.
			if (KeyEvent.VK_ENTER == event.getKeyCode() && 0 == event.getModifiers())
			{
				SliderEditor.getBinding(editor).updateFromEvent(
					SliderEditor.getBinding(editor).readTextValue(),
					(byte) 1);
			}
		}
	}

	// Ignore the following events.
	public void focusGained(FocusEvent event) {}
	public void keyReleased(KeyEvent event) {}
	public void keyTyped(KeyEvent event) {}
	public void mouseClicked(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
}
