/*
 * Connects the IDE plugin to the profiler frontend: it hands out menu actions and starts embedded
 * profiling runs from the IDE. A profiling run goes through several steps in order. It checks that
 * a session may start, picks the IDE's default JVM and builds an agent launch command for it. It
 * then puts that command into one of three places: the run properties of a Java class, a copied
 * Ant target in a freeform project, or the startup scripts of a Tomcat or Sun application server.
 * Finally it runs the Ant targets and opens a profiling window. Settings for the Ant run and the
 * window travel in one shared Properties object.
 */
package com.zendeno.integrations.netbeans.bridge;

import com.common.framework.actions.ActionContext;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.api.EnvironmentProvider;
import com.zendeno.frontend.ui.actions.WebAction;
import com.zendeno.frontend.ui.actions.SupportMailAction;
import com.zendeno.frontend.ui.actions.GeneralSettingsAction;
import com.zendeno.frontend.ui.actions.AboutAction;
import com.zendeno.frontend.ui.actions.MailAction;
import com.zendeno.frontend.ui.actions.LicenseAction;
import com.zendeno.frontend.VmArgumentBuilder;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.integration.appserver.config.DomainConfigPatcher;
import com.zendeno.frontend.integration.ScriptFileUtil;
import com.zendeno.frontend.config.jvm.JvmConfiguration;
import com.zendeno.frontend.config.jvm.ProfilingSettings;
import com.zendeno.frontend.config.SessionConfiguration;
import com.zendeno.frontend.config.ConfigurationManager;
import com.zendeno.frontend.ApplicationComponents;
import com.zendeno.frontend.launch.jvm.validation.JvmValidator;
import com.zendeno.integrations.netbeans.Bridge;
import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.SourceFinder;
import com.zendeno.integrations.netbeans.actions.ActionUtil;
import com.zendeno.integrations.netbeans.bridge.windows.CompareSnapshotsAction;
import com.zendeno.integrations.netbeans.bridge.windows.FrontendCallbacks;
import com.zendeno.integrations.netbeans.bridge.windows.OpenSnapshotAction;
import com.zendeno.integrations.netbeans.bridge.windows.ProfilingWindow;
import com.zendeno.integrations.protocol.Connector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;

public class BridgeImpl implements Bridge {
    /**
     * Created on first use by getActionContext and then reused by every action that needs a
     * context.
     */
    private ActionContext.Impl actionContext;
    /**
     * Supplies the parent component used for dialogs and action contexts, and is passed to
     * FrontendApplication.initialize.
     */
    private EnvironmentProvider environmentProvider = new FrontendCallbacks();

    /**
     * The first five are keys that this class puts into the shared Properties so the Ant run and
     * the profiling window can find the files it changed. The two tags are written on the marker
     * lines that open and close each block of lines this class adds to a script.
     */
    public static final String TOMCAT_SETENV_FILE = "zendeno.setenvFile",
        TOMCAT_SETENV_FILE_DELETE = "zendeno.setenvFileDelete",
        SUN_RESTORE_CONFIG = "zendeno.restoreSunConfig",
        SUN_CONFIG_FILE = "zendeno.sunConfigFile",
        SUN_CONFIG_BACKUP_FILE = "zendeno.sunConfigBackupFile",
        MODIFICATION_START_TAG = "zendeno begin",
        MODIFICATION_END_TAG = "zendeno end";

    public Action licenseAction() {
        return new LicenseAction(getActionContext());
    }

    public Action supportMailAction() {
        return new SupportMailAction("Contact Support");
    }

    public Action salesMailAction() {
        return new MailAction("Contact Sales", "sales");
    }

    public Action webAction() {
        return new WebAction(FrontendApplication.websiteUrl);
    }

    public Action aboutAction() {
        return new AboutAction(getActionContext());
    }

    public Action generalSettingsAction() {
        return new GeneralSettingsAction(getActionContext());
    }

    public Action compareSnapshotsAction() {
        return new CompareSnapshotsAction();
    }

    public Action openSnapshotAction() {
        return new OpenSnapshotAction();
    }

    /**
     * Lazy initialisation, so the parent component is read only once, on the first call to this
     * method.
     */
    private ActionContext getActionContext() {
        if (actionContext == null) actionContext = new ActionContext.Impl(environmentProvider.getParentComponent());
        return actionContext;
    }

