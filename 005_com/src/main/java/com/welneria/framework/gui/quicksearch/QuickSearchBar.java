/*
 * Builds the floating search popup that shows a prompt, the current search text, and a toggle that
 * reveals match-case and camel-humps checkboxes with help text. SearchController owns the bar and
 * drives it. It forwards key presses to handleKey, pushes text through setResultText, and pushes
 * color state through setResultHighlighted and setPromptHighlighted. It reads the options back
 * through isMatchCaseSelected and isCamelHumpsSelected. Toggling either checkbox calls
 * controller.refreshSearch, so the search re-runs with the new options. The constructor calls
 * controller.canSelectHighlighted, so the controller's host must already be set when the bar is
 * created.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SortIcons;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatToggleButton;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
	The quick search UI display 
*/
public class QuickSearchBar extends TransparentPanel
{
	/**
	 * Background of the popup panel, set once in the constructor.
	 */
	private static final Color backgroundColor = new LightOrDarkColor(new Color(253, 254, 226), new Color(126, 98, 0, 255));
	private static final Color normalTextColor = new LazyUiManagerColor( "Label.foreground");
	private static final Color errorTextColor = new LightOrDarkColor(Color.RED, ThemeColors.alertColor);
	/**
	 * The prompt's highlighted (blink) color reuses the error text color.
	 */
	private static final Color labelHighlightColor = errorTextColor ;
	private static final Color labelNormalColor = normalTextColor ;

