/*
 * Profiles the IDE's main project, or a project handed to perform by ProfileSingleProjectAction.
 * perform decides how to launch from which project files exist: Maven, free-form, web application
 * on Tomcat or GlassFish, or plain main class. It writes the matching zendeno.* keys into a fresh
 * Properties object and calls the shared launcher's runProfiling with the chosen Ant targets.
 * Every failed lookup on the way ends with a dialog and no launch.
 */
package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

/**
 * Profile the main project of a project group.
 */
public class ProfileProjectAction extends CallableSystemAction implements ProjectActionPerformer {
    /**
     * Keys and values written into the action properties given to runProfiling; perform fills them
     * according to the detected server and project kind.
     */
    public static final String SERVER_TYPE = "zendeno.serverType";
    public static final String GLASSFISH_HOME = "zendeno.glassfishHome";
    public static final String GLASSFISH_DOMAINS_DIR = "zendeno.glassfishDomainDir";
    public static final String GLASSFISH_DOMAIN = "zendeno.glassfishDomain";
    public static final String TOMCAT_HOME = "zendeno.tomcatHome";

    /**
     * Defines that a project is a NetBeans free-form project, which requires
     * slightly different handling.
     */
    public static final String FREEFORM_PROJECT = "zendeno.freeformProject";

    /** Defines that a project is a Maven project. */
    public static final String MAVEN_PROJECT = "zendeno.mavenProject";

    public static final String SERVER_TYPE_TOMCAT = "tomcat";
    public static final String SERVER_TYPE_GLASSFISH = "glassfish";

    public static final String FREEFORM_PROFILE_TARGET = "profile-zendeno";
    public static final String IDE_TARGETS_FILE = "nbproject/ide-targets.xml";

    public static final String NBACTIONS_FILE = "nbactions.xml";

    /**
     * Wraps this performer in a main-project-sensitive action, which calls perform with the
     * current main project when fired.
     */
    private Action profileAction = MainProjectSensitiveActions.mainProjectSensitiveAction(this, getName(), null);

    /**
     * Returning true keeps the wrapping action enabled for any project, so problems are reported
     * as dialogs inside perform rather than by disabling the action.
     */
    public boolean enable(Project project) {
        return true;
    }