    public void startProfiling(final DataObject dataObject, final String jvmArgs,
            final Properties properties, final Project project, final Properties projectProperties,
            final String[] targets) {
        // The work is deferred through ZendeNoModule.runInitialized rather than done here
        // directly.
        ZendeNoModule.runInitialized(new Runnable() {
            public void run() {
                runProfiling(dataObject, jvmArgs, properties, project, projectProperties, targets);
            }
        });
    }

    private void runProfiling(final DataObject dataObject, final String jvmArgs, final Properties properties,
            final Project project, final Properties projectProperties, final String[] targets) {
        // Returns silently when the frontend refuses a new session, so nothing on disk is touched.
        if (!FrontendApplication.getInstance().canStartSession()) return;
        final SessionConfiguration session = new SessionConfiguration();
        session.initDefaults();
        session.setName("Embedded profiling session");
        // A free port is picked for each run, so several embedded sessions do not collide on one
        // fixed port.
        session.setPort(Connector.findUnusedPort());
        session.setSessionType(com.zendeno.frontend.config.session.SessionType.EMBEDDED);
        JvmConfiguration jvm = detectJvmFolder();
        // detectJvmFolder has already reported the error when it returns null.
        if (jvm == null) return;
        File zendenoNativePath = FrontendApplication.getInstance().getNativeLibraryDirectory(jvm);
        if (zendenoNativePath == null) {
            ZendeNoModule.error("The architecture of the JVM is not supported for profiling.");
            return;
        }
        String jpNativePath = zendenoNativePath.getPath();

        String launchCommand = buildLaunchCommand(session, jvm);
        // buildLaunchCommand never returns null in the code shown, and a failed agent argument
        // build escapes from it as a RuntimeException.
        if (launchCommand == null) return;

        String antFilename = "build.xml";
        // Without a data object, the run is either for a freeform project, marked by
        // zendeno.freeformProject, or for a server. The server case assumes zendeno.serverType
        // is present.
        if (dataObject == null) {
            if (properties.getProperty("zendeno.freeformProject") != null) {
                if (!configureFreeformProject(properties, project, launchCommand, jpNativePath)) return;
                // Freeform runs use the copied profile-zendeno target in ide-targets.xml instead
                // of build.xml.
                antFilename = "nbproject/ide-targets.xml";
            } else {
                String serverType = properties.getProperty("zendeno.serverType");
                if (serverType.equals("tomcat")) {
                    if (!configureTomcat(properties, launchCommand, jpNativePath)) return;
                } else if (serverType.equals("sun")) {
                    if (!configureSunServer(properties, launchCommand, jpNativePath)) return;
                } else {
                    ZendeNoModule.error("Internal error. Unknown server type \"" + serverType + "\".");
                    return;
                }
            }
        } else {
            // A selected source file means a standard Java project, where only the run properties
            // need changing.
            if (!applySourceSettings(dataObject, projectProperties, properties, launchCommand, jpNativePath)) return;
        }
        // The window opens only when runAntTarget returns true. It receives the same Properties,
        // which now hold any keys the configure methods added.
        if (runAntTarget(properties, project, targets, antFilename)) {
            showSessionWindow(properties, jvmArgs, session);
        }
    }

    public void openSnapshot(final File file) {
        ZendeNoModule.runInitialized(new Runnable() {
            public void run() {
                // A window is opened for the file, not a new session, so no JVM or launch command
                // is needed.
                new ProfilingWindow().openFile(file);
            }
        });
    }

    private boolean applySourceSettings(DataObject dataObject, Properties projectProperties,
            Properties properties, String launchCommand, String jpNativePath) {
        if (!SourceFinder.isJavaFile(dataObject.getPrimaryFile())) {
            ZendeNoModule.error("The selected node does not seem to be a valid Java source file.");
            return false;
        }
        if (!SourceFinder.isRunnable(dataObject)) {
            ZendeNoModule.notify("The selected class is not runnable.");
            return false;
        }
        // The launch command goes before any JVM arguments the project already has. For example, a
        // previous value of "-Xmx512m" becomes "<launch command> -Xmx512m", and an empty value
        // leaves just the launch command.
        String previousValue = projectProperties.getProperty("run.jvmargs", "");
        if (previousValue.length() > 0) previousValue = " " + previousValue;
        properties.setProperty("run.jvmargs", launchCommand + previousValue);

        // We only set a working directory when running on Windows and the
        // native library directory is currently not on the system PATH.
        if (com.common.framework.util.OsUtil.isWindows() && isDirectoryNotInPath(jpNativePath)) {
            properties.setProperty("work.dir", jpNativePath);
        }
        return true;
    }

