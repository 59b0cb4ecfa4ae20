/*
 * Starts profiling sessions from NetBeans by temporarily editing how a project or server launches
 * its JVM, so that the JVM gets agent VM arguments, and later undoing those edits. profileProject
 * picks an agent port and turns it into VM arguments. prepareBuildFile then injects them into Ant
 * run.jvmargs, a copied ide-targets.xml target, Maven nbactions.xml exec.args, a Tomcat setenv
 * script or GlassFish domain.xml. After that a remote profiling command with the same port is sent
 * and the project is run on the event thread. Each edit records its undo information as keys in
 * the build Properties, and restoreConfigs reads those keys in a callback passed to
 * CommandBuilder.runOnConnect. attachLocal and attachToFile skip the edits and send attach
 * commands directly.
 */
package com.zendeno.integrations.netbeans.profiling;

import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;
import com.zendeno.integrations.data.FilePath;
import com.zendeno.integrations.ide.ProfilerConnection;
import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.actions.ActionUtil;
import com.zendeno.integrations.util.ActivationHelper;
import com.zendeno.integrations.util.CommandBuilder;
import com.zendeno.integrations.util.PortAllocator;
import com.zendeno.integrations.util.ProfilingUtils;
import com.zendeno.integrations.util.SystemInfo;
import com.zendeno.integrations.util.WindowIdHelper;
import com.zendeno.integrations.util.XWindowActivation;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.openide.windows.WindowManager;

public class ProfilingLauncher {
    /**
     * Keys that the prepare methods put into the build Properties so restoreConfigs knows what to
     * undo. The two setenv keys come only from prepareTomcat. The three GlassFish-named keys are
     * set by backupConfig for whatever XML file it backs up, so the Maven nbactions.xml is
     * restored through them too.
     */
    public final static String SETENV_FILE_KEY = "zendeno.setenvFile";
    public final static String SETENV_FILE_DELETE_KEY = "zendeno.setenvFileDelete";
    public final static String RESTORE_GLASSFISH_KEY = "zendeno.restoreGlassfishConfig";
    public final static String GLASSFISH_CONFIG_FILE_KEY = "zendeno.glassfishConfigFile";
    public final static String GLASSFISH_CONFIG_BACKUP_KEY = "zendeno.glassfishConfigBackupFile";
    /**
     * Markers written on comment lines around the injected setenv block; removeZendeNoBlock only
     * matches them when some text, such as the "# " or "rem " prefix, comes before them on the
     * line.
     */
    public final static String BEGIN_MARKER = "zendeno begin";
    public final static String END_MARKER = "zendeno end";

    private ProfilerConnection integration;
    /**
     * Sessions keyed by their own id; profileProject and attachLocal add entries, and getSession
     * looks them up.
     */
    private Map<String, ProfileSession> sessions = new HashMap<String, ProfileSession>();

    public ProfilingLauncher() {
        // The connection is created with this launcher passed in, and the same instance is given
        // to every CommandBuilder and ProfilingUtils call below.
        integration = ProfilerFactory.create(this);
    }

    public ProfileSession getSession(String id) {
        return sessions.get(id);
    }

    public void reportError(String message, Throwable e) {
        // Raises the IDE window before the message is shown; when a cause is given, its message is
        // appended after a colon and a line break.
        bringToFront();
        ZendeNoModule.error(message + (e == null ? "" : ":\n" + e.getMessage()));
    }

    private boolean checkExecutable() {
        String executablePath = ExecutableLocator.getInstance().getExecutablePath();
        // The executable counts as found only when the path is non-null, non-empty and exists on
        // disk, and only then is it registered with CommandBuilder for this connection.
        if (executablePath != null && !executablePath.isEmpty() && new File(executablePath).exists()) {
            CommandBuilder.setExecutable(integration, executablePath);
            return true;
        }
        // The NullPointerException only carries the path into reportError, so the message ends
        // with the path text or "null".
        reportError("The ZendeNo executable could not be found.\n" +
                "Please repeat the IDE integration in the ZendeNo GUI.",
                new NullPointerException(executablePath));
        return false;
    }
    
