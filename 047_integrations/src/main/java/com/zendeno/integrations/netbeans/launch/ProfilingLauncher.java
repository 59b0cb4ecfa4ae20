/*
 * Sets up and starts profiling runs from NetBeans. It edits a project or server configuration so
 * the launched JVM loads the profiling agent, sends the external ZendeNo executable a command
 * through the bridge built in the constructor, and then runs the project's Ant targets or its
 * "run" action. Each configure step records in the caller's Properties what it changed (a setenv
 * script, or a backup of an XML file). A cleanup handler registered on the bridge later reads
 * those entries to undo the changes. Sessions are stored by id so the bridge can reach them
 * through findSession, and runProfiling, attachLocal and loadSnapshot each verify the executable
 * before sending anything.
 */
package com.zendeno.integrations.netbeans.launch;

import com.zendeno.integrations.commands.AttachProfilingCommand;
import com.zendeno.integrations.commands.LoadSnapshotCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;
import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.actions.ActionUtil;
import com.zendeno.integrations.netbeans.bridge.ProfilerBridge;
import com.zendeno.integrations.netbeans.bridge.ProfilerConnection;
import com.zendeno.integrations.netbeans.profiling.ExecutableLocator;
import com.zendeno.integrations.netbeans.tasks.SessionTask;
import com.zendeno.integrations.serialization.IdeSession;
import com.zendeno.integrations.settings.ActivationSettings;
import com.zendeno.integrations.settings.JvmArgsBuilder;
import com.zendeno.integrations.settings.ProfilerIntegration;
import com.zendeno.integrations.util.MacAppActivator;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import kotlin.Unit;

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

public class ProfilingLauncher implements ProfilerIntegration, ProfilerConnection {
    /**
     * Keys written into the caller's Properties during setup and read back by restoreConfigs, so
     * the cleanup handler knows which files to undo. The setenv key holds the script path; the
     * delete key is present only when the script did not exist before and must be removed rather
     * than edited.
     */
    public static final String SETENV_FILE_PROPERTY = "zendeno.setenvFile";
    public static final String SETENV_FILE_DELETE_PROPERTY = "zendeno.setenvFileDelete";
    /**
     * Despite the GlassFish names, these three keys are filled by backupFile for both GlassFish
     * domain.xml and Maven nbactions.xml, so restoreGlassfishConfig restores whichever file was
     * backed up.
     */
    public static final String RESTORE_GLASSFISH_CONFIG_PROPERTY = "zendeno.restoreGlassfishConfig";
    public static final String GLASSFISH_CONFIG_FILE_PROPERTY = "zendeno.glassfishConfigFile";
    public static final String GLASSFISH_CONFIG_BACKUP_FILE_PROPERTY = "zendeno.glassfishConfigBackupFile";

    /**
     * Markers written, after a "# " or "rem " prefix, around the lines configureTomcat appends;
     * stripZendeNoBlock removes everything from the begin marker to the end marker.
     */
    public static final String BEGIN_MARKER = "zendeno begin";
    public static final String END_MARKER = "zendeno end";

    /**
     * Bridge to the external executable; it receives the executable path in checkExecutable and
     * carries every command and cleanup handler.
     */
    private IdeSession commandRunner;
    /**
     * Profiling sessions keyed by their generated session id; the same id is set on each outgoing
     * command so a session can be looked up later.
     */
    private Map<String, SessionTask> sessions = new HashMap<String, SessionTask>();

    public ProfilingLauncher() {
        commandRunner = ProfilerBridge.createBridge(this);
    }

    public SessionTask getSession(String id) {
        return sessions.get(id);
    }

    @Override
    public SessionTask findSession(String id) {
        return getSession(id);
    }

    @Override
    public void reportError(String message, Throwable t) {
        showError(message, t);
    }

    @Override
    public void activate() {
        bringIdeToFront();
    }

    @Override
    public void showError(final String message, final Throwable t) {
        bringIdeToFront();
        ZendeNoModule.error(message + (t == null ? "" : ":\n" + t.getMessage()));
    }

