package com.zendeno.frontend.setup.pages;

import com.zendeno.frontend.settings2.IdeIntegrationPanel;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;

/**
 Page in the ZendeNo setup wizard that is responsible for IDE integration.
 */

public class IdeIntegrationPage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = IdeIntegrationPage.class.getName();


/*
=======================================================================
normal data fields
=======================================================================
*/


    private IdeIntegrationPanel integrationPanel;

/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard     parent ZendeNo setup wizard.
     */

    public IdeIntegrationPage( SetupWizard wizard )
    {
        // The superclass is set up first; initialize() then builds the components and lays them
        // out.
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
        return "IDE Integration";
    }

    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        // The panel gets the wizard so it has a parent component for any dialogs it opens.
        integrationPanel = new IdeIntegrationPanel( getWizard() );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        addMessage( "In addition to the standalone installation, ZendeNo " +
                    "can be integrated into several IDEs.\n",
                    constraints );

        constraints.weightx = 1;
        // The integration panel stretches across the page width but keeps its natural height.
        constraints.fill = GridBagConstraints.HORIZONTAL;

        add( integrationPanel, constraints );
        // This advances the row so anything added later appears below the panel.
        constraints.gridy++;
    }

    /**
     Determine whether the next button should be enabled.
     @return true if the next button should be enabled.
     */

    protected boolean isNextEnabled()
    {
        // Next is always available; IDE integration can be skipped entirely.
        return true;
    }


}
