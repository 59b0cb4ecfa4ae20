/*
 * On each slider state change, while enabled, reads the binding's slider value and passes it to
 * updateFromEvent with source code 0. The bindings' setTextValue switches it off around
 * programmatic moves.
 */
package app.swing.table;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderChangeListener extends ToggleableListener implements ChangeListener
{
	private final SliderEditor editor;
	
	SliderChangeListener(SliderEditor editor)
	{
		this.editor = editor;
	}
	
	public void stateChanged(ChangeEvent event)
	{
		if (getEnabled())
		{
			SliderEditor.getBinding(editor).updateFromEvent(
				SliderEditor.getBinding(editor).readSliderValue(),
				(byte) 0);
		}
	}
}