	private static final KeyStroke pageDownKey = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 );
	private static final KeyStroke pageUpKey = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 );
	private static final KeyStroke matchCaseKey = KeyStroke.getKeyStroke( KeyEvent.VK_M, KeyEvent.ALT_DOWN_MASK );
	private static final KeyStroke camelHumpsKey = KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK );
	/**
	 * Computed once when the class loads, from whatever text field bindings the look and feel
	 * defines at that moment.
	 */
	private static final Collection<KeyStroke> pasteKeys = collectPasteKeys();
	private static final KeyStroke selectHighlightKey = KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK );

	/**
	 * Collects every keystroke that the text field focus map binds to "paste-from-clipboard". If
	 * the map is missing or has no bindings, it returns an empty read-only collection.
	 */
	private static Collection<KeyStroke> collectPasteKeys()
	{
		List<KeyStroke> pasteKeys = new ArrayList<>();
		InputMap inputMap = (InputMap)UIManager.get( "TextField.focusInputMap" );
		KeyStroke[] keyStrokes;

		// keys() can return null, and it covers only this map's own bindings, not those of a
		// parent map.
		if( inputMap != null && ( keyStrokes = inputMap.keys() ) != null )
		{
			for( KeyStroke keyStroke : keyStrokes )
			{
				if( keyStroke != null )
				{
					Object actionKey = inputMap.get( keyStroke );
					if( actionKey != null && actionKey.equals( "paste-from-clipboard" ) )
					{
						pasteKeys.add( keyStroke );
					}
				}
			}
		}
		return Collections.unmodifiableCollection( pasteKeys );
	}

	private static final Icon searchIcon = SortIcons.SEARCH ;


	private JLabel promptLabel ;
	private JLabel resultLabel ;
	private FlatToggleButton optionsToggle ;
	private JCheckBox matchCaseBox ;
	private JCheckBox camelHumpsBox ;

	private SearchController controller ;
	private HelpLabel helpPanel ;

	/**
	 * The toggle's listener refers to the checkboxes and help panel created further down; this
	 * works only because it runs on a click, never during construction.
	 */
	public QuickSearchBar( final SearchController theController )
	{
		controller = theController ;
		setLayout( new MigLayout( "insets 0 2 0 2, hidemode 3", "[]", "[]0" ) );

		promptLabel = SwingLafUtils.emphasize( new JLabel( Messages2.getString( "quick.search.display.label" ) + " " ));
		resultLabel = new JLabel();

		optionsToggle = new FlatToggleButton();
		optionsToggle.setIcon( searchIcon );
		optionsToggle.setButtonType( FlatButton.ButtonType.toolBarButton );
		optionsToggle.setFocusable( false );
		updateToolTip();

		// Showing the options makes the bar taller. When the popup sits above the component, the
		// bar is moved up by the growth so its bottom edge stays put. For example, a bar growing
		// from 24 to 80 pixels moves up by 56.
		optionsToggle.addActionListener( ( ActionEvent e ) -> {
			int oldHeight = getHeight() ;
			boolean selected = optionsToggle.isSelected();
			matchCaseBox.setVisible( selected );
			camelHumpsBox.setVisible( selected );
			helpPanel.setVisible( selected );
			setSize( getPreferredSize() );
			if( controller.isPopupAbove() )
			{
				setLocation( getX(), getY() - ( getHeight() - oldHeight ) );
			}
			updateToolTip() ;
		} );

		// One listener is shared by both checkboxes, so any option change re-runs the search with
		// the same text.
		ActionListener refreshListener = ( ActionEvent e ) -> {
			controller.refreshSearch() ;
		} ;

		matchCaseBox = createOptionBox( Messages2.getString( "match.case.checkbox" ), matchCaseKey, refreshListener );
		camelHumpsBox = createOptionBox( Messages2.getString( "use.camel.humps.checkbox" ), camelHumpsKey, refreshListener );
		// Camel humps starts switched on and match case starts off.
		camelHumpsBox.setSelected( true );

		// When the controller cannot select highlighted nodes, null is passed in place of the
		// selection hint.
		helpPanel = new HelpLabel( SwingUtils.toHtmlListOf(
			Messages2.getText( "quick.search.navigate", "To navigate between matches, you can use the arrow keys or <tt>F3/SHIFT-F3</tt>." ),
			Messages2.getText( "quick.search.wildcards", "You can use wildcards in your search term, for example <tt>Font*Handle</tt>." ),
			Messages2.getText( "quick.search.case.matching", "By default, quick search is case-insensitive and uses CamelHump search where <tt>CH</tt> matches <tt>CamelHump</tt>." ),
			controller.canSelectHighlighted() ? Messages2.buildHtml( "quick.search.toggle.selection", "When a node is matched, press {0} to toggle the selection." ).format( KeyBindings.toText( selectHighlightKey ) ) : null
		) );
		helpPanel.setVisible( false );

		// With hidemode 3, hidden components take no space. The collapsed bar is therefore one row
		// of prompt, result and right-pushed toggle, and the second row appears only when the
		// options show.
		add( promptLabel, "split" );
		add( resultLabel );
		add( optionsToggle, "gapleft push, wrap" );
		add( matchCaseBox, "split" );
		add( camelHumpsBox );
		add( helpPanel );

		setBorder( BorderFactory.createLineBorder( Color.BLACK ) );
		setBackground( backgroundColor );
		updateLayout();
	}

	private void updateToolTip()
	{
		optionsToggle.setToolTipText( buildToolTipText() );
	}

	/**
	 * The tooltip names the key that does the opposite action: Page Up when the options are shown,
	 * Page Down when they are hidden. SearchController.processKey handles both keys.
	 */
	private String buildToolTipText()
	{
		if( optionsToggle.isSelected() )
		{
			return Messages2.getString( "hide.options.description" ) + KeyBindings.toSuffix( pageUpKey );
		}
		return Messages2.getString( "show.options.description" ) + KeyBindings.toSuffix( pageDownKey );
	}

	/**
	 * Gives the result label the prompt's preferred size as its starting size, then lays out again
	 * and resizes the bar. The bar sits in a layered pane and must size itself.
	 */
	public void updateLayout()
	{
		Dimension promptSize = promptLabel.getPreferredSize() ;
		resultLabel.setPreferredSize( promptSize );
		invalidate();
		validate();
		setSize( getPreferredSize() );
	}

	/**
	 * Widens the result label only when the new text no longer fits. Each time, it adds the
	 * prompt's width rather than the exact overflow. For example, with a 60-pixel label and a
	 * 60-pixel prompt, text needing 75 pixels makes the label 120 wide. The label never shrinks
	 * here; updateLayout resets it.
	 */
	public void setResultText( String text )
	{
		resultLabel.setText( text ) ;
		//	check if the text width exceeds the label size?
		if( resultLabel.getUI().getPreferredSize( resultLabel ).width > resultLabel.getSize().width )
		{
			Dimension previousSize = resultLabel.getSize() ;
			previousSize.width += promptLabel.getSize().width;
			resultLabel.setPreferredSize( previousSize );
			setSize( getPreferredSize() );
		}
	}

	/**
	 * Applied later on the event thread. True gives the normal text color and false the error
	 * color, so an unmatched term shows in the error color.
	 */
	public void setResultHighlighted( boolean b )
	{
		SwingUtilities.invokeLater( () -> resultLabel.setForeground( b ? normalTextColor : errorTextColor ) );
	}

	/**
	 * Called on every blink timer tick with alternating values, and with false when blinking ends.
	 */
	public void setPromptHighlighted( boolean b )
	{
		SwingUtilities.invokeLater( () -> promptLabel.setForeground( b ? labelHighlightColor : labelNormalColor ) );
	}

	/**
	 * Uses doClick rather than setSelected so the toggle's listener still resizes and repositions
	 * the bar. It does nothing when the requested state already holds.
	 */
	public void setOptionsShown( boolean shown )
	{
		if( optionsToggle.isSelected() != shown )
		{
			optionsToggle.doClick();
		}
	}

	/**
	 * The box cannot take focus, so keyboard focus stays on the searched component. It stays
	 * hidden until the options are shown.
	 */
	private JCheckBox createOptionBox( String text, KeyStroke key, ActionListener refreshListener )
	{
		JCheckBox box = (JCheckBox) makeWrapperTransparent( new JCheckBox() );
		SwingUtils.setButtonTextWithMnemonic( text, box );
		box.setFocusable( false );
		box.setVisible( false );
		box.setToolTipText( Messages2.getString( "quick.search.press.0.to.toggle", new Object[]{ KeyBindings.toText( key ) } ) );
		box.addActionListener( refreshListener );
		return box ;
	}

	/**
	 * Called first by SearchController.processKey. It returns true when the bar consumed the key,
	 * checking match case, camel humps, select-highlighted and paste, in that order.
	 */
	public boolean handleKey( KeyEvent e )
	{
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent( e );
		if( matchCaseKey.equals( keyStroke ) )
		{
			toggleOption( matchCaseBox );
			return true ;
		}
		if( camelHumpsKey.equals( keyStroke ) )
		{
			toggleOption( camelHumpsBox );
			return true ;
		}
		if( selectHighlightKey.equals( keyStroke ) )
		{
			controller.acceptSelection();
			return true ;
		}
		// Clipboard text goes into the search term instead of the component. If the clipboard
		// holds no string, nothing is appended, but the key is still reported as handled.
		if( pasteKeys.contains( keyStroke ) )
		{
			//	special handling. paste from system clipboard into the search text
			try
			{
				String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor );
				controller.appendText( text );
			}
			catch( UnsupportedFlavorException | IOException ex )
			{
				/* ignored */
			}
			return true ;
		}
		return false;
	}

	/**
	 * Shows the options first so the change is visible. The click then fires the shared listener,
	 * which re-runs the search.
	 */
	private void toggleOption( JCheckBox checkbox )
	{
		setOptionsShown( true );
		checkbox.doClick() ;
	}

	public boolean isMatchCaseSelected()
	{
		return matchCaseBox.isSelected() ;
	}

	public boolean isCamelHumpsSelected()
	{
		return camelHumpsBox.isSelected() ;
	}
}
