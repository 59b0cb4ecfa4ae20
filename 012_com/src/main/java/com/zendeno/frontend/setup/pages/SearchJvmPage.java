package com.zendeno.frontend.setup.pages;

import com.app.ui.ButtonUtils;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.JvmSearchThread;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 Progress page used during the initial auto-detection of JVMs.
 */

public class SearchJvmPage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String pageName = SearchJvmPage.class.getName();

/*
=======================================================================
normal data fields
=======================================================================
*/


    private JLabel searchDirectoryLabel, jvmCountLabel;

    /**
     * Stops the search. It is registered with this page as its action listener in addListeners.
     */
    private JButton stopButton;

    /**
     * Stays null until setSearchListener is called. stopSearch checks for null, but the Stop
     * button handler calls it directly.
     */
    private JvmSearchThread searchListener;


/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard         parent setup wizard.
     */

    public SearchJvmPage( SetupWizard wizard )
    {
        super( wizard, pageName );
        initialize();
    }


/*
=======================================================================
public methods
=======================================================================
*/


    /**
     Set the listener that is notified of a STOP SEARCH.
     @param listener     search listener.
     */

    public void setSearchListener( JvmSearchThread listener )
    {
        searchListener = listener;
    }


    /**
     Return this page's search listener.
     @return associated search listener, or null.
     */

    public JvmSearchThread getSearchListener()
    {
        return searchListener;
    }


    /**
     Update the component that displays the currently-searched directory.
     @param searchDirectory     newly-searched directory.
     */

    public void setSearchDirectory( String searchDirectory )
    {
        // The preferred width is fixed at 2000 each time. Only the height follows the new text, so
        // long paths do not make the layout jump.
        searchDirectoryLabel.setText( searchDirectory );

        Dimension d = searchDirectoryLabel.getPreferredSize();
        d.width = 2000;
        searchDirectoryLabel.setPreferredSize( d );
    }


    /**
     Update the component that displays the number of found JVMs.
     @param jvmCount     number of found JVMs.
     */

    public void setJvmCount( int jvmCount )
    {
        jvmCountLabel.setText( String.valueOf( jvmCount ) );
    }


    /**
     Stop the search.
     */

    public void stopSearch()
    {
        // Nothing happens if no listener has been set yet.
        if ( searchListener != null )
        {
            searchListener.cancel();
        }
    }


/*
=======================================================================
interface ActionListener
=======================================================================
*/


    /**
     Something has happened.
     @param actionEvent     action event that has occurred.
     */

    public void actionPerformed( ActionEvent actionEvent )
    {
        if ( actionEvent.getSource() == stopButton )
        {
            // Both buttons are disabled so the cancel request is sent only once. reset() enables
            // them again.
            stopButton.setEnabled( false );
            cancelButton.setEnabled( false );
            searchListener.cancel();
        }
        else
        {
            super.actionPerformed( actionEvent );
        }
    }


    /**
     Reset this page to its initial state.
     */

    public void reset()
    {
        // This undoes the button state left by a stopped search and clears the count back to 0
        // before the base reset.
        stopButton.setEnabled( true );
        cancelButton.setEnabled( true );
        setJvmCount( 0 );
        super.reset();
    }


/*
=======================================================================
protected methods
=======================================================================
*/


    /**
     Return the caption of this page.
     @return one-line description of this page.
     */

    protected String getTitle()
    {
        return "Searching for Java virtual machines";
    }


    /**
     Return the number of columns in the topmost part of this page.
     @return layout column count.
     */

    protected int getColumnCount()
    {
        // The two columns are the caption and the value of each row in layoutContent.
        return 2;
    }


    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        // Starting with a single space gives the label the height of one line of text before any
        // directory is shown.
        searchDirectoryLabel = new JLabel( " " );

        Dimension d = searchDirectoryLabel.getPreferredSize();
        // This uses the same fixed 2000-pixel width as setSearchDirectory, so the label never
        // resizes between updates.
        d.width = 2000;
        searchDirectoryLabel.setPreferredSize( d );

        jvmCountLabel = new JLabel( "0" );

        stopButton = new JButton( "Stop Search" );
        stopButton.putClientProperty( "buttonEqualize",
                                      Boolean.FALSE );
    }


    /**
     Add all relevant dialog listeners.
     */

    protected void addListeners()
    {
        super.addListeners();

        stopButton.addActionListener( this );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        addMessage( getSearchMessage(), constraints );

        // Each two-column row needs one cell per component. The width is set back to 2 afterwards
        // so later content spans both columns again.
        constraints.gridwidth = 1;

        addRow( new JLabel( "Searching directory:" ), 
                searchDirectoryLabel, constraints );
        addRow( new JLabel( "JVMs found:" ), jvmCountLabel, constraints );

        constraints.gridwidth = 2;
    }


    /**
     Create a box with the stop and cancel buttons.
     @return a box with two buttons.
     */

    protected Box createButtonRow()
    {
        // Stop and Cancel sit in one box with a 5-pixel gap between them.
        return ButtonUtils.horizontalBox( 
                                new Component[] { stopButton,
                                                  Box.createHorizontalStrut( 5 ),
                                                  cancelButton },
                                1 );
    }


    /**
     Return the text for the main search message.
     @return main search message text.
     */

    protected String getSearchMessage()
    {
        return "The search for installed JVMs is in progress. " +
               "You can stop the search at any time and configure " +
               "your JVMs manually in the next step." +
               "\n\n";
    }

}
