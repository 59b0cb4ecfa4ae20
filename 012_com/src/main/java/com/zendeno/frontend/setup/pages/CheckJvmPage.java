package com.zendeno.frontend.setup.pages;

import com.welneria.framework.platform.StringUtils;
import com.app.ui.BaseDialog;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.settings2.GeneralSettingsPanel;
import com.zendeno.frontend.config.settings.JVMConf;
import com.zendeno.frontend.config.settings.jvm.JvmListPanel;
import com.zendeno.frontend.setup.AbstractWizardPage;
import com.zendeno.frontend.setup.SetupWizard;

import java.awt.GridBagConstraints;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 Page in the setup wizard that displays the found JVMs after the automatic
 search.
 */

public class CheckJvmPage extends AbstractWizardPage
{

/*
=======================================================================
final data fields
=======================================================================
*/


    /**
     Name of this page.
     */

    private final static String     pageName = CheckJvmPage.class.getName();
/*
=======================================================================
normal data fields
=======================================================================
*/


    private CheckJvmPanel				         jvmPanel;
    /**
     * Starts as an empty list so the panel has something to read before setJvms is called.
     */
    private List<JVMConf>						jvms;
    private String                               defaultJvmName;
    /**
     * When null, the JVMs are read from and merged into the global settings; otherwise this panel
     * supplies the list and receives the result.
     */
    private JvmListPanel                         jvmSource;
/*
=======================================================================
constructors
=======================================================================
*/


    /**
     Construct a new check JVM page.
     @param  wizard          parent setup wizard.
     @param  jvmSource       if different from null, the JVMs are read from
                             and written to this JVM source instead of the
                             global configuration.
     */

    public CheckJvmPage( SetupWizard wizard, 
                         JvmListPanel jvmSource )
    {
        super( wizard, pageName );
        this.jvmSource = jvmSource;
        jvms = new ArrayList<JVMConf>();
        initialize();
    }


/*
=======================================================================
public methods
=======================================================================
*/


    /**
     Set JVMs to be edited.
     @param  jvms        list of JVMs to be edited.
     */

    public void setJvms( List<JVMConf> jvms )
    {
        this.jvms = jvms;
        // The default has to be picked before onCreated(), because the panel reads it through
        // currentDefaultJvmConfigurationId.
        defaultJvmName = pickDefaultJvmName();
        jvmPanel.onCreated();
    }


    /**
     Apply JVMs back to the global list.
     */

    public void applyJvms()
    {
        // This is the list the edited JVMs are merged into. For the global configuration nothing
        // is written back afterwards; the merge works on the list getJvms returned.
        List jvmList;
        if ( jvmSource == null )
        {
            // Read from global configuration.
            jvmList = AppServices.getInstance().getGlobalSettings().getJvms();
        }
        else
        {
            // Read from source panel.
            jvmList = jvmSource.getJvms();
        }
        JvmListPanel p = jvmPanel.getJvmPanel();
        // Each edited JVM either updates the entry with the same Java home or is appended to the
        // list.
        for ( Iterator it = p.getJvms().iterator(); it.hasNext(); )
        {
            mergeJvm( (JVMConf)it.next(), jvmList );
        }
        
        String jvmId = p.getDefaultJvmId();
        // An empty ID means no default was chosen, and the stored default is then left unchanged.
        if ( ! "".equals( jvmId ) )
        {
            JVMConf jvm = findJvmByName( jvmId, jvmList );
            if ( jvm != null )
            {
                // The default is pointed at the first entry in the merged list that has the same
                // Java home, so it names an entry that is actually there.
                String firstId = findJvmNameByJavaHome( jvm.getJavaHome(), jvmList );
                if ( firstId != null )
                {
                    jvmId = firstId;
                }                
                if ( jvmSource == null )
                {
                    AppServices.getInstance().getGlobalSettings().setDefaultJvmId( jvmId );
                }
                else
                {
                    jvmSource.setDefaultJvmId( jvmId );
                }
            }
        }

        // Only a source panel needs the merged list handed back explicitly.
        if ( jvmSource != null )
        {
            jvmSource.setJvms( jvmList );
        }
    }
    
    
    /**
     * Returns the first JVM whose name equals jvmName exactly, or null if there is none.
     */
    private JVMConf findJvmByName( String jvmName, List<JVMConf> jvmList )
    {
        for ( Iterator it = jvmList.iterator(); it.hasNext(); )
        {
            JVMConf jvm = (JVMConf)it.next();
            if ( jvm.getName().equals( jvmName ) )
            {
                return jvm;
            }
        }
        
        return null;        
    }

    
    /**
     * Returns the name of the first JVM with exactly this Java home, or null. Java homes are
     * compared as plain strings.
     */
    public String findJvmNameByJavaHome( String javaHome, List<JVMConf> jvmList )
    {
        for ( Iterator it = jvmList.iterator(); it.hasNext(); )
        {
            JVMConf jvm = (JVMConf)it.next();
            if ( jvm.getJavaHome().equals( javaHome ) )
            {
                return jvm.getName();
            }
        }
        
        return null;
    }
    
    
    /**
     * Java home is the identity key, and only the first matching entry is updated.
     */
    private void mergeJvm( JVMConf jvm, List<JVMConf> jvmList )
    {
        JVMConf baseJvm;
        for ( Iterator it = jvmList.iterator(); it.hasNext(); )
        {
            baseJvm = (JVMConf)it.next();
            if ( baseJvm.getJavaHome().equals( jvm.getJavaHome() ) )
            {
                // Copy other properties.
                // Important: don't overwrite the configured ID property.
                String oldId = baseJvm.getId();
                // copyFrom may overwrite the ID. Restoring it keeps references to the existing
                // entry valid.
                baseJvm.copyFrom( jvm );
                baseJvm.setId( oldId );
                return;   
            }
        }

        // JVM not found in the list.
        jvmList.add( jvm );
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
        return "Check found Java virtual machines";
    }