    /**
     * Each entry point calls this before sending a command, because the path must be passed to the
     * bridge first. The exception only carries the path into the message: showError appends ":\n"
     * plus the exception message, so a missing file at some path P shows P after the text, and a
     * null path shows "null".
     */
    private boolean checkExecutable() {
        final String executablePath = ExecutableLocator.getInstance().getExecutable();
        if (executablePath == null || executablePath.length() == 0 || !new File(executablePath).exists()) {
            showError("The ZendeNo executable could not be found.\nPlease repeat the IDE integration in the ZendeNo GUI.", new NullPointerException(executablePath));
            return false;
        }
        commandRunner.setExecutablePath(executablePath);
        return true;
    }

    /**
     * Order matters: configuration is prepared before the cleanup handler is registered, so a
     * failed setup registers no handler. The session is stored before the remote command is sent,
     * and the target starts only after a one-second pause, on the AWT event thread. Returning
     * early from prepareProjectTarget leaves no session registered.
     */
    public void runProfiling(final DataObject dataObject, final String assumedLaunchId, final Properties originalProperties,
                             final Project project, final Properties targetProperties, final String[] targets) {
        ZendeNoModule.runWithProgress(() -> {
            if (!checkExecutable()) {
                return;
            }
            final SessionInfo sessionInfo = createSessionInfo();
            final String targetFile = prepareProjectTarget(dataObject, originalProperties, project, targetProperties, sessionInfo.getAgentPath());
            if (targetFile == null) {
                return;
            }
            // Restores from originalProperties, the same object prepareProjectTarget filled with
            // restore keys; the lambda returns Unit.INSTANCE because the handler type comes from
            // Kotlin.
            commandRunner.addCleanupHandler(() -> { restoreConfigs(originalProperties); return Unit.INSTANCE; });
            final SessionTask profilingSession = new SessionTask();
            sessions.put(profilingSession.getSessionId(), profilingSession);
            if (startRemoteProfiling(assumedLaunchId, sessionInfo, profilingSession) == null) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The ExecutorTask from runTarget is kept on the session; runTarget returns null when
            // the project is started through its run action instead of Ant.
            EventQueue.invokeLater(() -> profilingSession.setTask(runTarget(originalProperties, project, targets, targetFile)));
        });
    }

    /**
     * Registers a new session and asks the executable to attach to the given launch id; unlike
     * runProfiling, nothing is configured or started in the IDE.
     */
    public void attachLocal(final String launchId) {
        ZendeNoModule.runWithProgress(() -> {
            if (!checkExecutable()) {
                return;
            }
            final SessionTask profilingSession = new SessionTask();
            sessions.put(profilingSession.getSessionId(), profilingSession);

            final AttachProfilingCommand command = new AttachProfilingCommand(
                    ExecutableLocator.getInstance().isOpenNewWindow(), "NetBeans local attach", null, null, launchId);
            command.setSessionId(profilingSession.getSessionId());
            commandRunner.sendCommand(command);
        });
    }

    /**
     * Both restores run on every cleanup; each does nothing unless its keys are present in the
     * properties.
     */
    private void restoreConfigs(Properties properties) {
        restoreSetenvFile(properties);
        restoreGlassfishConfig(properties);
    }

    /**
     * A script created for this run is deleted outright; a pre-existing one is rewritten without
     * the marked block, leaving the user's own lines. If reading fails (readLines returns null)
     * the file is left untouched.
     */
    private void restoreSetenvFile(Properties properties) {
        final String setenvFileName = properties.getProperty(SETENV_FILE_PROPERTY);
        if (setenvFileName != null) {
            final File setenvFile = new File(setenvFileName);
            if (properties.getProperty(SETENV_FILE_DELETE_PROPERTY) != null) {
                setenvFile.delete();
            } else {
                final LinkedList<String> lines = ActivationSettings.readLines(setenvFile, this);
                if (lines != null) {
                    stripZendeNoBlock(lines);
                    ActivationSettings.writeLines(lines, setenvFile, this);
                }
            }
        }
    }