    public void profileProject(DataObject nbObject, String uniqueProjectKey,
                               Properties buildProperties, Project project, 
                               Properties properties, String[] targetNames) {
        // Runs entirely inside runWithProgress: check the executable, choose port and VM
        // arguments, edit the launch configuration, register the undo callback, send the remote
        // command, wait, and finally start the project.
        ZendeNoModule.runWithProgress(() -> {
            if (!checkExecutable()) {
                return;
            }
            // determine the port and the VM arguments for the profiled JVM
            AgentConfig agentConfig = createAgentConfig();
            // Returns null on any failure, in which case nothing is launched and no restore
            // callback is registered for this run.
            String buildFileName = prepareBuildFile(nbObject, buildProperties, project, properties, agentConfig.getVmArgs());
            if (buildFileName != null) {
                // Registered before the remote command is sent, so the callback that undoes every
                // edit recorded in buildProperties already exists by then.
                CommandBuilder.runOnConnect(integration, () -> {
                    restoreConfigs(buildProperties);
                });
                ProfileSession session = new ProfileSession();
                sessions.put(session.getId(), session);
                // launchRemote returns null only when the agent config carries no VM arguments.
                if (launchRemote(uniqueProjectKey, agentConfig, session) == null) {
                    return;
                }
                try {
                    // Waits one second after sending the remote command before the project run is
                    // started.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The run action must be invoked on the AWT event thread; the task it returns is
                // null for projects run through an ActionProvider, so the session's task may stay
                // null.
                EventQueue.invokeLater(() -> {
                    session.setTask(invokeRunAction(buildProperties, project, targetNames, buildFileName));
                });
            }
        });
    }

    public void attachLocal(String pid) {
        ZendeNoModule.runWithProgress(() -> {
            if (!checkExecutable()) {
                return;
            }
            // A local attach needs no configuration edits; the new session id and the process id
            // go straight into the attach command.
            ProfileSession session = new ProfileSession();
            sessions.put(session.getId(), session);
            AttachProfilingCommand command = CommandBuilder.createAttachCommand(ExecutableLocator.getInstance().getAgentPath(),
                    "NetBeans local attach", new FilePath[0], new FilePath[0], pid, session.getId(), getWindowId());
            ProfilingUtils.executeCommand(integration, command);
        });
    }
    
    private void restoreConfigs(Properties properties) {
        // Each restore step does nothing unless prepareTomcat or backupConfig set its keys, so
        // calling both is harmless for any project kind.
        restoreSetenvFile(properties);
        restoreGlassfishConfig(properties);
    }
    
    private void restoreSetenvFile(Properties properties) {
        String filePath = properties.getProperty(SETENV_FILE_KEY);
        if (filePath != null) {
            File setenvFile = new File(filePath);
            // A setenv file that prepareTomcat created is deleted outright, while one that already
            // existed is rewritten without the marked block, keeping the user's other lines.
            if (properties.getProperty(SETENV_FILE_DELETE_KEY) != null) {
                setenvFile.delete();
            } else {
                List<String> originalLines = readLines(setenvFile);
                // readLines has already reported a read failure, and the file is then left
                // unchanged.
                if (originalLines != null) {
                    removeZendeNoBlock(originalLines);
                    writeLines(originalLines, setenvFile);
                }
            }
        }        
    }
    
    private void restoreGlassfishConfig(Properties properties) {
        if (properties.getProperty(RESTORE_GLASSFISH_KEY) != null) {
            File backup = new File(properties.getProperty(GLASSFISH_CONFIG_BACKUP_KEY));
            File config = new File(properties.getProperty(GLASSFISH_CONFIG_FILE_KEY));
            // Copies the backup over the edited file and then deletes the backup; if either file
            // is missing, both are left as they are.
            if (config.exists() && backup.exists()) {
                try {
                    Files.copy(backup.toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    backup.delete();
                } catch (IOException e) {
                    // nothing much to do here
                }
            }
        }
    }

    /**
     * Removes every line from a begin marker through the next end marker, both included. Example:
     * [A, "# zendeno begin", "JAVA_OPTS=...", "# zendeno end", B] becomes [A, B].
     */
    private void removeZendeNoBlock(List<String> originalLines) {
        boolean inBlock = false;
        for (ListIterator<String> iterator = originalLines.listIterator(); iterator.hasNext();) {
            String line = iterator.next();
            // The begin test runs before the removal so the begin line itself is dropped, and the
            // end test runs after it so the end line is dropped as well.
            if (line.indexOf(BEGIN_MARKER) > 0) {
                inBlock = true;
            }
            if (inBlock) {
                iterator.remove();
            }
            if (line.indexOf(END_MARKER) > 0) {
                inBlock = false;
            }
        }
    }
            
    /**
     * Chooses the edit from the data object and the zendeno.* build properties. A file node sets
     * run.jvmargs, Maven edits nbactions.xml, freeform rewrites ide-targets.xml, and Tomcat or
     * GlassFish edits server files. It returns the Ant build file name relative to the project
     * directory, or null on failure.
     */
    private String prepareBuildFile(DataObject nbObject, Properties buildProperties, 
            Project project, Properties properties, String vmArgs) {
        // those are only needed for Ant projects
        String buildFileName = "build.xml";
        if (nbObject == null) {
            // this is generated from a Maven, freeform, Tomcat or GlassFish project.  
            if (buildProperties.getProperty("zendeno.mavenProject") != null) {
                // use exec.args from nbactions.xml.
                if (!prepareMavenProject(project, buildProperties, vmArgs))
                    return null;
            } else if (buildProperties.getProperty("zendeno.freeformProject") != null) {
                if (!prepareAntTargets(buildProperties, project, vmArgs))
                  return null;
                buildFileName = "nbproject/ide-targets.xml";
            } else {
                // Tomcat or GlassFish
                String serverType = buildProperties.getProperty("zendeno.serverType");
                switch (serverType) {
                    case "tomcat":
                        if (!prepareTomcat(buildProperties, vmArgs))
                            return null;
                        break;
                    case "glassfish":
                        if (!prepareGlassfish(buildProperties, vmArgs))
                            return null;
                        break;
                    default:
                        ZendeNoModule.error("Internal error. Unknown server type \"" + serverType + "\".");
                        return null;
                }
            }
        } else {
            // this is a file node.
            if (!prepareJvmArgs(nbObject, properties, buildProperties, vmArgs))
                return null;
        }
        // Only the freeform branch changes the name; invokeRunAction uses it only when the project
        // has no nbactions.xml.
        return buildFileName;

    }
                
    private String launchRemote(String uniqueProjectKey, AgentConfig agentConfig, ProfileSession session) {
        // The unique project key serves as both session name and project key, and the port matches
        // the one baked into the VM arguments, so the profiler and the launched JVM agree on it.
        RemoteProfilingCommand command = CommandBuilder.createRemoteCommand(ExecutableLocator.getInstance().getAgentPath(),
                        uniqueProjectKey, new FilePath[0], new FilePath[0], uniqueProjectKey,
                        null, agentConfig.getPort(), false, 
                        false, session.getId(), getWindowId());
        ProfilingUtils.executeCommand(integration, command);
        return agentConfig.getVmArgs();
    }

    public void attachToFile(File configFile) {
        ZendeNoModule.runWithProgress(() -> {
            if (!checkExecutable()) {
                return;
            }
            ProfilingUtils.executeCommand(integration, CommandBuilder.createFileAttachCommand(configFile,
                    ExecutableLocator.getInstance().getAgentPath(), getWindowId()));
        });
    }

    /**
     * Returns the X11 id of the IDE main window so that commands can refer back to it; it is null
     * on other window systems.
     */
    private Long getWindowId() {
        Frame mainWindow = WindowManager.getDefault().getMainWindow();
        if (SystemInfo.isX11()) {
            return XWindowActivation.getWindowId(mainWindow, WindowIdHelper.getWindowName());
        }
        return null;
    }
        
    private boolean prepareJvmArgs(DataObject nbObject, Properties nbproperties, 
            Properties buildProperties, String vmArgs) {
        // Rejects nodes that are not Java sources or not runnable, showing an error in the first
        // case and a notice in the second.
        if (!NodeValidator.isValidSourceFile(nbObject.getPrimaryFile())) {
            ZendeNoModule.error("The selected node does not seem to be a valid Java source file.");
            return false;
        }
        if (!NodeValidator.isRunnable(nbObject)) {
            ZendeNoModule.notify("The selected class is not runnable.");
            return false;
        }
        // Prepends the agent arguments to any existing JVM options. Example: vmArgs "X" with
        // run.jvmargs "-Xmx1g" gives "X -Xmx1g", while an empty run.jvmargs gives just "X" with no
        // trailing space.
        String existingOptions = nbproperties.getProperty("run.jvmargs", "");
        if (!existingOptions.isEmpty()) {
            existingOptions = " " + existingOptions;
        }
        buildProperties.setProperty("run.jvmargs", vmArgs + existingOptions);
        return true;
    }

    /**
     * Builds a profile-zendeno target in nbproject/ide-targets.xml as a copy of debug-nb with its
     * debugger arguments replaced by the agent arguments, then writes the file back. The
     * ide-targets.xml that prepareBuildFile then returns is run with the targets passed in.
     */
    private boolean prepareAntTargets(Properties nbproperties, Project project, String vmArgs) {
        File targetFile = new File(project.getProjectDirectory().getFileObject("nbproject/ide-targets.xml").getPath());
        Document doc = readXml(targetFile);
        if (doc == null)
            return false;
        // first try to remove any old profile-zendeno target
        Element profileTarget = findTarget(doc, "profile-zendeno");
        // Detaching an earlier copy keeps repeated runs from adding duplicate profile-zendeno
        // targets.
        if (profileTarget != null) {
            profileTarget.detach();
        }
        Element debugTarget = findTarget(doc, "debug-nb");
        if (debugTarget == null) {
            ActionUtil.debugErrorMessage();
            return false;
        }
        // remove JDWP jvmargs from the copy
        Element nbProfilerTarget = debugTarget.clone();
        nbProfilerTarget.setAttribute("name", "profile-zendeno");
        // Stored in the build Properties passed to Ant, where the ${zendeno.vmArgs} reference
        // written by removeJvmDebugArgs picks it up.
        nbproperties.setProperty("zendeno.vmArgs", vmArgs);
        // remove JVM args
        removeJvmDebugArgs(nbProfilerTarget);
        // The copy goes under the same parent as debug-nb, which is the root, since findTarget
        // only searches the root's direct target children.
        debugTarget.getParentElement().addContent(nbProfilerTarget);
        if (!writeXml(doc, targetFile))
            return false;

        return true;
    }
    
    private Element findTarget(Document doc, String name) {
        // Returns the first direct target child of the root with a matching name attribute, or
        // null if none matches.
        for (Element targetElement : (List<Element>) doc.getRootElement().getChildren("target")) {
            if (name.equals(targetElement.getAttributeValue("name"))) {
                return targetElement;
            }
        }
        return null;
    }

    /**
     * Walks all descendant elements of the copied target and rewrites its jvmarg elements. An
     * -Xdebug value becomes the agent arguments line, and the other JDWP-related arguments are
     * removed; jvmargs without a value attribute are skipped.
     */
    private void removeJvmDebugArgs(Element parent) {
        for (Iterator<Element> iterator = parent.getDescendants(new ElementFilter()).iterator(); iterator.hasNext(); ) {
            Element element = iterator.next();
            if (element.getName().equals("jvmarg")) {
                String value = element.getAttributeValue("value");
                if (value == null)
                    continue;
                if (value.equals("-Xdebug")) {
                    // in this case, we may need to place the agent parameters
                    element.removeAttribute("value");
                    // The "line" attribute lets Ant split the property into several arguments, and
                    // ${zendeno.vmArgs} is filled from the property that prepareAntTargets sets.
                    element.setAttribute("line", "${zendeno.vmArgs}");
                    continue;
                }
                if (value.equals("-Xnoagent") || value.equals("-Djava.compiler=none") || value.startsWith("-Xrunjdwp:")) {
                    // Removal goes through the descendant iterator so the walk continues over the
                    // remaining elements.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Parses the file with a non-validating SAX reader. On any failure it closes the stream,
     * reports the file path and returns null, which every caller treats as a reason to stop.
     */
    protected Document readXml(File file)
    {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            SAXBuilder builder = new SAXBuilder();
            builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
            Document doc = builder.build(bis);
            fis.close();
            return doc;
        } catch (Exception this_ex) {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ex2)
                {
                }
            }
            ZendeNoModule.error("Error while reading " + file.getPath());
            return null;
        }
    }

    /**
     * Overwrites the whole file with pretty-printed XML; on an I/O error it asks the user to make
     * the file writable and returns false.
     */
    protected boolean writeXml(Document doc, File file)
    {
        Format format = Format.getPrettyFormat();
        XMLOutputter outp = new XMLOutputter(format);
        try
        {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                outp.output(doc, fos);
            }
            return true;
        } catch (IOException ex) {
            ZendeNoModule.error("Error writing " + file.getPath() + "\n\n" +
                    "Please make that file writable.");
            return false;
        }
    }

    private boolean prepareTomcat(Properties properties, String vmArgs) {
        // The bin directory comes from zendeno.tomcatHome when it is set, otherwise from
        // ZendeNoModule; a missing directory is created before the writability check.
        String tomcatHome = properties.getProperty("zendeno.tomcatHome");
        File tomcatBinDir;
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
            if (!tomcatBinDir.mkdirs()) {
                ZendeNoModule.error("The Tomcat base directory \"" + tomcatHome + "\" cannot be created.");
                return false;
            }
        }
        if (!tomcatBinDir.canWrite()) {
            ZendeNoModule.error("Cannot write to the Tomcat bin directory \"" + tomcatHome + "\"");
            return false;
        }
        boolean isWindows = SystemInfo.isWindows();
        // The script name depends on the OS: setenv.bat on Windows, setenv.sh elsewhere. Its path
        // is recorded whether or not the file exists yet.
        File setenvFile = new File(tomcatBinDir, "setenv." + (isWindows ? "bat" : "sh"));
        properties.put(SETENV_FILE_KEY, setenvFile.getPath());
        List<String> originalLines;
        if (setenvFile.exists()) {
            originalLines = readLines(setenvFile);
        } else {
            // The file is new, so restoreSetenvFile will delete it instead of stripping the block.
            properties.put(SETENV_FILE_DELETE_KEY, "true");
            originalLines = new LinkedList<>();
        }
        if (originalLines == null) {
            return false;
        }
        // Appends a marked block that puts the agent arguments ahead of the existing JAVA_OPTS.
        // Example on Unix with vmArgs "X": "# zendeno begin", JAVA_OPTS="X $JAVA_OPTS", "# zendeno
        // end".
        if (isWindows) {
            originalLines.add("rem " + BEGIN_MARKER);
            originalLines.add("set \"JAVA_OPTS=" + vmArgs + " %JAVA_OPTS%\"");
            originalLines.add("rem " + END_MARKER);
        } else {
            originalLines.add("# " + BEGIN_MARKER);
            originalLines.add("JAVA_OPTS=\"" + vmArgs + " $JAVA_OPTS\"");
            originalLines.add("# " + END_MARKER);
        }
        if (!writeLines(originalLines, setenvFile)) {
            return false;
        }

        return true;
    }
    
    /**
     * Backs up nbactions.xml, prepends the agent arguments to exec.args of its run action, writes
     * the file and then pauses two seconds before returning.
     */
    private boolean prepareMavenProject(Project project, Properties properties, String vmArgs) {
        File actionsFile = FileUtil.toFile(project.getProjectDirectory().getFileObject("nbactions.xml"));
        // The backup comes first, so the keys for restoring the untouched file are recorded before
        // anything is changed.
        if (backupConfig(actionsFile, properties) == null)
            return false;
        
        Document actionsDoc = readXml(actionsFile);
        if (actionsDoc == null)
            return false;
        if (!injectMavenExecArgs(actionsDoc, vmArgs))
            return false;
        if (!writeXml(actionsDoc, actionsFile))
            return false;
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean injectMavenExecArgs(Document doc, String vmArgs) {
        // Requires the path action(run) / properties / exec.args; a missing run action reports a
        // missing element, and the other two gaps show the exec-maven-plugin message.
        Element action = findRunAction(doc.getRootElement());
        if (action == null) {
            reportMissingElement("action");
            return false;
        }
        Element props = action.getChild("properties");
        if (props == null) {
            showMavenError();
            return false;
        }
        Element vmArgsPlaceholder = props.getChild("exec.args");
        if (vmArgsPlaceholder == null) {
            showMavenError();
            return false;
        }
        // Example: exec.args "-classpath %classpath Main" with vmArgs "X" becomes "X -classpath
        // %classpath Main".
        vmArgsPlaceholder.setText(vmArgs + " " + vmArgsPlaceholder.getText());
        return true;
    }

    private void showMavenError() {
        ZendeNoModule.error("Only Maven projects that use the exec-maven-plugin\n" +
                "can be profiled by the ZendeNo NetBeans plugin.");
    }

    /** Finds the action element whose actionName is "run". */
    private Element findRunAction(Element rootElement) {
        for (Element actionElement : (List<Element>) rootElement.getChildren("action")) {
            Element actionNameElement = actionElement.getChild("actionName");
            // The actionName text must equal "run" exactly, with no surrounding whitespace; the
            // first such action wins.
            if (actionNameElement != null && actionNameElement.getText().equals("run")) {
                return actionElement;
            }
        }
        return null;
    }

    private boolean prepareGlassfish(Properties properties, String vmArgs) {
        // The home comes from zendeno.glassfishHome, falling back to the bundled server. When
        // neither exists this returns false without a message of its own.
        String glassfishHome = properties.getProperty("zendeno.glassfishHome");
        if (glassfishHome == null) {
            glassfishHome = ZendeNoModule.getBundledGlassfishHome();
        }
        if (glassfishHome == null)
            return false;
        
        File glassfishHomeDir = new File(glassfishHome);
        if (!glassfishHomeDir.exists()) {
            ZendeNoModule.error("The GlassFish Server directory \"" + glassfishHomeDir + "\" does not exist.");
            return false;            
        }
        if (!glassfishHomeDir.canWrite()) {
            ZendeNoModule.error("Cannot write to the GlassFish Server directory \"" + glassfishHomeDir + "\"");
            return false;
        }
        if (!prepareGlassfishDomain(glassfishHomeDir, vmArgs, properties))
            return false;
        return true;
    }

    private boolean prepareGlassfishDomain(File glassfishHomeDir, String vmArgs, Properties properties) {
        File domainDir;
        // With no overrides the file edited is <home>/domains/domain1/config/domain.xml;
        // zendeno.glassfishDomainDir and zendeno.glassfishDomain replace the directory and domain
        // name.
        if (properties.getProperty("zendeno.glassfishDomainDir") != null) {
            domainDir = new File(properties.getProperty("zendeno.glassfishDomainDir"));
        } else {
            domainDir = new File(glassfishHomeDir, "domains");
        }
        
        String domain = properties.getProperty("zendeno.glassfishDomain");
        if (domain == null) {
            domain = "domain1";
        }
        File config = new File(domainDir, domain + "/config");
        File domainXmlFile = new File(config, "domain.xml");
        // Backed up before parsing, so a later failure still leaves restore information that
        // copies the unchanged original back.
        if (backupConfig(domainXmlFile, properties) == null)
            return false;
        Document domainXmlReader = readXml(domainXmlFile);
        if (domainXmlReader == null)
            return false;
        if (!injectGlassfishJvmOptions(domainXmlReader, vmArgs))
            return false;
        if (!writeXml(domainXmlReader, domainXmlFile))
            return false;
        
        return true;
    }

    /**
     * Copies the file to a new temporary zendeno_backup*.xml file and records the restore flag,
     * backup path and original path. A second call on the same Properties would overwrite those
     * keys, and each project kind calls it once at most.
     */
    private File backupConfig(File configFile, Properties properties) {
        try {
            File backup = File.createTempFile("zendeno_backup", ".xml");
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            properties.put(RESTORE_GLASSFISH_KEY, "true");
            properties.put(GLASSFISH_CONFIG_BACKUP_KEY, backup.getPath());
            properties.put(GLASSFISH_CONFIG_FILE_KEY, configFile.getPath());
            return backup;
        } catch (IOException ex) {
            ZendeNoModule.error("Cannot create backup for \"" + configFile.getPath() + "\"");
            return null;
        }
    }

    private boolean injectGlassfishJvmOptions(Document doc, String vmArgs) {
        // Only the first configs/config/java-config element is edited; a missing level is reported
        // by name and nothing is changed.
        Element configFile = doc.getRootElement();
        Element configs = configFile.getChild("configs");
        if (configs == null) {
            reportMissingElement("configs");
            return false;            
        }
        Element config = configs.getChild("config");
        if (config == null) {
            reportMissingElement("config");
            return false;
        }
        Element javaConfig = config.getChild("java-config");
        if (javaConfig == null) {
            reportMissingElement("java-config");
            return false;
        }
        
        // delete any old definition
        javaConfig.removeChild("profiler");
        
        List<String> optionStrings = new ArrayList<>();
        // Fills optionStrings from the VM argument string, and each entry becomes its own
        // jvm-options element appended to java-config.
        ProfilingUtils.addToList(optionStrings, vmArgs);
        for (String optionString : optionStrings) {
            Element newOption = new Element("jvm-options");
            newOption.setText(optionString);
            javaConfig.addContent(newOption);
        }
        
        return true;
    }

    private void reportMissingElement(String name) {
        ZendeNoModule.error("Unexpected XML format. Did not find element \"" + name + "\"");
    }
    
    /**
     * Without nbactions.xml the targets are run directly on the build file with the edited build
     * Properties, and the Ant task is returned. Otherwise the project's run action is invoked, and
     * null is returned.
     */
    private ExecutorTask invokeRunAction(Properties buildProperties, Project project, String[] targetNames, String buildFileName) {
        if (project.getProjectDirectory().getFileObject("nbactions.xml") == null) {
            // no nbactions.xml: run the targets of the Ant build file directly
            FileObject buildFileObject = project.getProjectDirectory().getFileObject(buildFileName);
            try {
                return ActionUtils.runTarget(buildFileObject, targetNames, buildProperties);
            } catch (IOException ex) {
                // A failure to start Ant is shown through the IDE error manager and gives a null
                // task.
                ErrorManager.getDefault().notify(ex);
                return null;
            }
        }
        // Maven or other project.
        runAntTarget(project);
        return null;
    }
    
    private static void runAntTarget(Project project) {
        Lookup actionContext = project.getLookup();
        // Invokes the run command on the first ActionProvider in the project lookup that both
        // supports and enables it; if none does, only a "not found" notice is shown.
        for (ActionProvider actionProvider: actionContext.lookupAll(ActionProvider.class)) {
            String action = ActionProvider.COMMAND_RUN;
                if (Arrays.asList(actionProvider.getSupportedActions()).contains(action) &&
                        actionProvider.isActionEnabled(action, actionContext)) {
                    actionProvider.invokeAction(action, actionContext);
                    return;
                }
            }
        ZendeNoModule.notify("not found");
    }

    private AgentConfig createAgentConfig()
    {
        // One port is allocated per launch and used both inside the VM arguments built for the
        // default Java platform and in the remote command.
        int port = PortAllocator.allocatePort();
        return new AgentConfig(port, ProfilingUtils.execCommand(getPlatformPath(), port));
    }
    
    private String getPlatformPath() {
        Collection<? extends FileObject> installFolders =
                JavaPlatform.getDefault().getInstallFolders();
        // Uses the first install folder of the default Java platform. Outside Windows a missing
        // leading slash is added, so "usr/lib/jvm/jdk" becomes "/usr/lib/jvm/jdk".
        String platformPath = installFolders.iterator().next().getPath();
        if (!SystemInfo.isWindows()) {
            // outside of Windows, the path must start with a "/"
            if (!platformPath.startsWith("/")) {
                platformPath = "/" + platformPath;
            }
        }
        return platformPath;
    }
    
    public void bringToFront() {
        // The activation helper runs only while the profiler connection is down; the main window
        // is raised in every case.
        if (!integration.isConnected()) {
            ActivationHelper.instance.activate();
        }
        WindowManager.getDefault().getMainWindow().toFront();
    }
    
    /**
     * Pairs the allocated port with the VM arguments derived from it, so later steps cannot use
     * mismatched values.
     */
    private static class AgentConfig
    {
        private int port;
        private String vmArgs;

        private AgentConfig(int port, String vmArgs)
        {
            this.port = port;
            this.vmArgs = vmArgs;
        }

        public int getPort() {
            return port;
        }

        public String getVmArgs() {
            return vmArgs;
        }
    }

    public List<String> readLines(File file) {
        // Returns all lines as a mutable list, which removeZendeNoBlock and prepareTomcat then
        // change in place; on an I/O error it reports the file and returns null.
        try (Stream<String> stream = Files.lines(file.toPath())) {
            return stream.collect(Collectors.toList());
        } catch (IOException e) {
            reportError("An error occurred while reading\n" + file, null);
        }
        return null;
    }

    public boolean writeLines(List<String> newContent, File file) {
        try {
            // Files.write creates the file if needed and truncates existing content, which
            // prepareTomcat relies on for a new setenv script.
            Files.write(file.toPath(), newContent);
        } catch (IOException e) {
            reportError("An error occurred while writing\n" + file, null);
            return false;
        }
        return true;
    }
}