    public void performAction() {
        // Fires the wrapped action later on the Swing event thread instead of running perform
        // directly.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                profileAction.actionPerformed(new ActionEvent(this, 0, null));
            }
        });
    }

    protected boolean asynchronous() {
        return false;
    }

    public String getName() {
        return "Profile Main Project With ZendeNo";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected String iconResource() {
        return "/com/zendeno/integrations/netbeans/actions/resources/profile.png";
    }

    public void perform(Project project) {
        if (project == null) {
            ZendeNoModule.message("There is no main project.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        ProjectInformation projectInformation = project.getLookup().lookup(ProjectInformation.class);
        // The display name is used only as the name of the profiling session.
        String displayName = projectInformation.getDisplayName();

        Properties actionProperties = new Properties();
        // A missing project.properties means the project is not a standard Ant project.
        // nbactions.xml is checked before ide-targets.xml, so a directory holding both is treated
        // as Maven. These two paths receive null project properties.
        Properties props = ActionUtil.readProjectProperties(project);
        if (props == null) {
            if (project.getProjectDirectory().getFileObject(NBACTIONS_FILE) != null) {
                runMavenProject(actionProperties, displayName, project, null);
            } else if (project.getProjectDirectory().getFileObject(IDE_TARGETS_FILE) != null) {
                runFreeformProject(actionProperties, displayName, project, null);
            } else {
                ActionUtil.debugErrorMessage();
            }
            return;
        }

        Properties privateProps = ActionUtil.readPrivateProperties(project);
        if (privateProps == null) {
            ZendeNoModule.message("The private project properties could not be read.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        // Only the private properties say whether a Java EE server is assigned. When the key is
        // present, the project is handled as a web application even if a main class is set.
        String serverInstance = privateProps.getProperty("j2ee.server.instance");
        if (serverInstance != null) {
            runWebProject(serverInstance, actionProperties, displayName, project, props);
        } else {
            runMainClass(actionProperties, displayName, project, props);
        }
    }

    /**
     * Run a Maven project.
     */
    private void runMavenProject(Properties actionProperties, String displayName, Project project, Properties props) {
        // No target list is given. MAVEN_PROJECT marks the launch for the launcher, and the data
        // object and project properties are null.
        actionProperties.put(MAVEN_PROJECT, "true");
        ZendeNoModule.getProfilingSessionHandler().
                runProfiling(null, displayName, actionProperties, project, props, null);
    }

    /**
     * Run a free-form project.
     */
    private void runFreeformProject(Properties actionProperties, String displayName, Project project, Properties props) {
        // Targets the profile-zendeno target that the free-form project's build files are expected
        // to define.
        actionProperties.put(FREEFORM_PROJECT, "true");
        ZendeNoModule.getProfilingSessionHandler().
                runProfiling(null, displayName, actionProperties, project, props, new String[]{FREEFORM_PROFILE_TARGET});
    }

    private void runMainClass(Properties actionProperties, String displayName, Project project, Properties props) {
        String mainClass = props.getProperty("main.class", "");
        if (mainClass.length() == 0) {
            ZendeNoModule.message("No main class has been set for the project.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }
        // Example: main.class com.acme.App is searched as com/acme/App.java across all registered
        // source roots.
        String source = mainClass.replace('.', '/') + ".java";
        FileObject mainClassFO  = GlobalPathRegistry.getDefault().findResource(source);
        if (mainClassFO == null) {
            ZendeNoModule.message("Cannot find " + mainClass, NotifyDescriptor.ERROR_MESSAGE);
            return;
        }
        DataObject dataObject;
        try {
            dataObject = DataObject.find(mainClassFO);
        } catch (DataObjectNotFoundException e) {
            ZendeNoModule.message("Cannot find data object for " + mainClass, NotifyDescriptor.ERROR_MESSAGE);
            return;
        }
        actionProperties.setProperty("main.class", mainClass);
        ZendeNoModule.getProfilingSessionHandler().
                runProfiling(dataObject, displayName, actionProperties, project, props, new String[]{"run"});
    }

    private void runWebProject(String serverInstance, Properties actionProperties, String displayName, Project project, Properties props) {
        // Instances starting with "tomcat" are treated as Tomcat. When the string contains
        // "$bundled_home", no TOMCAT_HOME is set.
        if (serverInstance.startsWith("tomcat")) {
            actionProperties.setProperty(SERVER_TYPE, SERVER_TYPE_TOMCAT);
            if (!serverInstance.contains("$bundled_home")) {
                // The base directory is preferred over home. For
                // "tomcat60:home=/opt/tc:base=/work/b", the first pattern captures "/work/b". For
                // "tomcat60:home=/opt/tc", only the second pattern matches and captures "/opt/tc".
                Matcher m = Pattern.compile("tomcat.*:home=.*:base=(.*)").matcher(serverInstance);
                if (!m.find()) {
                    m = Pattern.compile("tomcat.*:home=(.*)").matcher(serverInstance);
                    if (!m.find()) {
                        ZendeNoModule.message("Cannot find Tomcat home.", NotifyDescriptor.ERROR_MESSAGE);
                        return;
                    }
                }
                String tomcatHome = m.group(1);
                // A relative base is resolved against the netbeans.user directory, and its bin
                // directory is created if it does not exist yet.
                if (!new File(tomcatHome).isAbsolute()) {
                    tomcatHome = new File(System.getProperty("netbeans.user"), tomcatHome).getPath();
                    File binDir = new File(tomcatHome, "bin");
                    if (!binDir.exists()) binDir.mkdir();
                }
                actionProperties.setProperty(TOMCAT_HOME, tomcatHome);
            }
        } else if (serverInstance.equals("deployer:Sun:AppServer::localhost:4848")) {
            actionProperties.setProperty(SERVER_TYPE, SERVER_TYPE_GLASSFISH);
        } else {
            if (serverInstance.indexOf("deployer:Sun:AppServer::") > 0 && serverInstance.indexOf(']') > 0) {
                // the GlassFish home is given in brackets before the deployer URL
                Properties serverProperties = ZendeNoModule.getGlassfishProperties(serverInstance);
                if (serverProperties == null) {
                    ZendeNoModule.error("The properties for the server instance cannot be read.");
                    return;
                }
                actionProperties.setProperty(SERVER_TYPE, SERVER_TYPE_GLASSFISH);
                // The home is the text after the first character up to the first ']'. For example,
                // "[/opt/gf]deployer:Sun:AppServer::host:4848" gives "/opt/gf". The domains
                // directory and domain come from the registered instance attributes.
                actionProperties.setProperty(GLASSFISH_HOME, serverInstance.substring(1, serverInstance.indexOf(']')));
                actionProperties.setProperty(GLASSFISH_DOMAINS_DIR, serverProperties.getProperty("LOCATION"));
                actionProperties.setProperty(GLASSFISH_DOMAIN, serverProperties.getProperty("DOMAIN"));
            } else if (serverInstance.indexOf("deployer:gf") > 0 && serverInstance.indexOf(']') > 0) {
                Properties serverProperties = ZendeNoModule.getGlassfishProperties(serverInstance);
                if (serverProperties == null) {
                    ZendeNoModule.error("The properties for the server instance cannot be read.");
                    return;
                }
                actionProperties.setProperty(SERVER_TYPE, SERVER_TYPE_GLASSFISH);
                // For "deployer:gf" instances, the home, domains directory and domain name all
                // come from the registered instance attributes rather than from the string itself.
                actionProperties.setProperty(GLASSFISH_HOME, serverProperties.getProperty("homefolder"));
                actionProperties.setProperty(GLASSFISH_DOMAINS_DIR, serverProperties.getProperty("domainsfolder"));
                actionProperties.setProperty(GLASSFISH_DOMAIN, serverProperties.getProperty("domainname"));
            } else {
                // unknown server instance
                ZendeNoModule.message("Profiling web projects is only possible with Tomcat servers and\n" +
                        "GlassFish application servers.\n\n" +
                        "For other application servers, please use the integration wizard in the\n" +
                        "ZendeNo GUI.", NotifyDescriptor.INFORMATION_MESSAGE);
                return;
            }
        }
        // Tomcat and GlassFish launches both end here with the "run" target and no data object.
        ZendeNoModule.getProfilingSessionHandler().
                runProfiling(null, displayName, actionProperties, project, props, new String[] {"run"});
    }
}
