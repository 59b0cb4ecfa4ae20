/*
 * Deletes a character through the editor. It uses an empty icon and has no toolbar text, and its
 * accelerator is read from the schema entry "Delete".
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteAction extends BaseEditorAction<TextEditor>
{
	public DeleteAction(TextEditor editor)
	{
		super(editor);
        putValue(NAME, "Delete");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
	
    @Override
    protected String getShortcutName()
    {
        return "Delete";
    }

	@Override
	public void actionPerformed(ActionEvent e)
	{
        // invokeLater posts the delete to the end of the event queue, so it runs after the current
        // event and any events already queued, not inside this call.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                getEditor().deleteChar();
            }
        });
	}
}
