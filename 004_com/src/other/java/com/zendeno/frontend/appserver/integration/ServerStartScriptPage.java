/*
 * Generates a start script for a server or executable chosen by type code. getType selects the
 * file to locate, the script name, the launch command, the JVM options variable and how options
 * are formatted. When the editor is left with an executable picked, accepts places the script in
 * the work directory and shows a summary. Moving from profiling options to the editor writes the
 * script and then builds a session through createSettings from the command line and the quoted
 * script path. writeStartScript joins the header, the options variable lines and buildCommand's
 * output, and buildCommand uses buildCommandLine for types that pass options on the command line.
 */
package com.zendeno.frontend.appserver.integration;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.util.ArgumentSplitter;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.wizards.XmlDocumentStore;
import com.zendeno.frontend.appserver.AppServerIntegration;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.appserver.wizard.FileLocatorPanel;
import com.zendeno.frontend.appserver.wizard.SummaryWizardPage;
import com.zendeno.platform.HostPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class ServerStartScriptPage extends AppServerIntegration {
    /**
     * Environment variables that the script can set with the profiling options;
     * getJvmOptionsVarName picks one of them per type, or none.
     */
    protected static final String javaOptsVarName = "JAVA_OPTS";
    protected static final String prOptsVarName = "PR_JVMOPTIONS";
    protected static final String install4jVmParamsVarName = "INSTALL4J_ADD_VM_PARAMS";
    protected static final String javaOptionsVarName = "JAVA_OPTIONS";

    private static final Icon serviceIcon = FrontendUtil.loadImage("install4j_16.png");

    protected FileLocatorPanel optionsChooser;
    protected File executableFile;
    protected File scriptFile;
    protected String commandLine;

    public ServerStartScriptPage(String name, String description, String directoryName) {
        super(name, description, directoryName);
    }

    public ServerStartScriptPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        // Only type 106 has its own icon; every other type uses the base icon.
        if (getType() == 106) {
            return serviceIcon;
        }
        return super.getIcon();
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);
        // The prompt is built as " in your <name> installation", and both the filter and the
        // expected file name come from getType.
        optionsChooser = new FileLocatorPanel(context, getBinPath(), getExecutableName(),
                " in your " + getName() + " installation");
        // accepts reads optionsChooser when the editor is left, so that step comes before
        // scriptEditor.
        steps = new WizardPage[]{
                remoteSettings, installPaths, filterStep(syncSettings), optionsChooser,
                filterStep(portSettings), scriptEditor, profilingOptions
        };
    }

    protected MultiFileFilter getBinPath() {
        MultiFileFilter fileFilter;
        // Types 106 and 107 get an extension filter described as executable files ("exe" on
        // Windows, "*" elsewhere); all other types filter by the name from getExecutableName.
        switch (getType()) {
            case 106:
            case 107:
                fileFilter = new MultiFileFilter(platform.isWindows() ? "exe" : "*",
                        FrontendMessages.getMessage("file.type.executable.files"));
                break;
            default:
                fileFilter = new MultiFileFilter(getExecutableName(), null, true);
        }
        return fileFilter;
    }

    @Override
    public boolean accepts(String origin, String target) {
        if (origin.equals(scriptEditor.getName()) && !target.equals(profilingOptions.getName())) {
            executableFile = optionsChooser.getSelectedFile();
            String suffix = platform.isWindows() ? ".bat" : ".sh";
            // Example: work dir /srv/app and script name start_x on Linux give
            // /srv/app/start_x.sh.
            scriptFile = new File(getWorkDir(), getScriptName() + suffix);
            // Default description "<name> on <host>", which is replaced by the created session's
            // name once the script is written.
            commandLine = getName() + " on " + getSessionHost();
            writeSummary();
        } else if (origin.equals(profilingOptions.getName()) && target.equals(scriptEditor.getName())) {
            // The script is written before the session is created, and commandLine then takes the
            // new session's name.
            writeStartScript();
            SessionConfig newSession = createSettings(commandLine, quotedScriptPath(), null);
            commandLine = newSession.getName();
            profilingOptions.setSession(newSession);
        }

        return super.accepts(origin, target);
    }

    protected File getWorkDir() {
        int type = getType();
        // These two types go up two levels, so /srv/home/conf/x.conf gives /srv/home; buildCommand
        // then looks for jars in that directory's lib folder.
        if (type == 67 || type == 83)
            return executableFile.getParentFile().getParentFile();
        return executableFile.getParentFile();
    }

    private String quotedScriptPath() {
        // The quotes keep a script path that contains spaces in one piece when it is passed to
        // createSettings.
        return '"' + scriptFile.getPath() + '"';
    }

    protected String getScriptName() {
        switch (getType()) {
            case 29:
            case 31:
            case 69:
            case 84:
            case 85:
            case 97:
                return "start_jetty_zendeno";
            case 61:
                return "start_tomcat_zendeno";
            case 26:
            case 67:
            case 83:
                return "start_resin_zendeno";
            case 106:
            case 107:
                // Only the part before the first dot is kept, so "app.x.exe" gives
                // "app_with_zendeno".
                return executableFile.getName().split("\\.")[0] + "_with_zendeno";
            default:
                // An unlisted type code throws here, as it does in getExecutableName and
                // buildCommand.
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
    }

    protected String getExecutableName() {
        String executable;
        switch (getType()) {
            case 29:
            case 31:
            case 84:
            case 85:
            case 97:
                executable = "start.jar";
                break;
            case 61:
                executable = "tomcat6.exe";
                break;
            case 26:
                executable = "httpd" + (platform.isWindows() ? ".exe" : ".sh");
                break;
            case 67:
                executable = "resin.conf";
                break;
            case 83:
                executable = "resin.xml";
                break;
            case 106:
            case 107:
                // For these types this phrase only fills the locator prompt; getBinPath does not
                // use it as a file name.
                executable = "the executable";
                break;
            case 69:
                // Type 69 expects a different file per host: a wrapper config file on Windows and
                // a shell script elsewhere.
                if (getPlatform().isWindows()) {
                    executable = "jetty-service.conf";
                } else {
                    executable = "jetty.sh";
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
        return executable;
    }

    protected void writeSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeSettings(doc);
        appendSpacedText(doc, FrontendMessages.getMessage("appserver.installation.directory.label"), 1);
        appendText(doc, executableFile.getParent(), SummaryWizardPage.BOLD_STYLE);
        // The summary shows the executable's directory in bold, a blank line, the script name
        // notice and then commandLine.
        ensureBlankLine(doc);
        appendHtml(doc, FrontendMessages.buildHtml("appserver.generate.start.script.handler.notice",
                "A start script named <b>{0,comment:file name}</b> will be created in the same directory.").
                format(scriptFile.getName()));
        appendNotice(doc, commandLine);
        scriptEditor.setDocument(doc);
    }

    protected void writeStartScript() {
        List<String> lines = new LinkedList<String>();
        // Lines are built back to front: the command first, then insertLines at index 0 for the
        // options variable, then the header at index 0, giving header, options, command.
        lines.add(buildCommand());
        String optionsVarName = getJvmOptionsVarName();
        insertLines(lines, 0, optionsVarName);

        List<String> headerLines = getGeneratedHeaderLines(); 
        lines.addAll(0, headerLines);

        saveScript(lines, scriptFile);
        makeExecutable(scriptFile);
    }

    protected String getJvmOptionsVarName() {
        String optionsVarName;
        switch (getType()) {
            case 61:
                optionsVarName = prOptsVarName;
                break;
            case 69:
                // A null name means no options variable, and for these cases buildCommand puts the
                // options on the command line instead (the wrapper properties for type 69, the
                // direct arguments for 106 and 107).
                if (platform == HostPlatform.WINDOWS) {
                    optionsVarName = null;
                } else {
                    optionsVarName = javaOptionsVarName;
                }
                break;
            case 106:
            case 107: {
                // On Windows or for a macOS app bundle, 106 and 107 take their options as -J
                // arguments; otherwise the options go through INSTALL4J_ADD_VM_PARAMS.
                if (platform == HostPlatform.WINDOWS || isExecutableDirectory()) {
                    optionsVarName = null;
                    break;
                }
                optionsVarName = install4jVmParamsVarName;
                break;
            }
            default:
                optionsVarName = javaOptsVarName;
        }
        return optionsVarName;
    }

    @Override
    protected String getSpacer() {
        int type = getType();
        // Type 61 uses ';' as the spacer instead of the base one.
        if (type == 61)
            return ";";
        return super.getSpacer();
    }

    @Override
    protected String buildCommandLine() {
        String commandLine = super.buildCommandLine();
        int type = getType();
        // Type 61 rejoins the split tokens with ';' and none after the last, so "-Xmx1g -Dx=1"
        // becomes "-Xmx1g;-Dx=1".
        if (type == 61) {
            List<String> tokens = new ArrayList<String>();
            ArgumentSplitter.split(tokens, commandLine);
            StringBuilder jvmOptionsBuffer = new StringBuilder();
            for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
                String option = it.next();
                jvmOptionsBuffer.append(option);
                if (it.hasNext())
                    jvmOptionsBuffer.append(";");
            }
            commandLine = jvmOptionsBuffer.toString();
        } else if (type == 26 || type == 106 && (isExecutableDirectory() || platform == HostPlatform.WINDOWS) ||
                type == 107) {
            List<String> tokens = new ArrayList<String>();
            ArgumentSplitter.split(tokens, commandLine);
            ListIterator<String> li = tokens.listIterator();
            while (li.hasNext()) {
                String token = li.next();
                li.set("-J" + token);
            }
            commandLine = ArgumentSplitter.join(tokens.toArray(new String[0]));
        }
        return commandLine; 
    }

    protected String buildCommand() {
        StringBuffer buffer = new StringBuffer();
        boolean isWindows = platform.isWindows();
        boolean isMacAppBundle = isExecutableDirectory();

        switch (getType()) {
            case 29:
            case 31:
            case 84:
            case 85:
            case 97:
                // Options reach java through JAVA_OPTS, written %JAVA_OPTS% on Windows and
                // $JAVA_OPTS elsewhere, followed by -jar and the full executable path.
                buffer.append("java ");
                if (isWindows) {
                    buffer.append("%");
                } else {
                    buffer.append("$");
                }
                buffer.append("JAVA_OPTS");
                if (isWindows) {
                    buffer.append("%");
                }
                buffer.append(" -jar ").append(executableFile);
                break;
            case 61:
                // Only the executable name is written; the options come from the PR_JVMOPTIONS
                // variable set earlier in the script.
                buffer.append("tomcat6.exe");
                break;
            case 26:
                if (!isWindows) {
                    buffer.append("./");
                }
                buffer.append("httpd");
                if (!isWindows) {
                    buffer.append(".sh");
                }
                buffer.append(" ").append(buildCommandLine());
                break;
            case 106:
            case 107: {
                // An app bundle is launched as "open -n <name> --args <options>", Windows runs
                // "<name> <options>", and other hosts run "./<name>" with the options taken from
                // the variable.
                if (isMacAppBundle) {
                    buffer.append("open -n ");
                } else if (!isWindows) {
                    buffer.append("./");
                }
                buffer.append(executableFile.getName());
                if (isWindows || isMacAppBundle) {
                    buffer.append(" ");
                    if (isMacAppBundle)
                        buffer.append("--args ");
                    buffer.append(buildCommandLine());
                }
                break;
            }
            case 67:
            case 83: {
                buffer.append("java ");
                if (isWindows) {
                    buffer.append("%");
                } else {
                    buffer.append("$");
                }
                buffer.append("JAVA_OPTS");
                if (isWindows) {
                    buffer.append("%");
                }
                File workDir = getWorkDir();
                // The home path is normalised to forward slashes with a leading and trailing
                // slash, so C:\srv\home becomes /C:/srv/home/.
                String resinHome = workDir.getPath().replace('\\', '/');

                if (!resinHome.startsWith("/")) {
                    resinHome = "/" + resinHome;
                }
                if (!resinHome.endsWith("/")) {
                    resinHome = resinHome + "/";
                }

                StringBuilder buf = new StringBuilder();
                // Every entry of the lib directory goes on the class path relative to the work
                // directory, the first after " -classpath " and the rest after the class path
                // separator; a missing lib directory gives null and no class path option.
                String[] libJars = new File(workDir, "lib").list();
                if (libJars != null) {
                    for (String libJar: libJars) {
                        if (buf.length() > 0) {
                            buf.append(platform.getClassPathSeparator());
                        } else {
                            buf.append(" -classpath ");
                        }
                        buf.append("lib").append(platform.getPathSeparator()).append(libJar);
                    }
                }
                buffer.append(" -Djava.util.logging.manager=com.caucho.log.LogManagerImpl");
                buffer.append(" -Djava.system.class.loader=com.caucho.loader.SystemClassLoader");
                buffer.append(" -Djava.awt.headless=true");
                buffer.append(" \"-Dresin.home=").append(resinHome).append("\"");
                buffer.append(" -Xmx256m");
                buffer.append(" -Xss1m");
                buffer.append(" -Dcom.sun.management.jmxremote");
                // The class path goes after the fixed JVM options and before the main class name.
                buffer.append(buf);
                buffer.append(" com.caucho.server.resin.Resin");
                break;
            }
            case 69: {
                // On Windows the wrapper executable gets the chosen config file plus the options
                // as numbered wrapper properties; elsewhere the shell script runs with the options
                // from JAVA_OPTIONS.
                if (isWindows) {
                    buffer.append("Jetty-Service.exe");
                    appendWrapperOptions(buffer, executableFile, null);
                } else {
                    buffer.append("./jetty.sh");
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
        return buffer.toString();
    }

    private boolean isExecutableDirectory() {
        // Only true on macOS when the chosen file is a directory; a null executableFile gives
        // false.
        return platform.isMacOs() &&
                executableFile != null && executableFile.isDirectory();
    }

    @Override
    protected boolean supportsLocalAttach() {
        // Only type 69 reports local attach support.
        switch (getType()) {
            case 69:
                return true;
        }

        return false;
    }

    protected void appendWrapperOptions(StringBuffer buffer, File executable, File relativeTo) {
        if (platform.isWindows())
            buffer.append(" -c");

        buffer.append(' ');
        // With relativeTo null only the executable's file name is written, which is how
        // buildCommand calls this method.
        if (relativeTo != null) {
            buffer.append(platform.toNativePath(FileUtils.getRelativeFile(executable,
                    relativeTo.getParentFile()).getPath()));
        } else {
            buffer.append(executable.getName());
        }
        buffer.append(" wrapper.disable_restarts=TRUE");
        // The highest wrapper.java.additional.N index already in the file is found first so that
        // new entries continue after it; existing entries 1 to 3 make the first token number 4,
        // and an unreadable file starts the numbering at 1.
        int wrapperIndex = 0;
        Matcher wrapperOptionMatcher = Pattern.compile(
                "\\s*wrapper\\.java\\.additional\\.(\\d+)=.*").matcher("");
        List<String> lines = XmlDocumentStore.readLines(executable, context);
        if (lines != null) {
            for (String line: lines) {
                wrapperOptionMatcher.reset(line);
                if (wrapperOptionMatcher.matches()) {
                    wrapperIndex = Math.max(wrapperIndex, Integer.parseInt(wrapperOptionMatcher.group(1)));
                }
            }
        }

        List<String> tokens = new ArrayList<String>();
        ArgumentSplitter.split(tokens, buildCommandLine());
        // Each option token becomes a double-quoted numbered property plus a matching
        // stripquotes=TRUE entry with the same number.
        for (String token: tokens) {
            wrapperIndex++;
            buffer.append(" wrapper.java.additional.").append(wrapperIndex).append("=\"")
                    .append(token).append("\"")
                    .append(" wrapper.java.additional.").append(wrapperIndex).append(".stripquotes=TRUE");
        }
    }
}
