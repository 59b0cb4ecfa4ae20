/*
 * Base class for wizard integration types that edit or generate start scripts so that a JVM loads
 * the profiling agent, plus a static factory that maps numeric type ids to concrete subclasses. A
 * wizard calls setWizard first, which captures the wizard's platform and builds the step objects
 * for install dir, host, config file, port, start command and summary. Later helpers read those
 * steps to build JVM arguments, environment lines, the agent path and the summary text. When the
 * wizard reports no platform, the integration is local: the install, host and config steps stay
 * null and paths come from the running application, and that null check decides most
 * local-versus-remote branches.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.ConsoleImpl;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.a.option.SessionType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationFiles;
import com.zendeno.frontend.integration.console.ConfigFileStep;
import com.zendeno.frontend.integration.console.JvmSelectionPage;
import com.zendeno.frontend.integration.console.PortStep;
import com.zendeno.frontend.integration.console.RemoteAddressStep;
import com.zendeno.frontend.integration.console.RemoteInstallPage;
import com.zendeno.frontend.integration.console.StartCommandStep;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.frontend.startscript.AppServerStartScript;
import com.zendeno.frontend.startscript.ColdFusionScript;
import com.zendeno.frontend.startscript.GenericApplication;
import com.zendeno.frontend.startscript.InstallerScriptPage;
import com.zendeno.frontend.startscript.JavaBrowserPlugin;
import com.zendeno.frontend.startscript.JsvcService;
import com.zendeno.frontend.startscript.OfflineRedistPage;
import com.zendeno.frontend.startscript.OfflineSessionPage;
import com.zendeno.frontend.startscript.RemoteSessionPage;
import com.zendeno.frontend.startscript.ServerIntegrationPage;
import com.zendeno.frontend.startscript.ServiceWrapperScript;
import com.zendeno.frontend.startscript.SunAppServer;
import com.zendeno.frontend.startscript.SunOneDomainScript;
import com.zendeno.frontend.startscript.WebSphereServerXml;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Instances sort by display name through compareTo; the raw Comparable means sorted collections
 * may mix these with other objects, which compare as equal.
 */
public abstract class IntegrationType implements Comparable
{
    /**
     * Numeric ids accepted by create; they are not contiguous, so a new type needs both a constant
     * and a matching case in the switch.
     */
    public static final int JRUN_4 = 17;
    public static final int RESIN_3_0 = 26;
    public static final int JBOSS_4 = 28;
    public static final int TOMCAT_5 = 29;
    public static final int JETTY_5 = 34;
    public static final int TOMCAT_5_EXE = 46;
    public static final int WEBLOGIC_9_0 = 47;
    public static final int WEBLOGIC_9_1 = 54;
    public static final int SUN_APP_SERVER_9 = 55;
    public static final int GLASSFISH_V1 = 56;
    public static final int WEBSPHERE_6_1 = 57;
    public static final int GERONIMO_1 = 58;
    public static final int WEBLOGIC_9_2 = 59;
    public static final int TOMCAT_6 = 60;
    public static final int TOMCAT_6_EXE = 61;
    public static final int GLASSFISH_V2 = 62;
    public static final int WEBLOGIC_10 = 64;
    public static final int JBOSS_5_0 = 65;
    public static final int GERONIMO_2 = 66;
    public static final int RESIN_3_1 = 67;
    public static final int JSVC_SERVICE = 68;
    public static final int JETTY_6 = 69;
    public static final int TANUKI_WRAPPER = 70;
    public static final int WEBSPHERE_7 = 71;
    public static final int WEBSPHERE_CE_2 = 72;
    public static final int COLDFUSION_8 = 73;
    public static final int GLASSFISH_V3 = 74;
    public static final int JBOSS_5_1 = 75;
    public static final int WEBLOGIC_11G = 76;
    public static final int GLASSFISH_2 = 77;
    public static final int COLDFUSION_9 = 78;
    public static final int JBOSS_6 = 79;
    public static final int TOMCAT_7 = 80;
    public static final int JBOSS_7 = 81;
    public static final int WEBSPHERE_8 = 82;
    public static final int RESIN_4 = 83;
    public static final int JETTY_7 = 84;
    public static final int JETTY_8 = 85;
    public static final int VIRGO_3 = 86;
    public static final int VIRGO_2 = 87;
    public static final int SPRINGSOURCE_DM_2 = 88;
    public static final int GERONIMO_3 = 89;
    public static final int WEBLOGIC_12C = 90;
    public static final int COLDFUSION_10 = 91;
    public static final int JONAS_5 = 92;

    /**
     * Ids from 100 up select integrations that are not tied to one server product: generic server
     * or application, browser plugin, session conversions and installer-style projects.
     */
    public static final int GENERIC_SERVER = 100;
    public static final int GENERIC_APPLICATION = 101;
    public static final int JAVA_BROWSER_PLUGIN = 102;
    public static final int LOCAL_TO_REMOTE = 103;
    public static final int LOCAL_TO_OFFLINE = 104;
    public static final int LOCAL_TO_REDISTRIBUTED = 105;
    public static final int INSTALL4J_PROJECT = 106;
    public static final int NETBEANS_RCP = 107;

    /**
     * Loaded once when the class initializes and shared by every instance unless a subclass
     * overrides getIcon.
     */
    public static final Icon serverIcon = FrontendUtil.loadImage("integration_server_16.png");

    /**
     * Exception list used by replaceInLinesSkippingVersion so that lines that print the JVM
     * version are not rewritten.
     */
    private static final String[] VERSION_ARGS = {"-version"};