    private boolean configureFreeformProject(Properties properties, Project project,
        String launchCommand, String jpNativePath) {
        // Throws a NullPointerException when the project has no nbproject/ide-targets.xml, because
        // getFileObject then returns null.
        File xmlFile = new File(project.getProjectDirectory().getFileObject("nbproject/ide-targets.xml").getPath());
        Document document = readXMLFile(xmlFile);
        if (document == null) return false;
        // A profile-zendeno target left by an earlier run is detached first, so the file never
        // holds two targets with that name.
        Element debug = findTargetElement(document, "profile-zendeno");
        if (debug != null) debug.detach();
        debug = findTargetElement(document, "debug-nb");
        // debug-nb is the template for the new target. Without it there is nothing to copy, so the
        // user gets the debug error message.
        if (debug == null) {
            ActionUtil.debugErrorMessage();
            return false;
        }
        // The original debug-nb target stays unchanged; the renamed clone is added beside it under
        // the same parent.
        Element targetElement = (Element) debug.clone();
        com.common.framework.util.XmlUtil.setAttribute(targetElement, "name", "profile-zendeno");
        // Ant resolves the ${zendeno.vmArgs} and ${zendeno.workDir} placeholders written by
        // rewriteJvmArgs from these properties when the target runs.
        properties.setProperty("zendeno.vmArgs", launchCommand);
        boolean changeWorkDir = false;
        if (com.common.framework.util.OsUtil.isWindows() && isDirectoryNotInPath(jpNativePath)) {
            changeWorkDir = true;
            properties.setProperty("zendeno.workDir", jpNativePath);
        }
        rewriteJvmArgs(targetElement, changeWorkDir);
        debug.getParentElement().addContent(targetElement);

        // The whole document is written back pretty-printed, so the formatting of the file may
        // change even outside the new target.
        if (!writeXMLConfigFile(document, xmlFile)) return false;
        return true;
    }

    /**
     * Finds the PATH key by comparing names case-insensitively, because Windows may spell it Path.
     * The match is a case-insensitive substring test. For example, a PATH of
     * "C:\Tools\Zen\bin;C:\Windows" contains "c:\tools\zen\bin", so the result is false. A missing
     * PATH key or a null value counts as "not in path", and the result is true.
     */
    private boolean isDirectoryNotInPath(String directory) {
        Properties environment = com.common.framework.util.OsUtil.getEnvironment();
        Enumeration keyEnumeration = environment.keys();
        while (keyEnumeration.hasMoreElements()) {
            String key = (String) keyEnumeration.nextElement();
            if (key.equalsIgnoreCase("PATH")) {
                String value = (String) environment.get(key);
                return value == null || value.toLowerCase().indexOf(directory.toLowerCase()) == -1;
            }
        }
        return true;
    }

    private Element findTargetElement(Document document, String targetName) {
        // Looks only at direct target children of the root element, so targets nested deeper are
        // not found.
        for (Element element : (List<Element>) document.getRootElement().getChildren("target")) {
            if (targetName.equals(element.getAttributeValue("name"))) return element;
        }
        return null;
    }

