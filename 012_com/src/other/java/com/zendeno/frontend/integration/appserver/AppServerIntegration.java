/*
 * Base type for the wizards that change an application server's start script so the server runs
 * with the profiling agent, and optionally create a remote session for it. forType builds the
 * concrete subclass for a numeric type constant and records that type. initialize must then run
 * before anything else: it stores the wizard context, the target platform and the wizard pages
 * that later supply the port, JVM choice, startup mode and remote paths. Subclasses then use the
 * shared helpers in a fixed chain: read script lines, build agent options and environment lines,
 * insert or replace lines via Perl patterns, and write the result back. The same page state also
 * feeds the styled summary text and createSession, which stores the created session in a field so
 * later argument building can use its name.
 */
package com.zendeno.frontend.integration.appserver;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.Platform;
import com.app.core.PlatformInfo;
import com.A.A.B.chooser.EntryNames;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.core.integration.IntegrationFiles;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.wizard.RemoteInstallDirPage;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.JvmSelection;
import com.zendeno.frontend.core.integration.appserver.wizard.SessionSettings;
import com.zendeno.frontend.integration.wizard.PortSettings;
import com.zendeno.frontend.integration.wizard.RemoteHost;
import com.zendeno.frontend.integration.wizard.ConfigSettings;
import com.zendeno.frontend.integration.wizard.StartupModePage;
import com.zendeno.frontend.integration.wizard2.WebSphereAdvancedIntegration;
import com.zendeno.frontend.integration.wizard2.ServletEngineIntegration;
import com.zendeno.frontend.integration.wizard2.WebSphereWsadIntegration;
import com.zendeno.frontend.integration.wizard2.OracleIntegration;
import com.zendeno.frontend.integration.wizard2.WebSphere6Integration;
import com.zendeno.frontend.integration.wizard2.SybaseIntegration;
import com.zendeno.frontend.integration.wizard2.WebSphere4Integration;
import com.zendeno.frontend.core.integration.appserver.types.GlassFishIntegration;
import com.zendeno.frontend.integration.wizard2.SunOneAppServer7Integration;
import com.zendeno.frontend.integration.wizard2.StandardIntegration;
import com.zendeno.frontend.integration.wizard2.ConvertToOfflineIntegration;
import com.zendeno.frontend.integration.wizard2.OfflineIntegration;
import com.zendeno.frontend.integration.wizard2.RemoteApplicationIntegration;
import com.zendeno.frontend.core.integration.appserver.types.ConvertToRemoteIntegration;
import com.zendeno.frontend.integration.wizard2.GenericServerIntegration;
import com.zendeno.frontend.integration.wizard2.SunOneAppServer65Integration;
import com.zendeno.frontend.integration.wizard2.BrowserPluginIntegration;
import com.zendeno.frontend.integration.wizard2.SunJavaSystemIntegration;
import com.zendeno.frontend.integration.wizard2.ServerStartScriptIntegration;
import com.zendeno.frontend.integration.wizard2.XmlConfigIntegration;
import com.zendeno.frontend.integration.wizard2.WebsphereIntegration;
import com.zendeno.frontend.jvm.JvmInterface;
import com.zendeno.frontend.jvm.JvmMode;
import com.zendeno.frontend.jvm.JvmVersion;
import com.zendeno.frontend.jvm.VendorRegistry;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * Integrate with a certain application server type.
 */
public abstract class AppServerIntegration implements Comparable<Object> {
    /**
     * Identifiers of the concrete server integrations accepted by forType, numbered 1 to 62; the
     * gap up to 100 is not mapped to any case.
     */
    public static final int TOMCAT_4 = 1;
    public static final int TOMCAT_3 = 2;
    public static final int JBOSS_2 = 3;
    public static final int JBOSS_3 = 4;
    public static final int WEBLOGIC_5_1 = 5;
    public static final int WEBLOGIC_6_0 = 6;
    public static final int WEBLOGIC_6_1 = 7;
    public static final int WEBLOGIC_7 = 8;
    public static final int ORION_1_5 = 9;
    public static final int ORACLE_9I_DEV = 10;
    public static final int WEBSPHERE_4_SINGLE = 11;
    public static final int WEBSPHERE_5 = 12;
    public static final int SUN_ONE_6_5 = 13;
    public static final int APACHE_JSERV = 14;
    public static final int ATG_DYNAMO_5 = 15;
    public static final int JRUN_3 = 16;
    public static final int JRUN_4 = 17;
    public static final int SILVERSTREAM_3 = 18;
    public static final int RESIN_2 = 19;
    public static final int JETTY_4_0 = 20;
    public static final int SUN_ONE_7 = 21;
    public static final int ORION_1_6 = 22;
    public static final int ATG_DYNAMO_6 = 23;
    public static final int NOVELL_4 = 24;
    public static final int JETTY_4_2 = 25;
    public static final int RESIN_3 = 26;
    public static final int NOVELL_5 = 27;
    public static final int JBOSS_4 = 28;
    public static final int TOMCAT_5 = 29;
    public static final int ORION_2 = 30;
    public static final int WEBLOGIC_8_1_SERVER = 31;
    public static final int SUN_JAVA_SYSTEM_8 = 32;
    public static final int J2EE_14_RI = 33;
    public static final int JETTY_5 = 34;
    public static final int JONAS_4 = 35;
    public static final int PRAMATI_3_5 = 36;
    public static final int PRAMATI_4 = 37;
    public static final int WEBSPHERE_4_ADVANCED = 38;
    public static final int WEBSPHERE_WSAD = 39;
    public static final int ORACLE_10G_DEV = 40;
    public static final int ORACLE_9I = 41;
    public static final int ORACLE_10G = 42;
    public static final int SUN_ONE_WEB_SERVER_6 = 43;
    public static final int WEBOBJECTS = 44;
    public static final int WEBSPHERE_6_0 = 45;
    public static final int TOMCAT_5_EXE = 46;
    public static final int WEBLOGIC_9_0 = 47;
    public static final int SYBASE_EA_5 = 48;
    public static final int COLDFUSION_MX7 = 49;
    public static final int WEBLOGIC_8_1_PLATFORM = 50;
    public static final int WEBLOGIC_8_1_INTEGRATION = 51;
    public static final int WEBLOGIC_8_1_WORKSHOP = 52;
    public static final int WEBLOGIC_8_1_PORTAL = 53;
    public static final int WEBLOGIC_9_1 = 54;
    public static final int SUN_JAVA_SYSTEM_9 = 55;
    public static final int GLASSFISH_V1 = 56;
    public static final int WEBSPHERE_6_1 = 57;
    public static final int GERONIMO_1 = 58;
    public static final int WEBLOGIC_9_2 = 59;
    public static final int TOMCAT_6 = 60;
    public static final int TOMCAT_6_EXE = 61;
    public static final int GLASSFISH_V2 = 62;