    /**
     Create all components.
     */

    protected void createComponents()
    {
        super.createComponents();

        jvmPanel = new CheckJvmPanel();
    }


    /**
     Layout the main contents of the wizard page.
     @param  constraints     layout constraints.
     */

    protected void layoutContent( GridBagConstraints constraints )
    {
        addMessage( getDescription(), constraints );

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1;
        
        add( jvmPanel, constraints );
        constraints.gridy++;
    }

    
    protected String getDefaultJvmName()
    {
        return defaultJvmName;
    }


    /**
     Determine whether the next button should be enabled.
     @return true if the next button should be enabled.
     */

    protected boolean isNextEnabled()
    {
        // Next stays disabled on this page.
        return false;
    }


    /**
     Return the description of this page.
     @return description of this page.
     */

    protected String getDescription()
    {
        return "Please check the found JVMs which are displayed below and " +
               "name them appropriately. You may also add new JVMs manually." +
               "\n";
    }


     /**
      Return whether this page has a JVM list panel.
      @return true if this page has  a JVM list panel.
      */

     protected boolean hasJvmList()
     {
         return true;
     }


    /**
     Pick the default JVM from a list of JVMs.
     @return JVM name.
     */

    private String pickDefaultJvmName()
    {
        // Versions are compared as plain strings. Any version that starts with a digit or a letter
        // sorts above the single space, so the first non-beta JVM always replaces this start
        // value.
        String maxVersion = " ";
        int numPathSeparators = 0;
        JVMConf jvm = null;

        for ( Iterator it = jvms.iterator(); it.hasNext(); )
        {
            JVMConf currentJvm = (JVMConf)it.next();
           
            String version = currentJvm.getVersion();
            int newNumPathSeparators = countPathSeparators( currentJvm );
            
            // Rules, in order: a higher non-beta version wins. On an equal version, a
            // normal-priority JVM beats a lower-priority one, and between equal priorities the
            // Java home with fewer path separators (the shallower one) wins.
            if (    ( ( version.compareTo( maxVersion )  > 0 ) 
                          && ( version.indexOf( "beta" ) < 0 ) ) ||
                 ( ( jvm != null ) &&
                   ( version.equals( maxVersion ) ) &&
                   ( ( ( jvm.isLowerPriority()) &&
                      ! (currentJvm.isLowerPriority()) ) ||
                    ( ( jvm.isLowerPriority() == currentJvm.isLowerPriority()) &&
                      ( newNumPathSeparators < numPathSeparators ) ) ) ) )
            {
                jvm = currentJvm;
                maxVersion = version; 
                // The separator count is updated only when a JVM is chosen, so ties are always
                // judged against the current pick.
                numPathSeparators = countPathSeparators( jvm );
            }
        }

        // An empty list, or one with only beta versions, gives "", which means no default.
        String result = "";

        if ( jvm != null )
        {
            result = jvm.getName();
        }

        return result;
    }


    private int countPathSeparators( JVMConf jvm )
    {
        // For example, with '/' as separator, "/usr/lib/jvm/jdk" contains 4.
        return StringUtils.countChar( File.separatorChar, jvm.getJavaHome() );
    }

    /**
     Panel that shows the found JVMs.
     */
    private class CheckJvmPanel extends GeneralSettingsPanel
    {

        private CheckJvmPanel()
        {
            super();
        }
        
        
        protected JvmListPanel getJvmPanel()
        {
            return super.getJvmPanel();
        }
        

        /**
         Determine whether this panel should enabled the auto-search button.
         @return true to enable the auto-search button.
         */

        protected boolean isSearchEnabled()
        {
            // The auto-search button follows hasJvmList(), which this page always answers with
            // true.
            return CheckJvmPage.this.hasJvmList();
        }


        /**
         Return whether JVMs can be added.
         @return true if JVMs can be added.
         */

        protected boolean allowsAdd()
        {
            // Manual adding is switched off in this panel.
            return false;
        }

        
        /**
         * Getter for property ownerDialog.
         * @return Value of property ownerDialog.
         */
        protected BaseDialog getOwnerDialog()
        {
            // This is null when the wizard is not inside a BaseDialog.
            return (BaseDialog)SwingUtilities.getAncestorOfClass(
                                                   BaseDialog.class,
                                                   CheckJvmPage.this.getWizard() );
        }


         /**
          Create the JVM list.
          @return a list of JVMs.
          */

         protected List<JVMConf> currentJvmConfigurations()
         {
            // This is the live list from setJvms, not a copy.
            return jvms;
         }


         /**
          Return the default JVM id.
          @return default JVM id.
          */

         protected String currentDefaultJvmConfigurationId()
         {
             return getDefaultJvmName();
         }
         
         
        /**
         * Return the component that hosts this panel.
         * @return the setup wizard.
         */

        protected JComponent getPanelComponent()
        {
            return CheckJvmPage.this.getWizard();
        }

        protected void onCreated()
        {
        	super.onCreated();
        }
    }
}