    /**
     * We replace -Xdebug with ${zendeno.vmArgs} and remove the
     * -Xnoagent, -Djava.compiler=none and -Xrunjdwp: arguments
     *
     * @param element the copied target element
     * @param setWorkDir if the work dir is set, we must also replace it by an Ant property
     */
    private void rewriteJvmArgs(Element element, boolean setWorkDir) {
        // Walks all descendants, not only direct children, so jvmarg elements nested inside java
        // or other tasks are also reached.
        for (Iterator iterator = element.getDescendants(); iterator.hasNext();) {
            Object object = iterator.next();
            if (!(object instanceof Element)) continue;
            Element childElement = (Element) object;
            if (childElement.getName().equals("jvmarg")) {
                String value = childElement.getAttributeValue("value");
                if (value == null) continue;
                if (value.equals("-Xdebug")) {
                    childElement.removeAttribute("value");
                    // Ant splits a line attribute on spaces into several arguments, so this one
                    // element expands into the whole launch command.
                    com.common.framework.util.XmlUtil.setAttribute(childElement, "line", "${zendeno.vmArgs}");
                    if (setWorkDir) {
                        // The dir attribute goes on the jvmarg's parent, the task that starts the
                        // JVM.
                        com.common.framework.util.XmlUtil.setAttribute((Element) childElement.getParent(), "dir", "${zendeno.workDir}");
                    }
                } else if (value.equals("-Xnoagent") || value.equals("-Djava.compiler=none")
                        || value.startsWith("-Xrunjdwp:")) {
                    // Removes the current jvmarg from the tree through the iterator, which keeps
                    // the descendant walk valid.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reads an XML file
     */
    protected Document readXMLFile(File path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            SAXBuilder builder = new SAXBuilder();
            // DTD validation is turned off, so the file is parsed even when its declared DTD
            // cannot be fetched.
            builder.setValidation(false);
            Document doc = builder.build(bis);
            inputStream.close();
            return doc;
        } catch (Exception ex) {
            // Any parse or I/O failure closes the stream, reports the path to the user and returns
            // null, which callers treat as a failed run.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException ee) {
            }
            ZendeNoModule.error("Error while reading " + path.getPath());
            return null;
        }
    }

    /**
     * Writes an XML file
     */
    protected boolean writeXMLConfigFile(Document document, File path) {
        // The pretty format reindents the whole document when it is saved.
        Format format = Format.getPrettyFormat();
        XMLOutputter outputter = new XMLOutputter(format);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            outputter.output(document, outputStream);
        } catch (IOException ex) {
            ZendeNoModule.error("Error while writing " + path.getPath());
            return false;
        } finally {
            // The stream is closed whether or not writing succeeded; a failure to close is
            // ignored.
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    private boolean configureTomcat(Properties properties, String launchCommand, String jpNativePath) {
        String tomcatHome = properties.getProperty("zendeno.tomcatHome");
        File tomcatBinDir;
        // Without an explicit Tomcat home, the module's default Tomcat bin directory is used.
        if (tomcatHome == null) tomcatBinDir = ZendeNoModule.getTomcatBinDir();
        else tomcatBinDir = new File(tomcatHome, "bin");
        // A missing bin directory is created if possible. The check fails only when it does not
        // exist and mkdir also fails.
        if (!tomcatBinDir.exists() && !tomcatBinDir.mkdir()) {
            ZendeNoModule.error("The Tomcat base directory \"" + tomcatHome + "\" does not exist.");
            return false;
        }
        if (!tomcatBinDir.canWrite()) {
            ZendeNoModule.error("Cannot write to the Tomcat bin directory \"" + tomcatHome + "\"");
            return false;
        }

        boolean windows = com.common.framework.util.OsUtil.isWindows();
        File setEnvFile = new File(tomcatBinDir, "setenv." + (windows ? "bat" : "sh"));
        // Records which setenv script was used; the delete flag below shows it did not exist
        // before this run.
        properties.put(TOMCAT_SETENV_FILE, setEnvFile.getPath());
        List commands;
        // An existing setenv script keeps its lines, and the new block is added after them.
        if (setEnvFile.exists()) {
            commands = ScriptFileUtil.readLines(setEnvFile, environmentProvider.getParentComponent());
        } else {
            properties.put(TOMCAT_SETENV_FILE_DELETE, "true");
            commands = new LinkedList();
        }
        if (windows) {
            commands.add("rem " + MODIFICATION_START_TAG);
            // The launch command goes in front of the existing JAVA_OPTS, and the native directory
            // goes in front of PATH, so the agent's native library can be found.
            commands.add("set JAVA_OPTS=" + launchCommand + " %JAVA_OPTS%");
            commands.add("set PATH=" + jpNativePath + ";%PATH%");
            commands.add("rem " + MODIFICATION_END_TAG);
        } else {
            commands.add("# " + MODIFICATION_START_TAG);
            commands.add("JAVA_OPTS=\"" + launchCommand + " $JAVA_OPTS\"");
            // The platform's library path variable is used on Unix-like systems, because the agent
            // library is loaded from there rather than from PATH.
            String ldPathVar = com.common.framework.util.OsUtil.getLibraryPathVariable();
            commands.add(ldPathVar + "=\"" + jpNativePath + ":$" + ldPathVar + "\"");
            // Both variables are exported so the Tomcat JVM started by the script inherits them.
            commands.add("export JAVA_OPTS " + ldPathVar);
            commands.add("# " + MODIFICATION_END_TAG);
        }
        if (!ScriptFileUtil.writeLines(commands, setEnvFile, environmentProvider.getParentComponent(), false, null)) {
            return false;
        }
        return true;
    }

    private boolean configureSunServer(Properties properties, String launchCommand, String jpNativePath) {
        String sasHomeDirName = properties.getProperty("zendeno.sasHome");
        // Falls back to the application server bundled with the module. If that is also missing,
        // the method returns false without showing a message.
        if (sasHomeDirName == null) sasHomeDirName = ZendeNoModule.getBundledSasHome();
        if (sasHomeDirName == null) return false;
        File sasHome = new File(sasHomeDirName);
        if (!sasHome.exists()) {
            ZendeNoModule.error("The Sun Application Server directory \"" + sasHome + "\" does not exist.");
            return false;
        }
        if (!sasHome.canWrite()) {
            ZendeNoModule.error("Cannot write to the Sun Application Server directory \"" + sasHome + "\"");
            return false;
        }
        // The environment script is rewritten before domain.xml is patched. A failure in the first
        // step leaves domain.xml untouched.
        if (!updateSunEnvScript(sasHome, jpNativePath)) return false;
        if (!patchSunDomainConfig(sasHome, launchCommand, properties)) return false;
        return true;
    }

    private boolean updateSunEnvScript(File sasHome, String jpNativePath) {
        boolean windows = com.common.framework.util.OsUtil.isWindows();
        File envFile = new File(sasHome, "config/asenv." + (windows ? "bat" : "conf"));
        List commands = ScriptFileUtil.readLines(envFile, environmentProvider.getParentComponent());

        Iterator iterator = commands.iterator();
        boolean removeMode = false;
        while (iterator.hasNext()) {
            String command = (String) iterator.next();
            // The start tag is checked before the removal and the end tag after it, so both marker
            // lines are removed along with everything between them. This replaces a block left by
            // an earlier run instead of adding a second one.
            if (command.indexOf(MODIFICATION_START_TAG) > -1) removeMode = true;

            if (removeMode) iterator.remove();

            if (command.indexOf(MODIFICATION_END_TAG) > -1) removeMode = false;
        }
        if (windows) {
            commands.add("rem " + MODIFICATION_START_TAG);
            // Only the native library path is added here; the JVM options go into domain.xml.
            commands.add("set PATH=" + jpNativePath + ";%PATH%");
            commands.add("rem " + MODIFICATION_END_TAG);
        } else {
            commands.add("# " + MODIFICATION_START_TAG);
            String ldPathVar = com.common.framework.util.OsUtil.getLibraryPathVariable();
            commands.add(ldPathVar + "=\"" + jpNativePath + ":$" + ldPathVar + "\"");
            commands.add("export " + ldPathVar);
            commands.add("# " + MODIFICATION_END_TAG);
        }
        if (!ScriptFileUtil.writeLines(commands, envFile, environmentProvider.getParentComponent(), false, null)) {
            return false;
        }
        return true;
    }

    private boolean patchSunDomainConfig(File sasHome, String launchCommand, Properties properties) {
        File domainsDir;
        if (properties.getProperty("zendeno.sasDomainDir") != null) {
            domainsDir = new File(properties.getProperty("zendeno.sasDomainDir"));
        } else {
            domainsDir = new File(sasHome, "domains");
        }
        String domain = properties.getProperty("zendeno.sasDomain");
        // Defaults to domain1 under the domains directory, giving
        // <domains>/domain1/config/domain.xml.
        if (domain == null) domain = "domain1";
        File configDir = new File(domainsDir, domain + "/config");
        File domainXml = new File(configDir, "domain.xml");
        File domainBackupXml = new File(configDir, "domain_backup.xml");
        try {
            // The backup is copied before any patching. A failed copy stops the run so domain.xml
            // is never changed without a backup.
            com.common.framework.io.FileUtil.copyFile(domainXml, domainBackupXml);
        } catch (IOException e) {
            ZendeNoModule.error("Cannot create backup for \"" + domainXml.getPath() + "\"");
            return false;
        }
        DomainConfigPatcher domainXmlPatcher = new DomainConfigPatcher(domainXml, launchCommand);
        if (!domainXmlPatcher.patch()) return false;
        // The three keys are set only after a successful patch, so a restore is only requested for
        // a file that was actually changed.
        properties.put(SUN_RESTORE_CONFIG, "true");
        properties.put(SUN_CONFIG_BACKUP_FILE, domainBackupXml.getPath());
        properties.put(SUN_CONFIG_FILE, domainXml.getPath());
        return true;
    }

    private boolean runAntTarget(Properties properties, Project project, String[] targets, String antFilename) {
        // Resolves the Ant script relative to the project directory: build.xml, or ide-targets.xml
        // for freeform projects.
        FileObject script = project.getProjectDirectory().getFileObject(antFilename);
        try {
            ActionUtils.runTarget(script, targets, properties);
        } catch (IOException e) {
            // An IOException from starting Ant is passed to the IDE's ErrorManager, and the method
            // still returns true.
            ErrorManager.getDefault().notify(e);
        }
        return true;
    }

    private void showSessionWindow(final Properties properties, final String jvmArgs, final SessionConfiguration session) {
        // Opens the window on the Swing event thread, because this method may run on another
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ProfilingWindow(properties, jvmArgs, session).open();
            }
        });
    }

