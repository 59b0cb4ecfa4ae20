/*
 * Starts profiling sessions from NetBeans by putting agent arguments into whatever launches the
 * target JVM, and undoes those edits when the session ends. startProfiling connects to the
 * executable and builds agent arguments around a free port. prepareBuildTarget then chooses one
 * route: edit nbactions.xml for Maven projects, add an Ant target for free-form projects, write a
 * Tomcat setenv script or a GlassFish domain.xml for servers, or set run.jvmargs for a runnable
 * Java file. Each edit records its file paths in the shared envVars properties, and a session-end
 * callback reads them to delete, strip or restore those files. After a remote profiling command
 * with a session id is sent, the build target or project run action starts on the AWT event
 * thread.
 */
package com.zendeno.integrations.netbeans.tasks;

import com.zendeno.integrations.common.Platform;
import com.zendeno.integrations.common.SessionListener;
import com.zendeno.integrations.connection.AgentConnector;
import com.zendeno.integrations.commands.LoadSnapshotCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;
import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.actions.ActionUtil;
import com.zendeno.integrations.util.WindowForegrounder;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.tools.ant.module.api.support.ActionUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.openide.ErrorManager;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.windows.WindowManager;

public class ProfilingSessionManager implements SessionListener {
    /**
     * Preference key inside the "jvms" node holding the executable's modification time; it shares
     * that node with the keys named by Java platform paths.
     */
    private static final String timestampKey = "timestamp";

    /**
     * Keys that the configure methods write into envVars and that cleanUpLeftovers reads back once
     * the session ends, so the same Properties object must pass through both.
     */
    public static final String setenvFileKey = "zendeno.setenvFile";
    /**
     * Present only when configureTomcat created the setenv file itself, so cleanup deletes the
     * whole file instead of stripping lines.
     */
    public static final String setenvFileDeleteKey = "zendeno.setenvFileDelete";
    /**
     * Despite the names, these three keys are set by backupFile for both GlassFish domain.xml and
     * Maven nbactions.xml.
     */
    public static final String restoreGlassfishKey = "zendeno.restoreGlassfishConfig";
    public static final String glassfishConfigFileKey = "zendeno.glassfishConfigFile";
    public static final String glassfishConfigBackupKey = "zendeno.glassfishConfigBackupFile";

    /**
     * Markers bracket the lines added to setenv files, so that stripZendenoBlock can remove
     * exactly that block later.
     */
    public static final String beginMarker = "zendeno begin";
    public static final String endMarker = "zendeno end";

    /**
     * Built with this object as its callback target, so connector errors arrive through onError.
     */
    private AgentConnector connector;

    /**
     * Maps each SessionTask's id to the task, so getSession can find the task for an id carried by
     * the profiling command.
     */
    private Map<String, SessionTask> sessionsById = new HashMap<String, SessionTask>();

    public ProfilingSessionManager() {
        connector = ConnectorFactory.createCallbacks(this);
    }

    public SessionTask getSession(String sessionId) {
        return sessionsById.get(sessionId);
    }

    @Override
    public void onError(String message, Exception ex) {
        bringIdeToFront();
        // A null exception adds nothing to the message; otherwise its message follows after a
        // colon and a line break.
        ZendeNoModule.error(message + (ex == null ? "" : ":\n" + ex.getMessage()));
    }

    /**
     * Also connects to the ZendeNo executable. Callers must not send commands when this returns
     * false.
     */
    private boolean ensureExecutableAvailable() {
        String executable = ZendeNoModule.getZendeNoExecutable();
        // An empty or missing path stops before connect, so no command reaches an unconnected
        // executable.
        if (executable == null || executable.length() == 0 || !new File(executable).exists()) {
            onError("The ZendeNo executable could not be found.\n" + 
                "Please repeat the IDE integration in the ZendeNo GUI.", new NullPointerException(executable));
            return false;
        }
        connector.connect(executable);
        return true;
    }

