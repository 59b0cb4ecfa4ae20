/*
 * Builds a wizard page with two radio buttons that decide whether the application waits for the
 * GUI to connect at startup. The choice is written to the wizard config under WAIT_FOR_CONNECTION
 * only when Next is pressed. isImmediateStartup() reads the radio buttons directly and does not
 * use the stored value. applicationType is placed into the wording of the descriptions.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Ask whether the application startup should block until the GUI has connected.
 */
public class StartupModePage extends IntegrationItem
{
    private static final String  className    = StartupModePage.class.getName();

    private JRadioButton waitRadio;
    private JRadioButton startImmediatelyRadio;

    /**
     * The group makes the two buttons mutually exclusive, so exactly one of them is ever selected.
     */
    private ButtonGroup startupModeGroup;

    private static final String waitPrefix = "Please choose whether you would like your ";
    private static final String waitSuffix = " to wait for a connection from the ZendeNo GUI"+
                                             " frontend before starting up:";

    /**
     * Inserted into two description texts, so it must be set before layout happens.
     */
    private String applicationType;

    public StartupModePage(WizardDialog dialog, String applicationType)
    {
        super(dialog, className);
        // Assigned before initPage(). If layout runs during that call, it already has the text it
        // needs.
        this.applicationType = applicationType;

        initPage();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Saves the choice before the superclass handles Next, so the config is up to date when
        // the wizard moves on. Other buttons leave the config untouched.
        if (e.getSource() == nextButton) {
            getConfig().setBoolean(ConfigSettings.WAIT_FOR_CONNECTION,
                                            waitRadio.isSelected());
        }

        super.actionPerformed(e);
    }

    public String getStepName()
    {
        return "Choose startup mode";
    }

    protected String getPageTitle()
    {
        return "Choose whether to wait for the ZendeNo GUI";
    }

    /**
     * Returns the inverse of the value saved on Next, but it reflects the current radio state even
     * if Next has not been pressed.
     */
    public boolean isImmediateStartup()
    {
        return startImmediatelyRadio.isSelected();
    }

    protected void createComponents()
    {
        super.createComponents();

        // Waiting is the default. Unless the user changes it, Next stores true.
        waitRadio = new JRadioButton("Wait for a connection from the ZendeNo GUI", true);
        startImmediatelyRadio = new JRadioButton("Don\'t wait, startup immediately");

        startupModeGroup = new ButtonGroup();
        startupModeGroup.add(waitRadio);
        startupModeGroup.add(startImmediatelyRadio);

    }

    /**
     * Each radio button is followed by an indented explanation. The shared insets object is
     * changed in place, so every += indent has a matching -= to keep later rows aligned. The
     * method ends with insets.top set to 10 for whatever comes next.
     */
    protected void layoutComponents(GridBagConstraints c)
    {
        addDescription(waitPrefix+applicationType+waitSuffix, c);

        c.gridx = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 15;
        c.fill = GridBagConstraints.NONE;
        add(waitRadio, c);

        c.gridy++;
        c.insets.top = 0;
        c.insets.left += indent;
        addDescription("For profiling in a development environment, it is recommended to wait for a connection, "+
          "since it is easier to modify profiling settings that way.", c);

        c.insets.left -= indent;
        c.insets.top = 5;
        add(startImmediatelyRadio, c);

        c.gridy++;
        c.insets.top = 0;
        c.insets.left += indent;
        addDescription("If you choose not to wait, you have to adjust profiling settings in the created"+
          " session before starting your "+applicationType+". The VM parameters"+
          " will depend on the location of the ZendeNo config file.\n\nThe config file"+
          " has to be synchronized to the remote computer as explained in the next step.", c);
        c.insets.left -= indent;
        c.insets.top = 10;
    }
}
