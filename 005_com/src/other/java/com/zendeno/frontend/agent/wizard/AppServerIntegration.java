/*
 * Provides the OS-independent core of the app server integration wizard. A factory maps integer
 * type codes to concrete integration subclasses, and setProject wires the instance to an
 * IntegrationWizard, creating the settings pages and choosing the Platform that supplies
 * separators, comment prefixes and script extensions. buildSession turns the page values into a
 * SessionConfig2, then exports it to a file in console mode or registers it with ConfigManager,
 * and keeps it so that buildStartCommand can put its id into the agent command line. Script
 * helpers read, regex-edit, back up and write start scripts, inserting environment lines that
 * prepend that command. Summary helpers fill a Swing styled document from plain text and small
 * XHTML fragments, or run a console dialog instead; setProject must be called first, and in
 * console mode runConsoleWizard must come before buildSession because only it assigns the export
 * file.
 */
package com.zendeno.frontend.agent.wizard;

import com.welneria.framework.filedialog.NameUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.attach.Win32Helper;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.agent.AgentCommandLine;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.wizard.AppServerBase;
import com.zendeno.frontend.integration.wizard.ConfigSyncPage;
import com.zendeno.frontend.integration.wizard.JvmInfo;
import com.zendeno.frontend.integration.wizard.LaunchSettings;
import com.zendeno.frontend.integration.wizard.PortSettings;
import com.zendeno.frontend.integration.wizard.ScriptSettings;
import com.zendeno.frontend.integration.wizard.SessionHelper;
import com.zendeno.frontend.integration.wizard.SummaryPage;
import com.zendeno.frontend.appserver.config.ColdFusionConfigHandler;
import com.zendeno.frontend.appserver.config.ConvertToOffline;
import com.zendeno.frontend.appserver.config.ConvertToRedistributed;
import com.zendeno.frontend.appserver.config.ConvertToRemote;
import com.zendeno.frontend.appserver.config.GenericAppServer;
import com.zendeno.frontend.appserver.config.GenericApplication;
import com.zendeno.frontend.appserver.config.GlassFishConfigHandler;
import com.zendeno.frontend.appserver.config.JettyIntegration;
import com.zendeno.frontend.appserver.config.JsvcIntegration;
import com.zendeno.frontend.appserver.config.ResinIntegration;
import com.zendeno.frontend.appserver.config.StartScriptHandler;
import com.zendeno.frontend.appserver.config.TanukiIntegration;
import com.zendeno.frontend.appserver.config.WebSphereConfigHandler;
import com.zendeno.probe.Platform;
import com.zendeno.probe.SystemEnvironment;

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

