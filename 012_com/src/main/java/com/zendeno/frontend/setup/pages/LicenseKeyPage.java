package com.zendeno.frontend.setup.pages;

import com.welneria.framework.gui.ActionButton;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.actions2.ZendeNoWebAction;
import com.zendeno.frontend.license.LicenseErrorHandler;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

/**
 * Page that asks for a license or evaluation key. The user can only move past it once the key
 * verifies.
 */
public class LicenseKeyPage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = LicenseKeyPage.class.getName();

/*
=======================================================================
normal data fields
=======================================================================
*/


    private LicenseErrorHandler licensePanel;

/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard         parent setup wizard.
     */

    public LicenseKeyPage( SetupWizard wizard )
    {
        super( wizard, pageName );
        initialize();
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
        // Only Next is blocked by a failed verification. Back, Cancel and every other source go
        // straight to the base handler.
        if ((actionEvent.getSource() == nextButton) &&
            ( ! licensePanel.verifyLicense() )                 )
        {
            return;
        }

        super.actionPerformed( actionEvent );
    }



/*
=======================================================================
public methods
=======================================================================
*/


    /**
     Save the entered license key.
     */

    public void saveSettings()
    {
        // The key is handed to the license panel, which stores it.
        licensePanel.saveLicense();
    }

    public void reset()
    {
		// The base reset runs first. After it, the panel reloads the currently stored license.
		super.reset();
		licensePanel.refreshLicense();    	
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
        return "Enter license key";
    }

    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        licensePanel = new LicenseErrorHandler( getWizard() );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
	    addMessage( "In order to run ZendeNo, a valid license key " +
                    "or an evaluation key is required. If you don't have a " +
                    "key, please visit our website at",
                    constraints );

		// The link button is centred at its natural size instead of being stretched across the
		// row.
		constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 1;

	    add(new ActionButton( "www.vendor.example",
                              new ZendeNoWebAction( FrontendApplication.
                                                        trialUrl ) ),
	        constraints );

        // This moves down one grid row so the next message appears below the link button.
        constraints.gridy++;

	    addMessage( "to get a free evaluation key immediately or to purchase " +
                    "a license. Discounted upgrades from previous versions " +
                    "are available." +
                    "\n",
                    constraints );

        // The license panel fills its cell but gets no extra vertical space.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 0;
	    add( licensePanel, constraints );
        constraints.gridy++;
    }


    /**
     Determine whether the next button should be enabled.
     @return true if the next button should be enabled.
     */

    protected boolean isNextEnabled()
    {
        // Next is always clickable. The key is checked when Next is pressed, in actionPerformed.
        return true;
    }

}
