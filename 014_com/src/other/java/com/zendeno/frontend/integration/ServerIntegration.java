/*
 * Base class for wizard integrations that change a server's or application's start script or
 * config so it launches with profiling options, and that record a matching remote-attach session.
 * forType maps a numeric type code to a concrete subclass and stamps the code on it. setSession
 * must run next, because it builds the install, remote, config, port, start-script and summary
 * setup objects that most other methods dereference. buildCommandLine assembles JVM arguments from
 * the selected JVM version, mode and registry interface, insertLines wraps them in shell-specific
 * environment lines for the script-editing helpers, and createSettings builds and stores a
 * SessionConfig whose key later buildCommandLine calls reuse. describeSettings and
 * appendDescription render a styled summary, and in console mode appendDescription also asks for
 * the output file and host addressing that createSettings then uses.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.selection.NameUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.AttachPaths;
import com.zendeno.attach.Win32Helper;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.ConfigFileHelper;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.frontend.integration.setup.InstallSetup;
import com.zendeno.frontend.integration.setup.JvmSelection;
import com.zendeno.frontend.integration.setup.LocalConfigSetup;
import com.zendeno.frontend.integration.setup.PortSetup;
import com.zendeno.frontend.integration.setup.RemoteSetup;
import com.zendeno.frontend.integration.setup.StartScriptSetup;
import com.zendeno.frontend.startscript.AppServerStartScriptPage;
import com.zendeno.frontend.startscript.ColdFusionStartScript;
import com.zendeno.frontend.startscript.JavaPluginIntegration;
import com.zendeno.frontend.startscript.JsvcIntegration;
import com.zendeno.frontend.startscript.OfflineRedistScriptPage;
import com.zendeno.frontend.startscript.OfflineStartScriptPage;
import com.zendeno.frontend.startscript.RemoteApplicationIntegration;
import com.zendeno.frontend.startscript.RemoteStartScriptPage;
import com.zendeno.frontend.startscript.ServerStartScriptPage;
import com.zendeno.frontend.startscript.StartScriptModifier;
import com.zendeno.frontend.startscript.SunOneIntegration;
import com.zendeno.frontend.startscript.WebSphereServerConfig;
import com.zendeno.frontend.startscript.WrapperStartScript;
import com.zendeno.platform.Platform;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.launch.SessionType;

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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Holds the wizard state and text helpers shared by all integrations, while subclasses do the
 * script-specific editing. Instances sort by display name through compareTo.
 */
public abstract class ServerIntegration implements Comparable<Object> {
    /**
     * Integration type codes accepted by forType. Each case there repeats one of these values as a
     * literal, so a new code has to be added both here and as a case.
     */
    public static final int JRUN_4 = 17;
    public static final int RESIN_3_0 = 26;
    public static final int JBOSS_4 = 28;
    public static final int TOMCAT_5 = 29;
    public static final int JETTY_5 = 34;
    public static final int TOMCAT_5_SERVICE = 46;
    public static final int WEBLOGIC_9_0 = 47;
    public static final int WEBLOGIC_9_1 = 54;
    public static final int SUN_APP_SERVER_9 = 55;
    public static final int GLASSFISH_1 = 56;
    public static final int WEBSPHERE_6_1 = 57;
    public static final int GERONIMO_1 = 58;
    public static final int WEBLOGIC_9_2 = 59;
    public static final int TOMCAT_6 = 60;
    public static final int TOMCAT_6_SERVICE = 61;
    public static final int GLASSFISH_2 = 62;
    public static final int WEBLOGIC_10 = 64;
    public static final int JBOSS_5_0 = 65;
    public static final int GERONIMO_2 = 66;
    public static final int RESIN_3_1 = 67;
    public static final int JSVC_SERVICE = 68;
    public static final int JETTY_6 = 69;
    public static final int TANUKI_SERVICE = 70;
    public static final int WEBSPHERE_7 = 71;
    public static final int WEBSPHERE_COMMUNITY_2 = 72;
    public static final int COLDFUSION_8 = 73;
    public static final int GLASSFISH_3 = 74;
    public static final int JBOSS_5_1 = 75;
    public static final int WEBLOGIC_11G = 76;
    public static final int GLASSFISH_ENTERPRISE_2 = 77;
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
    public static final int TOMCAT_8 = 93;
    public static final int COLDFUSION_11 = 94;
    public static final int GLASSFISH_4 = 95;
    public static final int WILDFLY_8 = 96;
    public static final int JETTY_9 = 97;
    public static final int WEBSPHERE_9 = 200;
    public static final int WILDFLY_9 = 201;
    public static final int WILDFLY_10 = 202;
    /**
     * Codes for integrations that are not tied to one server and for session conversions. The
     * server codes skip this range and continue at 200 after 97.
     */
    public static final int GENERIC_SERVER = 100;
    public static final int GENERIC_APPLICATION = 101;
    public static final int JAVA_BROWSER_PLUGIN = 102;
    public static final int CONVERT_TO_REMOTE = 103;
    public static final int CONVERT_TO_OFFLINE = 104;
    public static final int CONVERT_TO_REDISTRIBUTED = 105;
    public static final int INSTALL4J_PROJECT = 106;
    public static final int NETBEANS_RCP = 107;
    /**
     * Shared icon loaded once by the static initializer and returned by getIcon for every
     * instance, unless a subclass overrides getIcon.
     */
    public static final Icon INTEGRATION_ICON;
    protected static final String INVALID_START_SCRIPT = "Invalid start script";
    protected static final String INVALID_CONFIG_FILE = "Invalid config file";
    /**
     * Type code, assigned only by forType after construction. Because the field is private, it
     * stays 0 for instances created any other way.
     */
    private int integrationType;
    private String name;
    /**
     * Session produced by the last createSettings call. setSession resets it to null, and
     * buildCommandLine reads its key while it is set.
     */
    private SessionConfig settings;
    /**
     * Wizard pages handed out by getSubItems; this class only reads the field.
     */
    protected WizardPage[] subItems;
    /**
     * Null when the wizard context supplied no platform; buildInstallPath then falls back to the
     * native bin directory.
     */
    protected InstallSetup localSetup;
    /**
     * Null means the profiled process runs on this machine; createSettings, buildCommandLine and
     * getHostName branch on that.
     */
    protected RemoteSetup remoteSetup;
    protected ConsoleSummaryPage documentStyles;
    protected PortSetup portSetup;
    protected LocalConfigSetup configSetup;
    protected StartScriptSetup startScriptSetup;
    /**
     * Wizard context set by setSession; most methods assume it is non-null.
     */
    protected WizardContext session;
    protected String vendor;
    protected String version;
    /**
     * Tri-state flag from the four-argument constructor, null when a shorter constructor was used.
     */
    private Boolean autoStart;
    /**
     * Target platform of the profiled process: taken from the wizard context, or detected for this
     * machine when the context has none. It supplies file and comment separators, script
     * extensions and native file names.
     */
    protected Platform jvmInstall;
    /**
     * Output file for the console-mode export. writeConsoleInstructions sets it and createSettings
     * writes it, so it is null until the former has run.
     */
    private File configFile;
    /**
     * Set from the console question; makes getLocalHostName return the IP address instead of the
     * host name.
     */
    private boolean useIpAddress = false;
    /**
     * Exclude list for replaceAllMatches, so that lines invoking the JVM with this argument are
     * left alone.
     */
    private static final String[] VERSION_ARGS = new String[] { "-version" };
    
