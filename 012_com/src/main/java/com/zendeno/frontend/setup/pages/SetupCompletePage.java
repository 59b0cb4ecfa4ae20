package com.zendeno.frontend.setup.pages;

import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.Box;

/**
 Page that gives information about the completion of the setup.
 */

public class SetupCompletePage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = SetupCompletePage.class.getName();


/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard     parent setup wizard.
     */

    public SetupCompletePage( SetupWizard wizard )
    {
        // initialize() runs only after the superclass constructor has set up the wizard and page
        // name, so the components it builds can see both.
        super( wizard, pageName );
        initialize();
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
        return "Setup is completed";
    }


    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        // The setup has finished at this point, so only Finish stays enabled: the user cannot step
        // back, move on or cancel.
        nextButton.setEnabled( false );
        backButton.setEnabled( false );
        finishButton.setEnabled( true );
        cancelButton.setEnabled( false );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        addMessage( "Setup has been completed successfully." +
                    "\n\n" +
                    "To get an overview of the capabilities of ZendeNo, " +
                    "we recommend to run the demo sessions available in " +
                    "the \"Start center\" dialog which will appear right " +
                    "after closing the setup wizard." +
                    "\n\n" +
                    "The ZendeNo development team wishes you a pleasant " + 
                    "profiling experience.",
                    constraints );
    }


    /**
     Return the dialog buttons.
     @return an array of dialog buttons.
     */

    protected Component[] getButtons()
    {
        // This button row replaces the default one. It lists the back and next buttons with a
        // fixed 5-pixel gap between them.
        return new Component[] { backButton,
                                 Box.createHorizontalStrut( 5 ), nextButton };
    }

}
