/*
 * Base for actions that open the event view of a ProbeContext: it sets shared icons and toolbar
 * text, binds the accelerator only when asked, and on trigger calls showEvents on the owner.
 * Subclasses set the name and description.
 */
package com.zendeno.frontend.toolbar.actions2;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.probes.ProbeContext;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Base class for actions that show events.
 */
public abstract class EventDataAction extends ToolbarAction {

    /**
     * E pressed with the platform menu shortcut modifier plus Alt, shared by every subclass.
     */
    protected static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke( KeyEvent.VK_E, ShortcutMenu.menuShortcutMask|InputEvent.ALT_DOWN_MASK );
    private static final Icon smallIcon = DialogUtil.loadIcon( "event_data_16.png" );
    private static final Icon largeIcon = DialogUtil.loadIcon( "event_data_24.png" );

    private final ProbeContext owner;

    public EventDataAction( ProbeContext owner, boolean showAccelerator ) {
        this.owner = owner;

        putValue( SMALL_ICON, smallIcon );
        putValue( "largeIcon", largeIcon );
        setToolbarText( ProbeMessages.getString( "show.events.toolbar" ));

        // Bound only when the subclass asks for it; otherwise the action has no accelerator.
        if( showAccelerator ) {
            putValue( ACCELERATOR_KEY, acceleratorKey );
        }

    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        owner.showEvents();
    }

}