    public void startProfiling(final DataObject dataObject, final String cmdLine, final Properties envVars, final Project project,
        final Properties buildProperties, final String[] startTargets) {

        ZendeNoModule.runWithProgress(new Runnable() {
            public void run() {
                if (!ensureExecutableAvailable()) {
                    return;
                }

                // Arguments are built before any file is edited, because every configure route
                // embeds the same agent string and port.
                AgentArguments agentArguments = buildAgentArgs();

                // Returns null after reporting an error, or when a required file or element is
                // missing, so profiling stops here before the session starts.
                String buildTarget = prepareBuildTarget(dataObject, envVars, project, buildProperties, agentArguments.getAgentArgs());
                if (buildTarget == null) {
                    return;
                }
                // The callback is registered before the session starts, so files edited by
                // prepareBuildTarget are cleaned up when the connector reports the session's end.
                connector.runOnSessionEnd(new Function0<Unit>() {
                    public Unit invoke() {
                        cleanUpLeftovers(envVars);
                        return Unit.INSTANCE;
                    }
                });

                final SessionTask task = new SessionTask();
                // The task is registered before the command is sent, so a lookup by the command's
                // session id can already find it.
                sessionsById.put(task.getSessionId(), task);

                // Returns the agent argument string from agentArguments.
                String classPath = startRemoteSession(cmdLine, agentArguments, task);
                if (classPath == null) {
                    return;
                }

                // The target is launched on the event thread; its ExecutorTask, or null for the
                // Maven project action path, is attached to the task once it is known.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        task.setTask(runBuildTarget(envVars, project, startTargets, buildTarget));
                    }
                });
            }
        });
    }

    private void cleanUpLeftovers(Properties envVars) {
        cleanSetenvFile(envVars);
        restoreGlassfishConfig(envVars);
    }

    /**
     * Either removes the setenv file that configureTomcat created or removes just the marked block
     * from a file that existed before; a failed read leaves the file untouched.
     */
    private void cleanSetenvFile(Properties props) {
        String setenvFileName = props.getProperty(setenvFileKey);
        if (setenvFileName != null) {
            File setenvFile = new File(setenvFileName);
            String deleteFile = props.getProperty(setenvFileDeleteKey);
            if (deleteFile != null) {
                setenvFile.delete();
            } else {
                LinkedList<String> lines = Platform.readSetenvLines(setenvFile, this);
                if (lines == null) {
                    return;
                }
                stripZendenoBlock(lines);
                Platform.writeSetenvLines(lines, setenvFile, this);
            }
        }
    }

    private void restoreGlassfishConfig(Properties props) {
        String doRestore = props.getProperty(restoreGlassfishKey);
        if (doRestore != null) {
            // Both paths come from backupFile, which sets them together with restoreGlassfishKey.
            File backupFile = new File(props.getProperty(glassfishConfigBackupKey));
            File glassfishConfigFile = new File(props.getProperty(glassfishConfigFileKey));
            // The backup is copied back only when both files still exist, and it is deleted only
            // after the copy succeeds.
            if (glassfishConfigFile.exists() && backupFile.exists()) {
                try {
                    Platform.copyFile(backupFile, glassfishConfigFile);
                    backupFile.delete();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Removes every line from a begin-marker line through the matching end-marker line, both
     * included. Removal comes before the end check, so the end line itself is dropped.
     * configureTomcat prefixes markers with "# " or "rem ", so they sit past index 0 and meet the
     * greater-than-zero test.
     */
    private void stripZendenoBlock(LinkedList<String> lines) {
        boolean inside = false;
        for (ListIterator<String> it = lines.listIterator(); it.hasNext();) {
            String line = it.next();
            if (line.indexOf(beginMarker) > 0) {
                inside = true;
            }
            if (inside) {
                it.remove();
            }
            if (line.indexOf(endMarker) > 0) {
                inside = false;
            }
        }
    }

    private String prepareBuildTarget(DataObject dataObject, Properties envVars, Project project, Properties buildProperties, String agentArgs) {
        // libPath is the install folder of the connected executable joined with a
        // platform-specific library name; only the Tomcat route uses it, for the library path
        // line.
        String n = connector.getExecutablePath();
        String folder = Platform.getInstallDir(n);
        String libPath = folder + File.separator + Platform.getExecutableName(Platform.sanitize(agentArgs));

        // Default Ant file, used for runnable Java files; free-form projects switch to their
        // ide-targets file below.
        String buildTarget = "build.xml";
 
        
        // A null dataObject means a project or server launch, chosen by the flags in envVars;
        // otherwise the selected Java file is run with modified JVM arguments.
        if (dataObject == null) {
            if (envVars.getProperty("zendeno.mavenProject") != null) { // maven project
                if (!configureMavenActions(project, envVars, agentArgs)) {
                    return null;
                }
            } else if (envVars.getProperty("zendeno.freeformProject") != null) {  // free-form ant project
                if (!addProfileTarget(envVars, project, agentArgs)) {
                    return null;
                }
                buildTarget = "nbproject/ide-targets.xml";
            } else {    // server
                String serverType = envVars.getProperty("zendeno.serverType");
                // A missing "zendeno.serverType" throws a NullPointerException here.
                if (serverType.equals("tomcat")) {
                    if (!configureTomcat(envVars, agentArgs, libPath)) {
                        return null;
                    }
                } else if (serverType.equals("glassfish")) {
                    if (!configureGlassfish(envVars, agentArgs)) {
                        return null;
                    }
                } else {
                    ZendeNoModule.error("Internal error. Unknown server type \"" + serverType + "\".");
                    return null;
                }
            }
        } else {
            if (!validateJvmArgs(dataObject, buildProperties, envVars, agentArgs)) {
                return null;
            }
        }
        return buildTarget;
    }

    private String startRemoteSession(String cmdLine, AgentArguments agentArguments, SessionTask task) {
        // The command carries the agent port, so the GUI connects to the same port the agent was
        // told to listen on.
        RemoteProfilingCommand cmd = new RemoteProfilingCommand(
                true, cmdLine, null, null, cmdLine, null, agentArguments.getPort());
        cmd.setSessionId(task.getSessionId());

        connector.send(cmd);

        return agentArguments.getAgentArgs();
    }

    public void loadSnapshot(final File snapshotFile) {
        ZendeNoModule.runWithProgress(new Runnable() {
            public void run() {
                if (!ensureExecutableAvailable()) {
                    return;
                }
                connector.send(new LoadSnapshotCommand(snapshotFile, true));
            }
        });
    }

    /**
     * Cached agent paths are keyed by Java platform path. The whole cache is cleared whenever the
     * ZendeNo executable's modification time changes, so an updated ZendeNo is queried again.
     */
    private String getCachedJvmPath(String javaPlatform) {
        // Cache layout: one "timestamp" key plus one key per Java platform path, each holding the
        // agent argument template the connector found.
        Preferences prefs = NbPreferences.forModule(ZendeNoModule.class).node("jvms");
        try {
            String storedTimestamp = prefs.get(timestampKey, "");
            String n = connector.getExecutablePath();
            if (n != null) {
                String executableTimestamp = String.valueOf(new File(n).lastModified());
                // A mismatch clears every key, the timestamp included, then stores the new time.
                // With an empty stored value and a modification time of 12345, all entries go and
                // "12345" is stored.
                if (!executableTimestamp.equals(storedTimestamp)) {
                    String[] keys = prefs.keys();
                    for (String key: keys) {
                        prefs.remove(key);
                    }
                    prefs.put(timestampKey, executableTimestamp);
                }
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }

        String agentPath = prefs.get(javaPlatform, null);
        if (agentPath == null) {
            // Only a non-null result is cached, so a failed lookup is retried next time.
            agentPath = connector.findJvmPath(javaPlatform);
            if (agentPath != null) {
                prefs.put(javaPlatform, agentPath);
            }
        }

        return agentPath;
    }

    private boolean validateJvmArgs(DataObject dataObject, Properties buildProperties, Properties envVars, String agentArgs) {
        FileObject buildFile = dataObject.getPrimaryFile();

        if (!CommandDispatcher.isJavaSource(buildFile)) {
            ZendeNoModule.error("The selected node does not seem to be a valid Java source file.");
            return false;
        }
        if (!CommandDispatcher.isRunnable(dataObject)) {
            ZendeNoModule.notify("The selected class is not runnable.");
            return false;
        }
        // Any existing run.jvmargs follow the agent arguments with one space between. With agent
        // string A and "-Xmx1g" the result is "A -Xmx1g"; with no jvmargs it is just "A".
        String jvmArgs = buildProperties.getProperty("run.jvmargs", "");
        if (jvmArgs.length() > 0) {
            jvmArgs = " " + jvmArgs;
        }
        String vmArgs = agentArgs + jvmArgs;
        envVars.setProperty("run.jvmargs", vmArgs);
        return true;
    }

    /**
     * Rebuilds the "profile-zendeno" target as a copy of "debug-nb" with its debugger arguments
     * replaced. Any earlier copy is removed first, so repeated runs never duplicate the target.
     */
    private boolean addProfileTarget(Properties libProperties, Project project, String agentArgs) {
        // The project must already contain nbproject/ide-targets.xml; the FileObject lookup is
        // used directly, without a null check.
        File ideTargetsFile = new File(project.getProjectDirectory().getFileObject("nbproject/ide-targets.xml").getPath());
        Document doc = readXml(ideTargetsFile);
        if (doc == null) {
            return false;
        }
        Element target = findTarget(doc, "profile-zendeno");
        if (target != null) {
            target.detach();
        }
        Element debugTarget = findTarget(doc, "debug-nb");
        if (debugTarget == null) {
            ActionUtil.debugErrorMessage();
            return false;
        }
        
        // The clone is a detached copy, so editing its jvmargs leaves debug-nb as it was.
        Element profileTarget = (Element) debugTarget.clone();
        profileTarget.setAttribute("name", "profile-zendeno");
        // The arguments are not written into the XML; the target reads them at run time as the Ant
        // property zendeno.vmArgs, because these properties are passed to ActionUtils.runTarget.
        libProperties.setProperty("zendeno.vmArgs", agentArgs);

        removeJvmDebugArgs(profileTarget);

        // The new target goes into the same parent as debug-nb, after its existing content.
        debugTarget.getParentElement().addContent(profileTarget);
        if (!writeXml(doc, ideTargetsFile)) {
            return false;
        }
        return true;
    }

    private Element findTarget(Document doc, String name) {
        // Only direct children of the root element named "target" are searched, and the first one
        // with a matching name attribute is returned.
        for (Element target: (List<Element>) doc.getRootElement().getChildren("target")) {
            if (name.equals(target.getAttributeValue("name"))) {
                return target;
            }
        }
        return null;
    }

    /**
     * The -Xdebug argument is reused as the slot for the agent arguments through the
     * ${zendeno.vmArgs} line. The other JDWP-related arguments are dropped.
     */
    private void removeJvmDebugArgs(Element target) {
        // The descendant iterator supports remove, which drops the current jvmarg element from the
        // cloned tree while the loop continues.
        for (Iterator dIt = target.getDescendants(new ElementFilter()).iterator(); dIt.hasNext(); ) {
            Element elem = (Element) dIt.next();
            if (elem.getName().equals("jvmarg")) {
                String value = elem.getAttributeValue("value");
                // Jvmarg elements that use "line" instead of "value" are left as they are.
                if (value == null) {
                    continue;
                }
                if (value.equals("-Xdebug")) {
                    elem.removeAttribute("value");
                    elem.setAttribute("line", "${zendeno.vmArgs}");
                } else if (value.equals("-Xnoagent") || value.equals("-Djava.compiler=none") || value.startsWith("-Xrunjdwp:")) {
                    dIt.remove();
                }
            }
        }
    }

    protected Document readXml(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(in);
            SAXBuilder sb = new SAXBuilder();
            // Parsing is non-validating, so DTD validation does not fail the read; any exception
            // is turned into an error dialog and a null result.
            sb.setXMLReaderFactory(XMLReaders.NONVALIDATING);
            Document document = sb.build(bis);
            in.close();
            return document;
        } catch (Exception ex) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
            ZendeNoModule.error("Error while reading " + file.getPath());
            return null;
        }
    }

    protected boolean writeXml(Document document, File file) {
        Format format = Format.getPrettyFormat();
        XMLOutputter output = new XMLOutputter(format);
        try {
            // Pretty-printing rewrites the whole file, so its original formatting and whitespace
            // are not kept.
            try (FileOutputStream out = new FileOutputStream(file)) {
                output.output(document, out);
            }
            return true;
        } catch (IOException ex) {
            ZendeNoModule.error("Error writing " + file.getPath() + "\n\n" +
                "Please make that file writable.");
            return false;
        }
    }

    private boolean configureTomcat(Properties envVars, String agentArgs, String libPath) {
        String tomcatHome = envVars.getProperty("zendeno.tomcatHome");
        File tomcatBinDir;
        // Without an explicit Tomcat home the module's default bin directory is used; a null
        // result from it means no Tomcat is configured.
        if (tomcatHome == null) {
            tomcatBinDir = ZendeNoModule.getTomcatBinDir();
        } else {
            tomcatBinDir = new File(tomcatHome, "bin");
        }
        if (tomcatBinDir == null) {
            ZendeNoModule.error("No Tomcat found.");
            return false;
        }
        if (!tomcatBinDir.exists()) {
            // A missing bin directory is created so that a new setenv file can be placed in it.
            if (!tomcatBinDir.mkdirs()) {
                ZendeNoModule.error("The Tomcat base directory \"" + tomcatHome + "\" cannot be created.");
                return false;
            }
        }
        if (!tomcatBinDir.canWrite()) {
            ZendeNoModule.error("Cannot write to the Tomcat bin directory \"" + tomcatHome + "\"");
            return false;
        }
        boolean isWindows = Platform.isWindows();
        File setenvFile = new File(tomcatBinDir, "setenv." + (isWindows ? "bat":"sh"));

        // The setenv path is recorded before any writing, so the end-of-session cleanup knows
        // which file to treat.
        envVars.put(setenvFileKey, setenvFile.getPath());

        LinkedList<String> list;
        if (setenvFile.exists()) {
            list = Platform.readSetenvLines(setenvFile, this);
        } else {
            envVars.put(setenvFileDeleteKey, "true");
            list = new LinkedList<String>();
        }
        if (list == null) {
            return false;
        }

        // The agent arguments are prepended to JAVA_OPTS, so options that are already set still
        // apply. On Unix the library path variable is also extended with libPath and both are
        // exported.
        if (isWindows) {
            list.add("rem " + beginMarker);
            list.add("set \"JAVA_OPTS=" + agentArgs + " %JAVA_OPTS%\"");
            list.add("rem " + endMarker);
        } else {
            list.add("# " + beginMarker);
            list.add("JAVA_OPTS=\"" + agentArgs + " $JAVA_OPTS\"");
            String libPathVar = Platform.getLibraryPathVar();
            list.add(libPathVar + "=\"" + libPath + ":$" + libPathVar + "\"");
            list.add("export JAVA_OPTS " + libPathVar);
            list.add("# " + endMarker);
        }
        if (!Platform.writeSetenvLines(list, setenvFile, this)) {
            return false;
        }

        return true;
    }

    private boolean configureMavenActions(Project project, Properties envVars, String agentArgs) {
        // nbactions.xml is backed up before it is changed, so restoreGlassfishConfig can copy the
        // backup back when the session ends.
        File nbactions = FileUtil.toFile(project.getProjectDirectory().getFileObject("nbactions.xml"));
        File backupFile = backupFile(nbactions, envVars);
        if (backupFile == null) {
            return false;
        }
        Document doc = readXml(nbactions);
        if (doc == null) {
            return false;
        }

        if (!injectExecArgs(doc, agentArgs)) {
            return false;
        }

        if (!writeXml(doc, nbactions)) {
            return false;
        }

        return true;
    }

    private boolean injectExecArgs(Document doc, String agentArgs) {
        Element actions = doc.getRootElement(); // "actions"

        Element actionNode = findRunAction(actions);
        if (actionNode == null) {
            reportMissingElement("action");
            return false;
        }
        Element properties = actionNode.getChild("properties");
        if (properties == null) {
            reportMissingElement("properties");
            return false;
        }
        Element execArgs = properties.getChild("exec.args");
        if (execArgs == null) {
            reportMissingElement("exec.args");
            return false;
        }
        // The agent arguments are prepended with a space. With exec.args "-classpath %classpath
        // Main" the result is agent arguments, a space, then that original text.
        execArgs.setText(agentArgs + " " + execArgs.getText());
        return true;
    }

    private Element findRunAction(Element root) {
        // The first action whose actionName text is exactly "run" wins; any later run actions are
        // ignored.
        for(Element actionNode: (List<Element>) root.getChildren("action")) {
            Element actionName = actionNode.getChild("actionName");
            if (actionName != null && actionName.getText().equals("run")) {
                return actionNode;
            }
        }
        return null;
    }
    
    private boolean configureGlassfish(Properties envVars, String agentArgs) {
        String glassfishHome = envVars.getProperty("zendeno.glassfishHome");
        // With no configured home, the bundled GlassFish home is tried; if that is null too, the
        // method returns false without a message.
        if (glassfishHome == null) {
            glassfishHome = ZendeNoModule.getBundledGlassfishHome();
        }

        if (glassfishHome == null) {
            return false;
        }
        File dir = new File(glassfishHome);
        if (!dir.exists()) {
            ZendeNoModule.error("The GlassFish Server directory \"" + dir + "\" does not exist.");
            return false;
        }
        if (!dir.canWrite()) {
            ZendeNoModule.error("Cannot write to the GlassFish Server directory \"" + dir + "\"");
            return false;
        }

        if (!configureGlassfishDomain(dir, agentArgs, envVars)) {
            return false;
        }
        return true;
    }

    private boolean configureGlassfishDomain(File homeDir, String agentArgs, Properties envVars) {
        File domainsDir;
        // An explicit domains directory overrides home/domains. Without a domain name the path
        // becomes <domains>/domain1/config/domain.xml.
        if (envVars.getProperty("zendeno.glassfishDomainDir") != null) {
            domainsDir = new File(envVars.getProperty("zendeno.glassfishDomainDir"));
        } else {
            domainsDir = new File(homeDir, "domains");
        }

        String domainName = envVars.getProperty("zendeno.glassfishDomain");
        if (domainName == null) {
            domainName = "domain1";
        }
        File domainDir = new File(domainsDir, domainName + "/config");
        File domainXml = new File(domainDir, "domain.xml");

        File backupFile = backupFile(domainXml, envVars);
        if (backupFile == null) {
            return false;
        }

        Document doc = readXml(domainXml);
        if (doc == null) {
            return false;
        }

        if (!injectGlassfishJvmOptions(doc, agentArgs)) {
            return false;
        }

        if (!writeXml(doc, domainXml)) {
            return false;
        }
        return true;
    }

    private File backupFile(File xmlFile, Properties envVars) {
        try {
            // The backup is a temporary file in the system temp directory; the restore keys are
            // set only after the copy succeeds.
            File backupFile = File.createTempFile("zendeno_backup", ".xml");
            Platform.copyFile(xmlFile, backupFile);
            envVars.put(restoreGlassfishKey, "true");
            envVars.put(glassfishConfigBackupKey, backupFile.getPath());
            envVars.put(glassfishConfigFileKey, xmlFile.getPath());
            return backupFile;
        } catch (IOException e) {
            ZendeNoModule.error("Cannot create backup for \"" + xmlFile.getPath() + "\"");
            return null;
        }
    }

    private boolean injectGlassfishJvmOptions(Document doc, String agentArgs) {
        Element configs = doc.getRootElement();
        // getChild returns only the first matching child, so only the first configs, config and
        // java-config chain is changed.
        configs = configs.getChild("configs");
        if (configs == null) {
            reportMissingElement("configs");
            return false;
        }
        Element serverConfig = configs.getChild("config");
        if (serverConfig == null) {
            reportMissingElement("config");
            return false;
        }
        Element javaConfig = serverConfig.getChild("java-config");
        if (javaConfig == null) {
            reportMissingElement("java-config");
            return false;
        }

        // Removes the first "profiler" child of java-config, if there is one, before the options
        // are added.
        javaConfig.removeChild("profiler");

        List<String> lines = new ArrayList<String>();
        // Platform splits the agent string into option lines, and each line becomes its own
        // jvm-options element appended to java-config.
        Platform.addJvmOptionLines(lines, agentArgs);
        for (String line: lines) {
            Element jvmOption = new Element("jvm-options");
            jvmOption.setText(line);
            javaConfig.addContent(jvmOption);
        }
        return true;
    }

    private void reportMissingElement(String element) {
        ZendeNoModule.error("Unexpected XML format. Did not find element \"" + element + "\"");
    }

    private ExecutorTask runBuildTarget(Properties envVars, Project project, String[] targetNames, String buildFileName) {
        // without nbactions.xml the Ant target is run directly
        if (project.getProjectDirectory().getFileObject("nbactions.xml") == null) {
            FileObject buildFile = project.getProjectDirectory().getFileObject(buildFileName);
            try {
                return ActionUtils.runTarget(buildFile, targetNames, envVars);
            } catch (IOException e) {
                ErrorManager.getDefault().notify(e);
                return null;
            }
        } else {
            runProjectAction(project);
            return null;
        }
    }

    private static void runProjectAction(Project project) {
        Lookup lookup = project.getLookup();
        // The first provider that both supports and enables "run" is invoked; if none qualifies, a
        // notice is shown instead.
        for (ActionProvider actionProvider : lookup.lookupAll(ActionProvider.class)) {
            final List<String> supportedActions = Arrays.asList(actionProvider.getSupportedActions());
            final String command = "run";
            if (supportedActions.contains(command)) {
                if (actionProvider.isActionEnabled(command, lookup)) {
                    actionProvider.invokeAction(command, lookup);
                    return;
                }
            }
        }
        ZendeNoModule.notify("not found");
    }

    public AgentArguments buildAgentArgs() {
        // The free port is put into the agent string and also kept in the result for the remote
        // command. With port 31000, the first ${PARAM} in the template becomes "port=31000".
        int port = AgentConnector.findFreePort();
        String    javaPlatform = getJavaPlatformPath();
        String hotSpotAgentPath = getCachedJvmPath(javaPlatform);
        if (hotSpotAgentPath == null) {
            hotSpotAgentPath = "-agentlib:jprofilerti=${PARAM}";
        }
        String agentArgs = hotSpotAgentPath.replaceFirst("\\$\\{PARAM\\}", "port=" + port);

        return new AgentArguments(port, agentArgs);
    }

    private String getJavaPlatformPath() {
        Collection<FileObject> platformFolders = JavaPlatform.getDefault().getInstallFolders();
        // Only the first install folder of the default platform is used; next() presumes the
        // collection is not empty.
        FileObject platformFolder = platformFolders.iterator().next();
        String path = platformFolder.getPath();
        // On non-Windows systems a FileObject path without a leading slash gets one, so
        // "usr/lib/jvm/x" becomes "/usr/lib/jvm/x", matching the keys used by the JVM cache.
        if (!Platform.isWindows() && !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    public void bringIdeToFront() {
        // Brings the process to the foreground first, then raises the NetBeans main window within
        // it.
        WindowForegrounder.INSTANCE.requestForeground();
        WindowManager.getDefault().getMainWindow().toFront();
    }

    /**
     * Keeps the port and the agent string that embeds it together, so the remote command and the
     * launched JVM use the same port.
     */
    private static class AgentArguments {
        private int port;
        private String agentArgs;

        private AgentArguments(int port, String agentArgs) {
            this.port = port;
            this.agentArgs = agentArgs;
        }

        public int getPort() {
            return port;
        }

        public String getAgentArgs() {
            return agentArgs;
        }
    }
}
