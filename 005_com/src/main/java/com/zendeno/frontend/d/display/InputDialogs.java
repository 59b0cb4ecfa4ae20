/*
 * Shows a plain text-input dialog with a shared edit icon, owned by the nearest enclosing window
 * of the given component.
 */
package com.zendeno.frontend.d.display;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.zendeno.frontend.DialogUtil;

public class InputDialogs
{
    private static final Icon editIcon = DialogUtil.loadIcon( "edit_32.png" );

    public static String showInputDialog( Component parentComponent, String title, String message, String initialSelection )
    {
        if ( !( parentComponent instanceof Window ) )
            parentComponent = SwingUtilities.getAncestorOfClass( Window.class, parentComponent );

        // The message is padded with trailing spaces to 90 characters, so a 40-character message
        // gets 50 spaces and Math.max stops longer ones going negative. A cancelled dialog yields
        // null.
        return (String) JOptionPane.showInputDialog( parentComponent, message + " ".repeat( Math.max( 0, 90 - message.length() ) ),
                                                     title, JOptionPane.PLAIN_MESSAGE,
                                                     editIcon, null, initialSelection );
    }
}
