package com.zendeno.frontend.setup.pages;

import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;

/**
 Welcome page of the ZendeNo setup wizard.
 */

public class WelcomePage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = WelcomePage.class.getName();

    /**
     * The previous version number is inserted between this prefix and the suffix.
     */
    private final static String     upgradeMessagePrefix = "You are about to upgrade ZendeNo from version ";
    /**
     * The target version is fixed in this text, so it has to be changed by hand for each release.
     */
    private final static String     upgradeMessageSuffix = " to version 5.0.1.";

/*
=======================================================================
normal data fields
=======================================================================
*/

    private boolean      upgrading;
/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard          parent ZendeNo setup wizard.
     @param  upgrading       true if ZendeNo is being upgraded from a
                             previous version.
     */

    public WelcomePage( SetupWizard wizard, boolean upgrading )
    {
        super( wizard, pageName );
		// The flag is assigned before initialize(), which builds the page, because layoutContent
		// reads it to decide on the upgrade line.
		this.upgrading = upgrading;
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
		return "Welcome to ZendeNo!";
    }


    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();
        // This is the first page, so there is nothing to go back to.
        backButton.setVisible( false );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        if ( upgrading )
        {
            // Shown only when upgrading. For example, with previous version "4.3" it reads
            // "...from version 4.3 to version 5.0.1."
            addMessage( upgradeMessagePrefix + 
                        AppServices.getInstance().getPreviousVersion() + 
                        upgradeMessageSuffix + "\n",
                        constraints );
        }

		addMessage(       "This setup wizard collects all pieces of " +
                          "information which are necessary to create and " +
                          "run new profiling sessions." +
                          "\n\n" +
                          "You can modify all settings and repeat " +
                          "IDE integrations at any later time in the " +
                          "\"General settings\" dialog." +
                          "\n\n",
                          constraints );
    }

}