    /**
     * Copies the backup over the live config and then deletes the backup. Nothing happens unless
     * both files still exist, and a failed copy keeps the backup file.
     */
    private void restoreGlassfishConfig(Properties properties) {
        if (properties.getProperty(ProfilingLauncher.RESTORE_GLASSFISH_CONFIG_PROPERTY) != null) {
            File fBackup = new File(properties.getProperty(ProfilingLauncher.GLASSFISH_CONFIG_BACKUP_FILE_PROPERTY));
            File fConfig = new File(properties.getProperty(ProfilingLauncher.GLASSFISH_CONFIG_FILE_PROPERTY));
            if (fConfig.exists() && fBackup.exists()) {
                try {
                    ActivationSettings.copyFile(fBackup, fConfig);
                    fBackup.delete();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Marker must appear after position 0, which holds for the prefixed lines configureTomcat
     * writes. The begin line switches removal on before it is checked, and the end line is removed
     * before removal switches off, so both markers go. Example: lines A, "# zendeno begin", X, "#
     * zendeno end", B leave A, B.
     */
    private void stripZendeNoBlock(LinkedList<String> result) {
        boolean removing = false;
        for (ListIterator<String> iter = result.listIterator(); iter.hasNext();) {
            String line = iter.next();
            if (line.indexOf(BEGIN_MARKER) > 0)
                removing = true;
            if (removing)
                iter.remove();
            if (line.indexOf(END_MARKER) > 0)
                removing = false;
        }
    }

    /**
     * Chooses how to inject the agent and returns the Ant file to run, or null after an error has
     * been shown. A selected source file edits run.jvmargs; with no file, the properties choose
     * Maven, freeform or server setup. Only the freeform case changes the default "build.xml" to
     * "nbproject/ide-targets.xml".
     */
    private String prepareProjectTarget(final DataObject dataObject, final Properties originalProperties,
                                        final Project project, final Properties targetProperties,
                                        String agentPath) {
        String xmlFileName = "build.xml";
        if (dataObject == null) {
            if (originalProperties.getProperty("zendeno.mavenProject") != null) {
                if (!configureMavenProject(project, originalProperties, agentPath))
                    return null;
            } else if (originalProperties.getProperty("zendeno.freeformProject") != null) {
                if (!configureFreeformProject(originalProperties, project, agentPath))
                    return null;
                xmlFileName = "nbproject/ide-targets.xml";
            } else {
                final String integrationPage = originalProperties.getProperty("zendeno.serverType");
                // Only "tomcat" and "glassfish" are handled; any other value reports an internal
                // error and aborts the run.
                switch (integrationPage) {
                    case "tomcat":
                        if (!configureTomcat(originalProperties, agentPath))
                            return null;
                        break;
                    case "glassfish":
                        if (!configureGlassfish(originalProperties, agentPath))
                            return null;
                        break;
                    default:
                        ZendeNoModule.error("Internal error. Unknown server type \"" + integrationPage + "\".");
                        return null;
                }
            }
        } else if (!configureJavaFile(dataObject, targetProperties, originalProperties, agentPath))
            return null;
        return xmlFileName;
    }

    /**
     * The assumed launch id is passed for two constructor arguments and the port comes from the
     * same SessionInfo as the agent path, so the executable listens where the agent will connect.
     * Returns the agent path, which the caller only tests against null.
     */
    private String startRemoteProfiling(String assumedLaunchId, SessionInfo sessionInfo, SessionTask profilingSession) {
        final RemoteProfilingCommand command = new RemoteProfilingCommand(ExecutableLocator.getInstance().isOpenNewWindow(),
                assumedLaunchId, null, null, assumedLaunchId, null, sessionInfo.getPort());
        command.setSessionId(profilingSession.getSessionId());
        commandRunner.sendCommand(command);
        return sessionInfo.getAgentPath();
    }

    /**
     * Opens a snapshot file in the executable; no session is created, because nothing is launched
     * from the IDE.
     */
    public void loadSnapshot(final File file) {
        ZendeNoModule.runWithProgress(() -> {
            if (!checkExecutable()) {
                return;
            }
            commandRunner.sendCommand(new LoadSnapshotCommand(file, ExecutableLocator.getInstance().isOpenNewWindow()));
        });
    }

    /**
     * Validates the selected file, then stores the agent options ahead of the existing run.jvmargs
     * in the properties later passed to Ant. Example: "-Xmx512m" becomes agentPath + " -Xmx512m";
     * an empty value yields just agentPath, with no trailing space.
     */
    private boolean configureJavaFile(DataObject dataObject, Properties antScriptProperties,
                                      Properties properties, String agentPath) {
        if (!JavaSourceChecker.isJavaSource(dataObject.getPrimaryFile())) {
            ZendeNoModule.error("The selected node does not seem to be a valid Java source file.");
            return false;
        }
        if (!JavaSourceChecker.isRunnable(dataObject)) {
            ZendeNoModule.notify("The selected class is not runnable.");
            return false;
        }

        String jvmArgs = antScriptProperties.getProperty("run.jvmargs", "");
        if (jvmArgs.length() > 0)
            jvmArgs = " " + jvmArgs;
        properties.setProperty("run.jvmargs", agentPath + jvmArgs);
        return true;
    }

    /**
     * Replaces any earlier profile-zendeno target with a copy of the debug-nb target, in which
     * debugger options are swapped for the agent options. Fails if the debug target is absent or
     * the file cannot be read or written.
     */
    private boolean configureFreeformProject(Properties originalProperties, Project project, String agentPath) {
        final File ideTargetsFile = new File(project.getProjectDirectory().getFileObject("nbproject/ide-targets.xml").getPath());
        final Document doc = readXml(ideTargetsFile);
        if (doc == null)
            return false;

        // Removing an earlier copy first keeps repeated runs from stacking several profile-zendeno
        // targets in the file.
        final Element profile2 = findTargetElement(doc, "profile-zendeno");
        if (profile2 != null)
            profile2.detach();

        final Element debug = findTargetElement(doc, "debug-nb");
        if (debug == null) {
            ActionUtil.debugErrorMessage();
            return false;
        }

        // The clone is detached, so it can be renamed and edited without touching debug-nb. It is
        // then appended to the same parent, leaving the debug target intact.
        final Element profile = debug.clone();
        profile.setAttribute("name", "profile-zendeno");
        // The cloned target refers to ${zendeno.vmArgs}, so the agent path is passed as that Ant
        // property.
        originalProperties.setProperty("zendeno.vmArgs", agentPath);
        rewriteJvmArgs(profile);

        final Element parentElement = debug.getParentElement();
        parentElement.addContent(profile);

        if (!writeXml(doc, ideTargetsFile))
            return false;
        return true;
    }

    /**
     * Searches only direct "target" children of the root and returns the first whose name
     * attribute matches exactly, or null.
     */
    private Element findTargetElement(Document doc, String name) {
        for (Element element : (List<Element>) doc.getRootElement().getChildren("target")) {
            if (name.equals(element.getAttributeValue("name")))
                return element;
        }
        return null;
    }

    /**
     * Walks every descendant element of the copied target. A jvmarg "-Xdebug" becomes
     * line="${zendeno.vmArgs}", which Ant splits into separate arguments. The -Xnoagent,
     * -Djava.compiler=none and -Xrunjdwp: entries are removed through the iterator, which is how
     * removal is allowed mid-walk. A jvmarg without a value attribute is skipped.
     */
    private void rewriteJvmArgs(Element element) {
        final Iterator filteringIterator = element.getDescendants(new ElementFilter());
        while (filteringIterator.hasNext()) {
            final Element subElement = (Element) filteringIterator.next();
            if (subElement.getName().equals("jvmarg")) {
                final String attributeValue = subElement.getAttributeValue("value");
                if (attributeValue == null)
                    continue;

                if (attributeValue.equals("-Xdebug")) {
                    subElement.removeAttribute("value");
                    subElement.setAttribute("line", "${zendeno.vmArgs}");
                } else
                    if (attributeValue.equals("-Xnoagent") || attributeValue.equals("-Djava.compiler=none")
                            || attributeValue.startsWith("-Xrunjdwp:")) {
                        filteringIterator.remove();
                    }
            }
        }
    }

    /**
     * Parses without validation, so no DTD check is made. Any failure closes the stream, shows an
     * error with the path, and returns null, which callers treat as a failed setup.
     */
    protected Document readXml(File xmlFile) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(xmlFile);
            final BufferedInputStream in = new BufferedInputStream(inputStream);
            SAXBuilder builder = new SAXBuilder();
            builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
            Document doc = builder.build(in);
            inputStream.close();
            return doc;
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exIgnore) {
                }
            }
            ZendeNoModule.error("Error while reading " + xmlFile.getPath());
            return null;
        }
    }

