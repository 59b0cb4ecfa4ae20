/*
 * Toolbar action that calls redo on the Undoable given at construction. It carries the name
 * "Redo", a small and a large icon loaded once into static fields, and a tooltip followed by the
 * keystroke's accelerator text.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RedoAction extends ToolbarAction
{
    public static final Icon smallIcon = IconLoader.loadIcon ( "redo_16.png" );
    public static final Icon largeIcon = IconLoader.loadIcon ( "redo_24.png" );
    private Undoable handler;

    public RedoAction ( Undoable handler, KeyStroke k )
    {
        this.handler = handler;
        putValue ( Action.NAME, "Redo" );
        putValue ( Action.SMALL_ICON, smallIcon );
        // The large icon is stored under the plain string key "largeIcon", not under a standard
        // Action key.
        putValue ( "largeIcon", largeIcon );
        putValue ( Action.SHORT_DESCRIPTION, "Redo edit" + KeyBindings2.getAcceleratorText ( k ) );
    }
    
    @Override
    public void actionPerformed ( ActionEvent e )
    {
        handler.redo();
    }
}
