package com.zendeno.frontend.setup.pages;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.common.util.ui.NameFileFilter;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 Page that allows the user to import an old config file.
 */

public class ImportSettingsPage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = ImportSettingsPage.class.getName();


/*
=======================================================================
normal data fields
=======================================================================
*/

    private JRadioButton              noRadio, yesRadio;

    /**
     * Makes the two choices exclusive. "No" is selected at start.
     */
    private ButtonGroup               group;

    /**
     * Holds the config file path. It is editable only while "Yes" is selected.
     */
    private JTextField                pathField;

    private JButton                   browseButton;

/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Constructs the page for the given setup wizard.
     @param  wizard     parent ZendeNo setup wizard.
     */

    public ImportSettingsPage( SetupWizard wizard )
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
        Object source = actionEvent.getSource();
        // Clicking either radio button only refreshes which controls are enabled.
        if ( (source == noRadio) || (source == yesRadio) )
        {
            updateEnabledState();
        }
        else if ( source == browseButton )
        {
            browseConfigFile();
        }
        else if ( source == nextButton )
        {
            // Next moves on when "No" is selected or when the import succeeds. A failed import
            // keeps the user on this page.
            if ( noRadio.isSelected() ||
                 importSettings()    )
            {
                super.actionPerformed( actionEvent );
            }
        }
        else
        {
            super.actionPerformed( actionEvent );
        }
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
        return "Import settings";
    }


    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        noRadio = new JRadioButton( "No", true );
        yesRadio = new JRadioButton( "Yes, import settings from:" );

        group = new ButtonGroup();
        group.add( noRadio );
        group.add( yesRadio );

        pathField = new JTextField();
        browseButton = ButtonUtils.createEllipsisButton();

        // Matches the initial selection of "No", so the path field and browse button start out
        // disabled.
        updateEnabledState();
    }


    /**
     Register all relevant listeners.
     */

    protected void addListeners()
    {
        super.addListeners();

        noRadio.addActionListener( this );
        yesRadio.addActionListener( this );

        browseButton.addActionListener( this );
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        addMessage( "Do you want to import settings from an older version of " +
                    "ZendeNo?",
                    constraints );

        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        ++constraints.gridy;

        // The radio buttons are indented 20 pixels. The insets are changed on the shared
        // constraints, so later rows inherit them.
        constraints.insets.left += 20;
        add( noRadio, constraints );

        ++constraints.gridy;

        // The top gap is removed so the "Yes" button sits directly under "No".
        constraints.insets.top = 0;
        add( yesRadio, constraints );

        ++constraints.gridy;

        // The path row is indented another 15 pixels, 35 in total, so it lines up under the "Yes"
        // label.
        constraints.insets.left += 15;
        add( buildFieldRow( pathField, browseButton ), constraints );

        ++constraints.gridy;
    }


    /**
     Determine whether the next button should be enabled.
     @return true if the next button should be enabled.
     */

    protected boolean isNextEnabled()
    {
        return true;
    }


    /**
     Update the enabled state of all components which are affected by a user
     action.
     */

    private void updateEnabledState()
    {
        boolean enabled = yesRadio.isSelected();
        pathField.setEnabled( enabled );
        browseButton.setEnabled( enabled );
    }


    /**
     Browse a config file to import. Update the text field.
     */

    private void browseConfigFile()
    {
        JFileChooser fileChooser = new AppFileChooser( System.getProperty( "user.home" ) );

        // Although this is a AppFileChooser, only files can be picked, and the filter narrows
        // them to files named config.xml.
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        fileChooser.setDialogTitle( "Choose configuration file config.xml" );

        FileFilter filter = new NameFileFilter(
            new String [] { "config.xml" }, "ZendeNo config files" );
        fileChooser.setFileFilter( filter );
        // Hidden files and folders are shown too, so a config file inside them can be reached.
        fileChooser.setFileHidingEnabled( false );

        if ( fileChooser.showOpenDialog( getOwner() ) ==
             JFileChooser.APPROVE_OPTION )
        {
            // Choosing a file only fills in the field. The import itself happens when Next is
            // pressed.
            String path = fileChooser.getSelectedFile().getPath();

            pathField.setText( path );
        }
    }


    /**
     Import the settings from the selected config file and store them in all
     wizard pages.
     @return true if the import could be performed successfully, false if not.
     */

    private boolean importSettings()
    {
        // Surrounding whitespace is trimmed, so a path made only of spaces counts as empty.
        String filePath = pathField.getText().trim();

        if ( filePath.length() == 0 )
        {
            FrontendUtil.showMessage(
                getOwner(), "Please select a config file.", JOptionPane.WARNING_MESSAGE );
            return false;
        }
        else
        {
            try
            {
                // Any exception here is reported as an invalid file, and the page is not left.
                AppServices.importConfig( new File( filePath ) );
            }
            catch ( Exception ex )
            {
                FrontendUtil.showMessage( getOwner(), "The import was not " +
                              "successful. The selected config file \nseems " +
                              "to be invalid.",
                              JOptionPane.ERROR_MESSAGE );
                return false;
            }

            // Has the import been successful? => store its settings.
            getWizard().saveAllPages();

            // By this point the imported settings have been pushed into every wizard page through
            // saveAllPages.
            return true;
        }
    }
}