    /**
     * Rewrites the whole file in pretty format, so the original whitespace is not kept. Returns
     * false after telling the user to make the file writable.
     */
    protected boolean writeXml(Document doc, File xmlFile) {
        final Format format = Format.getPrettyFormat();
        final XMLOutputter xmlOutputter = new XMLOutputter(format);
        try (FileOutputStream outputStream = new FileOutputStream(xmlFile)) {
            xmlOutputter.output(doc, outputStream);
            return true;
        } catch (IOException ex) {
            ZendeNoModule.error("Error writing " + xmlFile.getPath() + "\n\nPlease make that file writable.");
            return false;
        }
    }

    /**
     * Uses zendeno.tomcatHome/bin when set, otherwise the module's Tomcat bin dir, creating it if
     * needed. The block appended to setenv.bat or setenv.sh prepends the agent to JAVA_OPTS. The
     * script path is recorded before reading, and a missing script sets the delete flag, so
     * cleanup either deletes the file or strips the block.
     */
    private boolean configureTomcat(final Properties originalProperties, final String agentPath) {
        final String tomcatHome = originalProperties.getProperty("zendeno.tomcatHome");
        File setenvShFile;
        if (tomcatHome == null)
            setenvShFile = ZendeNoModule.getTomcatBinDir();
        else
            setenvShFile = new File(tomcatHome, "bin");
        if (setenvShFile == null) {
            ZendeNoModule.error("No Tomcat found.");
            return false;
        }
        if (!setenvShFile.exists() && !setenvShFile.mkdirs()) {
            ZendeNoModule.error("The Tomcat base directory \"" + tomcatHome + "\" cannot be created.");
            return false;
        } else if (!setenvShFile.canWrite()) {
            ZendeNoModule.error("Cannot write to the Tomcat bin directory \"" + tomcatHome + "\"");
            return false;
        }

        final boolean windowsStartScript = ActivationSettings.isWindows();
        final String startupScriptName = "setenv." + (windowsStartScript ? "bat" : "sh");
        final File startupScriptFile = new File(setenvShFile, startupScriptName);
        originalProperties.put(SETENV_FILE_PROPERTY, startupScriptFile.getPath());
        final List<String> lines;
        if (startupScriptFile.exists()) {
            lines = ActivationSettings.readLines(startupScriptFile, this);
        } else {
            originalProperties.put(SETENV_FILE_DELETE_PROPERTY, "true");
            lines = new LinkedList<String>();
        }
        if (lines == null)
            return false;

        if (windowsStartScript) {
            lines.add("rem zendeno begin");
            lines.add("set \"JAVA_OPTS=" + agentPath + " %JAVA_OPTS%\"");
            lines.add("rem zendeno end");
        } else {
            lines.add("# zendeno begin");
            lines.add("JAVA_OPTS=\"" + agentPath + " $JAVA_OPTS\"");
            lines.add("# zendeno end");
        }
        if (!ActivationSettings.writeLines(lines, startupScriptFile, this))
            return false;
        return true;
    }

