/*
 * Abstract base for the wizard entries that wire a profiling agent into a server or application
 * start setup. The static create factory maps an integer code to a concrete subclass and records
 * that code on it. setContext must run before most other methods, because it builds the handlers
 * and the target OS info that option building, path building and script editing all read.
 * buildProfilingOptions and buildBootClasspathOption produce the JVM option line that
 * addEnvironmentLines and the line-editing helpers write into start scripts. In console mode,
 * describeConsoleSession asks for the config file name and the host-or-IP choice, and
 * createSession and getLocalAddress later read those answers.
 */
package com.zendeno.frontend.integration.wizard;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.ConsoleImpl;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.integration.ConfigFiles;
import com.zendeno.frontend.integration.wizard.handlers.ConfigHandler;
import com.zendeno.frontend.integration.wizard.handlers.PortHandler;
import com.zendeno.frontend.integration.wizard.handlers.RemoteConfigHandler;
import com.zendeno.frontend.integration.wizard.handlers.Selection;
import com.zendeno.frontend.integration.wizard.handlers.ServerHomeHandler;
import com.zendeno.frontend.integration.wizard.handlers.SettingsHandler;
import com.zendeno.frontend.integration.wizard.handlers.StartupHandler;
import com.zendeno.frontend.integration.wizard.servers.ConfigurableIntegration;
import com.zendeno.frontend.integration.wizard.servers.GenericApplicationIntegration;
import com.zendeno.frontend.integration.wizard.servers.GenericServerIntegration;
import com.zendeno.frontend.integration.wizard.servers.GlassfishIntegration;
import com.zendeno.frontend.integration.wizard.servers.EaServerIntegration;
import com.zendeno.frontend.integration.wizard.servers.Glassfish3Integration;
import com.zendeno.frontend.integration.wizard.servers.OfflineConversionIntegration;
import com.zendeno.frontend.integration.wizard.servers.OracleIntegration;
import com.zendeno.frontend.integration.wizard.servers.RedistributedConversionIntegration;
import com.zendeno.frontend.integration.wizard.servers.RemoteConversionIntegration;
import com.zendeno.frontend.integration.wizard.servers.ScriptedIntegration;
import com.zendeno.frontend.integration.wizard.servers.ServiceIntegration;
import com.zendeno.frontend.integration.wizard.servers.StandardIntegration;
import com.zendeno.frontend.integration.wizard.servers.SunJavaSystemIntegration;
import com.zendeno.frontend.integration.wizard.servers.SunOne7Integration;
import com.zendeno.frontend.integration.wizard.servers.SunOneIntegration;
import com.zendeno.frontend.integration.wizard.servers.SunOneWebServerIntegration;
import com.zendeno.frontend.integration.wizard.servers.TanukiIntegration;
import com.zendeno.frontend.integration.wizard.servers.WebsphereAdvancedIntegration;
import com.zendeno.frontend.integration.wizard.servers.WebsphereIntegration;
import com.zendeno.frontend.integration.wizard.servers.WebsphereProfileIntegration;
import com.zendeno.frontend.integration.wizard.servers.WebsphereSingleIntegration;
import com.zendeno.frontend.integration.wizard.servers.WsadIntegration;
import com.zendeno.frontend.integration.wizard.servers.BrowserIntegration;
import com.zendeno.launch.SessionKind;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.config.jvm.AgentSetup;
import com.zendeno.config.jvm.Jvm;
import com.zendeno.config.jvm.ProfilingInterface;
import com.zendeno.config.jvm.ProfilingRegistry;
import com.shared.util.common.SessionUtil;
import com.shared.util.platform.Flags;
import com.shared.util.platform.OsInfo;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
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
 * Instances sort by display name through compareTo, so a sorted list of integrations is in
 * alphabetical order of getName.
 */
