package com.welneria.framework.gui.quicksearch;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
	Listener for key events that trigger a quick search
*/
public class QuickSearchKeyListener implements KeyListener
{
	/** The modifier mask that skips the key event. This allows all Alt, Ctrl and Meta key bindings. */
	private static final int MODIFIER_MASK = InputEvent.ALT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK + InputEvent.META_DOWN_MASK ;

	private long lastPressTime;

	private SearchController controller ;

	public QuickSearchKeyListener( SearchController theController )
	{
		controller = theController ;
	}

	public void keyPressed( KeyEvent e )
	{
		if( controller.isSearchShortcut( e ) )
		{
			// Remember when a search shortcut was pressed, so that keyTyped can drop the character
			// the same key also produces.
			lastPressTime = System.currentTimeMillis() ;
		}

		// While a session is active, every pressed key goes to the controller first, and the event
		// is consumed only if the controller handled it.
		if( controller.isActive() )
		{
			if( controller.processKey( e ) )
			{
				e.consume();
			}
			return ;
		}
	}

	public void keyReleased( KeyEvent e )
	{
		//	do nothing
	}

	public void keyTyped( KeyEvent e )
	{
		int modifiers = e.getModifiersEx();
		long time = System.currentTimeMillis() ;
		long lastPressDelta = time - lastPressTime ;

		// Alt, Ctrl and Meta combinations are left to their key bindings and never start or extend
		// a search.
		if( ( modifiers & MODIFIER_MASK ) != 0 )
		{
			return ;
		}

		//	ignore keys typed shortly after a search shortcut was pressed
		if( lastPressDelta < 300 )
		{
			return ;
		}
		char keyChar = e.getKeyChar() ;
		// Control characters never become search text; backspace and escape are handled through
		// keyPressed instead.
		if(Character.isISOControl(keyChar)) return;
		controller.appendTypedChar( e );
	}
}
