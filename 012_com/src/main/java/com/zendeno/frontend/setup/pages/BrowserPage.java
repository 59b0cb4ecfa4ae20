package com.zendeno.frontend.setup.pages;

import com.zendeno.frontend.settings2.BrowserConfigPanel;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;

/**
 Page that allows the user to modify the web browser.
 */

public class BrowserPage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = BrowserPage.class.getName();


/*
=======================================================================
normal data fields
=======================================================================
*/


    private BrowserConfigPanel browserPanel;

/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard     parent setup wizard.
     */

    public BrowserPage( SetupWizard wizard )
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
     Save the browser preferences.
     */

    public void saveSettings()
    {
        // Saving and the initial load in createComponents both go through applySettings on the
        // same panel.
        browserPanel.applySettings();
    }


    /**
     Save the browsers.
     */

    public void saveBrowsers()
    {
        // Saving the browser list is separate from saveSettings and has to be called on its own.
        browserPanel.saveBrowsers();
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
        return "Configure web browser";
    }

    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        browserPanel = new BrowserConfigPanel();	
        // The panel is filled from the current settings as soon as it exists, before the page is
        // laid out.
        browserPanel.applySettings();

    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        addMessage( "Please configure your web browser.\n", constraints );

        // The panel stretches across the page width but keeps its natural height.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        add( browserPanel, constraints );
        // This advances the row so anything added later appears below the panel.
        constraints.gridy++;
    }


    /**
     Determine whether the next button should be enabled.
     @return true if the next button should be enabled.
     */

    protected boolean isNextEnabled()
    {
        // Next is always available. Any browser configuration, including the one loaded at start,
        // is accepted.
        return true;
    }

}
