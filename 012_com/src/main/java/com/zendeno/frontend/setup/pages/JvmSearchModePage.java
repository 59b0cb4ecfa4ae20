package com.zendeno.frontend.setup.pages;

import com.app.core.PlatformInfo;
import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.JvmSearchType;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JRadioButton;

/**
 Page that asks for the JVM search mode. 
 */

public class JvmSearchModePage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = JvmSearchModePage.class.getName();



/*
=======================================================================
normal data fields
=======================================================================
*/


    private EnumRadioGroup<JvmSearchType> modeSelector;

/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard     parent ZendeNo setup wizard.
     */

    public JvmSearchModePage( SetupWizard wizard )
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
     Return the search mode that is selected.
     @return selected search mode.
     */

    public JvmSearchType getSelectedMode()
    {
        // Returns whatever radio button is selected. Under Aqua the local-drives option is hidden,
        // so it cannot be chosen by clicking.
        return modeSelector.getSelectedValue();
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
        return "Choose JVM search mode";
    }


    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        // One radio button is created for each JvmSearchType value, in enum order.
        modeSelector = new EnumRadioGroup<JvmSearchType>(  JvmSearchType.values() );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        // The trailing blank lines add space between the text and the radio buttons.
        addMessage( "Please choose how you would like ZendeNo to search " +
                    "for installed JREs and JDKs. 'Common locations' is fast " +
                    "and will find all relevant JVMs in most cases. " +
                    "You can also skip the automatic search and configure " +
                    "JVMs manually in the next step.\n\n\n\n",
                     constraints );

        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;

	    // The buttons are stacked vertically in one box, centred at their natural size.
	    Box box = Box.createVerticalBox();
        modeSelector.addButtonsTo( box );
	    add( box, constraints );
        constraints.gridy++;
        
        // This must run after the buttons exist and have been added, because it hides one of them.
        updateModes( modeSelector );        
    }

    
    /**
     Hide the local hard drive search mode on platforms where it is not offered.
     @param  selector     search mode selector.
     */
    protected void updateModes( EnumRadioGroup<JvmSearchType> selector )
    {
        // The local hard drive search is not offered under the Aqua look and feel.
        if ( PlatformInfo.isAquaLookAndFeel() )
        {
            JRadioButton button = 
     	          selector.getButton( JvmSearchType.LOCAL_HARD_DRIVES );
            
            button.setVisible( false );
        }        
    }


    /**
     Determine whether the next button should be enabled.
     @return true if the next button should be enabled.
     */

    protected boolean isNextEnabled()
    {
        return true;
    }

}
