/*
 * Defines the abstract base for wizard integrations that add profiling options to an application
 * server's start script or JVM configuration and register a matching profiling session. A numeric
 * type constant selects a concrete subclass in create. initialize then binds the wizard context
 * and builds the shared wizard pages, and it must run before the settings, command-line and
 * summary methods are used. createSettings builds and stores the session, and buildCommandLine
 * embeds that session's id in the generated JVM options, which subclasses splice into script lines
 * with the line-editing helpers. The describe and append helpers render the summary into a styled
 * document; in console mode, runConsoleWizard instead asks for an export file and for host name or
 * IP address.
 */
package com.zendeno.frontend.appserver;

import com.welneria.framework.naming.UniqueNames;
import com.welneria.framework.util.ArgumentSplitter;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.AgentJar;
import com.zendeno.attach.Win32Helper;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appwizard.XmlDocumentStore;
import com.zendeno.frontend.appserver.integration.GenericIntegrationPage;
import com.zendeno.frontend.appserver.integration.GlassFishConfigPage;
import com.zendeno.frontend.appserver.integration.JettyPage;
import com.zendeno.frontend.appserver.integration.JsvcPage;
import com.zendeno.frontend.appserver.integration.JvmConfigIntegration;
import com.zendeno.frontend.appserver.integration.OfflineStartScriptPage;
import com.zendeno.frontend.appserver.integration.RedistStartScriptPage;
import com.zendeno.frontend.appserver.integration.RemoteApplicationPage;
import com.zendeno.frontend.appserver.integration.RemoteStartScriptPage;
import com.zendeno.frontend.appserver.integration.ServerStartScriptPage;
import com.zendeno.frontend.appserver.integration.StartScriptPage;
import com.zendeno.frontend.appserver.integration.TanukiIntegration;
import com.zendeno.frontend.appserver.integration.WebsphereIntegration;
import com.zendeno.frontend.appserver.wizard.InstallPaths;
import com.zendeno.frontend.appserver.wizard.JvmSelectionPanel;
import com.zendeno.frontend.appserver.wizard.ProfilingOptions;
import com.zendeno.frontend.appserver.wizard.ProfilingPortPage;
import com.zendeno.frontend.appserver.wizard.RemoteAddressPage;
import com.zendeno.frontend.appserver.wizard.SummaryWizardPage;
import com.zendeno.frontend.appserver.wizard.SyncSettings;
import com.zendeno.platform.HostPlatform;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Application server integration.
 */
public abstract class AppServerIntegration implements Comparable<Object> {
    /**
     * Integration type ids passed to create. The values are not contiguous or in numeric order,
     * and create has a case for each one; any other number makes create throw.
     */
    public static final int INTEGRATION_JRUN_4 = 17;
    public static final int INTEGRATION_RESIN_3_0 = 26;
    public static final int INTEGRATION_JBOSS_4 = 28;
    public static final int INTEGRATION_JETTY_10 = 29;
    public static final int INTEGRATION_TOMCAT_10 = 30;
    public static final int INTEGRATION_JETTY_11 = 31;
    public static final int INTEGRATION_GLASSFISH_6 = 32;
    public static final int INTEGRATION_WEBLOGIC_9_0 = 47;
    public static final int INTEGRATION_WEBLOGIC_9_1 = 54;
    public static final int INTEGRATION_GLASSFISH_5 = 56;
    public static final int INTEGRATION_WEBSPHERE_6_1 = 57;
    public static final int INTEGRATION_WEBLOGIC_9_2 = 59;
    public static final int INTEGRATION_TOMCAT_6 = 60;
    public static final int INTEGRATION_TOMCAT_6_EXE = 61;
    public static final int INTEGRATION_GLASSFISH_2 = 62;
    public static final int INTEGRATION_WEBLOGIC_10 = 64;
    public static final int INTEGRATION_JBOSS_5_0 = 65;
    public static final int INTEGRATION_RESIN_3_1 = 67;
    public static final int INTEGRATION_JSVC = 68;
    public static final int INTEGRATION_JETTY_6 = 69;
    public static final int INTEGRATION_TANUKI = 70;
    public static final int INTEGRATION_WEBSPHERE_7 = 71;
    public static final int INTEGRATION_WEBSPHERE_CE_2 = 72;
    public static final int INTEGRATION_COLDFUSION_8 = 73;
    public static final int INTEGRATION_GLASSFISH_3 = 74;
    public static final int INTEGRATION_JBOSS_5_1 = 75;
    public static final int INTEGRATION_WEBLOGIC_11G = 76;
    public static final int INTEGRATION_COLDFUSION_9 = 78;
    public static final int INTEGRATION_JBOSS_6 = 79;
    public static final int INTEGRATION_TOMCAT_7 = 80;
    public static final int INTEGRATION_JBOSS_7 = 81;
    public static final int INTEGRATION_WEBSPHERE_8 = 82;
    public static final int INTEGRATION_RESIN_4 = 83;
    public static final int INTEGRATION_JETTY_7 = 84;
    public static final int INTEGRATION_JETTY_8 = 85;
    public static final int INTEGRATION_VIRGO_3 = 86;
    public static final int INTEGRATION_VIRGO_2 = 87;
    public static final int INTEGRATION_SPRINGSOURCE_DM_2 = 88;
    public static final int INTEGRATION_WEBSPHERE_9 = 200;
    public static final int INTEGRATION_WEBLOGIC_12C = 90;
    public static final int INTEGRATION_COLDFUSION_10 = 91;
    public static final int INTEGRATION_JONAS_5 = 92;
    public static final int INTEGRATION_TOMCAT_8 = 93;
    public static final int INTEGRATION_COLDFUSION_11 = 94;
    public static final int INTEGRATION_GLASSFISH_4 = 95;
    public static final int INTEGRATION_WILDFLY = 96;
    public static final int INTEGRATION_JETTY_9 = 97;
    public static final int INTEGRATION_TOMCAT_9 = 98;
    public static final int INTEGRATION_WEBLOGIC_14C = 99;
    public static final int INTEGRATION_GENERIC_SERVER = 100;
    public static final int INTEGRATION_GENERIC_APPLICATION = 101;
    public static final int INTEGRATION_CONVERT_LOCAL_TO_REMOTE = 103;
    public static final int INTEGRATION_CONVERT_LOCAL_TO_OFFLINE = 104;
    public static final int INTEGRATION_CONVERT_LOCAL_TO_REDISTRIBUTED = 105;
    public static final int INTEGRATION_INSTALL4J_EXE4J = 106;
    public static final int INTEGRATION_NETBEANS_RCP = 107;
    /**
     * One shared icon returned by getIcon for every integration, loaded once when the class is
     * initialised.
     */
    public static final Icon integrationIcon = FrontendUtil.loadImage("integration_server_16.png");
    protected static final String invalidStartScriptAlert = FrontendMessages.getMessage("invalid.start.script.alert");
    protected static final String invalidConfigFileAlert = FrontendMessages.getMessage("invalid.config.file.alert");
    /**
     * Exclusion list for replaceMatchingLines, so lines that pass this flag to a Java launcher are
     * not rewritten.
     */
    private static final String[] versionArgs = new String[]{"-version"};
    /**
     * Set only by create after the subclass is constructed, because no constructor takes the type;
     * an instance built another way keeps 0.
     */
    private int type;
    private String name;
    /**
     * Session stored by the most recent createSettings call; initialize resets it to null, and
     * buildCommandLine reuses its id when it is present.
     */
    private SessionConfig savedSettings;
    protected WizardPage[] steps;
    protected InstallPaths installPaths;
    protected RemoteAddressPage remoteSettings;
    protected SummaryWizardPage scriptEditor;
    protected ProfilingPortPage portSettings;
    protected SyncSettings syncSettings;
    protected ProfilingOptions profilingOptions;
    /**
     * Wizard context given to initialize; almost every method reads it, so it must be set before
     * they are called.
     */
    protected WizardContext context;
    protected String vendor;
    protected String javaVersion;
    /**
     * Subclass-specific flag from the four-argument constructor; null when a shorter constructor
     * was used.
     */
    private Boolean option;
    /**
     * Taken from the context in initialize, or detected when the context has none; drives path
     * separators, script comments and line formats.
     */
    protected HostPlatform platform;
    /**
     * Export target for console mode, set only by runConsoleWizard; createSettings writes the
     * session there.
     */
    private File exportFile;
    /**
     * Chosen in runConsoleWizard; getLocalAddress returns the numeric address when true and the
     * host name when false.
     */
    private boolean useIpAddress = false;