    /**
     * Backs up nbactions.xml before editing it, so the restore keys exist before any change is
     * written. It then prefixes the agent to the run action's exec.args and pauses two seconds
     * before reporting success.
     */
    private boolean configureMavenProject(Project project, Properties originalProperties, String agentPath) {
        final File nbActionsFile = FileUtil.toFile(project.getProjectDirectory().getFileObject("nbactions.xml"));
        final File lBackupFile = backupFile(nbActionsFile, originalProperties);
        if (lBackupFile == null)
            return false;

        final Document doc = readXml(nbActionsFile);
        if (doc == null)
            return false;

        if (!setMavenExecArgs(doc, agentPath))
            return false;

        if (!writeXml(doc, nbActionsFile))
            return false;

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Requires the path action "run" > properties > exec.args; any missing link shows an error and
     * changes nothing. The agent path and a space are put in front of the existing text, e.g.
     * "-classpath %classpath Main" becomes agentPath + " -classpath %classpath Main".
     */
    private boolean setMavenExecArgs(Document doc, String agentPath) {
        final Element runAction = findRunAction(doc.getRootElement());
        if (runAction == null) {
            reportMissingElement("action");
            return false;
        }

        final Element properties = runAction.getChild("properties");
        if (properties == null) {
            showMavenError();
            return false;
        }

        final Element execArgs = properties.getChild("exec.args");
        if (execArgs == null) {
            showMavenError();
            return false;
        }

        String execArgsValue = execArgs.getText();
        execArgsValue = agentPath + " " + execArgsValue;
        execArgs.setText(execArgsValue);
        return true;
    }

    private void showMavenError() {
        ZendeNoModule.error("Only Maven projects that use the exec-maven-plugin\ncan be profiled by the ZendeNo NetBeans plugin.");
    }

    /**
     * Returns the first direct "action" child whose actionName text is exactly "run"; text is
     * compared without trimming.
     */
    private Element findRunAction(Element doc) {
        for (Element action : (List<Element>) doc.getChildren("action")) {
            final Element actionNameElement = action.getChild("actionName");
            if (actionNameElement != null) {
                if (actionNameElement.getText().equals("run"))
                    return action;
            }
        }
        return null;
    }

    /**
     * The home comes from zendeno.glassfishHome or the bundled GlassFish. A null home returns
     * false without a message here; a missing or read-only directory reports an error.
     */
    private boolean configureGlassfish(Properties originalProperties, String agentPath) {
        final String glassfishPath = originalProperties.getProperty("zendeno.glassfishHome");
        String glassfishHome = glassfishPath;
        if (glassfishHome == null)
            glassfishHome = ZendeNoModule.getBundledGlassfishHome();
        if (glassfishHome == null)
            return false;

        final File glassfishDir = new File(glassfishHome);
        if (!glassfishDir.exists()) {
            ZendeNoModule.error("The GlassFish Server directory \"" + glassfishDir + "\" does not exist.");
            return false;
        }

        if (!glassfishDir.canWrite()) {
            ZendeNoModule.error("Cannot write to the GlassFish Server directory \"" + glassfishDir + "\"");
            return false;
        }

        if (configureGlassfishDomain(glassfishDir, agentPath, originalProperties))
            return true;
        return false;
    }

    /**
     * The domain defaults to "domain1" under glassfishHome/domains unless
     * zendeno.glassfishDomainDir or zendeno.glassfishDomain override it. The file edited is
     * <domainsDir>/<domain>/config/domain.xml, backed up before it is read.
     */
    private boolean configureGlassfishDomain(File glassfishDir, String agentPath, Properties originalProperties) {
        final File domainsDir;

        final String glassfishDomainDir = originalProperties.getProperty("zendeno.glassfishDomainDir");
        if (glassfishDomainDir != null)
            domainsDir = new File(originalProperties.getProperty("zendeno.glassfishDomainDir"));
        else
            domainsDir = new File(glassfishDir, "domains");

        final String domainName = originalProperties.getProperty("zendeno.glassfishDomain");
        String lDomainName = domainName;
        if (lDomainName == null)
            lDomainName = "domain1";

        final File configDir = new File(domainsDir, lDomainName + "/config");
        final File domainFile = new File(configDir, "domain.xml");

        final File backupFile = backupFile(domainFile, originalProperties);
        if (backupFile == null)
            return false;

        final Document doc = readXml(domainFile);
        if (doc == null)
            return false;

        if (!addGlassfishJvmOptions(doc, agentPath))
            return false;

        if (!writeXml(doc, domainFile))
            return false;

        return true;
    }

    /**
     * Copies the config to a new temp file and records the restore keys. Returns null after an
     * error if the copy fails, and callers then stop before editing. The keys are set only after a
     * successful copy.
     */
    private File backupFile(File configFile, Properties originalProperties) {
        try {
            File backupFile = File.createTempFile("zendeno_backup", ".xml");
            ActivationSettings.copyFile(configFile, backupFile);
            originalProperties.put(RESTORE_GLASSFISH_CONFIG_PROPERTY, "true");
            originalProperties.put(GLASSFISH_CONFIG_BACKUP_FILE_PROPERTY, backupFile.getPath());
            originalProperties.put(GLASSFISH_CONFIG_FILE_PROPERTY, configFile.getPath());
            return backupFile;
        } catch (IOException ex) {
            ZendeNoModule.error("Cannot create backup for \"" + configFile.getPath() + "\"");
            return null;
        }
    }

    /**
     * Follows configs > config > java-config, using the first child at each level. JDOM's
     * removeChild drops the first "profiler" child only. Each option line that ActivationSettings
     * derives from the agent path is then appended as its own jvm-options element.
     */
    private boolean addGlassfishJvmOptions(Document doc, String agentPath) {
        final Element configsElement = doc.getRootElement().getChild("configs");
        if (configsElement == null) {
            reportMissingElement("configs");
            return false;
        }

        final Element configElement = configsElement.getChild("config");
        if (configElement == null) {
            reportMissingElement("config");
            return false;
        }

        final Element javaConfigElement = configElement.getChild("java-config");
        if (javaConfigElement == null) {
            reportMissingElement("java-config");
            return false;
        }

        javaConfigElement.removeChild("profiler");

        final List<String> lines = new ArrayList<String>();
        ActivationSettings.addJvmOptions(lines, agentPath);
        for (String line : lines) {
            final Element jvmOptionElement = new Element("jvm-options");
            jvmOptionElement.setText(line);
            javaConfigElement.addContent(jvmOptionElement);
        }
        return true;
    }

    private void reportMissingElement(String element) {
        ZendeNoModule.error("Unexpected XML format. Did not find element \"" + element + "\"");
    }

    /**
     * A project with nbactions.xml is started through its "run" action, which returns no task.
     * Otherwise the given targets run in xmlFileName, with the run properties (agent entries
     * included) passed to Ant; an IOException is reported and yields null.
     */
    private ExecutorTask runTarget(Properties originalProperties, Project project,
                              String[] targets, String xmlFileName) {
        if (project.getProjectDirectory().getFileObject("nbactions.xml") == null) {
            final FileObject target = project.getProjectDirectory()
                    .getFileObject(xmlFileName);
            try {
                return org.apache.tools.ant.module.api.support.ActionUtils.runTarget(target, targets, originalProperties);
            } catch (IOException ex) {
                ErrorManager.getDefault().notify(ex);
                return null;
            }
        } else {
            runProjectAction(project);
            return null;
        }
    }

    /**
     * Invokes "run" on the first provider in the project lookup that lists it and has it enabled;
     * if none qualifies, only a notification is shown.
     */
    private static void runProjectAction(Project project) {
        Lookup context = project.getLookup();
        for (ActionProvider ap : context.lookupAll(ActionProvider.class)) {
            String runActionName = "run";
            if (Arrays.asList(ap.getSupportedActions()).contains(runActionName)) {
                if (ap.isActionEnabled(runActionName, context)) {
                    ap.invokeAction(runActionName, context);
                    return;
                }
            }
        }
        // Fallback
        ZendeNoModule.notify("not found");
    }

    /**
     * Port and agent path come from one free port, so the agent and the remote command agree on
     * it.
     */
    public SessionInfo createSessionInfo() {
        final int port = IdeSession.getFreePort();
        return new SessionInfo(port, JvmArgsBuilder.buildAgentPath(getInstallFolderPath(), port));
    }

    /**
     * Uses the first install folder of the default Java platform. FileObject paths lack the
     * leading slash on Unix-like systems, so one is added there, e.g. "opt/jdk" becomes
     * "/opt/jdk"; Windows paths are left as they are.
     */
    private String getInstallFolderPath() {
        String path = JavaPlatform.getDefault().getInstallFolders().iterator().next().getPath();
        if (!ActivationSettings.isWindows() && !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Activates the application at the OS level through MacAppActivator, then raises the NetBeans
     * main window; showError calls this before every error message.
     */
    public void bringIdeToFront() {
        MacAppActivator.INSTANCE.activate();

        WindowManager.getDefault().getMainWindow().toFront();
    }

    /**
     * Immutable pair holding the chosen port and the agent path built for it, passed from
     * createSessionInfo to setup and to the remote command.
     */
    private static class SessionInfo {
        private int port;
        private String agentPath;

        private SessionInfo(int port, String agentPath) {
            this.port = port;
            this.agentPath = agentPath;
        }

        public int getPort() {
            return port;
        }

        public String getAgentPath() {
            return agentPath;
        }
    }
}