public abstract class ServerIntegration
   implements Comparable<Object>
{
   /**
    * Integration codes accepted by create; each maps to one case of its switch, and no constant
    * uses the value 63.
    */
   public static final int TOMCAT_4 = 1;
   public static final int TOMCAT_3 = 2;
   public static final int JBOSS_2 = 3;
   public static final int JBOSS_3 = 4;
   public static final int WEBLOGIC_51 = 5;
   public static final int WEBLOGIC_60 = 6;
   public static final int WEBLOGIC_61 = 7;
   public static final int WEBLOGIC_7 = 8;
   public static final int ORION_15 = 9;
   public static final int ORACLE_9I_DEV = 10;
   public static final int WEBSPHERE_4_SINGLE = 11;
   public static final int WEBSPHERE_5 = 12;
   public static final int SUNONE_65 = 13;
   public static final int JSERV_11 = 14;
   public static final int DYNAMO_5 = 15;
   public static final int JRUN_3 = 16;
   public static final int JRUN_4 = 17;
   public static final int SILVERSTREAM_3 = 18;
   public static final int RESIN_2 = 19;
   public static final int JETTY_40_41 = 20;
   public static final int SUNONE_7 = 21;
   public static final int ORION_16 = 22;
   public static final int DYNAMO_6 = 23;
   public static final int EXTEND_4 = 24;
   public static final int JETTY_42 = 25;
   public static final int RESIN_30 = 26;
   public static final int EXTEND_5 = 27;
   public static final int JBOSS_4 = 28;
   public static final int TOMCAT_5 = 29;
   public static final int ORION_2 = 30;
   public static final int WEBLOGIC_81_SERVER = 31;
   public static final int SUN_JAVA_SYSTEM_8 = 32;
   public static final int J2EE_14_RI = 33;
   public static final int JETTY_5 = 34;
   public static final int JONAS_4 = 35;
   public static final int PRAMATI_35 = 36;
   public static final int PRAMATI_4 = 37;
   public static final int WEBSPHERE_4_ADVANCED = 38;
   public static final int WEBSPHERE_WSAD = 39;
   public static final int ORACLE_10G_DEV = 40;
   public static final int ORACLE_9I = 41;
   public static final int ORACLE_10G = 42;
   public static final int SUNONE_WEBSERVER_6 = 43;
   public static final int WEBOBJECTS_5 = 44;
   public static final int WEBSPHERE_60 = 45;
   public static final int TOMCAT_5_EXE = 46;
   public static final int WEBLOGIC_90_SERVER = 47;
   public static final int EASERVER_5 = 48;
   public static final int COLDFUSION_MX7 = 49;
   public static final int WEBLOGIC_81_PLATFORM = 50;
   public static final int WEBLOGIC_81_INTEGRATION = 51;
   public static final int WEBLOGIC_81_WORKSHOP = 52;
   public static final int WEBLOGIC_81_PORTAL = 53;
   public static final int WEBLOGIC_91_SERVER = 54;
   public static final int SUN_JAVA_SYSTEM_9 = 55;
   public static final int GLASSFISH_V1 = 56;
   public static final int WEBSPHERE_61 = 57;
   public static final int GERONIMO_1 = 58;
   public static final int WEBLOGIC_92_SERVER = 59;
   public static final int TOMCAT_6 = 60;
   public static final int TOMCAT_6_EXE = 61;
   public static final int GLASSFISH_V2 = 62;
   public static final int WEBLOGIC_10 = 64;
   public static final int JBOSS_50 = 65;
   public static final int GERONIMO_2 = 66;
   public static final int RESIN_31 = 67;
   public static final int JSVC = 68;
   public static final int JETTY_6 = 69;
   public static final int TANUKI = 70;
   public static final int WEBSPHERE_70 = 71;
   public static final int WEBSPHERE_CE_2 = 72;
   public static final int COLDFUSION_8 = 73;
   public static final int GLASSFISH_V3 = 74;
   public static final int JBOSS_51 = 75;
   public static final int WEBLOGIC_11G = 76;
   public static final int GLASSFISH_ENTERPRISE_2 = 77;
   public static final int COLDFUSION_9 = 78;
   public static final int JBOSS_6 = 79;
   public static final int TOMCAT_7 = 80;
   public static final int JBOSS_7 = 81;
   public static final int WEBSPHERE_80 = 82;

   /**
    * Codes for the catch-all entries; create maps them to the generic server, generic application
    * and browser plugin subclasses.
    */
   public static final int GENERIC_SERVER = 100;
   public static final int GENERIC_APPLICATION = 101;
   public static final int BROWSER_PLUGIN = 102;

   /**
    * Codes for the entries that convert an existing local session rather than modify a start
    * script, plus two fixed-name configurable entries.
    */
   public static final int CONVERT_TO_REMOTE = 103;
   public static final int CONVERT_TO_OFFLINE = 104;
   public static final int CONVERT_TO_REDISTRIBUTED = 105;
   public static final int INSTALL4J_PROJECT = 106;
   public static final int NETBEANS_RCP = 107;

   /**
    * Shared icon returned by the default getIcon for every integration that does not override it.
    */
   public static final Icon ICON = GuiHelper.loadIcon("integration_server_16.png");

   /**
    * Skip list for replaceLinesWithDefaults: lines containing "-version" after their first
    * character are left untouched by its replacements.
    */
   private static final String[] VERSION_ARGS = new String[] { "-version" };

   /**
    * Only create assigns this after constructing the subclass, so an instance built directly
    * through a constructor reports type 0.
    */
   private int integrationType;
   /**
    * Never assigned in this class, so getChildren returns null unless a subclass fills it.
    */
   protected IntegrationChild[] children;
   private String name;
   /**
    * Handlers built in setContext; serverHome, configHandler and localConfigHandler stay null when
    * the context carries no JVM info, and several methods branch on that null.
    */
   protected ServerHomeHandler serverHome;
   protected ConfigHandler configHandler;
   protected StartupHandler startupHandler;
   protected PortHandler portHandler;
   protected RemoteConfigHandler localConfigHandler;
   protected SettingsHandler settingsHandler;
   /**
    * Wizard context set by setContext; almost every method reads it, so it must be non-null before
    * they run.
    */
   protected IntegrationContext context;
   /**
    * Vendor and version come straight from the constructor; the name-only constructor leaves both
    * null, and the browser entry passes a null version.
    */
   protected String vendor;
   protected String version;
   /**
    * Target OS info; setContext replaces a missing value with OsInfo.none(), so after setContext
    * this is never null.
    */
   protected OsInfo jvm;
   /**
    * Last session created by createSession, cleared by setContext; buildProfilingOptions prefers
    * its name over the last saved session name.
    */
   private FilterSettings profileSession;
   /**
    * Output file for console mode, set only by describeConsoleSession and read by createSession's
    * console branch.
    */
   private File configFile;
   /**
    * Chosen in describeConsoleSession; false until then, so getLocalAddress returns the host name
    * by default.
    */
   private boolean useIpAddress;

   /**
    * Each listed code builds one subclass with a display name and, for some, a vendor and JVM
    * version string; for example create(GENERIC_SERVER) yields a GenericServerIntegration named
    * "[Generic application server]" whose getType returns 100.
    */
   public static ServerIntegration create(int code)
   {
      ServerIntegration result;
      switch (code)
      {
         case TOMCAT_4:
            result = new StandardIntegration("Apache Tomcat 4.x");
            break;
         case TOMCAT_3:
            result = new StandardIntegration("Apache Tomcat 3.x");
            break;
         case JBOSS_2:
            result = new StandardIntegration("JBoss 2.x");
            break;
         case JBOSS_3:
            result = new StandardIntegration("JBoss 3.x");
            break;
         case WEBLOGIC_51:
            result = new StandardIntegration("BEA Weblogic 5.1", "Oracle", "1.2.2");
            break;
         case WEBLOGIC_60:
            result = new StandardIntegration("BEA Weblogic 6.0", "Oracle", "1.3.1");
            break;
         case WEBLOGIC_61:
            result = new StandardIntegration("BEA Weblogic 6.1", "Oracle", "1.3.1");
            break;
         case WEBLOGIC_7:
            result = new StandardIntegration("BEA Weblogic 7.x", "Oracle", "1.3.1");
            break;
         case ORION_15:
            result = new ConfigurableIntegration("Orion 1.5.x");
            break;
         case ORACLE_9I_DEV:
            result = new ConfigurableIntegration("Oracle 9i Application Server (Development)");
            break;
         case WEBSPHERE_4_SINGLE:
            result = new WebsphereSingleIntegration("IBM Websphere 4.x Single Server", "IBM", "1.3.1");
            break;
         case WEBSPHERE_5:
            result = new WebsphereIntegration("IBM Websphere 5 Application Server", "IBM", "1.3.1");
            break;
         case SUNONE_65:
            result = new SunOneIntegration("Sun ONE Application Server 6.5", "6.5");
            break;
         case JSERV_11:
            result = new ScriptedIntegration("Apache JServ 1.1.x");
            break;
         case DYNAMO_5:
            result = new StandardIntegration("ATG Dynamo 5.x", "Oracle", "1.2.2");
            break;
         case JRUN_3:
            result = new ScriptedIntegration("Macromedia JRun 3.x");
            break;
         case JRUN_4:
            result = new ScriptedIntegration("Macromedia JRun 4.x");
            break;
         case SILVERSTREAM_3:
            result = new ConfigurableIntegration("Silverstream 3.x", "Oracle", "1.3.1");
            break;
         case RESIN_2:
            result = new ConfigurableIntegration("Caucho Resin 2.x");
            break;
         case JETTY_40_41:
            result = new StandardIntegration("Jetty 4.0 and 4.1");
            break;
         case SUNONE_7:
            result = new SunOne7Integration("Sun ONE Application Server 7", "Oracle", "1.4.2");
            break;
         case ORION_16:
            result = new ConfigurableIntegration("Orion 1.6.x");
            break;
         case DYNAMO_6:
            result = new StandardIntegration("ATG Dynamo 6.x", "Oracle", "1.3.1");
            break;
         case EXTEND_4:
            result = new ConfigurableIntegration("Novell exteNd 4.x", "Oracle", "1.3.1");
            break;
         case JETTY_42:
            result = new ConfigurableIntegration("Jetty 4.2");
            break;
         case RESIN_30:
            result = new ConfigurableIntegration("Caucho Resin 3.0");
            break;
         case EXTEND_5:
            result = new ConfigurableIntegration("Novell exteNd 5.x", "Oracle", "1.4.2");
            break;
         case JBOSS_4:
            result = new StandardIntegration("JBoss 4.x");
            break;
         case TOMCAT_5:
            result = new StandardIntegration("Apache Tomcat 5.x");
            break;
         case ORION_2:
            result = new ConfigurableIntegration("Orion 2.x");
            break;
         case WEBLOGIC_81_SERVER:
            result = new StandardIntegration("BEA Weblogic 8.1, Type: Server", "Oracle", "1.4.2");
            break;
         case SUN_JAVA_SYSTEM_8:
            result = new SunJavaSystemIntegration("Sun Java System Application Server 8.x", "Oracle", "1.4.2");
            break;
         case J2EE_14_RI:
            result = new SunJavaSystemIntegration("J2EE 1.4 Reference Implementation", "Oracle", "1.4.2");
            break;
         case JETTY_5:
            result = new ConfigurableIntegration("Jetty 5.x");
            break;
         case JONAS_4:
            result = new StandardIntegration("ObjectWeb Jonas 4.x");
            break;
         case PRAMATI_35:
            result = new StandardIntegration("Pramati 3.5");
            break;
         case PRAMATI_4:
            result = new StandardIntegration("Pramati 4.x");
            break;
         case WEBSPHERE_4_ADVANCED:
            result = new WebsphereAdvancedIntegration("IBM Websphere 4.x Advanced Server", "IBM", "1.3.1");
            break;
         case WEBSPHERE_WSAD:
            result = new WsadIntegration("IBM Websphere started from WSAD", "IBM", "1.3.1");
            break;
         case ORACLE_10G_DEV:
            result = new ConfigurableIntegration("Oracle 10g Application Server (Development)");
            break;
         case ORACLE_9I:
            result = new OracleIntegration("Oracle 9i Application Server");
            break;
         case ORACLE_10G:
            result = new OracleIntegration("Oracle 10g Application Server");
            break;
         case SUNONE_WEBSERVER_6:
            result = new SunOneWebServerIntegration("Sun ONE Web Server 6.x", "Oracle", "1.4.2");
            break;
         case WEBOBJECTS_5:
            result = new StandardIntegration("Apple WebObjects Developer 5.x");
            break;
         case WEBSPHERE_60:
            result = new WebsphereProfileIntegration("IBM Websphere 6.0 Application Server", "IBM", "1.4.2");
            break;
         case TOMCAT_5_EXE:
            result = new ConfigurableIntegration("Apache Tomcat 5.x (with tomcat5.exe)", "Oracle", "1.5.0");
            break;
         case WEBLOGIC_90_SERVER:
            result = new StandardIntegration("BEA Weblogic 9.0, Type: Server", "Oracle", "1.5.0");
            break;
         case EASERVER_5:
            result = new EaServerIntegration("Sybase EAServer 5.x");
            break;
         case COLDFUSION_MX7:
            result = new ScriptedIntegration("ColdFusion MX 7", "Oracle", "1.4.2");
            break;
         case WEBLOGIC_81_PLATFORM:
            result = new StandardIntegration("BEA Weblogic 8.1, Type: Platform", "Oracle", "1.4.2");
            break;
         case WEBLOGIC_81_INTEGRATION:
            result = new StandardIntegration("BEA Weblogic 8.1, Type: Integration", "Oracle", "1.4.2");
            break;
         case WEBLOGIC_81_WORKSHOP:
            result = new StandardIntegration("BEA Weblogic 8.1, Type: Workshop", "Oracle", "1.4.2");
            break;
         case WEBLOGIC_81_PORTAL:
            result = new StandardIntegration("BEA Weblogic 8.1, Type: Portal", "Oracle", "1.4.2");
            break;
         case WEBLOGIC_91_SERVER:
            result = new StandardIntegration("BEA Weblogic 9.1, Type: Server", "Oracle", "1.5.0");
            break;
         case SUN_JAVA_SYSTEM_9:
            result = new GlassfishIntegration("Sun Java System Application Server 9.x", "Oracle", "1.5.0");
            break;
         case GLASSFISH_V1:
            result = new GlassfishIntegration("Glassfish V1", "Oracle", "1.5.0");
            break;
         case WEBSPHERE_61:
            result = new WebsphereProfileIntegration("IBM Websphere 6.1 Application Server", "IBM", "1.5.0");
            break;
         case GERONIMO_1:
            result = new StandardIntegration("Apache Geronimo 1.x", "Oracle", "1.5.0");
            break;
         case WEBLOGIC_92_SERVER:
            result = new StandardIntegration("BEA Weblogic 9.2, Type: Server", "Oracle", "1.5.0");
            break;
         case TOMCAT_6:
            result = new StandardIntegration("Apache Tomcat 6.x");
            break;
         case TOMCAT_6_EXE:
            result = new ConfigurableIntegration("Apache Tomcat 6.x (with tomcat6.exe)", "Oracle", "1.6.0");
            break;
         case GLASSFISH_V2:
            result = new GlassfishIntegration("Glassfish V2", "Oracle", "1.5.0");
            break;
         case WEBLOGIC_10:
            result = new StandardIntegration("BEA Weblogic 10.x", "Oracle", "1.6.0");
            break;
         case JBOSS_50:
            result = new StandardIntegration("JBoss 5.0");
            break;
         case GERONIMO_2:
            result = new StandardIntegration("Apache Geronimo 2.x", "Oracle", "1.5.0");
            break;
         case RESIN_31:
            result = new ConfigurableIntegration("Caucho Resin 3.1");
            break;
         case JSVC:
            result = new ServiceIntegration("jsvc service");
            break;
         case JETTY_6:
            result = new ConfigurableIntegration("Jetty 6.x");
            break;
         case TANUKI:
            result = new TanukiIntegration("Tanuki service wrapper");
            break;
         case WEBSPHERE_70:
            result = new WebsphereProfileIntegration("IBM Websphere 7.0 Application Server", "IBM", "1.6.0");
            break;
         case WEBSPHERE_CE_2:
            result = new StandardIntegration("IBM WebSphere Community Edition 2.x");
            break;
         case COLDFUSION_8:
            result = new ScriptedIntegration("ColdFusion 8", "Oracle", "1.6.0");
            break;
         case GLASSFISH_V3:
            result = new Glassfish3Integration("Glassfish V3", "Oracle", "1.6.0");
            break;
         case JBOSS_51:
            result = new StandardIntegration("JBoss 5.1+");
            break;
         case WEBLOGIC_11G:
            result = new StandardIntegration("Oracle WebLogic Server 11g", "Oracle", "1.6.0");
            break;
         case GLASSFISH_ENTERPRISE_2:
            result = new GlassfishIntegration("Sun GlassFish Enterprise Server 2.x", "Oracle", "1.5.0");
            break;
         case COLDFUSION_9:
            result = new ScriptedIntegration("ColdFusion 9", "Oracle", "1.6.0");
            break;
         case JBOSS_6:
            result = new StandardIntegration("JBoss 6.0");
            break;
         case TOMCAT_7:
            result = new StandardIntegration("Apache Tomcat 7.x");
            break;
         case JBOSS_7:
            result = new StandardIntegration("JBoss 7.0");
            break;
         case WEBSPHERE_80:
            result = new WebsphereProfileIntegration("IBM Websphere 8.0 Application Server", "IBM", "1.6.0");
            break;
         case GENERIC_SERVER:
            result = new GenericServerIntegration("[Generic application server]");
            break;
         case GENERIC_APPLICATION:
            result = new GenericApplicationIntegration("[Generic application]");
            break;
         case BROWSER_PLUGIN:
            result = new BrowserIntegration("Java browser plugin", "Oracle", null);
            break;
         case CONVERT_TO_REMOTE:
            result = new RemoteConversionIntegration("Convert local session to remote session");
            break;
         case CONVERT_TO_OFFLINE:
            result = new OfflineConversionIntegration("Convert local session to offline session");
            break;
         case CONVERT_TO_REDISTRIBUTED:
            result = new RedistributedConversionIntegration("Convert local session to redistributed session");
            break;
         case INSTALL4J_PROJECT:
            result = new ConfigurableIntegration("install4j/exe4j project", "Oracle", "1.6.0");
            break;
         case NETBEANS_RCP:
            result = new ConfigurableIntegration("Netbeans RCP application", "Oracle", "1.6.0");
            break;
         // Any value without a case, including the unused 63, fails here before an instance
         // exists.
         default:
            throw new IllegalArgumentException("unknown integration type: " + code);
      }

      // Set after the switch because no constructor takes the code, which keeps every case to a
      // single constructor call.
      result.integrationType = code;
      return result;
   }

   /**
    * The base accepts every major and minor version; subclasses may narrow this.
    */
   public boolean accepts(String major, String minor)
   {
      return true;
   }

   /**
    * The base reports support everywhere; subclasses may override.
    */
   public boolean isSupported()
   {
      return true;
   }

   /**
    * settingsHandler exists only after setContext, so this must not be called earlier.
    */
   public boolean isEnabled()
   {
      return settingsHandler.isActive();
   }

   /**
    * Leaves vendor and version null, as the three-argument constructor receives them.
    */
   protected ServerIntegration(String name)
   {
      this(name, null, null);
   }

   protected ServerIntegration(String name, String vendor, String version)
   {
      this.name = name;
      this.vendor = vendor;
      this.version = version;
   }

   public int getType()
   {
      return integrationType;
   }

   public String getName()
   {
      return name;
   }

   @Override
   public String toString()
   {
      return name;
   }

   public Icon getIcon()
   {
      return ICON;
   }

   public IntegrationChild[] getChildren()
   {
      return children;
   }

   /**
    * Read from the context on each call, so it follows later selection changes; it may be null,
    * which describeSettings checks.
    */
   public Selection getProfileSettings()
   {
      return context.getSelection();
   }

   public String getVendor()
   {
      return vendor;
   }

   public String getVersion()
   {
      return version;
   }

   public FilterSettings getSessionSettings()
   {
      return profileSession;
   }

   public OsInfo getJvm()
   {
      return jvm;
   }

   /**
    * Rebinds the integration to a context and rebuilds every handler, dropping the session from
    * any earlier createSession call.
    */
   public void setContext(IntegrationContext context)
   {
      this.context = context;

      jvm = context.getJvmInfo();
      profileSession = null;

      // Handlers for the server home, config host and remote config path are only built when the
      // context supplies JVM info; the null values left otherwise make the path helpers fall back
      // to the local installation.
      if (jvm != null)
      {
         serverHome = new ServerHomeHandler(context);
         configHandler = new ConfigHandler(context);
         localConfigHandler = new RemoteConfigHandler(context);
      }
      else
      {
         serverHome = null;
         configHandler = null;
         localConfigHandler = null;

         jvm = OsInfo.none();
      }

      startupHandler = new StartupHandler(context);
      // getServerKind is called here during setup, so an override must not rely on state set after
      // setContext.
      settingsHandler = new SettingsHandler(context, getServerKind());
      portHandler = new PortHandler(context);
   }

   protected IntegrationContext getContext()
   {
      return context;
   }

   /**
    * Builds a remote-attach session on the port typed into the port handler, then either saves it
    * alone to the console config file or adds it to the global session list and saves the
    * configuration; Integer.parseInt throws NumberFormatException for non-numeric port text.
    */
   protected FilterSettings createSession(String applicationName, String configDir, String tempDir)
   {
      FilterSettings result = new FilterSettings();
      // Resets the fresh settings to their defaults before the fields below are overridden.
      result.reset();

      result.setKind(SessionKind.REMOTE_ATTACH);
      result.setPort(Integer.parseInt(portHandler.getPort()));

      // Remote connections are allowed only for Windows targets whose subclass returns true from
      // allowsRemoteAttach; the base returns false.
      if (jvm.isWindows() && allowsRemoteAttach())
      {
         result.setAllowRemote(true);
      }

      if (context.isConsole())
      {
         result.setName(applicationName);
         // Whether this is a host name or an IP address depends on the answer recorded by
         // describeConsoleSession.
         result.setHost(getLocalAddress());

         try
         {
            // The session is written as a one-element list to configFile; any failure is printed
            // to the console and the session is still kept and returned.
            ConfigManager.getInstance().saveSessions(Collections.singletonList(result), configFile);
         }
         catch (Exception ex)
         {
            Console console = ConsoleImpl.getInstance();
            console.println("Could not save to " + configFile);
            console.println("Reason: " + ex.getMessage());
         }
      }
      else
      {
         // Without a configHandler the host field keeps its reset value.
         if (configHandler != null)
         {
            result.setHost(configHandler.getHost());
         }

         // A null configHandler is what this method treats as a remote host.
         boolean remoteHost = configHandler == null;
         // Permanent when converting a session or when the startup mode is WAIT.
         boolean permanent = context.isConversion() || context.getStartupMode() == StartupMode.WAIT;

         // Dump directories are set only when both flags hold; for example WAIT mode with no
         // configHandler sets primary to configDir and secondary to tempDir, while any mode with a
         // configHandler sets neither.
         boolean preferSilentDumps = remoteHost && permanent;
         if (configDir != null && preferSilentDumps)
         {
            result.setPrimaryEnabled(true);
            result.setPrimary(configDir);
         }
         if (tempDir != null && preferSilentDumps)
         {
            result.setSecondaryEnabled(true);
            result.setSecondary(tempDir);
         }

         // The shared session list is passed with the new session and name to
         // SessionUtil.addSession, then the session is appended and the whole configuration saved.
         ConfigManager analysisCache = ConfigManager.getInstance();
         List<FilterSettings> sessions = analysisCache.getSessions();
         SessionUtil.addSession(applicationName, result, sessions);
         sessions.add(result);
         analysisCache.saveConfig();
      }

      // Remembered so that a later buildProfilingOptions uses this session's name.
      profileSession = result;
      return result;
   }

   /**
    * Hook read by createSession; subclasses return true to allow remote connections on Windows
    * targets.
    */
   protected boolean allowsRemoteAttach()
   {
      return false;
   }

   /**
    * Returns the local IP address when useIpAddress is set, otherwise the local host name; if the
    * local host cannot be resolved it returns the literal "<error>", which then becomes the
    * session host.
    */
   public String getLocalAddress()
   {
      try
      {
         InetAddress localHost = Inet4Address.getLocalHost();

         if (useIpAddress)
         {
            return localHost.getHostAddress();
         }
         else
         {
            return localHost.getHostName();
         }
      }
      catch (UnknownHostException ex)
      {
         ex.printStackTrace();
         return "<error>";
      }
   }

   /**
    * Reads through ConfigFiles with the context, so reading follows the context's rules for local
    * or remote files.
    */
   protected LinkedList<String> readConfigLines(File file)
   {
      return ConfigFiles.readLines(file, context);
   }

   /**
    * Writes through ConfigFiles with the target OS info, passing on its boolean result.
    */
   protected boolean writeConfigLines(List<String> lines, File file)
   {
      return ConfigFiles.writeLines(lines, file, context, getJvm());
   }

   /**
    * True for an empty list or when every line is whitespace only; stops at the first line with
    * visible text.
    */
   protected boolean isBlank(List<String> lines)
   {
      boolean result = true;

      for (Iterator<String> it = lines.iterator(); it.hasNext();)
      {
         String line = it.next();
         if (line.trim().length() > 0)
         {
            result = false;
            break;
         }
      }

      return result;
   }

   /**
    * Inserts lines that prepend the JVM option line to existingVariable and, when the boot
    * classpath is in use, lines that prepend getServerBinPath to the variable named by
    * jvm.getEnvName(). Both go in at the same index, so the second block ends up above the first;
    * a null existingVariable skips only the options block.
    */
   protected void addEnvironmentLines(List<String> lines, int index, String existingVariable)
   {
      if (existingVariable != null)
      {
         lines.addAll(index, buildEnvironmentLines(existingVariable, getJvmOptionsLine(), getPathSeparator()));
      }
      if (usesBootClasspath())
      {
         lines.addAll(index, buildEnvironmentLines(jvm.getEnvName(), getServerBinPath(), jvm.getPathEnd()));
      }
   }

   /**
    * True when the profiling interface for the current selection puts the agent on the boot
    * classpath; it throws like getJvmInterface when none is registered.
    */
   protected boolean usesBootClasspath()
   {
      return getJvmInterface().isBootClasspathInUse();
   }

   /**
    * Space-separated because the variable receives an option list; subclasses may return another
    * separator.
    */
   protected String getPathSeparator()
   {
      return " ";
   }

   /**
    * Builds lines that put serverBinPath in front of the variable's current value, adding the
    * separator once. For example, variable JAVA_OPTS with value "-agentX" gives "set
    * JAVA_OPTS=-agentX %JAVA_OPTS%" for Windows targets, and otherwise JAVA_OPTS="-agentX
    * $JAVA_OPTS" followed by "export JAVA_OPTS".
    */
   protected List<String> buildEnvironmentLines(String variableName, String serverBinPath, String pathSeparator)
   {
      if (!serverBinPath.endsWith(pathSeparator))
      {
         serverBinPath += pathSeparator;
      }

      String[] lineArray;
      if (jvm.isWindows())
      {
         lineArray = new String[] { "set " + variableName + "=" + serverBinPath + "%" + variableName + "%" };
      }
      else
      {
         lineArray = new String[] { variableName + "=\"" + serverBinPath + "$" + variableName + "\"",
                                    "export " + variableName };
      }

      // Arrays.asList gives a fixed-size list; callers such as addEnvironmentLines copy it into
      // their own list with addAll.
      return Arrays.asList(lineArray);
   }

   /**
    * Delegates to getServerHome, which returns a path ending in the launcher name rather than the
    * home directory itself.
    */
   protected String getServerBinPath()
   {
      return getServerHome();
   }

   /**
    * Without a serverHome handler it returns the local application's bin directory (the alternate
    * one when the selection says so), "unknown" if that directory is missing, and a short path
    * name on a Windows host unless the boot classpath is used. With a handler it returns home,
    * separator, "bin", separator and the launcher name; for example home "/opt/srv" with separator
    * "/" gives "/opt/srv/bin/" followed by jvm.getLauncherName.
    */
   private String getServerHome()
   {
      if (serverHome == null)
      {
         FrontendApplication application = FrontendApplication.getInstance();
         File file;
         if (getProfileSettings().isAlternate())
         {
            file = application.getAltBinDir();
         }
         else
         {
            file = application.getBinDir();
         }

         if (file == null)
         {
            return "unknown";
         }

         // Flags.isWindows checks the machine running the wizard, while jvm.isWindows elsewhere
         // checks the target.
         if (Flags.isWindows() && !usesBootClasspath())
         {
            return FolderInfo.getShortPathName(file.getPath());
         }
         else
         {
            return file.getPath();
         }
      }

      String path = serverHome.getPath();
      StringBuffer result = new StringBuffer(path);
      // The separator is appended only when missing, so "/opt/srv" and "/opt/srv/" both lead to
      // the same result.
      if (!path.endsWith(jvm.getSeparator()))
      {
         result.append(jvm.getSeparator());
      }
      result.append("bin");
      result.append(jvm.getSeparator());
      result.append(jvm.getLauncherName(getProfileSettings().isAlternate()));
      return result.toString();
   }

   /**
    * Returns the profiling options alone, or followed by a space and the -Xbootclasspath/a option
    * when the interface supports the boot classpath.
    */
   protected String getJvmOptionsLine()
   {
      String profilingOptions = buildProfilingOptions();
      String bootClasspathOption = buildBootClasspathOption();

      if (bootClasspathOption == null)
      {
         return profilingOptions;
      }
      else
      {
         return profilingOptions + ' ' + bootClasspathOption;
      }
   }

   /**
    * Looks up the profiling interface for the selected JVM and platform and emits one buildCommand
    * result for each non-blank option among the platform id, JVM name and library name, each
    * followed by a space, so a non-empty result always ends in a space. In WAIT mode no session
    * options are passed, and in OFFLINE mode the port is 0.
    */
   protected String buildProfilingOptions()
   {
      ProfilingRegistry registry = ProfilingRegistry.getInstance();
      Selection profileSetting = getProfileSettings();
      Jvm localJvm = profileSetting.getJvm();
      AgentSetup platform = profileSetting.getPlatform();
      ProfilingInterface pInterface = registry.find(localJvm, platform);
      // No interface means no agent command can be built, so this fails with a RuntimeException
      // rather than writing an incomplete script.
      if (pInterface == null)
      {
         throw new RuntimeException("Profiling interface could not be found in registry.");
      }

      String platformOption = platform.getId().trim();
      String jvmVersionOption = localJvm.getName().trim();
      String libraryOption = pInterface.getLibraryName().trim();

      StringBuffer result = new StringBuffer();

      AgentSetup.Options options = null;
      StartupMode startupMode = context.getStartupMode();
      if (startupMode != StartupMode.WAIT)
      {
         // The session name comes from createSession's result when one exists, otherwise from the
         // last saved session name.
         String sessionName;
         if (profileSession != null)
         {
            sessionName = profileSession.getName();
         }
         else
         {
            sessionName = ConfigManager.getInstance().getLastSessionName();
         }

         String configPath;
         // With no-start set, neither a session name nor a config path is passed to the agent.
         if (context.isNoStart())
         {
            configPath = null;
            sessionName = null;
         }
         else if (configHandler == null)
         {
            configPath = ConfigManager.getInstance().getConfigFile().getPath();
            if (Flags.isWindows() && !isLocalAgent())
            {
               configPath = FolderInfo.getShortPathName(configPath);
            }
         }
         else
         {
            // With a configHandler the agent reads config.xml in the remote directory; for example
            // "/home/u/cfg" with separator "/" gives "/home/u/cfg/config.xml".
            String remotePath = localConfigHandler.getRemoteConfigPath();
            if (!remotePath.endsWith(jvm.getSeparator()))
            {
               remotePath += jvm.getSeparator();
            }
            configPath = remotePath + "config.xml";
         }

         options = new AgentSetup.Options(sessionName, configPath, startupMode.getCode());
      }

      // OFFLINE mode does not parse the port field at all, so an empty port is allowed there,
      // matching selectPortHandler returning null.
      int port = startupMode == StartupMode.OFFLINE ? 0 : Integer.parseInt(portHandler.getPort());
      // The native library path is getServerHome plus a separator plus the library name for the
      // interface's architecture.
      String jvmpiLibrary = getServerHome() + jvm.getSeparator() + jvm.getLibName(pInterface.getArchitecture());

      if (platformOption.length() > 0)
      {
         result.append(platform.buildCommand(port, platformOption, options, jvmpiLibrary));
         result.append(' ');
      }

      if (jvmVersionOption.length() > 0)
      {
         result.append(platform.buildCommand(port, jvmVersionOption, options, jvmpiLibrary));
         result.append(' ');
      }

      if (libraryOption.length() > 0)
      {
         result.append(platform.buildCommand(port, libraryOption, options, jvmpiLibrary));
         result.append(' ');
      }

      return result.toString();
   }

   /**
    * Returns null when the interface does not support the boot classpath, otherwise
    * -Xbootclasspath/a: plus the agent path, wrapped in double quotes for Windows targets with a
    * local agent so a path with spaces stays one argument.
    */
   protected String buildBootClasspathOption()
   {
      ProfilingInterface pInterface = getJvmInterface();
      if (!pInterface.supportsBootClasspath())
      {
         return null;
      }

      StringBuffer result = new StringBuffer();
      if (jvm.isWindows() && isLocalAgent())
      {
         result.append('"');
      }
      result.append("-Xbootclasspath/a:");
      result.append(getAgentPath());
      if (jvm.isWindows() && isLocalAgent())
      {
         result.append('"');
      }
      return result.toString();
   }

   /**
    * Same lookup as buildProfilingOptions, failing with a RuntimeException when the selection has
    * no registered interface.
    */
   protected ProfilingInterface getJvmInterface()
   {
      ProfilingRegistry registry = ProfilingRegistry.getInstance();

      Selection profileSetting = getProfileSettings();
      ProfilingInterface pInterface = registry.find(profileSetting.getJvm(), profileSetting.getPlatform());
      if (pInterface == null)
      {
         throw new RuntimeException("Profiling interface could not be found in registry.");
      }
      return pInterface;
   }

   /**
    * Converts to a short path name only for the local installation's jar, on a Windows host, when
    * the agent is not local; a serverHome-based path is never shortened.
    */
   protected String getAgentPath()
   {
      String path = getAgentJarPath();

      if (serverHome == null && Flags.isWindows() && !isLocalAgent())
      {
         path = FolderInfo.getShortPathName(path);
      }

      return path;
   }

   /**
    * Without a serverHome handler it returns the local application's agent jar; otherwise home,
    * separator, "bin", separator and "agent.jar", for example "/opt/srv/bin/agent.jar".
    */
   private String getAgentJarPath()
   {
      if (serverHome == null)
      {
         FrontendApplication application = FrontendApplication.getInstance();
         return application.getAgentJar().getPath();
      }

      String path = serverHome.getPath();
      StringBuffer result = new StringBuffer(path);
      if (!path.endsWith(jvm.getSeparator()))
      {
         result.append(jvm.getSeparator());
      }
      result.append("bin");
      result.append(jvm.getSeparator());
      result.append("agent.jar");
      return result.toString();
   }

   /**
    * Hook used by the path and quoting logic: true keeps long paths and adds quotes for Windows
    * targets, false switches to short path names instead.
    */
   protected boolean isLocalAgent()
   {
      return true;
   }

   /**
    * Replaces every regex match on each line with no skip list.
    */
   protected boolean replaceLines(List<String> lines, String replaceRegex, String replacement, boolean replaceAll)
   {
      return replaceMatchingLines(lines, replaceRegex, replacement, replaceAll, null);
   }

   /**
    * Same as replaceLines, but leaves lines containing "-version" after their first character
    * alone.
    */
   protected boolean replaceLinesWithDefaults(List<String> lines, String replaceRegex, String replacement, boolean replaceAll)
   {
      return replaceMatchingLines(lines, replaceRegex, replacement, replaceAll, VERSION_ARGS);
   }

   /**
    * Returns true when at least one line changed; with replaceAll false it stops after the first
    * changed line. Replacements use regex replacement syntax, so literal dollar signs and
    * backslashes must first pass through quoteReplacement or escapeBackslashes.
    */
   protected boolean replaceMatchingLines(List<String> lines, String replaceRegex, String replacement,
                                          boolean replaceAll, String[] skipOccurrences)
   {
      // braces are escaped so that they are matched literally
      replaceRegex = replaceRegex.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}");

      Pattern pattern = Pattern.compile(replaceRegex);
      // One matcher is reset per line instead of compiling or creating a new one each time.
      Matcher matcher = pattern.matcher("");

      ListIterator<String> lit = lines.listIterator();
      boolean result = false;
      nextLine:
      while (lit.hasNext())
      {
         String line = lit.next();

         // lines containing one of the skip strings after their first character are left unchanged
         if (skipOccurrences != null)
         {
            for (String skip : skipOccurrences)
            {
               if (line.indexOf(skip) > 0)
               {
                  continue nextLine;
               }
            }
         }

         matcher.reset(line);

         String replacedLine = matcher.replaceAll(replacement);

         // A line counts as changed only if its text differs, so a match whose replacement yields
         // identical text neither sets the result nor ends a single replacement.
         if (!line.equals(replacedLine))
         {
            lit.set(replacedLine);
            result = true;

            if (!replaceAll)
            {
               return true;
            }
         }
      }

      return result;
   }

   /**
    * Prepends jvm.getCommandPrefix() and a space to each line whose trimmed text starts with
    * prefix, and for non-Windows targets with addEcho inserts an "echo" line after each one.
    */
   protected void prefixLines(List<String> lines, String prefix, boolean addEcho)
   {
      ListIterator<String> lit = lines.listIterator();
      while (lit.hasNext())
      {
         String line = lit.next();
         if (line.trim().startsWith(prefix))
         {
            lit.set(jvm.getCommandPrefix() + ' ' + line);
            if (addEcho && !jvm.isWindows())
            {
               // ListIterator.add inserts after the current line and before the cursor, so the
               // inserted "echo" line is not visited again by the loop.
               lit.add("echo");
            }
         }
      }
   }

   /**
    * Shows a dialog naming the script file and this integration's display name.
    */
   protected void showInvalidScriptError(File serverStart)
   {
      GuiHelper.showMessage(context,
                            "The file " + serverStart.toString() +
                            " does not seem to be\na valid " + getName() + " start script.",
                            0);
   }

   /**
    * Inserting at the current length appends to the end of the document; the checked exception is
    * swallowed, so the call never fails outward.
    */
   protected void appendText(DefaultStyledDocument descriptionDocument, String text, AttributeSet attributeSet)
   {
      try
      {
         descriptionDocument.insertString(descriptionDocument.getLength(), text, attributeSet);
      }
      catch (BadLocationException ex)
      {
      }
   }

   /**
    * Writes the integration or conversion type, the selected product, JVM and platform, and for
    * non-conversions the startup mode. It adds a note on getting the config file to the remote
    * side only when selectStartupHandler keeps the handler and a configHandler exists.
    */
   protected void describeSettings(DefaultStyledDocument descriptionDocument)
   {
      if (context.isConversion())
      {
         appendText(descriptionDocument, "Conversion type: ", StartupHandler.LABEL_STYLE);
      }
      else
      {
         appendText(descriptionDocument, "Integration type: ", StartupHandler.LABEL_STYLE);
      }

      appendText(descriptionDocument, getName(), StartupHandler.VALUE_STYLE);

      Selection selection = getProfileSettings();
      if (selection != null)
      {
         String vmVersion = selection.getProduct().getLabel();
         String jvmVersion = selection.getJvm().getLabel();
         String platform = selection.getPlatform().getLabel();

         appendText(descriptionDocument, "\nSelected JVM: ", StartupHandler.LABEL_STYLE);
         appendText(descriptionDocument, vmVersion + ' ' + jvmVersion + " (" + platform + ')', StartupHandler.VALUE_STYLE);
      }

      if (!context.isConversion())
      {
         appendText(descriptionDocument, "\nStartup mode: ", StartupHandler.LABEL_STYLE);
         appendText(descriptionDocument, context.getStartupMode().toString(), StartupHandler.VALUE_STYLE);

         if (selectStartupHandler(localConfigHandler) != null && configHandler != null)
         {
            appendText(descriptionDocument, "\n\nImportant: ", StartupHandler.VALUE_STYLE);
            // The three notes match the remote config handler's modes: copy into a mounted
            // directory, run a transfer command, or copy by hand.
            if (localConfigHandler.isCopyMode())
            {
               describeLocalConfigCopy(descriptionDocument);
            }
            else if (localConfigHandler.isCommandMode())
            {
               describeRemoteCommand(descriptionDocument);
            }
            else
            {
               describeManualCopy(descriptionDocument);
            }
         }
      }
   }

   /**
    * Tells the user the local config file is copied into the local directory assumed to be mounted
    * as the remote config path.
    */
   private void describeLocalConfigCopy(DefaultStyledDocument descriptionDocument)
   {
      appendText(descriptionDocument, "The local config file ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, ConfigManager.getInstance().getConfigFile().getPath(),
                 StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " will be copied to ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, localConfigHandler.getLocalConfigFile().getPath(), StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " when the profiling settings are changed.", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, " That directory is assumed to me mounted in such a way that the config file located at ",
                 StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, localConfigHandler.getRemoteConfigPath(), StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " on the remote computer will be overwritten.\n", StartupHandler.LABEL_STYLE);
   }

   /**
    * Tells the user the configured command must move the local config file to the remote config
    * path.
    */
   private void describeRemoteCommand(DefaultStyledDocument descriptionDocument)
   {
      appendText(descriptionDocument, "The command ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, localConfigHandler.getCommand(), StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " will be executed when the profiling settings are changed. " +
                                      "That command must transfer the local config file ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, ConfigManager.getInstance().getConfigFile().getPath(),
                 StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " to ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, localConfigHandler.getRemoteConfigPath(), StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " on the remote computer.\n", StartupHandler.LABEL_STYLE);
   }

   /**
    * Tells the user the local config file must be copied by hand to the remote config path.
    */
   private void describeManualCopy(DefaultStyledDocument descriptionDocument)
   {
      appendText(descriptionDocument, "The local config file ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, ConfigManager.getInstance().getConfigFile().getPath(),
                 StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " must be copied manually to ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, localConfigHandler.getRemoteConfigPath(), StartupHandler.VALUE_STYLE);
      appendText(descriptionDocument, " on the remote computer when the profiling settings are changed.\n",
                 StartupHandler.LABEL_STYLE);
   }

   /**
    * Shorthand for describeSessionMode with a generated start script.
    */
   protected final void describeSession(DefaultStyledDocument descriptionDocument, String sessionName)
   {
      describeSessionMode(descriptionDocument, sessionName, true);
   }

   /**
    * Console contexts go through the interactive console prompts, others get a description of the
    * remote session.
    */
   protected final void describeSessionMode(DefaultStyledDocument descriptionDocument, String sessionName, boolean generatedDaemon)
   {
      if (context.isConsole())
      {
         describeConsoleSession(descriptionDocument);
      }
      else
      {
         describeRemoteSession(descriptionDocument, sessionName, generatedDaemon);
      }
   }

   /**
    * Prompts on the installer console for the config file name (default "config.xml") and for host
    * name versus IP address, storing the answers in configFile and useIpAddress for createSession.
    * If the user cancels a prompt, the stack trace is printed and the default name or the earlier
    * useIpAddress value is kept.
    */
   protected void describeConsoleSession(DefaultStyledDocument descriptionDocument)
   {
      Console console = ConsoleImpl.getInstance();

      console.println();
      console.println("The integration wizard will create a config file that can be imported in a");
      console.println("ZendeNo GUI installation via Session->Import Session Settings. The imported");
      console.println("session can be used to connect to the profiled " + getServerKind() + '.');
      console.println();

      String name = "config.xml";

      try
      {
         name = console.askString("Please enter a name for the config file:", name);
      }
      catch (UserCanceledException e)
      {
         e.printStackTrace();
      }

      configFile = new File(name);

      console.println();
      console.println("This computer can be addressed from another computer by host name or");
      console.println("by IP address.");
      console.println();

      try
      {
         // Option index 1 is "IP address", so only that answer sets useIpAddress.
         useIpAddress = console.askOption("Please choose the preferred way:", new String[] { "Host name", "IP address" }, null, 0) == 1;
      }
      catch (UserCanceledException e)
      {
         e.printStackTrace();
      }

      appendText(descriptionDocument, "\n\nA config file named " + name +
                                      " will be created that can be imported in a ZendeNo GUI to quickly connect to the " + getServerKind() + ".",
                 StartupHandler.LABEL_STYLE);
   }

   /**
    * Picks one of four texts: OFFLINE mode explains triggers and snapshots. A hand-written start
    * script or any configHandler means connecting to a server started with the modified start
    * command. A generated script in a NOWAIT non-conversion means connecting to a manually started
    * server. Otherwise the session starts the server itself. For example, WAIT mode with a
    * generated script and no configHandler gives the last text.
    */
   protected void describeRemoteSession(DefaultStyledDocument descriptionDocument, String sessionName, boolean generatedDaemon)
   {
      appendText(descriptionDocument, "\n\nA remote session named ", StartupHandler.LABEL_STYLE);
      appendText(descriptionDocument, sessionName, StartupHandler.VALUE_STYLE);

      if (context.getStartupMode() == StartupMode.OFFLINE)
      {
         appendText(descriptionDocument,
                    " will be created that is used for loading the profiling settings and triggers. " +
                    "Please add triggers to this session or use the profiling API to record data and save snapshots " +
                    "to disk that can later be analyzed in the ZendeNo GUI.", StartupHandler.LABEL_STYLE);
      }
      else if (!generatedDaemon || configHandler != null)
      {
         appendText(descriptionDocument, " will be created that connects to a running instance of the " +
                                         getServerKind() + " that is started with the" + " modified " +
                                         getStartCommandName() + '.', StartupHandler.LABEL_STYLE);
      }
      else
      {
         if (!context.isConversion() && context.getStartupMode() == StartupMode.NOWAIT)
         {
            appendText(descriptionDocument, " will be created that connects to a running instance of the " +
                                            getServerKind() + " that has" + " been started manually with the generated start script.",
                       StartupHandler.LABEL_STYLE);
         }
         else
         {
            appendText(descriptionDocument, " will be created that starts the " +
                                            getServerKind() + " with profiling enabled" + " by invoking the generated start script.",
                       StartupHandler.LABEL_STYLE);
         }
      }
   }

   /**
    * Wording used in describeRemoteSession; subclasses override it with the name of their script
    * or command.
    */
   protected String getStartCommandName()
   {
      return "start command";
   }

   /**
    * Returns the sibling file path used for the modified script, keeping the original extension
    * after the suffix; it only builds the File and creates nothing on disk.
    */
   protected File getBackupScriptFile(File originalFile)
   {
      String[] scriptExtensions = jvm.getScriptExtensions();

      String originalPath = originalFile.toString();
      String lowerCasePath = originalPath.toLowerCase();
      String path = originalPath;
      String extension = "";

      for (String scriptExtension : scriptExtensions)
      {
         String lowerCaseExtension = "." + scriptExtension;
         if (lowerCasePath.endsWith(lowerCaseExtension))
         {
            // Matching is done on the lower-cased path, but the cut is made on the original path,
            // so the base name keeps its case while the extension is written in lower case. With
            // "bat" configured, "Start.BAT" becomes "Start_zendeno.bat". The loop does not stop,
            // so the last matching extension wins.
            path = originalPath.substring(0, originalPath.length() - lowerCaseExtension.length());
            extension = lowerCaseExtension;
         }
      }

      // If no extension matches, the suffix goes at the very end, for example "startServer"
      // becomes "startServer_zendeno".
      path += "_zendeno";

      return new File(path + extension);
   }

   /**
    * Comment block placed before inserted lines, padded by lines holding a single space; a null
    * prefix uses the target's command prefix.
    */
   protected List<String> startMarkerLines(String prefix)
   {
      prefix = markerPrefix(prefix);

      return Arrays.asList(" ",
                           prefix + "The following lines have been added by the",
                           prefix + "application server integration wizard of " +
                           "ZendeNo",
                           " ");
   }

   /**
    * Closing counterpart of startMarkerLines, with the same prefix handling and padding.
    */
   protected List<String> endMarkerLines(String prefix)
   {
      prefix = markerPrefix(prefix);

      return Arrays.asList(" ",
                           prefix + "end of modifications",
                           " ");
   }

   /**
    * Always ends with one space, so marker text never touches the prefix.
    */
   protected String markerPrefix(String prefix)
   {
      if (prefix == null)
      {
         prefix = jvm.getCommandPrefix();
      }
      return prefix + ' ';
   }

   /**
    * Returns the index of the first line starting with the given text, compared without trimming,
    * or -1 when none does; elements of the raw list are treated as Strings.
    */
   protected int findLineIndex(List list, String lineStartsWith)
   {
      ListIterator<String> lit = list.listIterator();
      int index = -1;
      while (lit.hasNext())
      {
         String line = lit.next();
         if (line.startsWith(lineStartsWith))
         {
            index = lit.previousIndex();
            break;
         }
      }
      return index;
   }

   /**
    * Doubles every backslash, so "C:\a" becomes "C:\\a", which regex replacement then writes back
    * as a single backslash.
    */
   protected String escapeBackslashes(String fileName)
   {
      return fileName.replaceAll("\\\\", "\\\\\\\\");
   }

   /**
    * Escapes backslashes and dollar signs so the text is inserted literally by Matcher.replaceAll.
    */
   protected String quoteReplacement(String replacement)
   {
      return Matcher.quoteReplacement(replacement);
   }

   /**
    * Does nothing when the wizard runs on Windows; otherwise Runtime.exec starts chmod a+x on the
    * file and returns without waiting for it, printing any IOException from starting it.
    */
   protected void makeExecutable(File file)
   {
      if (!Flags.isWindows())
      {
         try
         {
            Runtime.getRuntime().exec(new String[] { "chmod", "a+x", file.toString() });
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace(System.err);
         }
      }
   }

   /**
    * Used in user messages and passed to SettingsHandler in setContext; subclasses override it
    * with their own wording.
    */
   public String getServerKind()
   {
      return "application server";
   }

   /**
    * Console mode uses this machine's address as chosen by the user; otherwise the configured
    * host, or "localhost" without a configHandler.
    */
   protected String getHostForConnect()
   {
      if (context.isConsole())
      {
         return getLocalAddress();
      }
      else
      {
         return configHandler == null ? "localhost" : configHandler.getHost();
      }
   }

   public boolean isDefaultStartScript()
   {
      return false;
   }

   /**
    * Orders by case-sensitive String.compareTo on the display names; null or any other type
    * compares as equal.
    */
   @Override
   public int compareTo(Object o)
   {
      if (o == null || !(o instanceof ServerIntegration))
      {
         return 0;
      }

      ServerIntegration other = (ServerIntegration)o;
      return name.compareTo(other.name);
   }

   // picks the first free name of the form name.backup, name.backup.2, name.backup.3, ...
   protected File createBackupFile(File file)
   {
      // Trace of n++ > 0: on the first pass n is 0, so the name is "x.backup" and n becomes 1; on
      // the next pass the test is true and n is 2, giving "x.backup.2", so ".backup.1" is never
      // produced.
      int n = 0;
      String fileName = file.getName();
      File parent = file.getParentFile();
      File backupFile;

      // Only existing names are skipped; the chosen File is returned without being created.
      do
      {
         String backupName = fileName + ".backup" + (n++ > 0 ? "." + n : "");
         backupFile = new File(parent, backupName);
      } while (backupFile.exists());

      return backupFile;
   }

   /**
    * Header for a generated start script: two prefixed comment lines and a padding line.
    */
   protected List<String> startupHeaderLines()
   {
      String backupSignature = jvm.getCommandPrefix() + ' ';

      return Arrays.asList(backupSignature + "This file was generated by the application server",
                           backupSignature + "integration wizard of " + "ZendeNo",
                           " ");
   }

   /**
    * Returns null for WAIT mode and for NOWAIT with no-start, otherwise the given handler; &&
    * binds tighter than ||, so no-start only matters in NOWAIT.
    */
   protected RemoteConfigHandler selectStartupHandler(RemoteConfigHandler result)
   {
      StartupMode mode = context.getStartupMode();
      if (mode == StartupMode.WAIT || mode == StartupMode.NOWAIT && context.isNoStart())
      {
         result = null;
      }
      return result;
   }

   /**
    * Drops the port handler in OFFLINE mode, matching buildProfilingOptions using port 0 there
    * without reading the port field.
    */
   protected PortHandler selectPortHandler(PortHandler portHandler)
   {
      if (context.getStartupMode() == StartupMode.OFFLINE)
      {
         portHandler = null;
      }

      return portHandler;
   }
}
