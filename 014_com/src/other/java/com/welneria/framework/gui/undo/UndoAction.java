/*
 * A toolbar action labelled Undo that calls undo on the supplied control when triggered. Its two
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
 * Undo Action
 */
@SuppressWarnings("serial")
public class UndoAction extends ToolbarAction {

	public static final Icon undoSmallIcon; 
	static {
		undoSmallIcon = IconLoader.load("undo_16.png");
	}
	public static final Icon undoLargeIcon; 
	static {
		undoLargeIcon = IconLoader.load("undo_24.png");
	}
	
	private UndoRedoControl control;

    public UndoAction(UndoRedoControl c, KeyStroke shortcut) {
        control = c;
        putValue(NAME, "Undo");
        putValue(SMALL_ICON, undoSmallIcon);
        // The large icon is stored under the plain key "largeIcon", not a standard Action key.
        putValue("largeIcon", undoLargeIcon);
        putValue(SHORT_DESCRIPTION, "Undo edit"+ActionBinder.getKeyStrokeText(shortcut));
    }

    @Override
	public void actionPerformed(ActionEvent e) {
        control.undo();
    }

}