import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * OS-independent part of a base class for app server integration. OS-dependent
 * bits are delegated to {@link #serverType}.
 */
public abstract class AppServerIntegration extends AppServerBase {

    /**
     * Integration type codes accepted by create and kept in integrationType. The values are not
     * contiguous, so they cannot be used as array indexes.
     */
    public static final int RESIN_3_0 = 26;
    public static final int JBOSS_4 = 28;
    public static final int TOMCAT = 30;
    public static final int JETTY = 31;
    public static final int GLASSFISH = 32;
    public static final int RESIN_3_1 = 67;
    public static final int JSVC = 68;
    public static final int TANUKI = 70;
    public static final int JBOSS_5_1 = 75;
    public static final int JBOSS_6_0 = 79;
    public static final int JBOSS_RECENT = 81;
    public static final int RESIN_RECENT = 83;
    public static final int VIRGO = 86;
    public static final int JONAS = 92;
    public static final int COLDFUSION = 94;
    public static final int WILDFLY = 96;
    public static final int WEBLOGIC = 99;
    public static final int WEBSPHERE = 200;

    /**
     * Codes for integrations not tied to a specific server product, again mapped by create.
     */
    public static final int GENERIC_SERVER = 100;
    public static final int GENERIC_APPLICATION = 101;

    /**
     * Codes for converting an existing local setup into another session kind; each maps to its own
     * Convert class in create.
     */
    public static final int CONVERT_TO_REMOTE = 103;
    public static final int CONVERT_TO_OFFLINE = 104;
    public static final int CONVERT_TO_REDISTRIBUTED = 105;

    /**
     * Further codes that create maps to a ResinIntegration with their own display label.
     */
    public static final int INSTALL4J_PROJECT = 106;
    public static final int NETBEANS_RCP = 107;

    /**
     * Returns a new integration for one of the type codes above. Several codes share an
     * implementation class and differ only in the label passed to the constructor, for example
     * four codes all build a StartScriptHandler. An unlisted code throws IllegalArgumentException.
     */
    public static AppServerIntegration create(int type) {
        AppServerIntegration st;
        switch (type) {
            case RESIN_3_0:
                st = new ResinIntegration("Resin 3.0");
                break;
            case RESIN_3_1:
                st = new ResinIntegration("Resin 3.1");
                break;
            case RESIN_RECENT:
                st = new ResinIntegration("Resin (recent versions)");
                break;
            case JBOSS_4:
                st = new StartScriptHandler("JBoss 4.x to 5.0");
                break;
            case JBOSS_5_1:
                st = new StartScriptHandler("JBoss 5.1");
                break;
            case JBOSS_6_0:
                st = new StartScriptHandler("JBoss 6.0");
                break;
            case JBOSS_RECENT:
                st = new StartScriptHandler("JBoss (recent versions)");
                break;
            case JETTY:
                st = new JettyIntegration("Jetty");
                break;
            case TOMCAT:
                st = new StartScriptHandler("Tomcat");
                break;
            case GLASSFISH:
                st = new GlassFishConfigHandler("Glassfish");
                break;
            case GENERIC_SERVER:
                st = new GenericAppServer("[" + FrontendMessages.getMessage("generic.application.server.label") + "]");
                break;
            case GENERIC_APPLICATION:
                st = new GenericApplication("[" + FrontendMessages.getMessage("generic.application.label") + "]");
                break;
            case JSVC:
                st = new JsvcIntegration("jsvc service");
                break;
            case TANUKI:
                st = new TanukiIntegration("Tanuki service wrapper");
                break;
            case WILDFLY:
                st = new StartScriptHandler("WildFly");
                break;
            case VIRGO:
                st = new StartScriptHandler("Virgo");
                break;
            case JONAS:
                st = new StartScriptHandler("Jonas");
                break;
            case WEBLOGIC:
                st = new StartScriptHandler("WebLogic Server");
                break;
            case WEBSPHERE:
                st = new WebSphereConfigHandler("Websphere Application Server");
                break;
            case COLDFUSION:
                st = new ColdFusionConfigHandler("ColdFusion", true);
                break;
            case CONVERT_TO_REMOTE:
                st = new ConvertToRemote(FrontendMessages.getMessage("convert.local.to.remote.label"));
                break;
            case CONVERT_TO_REDISTRIBUTED:
                st = new ConvertToRedistributed(FrontendMessages.getMessage("convert.local.to.redistributed"));
                break;
            case CONVERT_TO_OFFLINE:
                st = new ConvertToOffline(FrontendMessages.getMessage("convert.local.to.offline.label"));
                break;
            case NETBEANS_RCP:
                st = new ResinIntegration("Netbeans RCP application");
                break;
            case INSTALL4J_PROJECT:
                st = new ResinIntegration("install4j/exe4j project");
                break;
            default:
                throw new IllegalArgumentException("unknown integration type: " + type);
        }
        // The constructors take no type code, so it is stored here after construction;
        // getIntegrationType reads this value.
        st.integrationType = type;
        return st;
    }

    /**
     * Localized alert titles, looked up once when the class is initialized.
     */
    protected static final String INVALID_START_SCRIPT_ALERT = FrontendMessages.getMessage("invalid.start.script.alert");
    protected static final String INVALID_CONFIG_FILE_ALERT = FrontendMessages.getMessage("invalid.config.file.alert");

    /**
     * Lines containing any of these strings are left untouched by replaceInLinesDefault.
     */
    private static final String[] VERSION_ARGS = { "-version" };

    /**
     * Only create assigns this, so an instance built directly through a constructor keeps the
     * default 0.
     */
    private int integrationType;

    /**
     * Last session built by buildSession. setProject resets it to null, and buildStartCommand
     * falls back to the default session id while it is null.
     */
    private SessionConfig2 sessionSettings = null;
    protected ConfigFileUtil[] components;
    protected ScriptSettings scriptSettings;
    protected LaunchSettings launchSettings;
    protected SummaryPage textStyles;
    protected PortSettings portSettings;
    protected ConfigSyncPage startScript;
    protected SessionHelper sessionHelper;
    protected IntegrationWizard project;
    /**
     * Left null by the one-argument constructor; only exposed through getForceFlag.
     */
    private Boolean forceFlag;
    /**
     * Platform used for all separators, comment prefixes, extensions and Windows checks.
     * setProject always makes it non-null, falling back to the current platform.
     */
    protected Platform serverType;
    /**
     * Target of the console-mode export in buildSession. Being private, it is assigned only in
     * runConsoleWizard.
     */
    private File configFile;
    /**
     * Chosen in runConsoleWizard; makes getLocalAddress return the IP address instead of the host
     * name.
     */
    private boolean useIpAddress = false;

    /**
     * Default accepts every input; the arguments are ignored here.
     */
    public boolean accepts(String advice, String details) {
        return true;
    }

    protected AppServerIntegration(String userReadableName) {
        this(userReadableName, null);
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Delegates to sessionHelper, which exists only after setProject, so calling this earlier
     * throws NullPointerException.
     */
    public boolean isRemoteEnabled() {
        return sessionHelper.isRemoteEnabled();
    }

    /**
     * This class represents a single integration, so the list holds only itself and getCurrent
     * returns the same object.
     */
    @Override
    public List<AppServerIntegration> getIntegrations() {
        return Collections.singletonList(this);
    }

    @Override
    public AppServerIntegration getCurrent() {
        return this;
    }

    /**
     * A single integration has nothing to attach, so this is a no-op.
     */
    @Override
    protected void attachTo(AppServerIntegration parent) {
    }

    protected AppServerIntegration(String userReadableName, Boolean forceFlag) {
        super(userReadableName);
        this.forceFlag = forceFlag;
    }

    public int getIntegrationType() {
        return integrationType;
    }

    public ConfigFileUtil[] getComponents() {
        return components;
    }

    public ConfigSyncPage getStartScript() {
        return startScript;
    }

    /**
     * Reads the JVM currently selected in the wizard; describeSettings treats a null result as
     * possible.
     */
    public JvmInfo getJvm() {
        return project.getSelectedJvm();
    }

    public Boolean getForceFlag() {
        return forceFlag;
    }

    public SessionConfig2 getSessionSettings() {
        return sessionSettings;
    }

    public Platform getServerType() {
        return serverType;
    }

    /**
     * Must be called before any method that uses the pages or project. A null platform from the
     * project means no script, launch or sync pages are created. Later code branches on
     * launchSettings or startScript being null to tell that case apart, while serverType falls
     * back to the platform the wizard runs on.
     */
    public void setProject(IntegrationWizard project) {
        this.project = project;
        serverType = project.getPlatform();
        sessionSettings = null;
        if (serverType != null) {
            scriptSettings = new ScriptSettings(project);
            launchSettings = new LaunchSettings(project);
            startScript = new ConfigSyncPage(project);
        } else {
            scriptSettings = null;
            launchSettings =null;
            startScript = null;
            serverType = Platform.current();
        }

        // These three pages are created in both cases, so they are never null after setProject.
        textStyles = new SummaryPage(project);
        sessionHelper = new SessionHelper(project);
        portSettings = new PortSettings(project);
    }

    protected IntegrationWizard getProject() {
        return project;
    }

    /**
     * Builds a remote-attach session from the page values and stores it in sessionSettings for
     * buildStartCommand. In console mode the session is exported to configFile and also registered
     * unless the startup mode is WAIT. In GUI mode it is always registered, and the class path and
     * option are added only when there is no launch page and the wizard is a conversion or in WAIT
     * mode.
     */
    protected SessionConfig2 buildSession(String configName, String classPath, String option) {
        SessionConfig2 s = new SessionConfig2();
        s.setLocal(false);
        s.setSessionType(SessionType.REMOTE_ATTACH);
        // The port page holds text, so a non-numeric value throws NumberFormatException here
        // before anything is registered.
        int port = Integer.parseInt(portSettings.getPortText());
        s.setPort(port);
        // Attach is enabled only on Windows targets and only when a subclass overrides usesAttach
        // to return true.
        if (serverType.isWindows() && usesAttach()) {
            s.setUseAttach(true);
        }
        // In WAIT mode filterStartScript returns null, so no sync settings are copied onto the
        // session.
        ConfigSyncPage filteredStartScript = filterStartScript(startScript);
        if (filteredStartScript != null) {
            filteredStartScript.applyTo(s);
        }
        if (project.isConsoleMode()) {
            s.setName(configName);
            // The host comes from getLocalAddress, so it follows the host name or IP choice made
            // in runConsoleWizard.
            s.setHost(getLocalAddress());
            if (project.getStartupMode() == StartupMode.NOWAIT) {
                s.setWaitForStartup(false);
            }
            // A failed export is reported on the console and does not abort; registration below
            // still runs.
            try {
                ConfigManager.getInstance().exportSessionsToFile(Collections.singletonList(s), configFile);
            } catch (Exception ex) {
                Console console = ConsoleImpl.getInstance();
                console.println("Could not save to " + configFile);
                console.println("Reason: " + ex.getMessage());
            }
            // Example: NOWAIT or OFFLINE registers the session locally as well, while WAIT only
            // writes the exported file.
            if (project.getStartupMode() != StartupMode.WAIT) {
                registerSession(configName, s);
            }
        } else {
            if (launchSettings != null) {
                launchSettings.configureSession(s, port);
            }
            boolean noLaunch = launchSettings == null;
            boolean noZendeNo = project.isConversion()
                    || project.getStartupMode() == StartupMode.WAIT;
            // Example: no launch page and a conversion gives true, so a non-null classPath and
            // option are both stored with their enabled flags; with a launch page present it is
            // false and both are ignored.
            boolean addEnv = noLaunch && noZendeNo;
            if (classPath != null && addEnv) {
                s.setClassPathEnabled(true);
                s.setClassPath(classPath);
            }
            if (option != null && addEnv) {
                s.setOptionEnabled(true);
                s.setOption(option);
            }
            registerSession(configName, s);
        }
        // Stored even when export failed, so later command building uses this session's id.
        sessionSettings = s;
        return s;
    }

    /**
     * Passes the requested name, the session and the current list to NameUtils.makeUniqueName,
     * then appends the session to the manager's list and saves. The list returned by getSessions
     * is modified in place before save is called.
     */
    private void registerSession(String name, SessionConfig2 session) {
        ConfigManager cm = ConfigManager.getInstance();

        List<SessionConfig2> configs = cm.getSessions();

        NameUtils.makeUniqueName(name, session, configs);

        configs.add(session);

        cm.save();
    }

    /**
     * Default is false, so buildSession never enables attach unless a subclass overrides this.
     */
    protected boolean usesAttach() {
        return false;
    }

    /**
     * Returns the local host's name or address as chosen by useIpAddress. A lookup failure prints
     * the stack trace and returns the literal "<error>", which then ends up as the session host.
     */
    public String getLocalAddress() {
        try {
            InetAddress me = Inet4Address.getLocalHost();
            return useIpAddress ? me.getHostAddress() : me.getHostName();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return "<error>";
        }
    }

    /**
     * Reading and writing go through FileHelper with the project as context, so error reporting
     * happens there.
     */
    protected LinkedList<String> readScriptLines(File startScript) {
        return FileHelper.readLines(startScript, project);
    }

    protected boolean writeScript(List<String> temp, File startScript) {
        return FileHelper.writeLines(temp, startScript, project, getServerType());
    }

    /**
     * Returns true for an empty list as well as for a list whose lines hold only whitespace; the
     * loop stops at the first non-blank line.
     */
    protected boolean isBlank(List<String> lines) {
        boolean blank = true;
        for (String line:lines) {
            if (!line.trim().isEmpty()) {
                blank = false;
                break;
            }
        }
        return blank;
    }

    /**
     * Inserts the environment lines at index insertAt, shifting later lines down. A null agentPath
     * means nothing is inserted.
     */
    protected void insertLines(List<String> temp, int insertAt,
                               String agentPath) {
        if (agentPath != null) {
            List<String> cmd = buildEnvLines(agentPath, buildStartCommand(),
                    getSeparator());
            temp.addAll(insertAt, cmd);
        }
    }

    /**
     * Separator used between the start command and the prior variable value; subclasses can supply
     * another.
     */
    protected String getSeparator() {
        return " ";
    }

    /**
     * Creates shell lines that prepend the command line to the given environment variable.
     */
    protected List<String> buildEnvLines(String agentPath, String cmdLine,
                                         String sep) {
        String[] lines;
        // Guarantees a separator before the old variable value, so the new options never run into
        // it.
        if (!cmdLine.endsWith(sep)) {
            cmdLine += sep;
        }
        // Example with variable X and command "-a": Windows gives the single line set X=-a %X%,
        // while other platforms give X="-a $X" followed by export X, so the command is prepended
        // to any existing value.
        if (serverType.isWindows()) {
            lines = new String[] {
                    "set " + agentPath + "=" + cmdLine + "%" + agentPath + "%" };
        } else {
            lines = new String[] {
                    agentPath + "=\"" + cmdLine + "$" + agentPath + "\"",
                    "export " + agentPath };

        }
        return Arrays.asList(lines);
    }

    /**
     * Returns the directory holding the agent library. Without a script page it is the local
     * platform bin directory for the JVM's bitness, shortened on Windows, or "unknown" if none
     * exists. With a script page it is built from the configured install dir for the target
     * platform.
     */
    private String resolveHomeDir() {
        if (scriptSettings == null) {
            File binDir;
            if (getJvm().is64Bit()) {
                binDir = ProfilerPaths.getPlatformBinDir(true);
            } else {
                binDir = ProfilerPaths.getPlatformBinDir(false);
            }
            if (binDir == null) {
                return "unknown";
            }
            if (SystemEnvironment.isWindows()) {
                return Win32Helper.getShortPath(binDir.getPath());
            } else {
                return binDir.getPath();
            }
        } else {
            StringBuilder sb = new StringBuilder();
            appendPath(scriptSettings.getInstallDir(), sb);
            appendPath(serverType.getBasePath(), sb);
            sb.append("bin").append(serverType.getFileSeparator());
            // Example: install dir "/opt/p" with separator "/" and empty base path gives
            // "/opt/p/bin/" followed by the bitness-specific subdirectory.
            sb.append(serverType.getBinSubdir(getJvm().is64Bit()));
            return sb.toString();
        }
    }

    /**
     * Appends a path segment and makes sure it ends with the target separator; an empty segment
     * adds nothing, not even a separator.
     */
    private void appendPath(String file, StringBuilder sb) {
        if (!file.isEmpty()) {
            sb.append(file);
            if (!file.endsWith(serverType.getFileSeparator())) {
                sb.append(serverType.getFileSeparator());
            }
        }
    }

    /**
     * Builds the agent command line with a trailing space. WAIT mode passes no session options.
     * Otherwise the session id comes from the stored session or the default session, and the
     * config path is chosen by which pages exist. OFFLINE uses port 0 instead of parsing the port
     * page.
     */
    protected String buildStartCommand() {
        JvmInfo jvmInfo = getJvm();
        StringBuilder sb = new StringBuilder();
        String configPath;
        AgentCommandLine.SessionOptions options;

        StartupMode startupMode = project.getStartupMode();
        if (startupMode != StartupMode.WAIT) {
            String sessionId;
            if (sessionSettings != null) {
                sessionId = sessionSettings.getId();
            } else {
                sessionId = ConfigManager.getInstance().getDefaultSession().getSessionId();
            }
            // NOWAIT with a default-settings sync page sends neither session id nor config path,
            // so the agent starts without a config file.
            if (startupMode == StartupMode.NOWAIT &&
                    startScript != null && startScript.isDefaultSettings()) {
                sessionId = null;
                configPath = null;
            } else if (launchSettings == null) {
                configPath = ConfigManager.getInstance().getConfigFile().getPath();
                // With the default shouldConvertPaths, this short-path conversion never happens;
                // only an override returning false triggers it.
                if (SystemEnvironment.isWindows() && !shouldConvertPaths()) {
                    configPath = Win32Helper.getShortPath(configPath);
                }
            } else if (startScript != null) {
                // Remote case: the config file name is appended to the remote config directory,
                // adding a separator only if the directory lacks one.
                String base = startScript.getRemoteConfigDir();
                configPath = base + (base.endsWith(serverType.getFileSeparator()) ? ""
                        : serverType.getFileSeparator()) + "zendeno_config.xml";
            } else {
                configPath = null;
            }
            options = new AgentCommandLine.SessionOptions(sessionId,
                    configPath, startupMode.getOptionValue());
        } else {
            options = null;
        }
        sb.append(AgentCommandLine.buildCommand(
                startupMode == StartupMode.OFFLINE ? 0 : Integer.parseInt(portSettings.getPortText()), options,
                resolveHomeDir() + serverType.getFileSeparator() + AgentCommandLine.getAgentLibName(serverType),
                jvmInfo.getVersion()));
        // The trailing space keeps the command separate from whatever follows when it is spliced
        // into a script line.
        sb.append(' ');
        return sb.toString();
    }

    protected boolean shouldConvertPaths() {
        return true;
    }

    /**
     * Replaces regex matches of what in each line; all false stops after the first line that
     * changed. Returns whether any line changed.
     */
    protected boolean replaceInLines(List<String> modified, String what,
                                     String replacement, boolean all) {
        return replaceInLinesExcept(modified, what, replacement, all, null);
    }

    /**
     * Same as replaceInLines with all true, but skips lines containing VERSION_ARGS.
     */
    protected boolean replaceInLinesDefault(List<String> modified, String what,
                                            String replacement) {
        return replaceInLinesExcept(modified, what, replacement, true, VERSION_ARGS);
    }

    /**
     * Edits the list in place through its iterator. replacement is a Matcher replacement string,
     * so callers escape it with escapeReplacement when it must be literal.
     */
    protected boolean replaceInLinesExcept(List<String> modified, String what,
                                           String replacement, boolean all, String[] exceptions) {
        boolean result = false;
        // Braces are escaped so that literal { and } in the pattern are matched as text instead of
        // being read as regex quantifiers; other regex characters keep their meaning.
        what = what.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}");
        Matcher m = Pattern.compile(what).matcher("");
        for (ListIterator<String> it = modified.listIterator();it.hasNext();) {
            String line = it.next();
            if (exceptions != null) {
                boolean found = false;
                for (String except : exceptions) {
                    // A line is skipped only when an exception string occurs at an index greater
                    // than zero.
                    if (line.indexOf(except) > 0) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
            }
            m.reset(line);
            String replaced = m.replaceAll(replacement);
            // Only lines that actually changed count, so a pattern that matches but replaces with
            // identical text leaves the result false.
            if (!line.equals(replaced)) {
                it.set(replaced);
                result = true;
                if (!all) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Shows an error dialog naming the file and the server display name.
     */
    protected void showScriptReadError(File file) {
        Dialogs.showNotice(project,
                FrontendMessages.getMessage("error.reading.start.script.alert"),
                FrontendMessages.buildText("error.reading.start.script.message",
                "The file {0,comment:file path} does not seem to be\n" +
                "a valid {1,comment:app server name} start script.")
                .format(file, getServerName()),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Appends at the current end of the document; since the offset is always the document length,
     * the exception is ignored.
     */
    protected void appendStyled(DefaultStyledDocument doc, String s,
                                AttributeSet style) {
        try {
            doc.insertString(doc.getLength(), s, style);
        } catch (BadLocationException e) {
            // Can't happen
        }
    }

    /**
     * Writes the summary: the integration or conversion label and server name, then the JVM
     * version and bitness if a JVM is selected. For non-conversions it adds the startup mode and,
     * when a sync page applies and a launch page exists, one notice chosen by the sync kind in the
     * order copy, command, SSH, manual.
     */
    protected void describeSettings(DefaultStyledDocument doc) {
        if (project.isConversion()) {
            appendText(doc, FrontendMessages.getMessage("appserver.conversion.type.label"));
        } else {
            appendText(doc, FrontendMessages.getMessage("appserver.integration.type.label"));
        }

        appendStyled(doc, getServerName(), SummaryPage.boldStyle);

        JvmInfo jvmInfo = getJvm();
        if (jvmInfo != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(jvmInfo.getVersion().getName());
            sb.append(jvmInfo.is64Bit() ?
                    FrontendMessages.getMessage("64.bit.label") :
                    FrontendMessages.getMessage("32.bit.label"));

            appendIndented(doc, FrontendMessages.getMessage("appserver.selected.jvm.label"), 1);
            appendStyled(doc, sb.toString(), SummaryPage.boldStyle);
        }

        if (!project.isConversion()) {
            appendIndented(doc, FrontendMessages.getMessage("appserver.startup.mode.label"), 1);
            appendStyled(doc, project.getStartupMode().toString(), SummaryPage.boldStyle);

            // filterStartScript drops the page in WAIT mode, so no sync notice appears there; a
            // non-null result also guarantees startScript is set for the describe methods.
            ConfigSyncPage filtered = filterStartScript(startScript);
            if (filtered != null && launchSettings != null) {
                appendIndented(doc, FrontendMessages.getMessage("appserver.important.label"), 2);
                if (startScript.isCopySync()) {
                    describeRemoteCopy(doc);
                } else if (startScript.isCommandSync()) {
                    describeCommandSync(doc);
                } else if (startScript.isSshSync()) {
                    describeSshCopy(doc);
                } else {
                    describeManualCopy(doc);
                }
            }
        }        
    }

    /**
     * Pads the document so it ends with two newlines. Example: text ending in "x\n" counts 1, so
     * one more newline is appended; an empty document counts 0 and gets two.
     */
    protected void ensureBlankLine(DefaultStyledDocument doc) {
        int nNewlines = countTrailingNewlines(doc);
        int toAdd = Math.max(0, 2 - nNewlines);
        appendStyled(doc, "\n".repeat(toAdd), SummaryPage.plainStyle);
    }

    /**
     * Every plain text piece is followed by one space, so a bold value appended next is separated
     * from its label.
     */
    protected void appendText(DefaultStyledDocument doc, String text) {
        appendStyled(doc, text + " ", SummaryPage.plainStyle);
    }

    /**
     * Puts newlineCount line breaks before the text, so 1 starts a new line and 2 leaves a blank
     * line.
     */
    protected void appendIndented(DefaultStyledDocument doc, String text, int newlineCount) {
        String content = "\n".repeat(newlineCount) + text;
        appendText(doc, content);
    }
    
    protected void appendMarkup(DefaultStyledDocument doc, String text) {
        appendMarkupBlock(doc, text, 0);
    }

    /**
     * Wraps the fragment in an html element so text and several top-level tags parse as one XML
     * document, renders it, then appends newlineCount newlines. A parse error prints the fragment
     * to stderr and is rethrown as RuntimeException.
     */
    protected void appendMarkupBlock(DefaultStyledDocument doc, String text, int newlineCount) {
        SAXBuilder builder = new SAXBuilder();
        try {
            org.jdom2.Document root = builder.build(new InputSource(new StringReader("<html>" + text + "</html>")));
            appendElement(doc, root.getRootElement());
            appendStyled(doc, "\n".repeat(newlineCount), SummaryPage.plainStyle);
        } catch (Exception ex) {
            System.err.println("Error for XHTML text \"" + text + "\"");
            throw new RuntimeException(ex);
        }
    }

    /**
     * Recursively renders parsed markup. Text nodes are plain, p starts a blank-line-separated
     * paragraph, b is bold and tt is monospaced, and any other element is rendered through its
     * children. Content that is neither text nor element is skipped.
     */
    private void appendElement(DefaultStyledDocument doc, Element el) {
        for (Content child : el.getContent()) {
            if (child instanceof Text) {
                Text text = (Text) child;
                appendStyled(doc, text.getText(), SummaryPage.plainStyle);
            } else if (child instanceof Element) {
                Element childEl = (Element) child;
                String name = childEl.getName();
                switch (name) {
                    case "p":
                        ensureBlankLine(doc);
                        appendElement(doc, childEl);
                        break;
                    case "b":
                        // getText returns only the element's own text, so tags nested inside b or
                        // tt are not rendered.
                        appendStyled(doc, childEl.getText(), SummaryPage.boldStyle);
                        break;
                    case "tt":
                        appendStyled(doc, childEl.getText(), SummaryPage.monospacedStyle);
                        break;
                    default:
                        appendElement(doc, childEl);
                        break;
                }
            }
        }
    }

    /**
     * Inspects only the last two characters, so the result is 0, 1 or 2. A document shorter than
     * two characters counts as 0 even if it holds a single newline.
     */
    private int countTrailingNewlines(DefaultStyledDocument doc) {
        int nNewlines;
        int len = doc.getLength();
        if (len >= 2) {
            try {
                String lastTwo = doc.getText(len - 2, 2);
                if (lastTwo.equals("\n\n")) {
                    nNewlines = 2;
                } else if (lastTwo.endsWith("\n")) {
                    nNewlines = 1;
                } else {
                    nNewlines = 0;
                }
            } catch (BadLocationException e) {
                e.printStackTrace();
                nNewlines = 0;
            }
        } else {
            nNewlines = 0;
        }
        return nNewlines;
    }

    /**
     * Describes mount-based sync: the local config path, the local mount directory and the remote
     * config directory fill the three placeholders.
     */
    private void describeRemoteCopy(DefaultStyledDocument doc) {
        String binary =
            FrontendMessages.buildHtml("appserver.sync.copy.notice",
                "The local config file <b>{0,comment:file path}</b> will be copied " +
                "to <b>{1,comment:file path}</b> when the profiling settings are changed. " +
                "That directory is assumed to me mounted in such a way that the config file " +
                "located at <b>{2,comment:file path}</b> on the remote computer " +
                "will be overwritten.").format(
                    ConfigManager.getInstance().getConfigFile().getPath(),
                    startScript.getMountDir().getPath(),
                    startScript.getRemoteConfigDir());
        appendMarkupBlock(doc, binary, 1);
    }

    /**
     * Describes command-based sync with the configured command, the local config path and the
     * remote config directory.
     */
    private void describeCommandSync(DefaultStyledDocument doc) {
        String binary = FrontendMessages.buildHtml("appserver.sync.notice",
                "The command <b>{0,comment:shell command}</b> will be executed when the " +
                "profiling settings are changed. That command must transfer the local " +
                "config file <b>{1,comment:file path}</b> to <b>{2,comment:file path}</b> " +
                "on the remote computer.").format(
                        startScript.getSyncCommand(),
                        ConfigManager.getInstance().getConfigFile().getPath(),
                        startScript.getRemoteConfigDir());
        appendMarkupBlock(doc, binary, 1);
    }

    /**
     * Describes the fallback when no automatic sync is configured, naming local and remote config
     * locations.
     */
    private void describeManualCopy(DefaultStyledDocument doc) {
        String binary = FrontendMessages.buildHtml("appserver.sync.manual.notice",
                "The local config file <b>{0,comment:file path}</b> must be copied " +
                "manually to <b>{1,comment:file path}</b> on the remote computer when the " +
                "profiling settings are changed.").format(
                        ConfigManager.getInstance().getConfigFile().getPath(),
                        startScript.getRemoteConfigDir());
        appendMarkupBlock(doc, binary, 1);
    }

    /**
     * Describes SSH sync using the local config path and the SSH target from the sync page.
     */
    private void describeSshCopy(DefaultStyledDocument doc) {
        String binary =
                FrontendMessages.buildHtml("appserver.sync.ssh.notice",
                "The local config file <b>{0,comment:file path}</b> will be " +
                "transferred via SSH to <b>{1,comment:file path}</b> when the profiling " +
                "settings are changed.").format(
                        ConfigManager.getInstance().getConfigFile().getPath(),
                        startScript.getSshTarget());
        appendMarkupBlock(doc, binary, 1);
    }

    /**
     * Shortcut for showNoticeOrConsole with the server-specific session notice enabled.
     */
    protected final void showNotice(DefaultStyledDocument doc, String sessionName) {
        showNoticeOrConsole(doc, sessionName, true);
    }

    /**
     * In console mode runs the console dialog instead of the session notice. Cancelling it is
     * ignored so the summary still completes.
     */
    protected final void showNoticeOrConsole(DefaultStyledDocument doc, String sessionName,
                                             boolean showAppServer) {
        if (project.isConsoleMode()) {
            try {
                runConsoleWizard(doc);
            } catch (UserCanceledException ex) {
            }
        } else {
            describeSession(doc, sessionName, showAppServer);
        }
    }

    /**
     * Asks for the export file name and whether to address this machine by name or IP, storing
     * both in fields that buildSession and getLocalAddress read later. Cancelling either prompt
     * keeps the defaults, the fixed config file name and host name, and only prints the stack
     * trace. The chosen file name is then noted in the summary document.
     */
    protected void runConsoleWizard(DefaultStyledDocument doc)
            throws UserCanceledException {
        Console console = ConsoleImpl.getInstance();
        console.println();
        console.more(FrontendMessages.getText("appserver.import.console.notice",
                "The integration wizard will create a config file that can be " +
                "imported in a ZendeNo GUI installation via Session->Import " +
                "Session Settings. The imported session can be used to " +
                "connect to the profiled JVM."));
        console.println();
        String fileName = "zendeno_config.xml";
        try {
            fileName = console.askString(FrontendMessages.getMessage("enter.config.file.label"), fileName);
        } catch (UserCanceledException ex) {
            ex.printStackTrace();
        }
        configFile = new File(fileName);
        
        console.println();
        console.more(FrontendMessages.getText("appserver.import.console.host.notice",
                "This computer can be addressed from another computer by host name " +
                "or by IP address."));
        console.println();
        try {
            // Option index 1 is the IP address entry, so only that choice sets the flag.
            useIpAddress = console.askOption(FrontendMessages.getMessage("choose.preferred.way.label"),
                    new String[] { FrontendMessages.getMessage("host.name.radio"), FrontendMessages.getMessage("ip.address.radio") },
                    null, 0) == 1;
        } catch (UserCanceledException ex) {
            ex.printStackTrace();
        }

        appendStyled(doc, "\n\n" +
                FrontendMessages.buildText("appserver.import.console.config.notice",
                "A config file named {0,comment:file path} will be created that can be " +
                "imported in a ZendeNo GUI to quickly connect to the profiled JVM.")
                .format(fileName),
                SummaryPage.plainStyle);
    }

    /**
     * Appends a paragraph describing the session. OFFLINE is checked first. Next, if the app
     * server notice is disabled or a launch page exists, the text says the JVM is started with the
     * modified script. Then a non-conversion in NOWAIT says it was started manually, and
     * everything else says the session starts the JVM through the generated script.
     */
    protected void describeSession(DefaultStyledDocument doc, String sessionName,
                                   boolean showAppServer) {
        appendStyled(doc, "\n\n", SummaryPage.plainStyle);
        String binary;
        if (project.getStartupMode() == StartupMode.OFFLINE) {
            binary = FrontendMessages.buildHtml("appserver.session.offline.notice",
                    "A remote session named <b>{0}</b> will be created that " +
                    "is used for loading the profiling settings and triggers. " +
                    "Please add triggers to this session or use the profiling " +
                    "API to record data and save snapshots to disk that can later " +
                    "be analyzed in the ZendeNo GUI.").format(sessionName);
        } else if (!showAppServer || launchSettings != null) {
            binary = FrontendMessages.buildHtml("appserver.session.local.notice",
                    "A remote session named <b>{0}</b> will be created that " +
                    "connects to a running instance of the profiled JVM that is " +
                    "started with the modified {1,comment:start script type}.")
                    .format(sessionName, getStartCommandLabel());
        } else if (!project.isConversion() && project.getStartupMode() == StartupMode.NOWAIT) {
            binary = FrontendMessages.buildHtml("appserver.session.nowait.notice",
                    "A remote session named <b>{0}</b> will be created " +
                    "that connects to a running instance of the profiled JVM " +
                    "that has been started manually with the generated start " +
                    "script.").format(sessionName);
        } else {
            binary = FrontendMessages.buildHtml("appserver.session.remote.notice",
                    "A remote session named <b>{0}</b> will be created that " +
                    "starts the JVM with profiling enabled by invoking the " +
                    "generated start script.").format(sessionName);
        }
        appendMarkupBlock(doc, binary, 0);
    }

    /**
     * Label inserted into the local session notice; subclasses can name their own kind of start
     * command.
     */
    protected String getStartCommandLabel() {
        return FrontendMessages.getMessage("appserver.start.command.launch.label");
    }

    protected File toZendenoConfigFile(File scriptFile) {
        String[] exts = serverType.getScriptExtensions();

        String appendAfterExt = "";
        String appendBeforeExt = "_zendeno";
        String path = scriptFile.toString();
        String pathLowercase = path.toLowerCase();
        String fileNameWoExt = path;
        // All extensions are tried and the last match wins. For example, "run.SH" with extension
        // "sh" becomes "run_zendeno.SH", keeping the original case. A path with no matching
        // extension becomes "path_zendeno".
        for (String ext: exts) {
            ext = "." + ext;
            if (pathLowercase.endsWith(ext)) {
                fileNameWoExt = path.substring(0,
                        path.length() - ext.length());
                appendAfterExt = ext;
            }
        }
        return new File(fileNameWoExt + appendBeforeExt + appendAfterExt);
    }

    /**
     * Comment lines placed before inserted script lines, using the platform comment prefix. The
     * single-space entries act as blank separator lines.
     */
    protected List<String> getAddedLinesHeader() {
        String commentPrefix = getCommentPrefix();
        return Arrays.asList(" ", commentPrefix + "The following lines have been added by the",
                commentPrefix + "application server integration wizard of ZendeNo", " ");
    }

    /**
     * Closing marker placed after the inserted lines, matching the header above.
     */
    protected List<String> getEndModificationsLines() {
        String commentPrefix = getCommentPrefix();
        return Arrays.asList(" ", commentPrefix + "end of modifications", " ");
    }

    protected String getCommentPrefix() {
        return this.serverType.getCommentPrefix() + " ";
    }

    /**
     * Returns the index of the first line starting with prefix, or -1 if none does. After next(),
     * previousIndex gives the index of the line just read.
     */
    protected int indexOfLine(List<String> lines, String prefix) {
        ListIterator<String> it = lines.listIterator();
        int result = -1;
        while (it.hasNext()) {
            String line = it.next();
            if (line.startsWith(prefix)) {
                result = it.previousIndex();
                break;
            }
        }
        return result;
    }

    /**
     * Doubles every backslash. Example: C:\a becomes C:\\a, so a Windows path survives later use
     * as a regex replacement.
     */
    protected String escapeBackslashes(String value) {
        return value.replaceAll("\\\\", "\\\\\\\\");
    }

    /**
     * Quotes backslashes and dollar signs so a command is inserted literally by replaceInLines
     * instead of being read as group references.
     */
    protected String escapeReplacement(String command) {
        return Matcher.quoteReplacement(command);
    }

    /**
     * On non-Windows systems starts chmod a+x on the script. The process is not waited for, and a
     * launch failure is only printed.
     */
    protected void makeExecutable(File script) {
        if (!SystemEnvironment.isWindows()) {
            try {
                Runtime.getRuntime().exec(new String[] {"chmod", "a+x",
                        script.toString() });
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.application.server");
    }

    /**
     * Console mode uses the address chosen in runConsoleWizard; otherwise the launch page host, or
     * localhost when there is no launch page.
     */
    protected String getHostForSession() {
        if (project.isConsoleMode()) {
            return getLocalAddress();
        } else {
            return launchSettings == null ? "localhost" : launchSettings.getHost();
        }
    }

    /**
     * True only when a launch page exists and reports a remote target.
     */
    public boolean hasRemoteDeployment() {
        return launchSettings != null && launchSettings.isRemote();
    }

    public boolean requiresRestart() {
        return false;
    }

    /**
     * Finds an unused backup name next to the script. nn is incremented after the comparison,
     * giving the sequence name.backup, name.backup.2, name.backup.3 and so on. Nothing is created;
     * the caller writes the file.
     */
    protected File createBackupFile(File realScript) {
        int nn = 0;
        String fileName = realScript.getName();
        File parentDir = realScript.getParentFile();
        File backup;
        do {
            backup = new File(parentDir,
                    fileName + ".backup" +
                            (nn++ > 0 ? "." + nn : ""));
        } while (backup.exists());
        return backup;
    }

    /**
     * Header for files generated in full, as opposed to the added-lines markers used inside
     * existing scripts.
     */
    protected List<String> getGeneratedHeader() {
        String commentPrefix = serverType.getCommentPrefix() + " ";
        return Arrays.asList(
                commentPrefix + "This file was generated by the application server", 
                commentPrefix + "integration wizard of ZendeNo", " ");
    }

    /**
     * WAIT mode has no config sync, so callers receive null and skip applying or describing the
     * sync page.
     */
    protected ConfigSyncPage filterStartScript(ConfigSyncPage s) {
        if (project.getStartupMode() == StartupMode.WAIT) {
            return null;
        }
        return s;
    }

    /**
     * OFFLINE mode uses no port, so callers receive null instead of the port page.
     */
    protected PortSettings filterPortSettings(PortSettings p) {
        if (project.getStartupMode() == StartupMode.OFFLINE) {
            return null;
        }
        return p;
    }
}
