/*
 * Runs a type-to-search session over one component, guarded by the active flag that most methods
 * check first. The first printable character typed starts a session. That places the bar in the
 * root pane's popup layer, above or below the component. Each edit builds a SearchContext from the
 * text and the bar's options and asks the host for a match. The host is told when a session starts
 * and ends. Between startBlinking and endSearch, a timer blinks the prompt. closeSearch removes
 * the bar and the focus listener.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.ComponentHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SearchController implements ActionListener
{
	private QuickSearchKeyListener keyListener ;
	private FocusLostHandler focusHandler ;

	private QuickSearchBar bar ;
	private JRootPane rootPane ;
	private JComponent component ;
	/**
	 * Current search term; cleared at every session start.
	 */
	private StringBuffer searchText ;
	/**
	 * Next and previous only run after a search that matched.
	 */
	private boolean lastMatched ;
	private boolean blinkActive = false ;
	private Timer blinkTimer ;
	private boolean blinkState ;
	private boolean popupAbove ;

	private Lifecycle host ;

	private boolean active = false ;


	public SearchController( Lifecycle _host )
	{
		host = _host ;
		keyListener = new QuickSearchKeyListener( this );
		focusHandler = new FocusLostHandler( this )  ;
		bar = new QuickSearchBar( this );
		ComponentHelper.registerComponent( bar );
		searchText = new StringBuffer() ;
		// Fires every 300 ms with this object as the listener; actionPerformed ignores other
		// sources.
		blinkTimer = new Timer(300, this) ;
	}

	/**
	 * Ticks flip the prompt highlight only while blinking is active, so stray ticks do nothing.
	 */
	public synchronized void actionPerformed( ActionEvent e )
	{
		if( e.getSource() == blinkTimer && blinkActive )
		{
			blinkState = !blinkState ;
			bar.setPromptHighlighted( blinkState );
		}
	}

	public QuickSearchKeyListener getKeyListener()
	{
		return keyListener ;
	}

	/**
	 * Returns null when no session is active, which makes performSearch return early.
	 */
	public SearchContext getSearchState()
	{
		if( !active )
		{
			return null ;
		}
		return new SearchContext( searchText.toString(), bar.isMatchCaseSelected(), bar.isCamelHumpsSelected() );
	}


	public boolean isActive()
	{
		return active ;
	}

	public synchronized void startBlinking()
	{
		if( !active )
		{
			return ;
		}
		blinkActive = true ;
		blinkTimer.start();
	}

	/**
	 * Records the match result and stops the blink, leaving the prompt unhighlighted.
	 */
	public synchronized void endSearch( boolean matched )
	{
		if( !active )
		{
			return ;
		}
		lastMatched = matched ;
		bar.setResultHighlighted( matched ) ;
		blinkActive = false ;
		blinkTimer.stop();
		bar.setPromptHighlighted( false ) ;
	}

	/**
	 * When no session is active, whitespace and keys bound elsewhere do not start one. While a
	 * session is active, the typed event is consumed. Whitespace is not appended while the term is
	 * empty, so typing space then "a" yields "a".
	 */
	public void appendTypedChar( KeyEvent e )
	{
		char keyChar = e.getKeyChar();
		boolean spacePressed = Character.isWhitespace( keyChar );
		if( !active )
		{
			if( spacePressed || isSearchShortcut( e ) )
			{
				return ;
			}
			startSearch( e );
		}
		else
		{
			e.consume();
		}
		if( spacePressed && searchText.length() == 0 )
		{
			return ;
		}

		searchText.append( keyChar ) ;

		performSearch( SearchMode.QUICKSEARCH_NORMAL );
	}

	public void appendText( String text )
	{
		searchText.append( text ) ;

		performSearch( SearchMode.QUICKSEARCH_NORMAL );
	}

	/**
	 * Drops the last character and searches again; it does nothing on an empty term.
	 */
	private void backspace()
	{
		if( !active || searchText.length() == 0 )
		{
			return ;
		}
		searchText.setLength( searchText.length() - 1 ) ;

		performSearch( SearchMode.QUICKSEARCH_NORMAL );
	}

	/**
	 * After a failed search, stepping does nothing until a later search matches again.
	 */
	private void findNext()
	{
		if( !active )
		{
			return ;
		}
		if( lastMatched )
		{
			performSearch( SearchMode.QUICKSEARCH_NEXT );
		}
	}

	private void findPrevious()
	{
		if( !active )
		{
			return ;
		}
		if( lastMatched )
		{
			performSearch( SearchMode.QUICKSEARCH_PREVIOUS );
		}
	}

	public void clearMatchState()
	{
		lastMatched = false ;
		bar.setResultHighlighted( false );
	}

	/**
	 * Re-runs the current term, for example after the bar's options change.
	 */
	public void refreshSearch()
	{
		if( !active )
		{
			return;
		}
		performSearch( SearchMode.QUICKSEARCH_NORMAL );
	}

	/**
	 * The event source must be a JComponent.
	 */
	public synchronized void startSearch( KeyEvent e )
	{
		if( active )
		{
			return;
		}
		beginSearch( (JComponent) e.getSource() );
	}

	/**
	 * Resets the session state before placement. updateLayout must run before the bar's height is
	 * read below.
	 */
	public synchronized void beginSearch( final JComponent comp )
	{
		active = true ;

		if( !comp.hasFocus() )
		{
			comp.requestFocus();
		}

		bar.setResultText( "" ) ;
		bar.updateLayout() ;
		bar.setResultHighlighted( false ) ;
		lastMatched = false ;
		bar.setPromptHighlighted( false ) ;
		blinkState = false ;
		searchText.setLength( 0 );

		component = comp ;
		rootPane = (JRootPane) SwingUtilities.getAncestorOfClass( JRootPane.class, component ) ;
		//	where is the tree component located in the rootpane?
		Point location = new Point();
		// Sums the offsets up to the root pane. Reaching a viewport discards the offsets inside
		// it, so the position is that of the visible area, not of the scrolled content.
		Component iter = component ;
		while( iter != rootPane )
		{
			if( iter instanceof JViewport )
			{
				location.y = 0 ;
				location.x = 0 ;
			}
			location.x += iter.getX() ;
			location.y += iter.getY() ;
			iter = iter.getParent() ;
		}

		// For example, with the component at y=100 and a 30-pixel bar, 100 - 32 = 68 > 0, so the
		// bar goes above at y=68. At y=20 it goes below instead.
		int popupHeight = bar.getHeight() + 2 ;
		//	is there space above the tree?
		popupAbove = location.y - popupHeight > 0 ;
		if( popupAbove )
		{
			location.y -= popupHeight ;
		}
		else
		{
			//	place below the enclosing scroll pane, or below the component if there is none
			JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass( JScrollPane.class, component );
			location.y += (scrollPane != null ?  scrollPane.getHeight() : component.getHeight() ) + 2 ;
		}

		// The popup layer keeps the bar above ordinary content.
		rootPane.getLayeredPane().add( bar, JLayeredPane.POPUP_LAYER );
		bar.setLocation( location );

		component.addFocusListener( focusHandler );

		// The host is notified only after the bar is placed.
		host.quickSearchStarted();
	}

	public boolean isPopupAbove()
	{
		return popupAbove ;
	}

	public void acceptSelection()
	{
		if( canSelectHighlighted() )
		{
			host.selectHighlighted();
		}
	}

	public boolean canSelectHighlighted()
	{
		return host.isSelectHighlightedSupported();
	}

	/**
	 * Clears the flags, notifies the host, then removes the focus listener and the bar.
	 */
	public void closeSearch()
	{
		if( !active )
		{
			return ;
		}
		active = false ;
		blinkActive = false ;
		host.quickSearchEnded();

		component.removeFocusListener( focusHandler );

		Rectangle bounds = bar.getBounds();
		JLayeredPane layeredPane = rootPane.getLayeredPane();
		layeredPane.remove( bar );
		// The area the bar covered is repainted explicitly so no trace of it stays on screen.
		layeredPane.repaint( bounds );
	}

	private void setOptionsShown( boolean shown )
	{
		if( !active )
		{
			return ;
		}
		bar.setOptionsShown( shown ) ;
	}

	/**
	 * Shows the term, then asks the host. While blinking, the result is not applied; endSearch
	 * applies it later.
	 */
	private synchronized void performSearch( SearchMode searchType )
	{
		SearchContext state = getSearchState() ;
		if( state == null )
		{
			return ;
		}
		bar.setResultText( state.getSearchText() ) ;
		boolean matches = host.findMatch( state, searchType );
		if( !blinkActive )
		{
			lastMatched = matches ;
			bar.setResultHighlighted( lastMatched ) ;
		}
	}

	/**
	 * Only key presses arrive here; typed characters arrive through appendTypedChar. The bar's own
	 * keys win first. A key bound elsewhere closes the search and returns false so its normal
	 * binding still runs. Every other key reports handled.
	 */
	public boolean processKey( KeyEvent e )
	{
		//	is the key reserved for the search bar?
		if( bar.handleKey( e ) )
		{
			return true ;
		}

		boolean handled = true;
		int keyCode = e.getKeyCode() ;
		switch( keyCode )
		{
			case KeyEvent.VK_ESCAPE :
				closeSearch();
				break ;
			case KeyEvent.VK_PAGE_DOWN :
				setOptionsShown( true );
				break ;
			case KeyEvent.VK_PAGE_UP :
				setOptionsShown( false );
				break ;
			case KeyEvent.VK_BACK_SPACE :
				backspace();
				break ;
			case KeyEvent.VK_DOWN :
				findNext() ;
				break ;
			case KeyEvent.VK_UP :
				findPrevious() ;
				break ;
			case KeyEvent.VK_F3 :
				if( e.isAltDown() )
				{
					// startSearch returns at once when a session is already active.
					startSearch( e );
					break;
				}
				if( e.isShiftDown() )
				{
					findPrevious();
				}
				else
				{
					findNext() ;
				}
				break ;
			default :
				if( isSearchShortcut( e ) )
				{
					closeSearch();
					handled = false ;
					break ;
				}
				handled = true ;
		}
		return handled ;
	}

	/**
	 * Checks, in order, the source's focused bindings, the host component's focused bindings,
	 * ancestor and window bindings, then menu accelerators.
	 */
	public boolean isSearchShortcut( KeyEvent e )
	{
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent( e );
		JComponent comp = host.getQuickSearchComponent();
		if( e.getSource() instanceof JComponent && hasEnabledBinding( (JComponent) e.getSource(), keyStroke, JComponent.WHEN_FOCUSED ) )
		{
			return true;
		}
		//	check the bindings of the quick search component
		if( hasEnabledBinding( comp, keyStroke, JComponent.WHEN_FOCUSED ) )
		{
			return true ;
		}
		if( hasBindingInHierarchy( comp, keyStroke ) )
		{
			return true ;
		}
		//	now the menu bar
		// see if any menu item set up that as a hot key
		RootPaneContainer root = (RootPaneContainer) SwingUtilities.getAncestorOfClass( RootPaneContainer.class, comp );
		if( root != null && hasMenuBinding( (MenuElement) root.getRootPane().getJMenuBar(), keyStroke ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Walks up the parents, stopping at the window. It checks both the ancestor and the in-window
	 * maps of each JComponent.
	 */
	private boolean hasBindingInHierarchy( JComponent theComp, KeyStroke theKeyStroke )
	{
		Container iter = theComp ;
		while( iter != null )
		{
			if( iter instanceof Window )
			{
				break;
			}
			if( iter instanceof JComponent && ( hasEnabledBinding( (JComponent) iter, theKeyStroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ) || hasEnabledBinding( (JComponent) iter, theKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW ) ) )
			{
				return true ;
			}
			iter = iter.getParent() ;
		}
		return false;
	}

	/**
	 * Typing keys never count. A stroke counts only when it is bound and its action is enabled.
	 */
	private boolean hasEnabledBinding( JComponent comp, KeyStroke keyStroke, int conditionType )
	{
		if( isTypingKey( keyStroke ) )
		{
			return false;
		}
		InputMap inputMap = comp.getInputMap( conditionType );
		ActionMap actionMap = comp.getActionMap();
		Object actionKey = inputMap.get( keyStroke );
		Action action = actionKey != null ? actionMap.get( actionKey ) : null;

		return actionKey != null && action.isEnabled() ;
	}

	/**
	 * A key counts as typing when its key text is one character long, when it carries a key
	 * character, or when it is space. For example, VK_A ("A") is typing and VK_F5 ("F5") is not.
	 */
	private boolean isTypingKey( KeyStroke keyStroke )
	{
		int keyCode = keyStroke.getKeyCode() ;
		if( KeyEvent.getKeyText( keyCode ).length() == 1
				|| keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED )
		{
			return true ;
		}
		boolean typingKey = false ;
		switch(keyCode)
		{
			case KeyEvent.VK_SPACE :
				typingKey = true ;
				break ;
			default :
				break ;
		}
		return typingKey ;
	}

	/**
	 * Searches depth-first. Invisible elements are skipped except popup menus, which are hidden
	 * while closed. Disabled elements are skipped with their children.
	 */
	private boolean hasMenuBinding( MenuElement element, KeyStroke keyStroke )
	{
		if( element == null )
		{
			return false ;
		}
		JComponent comp = (JComponent) element.getComponent();
		if( ( comp.isVisible() || comp instanceof JPopupMenu ) && comp.isEnabled() )
		{
			if( hasEnabledBinding( comp, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW ) )
			{
				return true;
			}

			MenuElement[] subElements = element.getSubElements();
			for( MenuElement el : subElements )
			{
				if( hasMenuBinding( el, keyStroke ) )
				{
					return true;
				}
			}
		}
		return false;
	}

}