    /**
     * Creates the integration for a type code, choosing the subclass and display name in each
     * case. Some cases also pass vendor and version strings, and a few pass an auto-start flag. An
     * unknown code throws IllegalArgumentException. The returned object still needs setSession
     * before most methods work.
     */
    public static ServerIntegration forType(int type) {
        ServerIntegration serverIntegration = null;
        switch (type) {
            case 17: {
                serverIntegration = new ColdFusionStartScript("Macromedia JRun 4.x");
                break;
            }
            case 26: {
                serverIntegration = new ServerStartScriptPage("Caucho Resin 3.0");
                break;
            }
            case 28: {
                serverIntegration = new StartScriptModifier("JBoss 4.x");
                break;
            }
            case 29: {
                serverIntegration = new StartScriptModifier("Apache Tomcat 5.x");
                break;
            }
            case 34: {
                serverIntegration = new ServerStartScriptPage("Jetty 5.x");
                break;
            }
            case 46: {
                serverIntegration = new ServerStartScriptPage("Apache Tomcat 5.x (with tomcat5.exe)", "Oracle", "1.5.0");
                break;
            }
            case 47: {
                serverIntegration = new StartScriptModifier("WebLogic Server 9.0", "Oracle", "1.5.0");
                break;
            }
            case 64: {
                serverIntegration = new StartScriptModifier("WebLogic Server 10.x", "Oracle", "1.6.0");
                break;
            }
            case 54: {
                serverIntegration = new StartScriptModifier("WebLogic Server 9.1", "Oracle", "1.5.0");
                break;
            }
            case 59: {
                serverIntegration = new StartScriptModifier("WebLogic Server 9.2", "Oracle", "1.5.0");
                break;
            }
            case 76: {
                serverIntegration = new StartScriptModifier("WebLogic Server 11g", "Oracle", "1.6.0");
                break;
            }
            case 90: {
                serverIntegration = new StartScriptModifier("WebLogic Server 12c", "Oracle", "1.7.0");
                break;
            }
            case 55: {
                serverIntegration = new SunOneIntegration("Sun Java System Application Server 9.x", "Oracle", "1.5.0");
                break;
            }
            case 56: {
                serverIntegration = new SunOneIntegration("Glassfish V1", "Oracle", "1.5.0");
                break;
            }
            case 62: {
                serverIntegration = new SunOneIntegration("Glassfish V2", "Oracle", "1.5.0");
                break;
            }
            case 74: {
                serverIntegration = new SunOneIntegration("Glassfish V3", "Oracle", "1.6.0");
                break;
            }
            case 77: {
                serverIntegration = new SunOneIntegration("Sun GlassFish Enterprise Server 2.x", "Oracle", "1.5.0");
                break;
            }
            case 95: {
                serverIntegration = new SunOneIntegration("Glassfish V4", "Oracle", "1.8.0");
                break;
            }
            case 57: {
                serverIntegration = new WebSphereServerConfig("IBM Websphere 6.1 Application Server", "IBM", "1.5.0");
                break;
            }
            case 71: {
                serverIntegration = new WebSphereServerConfig("IBM Websphere 7.0 Application Server", "IBM", "1.6.0");
                break;
            }
            case 82: {
                serverIntegration = new WebSphereServerConfig("IBM Websphere 8.x Application Server", "IBM", "1.6.0");
                break;
            }
            case 200: {
                serverIntegration = new WebSphereServerConfig("IBM Websphere 9.x Application Server", "IBM", "1.7.0");
                break;
            }
            case 72: {
                serverIntegration = new StartScriptModifier("IBM WebSphere Community Edition 2.x");
                break;
            }
            case 58: {
                serverIntegration = new StartScriptModifier("Apache Geronimo 1.x");
                break;
            }
            case 66: {
                serverIntegration = new StartScriptModifier("Apache Geronimo 2.x");
                break;
            }
            case 89: {
                serverIntegration = new StartScriptModifier("Apache Geronimo 3.x");
                break;
            }
            case 60: {
                serverIntegration = new StartScriptModifier("Apache Tomcat 6.x");
                break;
            }
            case 93: {
                serverIntegration = new StartScriptModifier("Apache Tomcat 8.x");
                break;
            }
            case 61: {
                serverIntegration = new ServerStartScriptPage("Apache Tomcat 6.x (with tomcat6.exe)", "Oracle", "1.6.0");
                break;
            }
            case 80: {
                serverIntegration = new StartScriptModifier("Apache Tomcat 7.x");
                break;
            }
            case 69: {
                serverIntegration = new ServerStartScriptPage("Jetty 6.x");
                break;
            }
            case 84: {
                serverIntegration = new ServerStartScriptPage("Jetty 7.x");
                break;
            }
            case 85: {
                serverIntegration = new ServerStartScriptPage("Jetty 8.x");
                break;
            }
            case 97: {
                serverIntegration = new ServerStartScriptPage("Jetty 9.x");
                break;
            }
            case 65: {
                serverIntegration = new StartScriptModifier("JBoss 5.0");
                break;
            }
            case 75: {
                serverIntegration = new StartScriptModifier("JBoss 5.1+");
                break;
            }
            case 79: {
                serverIntegration = new StartScriptModifier("JBoss 6.0");
                break;
            }
            case 81: {
                serverIntegration = new StartScriptModifier("JBoss 7.x");
                break;
            }
            case 96: {
                serverIntegration = new StartScriptModifier("WildFly 8.x");
                break;
            }
            case 201: {
                serverIntegration = new StartScriptModifier("WildFly 9.x");
                break;
            }
            case 202: {
                serverIntegration = new StartScriptModifier("WildFly 10.x");
                break;
            }
            case 67: {
                serverIntegration = new ServerStartScriptPage("Caucho Resin 3.1");
                break;
            }
            case 83: {
                serverIntegration = new ServerStartScriptPage("Caucho Resin 4.x");
                break;
            }
            case 68: {
                serverIntegration = new JsvcIntegration("jsvc service");
                break;
            }
            case 70: {
                serverIntegration = new WrapperStartScript("Tanuki service wrapper");
                break;
            }
            case 73: {
                serverIntegration = new ColdFusionStartScript("ColdFusion 8", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            }
            case 78: {
                serverIntegration = new ColdFusionStartScript("ColdFusion 9", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            }
            case 91: {
                serverIntegration = new ColdFusionStartScript("ColdFusion 10", "Oracle", "1.6.0", Boolean.FALSE);
                break;
            }
            case 94: {
                serverIntegration = new ColdFusionStartScript("ColdFusion 11", "Oracle", "1.7.0", Boolean.TRUE);
                break;
            }
            case 86: {
                serverIntegration = new StartScriptModifier("Eclipse Virgo 3.x");
                break;
            }
            case 87: {
                serverIntegration = new StartScriptModifier("Eclipse Virgo 2.x");
                break;
            }
            case 88: {
                serverIntegration = new StartScriptModifier("SpringSource dm Server 2.x");
                break;
            }
            case 92: {
                serverIntegration = new StartScriptModifier("ObjectWeb Jonas 5.x");
                break;
            }
            case 100: {
                serverIntegration = new AppServerStartScriptPage("[Generic application server]");
                break;
            }
            case 101: {
                serverIntegration = new RemoteApplicationIntegration("[Generic application]");
                break;
            }
            case 102: {
                serverIntegration = new JavaPluginIntegration("Java browser plugin", "Oracle", null);
                break;
            }
            case 103: {
                serverIntegration = new RemoteStartScriptPage("Convert local session to remote session");
                break;
            }
            case 104: {
                serverIntegration = new OfflineStartScriptPage("Convert local session to offline session");
                break;
            }
            case 105: {
                serverIntegration = new OfflineRedistScriptPage("Convert local session to redistributed session");
                break;
            }
            case 106: {
                serverIntegration = new ServerStartScriptPage("install4j/exe4j project", "Oracle", "1.6.0");
                break;
            }
            case 107: {
                serverIntegration = new ServerStartScriptPage("Netbeans RCP application", "Oracle", "1.6.0");
                break;
            }
            
            default: {
                throw new IllegalArgumentException("unknown integration type: " + type);
            }
        }
        // Constructors don't take the code, so it is stamped here. Every non-default case assigns
        // a new instance, so this line never sees null.
        serverIntegration.integrationType = type;
        return serverIntegration;
    }
    
    /**
     * Default accepts every name/value pair; subclasses can narrow it.
     */
    public boolean accepts(final String name, final String value) {
        return true;
    }
    
    public boolean isAvailable() {
        return true;
    }
    
    /**
     * Delegates to the start-script setup, so it throws NullPointerException if setSession has not
     * run yet.
     */
    public boolean isRunning() {
        return this.startScriptSetup.isActive();
    }
    
    protected ServerIntegration(final String name) {
        this(name, null, null);
    }
    
    protected ServerIntegration(final String name, final String vendor, final String version) {
        this(name, vendor, version, null);
    }
    
    /**
     * All constructor forms end here. vendor, version and autoStart stay null unless given, and
     * the type code is set separately by forType.
     */
    protected ServerIntegration(final String name, final String vendor, final String version, final Boolean autoStart) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.autoStart = autoStart;
    }
    
    public int getType() {
        return this.integrationType;
    }
    
    public String getName() {
        return this.name;
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    
    public Icon getIcon() {
        return ServerIntegration.INTEGRATION_ICON;
    }
    
    public WizardPage[] getSubItems() {
        return this.subItems;
    }
    
    public LocalConfigSetup getConfigSetup() {
        return this.configSetup;
    }
    
    /**
     * Reads the selection from the context on every call, so it reflects later changes in the
     * wizard. Requires setSession first.
     */
    public JvmSelection getJvm() {
        return this.session.getJvmSelection();
    }
    
    public String getVendor() {
        return this.vendor;
    }
    
    public String getVersion() {
        return this.version;
    }
    
    public Boolean getAutoStart() {
        return this.autoStart;
    }
    
    public SessionConfig getSettings() {
        return this.settings;
    }
    
    public Platform getJvmInstall() {
        return this.jvmInstall;
    }
    
    /**
     * Rebinds this integration to a wizard context and rebuilds every setup object. It has to be
     * called before createSettings, buildCommandLine or the describe methods, which all
     * dereference these fields.
     */
    public void setSession(final WizardContext session) {
        this.session = session;
        this.jvmInstall = session.getPlatform();
        // A new context invalidates any session built earlier, so buildCommandLine falls back to
        // the next free id.
        this.settings = null;
        // With a platform from the context all three setup objects exist. Without one they are
        // null, which elsewhere means the bundled native directory (buildInstallPath), no remote
        // config (buildCommandLine, describeSettings) and localhost as host (getHostName).
        if (this.jvmInstall != null) {
            this.localSetup = new InstallSetup(session);
            this.remoteSetup = new RemoteSetup(session);
            this.configSetup = new LocalConfigSetup(session);
        }
        else {
            final InstallSetup localSetup = null;
            this.configSetup = null;
            this.remoteSetup = null;
            this.localSetup = localSetup;
            // Falls back to the platform detected for this machine, so later calls on jvmInstall
            // still have a platform to use.
            this.jvmInstall = Platform.detect();
        }
        this.documentStyles = new ConsoleSummaryPage(session);
        // Gets its label through the overridable getServerLabel, so a subclass's label is fixed at
        // this point.
        this.startScriptSetup = new StartScriptSetup(session, this.getServerLabel());
        this.portSetup = new PortSetup(session);
    }
    
    protected WizardContext getSession() {
        return this.session;
    }
    
    /**
     * Builds a remote-attach session from the current setup, stores it in settings and registers
     * it. The start and stop commands are optional and may be null.
     */
    protected SessionConfig createSettings(final String sessionName, final String startCommand, final String stopCommand) {
        final SessionConfig settings = new SessionConfig();
        settings.updateSessionId(false);
        settings.setType(SessionType.REMOTE_ATTACH);
        // Throws NumberFormatException if the port text is not an integer. The same value is later
        // passed to applyRemote.
        final int port = Integer.parseInt(this.portSetup.getPort());
        settings.setPort(port);
        // Native console only for Windows targets whose integration returns true from
        // supportsDirectInvocation, which is false by default.
        if (this.jvmInstall.isWindows() && this.supportsDirectInvocation()) {
            settings.setNativeConsole(true);
        }
        // In WAIT mode the filter returns null, so the local config options are not copied into
        // the session.
        final LocalConfigSetup filterLocalSetup = this.filterLocalSetup(this.configSetup);
        if (filterLocalSetup != null) {
            filterLocalSetup.applyTo(settings);
        }
        // Console mode exports the session to a standalone file for import on another machine, so
        // it needs a name and a host reachable from there.
        if (this.session.isConsoleMode()) {
            settings.setSessionName(sessionName);
            settings.setHost(this.getLocalHostName());
            if (this.session.getStartupMode() == StartupMode.NOWAIT) {
                settings.setWaitForConnect(false);
            }
            // configFile comes from writeConsoleInstructions, so appendDescription must have run
            // in console mode first. A failed save is printed on the console and not rethrown.
            try {
                ProfilerConfig.getInstance().save(Collections.singletonList(settings), this.configFile);
            }
            catch (Exception ex) {
                final Console instance = ConsoleImpl.getInstance();
                instance.println("Could not save to " + this.configFile);
                instance.println("Reason: " + ex.getMessage());
            }
            // Outside WAIT mode the session is also added to the global session list.
            if (this.session.getStartupMode() != StartupMode.WAIT) {
                this.saveSettings(sessionName, settings);
            }
        }
        else {
            // Lets the remote setup add its own connection data for this port.
            if (this.remoteSetup != null) {
                this.remoteSetup.applyRemote(settings, port);
            }
            // Start and stop commands are stored only when the process is local and the session is
            // meant to start it, that is, a conversion or WAIT mode. Example: local, NOWAIT, not a
            // conversion gives controlsServer false, so neither command is set even when one is
            // given.
            final boolean local = this.remoteSetup == null;
            final boolean startsServer = this.session.isConversion() || this.session.getStartupMode() == StartupMode.WAIT;
            final boolean controlsServer = local && startsServer;
            if (startCommand != null && controlsServer) {
                settings.setExecuteStartCommand(true);
                settings.setStartCommand(startCommand);
            }
            if (stopCommand != null && controlsServer) {
                settings.setExecuteStopCommand(true);
                settings.setStopCommand(stopCommand);
            }
            this.saveSettings(sessionName, settings);
        }
        // Kept so later buildCommandLine calls use this session's key as the id.
        this.settings = settings;
        return settings;
    }
    
    /**
     * Passes the requested name and the existing sessions to NameUtil.makeUniqueName, appends the
     * session to the live list from getSessions, then starts an asynchronous save, so the file may
     * not be written yet when this returns.
     */
    private void saveSettings(final String sessionName, final SessionConfig sessionConfig) {
        final ProfilerConfig instance = ProfilerConfig.getInstance();
        final List<SessionConfig> sessions = instance.getSessions();
        NameUtil.makeUniqueName(sessionName, sessionConfig, sessions);
        sessions.add(sessionConfig);
        instance.saveAsync();
    }
    
    /**
     * Hook for the native-console setting in createSettings; false unless overridden.
     */
    protected boolean supportsDirectInvocation() {
        return false;
    }
    
    /**
     * Returns the IP text or the host name according to the console choice. On
     * UnknownHostException it prints the trace and returns the literal "<error>", which
     * createSettings would then store as the host.
     */
    public String getLocalHostName() {
        try {
            final InetAddress localHost = Inet4Address.getLocalHost();
            return this.useIpAddress ? localHost.getHostAddress() : localHost.getHostName();
        }
        catch (UnknownHostException ex) {
            ex.printStackTrace();
            return "<error>";
        }
    }
    
    /**
     * Thin wrappers that pass the wizard context (and, for writes, the target platform) to
     * ConfigFileHelper.
     */
    protected LinkedList<String> readFileLines(final File file) {
        return ConfigFileHelper.readLines(file, this.session);
    }
    
    protected boolean updateFile(final List<String> list, final File file) {
        return ConfigFileHelper.writeLines(list, file, this.session, this.getJvmInstall());
    }
    
    /**
     * True for an empty list or one whose lines are all whitespace, including the single-space
     * spacer lines from the marker methods.
     */
    protected boolean isBlank(final List<String> list) {
        boolean blank = true;
        for (final String line : list) {
            if (line.trim().length() > 0) {
                blank = false;
                break;
            }
        }
        return blank;
    }
    
    /**
     * Inserts the generated environment lines at index and shifts later lines down; a null
     * variable inserts nothing. Calls buildCommandLine, so it needs the same setup state.
     */
    protected void insertLines(final List<String> list, final int index, final String variable) {
        if (variable != null) {
            list.addAll(index, this.buildEnvLines(variable, this.buildCommandLine(), this.getArgSeparator()));
        }
    }
    
    /**
     * Separator that buildEnvLines ensures after the options; subclasses may override it.
     */
    protected String getArgSeparator() {
        return " ";
    }
    
    /**
     * Turns the options into lines that prepend them to an environment variable's existing value
     * rather than replacing it. Returns a fixed-size list.
     */
    protected List<String> buildEnvLines(final String variable, String value, final String separator) {
        // buildCommandLine output already ends with a space, so with the default separator nothing
        // is added; an empty value gets just the separator.
        if (!value.endsWith(separator)) {
            value += separator;
        }
        final String[] lines;
        // Example for variable OPTS and value "-x ": Windows gives set OPTS=-x %OPTS%, while other
        // platforms give OPTS="-x $OPTS" followed by export OPTS.
        if (this.jvmInstall.isWindows()) {
            lines = new String[] { "set " + variable + "=" + value + "%" + variable + "%" };
        }
        else {
            lines = new String[] { variable + "=\"" + value + "$" + variable + "\"", "export " + variable };
        }
        return Arrays.asList(lines);
    }
    
    protected String getInstallDirectory() {
        return this.buildInstallPath();
    }
    
    /**
     * Directory holding the native agent library, as it will be seen by the profiled process.
     */
    private String buildInstallPath() {
        // Without a local install setup, uses the native bin directory, picking the JRE variant
        // when the selected JVM is a JRE, or returns "unknown" when no directory is found.
        if (this.localSetup == null) {
            File file;
            if (this.getJvm().isJre()) {
                file = AttachPaths.getNativeBinDir(true);
            }
            else {
                file = AttachPaths.getNativeBinDir(false);
            }
            if (file == null) {
                return "unknown";
            }
            if (PlatformUtils.current.isSolaris()) {
                return Win32Helper.toShortPath(file.getPath());
            }
            return file.getPath();
        }
        else {
            // Example: prefix "/opt/app", not a relative install, an empty app bundle path and
            // separator "/" give "/opt/app/bin/" followed by the platform's native directory name.
            final StringBuilder sb = new StringBuilder();
            this.appendWithSeparator(this.localSetup.getInstallPrefix(), sb);
            if (!this.localSetup.isRelativeInstall()) {
                this.appendWithSeparator(this.jvmInstall.getAppBundlePath(), sb);
            }
            sb.append("bin");
            sb.append(this.jvmInstall.getFileSeparator());
            sb.append(this.jvmInstall.getName(this.getJvm().isJre()));
            return sb.toString();
        }
    }
    
    /**
     * Skips empty strings and adds a separator only when s lacks one, so "/opt/" and "/opt" both
     * become "/opt/".
     */
    private void appendWithSeparator(final String s, final StringBuilder sb) {
        if (!s.isEmpty()) {
            sb.append(s);
            if (!s.endsWith(this.jvmInstall.getFileSeparator())) {
                sb.append(this.jvmInstall.getFileSeparator());
            }
        }
    }
    
    /**
     * Looks up the profiling interface for the selected JVM version and mode, then expands the
     * mode, version and interface option templates with port, session parameter and library path.
     */
    protected String buildCommandLine() {
        final VendorRegistry registry = VendorRegistry.getInstance();
        final JvmSelection jvm = this.getJvm();
        final JvmVersion jvmVersion = jvm.getJvmVersion();
        final ModeDefinition modeDefinition = jvm.getModeDefinition();
        final InterfaceDefinition interfaceDefinition = registry.findInterface(jvmVersion, modeDefinition);
        // Fails hard, because without a matching interface there is no library or option set to
        // build from.
        if (interfaceDefinition == null) {
            throw new RuntimeException("Profiling interface could not be found in registry.");
        }
        final String modeOptions = modeDefinition.getJvmOptions().trim();
        final String versionOptions = jvmVersion.getSpecificOptions().trim();
        final String interfaceOptions = interfaceDefinition.getOptions().trim();
        final StringBuilder sb = new StringBuilder();
        ModeDefinition.NamedParameter namedParameter = null;
        final StartupMode startupMode = this.session.getStartupMode();
        // Only non-WAIT modes pass a named parameter carrying a session id, a config path and the
        // mode's parameter type; WAIT mode passes null.
        if (startupMode != StartupMode.WAIT) {
            String nextId;
            // Uses the key of the session from createSettings so the options refer to the saved
            // session; otherwise takes the next id from the global config.
            if (this.settings != null) {
                nextId = this.settings.getKey();
            }
            else {
                nextId = ProfilerConfig.getInstance().getNextId();
            }
            String path = null;
            // NOWAIT without a config file drops the id and leaves path null. Otherwise a local
            // setup points at the local config file, and a remote one at config.xml in the remote
            // directory: "/srv/cfg" with separator "/" gives "/srv/cfg/config.xml", and
            // "/srv/cfg/" gives the same.
            if (startupMode == StartupMode.NOWAIT && this.configSetup != null && this.configSetup.isNoConfigFile()) {
                nextId = null;
            }
            else if (this.remoteSetup == null) {
                path = ProfilerConfig.getInstance().getConfigFile().getPath();
                if (PlatformUtils.current.isSolaris() && !this.shouldConvertPaths()) {
                    path = Win32Helper.toShortPath(path);
                }
            }
            else if (this.configSetup != null) {
                final String remotePath = this.configSetup.getRemoteConfigPath();
                path = ((!remotePath.endsWith(this.jvmInstall.getFileSeparator())) ? (remotePath + this.jvmInstall.getFileSeparator()) : remotePath) + "config.xml";
            }
            namedParameter = new ModeDefinition.NamedParameter(nextId, path, startupMode.getParameterType());
        }
        // OFFLINE mode has no listening port, so 0 is passed and the port field is not parsed.
        final int port = (startupMode == StartupMode.OFFLINE) ? 0 : Integer.parseInt(this.portSetup.getPort());
        // Full library path: install directory, separator, then the platform's file name for the
        // interface's library.
        final String libraryPath = this.buildInstallPath() + this.jvmInstall.getFileSeparator() + this.jvmInstall.toLibraryFileName(interfaceDefinition.getLibrary());
        // Each non-empty option group is expanded with the same port, parameter and library path
        // and followed by a space, in the order mode, version, interface. The result is therefore
        // empty or ends with a space.
        if (modeOptions.length() > 0) {
            sb.append(modeDefinition.buildArguments(port, modeOptions, namedParameter, libraryPath));
            sb.append(' ');
        }
        if (versionOptions.length() > 0) {
            sb.append(modeDefinition.buildArguments(port, versionOptions, namedParameter, libraryPath));
            sb.append(' ');
        }
        if (interfaceOptions.length() > 0) {
            sb.append(modeDefinition.buildArguments(port, interfaceOptions, namedParameter, libraryPath));
            sb.append(' ');
        }
        return sb.toString();
    }
    
    /**
     * When a subclass returns false and PlatformUtils.current.isSolaris() is true,
     * buildCommandLine passes the local config path through Win32Helper.toShortPath.
     */
    protected boolean shouldConvertPaths() {
        return true;
    }
    
    /**
     * Replaces regex matches line by line with no excluded lines; all=false stops after the first
     * changed line.
     */
    protected boolean replaceMatches(final List<String> list, final String regex, final String replacement, final boolean all) {
        return this.replaceMatchesExcluding(list, regex, replacement, all, null);
    }
    
    /**
     * Replaces in every line, skipping lines that contain the argument listed in VERSION_ARGS.
     */
    protected boolean replaceAllMatches(final List<String> list, final String regex, final String replacement) {
        return this.replaceMatchesExcluding(list, regex, replacement, true, ServerIntegration.VERSION_ARGS);
    }
    
    /**
     * Returns whether any line changed. A line is skipped when an exclude string occurs in it
     * after its first character. Other lines are replaced in place through the list iterator, so
     * the list must support set.
     */
    protected boolean replaceMatchesExcluding(final List<String> list, final String pattern, final String replacement, final boolean all, final String[] excludes) {
        // braces are escaped so that they are matched literally
        final Matcher matcher = Pattern.compile(pattern.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}")).matcher("");
        final ListIterator<String> listIterator = list.listIterator();
        boolean changed = false;
        while (listIterator.hasNext()) {
            final String line = listIterator.next();
            boolean excluded = false;
            if (excludes != null) {
                final String[] array = excludes;
                for (int length = array.length, i = 0; i < length; ++i) {
                    if (line.indexOf(array[i]) > 0) {
                        excluded = true;
                        break;
                    }
                }
            }
            if (!excluded) {
                // One matcher is reset for each line instead of compiling the pattern again. The
                // replacement follows Matcher rules, so $ and backslashes in it need
                // quoteReplacement.
                matcher.reset(line);
                final String replaced = matcher.replaceAll(replacement);
                // A line counts as changed only if its text differs, so a replacement equal to the
                // match leaves changed false. With all false the method returns right after the
                // first changed line.
                if (!line.equals(replaced)) {
                    listIterator.set(replaced);
                    changed = true;
                    if (!all) {
                        return true;
                    }
                    continue;
                }
                else {
                    continue;
                }
            }
        }
        return changed;
    }
    
    /**
     * Comments out each line whose trimmed text starts with prefix by prepending the platform
     * comment prefix and a space; the original indentation stays after the prefix. Matching uses
     * trimmed text, unlike indexOfLine.
     */
    protected void prefixLines(final List<String> list, final String prefix) {
        final ListIterator<String> listIterator = list.listIterator();
        while (listIterator.hasNext()) {
            final String line = listIterator.next();
            if (line.trim().startsWith(prefix)) {
                listIterator.set(this.jvmInstall.getCommentPrefix() + " " + line);
            }
        }
    }
    
    /**
     * Reports through IconLoader.showMessage, with the file and this integration's display name in
     * the text.
     */
    protected void reportInvalidScript(final File file) {
        IconLoader.showMessage(this.session, "Error reading start script", "The file " + file.toString() + " does not seem to be\n" + "a valid " + this.getName() + " start script.", 0);
    }
    
    /**
     * Appends at the current end, so text appears in call order. BadLocationException is ignored
     * because the offset is always the document length.
     */
    protected void appendStyled(final DefaultStyledDocument defaultStyledDocument, final String text, final AttributeSet set) {
        try {
            defaultStyledDocument.insertString(defaultStyledDocument.getLength(), text, set);
        }
        catch (BadLocationException ex) {}
    }
    
    /**
     * Writes the integration or conversion type, the JVM and, outside conversions, the startup
     * mode, followed by an Important note on how the config file reaches a remote machine.
     */
    protected void describeSettings(final DefaultStyledDocument defaultStyledDocument) {
        if (this.session.isConversion()) {
            this.appendStyled(defaultStyledDocument, "Conversion type: ", ConsoleSummaryPage.normalStyle);
        }
        else {
            this.appendStyled(defaultStyledDocument, "Integration type: ", ConsoleSummaryPage.normalStyle);
        }
        this.appendStyled(defaultStyledDocument, this.getName(), ConsoleSummaryPage.boldStyle);
        final JvmSelection jvm = this.getJvm();
        if (jvm != null) {
            final String name = jvm.getJdkEntry().getName();
            final String key = jvm.getJvmVersion().getKey();
            final String key2 = jvm.getModeDefinition().getKey();
            this.appendStyled(defaultStyledDocument, "\nSelected JVM: ", ConsoleSummaryPage.normalStyle);
            this.appendStyled(defaultStyledDocument, name + " " + key + " (" + key2 + ")", ConsoleSummaryPage.boldStyle);
        }
        if (!this.session.isConversion()) {
            this.appendStyled(defaultStyledDocument, "\nStartup mode: ", ConsoleSummaryPage.normalStyle);
            this.appendStyled(defaultStyledDocument, this.session.getStartupMode().toString(), ConsoleSummaryPage.boldStyle);
            // filterLocalSetup is null in WAIT mode or without a config setup, which keeps
            // configSetup non-null inside this branch. The transfer checks run in order: mounted
            // copy, command, SSH, else manual copy.
            if (this.filterLocalSetup(this.configSetup) != null && this.remoteSetup != null) {
                this.appendStyled(defaultStyledDocument, "\n\nImportant: ", ConsoleSummaryPage.boldStyle);
                if (this.configSetup.isMountedCopy()) {
                    this.describeLocalConfig(defaultStyledDocument);
                }
                else if (this.configSetup.isCommandTransfer()) {
                    this.describeCommandTransfer(defaultStyledDocument);
                }
                else if (this.configSetup.isSshTransfer()) {
                    this.describeSshTransfer(defaultStyledDocument);
                }
                else {
                    this.describeManualCopy(defaultStyledDocument);
                }
            }
        }
    }
    
    /**
     * The describe methods name the local config path from ProfilerConfig and the remote target
     * reported by the config setup.
     */
    private void describeLocalConfig(final DefaultStyledDocument defaultStyledDocument) {
        this.appendStyled(defaultStyledDocument, "The local config file ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, ProfilerConfig.getInstance().getConfigFile().getPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " will be copied to ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, this.configSetup.getLocalCopyFile().getPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " when the profiling settings are changed.", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, " That directory is assumed to me mounted in such a way that the config file located at ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, this.configSetup.getRemoteConfigPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " on the remote computer will be overwritten.\n", ConsoleSummaryPage.normalStyle);
    }
    
    private void describeCommandTransfer(final DefaultStyledDocument defaultStyledDocument) {
        this.appendStyled(defaultStyledDocument, "The command ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, this.configSetup.getTransferCommand(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " will be executed when the profiling settings are changed. That command must transfer the local config file ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, ProfilerConfig.getInstance().getConfigFile().getPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " to ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, this.configSetup.getRemoteConfigPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " on the remote computer.\n", ConsoleSummaryPage.normalStyle);
    }
    
    private void describeManualCopy(final DefaultStyledDocument defaultStyledDocument) {
        this.appendStyled(defaultStyledDocument, "The local config file ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, ProfilerConfig.getInstance().getConfigFile().getPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " must be copied manually to ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, this.configSetup.getRemoteConfigPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " on the remote computer when the profiling settings are changed.\n", ConsoleSummaryPage.normalStyle);
    }
    
    /**
     * Unlike the other three describe methods, this text ends without a newline.
     */
    private void describeSshTransfer(final DefaultStyledDocument defaultStyledDocument) {
        this.appendStyled(defaultStyledDocument, "The local config file ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, ProfilerConfig.getInstance().getConfigFile().getPath(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " will be transferred via SSH to ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, this.configSetup.getSshTarget(), ConsoleSummaryPage.boldStyle);
        this.appendStyled(defaultStyledDocument, " when the profiling settings are changed.", ConsoleSummaryPage.normalStyle);
    }
    
    /**
     * Defaults to describing a session that uses the start script.
     */
    protected final void appendDescription(final DefaultStyledDocument defaultStyledDocument, final String sessionName) {
        this.appendDescription(defaultStyledDocument, sessionName, true);
    }
    
    /**
     * Console mode asks interactive questions instead of describing a session, and sets the
     * configFile and useIpAddress state that createSettings uses there.
     */
    protected final void appendDescription(final DefaultStyledDocument defaultStyledDocument, final String sessionName, final boolean useStartScript) {
        if (this.session.isConsoleMode()) {
            this.writeConsoleInstructions(defaultStyledDocument);
        }
        else {
            this.describeRemoteSession(defaultStyledDocument, sessionName, useStartScript);
        }
    }
    
    /**
     * Prints an explanation, asks for the export file name and the host addressing, stores both
     * answers in fields and appends a matching note to the summary.
     */
    protected void writeConsoleInstructions(final DefaultStyledDocument defaultStyledDocument) {
        final Console instance = ConsoleImpl.getInstance();
        instance.println();
        instance.println("The integration wizard will create a config file that can be imported in a");
        instance.println("ZendeNo GUI installation via Session->Import Session Settings. The imported");
        instance.println("session can be used to connect to the profiled " + this.getServerLabel() + ".");
        instance.println();
        String fileName = "config.xml";
        try {
            // If the user cancels, the trace is printed and the default "config.xml" is kept; a
            // relative name resolves against the working directory.
            fileName = instance.askString("Please enter a name for the config file:", fileName);
        }
        catch (UserCanceledException ex) {
            ex.printStackTrace();
        }
        this.configFile = new File(fileName);
        instance.println();
        instance.println("This computer can be addressed from another computer by host name or");
        instance.println("by IP address.");
        instance.println();
        try {
            // Option index 1 selects the IP address. Cancelling keeps the previous value, which is
            // false by default.
            this.useIpAddress = instance.askOption("Please choose the preferred way:", new String[] { "Host name", "IP address" }, null, 0) == 1;
        }
        catch (UserCanceledException ex) {
            ex.printStackTrace();
        }
        this.appendStyled(defaultStyledDocument, "\n\nA config file named " + fileName + " will be created that can be imported in a ZendeNo GUI to quickly connect to the " + this.getServerLabel() + ".", ConsoleSummaryPage.normalStyle);
    }
    
    /**
     * Picks one of four texts, checked in order: OFFLINE mode; no start script or a remote setup;
     * a conversion or any mode but NOWAIT; otherwise NOWAIT with a generated script started by
     * hand.
     */
    protected void describeRemoteSession(final DefaultStyledDocument defaultStyledDocument, final String sessionName, final boolean useStartScript) {
        this.appendStyled(defaultStyledDocument, "\n\nA remote session named ", ConsoleSummaryPage.normalStyle);
        this.appendStyled(defaultStyledDocument, sessionName, ConsoleSummaryPage.boldStyle);
        if (this.session.getStartupMode() == StartupMode.OFFLINE) {
            this.appendStyled(defaultStyledDocument, " will be created that is used for loading the profiling settings and triggers. Please add triggers to this session or use the profiling API to record data and save snapshots to disk that can later be analyzed in the ZendeNo GUI.", ConsoleSummaryPage.normalStyle);
        }
        else if (!useStartScript || this.remoteSetup != null) {
            this.appendStyled(defaultStyledDocument, " will be created that connects to a running instance of the " + this.getServerLabel() + " that is started with the" + " modified " + this.getStartCommandLabel() + ".", ConsoleSummaryPage.normalStyle);
        }
        else if (this.session.isConversion() || this.session.getStartupMode() != StartupMode.NOWAIT) {
            this.appendStyled(defaultStyledDocument, " will be created that starts the " + this.getServerLabel() + " with profiling enabled" + " by invoking the generated start script.", ConsoleSummaryPage.normalStyle);
        }
        else {
            this.appendStyled(defaultStyledDocument, " will be created that connects to a running instance of the " + this.getServerLabel() + " that has" + " been started manually with the generated start script.", ConsoleSummaryPage.normalStyle);
        }
    }
    
    /**
     * Label used in the remote-session text; subclasses may override it.
     */
    protected String getStartCommandLabel() {
        return "start command";
    }
    
    /**
     * Strips a known script extension (matched case-insensitively, original case kept) and inserts
     * "_zendeno" before it. For example, "startup.SH" gives "startup_zendeno.SH", and a path
     * without a known extension just gets "_zendeno" appended.
     */
    protected File toZendeNoFile(final File file) {
        final String[] scriptExtensions = this.jvmInstall.getScriptExtensions();
        final String path = file.toString();
        final String lowerCase = path.toLowerCase();
        String baseName = path;
        String extension = "";
        String[] array = scriptExtensions;
        // There is no break, so when more than one extension matches, the last one in the array
        // wins.
        for (int length = array.length, i = 0; i < length; ++i) {
            final String suffix = "." + array[i];
            if (lowerCase.endsWith(suffix)) {
                baseName = path.substring(0, path.length() - suffix.length());
                extension = suffix;
            }
        }
        return new File(baseName + "_zendeno" + extension);
    }
    
    /**
     * Marker lines placed around inserted blocks. The spacers are single spaces, which isBlank
     * treats as blank.
     */
    protected List<String> getBeginMarkerLines() {
        final String commentPrefix = this.getCommentPrefix();
        return Arrays.asList(" ", commentPrefix + "The following lines have been added by the", commentPrefix + "application server integration wizard of " + "ZendeNo", " ");
    }
    
    protected List<String> getEndMarkerLines() {
        final String commentPrefix = this.getCommentPrefix();
        return Arrays.asList(" ", commentPrefix + "end of modifications", " ");
    }
    
    /**
     * Platform comment prefix plus a space, so the markers read as comment lines in the target
     * script.
     */
    protected String getCommentPrefix() {
        return this.jvmInstall.getCommentPrefix() + " ";
    }
    
    /**
     * Returns the index of the first line starting with prefix, with no trimming so indented lines
     * don't match, or -1 when none does. Example: ["a", "bx"] with prefix "b" gives 1.
     */
    protected int indexOfLine(final List list, final String prefix) {
        final ListIterator listIterator = list.listIterator();
        int previousIndex = -1;
        while (listIterator.hasNext()) {
            if (((String)listIterator.next()).startsWith(prefix)) {
                previousIndex = listIterator.previousIndex();
                break;
            }
        }
        return previousIndex;
    }
    
    /**
     * Doubles each backslash, so C:\a becomes C:\\a. Both arguments are regex and replacement
     * text, hence the four and eight escapes.
     */
    protected String escapeBackslashes(final String text) {
        return text.replaceAll("\\\\", "\\\\\\\\");
    }
    
    /**
     * Makes $ and backslash literal when text is used as a replacement in the replaceMatches
     * helpers.
     */
    protected String quoteReplacement(final String text) {
        return Matcher.quoteReplacement(text);
    }
    
    /**
     * Runs chmod a+x unless the platform check is true. The process is started but not waited for,
     * and only an IOException from starting it is reported.
     */
    protected void makeExecutable(final File file) {
        if (!PlatformUtils.current.isSolaris()) {
            try {
                Runtime.getRuntime().exec(new String[] { "chmod", "a+x", file.toString() });
            }
            catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }
    
    public String getServerLabel() {
        return "application server";
    }
    
    /**
     * Console mode uses this machine's name or IP. Otherwise it returns localhost for a local
     * setup, or the host from the remote setup.
     */
    protected String getHostName() {
        if (this.session.isConsoleMode()) {
            return this.getLocalHostName();
        }
        return (this.remoteSetup == null) ? "localhost" : this.remoteSetup.getHost();
    }
    
    /**
     * Needs both a remote setup and that setup enabled, since a remote setup can exist while
     * disabled.
     */
    public boolean isRemote() {
        return this.remoteSetup != null && this.remoteSetup.isEnabled();
    }
    
    public boolean isDeployed() {
        return false;
    }
    
    /**
     * Orders by display name. Any object that is not a ServerIntegration compares as equal (0).
     */
    @Override
    public int compareTo(final Object o) {
        if (!(o instanceof ServerIntegration)) {
            return 0;
        }
        return this.name.compareTo(((ServerIntegration)o).name);
    }
    
    /**
     * Returns the first free name: file.backup, then file.backup.2, file.backup.3 and so on. The
     * post-increment makes the counter 1 by the second test, so no .1 variant is produced. Only
     * existence is checked; no file is created.
     */
    protected File findBackupFile(final File file) {
        int counter = 0;
        final String name = file.getName();
        final File parentFile = file.getParentFile();
        File backup;
        do {
            backup = new File(parentFile, name + ".backup" + ((counter++ > 0) ? ("." + counter) : ""));
        } while (backup.exists());
        return backup;
    }
    
    /**
     * Header for whole files the wizard generates, as opposed to the begin and end markers around
     * blocks inserted into an existing script.
     */
    protected List<String> getGeneratedHeaderLines() {
        final String commentPrefix = this.jvmInstall.getCommentPrefix() + " ";
        return Arrays.asList(commentPrefix + "This file was generated by the application server", commentPrefix + "integration wizard of " + "ZendeNo", " ");
    }
    
    /**
     * WAIT mode ignores the local config setup, both in createSettings and in the summary.
     */
    protected LocalConfigSetup filterLocalSetup(final LocalConfigSetup localConfigSetup) {
        if (this.session.getStartupMode() == StartupMode.WAIT) {
            return null;
        }
        return localConfigSetup;
    }
    
    /**
     * OFFLINE mode has no port, so callers get null instead of the port setup.
     */
    protected PortSetup filterPortSetup(final PortSetup portSetup) {
        if (this.session.getStartupMode() == StartupMode.OFFLINE) {
            return null;
        }
        return portSetup;
    }
    
    static {
        // Runs once at class load, before any instance can call getIcon.
        INTEGRATION_ICON = IconLoader.loadIcon("integration_server_16.png");
    }
}