    /**
     * Identifiers for generic targets and session conversions, numbered 100 to 105 and handled by
     * the same switch in forType.
     */
    public static final int GENERIC_SERVER = 100;
    public static final int GENERIC_APPLICATION = 101;
    public static final int BROWSER_PLUGIN = 102;
    public static final int CONVERT_TO_REMOTE = 103;
    public static final int CONVERT_TO_OFFLINE = 104;
    public static final int CONVERT_TO_REDISTRIBUTED = 105;

    /**
     * Loaded once for the class, so every integration returns the same icon instance from getIcon.
     */
    private static final Icon ICON = FrontendUtil.loadImage("integration_server_16.png");
    /**
     * Passed as the exclusion list by replaceInLinesExceptVersion, so lines containing "-version"
     * are left unchanged there.
     */
    private static final String[] VERSION_ARGS = new String[] {"-version"};

    /**
     * Maps a type constant to a new integration object; every call builds a fresh instance, and
     * the constructor arguments give the display name and, for some types, a vendor and Java
     * version.
     */
    public static AppServerIntegration forType(int type) {
        AppServerIntegration appservint;
        switch (type) {
            case TOMCAT_4:
                appservint = new StandardIntegration("Apache Tomcat 4.x");
                break;

            case TOMCAT_3:
                appservint = new StandardIntegration("Apache Tomcat 3.x");
                break;

            case JBOSS_2:
                appservint = new StandardIntegration("JBoss 2.x");
                break;

            case JBOSS_3:
                appservint = new StandardIntegration("JBoss 3.x");
                break;

            case WEBLOGIC_5_1:
                // The three-argument constructors store the vendor and Java version that getVendor
                // and getJavaVersion later return; the one-argument form leaves both null.
                appservint = new StandardIntegration("BEA Weblogic 5.1", "Sun", "1.2.2");
                break;

            case WEBLOGIC_6_0:
                appservint = new StandardIntegration("BEA Weblogic 6.0", "Sun", "1.3.1");
                break;

            case WEBLOGIC_6_1:
                appservint = new StandardIntegration("BEA Weblogic 6.1", "Sun", "1.3.1");
                break;

            case WEBLOGIC_7:
                appservint = new StandardIntegration("BEA Weblogic 7.x", "Sun", "1.3.1");
                break;

            case ORION_1_5:
                appservint = new ServerStartScriptIntegration("Orion 1.5.x");
                break;

            case ORION_1_6:
                appservint = new ServerStartScriptIntegration("Orion 1.6.x");
                break;

            case ORION_2:
                appservint = new ServerStartScriptIntegration("Orion 2.x");
                break;

            case ORACLE_9I_DEV:
                appservint = new ServerStartScriptIntegration("Oracle 9i Application Server (Development)");
                break;

            case WEBSPHERE_4_SINGLE:
                appservint = new WebSphere4Integration("IBM Websphere 4.x Single Server", "IBM", "1.3.1");
                break;

            case WEBSPHERE_4_ADVANCED:
                appservint = new WebSphereAdvancedIntegration("IBM Websphere 4.x Advanced Server", "IBM", "1.3.1");
                break;

            case WEBSPHERE_WSAD:
                appservint = new WebSphereWsadIntegration("IBM Websphere started from WSAD", "IBM", "1.3.1");
                break;

            case WEBSPHERE_5:
                appservint = new WebsphereIntegration("IBM Websphere 5 Application Server", "IBM", "1.3.1");
                break;

            case WEBSPHERE_6_0:
                appservint = new WebSphere6Integration("IBM Websphere 6.0 Application Server", "IBM", "1.4.2");
                break;

            case WEBSPHERE_6_1:
                appservint = new WebSphere6Integration("IBM Websphere 6.1 Application Server", "IBM", "1.5.0");
                break;

            case SUN_ONE_6_5:
                appservint = new SunOneAppServer65Integration("Sun ONE Application Server 6.5", "6.5");
                break;

            case SUN_ONE_7:
                appservint = new SunOneAppServer7Integration("Sun ONE Application Server 7", "Sun", "1.4.2");
                break;

            case SUN_JAVA_SYSTEM_8:
                appservint = new SunJavaSystemIntegration("Sun Java System Application Server 8.x", "Sun", "1.4.2");
                break;

            case SUN_JAVA_SYSTEM_9:
                appservint = new GlassFishIntegration("Sun Java System Application Server 9.x", "Sun", "1.5.0");
                break;

            case GLASSFISH_V1:
                appservint = new GlassFishIntegration("Glassfish V1", "Sun", "1.5.0");
                break;

            case GLASSFISH_V2:
                appservint = new GlassFishIntegration("Glassfish V2", "Sun", "1.5.0");
                break;

            case APACHE_JSERV:
                appservint = new ServletEngineIntegration("Apache JServ 1.1.x");
                break;

            case COLDFUSION_MX7:
                appservint = new ServletEngineIntegration("Macromedia ColdFusion MX 7", "Sun", "1.4.2");
                break;

            case ATG_DYNAMO_5:
                appservint = new StandardIntegration("ATG Dynamo 5.x", "Sun", "1.2.2");
                break;

            case ATG_DYNAMO_6:
                appservint = new StandardIntegration("ATG Dynamo 6.x", "Sun", "1.3.1");
                break;

            case JRUN_3:
                appservint = new ServletEngineIntegration("Macromedia JRun 3.x");
                break;

            case JRUN_4:
                appservint = new ServletEngineIntegration("Macromedia JRun 4.x");
                break;

            case SILVERSTREAM_3:
                appservint = new ServerStartScriptIntegration("Silverstream 3.x", "Sun", "1.3.1");
                break;

            case NOVELL_4:
                appservint = new ServerStartScriptIntegration("Novell exteNd 4.x", "Sun", "1.3.1");
                break;

            case NOVELL_5:
                appservint = new ServerStartScriptIntegration("Novell exteNd 5.x", "Sun", "1.4.2");
                break;

            case RESIN_2:
                appservint = new ServerStartScriptIntegration("Caucho Resin 2.x");
                break;

            case RESIN_3:
                appservint = new ServerStartScriptIntegration("Caucho Resin 3.x");
                break;

            case JETTY_4_0:
                appservint = new StandardIntegration("Jetty 4.0 and 4.1");
                break;

            case JETTY_4_2:
                appservint = new ServerStartScriptIntegration("Jetty 4.2");
                break;

            case JETTY_5:
                appservint = new ServerStartScriptIntegration("Jetty 5.x");
                break;

            case JBOSS_4:
                appservint = new StandardIntegration("JBoss 4.x");
                break;

            case TOMCAT_5:
                appservint = new StandardIntegration("Apache Tomcat 5.x");
                break;

            case WEBLOGIC_8_1_SERVER:
                appservint = new StandardIntegration("BEA Weblogic 8.1, Type: Server", "Sun", "1.4.2");
                break;

            case WEBLOGIC_8_1_PLATFORM:
                appservint = new StandardIntegration("BEA Weblogic 8.1, Type: Platform", "Sun", "1.4.2");
                break;

            case WEBLOGIC_8_1_INTEGRATION:
                appservint = new StandardIntegration("BEA Weblogic 8.1, Type: Integration", "Sun", "1.4.2");
                break;

            case WEBLOGIC_8_1_WORKSHOP:
                appservint = new StandardIntegration("BEA Weblogic 8.1, Type: Workshop", "Sun", "1.4.2");
                break;

            case WEBLOGIC_8_1_PORTAL:
                appservint = new StandardIntegration("BEA Weblogic 8.1, Type: Portal", "Sun", "1.4.2");
                break;

            case WEBLOGIC_9_0:
                appservint = new StandardIntegration("BEA Weblogic 9.0, Type: Server", "Sun", "1.5.0");
                break;

            case WEBLOGIC_9_1:
                appservint = new StandardIntegration("BEA Weblogic 9.1, Type: Server", "Sun", "1.5.0");
                break;

            case WEBLOGIC_9_2:
                appservint = new StandardIntegration("BEA Weblogic 9.2, Type: Server", "Sun", "1.5.0");
                break;

            case J2EE_14_RI:
                appservint = new SunJavaSystemIntegration("J2EE 1.4 Reference Implementation", "Sun", "1.4.2");
                break;

            case JONAS_4:
                appservint = new StandardIntegration("ObjectWeb Jonas 4.x");
                break;

            case PRAMATI_3_5:
                appservint = new StandardIntegration("Pramati 3.5");
                break;

            case PRAMATI_4:
                appservint = new StandardIntegration("Pramati 4.x");
                break;

            case ORACLE_10G_DEV:
                appservint = new ServerStartScriptIntegration("Oracle 10g Application Server (Development)");
                break;

            case ORACLE_9I:
                appservint = new OracleIntegration("Oracle 9i Application Server");
                break;

            case ORACLE_10G:
                appservint = new OracleIntegration("Oracle 10g Application Server");
                break;

            case SUN_ONE_WEB_SERVER_6:
                appservint = new XmlConfigIntegration("Sun ONE Web Server 6.x", "Sun", "1.4.2");
                break;

            case WEBOBJECTS:
                appservint = new StandardIntegration("Apple WebObjects Developer 5.x");
                break;

            case TOMCAT_5_EXE:
                appservint = new ServerStartScriptIntegration("Apache Tomcat 5.x (with tomcat5.exe)", "Sun", "1.5.0");
                break;

            case SYBASE_EA_5:
                appservint = new SybaseIntegration("Sybase EAServer 5.x");
                break;

            case GERONIMO_1:
                appservint = new StandardIntegration("Apache Geronimo 1.x", "Sun", "1.5.0");
                break;

            case TOMCAT_6:
                appservint = new StandardIntegration("Apache Tomcat 6.x");
                break;

            case TOMCAT_6_EXE:
                appservint = new ServerStartScriptIntegration("Apache Tomcat 6.x (with tomcat6.exe)", "Sun", "1.5.0");
                break;

            case GENERIC_SERVER:
                appservint = new GenericServerIntegration("[Generic application server]");
                break;

            case GENERIC_APPLICATION:
                appservint = new RemoteApplicationIntegration("[Generic application]");
                break;

            case BROWSER_PLUGIN:
                // The Java version is passed as null explicitly, so getJavaVersion returns null
                // for this type even though a vendor is set.
                appservint = new BrowserPluginIntegration("Java browser plugin", "Sun", null);
                break;

            case CONVERT_TO_REMOTE:
                appservint = new ConvertToRemoteIntegration("Convert local session to remote session");
                break;

            case CONVERT_TO_OFFLINE:
                appservint = new ConvertToOfflineIntegration("Convert local session to offline session");
                break;

            case CONVERT_TO_REDISTRIBUTED:
                appservint = new OfflineIntegration("Convert local session to redistributed session");
                break;

            // Any value without a case fails here, for example 0, 63 or 106, so callers must pass
            // one of the declared constants.
            default:
                throw new IllegalArgumentException("unknown integration type: " + type);
        }
        // The type is assigned after construction because no constructor takes it; an instance
        // created by a subclass constructor directly keeps type 0.
        appservint.type = type;
        return appservint;
    }

//#section general
    private int type;
    private String name;
    /**
     * Null until createSession runs, and reset to null by each initialize; buildAgentArgs falls
     * back to the default session name while it is null.
     */
    private SessionConfig2 session;
    /**
     * Taken from the wizard context in initialize, or detected from the running host when the
     * context has no platform; every file-name, separator and comment-prefix helper reads it, so
     * it must be set before they run.
     */
    protected Platform os;
    /**
     * Null for a local integration; several methods treat remote == null as meaning the server
     * runs on this machine.
     */
    protected RemoteHost remote;
    protected PortSettings port;
    protected String vendor;
    protected String javaVersion;
    /**
     * Set by initialize and used for dialogs, file I/O and the conversion flag; methods that read
     * it fail if initialize has not been called.
     */
    protected WizardDialog context;
    /**
     * Null for a local integration, which makes getInstallDir and getAgentJarPath use the frontend
     * application's own directories instead of a remote install directory.
     */
    protected RemoteInstallDirPage installation;
    protected ConfigSettings configSettings;
    protected JvmSelection jvm;
    protected StartupModePage startupMode;
    protected SessionSettings sessionSettings;
    protected DocumentStyles documentStyles;
    protected IntegrationItem[] items;
    /**
     * One instance per integration object, shared by escapeBackslashes and replaceWithPerl.
     */
    protected Perl5Util perl = new Perl5Util();