    /**
     * Factory that maps a type constant to a concrete integration and its display label; some
     * cases also fix a JVM vendor and minimum Java version, and the ColdFusion cases also pass the
     * option flag. For example, INTEGRATION_WEBLOGIC_12C yields a StartScriptPage named "WebLogic
     * Server 12c" with vendor "Oracle" and version "1.7.0".
     */
    public static AppServerIntegration create(int type) {
        AppServerIntegration integration = null;

        switch (type) {
            case INTEGRATION_JRUN_4:
                integration = new JvmConfigIntegration("Macromedia JRun 4.x");
                break;
            case INTEGRATION_RESIN_3_0:
                integration = new ServerStartScriptPage("Caucho Resin 3.0");
                break;
            case INTEGRATION_JBOSS_4:
                integration = new StartScriptPage("JBoss 4.x");
                break;
            case INTEGRATION_JETTY_10:
                integration = new JettyPage("Jetty 10.x");
                break;
            case INTEGRATION_TOMCAT_10:
                integration = new StartScriptPage("Apache Tomcat 10.x");
                break;
            case INTEGRATION_JETTY_11:
                integration = new JettyPage("Jetty 11.x");
                break;
            case INTEGRATION_GLASSFISH_6:
                integration = new GlassFishConfigPage("Glassfish V6", "Oracle", "1.8.0");
                break;
            case INTEGRATION_WEBLOGIC_9_0:
                integration = new StartScriptPage("WebLogic Server 9.0", "Oracle", "1.5.0");
                break;
            case INTEGRATION_WEBLOGIC_9_1:
                integration = new StartScriptPage("WebLogic Server 9.1", "Oracle", "1.5.0");
                break;
            case INTEGRATION_GLASSFISH_5:
                integration = new GlassFishConfigPage("Glassfish V5", "Oracle", "1.8.0");
                break;
            case INTEGRATION_WEBSPHERE_6_1:
                integration = new WebsphereIntegration("IBM Websphere 6.1 Application Server", "IBM", "1.5.0");
                break;
            case INTEGRATION_WEBLOGIC_9_2:
                integration = new StartScriptPage("WebLogic Server 9.2", "Oracle", "1.5.0");
                break;
            case INTEGRATION_TOMCAT_6:
                integration = new StartScriptPage("Apache Tomcat 6.x");
                break;
            case INTEGRATION_TOMCAT_6_EXE:
                integration = new ServerStartScriptPage("Apache Tomcat 6.x (with tomcat6.exe)", "Oracle", "1.6.0");
                break;
            case INTEGRATION_GLASSFISH_2:
                integration = new GlassFishConfigPage("Glassfish V2", "Oracle", "1.5.0");
                break;
            case INTEGRATION_WEBLOGIC_10:
                integration = new StartScriptPage("WebLogic Server 10.x", "Oracle", "1.6.0");
                break;
            case INTEGRATION_JBOSS_5_0:
                integration = new StartScriptPage("JBoss 5.0");
                break;
            case INTEGRATION_RESIN_3_1:
                integration = new ServerStartScriptPage("Caucho Resin 3.1");
                break;
            case INTEGRATION_JSVC:
                integration = new JsvcPage("jsvc service");
                break;
            case INTEGRATION_JETTY_6:
                integration = new ServerStartScriptPage("Jetty 6.x");
                break;
            case INTEGRATION_TANUKI:
                integration = new TanukiIntegration("Tanuki service wrapper");
                break;
            case INTEGRATION_WEBSPHERE_7:
                integration = new WebsphereIntegration("IBM Websphere 7.0 Application Server", "IBM", "1.6.0");
                break;
            case INTEGRATION_WEBSPHERE_CE_2:
                integration = new StartScriptPage("IBM WebSphere Community Edition 2.x");
                break;
            case INTEGRATION_COLDFUSION_8:
                integration = new JvmConfigIntegration("ColdFusion 8", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            case INTEGRATION_GLASSFISH_3:
                integration = new GlassFishConfigPage("Glassfish V3", "Oracle", "1.6.0");
                break;
            case INTEGRATION_JBOSS_5_1:
                integration = new StartScriptPage("JBoss 5.1+");
                break;
            case INTEGRATION_WEBLOGIC_11G:
                integration = new StartScriptPage("WebLogic Server 11g", "Oracle", "1.6.0");
                break;
            case INTEGRATION_COLDFUSION_9:
                integration = new JvmConfigIntegration("ColdFusion 9", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            case INTEGRATION_JBOSS_6:
                integration = new StartScriptPage("JBoss 6.0");
                break;
            case INTEGRATION_TOMCAT_7:
                integration = new StartScriptPage("Apache Tomcat 7.x");
                break;
            case INTEGRATION_JBOSS_7:
                integration = new StartScriptPage("JBoss 7.x");
                break;
            case INTEGRATION_WEBSPHERE_8:
                integration = new WebsphereIntegration("IBM Websphere 8.x Application Server", "IBM", "1.6.0");
                break;
            case INTEGRATION_RESIN_4:
                integration = new ServerStartScriptPage("Caucho Resin 4.x");
                break;
            case INTEGRATION_JETTY_7:
                integration = new ServerStartScriptPage("Jetty 7.x");
                break;
            case INTEGRATION_JETTY_8:
                integration = new ServerStartScriptPage("Jetty 8.x");
                break;
            case INTEGRATION_VIRGO_3:
                integration = new StartScriptPage("Eclipse Virgo 3.x");
                break;
            case INTEGRATION_VIRGO_2:
                integration = new StartScriptPage("Eclipse Virgo 2.x");
                break;
            case INTEGRATION_SPRINGSOURCE_DM_2:
                integration = new StartScriptPage("SpringSource dm Server 2.x");
                break;
            case INTEGRATION_WEBSPHERE_9:
                integration = new WebsphereIntegration("IBM Websphere 9.x Application Server", "IBM", "1.7.0");
                break;
            case INTEGRATION_WEBLOGIC_12C:
                integration = new StartScriptPage("WebLogic Server 12c", "Oracle", "1.7.0");
                break;
            case INTEGRATION_COLDFUSION_10:
                integration = new JvmConfigIntegration("ColdFusion 10", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            case INTEGRATION_JONAS_5:
                integration = new StartScriptPage("ObjectWeb Jonas 5.x");
                break;
            case INTEGRATION_TOMCAT_8:
                integration = new StartScriptPage("Apache Tomcat 8.x");
                break;
            case INTEGRATION_COLDFUSION_11:
                integration = new JvmConfigIntegration("ColdFusion 11", "Oracle", "1.7.0", Boolean.TRUE);
                break;
            case INTEGRATION_GLASSFISH_4:
                integration = new GlassFishConfigPage("Glassfish V4", "Oracle", "1.8.0");
                break;
            case INTEGRATION_WILDFLY:
                integration = new StartScriptPage("WildFly");
                break;
            case INTEGRATION_JETTY_9:
                integration = new JettyPage("Jetty 9.x");
                break;
            case INTEGRATION_TOMCAT_9:
                integration = new StartScriptPage("Apache Tomcat 9.x");
                break;
            case INTEGRATION_WEBLOGIC_14C:
                integration = new StartScriptPage("WebLogic Server 14c", "Oracle", "1.8.0");
                break;
            case INTEGRATION_GENERIC_SERVER:
                // The generic entries are labelled from message keys and wrapped in brackets, e.g.
                // "[label]", unlike the fixed product names.
                integration = new GenericIntegrationPage("[" + FrontendMessages.getMessage("generic.application.server.label") + "]");
                break;
            case INTEGRATION_GENERIC_APPLICATION:
                integration = new RemoteApplicationPage("[" + FrontendMessages.getMessage("generic.application.label") + "]");
                break;
            case INTEGRATION_CONVERT_LOCAL_TO_REMOTE:
                integration = new RemoteStartScriptPage(FrontendMessages.getMessage("convert.local.to.remote.label"));
                break;
            case INTEGRATION_CONVERT_LOCAL_TO_OFFLINE:
                integration = new OfflineStartScriptPage(FrontendMessages.getMessage("convert.local.to.offline.label"));
                break;
            case INTEGRATION_CONVERT_LOCAL_TO_REDISTRIBUTED:
                integration = new RedistStartScriptPage(FrontendMessages.getMessage("convert.local.to.redistributed"));
                break;
            case INTEGRATION_INSTALL4J_EXE4J:
                integration = new ServerStartScriptPage("install4j/exe4j project", "Oracle", "1.6.0");
                break;
            case INTEGRATION_NETBEANS_RCP:
                integration = new ServerStartScriptPage("Netbeans RCP application", "Oracle", "1.6.0");
                break;
            // Unknown ids fail fast, so integration is never null when the type is assigned below.
            default:
                throw new IllegalArgumentException("unknown integration type: " + type);
        }

        // The type is stored after construction so that getType reports the id the caller asked
        // for, even when several ids share one subclass.
        integration.type = type;
        return integration;
    }

    /**
     * Accepts every vendor and version here; subclasses may override this to restrict the JVMs
     * offered.
     */
    public boolean accepts(String vendor, String version) {
        return true;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * profilingOptions is created in initialize, so this must not be called before it.
     */
    public boolean hasProfilingOptions() {
        return profilingOptions.isEnabled();
    }

    /**
     * Leaves vendor and Java version null, meaning the integration does not fix a JVM.
     */
    protected AppServerIntegration(String name) {
        this(name, null, null);
    }

    protected AppServerIntegration(String name, String vendor, String javaVersion) {
        this(name, vendor, javaVersion, (Boolean) null);
    }

    /**
     * All constructors end here; type and the wizard pages are set later by create and initialize.
     */
    protected AppServerIntegration(String name, String vendor, String javaVersion, Boolean option) {
        this.name = name;
        this.vendor = vendor;
        this.javaVersion = javaVersion;
        this.option = option;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public Icon getIcon() {
        return integrationIcon;
    }

    public WizardPage[] getSteps() {
        return steps;
    }

    public SyncSettings getSyncSettings() {
        return syncSettings;
    }

    /**
     * Delegates to the context, so it reflects the JVM chosen in the wizard at the time of the
     * call.
     */
    public JvmSelectionPanel getWizardSettings() {
        return context.getJvmSelection();
    }

    public String getVendor() {
        return vendor;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public Boolean getOption() {
        return option;
    }

    public SessionConfig getSavedSettings() {
        return savedSettings;
    }

    public HostPlatform getPlatform() {
        return platform;
    }

    /**
     * Must be called before building settings or command lines; it rebinds the context and
     * discards any session saved by an earlier run.
     */
    public void initialize(WizardContext context) {
        this.context = context;
        platform = context.getPlatform();
        savedSettings = null;

        // With a platform from the context, the install path, remote address and sync pages are
        // created; without one, those three stay null and the host platform is detected instead.
        if (platform != null) {
            installPaths = new InstallPaths(context);
            remoteSettings = new RemoteAddressPage(context);
            syncSettings = new SyncSettings(context);
        } else {
            installPaths = null;
            remoteSettings = null;
            syncSettings = null;
            // Later code reads platform freely, so it is filled in even on this branch.
            platform = HostPlatform.detectOrDefault();
        }

        // The summary, profiling options and port pages are needed in both branches and are always
        // created.
        scriptEditor = new SummaryWizardPage(context);
        profilingOptions = new ProfilingOptions(context);
        portSettings = new ProfilingPortPage(context);
    }

    protected WizardContext getContext() {
        return context;
    }

    /**
     * Builds a remote-attach session from the wizard pages, saves or exports it, and remembers it
     * in savedSettings for buildCommandLine. The two suffix arguments become the start and stop
     * commands only in the case chosen below.
     */
    protected SessionConfig createSettings(String fileName, String suffix1, String suffix2) {
        SessionConfig settings = new SessionConfig();
        settings.setLocal(false);
        settings.setSessionType(SessionType.REMOTE_ATTACH);
        // The port page holds text; a non-numeric value makes parseInt throw NumberFormatException
        // before anything is saved.
        int port = Integer.parseInt(portSettings.getPort());
        settings.setPort(port);

        // Local attach is turned on only on Windows and only when the subclass overrides
        // supportsLocalAttach to return true.
        if (platform.isWindows() && supportsLocalAttach()) {
            settings.setLocalAttach(true);
        }

        // In WAIT mode the filter yields null, so no sync settings are copied into the session.
        SyncSettings filteredSyncSettings = filterSyncSettings(syncSettings);
        if (filteredSyncSettings != null) {
            filteredSyncSettings.apply(settings);
        }

        // Console mode has no GUI session list to show, so the session is named after the file,
        // addressed by this machine's address, and exported to exportFile.
        if (context.isConsoleMode()) {
            settings.setName(fileName);
            settings.setHost(getLocalAddress());
            // In NOWAIT mode the session must not wait on startup, since the JVM runs without the
            // GUI attached.
            if (context.getStartupMode() == ConversionWizard.NOWAIT) {
                settings.setWaitOnStartup(false);
            }

            // A failed export is reported on the console and does not stop the method; the session
            // is still registered and returned.
            try {
                ConfigManager.getInstance().exportSessionsToFile(Collections.singletonList(settings), exportFile);
            } catch (Exception e) {
                Console console = ConsoleImpl.getInstance();
                console.println("Could not save to " + exportFile);
                console.println("Reason: " + e.getMessage());
            }

            // In WAIT mode the console run only exports the file and does not add the session to
            // the local configuration.
            if (context.getStartupMode() != ConversionWizard.WAIT) {
                registerSettings(fileName, settings);
            }
        } else {
            // When a remote address page exists it fills in the remote host for the session, using
            // the parsed port.
            if (remoteSettings != null) {
                remoteSettings.apply(settings, port);
            }

            // Start and stop commands are set only when there is no remote page and the run is
            // either a conversion or uses WAIT mode; e.g. a local WAIT integration with suffix1
            // "start.sh" gets executeStartCommand true and startCommand "start.sh".
            boolean copySync = remoteSettings == null;
            boolean nowait = context.isConversion() || context.getStartupMode() == ConversionWizard.WAIT;
            boolean isSyncSettingMode = copySync && nowait;

            if (suffix1 != null && isSyncSettingMode) {
                settings.setExecuteStartCommand(true);
                settings.setStartCommand(suffix1);
            }

            if (suffix2 != null && isSyncSettingMode) {
                settings.setExecuteStopCommand(true);
                settings.setStopCommand(suffix2);
            }

            // In GUI mode the session is always registered, whatever the startup mode.
            registerSettings(fileName, settings);
        }

        // Stored before returning so that a later buildCommandLine call embeds this session's id.
        savedSettings = settings;
        return settings;
    }

    /**
     * Gives the session a name that is unique among the existing sessions, based on fileName,
     * appends it, and saves the whole configuration at once.
     */
    private void registerSettings(String fileName, SessionConfig settings) {
        ConfigManager app = ConfigManager.getInstance();
        List sessions = app.getSessions();
        UniqueNames.assign(fileName, settings, sessions);
        sessions.add(settings);
        app.saveConfig();
    }

    protected boolean supportsLocalAttach() {
        return false;
    }

    /**
     * Address other machines use to reach this one in console mode; on lookup failure the stack
     * trace is printed and the literal "<error>" is returned as the host.
     */
    public String getLocalAddress() {
        try {
            InetAddress address = Inet4Address.getLocalHost();
            return this.useIpAddress ? address.getHostAddress() : address.getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "<error>";
        }
    }

    /**
     * Reads a script into a mutable list; the helpers below edit this list in place before
     * saveScript writes it.
     */
    protected LinkedList<String> readLines(File file) {
        return XmlDocumentStore.readLines(file, context);
    }

    /**
     * Writes the edited lines through the same store, passing the platform so that the output
     * suits the target system.
     */
    protected boolean saveScript(List<String> lines, File file) {
        return XmlDocumentStore.writeLines(lines, file, context, this.getPlatform());
    }

    /**
     * An empty list also counts as blank, since the loop never clears the flag.
     */
    protected boolean isBlank(List<String> lines) {
        boolean isBlank = true;

        for (String line : lines) {
            if (line.trim().length() > 0) {
                isBlank = false;
                break;
            }
        }

        return isBlank;
    }

    /**
     * Inserts the environment-variable lines at index, shifting the later lines down; a null
     * variable name leaves the list unchanged.
     */
    protected void insertLines(List<String> lines, int index, String name) {
        if (name != null) {
            lines.addAll(index, buildEnvLines(name, buildCommandLine(), this.getSpacer()));
        }

    }

    /**
     * Separator between the generated options and the variable's previous value; subclasses may
     * override it.
     */
    protected String getSpacer() {
        return " ";
    }

    /**
     * Produces lines that prepend commandLine to an existing variable. With name JAVA_OPTS and
     * commandLine "-X", Windows gives "set JAVA_OPTS=-X %JAVA_OPTS%" and other systems give
     * JAVA_OPTS="-X $JAVA_OPTS" followed by "export JAVA_OPTS".
     */
    protected List<String> buildEnvLines(String name, String commandLine, String spacer) {
        // The spacer is appended only when missing, so a command line from buildCommandLine, which
        // already ends in a space, is not doubled.
        if (!commandLine.endsWith(spacer)) {
            commandLine = commandLine + spacer;
        }

        String[] envLines;
        if (platform.isWindows()) {
            envLines = new String[]{"set " + name + "=" + commandLine + "%" + name + "%"};
        } else {
            envLines = new String[]{name + "=\"" + commandLine + "$" + name + "\"", "export " + name};
        }

        return Arrays.asList(envLines);
    }

    /**
     * Directory holding the native agent library. Without an install path page it asks AgentJar
     * for the local library directory matching the chosen bitness; with one it builds the path for
     * the target machine.
     */
    private String getBinPath() {
        if (installPaths == null) {
            File libraryDir;
            if (getWizardSettings().isUse64Bit()) {
                libraryDir = AgentJar.findLibraryDirectory(true);
            } else {
                libraryDir = AgentJar.findLibraryDirectory(false);
            }

            // "unknown" goes into the command line as a literal path when no library directory is
            // found.
            if (libraryDir == null) {
                return "unknown";
            } else {
                // On Windows the short path form is used, so a directory containing spaces does
                // not break the unquoted option.
                return PlatformDetector.isWindows() ? Win32Helper.toShortPath(libraryDir.getPath()) : libraryDir.getPath();
            }
        } else {
            // E.g. install dir "/opt/zn" with an empty bundle path gives "/opt/zn/bin/" followed
            // by the arch name for the chosen bitness.
            StringBuilder builder = new StringBuilder();
            this.appendDirectory(installPaths.getInstallDirectory(), builder);
            this.appendDirectory(platform.getBundlePath(), builder);
            builder.append("bin");
            builder.append(platform.getPathSeparator());
            builder.append(platform.getArchName(getWizardSettings().isUse64Bit()));
            return builder.toString();
        }
    }

    /**
     * Appends dir followed by exactly one separator; an empty dir adds nothing, so an empty bundle
     * path leaves no doubled separator.
     */
    private void appendDirectory(String dir, StringBuilder buffer) {
        if (!dir.isEmpty()) {
            buffer.append(dir);
            if (!dir.endsWith(platform.getPathSeparator())) {
                buffer.append(platform.getPathSeparator());
            }
        }

    }

    /**
     * Assembles the JVM options that load the profiling agent from three groups: the mode options,
     * the version-specific options and the interface options for the chosen JVM. Each non-empty
     * group is expanded by the mode's buildArguments and followed by a space, so a non-empty
     * result always ends in a space. Fails with a RuntimeException when the registry has no
     * interface for the chosen version and mode.
     */
    protected String buildCommandLine() {
        VendorRegistry registry = VendorRegistry.getInstance();
        JvmSelectionPanel jvmSelection = getWizardSettings();
        JvmVersion jvmVersion = jvmSelection.getJvmVersion();
        ModeDefinition modeConfig = jvmSelection.getModeConfig();
        InterfaceDefinition interfaceInfo = registry.findInterface(jvmVersion, modeConfig);
        if (interfaceInfo == null) {
            throw new RuntimeException("Profiling interface could not be found in registry.");
        } else {
            String modeParameters = modeConfig.getJvmOptions().trim();
            String versionParameters = jvmVersion.getSpecificOptions().trim();
            String interfaceParameters = interfaceInfo.getOptions().trim();
            StringBuilder builder = new StringBuilder();
            ModeDefinition.NamedParameter identifiedOptions = null;
            ConversionWizard conversionWizard = context.getStartupMode();
            // In WAIT mode no session id or config path is passed, so identifiedOptions stays
            // null.
            if (conversionWizard != ConversionWizard.WAIT) {
                String sessionId;
                // When createSettings has run, its session id is reused so that the agent matches
                // the saved session; otherwise a fresh id is drawn.
                if (savedSettings != null) {
                    sessionId = savedSettings.getId();
                } else {
                    sessionId = ConfigManager.getInstance().newSessionId();
                }

                String configPath;
                // NOWAIT with sync disabled passes neither config path nor session id.
                if (conversionWizard == ConversionWizard.NOWAIT && syncSettings != null && syncSettings.isSyncDisabled()) {
                    configPath = null;
                    sessionId = null;
                } else if (remoteSettings == null) {
                    configPath = ConfigManager.getInstance().getConfigFile().getPath();
                    // Short paths are used on Windows only when the subclass reports that the path
                    // is not quoted.
                    if (PlatformDetector.isWindows() && !isPathQuoted()) {
                        configPath = Win32Helper.toShortPath(configPath);
                    }
                } else if (syncSettings != null) {
                    configPath = syncSettings.getRemoteDirectory();
                    if (!configPath.endsWith(platform.getPathSeparator())) {
                        configPath = configPath + platform.getPathSeparator();
                    }

                    // For a remote target, the path is the remote sync directory plus the file
                    // name. A missing trailing separator is added first: "/opt/prof" becomes
                    // "/opt/prof/zendeno_config.xml".
                    configPath = configPath + "zendeno_config.xml";
                } else {
                    configPath = null;
                }

                // Bundles id, config path and the startup mode's code for buildArguments; any of
                // the first two may be null here.
                identifiedOptions = new ModeDefinition.NamedParameter(sessionId, configPath, conversionWizard.getCode());
            }

            // Offline mode opens no profiling port, so 0 is passed and the port page is not read.
            int port = 0;
            if (conversionWizard != ConversionWizard.OFFLINE) {
                port = Integer.parseInt(portSettings.getPort());
            }

            // Full path of the agent library: the bin path, a separator, then the
            // platform-specific file name for the interface's library.
            String libraryPath = this.getBinPath() + platform.getPathSeparator() + platform.toLibFileName(interfaceInfo.getLibrary());
            if (modeParameters.length() > 0) {
                builder.append(modeConfig.buildArguments(port, modeParameters, identifiedOptions, libraryPath));
                builder.append(' ');
            }

            if (versionParameters.length() > 0) {
                builder.append(modeConfig.buildArguments(port, versionParameters, identifiedOptions, libraryPath));
                builder.append(' ');
            }

            if (interfaceParameters.length() > 0) {
                builder.append(modeConfig.buildArguments(port, interfaceParameters, identifiedOptions, libraryPath));
                builder.append(' ');
            }

            return builder.toString();
        }
    }

    /**
     * Default assumes the caller quotes the config path; subclasses that insert it unquoted return
     * false to get Windows short paths.
     */
    protected boolean isPathQuoted() {
        return true;
    }

    /**
     * Rewrites matching lines with no exclusions; replaceAll false stops after the first line that
     * actually changes.
     */
    protected boolean replaceLines(List<String> lines, String regex, String replacement, boolean replaceAll) {
        return replaceLinesExcept(lines, regex, replacement, replaceAll, null);
    }

    /**
     * Rewrites every matching line except those containing the versionArgs flag.
     */
    protected boolean replaceMatchingLines(List<String> lines, String regex, String replacement) {
        return replaceLinesExcept(lines, regex, replacement, true, versionArgs);
    }

    /**
     * Applies a regex replacement to each line in place and returns whether any line changed. A
     * line counts as changed only when the result differs from the original, so a match that
     * replaces text with itself returns false.
     */
    protected boolean replaceLinesExcept(List<String> lines, String regex, String replacement, boolean replaceAll, String[] except) {
        // braces are matched literally
        regex = regex.replaceAll("\\{", "\\\\{");
        regex = regex.replaceAll("\\}", "\\\\}");
        // The matcher is built once and reset for each line, so the pattern is compiled a single
        // time per call.
        Matcher matcher = Pattern.compile(regex).matcher("");
        ListIterator iterator = lines.listIterator();
        boolean isReplaced = false;

        nextLine:
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            if (except != null) {
                for (String excluded : except) {
                    // A line is skipped when an excluded string occurs in it after position 0;
                    // indexOf returns 0 for a match at the very start, which does not skip the
                    // line.
                    if (line.indexOf(excluded) > 0) {
                        continue nextLine;
                    }
                }
            }

            matcher.reset(line);
            String s1 = matcher.replaceAll(replacement);
            if (!line.equals(s1)) {
                iterator.set(s1);
                isReplaced = true;
                // With replaceAll false the method returns at the first changed line, leaving
                // later matches untouched.
                if (!replaceAll) {
                    return true;
                }
            }
        }

        return isReplaced;
    }

    /**
     * Turns matching lines into script comments. A line matches when its trimmed text starts with
     * prefix; the original line, including its indentation, is kept after the comment prefix. E.g.
     * with comment prefix "#", the line "  export X" and prefix "export" become "#   export X".
     */
    protected void prefixLines(List<String> lines, String prefix) {
        ListIterator iterator = lines.listIterator();

        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            String trimmed = line.trim();
            if (trimmed.startsWith(prefix)) {
                iterator.set(platform.getScriptCommentPrefix() + " " + line);
            }
        }

    }

    /**
     * Shows an error dialog naming the file and this integration's display name.
     */
    protected void showStartScriptError(File file) {
        String message = FrontendMessages.buildText("error.reading.start.script.message", "The file {0,comment:file path} does not seem to be\na valid {1,comment:app server name} start script.").format(file, this.getName());
        DialogUtil.showMessage(context, FrontendMessages.getMessage("error.reading.start.script.alert"), message, 0);
    }

    /**
     * Always inserts at the current end, so text accumulates in call order; the
     * BadLocationException required by insertString is caught and dropped.
     */
    protected void appendText(DefaultStyledDocument doc, String text, AttributeSet style) {
        try {
            doc.insertString(doc.getLength(), text, style);
        } catch (BadLocationException e) {
        }

    }

    /**
     * Writes the summary: the integration or conversion label, the integration name in bold, the
     * selected JVM as "vendor version (mode)", and for non-conversions the startup mode plus a
     * sync notice.
     */
    protected void describeSettings(DefaultStyledDocument doc) {
        if (context.isConversion()) {
            appendLabel(doc, FrontendMessages.getMessage("appserver.conversion.type.label"));
        } else {
            appendLabel(doc, FrontendMessages.getMessage("appserver.integration.type.label"));
        }

        appendText(doc, this.getName(), SummaryWizardPage.BOLD_STYLE);
        JvmSelectionPanel jvmSelectionPanel = getWizardSettings();
        if (jvmSelectionPanel != null) {
            String vendor = jvmSelectionPanel.getVendor().getName();
            String version = jvmSelectionPanel.getJvmVersion().getId();
            String mode = jvmSelectionPanel.getModeConfig().getKey();
            appendSpacedText(doc, FrontendMessages.getMessage("appserver.selected.jvm.label"), 1);
            appendText(doc, vendor + " " + version + " (" + mode + ")", SummaryWizardPage.BOLD_STYLE);
        }

        // Startup mode and sync are described only for integrations, not conversions.
        if (!context.isConversion()) {
            appendSpacedText(doc, FrontendMessages.getMessage("appserver.startup.mode.label"), 1);
            appendText(doc, context.getStartupMode().toString(), SummaryWizardPage.BOLD_STYLE);
            // The notice appears only outside WAIT mode and only with a remote page; the sync kind
            // is checked in the order copy, command, SSH, and manual is the fallback.
            if (this.filterSyncSettings(syncSettings) != null) {
                if (remoteSettings != null) {
                    appendSpacedText(doc, FrontendMessages.getMessage("appserver.important.label"), 2);
                    if (syncSettings.isCopy()) {
                        describeCopySync(doc);
                    } else if (syncSettings.isCommand()) {
                        describeSyncCommand(doc);
                    } else if (syncSettings.isSsh()) {
                        describeSshSync(doc);
                    } else {
                        describeManualSync(doc);
                    }
                }
            }
        }

    }

    /**
     * Appends only as many newlines as needed for the document to end in two; e.g. text ending
     * "abc\n" gets one more, and text already ending "\n\n" gets none.
     */
    protected void ensureBlankLine(DefaultStyledDocument doc) {
        appendText(doc, ArgumentSplitter.repeat((CharSequence)"\n", Math.max(0, 2 - this.countTrailingNewlines(doc))), SummaryWizardPage.PLAIN_STYLE);
    }

    protected void appendLabel(DefaultStyledDocument doc, String text) {
        appendText(doc, text + " ", SummaryWizardPage.PLAIN_STYLE);
    }

    /**
     * Starts the text after newLines line breaks and ends it with a space, like appendLabel.
     */
    protected void appendSpacedText(DefaultStyledDocument doc, String text, int newLines) {
        appendLabel(doc, ArgumentSplitter.repeat((CharSequence)"\n", newLines) + text);
    }

    protected void appendHtml(DefaultStyledDocument doc, String htmlText) {
        appendXhtml(doc, htmlText, 0);
    }

    /**
     * Parses a small XHTML fragment and renders it with styles, then adds newLines line breaks.
     * Wrapping the fragment in an html element gives the parser a single root, so mixed text and
     * tags parse; a parse error prints the text and is rethrown as a RuntimeException.
     */
    protected void appendXhtml(DefaultStyledDocument doc, String xhtmlText, int newLines) {
        SAXBuilder builder = new SAXBuilder();

        try {
            Document document = builder.build(new InputSource(new StringReader("<html>" + xhtmlText + "</html>")));
            this.appendElement(doc, document.getRootElement());
            this.appendText(doc, ArgumentSplitter.repeat((CharSequence)"\n", newLines), SummaryWizardPage.PLAIN_STYLE);
        } catch (Exception e) {
            System.err.println("Error for XHTML text \"" + xhtmlText + "\"");
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks child nodes in order: text is plain, p forces a blank line before its content, tt is
     * monospaced and b is bold. Any other element is unwrapped and its children rendered.
     */
    private void appendElement(DefaultStyledDocument doc, Element element) {
        for (Content content : element.getContent()) {
            if ((Object) content instanceof Text) {
                this.appendText(doc, ((Text) (Object) content).getText(), SummaryWizardPage.PLAIN_STYLE);
            } else if (content instanceof Element) {
                Element child = (Element) content;
                switch (child.getName()) {
                    case "p":
                        ensureBlankLine(doc);
                        appendElement(doc, child);
                        break;
                    // getText returns only the element's own text, so markup nested inside tt or b
                    // does not appear in the output.
                    case "tt":
                        appendText(doc, child.getText(), SummaryWizardPage.MONOSPACE_STYLE);
                        break;
                    case "b":
                        appendText(doc, child.getText(), SummaryWizardPage.BOLD_STYLE);
                        break;
                    default:
                        appendElement(doc, child);
                        break;
                }
            }
        }
    }

    /**
     * Looks at the last two characters only and returns 2, 1 or 0 trailing newlines; a document
     * shorter than two characters counts as 0.
     */
    private int countTrailingNewlines(DefaultStyledDocument doc) {
        int length = doc.getLength();
        if (length >= 2) {
            try {
                String text = doc.getText(length - 2, 2);
                if (text.equals("\n\n")) {
                    return 2;
                }

                if (!text.endsWith("\n")) {
                    return 0;
                }

                return 1;
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Describes copying through a mounted directory: local config path, mount directory and remote
     * directory fill the three placeholders.
     */
    private void describeCopySync(DefaultStyledDocument doc) {
        appendXhtml(doc, FrontendMessages.buildHtml("appserver.sync.copy.notice", "The local config file <b>{0,comment:file path}</b> will be copied to <b>{1,comment:file path}</b> when the profiling settings are changed. That directory is assumed to me mounted in such a way that the config file located at <b>{2,comment:file path}</b> on the remote computer will be overwritten.").format(ConfigManager.getInstance().getConfigFile().getPath(), syncSettings.getMountDirectory().getPath(), syncSettings.getRemoteDirectory()), 1);
    }

    /**
     * Describes the user-supplied transfer command, the local config path and the remote
     * directory.
     */
    private void describeSyncCommand(DefaultStyledDocument doc) {
        appendXhtml(doc, FrontendMessages.buildHtml("appserver.sync.notice", "The command <b>{0,comment:shell command}</b> will be executed when the profiling settings are changed. That command must transfer the local config file <b>{1,comment:file path}</b> to <b>{2,comment:file path}</b> on the remote computer.").format(syncSettings.getCommand(), ConfigManager.getInstance().getConfigFile().getPath(), syncSettings.getRemoteDirectory()), 1);
    }

    /**
     * Describes a manual copy of the local config file to the remote directory.
     */
    private void describeManualSync(DefaultStyledDocument doc) {
        appendXhtml(doc, FrontendMessages.buildHtml("appserver.sync.manual.notice", "The local config file <b>{0,comment:file path}</b> must be copied manually to <b>{1,comment:file path}</b> on the remote computer when the profiling settings are changed.").format(ConfigManager.getInstance().getConfigFile().getPath(), syncSettings.getRemoteDirectory()), 1);
    }

    /**
     * Describes SSH transfer to the configured SSH target rather than to the remote directory.
     */
    private void describeSshSync(DefaultStyledDocument doc) {
        appendXhtml(doc, FrontendMessages.buildHtml("appserver.sync.ssh.notice", "The local config file <b>{0,comment:file path}</b> will be transferred via SSH to <b>{1,comment:file path}</b> when the profiling settings are changed.").format(ConfigManager.getInstance().getConfigFile().getPath(), syncSettings.getSshTarget()), 1);
    }

    /**
     * Same as appendNoticeOrConsole with isRemote true.
     */
    protected final void appendNotice(DefaultStyledDocument doc, String sessionName) {
        appendNoticeOrConsole(doc, sessionName, true);
    }

    /**
     * In console mode the console dialogue runs instead of the summary notice; in GUI mode the
     * session notice is appended.
     */
    protected final void appendNoticeOrConsole(DefaultStyledDocument doc, String sessionName, boolean isRemote) {
        if (context.isConsoleMode()) {
            try {
                this.runConsoleWizard(doc);
            } catch (UserCanceledException e) {
            }
        } else {
            this.describeSessionNotice(doc, sessionName, isRemote);
        }

    }

    /**
     * Console dialogue that sets exportFile and useIpAddress, which createSettings then reads, so
     * it must run before createSettings in console mode. It finishes by appending a line naming
     * the config file to the summary.
     */
    protected void runConsoleWizard(DefaultStyledDocument doc) throws UserCanceledException {
        Console console = ConsoleImpl.getInstance();
        console.println();
        console.more(FrontendMessages.getText("appserver.import.console.notice", "The integration wizard will create a config file that can be imported in a ZendeNo GUI installation via Session->Import Session Settings. The imported session can be used to connect to the profiled JVM."));
        console.println();
        String fileName = "zendeno_config.xml";

        try {
            // If the user cancels, the default "zendeno_config.xml" in the working directory is
            // kept.
            fileName = console.askString(FrontendMessages.getMessage("enter.config.file.label"), fileName);
        } catch (UserCanceledException e) {
            e.printStackTrace();
        }

        // A relative name resolves against the working directory when the file is written.
        this.exportFile = new File(fileName);
        console.println();
        console.more(FrontendMessages.getText("appserver.import.console.host.notice", "This computer can be addressed from another computer by host name or by IP address."));
        console.println();

        try {
            // Option index 1 is the IP address choice; index 0, the default, or a cancel keeps the
            // host name.
            useIpAddress = console.askOption(FrontendMessages.getMessage("choose.preferred.way.label"), new String[]{FrontendMessages.getMessage("host.name.radio"), FrontendMessages.getMessage("ip.address.radio")}, null, 0) == 1;
        } catch (UserCanceledException e) {
            e.printStackTrace();
        }

        String message = FrontendMessages.buildText("appserver.import.console.config.notice", "A config file named {0,comment:file path} will be created that can be imported in a ZendeNo GUI to quickly connect to the profiled JVM.").format(fileName);
        appendText(doc, "\n\n" + message, SummaryWizardPage.PLAIN_STYLE);
    }

    /**
     * Appends one of four session notices after a blank line, chosen in this order: offline mode;
     * a remote session with no remote page, split into NOWAIT for integrations and everything
     * else; otherwise the notice naming the modified launch item from getLaunchLabel.
     */
    protected void describeSessionNotice(DefaultStyledDocument doc, String configName, boolean isRemote) {
        appendText(doc, "\n\n", SummaryWizardPage.PLAIN_STYLE);
        if (context.getStartupMode() == ConversionWizard.OFFLINE) {
            appendHtml(doc, FrontendMessages.buildHtml("appserver.session.offline.notice", "A remote session named <b>{0}</b> will be created that is used for loading the profiling settings and triggers. Please add triggers to this session or use the profiling API to record data and save snapshots to disk that can later be analyzed in the ZendeNo GUI.").format(configName));
        } else if (isRemote && remoteSettings == null) {
            if (!context.isConversion() && context.getStartupMode() == ConversionWizard.NOWAIT) {
                appendHtml(doc, FrontendMessages.buildHtml("appserver.session.nowait.notice", "A remote session named <b>{0}</b> will be created that connects to a running instance of the profiled JVM that has been started manually with the generated start script.").format(configName));
            } else {
                appendHtml(doc, FrontendMessages.buildHtml("appserver.session.remote.notice", "A remote session named <b>{0}</b> will be created that starts the JVM with profiling enabled by invoking the generated start script.").format(configName));
            }
        } else {
            appendHtml(doc, FrontendMessages.buildHtml("appserver.session.local.notice", "A remote session named <b>{0}</b> will be created that connects to a running instance of the profiled JVM that is started with the modified {1,comment:start script type}.").format(configName, this.getLaunchLabel()));
        }

    }

    /**
     * Text for the modified start item in the local notice; subclasses may override it with a more
     * specific label.
     */
    protected String getLaunchLabel() {
        return FrontendMessages.getMessage("appserver.start.command.launch.label");
    }

    /**
     * Name for the modified copy of a script, built from the platform's script extensions.
     */
    protected File getModifiedFile(File file) {
        String[] extensions = this.platform.getScriptExtensions();

        String script = file.toString();
        String lowerCaseScript = script.toLowerCase();
        String baseName = script;
        String suffix = "";

        // Extensions are compared without regard to case, but the original case of the base name
        // is kept. If several extensions match, the last matching one in the list wins. For
        // example, "run.SH" becomes "run_zendeno.SH".
        for (String extension : extensions) {
            String dotExtension = "." + extension;
            if (lowerCaseScript.endsWith(dotExtension)) {
                baseName = script.substring(0, script.length() - dotExtension.length());
                suffix = dotExtension;
            }
        }

        // When no extension matches, the suffix is empty, so "start" becomes "start_zendeno".
        return new File(baseName + "_zendeno" + suffix);
    }

    /**
     * Comment block placed before inserted lines; the lines holding a single space act as spacers
     * around the two comment lines.
     */
    protected List<String> getStartMarkerLines() {
        String prefix = getMarkerPrefix();
        return Arrays.asList(" ", prefix + "The following lines have been added by the", prefix + "application server integration wizard of " + "ZendeNo", " ");
    }

    /**
     * Matching comment block placed after inserted lines.
     */
    protected List<String> getEndMarkerLines() {
        String prefix = getMarkerPrefix();
        return Arrays.asList(" ", prefix + "end of modifications", " ");
    }

    protected String getMarkerPrefix() {
        return this.platform.getScriptCommentPrefix() + " ";
    }

    /**
     * Returns the index of the first line that starts with pattern, compared as plain text and not
     * as a regex, or -1 when none does.
     */
    protected int indexOfLine(List list, String pattern) {
        int index = -1;
        ListIterator iterator = list.listIterator();

        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            if (line.startsWith(pattern)) {
                index = iterator.previousIndex();
                break;
            }
        }

        return index;
    }

    /**
     * Doubles each backslash, e.g. C:\a becomes C:\\a, so that a path keeps its backslashes when
     * used as a regex replacement.
     */
    protected String escapeBackslashes(String str) {
        return str.replaceAll("\\\\", "\\\\\\\\");
    }

    /**
     * Escapes backslashes and dollar signs so that str is inserted literally by replaceLines.
     */
    protected String quoteReplacement(String str) {
        return Matcher.quoteReplacement(str);
    }

    /**
     * Sets the execute bit for all users with chmod on non-Windows systems; an IOException
     * starting the command is printed and otherwise ignored.
     */
    protected void makeExecutable(File file) {
        if (!PlatformDetector.isWindows()) {
            try {
                Runtime.getRuntime().exec(new String[]{"chmod", "a+x", file.toString()});
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }

    }

    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.application.server");
    }

    /**
     * In console mode the session host is this machine's address; in GUI mode it is localhost
     * without a remote page, otherwise the host entered on that page.
     */
    protected String getSessionHost() {
        if (context.isConsoleMode()) {
            return this.getLocalAddress();
        } else {
            return remoteSettings == null ? "localhost" : remoteSettings.getHost();
        }
    }

    /**
     * False whenever there is no remote page, which is the case when the context had no platform.
     */
    public boolean isRemote() {
        return remoteSettings != null && remoteSettings.isRemote();
    }

    public boolean supportsConfigReuse() {
        return false;
    }

    /**
     * Orders integrations by name; any non-integration object compares as equal.
     */
    @Override
    public int compareTo(Object object) {
        return object instanceof AppServerIntegration ? name.compareTo(((AppServerIntegration) object).name) : 0;
    }

    /**
     * Picks the first backup name that does not yet exist. The post-increment skips 1: for
     * "run.sh" the candidates are "run.sh.backup", then "run.sh.backup.2", then "run.sh.backup.3".
     */
    protected File nextBackupFile(File file) {
        int suffixNumber = 0;
        String fileName = file.getName();
        File parentDir = file.getParentFile();

        File backupFile;
        do {
            String backupFileName = fileName + ".backup" + (suffixNumber++ > 0 ? "." + suffixNumber : "");
            backupFile = new File(parentDir, backupFileName);
        } while (backupFile.exists());

        return backupFile;
    }

    /**
     * Header for a fully generated script, using the platform's comment prefix followed by a
     * spacer line.
     */
    protected List<String> getGeneratedHeaderLines() {
        String prefix = platform.getScriptCommentPrefix() + " ";
        return Arrays.asList(prefix + "This file was generated by the application server", prefix + "integration wizard of " + "ZendeNo", " ");
    }

    // no config synchronization when the startup mode waits for the GUI
    protected SyncSettings filterSyncSettings(SyncSettings syncSettings) {
        // createSettings and describeSettings both call this, so in WAIT mode the sync settings
        // are neither applied nor described.
        return context.getStartupMode() != ConversionWizard.WAIT ? syncSettings : null;
    }

    // no profiling port in offline mode
    protected ProfilingPortPage filterPortSettings(ProfilingPortPage portSettings) {
        return context.getStartupMode() != ConversionWizard.OFFLINE ? portSettings : null;
    }
}