    /**
     * Create an integration type.
     */
    public static IntegrationType create(int typeId)
    {
        // Every case builds a subclass with a display name and sometimes a vendor and minimum
        // version string; those values are only stored here and are read back through getVendor
        // and getVersion.
        IntegrationType type;
        // Several ids share a subclass and differ only in the constructor arguments, so behaviour
        // for those ids comes from the subclass plus these strings.
        switch (typeId) {
            case JRUN_4:
                type = new ColdFusionScript("Macromedia JRun 4.x");
                break;
            case RESIN_3_0:
                type = new InstallerScriptPage("Caucho Resin 3.0");
                break;
            case JBOSS_4:
                type = new AppServerStartScript("JBoss 4.x");
                break;
            case TOMCAT_5:
                type = new AppServerStartScript("Apache Tomcat 5.x");
                break;
            case JETTY_5:
                type = new InstallerScriptPage("Jetty 5.x");
                break;
            case TOMCAT_5_EXE:
                type = new InstallerScriptPage("Apache Tomcat 5.x (with tomcat5.exe)", "Oracle", "1.5.0");
                break;
            case WEBLOGIC_9_0:
                type = new AppServerStartScript("WebLogic Server 9.0", "Oracle", "1.5.0");
                break;
            case WEBLOGIC_9_1:
                type = new AppServerStartScript("WebLogic Server 9.1", "Oracle", "1.5.0");
                break;
            case SUN_APP_SERVER_9:
                type = new SunAppServer("Sun Java System Application Server 9.x", "Oracle", "1.5.0");
                break;
            case GLASSFISH_V1:
                type = new SunOneDomainScript("Glassfish V1", "Oracle", "1.5.0");
                break;
            case WEBSPHERE_6_1:
                type = new WebSphereServerXml("IBM Websphere 6.1 Application Server", "IBM", "1.5.0");
                break;
            case GERONIMO_1:
                type = new AppServerStartScript("Apache Geronimo 1.x");
                break;
            case WEBLOGIC_9_2:
                type = new AppServerStartScript("WebLogic Server 9.2", "Oracle", "1.5.0");
                break;
            case TOMCAT_6:
                type = new AppServerStartScript("Apache Tomcat 6.x");
                break;
            case TOMCAT_6_EXE:
                type = new InstallerScriptPage("Apache Tomcat 6.x (with tomcat6.exe)", "Oracle", "1.6.0");
                break;
            case GLASSFISH_V2:
                type = new SunOneDomainScript("Glassfish V2", "Oracle", "1.5.0");
                break;
            case WEBLOGIC_10:
                type = new AppServerStartScript("WebLogic Server 10.x", "Oracle", "1.6.0");
                break;
            case JBOSS_5_0:
                type = new AppServerStartScript("JBoss 5.0");
                break;
            case GERONIMO_2:
                type = new AppServerStartScript("Apache Geronimo 2.x");
                break;
            case RESIN_3_1:
                type = new InstallerScriptPage("Caucho Resin 3.1");
                break;
            case JSVC_SERVICE:
                type = new JsvcService("jsvc service");
                break;
            case JETTY_6:
                type = new InstallerScriptPage("Jetty 6.x");
                break;
            case TANUKI_WRAPPER:
                type = new ServiceWrapperScript("Tanuki service wrapper");
                break;
            case WEBSPHERE_7:
                type = new WebSphereServerXml("IBM Websphere 7.0 Application Server", "IBM", "1.6.0");
                break;
            case WEBSPHERE_CE_2:
                type = new AppServerStartScript("IBM WebSphere Community Edition 2.x");
                break;
            case COLDFUSION_8:
                type = new ColdFusionScript("ColdFusion 8", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            case GLASSFISH_V3:
                type = new SunAppServer("Glassfish V3", "Oracle", "1.6.0");
                break;
            case JBOSS_5_1:
                type = new AppServerStartScript("JBoss 5.1+");
                break;
            case WEBLOGIC_11G:
                type = new AppServerStartScript("WebLogic Server 11g", "Oracle", "1.6.0");
                break;
            case GLASSFISH_2:
                type = new SunOneDomainScript("Sun GlassFish Enterprise Server 2.x", "Oracle", "1.5.0");
                break;
            case COLDFUSION_9:
                type = new ColdFusionScript("ColdFusion 9", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            case JBOSS_6:
                type = new AppServerStartScript("JBoss 6.0");
                break;
            case TOMCAT_7:
                type = new AppServerStartScript("Apache Tomcat 7.x");
                break;
            case JBOSS_7:
                type = new AppServerStartScript("JBoss 7.x");
                break;
            case WEBSPHERE_8:
                type = new WebSphereServerXml("IBM Websphere 8.x Application Server", "IBM", "1.6.0");
                break;
            case RESIN_4:
                type = new InstallerScriptPage("Caucho Resin 4.x");
                break;
            case JETTY_7:
                type = new InstallerScriptPage("Jetty 7.x");
                break;
            case JETTY_8:
                type = new InstallerScriptPage("Jetty 8.x");
                break;
            case VIRGO_3:
                type = new AppServerStartScript("Eclipse Virgo 3.x");
                break;
            case VIRGO_2:
                type = new AppServerStartScript("Eclipse Virgo 2.x");
                break;
            case SPRINGSOURCE_DM_2:
                type = new AppServerStartScript("SpringSource dm Server 2.x");
                break;
            case GERONIMO_3:
                type = new AppServerStartScript("Apache Geronimo 3.x");
                break;
            case WEBLOGIC_12C:
                type = new AppServerStartScript("WebLogic Server 12c", "Oracle", "1.7.0");
                break;
            case COLDFUSION_10:
                type = new ColdFusionScript("ColdFusion 10", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            case JONAS_5:
                type = new AppServerStartScript("ObjectWeb Jonas 5.x");
                break;

            case GENERIC_SERVER:
                type = new ServerIntegrationPage("[Generic application server]");
                break;
            case GENERIC_APPLICATION:
                type = new GenericApplication("[Generic application]");
                break;
            case JAVA_BROWSER_PLUGIN:
                type = new JavaBrowserPlugin("Java browser plugin", "Oracle", null);
                break;
            case LOCAL_TO_REMOTE:
                type = new RemoteSessionPage("Convert local session to remote session");
                break;
            case LOCAL_TO_OFFLINE:
                type = new OfflineSessionPage("Convert local session to offline session");
                break;
            case LOCAL_TO_REDISTRIBUTED:
                type = new OfflineRedistPage("Convert local session to redistributed session");
                break;
            case INSTALL4J_PROJECT:
                type = new InstallerScriptPage("install4j/exe4j project", "Oracle", "1.6.0");
                break;
            case NETBEANS_RCP:
                type = new InstallerScriptPage("Netbeans RCP application", "Oracle", "1.6.0");
                break;

            // An id with no case, for example 30 or 99, fails here instead of returning null.
            default:
                throw new IllegalArgumentException("unknown integration type: " + typeId);
        }
        // The id is assigned after the constructor has run, so subclass constructors still see 0
        // from getTypeId.
        type.typeId = typeId;
        return type;
    }

    /**
     * Set only by create; instances built directly by a subclass constructor keep 0.
     */
    private int typeId;
    private String name;
    /**
     * Holds the session from the most recent createSettings call, is cleared by setWizard, and
     * supplies the session id to getCommandArgs.
     */
    private Session lastSettings;
    protected WizardPage[] subTypes;
    protected RemoteInstallPage installationStep;
    protected RemoteAddressStep hostStep;
    protected SummaryStep documentStyles;
    protected PortStep portStep;
    protected ConfigFileStep configStep;
    protected StartCommandStep commandStep;
    protected WizardContext wizard;
    protected String vendor;
    protected String version;
    /**
     * Passed only by the four-argument constructor, so it is null unless a subclass supplies it.
     */
    private Boolean extraFlag;
    protected Platform platform;

    /**
     * Set by promptForConfigFile and used by createSettings in console mode as the file the new
     * session is saved to.
     */
    private File configFile;
    /**
     * Chooses the IP address form over the host name form in getLocalHostName; only the console
     * prompt changes it.
     */
    private boolean useIpAddress = false;

    /**
     * The vendor, version and extra flag all stay null with this constructor.
     */
    protected IntegrationType(String n)
    {
        this(n, null, null);
    }

    protected IntegrationType(String n, String v, String ver)
    {
        this(n, v, ver, null);
    }

    /**
     * Plain assignment with no validation; null values are allowed and mean "no requirement" to
     * callers that check them.
     */
    protected IntegrationType(String n, String v, String ver, Boolean extraFlag)
    {
        name = n;
        vendor = v;
        version = ver;
        this.extraFlag = extraFlag;
    }

    public int getTypeId()
    {
        return typeId;
    }

    /**
     * Get the integration type's name.
     */
    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    /**
     * Get the integration type's icon.
     */
    public Icon getIcon()
    {
        return serverIcon;
    }

    /**
     * Get the sub types for this integration type.
     */
    public WizardPage[] getSubTypes()
    {
        return subTypes;
    }

    /**
     * Get the JVM selection page of the wizard.
     */
    public JvmSelectionPage getSettings()
    {
        return wizard.getJvmPage();
    }

    /**
     * Get the vendor.
     */
    public String getVendor()
    {
        return vendor;
    }

    /**
     * Get the version.
     */
    public String getVersion()
    {
        return version;
    }

    public Boolean getExtraFlag()
    {
        return extraFlag;
    }

    public Session getLastSettings()
    {
        return lastSettings;
    }

    /**
     * The config file chosen in console mode to save the session to; null before that prompt.
     */
    public File getConfigFile()
    {
        return configFile;
    }

    /**
     * Get the platform on which this integration is.
     */
    public Platform getPlatform()
    {
        return platform;
    }

    /**
     * The base class accepts any JVM vendor and version; subclasses narrow this.
     */
    public boolean accepts(String vendor, String version)
    {
        return true;
    }

    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Needs setWizard to have run first, since commandStep is created there.
     */
    public boolean isStartCommandSelected()
    {
        return commandStep.canFinish();
    }

    /**
     * Set the wizard.
     */
    public void setWizard(WizardContext w)
    {
        // Must be called before almost every other method, because wizard, platform and the step
        // fields are all read from here on.
        wizard = w;
        platform = w.getPlatform();
        // Clears any session from an earlier wizard run, so getCommandArgs falls back to the
        // store's current id until createSettings runs again.
        lastSettings = null;
        // A non-null platform means a remote target, so the install-dir, host and config-file
        // steps exist; local mode leaves them null, and later code tests installationStep or
        // hostStep for null to tell the two apart.
        if (platform != null) {
            installationStep = new RemoteInstallPage(w);
            hostStep = new RemoteAddressStep(w);
            configStep = new ConfigFileStep(w);
        } else {
            installationStep = null;
            hostStep = null;
            configStep = null;
            // In local mode the platform is taken from the running machine, so platform is
            // non-null after this method in both branches.
            platform = Platform.detect();
        }
        documentStyles = new SummaryStep(w);
        // getServerName is virtual, so a subclass override is already in effect while this step is
        // built.
        commandStep = new StartCommandStep(w, getServerName());
        portStep = new PortStep(w);
    }

    /**
     * Get the wizard in which this type is used.
     */
    public WizardContext getWizard()
    {
        return wizard;
    }

    /**
     * Create remote attach session settings. In console mode they are saved to the chosen
     * config file, otherwise they are added to the stored sessions.
     */
    protected Session createSettings(String id, String startCommandId, String stopCommandId)
    {
        // The new session gets a fresh id from the store's default before any other field is set.
        Session settings = new Session();
        settings.resetIdFromDefault();
        settings.setConnectionType(SessionType.REMOTE_ATTACH);
        // The port text must parse as an int; a non-numeric value throws NumberFormatException
        // before anything is saved.
        settings.setPort(Integer.parseInt(portStep.getPortText()));
        // The native console is enabled only when the target platform is Windows and the subclass
        // reports a remote attach.
        if (platform.isWindows() && isRemoteAttach())
            settings.setNativeConsole(true);
        // Console mode writes a one-element list to the file chosen in promptForConfigFile, so
        // that prompt must run first; the GUI path instead appends to the shared session list.
        if (wizard.isConsoleMode()) {
            settings.setName(id);
            settings.setHost(getLocalHostName());
            try {
                // A save failure is only printed to the console; the session is still recorded in
                // lastSettings and returned.
                ConfigStore.getInstance().saveList(Collections.singletonList(settings), configFile);
            } catch (Exception ex) {
                // The failure message goes to the install4j console rather than a dialog, because
                // this branch runs only in console mode.
                Console console = ConsoleImpl.getInstance();
                console.println("Could not save to " + configFile);
                console.println("Reason: " + ex.getMessage());
            }
        } else {
            // With no host step (local mode) the host field is left at whatever the new session
            // defaults to.
            if (hostStep != null)
                settings.setHost(hostStep.getAddress());
            
            // Start and stop commands are attached only for local integrations, and then only for
            // conversions or WAIT startup; for example, a local NOWAIT integration gets neither
            // command.
            boolean isPresent = hostStep == null;
            // Both flags must hold together: the session is local and the wizard is either
            // converting or in WAIT mode.
            boolean compatible = wizard.isConversion() || wizard.getStartupMode() == StartupMode.WAIT;
            boolean hasCommands = isPresent && compatible;
            // Each command is attached on its own, so passing only a start id gives a session that
            // runs a start command but no stop command.
            if (startCommandId != null && hasCommands) {
                settings.setExecuteStartCommand(true);
                settings.setStartCommand(startCommandId);
            }
            if (stopCommandId != null && hasCommands) {
                settings.setExecuteStopCommand(true);
                settings.setStopCommand(stopCommandId);
            }
            
            // The session is added to the store's live list and then the default store is saved,
            // so it shows up among the stored sessions at once.
            ConfigStore cs = ConfigStore.getInstance();
            List list = cs.getSessions();
            // The given id is used as the base name, adjusted so it does not clash with names
            // already in the list, before the session is added.
            NameUtils.makeUniqueName(id, settings, list);
            list.add(settings);
            cs.saveDefault();
        }
        // Recorded so that argument building that runs after this point uses this session's id.
        lastSettings = settings;
        return settings;
    }

    protected boolean isRemoteAttach()
    {
        return false;
    }

    /**
     * Get the local host name.
     */
    public String getLocalHostName()
    {
        try {
            // Resolves the local machine's address each time; the result is not cached.
            InetAddress address = Inet4Address.getLocalHost();
            // useIpAddress is false unless the console prompt chose "IP address", so the GUI path
            // always gets the host name.
            if (useIpAddress)
                return address.getHostAddress();
            else
                return address.getHostName();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            // Returns a placeholder text on lookup failure, so callers such as createSettings
            // still store a host value instead of failing.
            return "<error>";
        }
    }

    /**
     * Read the lines of a text file.
     */
    protected LinkedList readLines(File file)
    {
        // Delegates to the shared file helper, passing the wizard so that helper has a parent for
        // any message it shows.
        return IntegrationFiles.readLines(file, wizard);
    }

    /**
     * Write lines to a text file.
     */
    protected boolean writeLines(List lines, File file)
    {
        // The platform is passed along so the written lines follow the target platform's
        // conventions, not the local one's.
        return IntegrationFiles.writeLines(lines, file, wizard, getPlatform());
    }

    protected boolean isBlank(List lines)
    {
        // An empty list counts as blank, and so does a list made only of whitespace lines.
        boolean blank = true;

        for (String s : (List<String>) lines) {
            if (s.trim().length() > 0) {
                blank = false;
                break;
            }
        }

        return blank;
    }


    /**
     * Add lines to lines to configure the environment needed for starting the profiled server.
     */
    protected void addEnvironmentLines(List lines, int offset, String commandVar)
    {
        // Both inserts use the same offset, so when both run, the library-path lines end up above
        // the command-variable lines.
        if (commandVar != null)
            lines.addAll(offset, buildEnvLines(commandVar, getLaunchCommand(), getSeparator()));
        // The library path is extended with the agent bin dir only when the selected profiling
        // interface needs the boot classpath.
        if (hasBootClasspath())
            lines.addAll(offset, buildEnvLines(platform.getLibraryPathVariable(), getBinDir(), platform.getPathSeparator()));
    }

    protected boolean hasBootClasspath()
    {
        return getProfilingInterface().requiresBootClassPath();
    }

    protected String getSeparator()
    {
        return " ";
    }

    protected List buildEnvLines(String envVariable, String path, String separator)
    {
        // Appends the separator once so that the existing value of the variable follows it; for
        // example "/opt/x" with ":" becomes "/opt/x:".
        if (!path.endsWith(separator))
            path += separator;

        String[] lines;
        // Windows gets one set line, e.g. set V=C:\x;%V%; other platforms get a quoted assignment
        // and a separate export, e.g. V="/opt/x:$V" then export V.
        if (platform.isWindows())
            lines = new String[] { "set " + envVariable + "=" + path + "%" + envVariable + "%" };
        else
            lines = new String[] {
                    envVariable + "=\"" + path + "$" + envVariable + "\"",
                    "export " + envVariable
            };

        // Returns a fixed-size list view that cannot be resized, which is enough because callers
        // only pass it to addAll.
        return Arrays.asList(lines);
    }

    /**
     * Get the bin dir where the agent files are installed.
     */
    protected String getBinDir()
    {
        return resolveBinDir();
    }

    private String resolveBinDir()
    {
        // Local mode picks the application's own bin dir, using the alternate one when the
        // selected JVM mode is 64-bit.
        if (installationStep == null) {
            FrontendApplication fa = FrontendApplication.getInstance();
            File binDir;
            // The 64-bit choice comes from the JVM page, so this depends on the user's current
            // selection and not on the running JVM.
            if (getSettings().is64Bit())
                binDir = fa.getAltBinDir();
            else
                binDir = fa.getBinDir();
            // The result is a literal placeholder instead of null, so string concatenation in
            // callers still works.
            if (binDir == null)
                return "unknown";
            // On Windows the short path form is used only when no boot classpath is needed, which
            // avoids spaces in the unquoted path.
            if (SystemUtil.isWindows() && !hasBootClasspath())
                return FolderInfo.getShortPathName(binDir.getPath());
            else
                return binDir.getPath();
        } else {
            // The remote branch builds the path from the typed install dir, e.g. "/opt/app" gives
            // "/opt/app/bin/" followed by the platform's name for the selected bitness.
            String installDir = installationStep.getInstallDir();
            StringBuilder builder = new StringBuilder(installDir);
            if (!installDir.endsWith(platform.getFileSeparator()))
                builder.append(platform.getFileSeparator());
            builder.append("bin");
            builder.append(platform.getFileSeparator());
            // The last segment comes from the platform, keyed by the 64-bit selection, so 32-bit
            // and 64-bit installs use different subdirectories.
            builder.append(platform.getName(getSettings().is64Bit()));
            return builder.toString();
        }
    }

    /**
     * Construct the launch command.
     */
    protected String getLaunchCommand()
    {
        // The args string ends with a space whenever any option was added, so this joins it to the
        // boot argument with a further space.
        String args = getCommandArgs();
        String bootArg = getBootClasspathArg();
        // Without a boot classpath requirement, the result is only the agent arguments.
        if (bootArg == null)
            return args;
        else
            return args + " " + bootArg;
    }

    /**
     * Construct the args to be passed to the launch command.
     */
    protected String getCommandArgs()
    {
        // Looks up the profiling interface for the selected JVM version and mode; this is the same
        // lookup as getProfilingInterface.
        VendorRegistry reg = VendorRegistry.getInstance();
        JvmSelectionPage settings = getSettings();
        JvmVersion interfaceType = settings.getSelectedVersion();
        ModeDefinition archType = settings.getSelectedMode();
        InterfaceDefinition profilingInterface = reg.findInterface(interfaceType, archType);
        // No matching registry entry is treated as fatal for building the command line.
        if (profilingInterface == null)
            throw new RuntimeException("Profiling interface could not be found in registry.");

        // Three option templates (mode prefix, version-specific options, interface options) are
        // trimmed and then each expanded separately below.
        String commandLinePrefix = archType.getJvmOptions().trim();
        String interfaceArg = interfaceType.getSpecificOptions().trim();
        String agentOptions = profilingInterface.getOptions().trim();
        StringBuilder builder = new StringBuilder();

        ModeDefinition.NamedParameter startupParams = null;
        // The startup parameters are built for every mode except WAIT, which passes null.
        StartupMode startupMode = wizard.getStartupMode();
        // The session id comes from the last created session when there is one, otherwise from the
        // store's current id.
        if (startupMode != StartupMode.WAIT) {
            String sessionId;
            // This ordering means calling createSettings before this method changes which id ends
            // up in the command.
            if (lastSettings != null)
                sessionId = lastSettings.getId();
            else
                sessionId = ConfigStore.getInstance().currentId();
            String configFile;
            // A remote session in any mode other than OFFLINE gets no session id and no config
            // path at all.
            if (wizard.isRemoteSession() && startupMode != StartupMode.OFFLINE) {
                sessionId = null;
                configFile = null;
            } else if (hostStep == null) {
                configFile = ConfigStore.getInstance().getConfigFile().getPath();
                if (SystemUtil.isWindows() && !needsQuotes())
                    configFile = FolderInfo.getShortPathName(configFile);
            } else {
                // For a remote host the typed remote directory is joined with "config.xml", e.g.
                // "/home/u" becomes "/home/u/config.xml".
                configFile = configStep.getRemoteDirectory();
                if (!configFile.endsWith(platform.getFileSeparator()))
                    configFile += platform.getFileSeparator();
                configFile += "config.xml";
            }
            // The startup mode's own argument is passed along with the id and config path; the
            // mode definition builds the actual option text from these.
            startupParams = new ModeDefinition.NamedParameter(sessionId, configFile, startupMode.getArgument());
        }

        // OFFLINE uses port 0 and skips the port field; all other modes parse the port text, which
        // must be numeric.
        int port = startupMode == StartupMode.OFFLINE ? 0 : Integer.parseInt(portStep.getPortText());
        String binDir = resolveBinDir();
        // The agent library path is the resolved bin dir plus the platform's file name for the
        // interface's library.
        String libName = binDir + platform.getFileSeparator() + platform.getLibraryFileName(profilingInterface.getLibrary());
        // Empty templates are skipped; every non-empty one is expanded with the same port,
        // parameters and library path and then followed by one space.
        if (commandLinePrefix.length() > 0) {
            builder.append(archType.buildArguments(port, commandLinePrefix, startupParams, libName));
            builder.append(' ');
        }
        if (interfaceArg.length() > 0) {
            builder.append(archType.buildArguments(port, interfaceArg, startupParams, libName));
            builder.append(' ');
        }
        if (agentOptions.length() > 0) {
            builder.append(archType.buildArguments(port, agentOptions, startupParams, libName));
            builder.append(' ');
        }

        // This may be an empty string when all three templates are empty.
        return builder.toString();
    }

    /**
     * Construct the boot classpath argument.
     */
    protected String getBootClasspathArg()
    {
        // Returns null instead of an empty string when the boot classpath is not needed, and
        // getLaunchCommand tests for that null.
        if (!getProfilingInterface().requiresBootClassPath())
            return null;

        StringBuilder buffer = new StringBuilder();
        // Quotes wrap the whole option, not just the path, and only on Windows when the subclass
        // asks for quoted paths.
        if (platform.isWindows() && needsQuotes())
            buffer.append('"');
        // The agent jar is appended to the boot classpath, producing for example
        // "-Xbootclasspath/a:C:\dir\agent.jar".
        buffer.append("-Xbootclasspath/a:");
        buffer.append(getAgentPath());
        if (platform.isWindows() && needsQuotes())
            buffer.append('"');
        return buffer.toString();
    }

    /**
     * Get the profiling interface.
     */
    protected InterfaceDefinition getProfilingInterface()
    {
        VendorRegistry reg = VendorRegistry.getInstance();
        JvmSelectionPage settings = getSettings();
        InterfaceDefinition profilingInterface = reg.findInterface(
                settings.getSelectedVersion(), settings.getSelectedMode());

        if (profilingInterface == null)
            throw new RuntimeException("Profiling interface could not be found in registry.");

        return profilingInterface;
    }

    /**
     * Construct the path to the agent.
     */
    protected String getAgentPath()
    {
        // Short path conversion applies only to the local agent jar on Windows with unquoted
        // paths; remote paths are used as typed.
        String binDir = resolveAgentPath();
        // installationStep is null only in local mode, so this condition is never true for a
        // remote target.
        if (installationStep == null && SystemUtil.isWindows() && !needsQuotes())
            binDir = FolderInfo.getShortPathName(binDir);
        return binDir;
    }

    private String resolveAgentPath()
    {
        if (installationStep == null) {
            // In local mode the path is the running application's agent jar.
            return FrontendApplication.getInstance().getAgentJar().getPath();
        } else {
            // The remote path is install dir + separator + "bin" + separator + "agent.jar", with
            // the separator added after the install dir only when it is missing.
            String installDir = installationStep.getInstallDir();
            StringBuilder builder = new StringBuilder(installDir);
            if (!installDir.endsWith(platform.getFileSeparator()))
                builder.append(platform.getFileSeparator());
            builder.append("bin");
            builder.append(platform.getFileSeparator());
            builder.append("agent.jar");
            return builder.toString();
        }
    }

    /**
     * Whether quotes have to be added around the file paths when substituting the
     * launch command. Override for integration types that require shortfile names on
     * Windows.
     */
    protected boolean needsQuotes()
    {
        // Returning false here switches local Windows paths to their short form in getCommandArgs,
        // getBinDir and getAgentPath.
        return true;
    }

    /**
     * Replace in each string in the list all occurrences of the regex.
     */
    protected boolean replaceInLines(List lines, String regex, String replacement, boolean all)
    {
        return replaceInLinesExcept(lines, regex, replacement, all, null);
    }

    /**
     * Replace in each string in the list all occurrences of the regex. Lines
     * containing a version argument will be skipped.
     */
    protected boolean replaceInLinesSkippingVersion(List lines, String regex, String replacement, boolean all)
    {
        // Same as replaceInLines, except that lines containing "-version" are left as they are.
        return replaceInLinesExcept(lines, regex, replacement, all, VERSION_ARGS);
    }

    protected boolean replaceInLinesExcept(List lines, String regex, String replacement, boolean all, String[] exceptions)
    {
        // Braces are escaped so that placeholders such as "{X}" in the pattern are matched
        // literally instead of as quantifiers.
        regex = regex.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}");
        // One matcher is compiled and reset for each line, so the pattern is not recompiled inside
        // the loop.
        Matcher m = Pattern.compile(regex).matcher("");
        boolean anyMods = false;
        for (ListIterator iter = lines.listIterator(); iter.hasNext();) {
            String line = (String) iter.next();
            // A line is skipped only when an exception string is found at an index greater than
            // zero; a line that starts with it is still processed.
            if (exceptions != null) {
                boolean exception = false;
                for (String exc : exceptions) {
                    int idx = line.indexOf(exc);
                    // indexOf returns 0 when the exception string starts the line, and this test
                    // does not count that as a match.
                    if (idx > 0) {
                        exception = true;
                        break;
                    }
                }
                if (exception)
                    continue;
            }
            // Every match in the line is replaced; the all flag only decides whether later lines
            // are visited.
            m.reset(line);
            String newLine = m.replaceAll(replacement);
            if (!line.equals(newLine)) {
                iter.set(newLine);
                anyMods = true;
                // With all set to false, processing stops after the first line that changed, so at
                // most one line is rewritten.
                if (!all)
                    break;
            }
        }
        return anyMods;
    }

    /**
     * Comment out the lines starting with the prefix. On non-Windows platforms, an
     * echo line can be added after each commented line.
     */
    protected void commentLines(List lines, String prefix, boolean addExplodeLine)
    {
        for (ListIterator iter = lines.listIterator(); iter.hasNext();) {
            String line = (String) iter.next();
            // The prefix is compared after trimming, so indented lines also match, and the comment
            // prefix is put before the untrimmed original.
            if (line.trim().startsWith(prefix)) {
                iter.set(platform.getCommentPrefix() + " " + line);
                // The inserted line goes after the current element and the iterator moves past it,
                // so the added line is never checked against the prefix.
                if (addExplodeLine && !platform.isWindows())
                    iter.add("echo");
            }
        }
    }

    protected void reportInvalidScript(File file)
    {
        // Shown as a modal error dialog whose parent is the wizard, using the type's display name.
        FrontendUtil.showMessage(wizard, "The file " + file.toString() + " does not seem to be\n" +
                "a valid " + getName() + " start script.", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Append text with a given attribute set to a document.
     */
    protected void appendText(DefaultStyledDocument doc, String text, AttributeSet att)
    {
        try {
            // Inserting at the current length is always a valid position, which is why the checked
            // exception is ignored below.
            doc.insertString(doc.getLength(), text, att);
        } catch (BadLocationException ex) {
            // ignore
        }
    }

    /**
     * Append a name and the name of the integration type to a document.
     */
    protected void describeIntegration(DefaultStyledDocument doc)
    {
        // The heading word depends on whether the wizard converts a session or integrates a
        // server.
        if (wizard.isConversion())
            appendText(doc, "Conversion type: ", documentStyles.PLAIN_STYLE);
        else
            appendText(doc, "Integration type: ", documentStyles.PLAIN_STYLE);
        appendText(doc, this.getName(), documentStyles.BOLD_STYLE);

        // The JVM line is added only when the wizard has a JVM selection page.
        JvmSelectionPage jvmPage = getSettings();
        if (jvmPage != null) {
            String vendorLabel = jvmPage.getSelectedVendor().getName();
            String versionLabel = jvmPage.getSelectedVersion().getName();
            String modeLabel = jvmPage.getSelectedMode().getName();
            appendText(doc, "\nSelected JVM: ", documentStyles.PLAIN_STYLE);
            appendText(doc, vendorLabel + " " + versionLabel + " (" + modeLabel + ")", documentStyles.BOLD_STYLE);
        }

        if (!wizard.isConversion()) {
            appendText(doc, "\nStartup mode: ", documentStyles.PLAIN_STYLE);
            appendText(doc, wizard.getStartupMode().toString(), documentStyles.BOLD_STYLE);

            // The config-transfer note appears only for remote hosts in startup modes where
            // filterConfigStep keeps the config step.
            if (filterConfigStep(configStep) != null && hostStep != null) {
                appendText(doc, "\n\nImportant: ", documentStyles.BOLD_STYLE);
                // The checks run in order: automatic sync first, then a sync command, otherwise
                // manual copy.
                if (configStep.isAutoSync()) {
                    describeLocalConfigCopy(doc);
                } else if (configStep.isSyncEnabled()) {
                    describeCommandTransfer(doc);
                } else {
                    describeManualCopy(doc);
                }
            }
        }
    }

    /**
     * Names the local config file, the local sync target and the remote directory, in that order.
     */
    private void describeLocalConfigCopy(DefaultStyledDocument doc)
    {
        appendText(doc, "The local config file ", documentStyles.PLAIN_STYLE);
        appendText(doc, ConfigStore.getInstance().getConfigFile().getPath(), documentStyles.BOLD_STYLE);
        appendText(doc, " will be copied to ", documentStyles.PLAIN_STYLE);
        appendText(doc, configStep.getSyncFile().getPath(), documentStyles.BOLD_STYLE);
            appendText(doc, " when the profiling settings are changed.", documentStyles.PLAIN_STYLE);
            appendText(doc, " That directory is assumed to me mounted in such a way that the config file located at ", documentStyles.PLAIN_STYLE);
            appendText(doc, configStep.getRemoteDirectory(), documentStyles.BOLD_STYLE);
            appendText(doc, " on the remote computer will be overwritten.\n", documentStyles.PLAIN_STYLE);
    }

    /**
     * The sync mode value is shown as the command that must move the config file to the remote
     * directory.
     */
    private void describeCommandTransfer(DefaultStyledDocument doc)
    {
        appendText(doc, "The command ", documentStyles.PLAIN_STYLE);
        appendText(doc, configStep.getSyncMode(), documentStyles.BOLD_STYLE);
            appendText(doc, " will be executed when the profiling settings are changed."
                    + " That command must transfer the local config file ", documentStyles.PLAIN_STYLE);
        appendText(doc, ConfigStore.getInstance().getConfigFile().getPath(), documentStyles.BOLD_STYLE);
        appendText(doc, " to ", documentStyles.PLAIN_STYLE);
        appendText(doc, configStep.getRemoteDirectory(), documentStyles.BOLD_STYLE);
        appendText(doc, " on the remote computer.\n", documentStyles.PLAIN_STYLE);
    }

    /**
     * Used when neither automatic sync nor a sync command is set up.
     */
    private void describeManualCopy(DefaultStyledDocument doc)
    {
        appendText(doc, "The local config file ", documentStyles.PLAIN_STYLE);
        appendText(doc, ConfigStore.getInstance().getConfigFile().getPath(), documentStyles.BOLD_STYLE);
        appendText(doc, " must be copied manually to ", documentStyles.PLAIN_STYLE);
        appendText(doc, configStep.getRemoteDirectory(), documentStyles.BOLD_STYLE);
        appendText(doc, " on the remote computer when the profiling settings are changed.\n", documentStyles.PLAIN_STYLE);
    }

    /**
     * Append a brief description to the status document.
     */
    protected final void appendDescription(DefaultStyledDocument doc, String name)
    {
        appendSessionNote(doc, name, true);
    }

    /**
     * Append a note about sessions to the status document.
     */
    protected final void appendSessionNote(DefaultStyledDocument doc, String name, boolean startsProcess)
    {
        // Console mode replaces the session description with interactive prompts, and those
        // prompts set configFile and useIpAddress.
        if (wizard.isConsoleMode())
            promptForConfigFile(doc);
        else
            describeRemoteSession(doc, name, startsProcess);
    }

    protected void promptForConfigFile(DefaultStyledDocument doc)
    {
        Console console = ConsoleImpl.getInstance();
        console.println();
        console.println("The integration wizard will create a config file that can be imported in a");
        console.println("ZendeNo GUI installation via Session->Import Session Settings. The imported");
        console.println("session can be used to connect to the profiled " + getServerName() + ".");
        console.println();

        // The default is kept if the user cancels, so configFile is never left null after this
        // method returns.
        String answer = "config.xml";
        try {
            // install4j's console returns the default when the user just presses enter.
            answer = console.askString("Please enter a name for the config file:", answer);
        } catch (UserCanceledException expected) {
            expected.printStackTrace();
        }
        // A relative name resolves against the process's working directory when the file is
        // written.
        configFile = new File(answer);

        console.println();
        console.println("This computer can be addressed from another computer by host name or");
        console.println("by IP address.");
        console.println();

        try {
            // Option index 1 is "IP address"; index 0, the default, keeps host names.
            int selection = console.askOption("Please choose the preferred way:", new String[] { "Host name", "IP address" }, null, 0);
            // On cancellation this line is skipped, so the previous value, false by default, stays
            // in force.
            useIpAddress = selection == 1;
        } catch (UserCanceledException expected) {
            expected.printStackTrace();
        }
        // The summary repeats the chosen file name as typed, not the resolved path.
        appendText(doc, "\n\nA config file named " + answer + " will be created that can be imported in a ZendeNo GUI to quickly connect to the " + getServerName() + ".", documentStyles.PLAIN_STYLE);
    }

    /**
     * Describe the remote session with the given name in the status document.
     */
    protected void describeRemoteSession(DefaultStyledDocument doc, String name, boolean startsProcess)
    {
        appendText(doc, "\n\nA remote session named ", documentStyles.PLAIN_STYLE);
        appendText(doc, name, documentStyles.BOLD_STYLE);
        // OFFLINE mode gets its own text whatever startsProcess and the host are.
        if (wizard.getStartupMode() == StartupMode.OFFLINE) {
            appendText(doc, " will be created that is used for loading the profiling settings and triggers."
                    + " Please add triggers to this session or use the profiling API to record data and save snapshots to disk that can later be analyzed in the ZendeNo GUI.", documentStyles.PLAIN_STYLE);
        } else {
            // The start-script text is used only for local integrations whose session starts the
            // process; remote hosts or startsProcess false fall to the connect text.
            if (startsProcess && hostStep == null) {
                // Conversions and modes other than NOWAIT start the server from the session; local
                // NOWAIT means the user starts the script by hand.
                if (wizard.isConversion() || wizard.getStartupMode() != StartupMode.NOWAIT)
                    appendText(doc, " will be created that starts the " + getServerName() + " with profiling enabled by invoking the generated start script.", documentStyles.PLAIN_STYLE);
                else
                    appendText(doc, " will be created that connects to a running instance of the " + getServerName() + " that has been started manually with the generated start script.", documentStyles.PLAIN_STYLE);
            } else
                appendText(doc, " will be created that connects to a running instance of the " + getServerName() + " that is started with the modified " + getStartCommandName() + ".", documentStyles.PLAIN_STYLE);
        }
    }

    protected String getStartCommandName()
    {
        return "start command";
    }

    /**
     * Add a "_zendeno" suffix to a script name.
     */
    protected File withZendenoSuffix(File scriptFile)
    {
        // The extension list comes from the target platform, so a remote platform's script types
        // decide the suffix placement.
        String[] extensions = platform.getScriptExtensions();
        String name = scriptFile.toString();
        String lcname = name.toLowerCase();
        String baseName = name;
        String newExt = "";
        // Extensions are compared case-insensitively, but the original case is kept in the base
        // name; when several extensions match, the last one in the list wins. For example "run.SH"
        // gives "run_zendeno.SH".
        for (String extension : extensions) {
            String dotExt = "." + extension;
            if (lcname.endsWith(dotExt)) {
                baseName = name.substring(0, name.length() - dotExt.length());
                newExt = dotExt;
            }
        }
        // With no matching extension, the suffix is appended to the whole name, e.g. "run" gets
        // the suffix at its end.
        scriptFile = new File(baseName + "_zendeno" + newExt);
        return scriptFile;
    }

    protected List getHeaderLines(String commentPrefix)
    {
        // The prefix always gains one trailing space, so the texts below sit one space after the
        // comment marker.
        commentPrefix = getCommentPrefix(commentPrefix);
        return Arrays.asList(
                new String[] {
                        " ",
                        commentPrefix + "The following lines have been added by the",
                        commentPrefix + "application server integration wizard of " + "ZendeNo",
                        " "
                });
    }

    protected List getFooterLines(String commentPrefix)
    {
        commentPrefix = getCommentPrefix(commentPrefix);
        return Arrays.asList(
                new String[] {
                        " ",
                        commentPrefix + "end of modifications",
                        " "
                });
    }

    protected String getCommentPrefix(String commentPrefix)
    {
        // Null means the target platform's own comment prefix is used.
        if (commentPrefix == null)
            commentPrefix = platform.getCommentPrefix();
        // For example, a prefix of "#" becomes "# ".
        commentPrefix += " ";
        return commentPrefix;
    }

    /**
     * Get the line index starting with the string s.
     */
    protected int indexOfLine(List lines, String s)
    {
        int result = -1;

        // Unlike commentLines, the comparison uses the untrimmed line, so indented lines do not
        // match.
        for (ListIterator iter = lines.listIterator(); iter.hasNext();) {
            String line = (String) iter.next();

            if (line.startsWith(s)) {
                // previousIndex after next gives the index of the line just read; -1 remains when
                // no line matches or the list is empty.
                result = iter.previousIndex();
                break;
            }
        }

        return result;
    }

    /**
     * Escape backslashes in the input string.
     */
    protected String escapeBackslashes(String s)
    {
        // Each backslash is doubled, e.g. "C:\a" becomes "C:\\a", so the path survives as
        // replacement text in a regex replace.
        return s.replaceAll("\\\\", "\\\\\\\\");
    }

    /**
     * Quote the input string for replacement. 
     */
    protected String quoteForReplacement(String s)
    {
        // Escapes backslashes and dollar signs so the value is inserted literally by
        // Matcher.replaceAll.
        return Matcher.quoteReplacement(s);
    }

    protected void makeExecutable(File file)
    {
        // Windows scripts need no execute bit, so nothing is done there.
        if (!SystemUtil.isWindows())
            try {
                // The chmod process is started but not waited for, and its exit status is not
                // checked; only a failure to start it is reported.
                Runtime.getRuntime().exec(new String[] { "chmod", "a+x", file.toString() });
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
    }

    public String getServerName()
    {
        return "application server";
    }

    /**
     * Get the host name for remote attach sessions. 
     */
    protected String getHostForConfig()
    {
        // Console mode reports this machine's name or address; the GUI uses the typed host, or
        // "localhost" in local mode.
        if (wizard.isConsoleMode())
            return getLocalHostName();
        else
            return hostStep == null ? "localhost" : hostStep.getAddress();
    }

    public boolean isRemoteOnly()
    {
        return false;
    }

    public int compareTo(Object o)
    {
        // Null or non-integration objects compare as equal, so this ordering is only meaningful
        // among integration types.
        if (o == null || !(o instanceof IntegrationType))
            return 0;
        IntegrationType it = (IntegrationType) o;
        // Plain String ordering, so the comparison is case-sensitive.
        return name.compareTo(it.name);
    }

    protected File nextBackupFile(File f)
    {
        // The first candidate is name.backup, then name.backup.2, name.backup.3 and so on; a ".1"
        // suffix is never produced.
        int i = 0;
        File newFile;
        String name = f.getName();
        File parentDir = f.getParentFile();
        while (true) {
            String newName = name + ".backup";
            // The post-increment skips the numeric suffix on the first pass only, which is why
            // counting starts at 2.
            if (i++ > 0)
                newName += "." + i;
            newFile = new File(parentDir, newName);
            // Checks only that the file exists, so the loop ends at the first name that is free at
            // that moment.
            if (!newFile.exists())
                break;
        }
        return newFile;
    }

    protected List getGeneratedHeader()
    {
        // Always uses the platform's prefix; unlike getHeaderLines, this method has no override
        // argument.
        String commentPrefix = platform.getCommentPrefix() + " ";

        return Arrays.asList(new String[] {
                commentPrefix + "This file was generated by the application server",
                commentPrefix + "integration wizard of " + "ZendeNo",
                " " });
    }

    /**
     * Returns null if the config step does not apply to the current startup mode.
     */
    protected ConfigFileStep filterConfigStep(ConfigFileStep cfs)
    {
        StartupMode startupMode = wizard.getStartupMode();
        // && binds tighter than ||, so the step is dropped for WAIT, or for NOWAIT when the
        // session is remote.
        if (startupMode == StartupMode.WAIT || startupMode == StartupMode.NOWAIT && wizard.isRemoteSession())
            cfs = null;
        
        return cfs;
    }

    protected PortStep filterPortStep(PortStep portStep)
    {
        // OFFLINE sessions have no port to ask for, which matches the port 0 used in
        // getCommandArgs.
        if (wizard.getStartupMode() == StartupMode.OFFLINE)
            portStep = null;
        return portStep;
    }

}