    private String buildLaunchCommand(SessionConfiguration session, JvmConfiguration jvm) {
        ProfilingSettings settings = ConfigurationManager.getInstance().getProfilingSettings();
        List launchCommand;
        try {
            // The agent and startup options come from the global profiling settings, and the
            // session id ties the agent to this session.
            launchCommand = VmArgumentBuilder.build(session.getId(), session, jvm,
            settings.getAgentOptions(),
            settings.getStartupOptions(), null);
        } catch (com.zendeno.frontend.launch.TargetVmStartException targetVMStartException) {
            // The checked exception is turned into an unchecked one, so it leaves runProfiling
            // without any error dialog from this class.
            targetVMStartException.printStackTrace();
            throw new RuntimeException(targetVMStartException.getMessage());
        }

        // assemble the individual components into a single command line
        StringBuffer result = new StringBuffer();
        for (String commandPart : (List<String>) launchCommand) {
            // Parts containing spaces are wrapped in quotes so they stay one argument. For
            // example, ["-agentpath:C:\My Dir\a.dll", "-Dx=1"] becomes "\"-agentpath:C:\My
            // Dir\a.dll\" -Dx=1 ", with a trailing space left for the next part.
            if (commandPart.indexOf(' ') > -1) result.append("\"");
            result.append(commandPart);
            if (commandPart.indexOf(' ') > -1) result.append("\"");
            result.append(' ');
        }

        boolean windows = com.common.framework.util.OsUtil.isWindows();
        if (windows) result.append("\"");
        result.append("-Xbootclasspath/a:");
        File zendenoBootPath = FrontendApplication.getInstance().getBootClasspathFile();
        // On Windows the boot classpath uses the short path name, and the whole argument is also
        // quoted, so the path survives the batch files and Ant line splitting.
        if (windows) zendenoBootPath = new File(FolderInfo.getShortPathName(zendenoBootPath.getPath()));
        result.append(zendenoBootPath);
        if (windows) result.append("\"");

        return result.toString();
    }

