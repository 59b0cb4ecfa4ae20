/*
 * A toolbar action labelled Redo that calls redo on the supplied control when triggered. Its two
 * icons are loaded once for the class, and its tooltip appends the shortcut's text.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Redo Action
 */
@SuppressWarnings("serial")
public class RedoAction extends ToolbarAction {

	public static final Icon redoSmallIcon; 
	static {
		redoSmallIcon = IconLoader.load("redo_16.png");
	}
	public static final Icon redoLargeIcon; 
	static {
		redoLargeIcon = IconLoader.load("redo_24.png");
	}
	
	private UndoRedoControl control;

    public RedoAction(UndoRedoControl c, KeyStroke shortcut) {
        control = c;
        putValue(NAME, "Redo");
        putValue(SMALL_ICON, redoSmallIcon);
        // The large icon is stored under the plain key "largeIcon", not a standard Action key.
        putValue("largeIcon", redoLargeIcon);
        putValue(SHORT_DESCRIPTION, "Redo edit"+ActionBinder.getKeyStrokeText(shortcut));
    }

    @Override
	public void actionPerformed(ActionEvent e) {
        control.redo();
    }


}