    /**
     * Default accepts every JVM version and vendor; subclasses override to restrict the choice.
     */
    public boolean isCompatible(String javaVersion, String vendor) {
        return true;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Delegates to the session settings page, which exists only after initialize has run.
     */
    public boolean hasSettings() {
        return sessionSettings.isValid();
    }

    protected AppServerIntegration(String name) {
        this(name, null, null);
    }

    /**
     * Vendor and Java version may both be null, as in the one-argument constructor.
     */
    protected AppServerIntegration(String name, String vendor, String javaVersion) {
        this.name = name;
        this.vendor = vendor;
        this.javaVersion = javaVersion;
    }

    public int getType() {
        return type;
    }

    public String getName4() {
        return name;
    }

    public String toString() {
        return name;
    }

    public Icon getIcon() {
        return ICON;
    }

    public IntegrationItem[] getItems() {
        return items;
    }

    public JvmSelection getJvm() {
        return jvm;
    }

    public String getVendor() {
        return vendor;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public SessionConfig2 getSession() {
        return session;
    }

    public Platform getOs() {
        return os;
    }

    /**
     * Must run before any other instance method that uses os, the pages or the context; calling it
     * again replaces all pages and clears the stored session.
     */
    public void initialize(WizardDialog context) {
        this.context = context;
        this.os = context.getPlatform();
        this.session = null;

        // A non-null context platform marks a remote target, so only then are the install
        // directory, remote host and config transfer pages created.
        if (os != null) {
            installation = new RemoteInstallDirPage(context);
            remote = new RemoteHost(context);
            configSettings = new ConfigSettings(context);
        }
        else {
            installation = null;
            remote = null;
            configSettings = null;
            // For a local target the platform of the running host is used, so os is never left
            // null after initialize.
            os = Platform.detect();
        }

        documentStyles = new DocumentStyles(context);
        // These pages are created for both local and remote targets; the label from getServerLabel
        // lets subclasses change the wording shown on them.
        sessionSettings = new SessionSettings(context, getServerLabel());
        jvm = new JvmSelection(context, getServerLabel());
        port = new PortSettings(context);
        startupMode = new StartupModePage(context, getServerLabel());
    }

    protected WizardDialog getContext() {
        return context;
    }

    /**
     * Create session, add it to the session list and save the sessions.
     */
    protected SessionConfig2 createSession(String sessionPrefix,
                                          String jvmOptions,
                                          String envOptions) {
        SessionConfig2 sess = new SessionConfig2();
        sess.setDefaults();
        sess.setType(SessionType.REMOTE);
        sess.setPort(Integer.parseInt(port.getPort()));

        if (remote != null) sess.setHost(remote.getHost());

        // JVM and environment options are stored on the session only for a local target that waits
        // for the GUI; for example, with no remote host and immediate startup off, addSettings is
        // true, while with a remote host it is always false.
        boolean indirectConnection = remote == null;
        boolean immediate = startupMode != null && startupMode.isImmediateStartup();
        boolean addSettings = indirectConnection && !immediate;

        if (jvmOptions != null && addSettings) {
            sess.setUseJvmOptions(true);
            sess.setJvmOptions(jvmOptions);
        }

        if (envOptions != null && addSettings) {
            sess.setUseEnvOptions(true);
            sess.setEnvOptions(envOptions);
        }

        AppServices appServices = AppServices.getInstance();
        List sessList = appServices.getSessionList();
        // The name is derived from the prefix against the current list before the session is
        // added, so the new entry is not compared with itself.
        EntryNames.makeUniqueName(sessionPrefix, sess, sessList);
        sessList.add(sess);
        // The session list is saved straight away, and the session is also kept in the field so
        // getSession and buildAgentArgs see it afterwards.
        appServices.saveSessions();
        session = sess;
        return sess;
    }


//#endsection general

//#section document text
    /**
     * Append a note describing the integration type and its options.
     */
    protected void appendDescription(final DefaultStyledDocument doc) {
        // The heading depends on whether the wizard runs as a conversion; the rest of the text is
        // the same for both.
        if (context.isConversion()) {
            appendText(doc, "Conversion type: ", DocumentStyles.LABEL_STYLE);
        }
        else {
            appendText(doc, "Integration type: ", DocumentStyles.LABEL_STYLE);
        }

        appendText(doc, getName4(), DocumentStyles.VALUE_STYLE);

        if (jvm != null) {
            String vendor = jvm.getVendorChoice().getDisplayName();
            String vers = jvm.getJvmVersion().getDisplayName();
            String mode = jvm.getJvmMode().getDisplayName();
            // Builds the JVM summary as vendor, version and mode in parentheses; with display
            // names "V", "1.5" and "M" the text is "V 1.5 (M)".
            String jvmText = vendor + ' ' + vers + " (" + mode + ")";
            appendText(doc, "\nSelected JVM: ", DocumentStyles.LABEL_STYLE);
            appendText(doc, jvmText, DocumentStyles.VALUE_STYLE);
        }

        if (startupMode != null) {
            boolean immediate = startupMode.isImmediateStartup();
            appendText(doc, "\nStartup mode: ", DocumentStyles.LABEL_STYLE);
            String text = immediate
                    ? "Don't wait for ZendeNo GUI, startup immediately"
                    : "Wait for ZendeNo GUI";
            appendText(doc, text, DocumentStyles.VALUE_STYLE);

            // A transfer note is added only when a remote server starts without waiting; the
            // checks run in order, so file copy wins over command mode, and the manual note is the
            // fallback when neither is selected.
            if (immediate && remote != null) {
                appendText(doc, "\n\nImportant: ", DocumentStyles.VALUE_STYLE);
                if (configSettings.isFileCopy()) appendLocalCopyNote(doc);
                else if (configSettings.isCommandMode()) appendCommandNote(doc);
                else appendManualCopyNote(doc);
            }
        }
    }

    /**
     * Indicate that the config is saved to a local location and then copied
     */
    private void appendLocalCopyNote(DefaultStyledDocument doc) {
        // The note names the local config file, the local copy target and the remote path, all
        // read from the current state when the text is built.
        appendText(doc, "The local config file ", DocumentStyles.LABEL_STYLE);
        appendText(doc, AppServices.getInstance().getConfigFile().getPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " will be copied to ", DocumentStyles.LABEL_STYLE);
        appendText(doc, configSettings.getLocalConfigFile().getPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " when the profiling settings are changed.", DocumentStyles.LABEL_STYLE);
        appendText(doc, " That directory is assumed to me mounted in such a way that the config file located at ", DocumentStyles.LABEL_STYLE);
        appendText(doc, configSettings.getRemoteConfigPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " on the remote computer will be overwritten.\n", DocumentStyles.LABEL_STYLE);
    }

    /**
     * Indicate that a command is used to copy the config
     */
    private void appendCommandNote(DefaultStyledDocument doc) {
        // Shows the user command together with the source and destination it is expected to
        // transfer between.
        appendText(doc, "The command ", DocumentStyles.LABEL_STYLE);
        appendText(doc, configSettings.getRemoteCommand(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " will be executed when the profiling settings are changed. That command must transfer the local config file ", DocumentStyles.LABEL_STYLE);
        appendText(doc, AppServices.getInstance().getConfigFile().getPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " to ", DocumentStyles.LABEL_STYLE);
        appendText(doc, configSettings.getRemoteConfigPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " on the remote computer.\n", DocumentStyles.LABEL_STYLE);
    }

    /**
     * Indicate that the config file has to be copied manually
     */
    private void appendManualCopyNote(DefaultStyledDocument doc) {
        // Used when neither file copy nor command mode is selected, so the user learns the source
        // and destination for the manual copy.
        appendText(doc, "The local config file ", DocumentStyles.LABEL_STYLE);
        appendText(doc, AppServices.getInstance().getConfigFile().getPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " must be copied manually to ", DocumentStyles.LABEL_STYLE);
        appendText(doc, configSettings.getRemoteConfigPath(), DocumentStyles.VALUE_STYLE);
        appendText(doc, " on the remote computer when the profiling settings are changed.\n", DocumentStyles.LABEL_STYLE);
    }

    /**
     * Append the note about the creation of the session.
     */
    protected void appendSessionNote(final DefaultStyledDocument doc, final String sessName) {
        // Always passes localHost as true, so the wording depends only on whether a remote host
        // page exists and on the startup mode.
        appendRemoteSessionText(doc, sessName, true);
    }

    protected void appendRemoteSessionText(final DefaultStyledDocument doc, final String sessName, boolean localHost) {
        appendText(doc, "\n\nA remote session named ", DocumentStyles.LABEL_STYLE);
        appendText(doc, sessName, DocumentStyles.VALUE_STYLE);
        // Three wordings: a remote target, or a caller passing false, describes connecting to a
        // server started with the modified command; a local immediate start describes connecting
        // to a manually started script; otherwise the session itself runs the generated start
        // script.
        if (!localHost || remote != null) {
            appendText(doc, " will be created that connects to a running instance of the " + getServerLabel() +
                " that is started with the" + " modified " + getStartCommandLabel() + ".", DocumentStyles.LABEL_STYLE);
        }
        else if (startupMode != null && startupMode.isImmediateStartup()) {
            appendText(doc, " will be created that connects to a running instance of the " + getServerLabel() +
                " that has" + " been started manually with the generated start script.", DocumentStyles.LABEL_STYLE);
        }
        else {
            appendText(doc, " will be created that starts the " + getServerLabel() + " with profiling enabled" +
                " by invoking the generated start script.", DocumentStyles.LABEL_STYLE);
        }
    }

    /**
     * Default wording used in the session note; subclasses override it to name their specific
     * script or command.
     */
    protected String getStartCommandLabel() {
        return "start command";
    }

    /**
     * Inserts at the current length, so consecutive calls build the text in call order with each
     * piece keeping its own style.
     */
    protected void appendText(DefaultStyledDocument doc, String text, AttributeSet attributeSet) {
        try {
            doc.insertString(doc.getLength(), text, attributeSet);
        }
        catch (BadLocationException ble) {
        }
    }

    /**
     * Derive a file next to 'f' by appending "_zendeno" to the base file name,
     * keeping a known extension.
     */
    protected File getZendeNoFile(File f) {
        // Every extension of the target platform is tested, and a later match overrides an earlier
        // one. The original case of the path is kept, because only the test uses the lower-cased
        // copy. For example, "Start.BAT" becomes "Start_zendeno.BAT".
        String[] extensions = os.getFileExtensions();
        String p = f.toString();
        String pLow = p.toLowerCase();
        String suffix = "";
        String base = p;
        for (int i = 0, len = extensions.length; i < len; ++i) {
            String end = "." + extensions[i];
            if (pLow.endsWith(end)) {
                suffix = end;
                base = p.substring(0, p.length() - end.length());
            }
        }
        // If no extension matches, the marker is appended to the full name. For example, "run"
        // becomes "run_zendeno".
        return new File(base + "_zendeno" + suffix);
    }
//#endsection document text

//#section script headers and footers
    /**
     * Comment lines placed before the inserted lines.
     */
    protected List<String> buildHeaderLines(String prefix) {
        // The list from Arrays.asList has a fixed size, so callers must copy it before adding or
        // removing lines; the blank entries keep empty lines around the comment block.
        String commentStart = getCommentStart(prefix);
        return Arrays.asList(new String[] {" ",
            commentStart + "The following lines have been added by the",
            commentStart + "application server integration wizard of " + "ZendeNo",
            " "});
    }

    /**
     * Comment lines placed after the inserted lines.
     */
    protected List<String> buildFooterLines(String prefix) {
        // Fixed-size list like the header, marking where the inserted block ends.
        String commentStart = getCommentStart(prefix);
        return Arrays.asList(new String[] {" ", commentStart + "end of modifications", " "});
    }

    /**
     * The given prefix, or the platform's comment prefix if it is null, followed by a blank.
     */
    protected String getCommentStart(String prefix) {
        // For example, a prefix of "//" gives "// ", while null uses the target platform's own
        // comment prefix.
        return (prefix == null ? os.getCommentPrefix() : prefix) + " ";
    }

    /**
     * Find the index of the first line that starts with the prefix.
     *
     * @param containsPrefix list to scan, will be scanned from the beginning
     * @param prefix prefix to search for
     * @return index of the found element, -1 if not present
     */
    protected int indexOfLinePrefix(List containsPrefix, String prefix) {
        // Scans from the start and stops at the first hit; previousIndex after next is the index
        // of the line just returned, so a match on the first line gives 0, and an empty list gives
        // -1.
        ListIterator li = containsPrefix.listIterator();
        int result = -1;
        while (li.hasNext()) {
            String line = (String)li.next();
            if (line.startsWith(prefix)) {
                result = li.previousIndex();
                break;
            }
        }
        return result;
    }

    /**
     * Double all backslashes in the given string.
     */
    protected String escapeBackslashes(String line) {
        // The pattern replaces every backslash with two, for example "C:\tmp" becomes "C:\\tmp",
        // so the result can be used where backslashes are treated as escapes.
        String result = perl.substitute("s/\\\\/\\\\\\\\/g", line);
        return result;
    }

    /**
     * Escape characters in <code>s</code> to be used in a subsequent
     * regular expression.
     */
    protected String quoteForRegex(String s) {
        // Escapes the characters that have special meaning in a pattern, for example "a.b" becomes
        // "a\.b", so a literal path or name can be placed in the from argument of replaceWithPerl.
        return Perl5Compiler.quotemeta(s);
    }

    /**
     * Make file executable on non-Windows hosts.
     */
    protected void makeExecutable(File file) {
        // The test is on the host running the frontend, not the target platform, and the chmod
        // process is started without waiting for it to finish.
        if (!PlatformInfo.isWindowsHost()) {
            try {
                Runtime rt = Runtime.getRuntime();
                rt.exec(new String[] {"chmod", "a+x", file.toString()});
            }
            catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            }
        }
    }

    /**
     * Default noun used in page labels and session notes; subclasses override it with a more
     * specific server name.
     */
    protected String getServerLabel() {
        return "application server";
    }

    public boolean isOfflineCapable() {
        return false;
    }

    /**
     * Orders integrations by display name only, so two types with the same name compare as equal.
     */
    public int compareTo(Object o) {
        if (o == null || !(o instanceof AppServerIntegration)) return 0;

        AppServerIntegration asi = (AppServerIntegration)o;
        return name.compareTo(asi.name);
    }
//#endsection script headers and footers

//#section file i/o
    protected LinkedList<String> readLines(File f) {
        // Loading goes through the shared file helper with the wizard context.
        return IntegrationFiles.loadLines(f, context);
    }

    /**
     * Write the lines in the list to <code>file</code>.
     */
    protected boolean writeScript(List<String> lines, File file) {
        // Writing goes through the shared helper, which also gets the target platform; the result
        // reports whether the write succeeded.
        return IntegrationFiles.writeLines(lines, file, context, getOs());
    }

    /**
     * Probes names until one does not exist: "run.sh.backup" first, then "run.sh.backup.2", then
     * "run.sh.backup.3", because count is increased before it is appended, so ".backup.1" never
     * appears.
     */
    protected File findBackupFile(File file) {
        int count = 0;
        String name = file.getName();
        File dir = file.getParentFile();

        File result;
        do {
            String counter = count++ > 0 ? "." + count : "";
            String backup = name + ".backup" + counter;
            result = new File(dir, backup);
        } while (result.exists());
        return result;
    }
//#endsection file i/o

//#section code generation
    protected boolean allBlank(List<String> toCheck) {
        // Lines holding only whitespace count as blank, and an empty list returns true.
        ListIterator li = toCheck.listIterator();
        boolean allBlank = true;
        while (li.hasNext()) {
            String line = (String)li.next();
            if (line.trim().length() > 0) {
                allBlank = false;
                break;
            }
        }
        return allBlank;
    }

    /**
     * Insert agent JVM options and the library path variable.
     *
     * @param index position for inserting (0-based)
     */
    protected void insertLines(List<String> result, int index, String baseVariable) {
        // Both insertions use the same index, so the library path lines added second end up before
        // the JVM options line; with a null base variable only the library path lines are
        // inserted.
        if (baseVariable != null) {
            result.addAll(index, buildEnvLines(baseVariable, buildJvmArgs(), separator()));
        }

        result.addAll(index, buildEnvLines(os.getLibraryFolder(), getInstallDir(), os.getPathSeparator()));
    }

    /**
     * Separator placed after the JVM arguments in the base variable; subclasses override it where
     * the variable needs a different delimiter.
     */
    protected String separator() {
        return " ";
    }

    /**
     * The separator is appended to the value if missing, so the old value follows directly; on
     * Unix, variable "X" with value "/a" and separator ":" gives X="/a:$X" and export X, while
     * Windows gives a single set X=/a:%X% line.
     */
    protected List<String> buildEnvLines(String variable, String value, String pathSeparator) {
        if (!value.endsWith(pathSeparator)) value += pathSeparator;

        String[] lines;
        if (os.isWindows()) lines = new String[] {"set " + variable + "=" + value + "%" + variable + "%"};
        else lines = new String[] {variable + "=\"" + value + "$" + variable + "\"", "export " + variable};

        return Arrays.asList(lines);
    }

    protected String getInstallDir() {
        // A local target uses the frontend's own platform directory, chosen by whether a custom
        // JVM is selected, and gives "unknown" when that directory is null.
        if (installation == null) {
            FrontendApplication app = FrontendApplication.getInstance();
            File dir;
            if (jvm.isCustomJvm()) dir = app.getAltPlatformDir();
            else dir = app.getDefaultPlatformDir();
            return dir == null ? "unknown" : dir.toString();
        }
        else {
            String s = installation.getInstallDirectory();
            StringBuffer buf = new StringBuffer(s);
            // A directory without a trailing separator gets bin and the architecture name
            // appended, for example "/opt/zd" becomes "/opt/zd/bin/" followed by the name
            // os.getArchName returns.
            if (!s.endsWith(os.getFileSeparator())) {
                buf.append(os.getFileSeparator());
                buf.append("bin");
                buf.append(os.getFileSeparator());
                buf.append(os.getArchName(jvm.isCustomJvm()));
            }
            return buf.toString();
        }
    }

    /**
     * Build JVM arguments, including the bootclasspath.
     */
    protected String buildJvmArgs() {
        // buildAgentArgs ends with a blank whenever any option group is present, so this join can
        // leave two blanks before the boot class path option.
        return buildAgentArgs() + " " + buildBootClasspath();
    }

    /**
     * Throws RuntimeException when the registry has no interface for the chosen version and mode,
     * so the JVM pages must hold a supported combination.
     */
    protected String buildAgentArgs() {
        VendorRegistry vendorReg = VendorRegistry.getDefault();
        JvmVersion jvmVersion = jvm.getJvmVersion();
        JvmMode jvmMode = jvm.getJvmMode();
        JvmInterface jvmInterface = vendorReg.findInterface(jvmVersion, jvmMode);
        if (jvmInterface == null) {
            throw new RuntimeException("Profiling interface could not be found in registry.");
        }

        // Each option group is trimmed so that a group holding only whitespace is skipped by the
        // length checks below.
        String modeOptions = jvmMode.getJvmOptions().trim();
        String versionOptions = jvmVersion.getJvmOptions().trim();
        String interfaceOptions = jvmInterface.getOptions().trim();

        StringBuffer buf = new StringBuffer();

        // Server arguments with the session name and config path are built only for immediate
        // startup; otherwise argInfo stays null for every buildJvmArguments call.
        boolean immediate = startupMode != null && startupMode.isImmediateStartup();
        JvmMode.ServerArgs argInfo = null;
        if (immediate) {
            String name;
            // The session created by createSession wins; before it exists, the default session
            // name from the application services is used.
            if (session != null) name = session.getName();
            else {
                AppServices appServices = AppServices.getInstance();
                name = appServices.getDefaultSessionName();
            }

            String configPath;
            // A local target points at the frontend's own config file, shortened on a Windows host
            // when needsQuoting is false so the path can appear unquoted.
            if (remote == null) {
                configPath = AppServices.getInstance().getConfigFile().getPath();
                if (PlatformInfo.isWindowsHost() && !needsQuoting()) {
                    configPath = FolderInfo.getShortPathName(configPath);
                }
            }
            else {
                configPath = configSettings.getRemoteConfigPath();
                // A remote config directory gets a separator if needed and then config.xml, for
                // example "/srv/cfg" becomes "/srv/cfg/config.xml".
                if (!configPath.endsWith(os.getFileSeparator())) configPath = configPath + os.getFileSeparator();
                configPath += "config.xml";
            }

            argInfo = new JvmMode.ServerArgs(name, configPath);
        }
        // Parsed again from the port page and passed to each option group, so a non-numeric port
        // fails here with NumberFormatException.
        int port = Integer.parseInt(this.port.getPort());

        // The groups are expanded in a fixed order of mode, version and interface, each followed
        // by a blank.
        if (modeOptions.length() > 0) {
            buf.append(jvmMode.buildJvmArguments(port, modeOptions, argInfo));
            buf.append(' ');
        }
        if (versionOptions.length() > 0) {
            buf.append(jvmMode.buildJvmArguments(port, versionOptions, argInfo));
            buf.append(' ');
        }
        if (interfaceOptions.length() > 0) {
            buf.append(jvmMode.buildJvmArguments(port, interfaceOptions, argInfo));
            buf.append(' ');
        }

        return buf.toString();
    }

    /**
     * Build the option that appends the agent jar to the boot class path.
     */
    protected String buildBootClasspath() {
        StringBuffer val = new StringBuffer();
        // Quotes wrap the whole option only for a Windows target when needsQuoting is true, giving
        // for example "-Xbootclasspath/a:C:\z\agent.jar" inside double quotes.
        if (os.isWindows() && needsQuoting()) val.append('"');
        val.append("-Xbootclasspath/a:");
        val.append(getAgentPath());
        if (os.isWindows() && needsQuoting()) val.append('"');
        return val.toString();
    }

    protected String getAgentPath() {
        String path = getAgentJarPath();
        // A short path name is used only for a local target on a Windows host that is not quoting,
        // so the unquoted option stays a single word.
        if (installation == null && PlatformInfo.isWindowsHost() && !needsQuoting()) {
            path = FolderInfo.getShortPathName(path);
        }
        return path;
    }

    private String getAgentJarPath() {
        // Local targets use the frontend's own agent jar; remote targets build the path from the
        // install directory entered in the wizard.
        if (installation == null) {
            FrontendApplication app = FrontendApplication.getInstance();
            return app.getAgentJar().getPath();
        }
        else {
            String s = installation.getInstallDirectory();
            StringBuffer buf = new StringBuffer(s);
            // For example, a remote install directory "/opt/zd" becomes "/opt/zd/bin/agent.jar"
            // with the target platform's separator.
            if (!s.endsWith(os.getFileSeparator())) {
                buf.append(os.getFileSeparator());
                buf.append("bin");
                buf.append(os.getFileSeparator());
                buf.append("agent.jar");
            }
            return buf.toString();
        }
    }

    /**
     * Default turns quoting on; subclasses return false to get unquoted options with Windows short
     * path names instead.
     */
    protected boolean needsQuoting() {
        return true;
    }
//#endsection code generation

//#section perl
    protected boolean replaceInLines(List<String> lines, String from, String to, boolean matchAll) {
        return replaceWithPerl(lines, from, to, matchAll, null);
    }

    /**
     * Same as replaceInLines, but lines containing "-version" are not changed.
     */
    protected boolean replaceInLinesExceptVersion(List<String> lines, String from, String to, boolean matchAll) {
        return replaceWithPerl(lines, from, to, matchAll, VERSION_ARGS);
    }

    /**
     * Iterate over the list and replace Perl pattern with replacement. Stop at first change if
     * matchAll is <code>false</code>. Lines containing one of the excluded strings are skipped.
     * Returns true if an element has been changed.
     */
    protected boolean replaceWithPerl(List<String> lines, String from, String to, boolean matchAll, String[] excluded) {
        // Both from and to are placed between slashes without escaping, so an unescaped slash in
        // either would change the pattern; there is no g flag, so only the first match in each
        // line is replaced.
        String fromRe = "/" + from + "/";
        String sub = "s" + fromRe + to + "/";
        ListIterator li = lines.listIterator();
        boolean result = false;
        outer:
        while (li.hasNext()) {
            String line = (String)li.next();

            if (excluded != null) {
                for (int i = 0; i < excluded.length; i++) {
                    String excl = excluded[i];
                    if (line.indexOf(excl) > 0) {
                        continue outer;
                    }
                }
            }

            // A line counts as changed only when the substitution alters its text; for example,
            // from "java" to "java -X" turns "exec java Main" into "exec java -X Main".
            if (perl.match(fromRe, line)) {
                String newLine = perl.substitute(sub, line);
                if (!line.equals(newLine)) {
                    li.set(newLine);
                    result = true;

                    // With matchAll false the scan ends at the first changed line, so later
                    // matching lines stay as they were.
                    if (!matchAll) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Iterate over the list and put the platform's comment prefix before
     * lines starting with the given name. Optionally add an echo statement
     * after each such line on non-Windows platforms.
     */
    protected void prefixMatchingLines(List<String> lines, String name, boolean addEcho) {
        ListIterator li = lines.listIterator();
        while (li.hasNext()) {
            String line = (String)li.next();
            // Matching uses the trimmed line, but the prefix goes before the untrimmed text; with
            // prefix "#" the line "  run" becomes "#   run".
            if (line.trim().startsWith(name)) {
                li.set(os.getCommentPrefix() + " " + line);

                // ListIterator.add inserts after the current line and the iterator moves past it,
                // so the echo line is never examined as a candidate itself.
                if (addEcho && !os.isWindows()) li.add("echo");
            }
        }
    }
//#endsection perl

//#section miscellaneous
    protected void showInvalidScriptError(File f) {
        // The message names the file and the integration's display name so the user can tell which
        // script was rejected.
        String message = "The file " + f.toString() + " does not seem to be\n" +
            "a valid " + getName4() + " start script.";
        FrontendUtil.showMessage(context, message, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Gives "localhost" for local targets and the host from the remote host page otherwise.
     */
    protected String getHost() {
        return remote == null ? "localhost" : remote.getHost();
    }
//#endsection miscellaneous
}