    private JvmConfiguration detectJvmFolder() {
        JvmConfiguration jvm = new JvmConfiguration();
        // Only the first install folder of the IDE's default Java platform is used.
        String installFolder = ((FileObject) JavaPlatform.getDefault().getInstallFolders().iterator().next()).getPath();
        // Adds a missing leading slash on non-Windows systems, so "usr/lib/jvm/java" becomes
        // "/usr/lib/jvm/java".
        if (!com.common.framework.util.OsUtil.isWindows() && !installFolder.startsWith("/")) installFolder = "/" + installFolder;
        jvm.setJavaHome(installFolder);

        JvmValidator jvmValidation = validateJvm(jvm);
        if (jvmValidation.isValid()) return jvm;

        String errorMessage = "The selected JRE cannot be used by ZendeNo.";
        Exception e = jvmValidation.getException();
        if (e != null) {
            // Adds the validator's exception class and message to the error text when there is
            // one.
            errorMessage += " " + e.getClass().getName() + ": " + e.getMessage();
        }
        ZendeNoModule.error(errorMessage);

        return null;
    }

    private JvmValidator validateJvm(JvmConfiguration jvm) {
        JvmValidator jvmValidation = new JvmValidator(jvm);
        // Silent mode keeps the validator from showing its own dialogs, so only the single message
        // built in detectJvmFolder is shown.
        jvmValidation.setSilent(true);
        jvmValidation.run();
        return jvmValidation;
    }

    public boolean initFrontendApplication() {
        // Only the first call does the set-up. Later calls return true while the frontend instance
        // exists.
        if (FrontendApplication.getInstance() == null) {
            try {
                boolean ok = FrontendApplication.initialize(environmentProvider);
                // ApplicationComponents is constructed only after initialize, because the
                // constructor itself does the component set-up.
                new ApplicationComponents(); // init the application components
                return ok;
            } catch (RuntimeException ex) {
                // A RuntimeException during set-up is reported through the IDE and gives false
                // instead of passing up to the caller.
                ErrorManager.getDefault().notify(ex);
                return false;
            }
        }
        return true;
    }
}
