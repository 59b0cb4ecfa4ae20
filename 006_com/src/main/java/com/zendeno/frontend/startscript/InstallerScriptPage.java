/*
 * Builds a wizard that has the user pick a server's executable or configuration file, then writes
 * a start script beside it that launches the server with the profiling options, choosing names,
 * commands and option variables by switching on getTypeId(). setWizard arranges the page sequence
 * around a FilteredFileLocatorPage whose filter and hint come from resolveBinDir and
 * executableName. accepts does the work at two transitions. When the source is the summary page
 * and the target is not the command step, it fixes installDir, scriptFile and scriptTitle and
 * shows the summary. When the command step moves to the summary page, it writes the script and
 * hands the command step a session whose launch command is the quoted script path, so the first
 * transition must have happened before the second.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.gui.ExtensionFileFilter;
import com.welneria.framework.gui.NamedFileFilter;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationFiles;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.FilteredFileLocatorPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultStyledDocument;

public class InstallerScriptPage extends IntegrationType {
    /**
     * Names of the environment variables that optionsVarName chooses between to carry the JVM
     * options in the generated script.
     */
    protected static final String javaOptsVar = "JAVA_OPTS";
    protected static final String jvmOptionsVar = "PR_JVMOPTIONS";
    protected static final String install4jVmParamsVar = "INSTALL4J_ADD_VM_PARAMS";
    protected static final String javaOptionsVar = "JAVA_OPTIONS";

    /**
     * Shown only for type id 106; every other id uses the superclass icon.
     */
    private static final Icon icon = FrontendUtil.loadImage("install4j_16.png");

    /**
     * File chooser page placed in subTypes; its selected file becomes installDir once the summary
     * page is left.
     */
    protected FilteredFileLocatorPage serverPathChooser;

    /**
     * The file picked on the chooser page (an executable or configuration file), not a directory;
     * its parent, or grandparent for ids 67 and 83, is used as the server home.
     */
    protected File installDir;
    /**
     * Script path derived in accepts as server home plus resolveAgentPath() plus ".bat" or ".sh".
     */
    protected File scriptFile;
    /**
     * Starts as "<name> on <host>" and is replaced by the name of the session that createSettings
     * returns after the script is written.
     */
    protected String scriptTitle;

    public InstallerScriptPage(String id, String host, String port) {
        super(id, host, port);
    }

    public InstallerScriptPage(String id) {
        super(id);
    }

    @Override
    public Icon getIcon() {
        // Id 107 shares the other type-specific branches with 106 but not this icon.
        if (getTypeId() == 106) {
            return icon;
        }
        return super.getIcon();
    }

    @Override
    public void setWizard(WizardContext wizardContext) {
        super.setWizard(wizardContext);
        // The chooser's filter and hint text depend on the type id and platform, so it is rebuilt
        // each time a wizard is attached and the page list is replaced with it.
        serverPathChooser = new FilteredFileLocatorPage(wizardContext, resolveBinDir(), executableName(),
                " in your " + getName() + " installation");
        // Array order is the page order of the wizard: the chooser comes after the config step and
        // before the port step.
        subTypes = new WizardPage[] {
                hostStep,
                installationStep,
                filterConfigStep(configStep),
                serverPathChooser,
                filterPortStep(portStep),
                documentStyles,
                commandStep
        };
    }

    protected FileFilter resolveBinDir() {
        FileFilter filter;
        switch (getTypeId()) {
            case 106:
            case 107:
                // On Windows only .exe files are offered; elsewhere "*" is passed as the extension
                // instead of a fixed one.
                String executableExt = platform.isWindows() ? "exe" : "*";
                filter = new ExtensionFileFilter(executableExt, "Executable files");
                break;
            default:
                // The remaining ids match exactly the file name from executableName, e.g.
                // "start.jar" for id 34.
                filter = new NamedFileFilter(executableName());
        }
        return filter;
    }

    @Override
    public boolean accepts(String sourceId, String targetId) {
        if (sourceId.equals(documentStyles.getName()) && !targetId.equals(commandStep.getName())) {
            // The selection is read here, so going back and picking another file changes the
            // script location on the next pass.
            installDir = serverPathChooser.getSelectedFile();
            String ext = platform.isWindows() ? ".bat" : ".sh";
            // Example: id 46 on Windows with C:\srv\bin\tomcat5.exe selected gives server home
            // C:\srv\bin and script C:\srv\bin\start_tomcat_zendeno.bat.
            scriptFile = new File(getServerHome(), resolveAgentPath() + ext);
            scriptTitle = getName() + " on " + getHostForConfig();
            showSummary();
        } else if (sourceId.equals(commandStep.getName()) && targetId.equals(documentStyles.getName())) {
            // The script is written before the session is created, so the session's launch command
            // points at a file that already exists.
            writeScript();
            Session settings = createSettings(scriptTitle,
                    quotedScriptPath(), null);
            // Takes back the name as createSettings set it, so later uses match the stored
            // session.
            scriptTitle = settings.getName();
            commandStep.setSessionConfig(settings);
        }
        // The superclass still makes the final accept decision for every transition, including the
        // two handled above.
        return super.accepts(sourceId, targetId);
    }

    /**
     * Ids 67 and 83 select a configuration file two levels below the home, e.g.
     * /opt/resin/conf/resin.xml gives /opt/resin; other ids use the directory that holds the
     * selected file.
     */
    private File getServerHome() {
        File serverHome;
        switch (getTypeId()) {
            case 67:
            case 83:
                serverHome = installDir.getParentFile().getParentFile();
                break;
            default:
                serverHome = installDir.getParentFile();
        }
        return serverHome;
    }

    private String quotedScriptPath() {
        // Quoted so a path containing spaces stays a single command argument.
        return "\"" + scriptFile.getPath() + "\"";
    }

    /**
     * Returns the script file name without extension; an unknown id throws, so each id used
     * elsewhere must also be listed here.
     */
    protected String resolveAgentPath() {
        String prefix;
        switch (getTypeId()) {
            case 26:
            case 67:
            case 83:
                prefix = "start_resin_zendeno";
                break;
            case 34:
            case 69:
            case 84:
            case 85:
                prefix = "start_jetty_zendeno";
                break;
            case 46:
            case 61:
                prefix = "start_tomcat_zendeno";
                break;
            case 106:
            case 107:
                // Uses the chosen file name up to its first dot, e.g. "app.exe" gives
                // "app_with_zendeno".
                prefix = installDir.getName().split("\\.")[0] + "_with_zendeno";
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + getTypeId());
        }
        return prefix;
    }

    /**
     * The name serves both as the chooser's exact filter (except ids 106 and 107) and in the
     * chooser's hint text; for ids 34, 84 and 85 it is also the jar passed to -jar.
     */
    protected String executableName() {
        String execName;
        switch (getTypeId()) {
            case 46:
                execName = "tomcat5.exe";
                break;
            case 61:
                execName = "tomcat6.exe";
                break;
            case 67:
                execName = "resin.conf";
                break;
            case 83:
                execName = "resin.xml";
                break;
            case 26:
                execName = "httpd" + (platform.isWindows() ? ".exe" : ".sh");
                break;
            case 69:
                if (getPlatform().isWindows()) {
                    execName = "jetty-service.conf";
                } else {
                    execName = "jetty.sh";
                }
                break;
            case 34:
            case 84:
            case 85:
                execName = "start.jar";
                break;
            case 106:
            case 107:
                // Descriptive text rather than a file name, because these ids filter by extension
                // in resolveBinDir.
                execName = "the executable";
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + getTypeId());
        }
        return execName;
    }

    /**
     * The directory shown is the parent of the selected file, which for ids 67 and 83 differs from
     * the directory that getServerHome uses for the script.
     */
    protected void showSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeIntegration(doc);
        appendText(doc, "\nInstallation directory: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, installDir.getParent(), SummaryStep.BOLD_STYLE);
        appendText(doc, "\n\nA start script named ", SummaryStep.PLAIN_STYLE);
        appendText(doc, scriptFile.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, " will be created in the same directory.", SummaryStep.PLAIN_STYLE);
        appendDescription(doc, scriptTitle);
        documentStyles.showDocument(doc);
    }

    protected void writeScript() {
        // Lines end up as header, then the options variable assignment, then the launch command,
        // because later additions are inserted at index 0.
        List lines = new LinkedList();
        lines.add(buildLaunchCommand());
        addEnvironmentLines(lines, 0, optionsVarName());
        lines.addAll(0, getGeneratedHeader());
        writeLines(lines, scriptFile);
        // Called after the file is written, so it applies to the new script.
        makeExecutable(scriptFile);
    }

    /**
     * On Windows, ids 69, 106 and 107 get null because their options go directly onto the command
     * line (wrapper arguments or -J tokens) in buildLaunchCommand; ids 46 and 61 use
     * PR_JVMOPTIONS, and every other id JAVA_OPTS.
     */
    protected String optionsVarName() {
        String optionsVar;
        switch (getTypeId()) {
            case 46:
            case 61:
                optionsVar = jvmOptionsVar;
                break;
            case 69:
                optionsVar = platform == Platform.WINDOWS ? null : javaOptionsVar;
                break;
            case 106:
            case 107:
                if (platform == Platform.WINDOWS) {
                    optionsVar = null;
                } else {
                    optionsVar = install4jVmParamsVar;
                }
                break;
            default:
                optionsVar = javaOptsVar;
        }
        return optionsVar;
    }

    @Override
    protected String getSeparator() {
        // Matches the ";" joining that getLaunchCommand does for the same ids.
        switch (getTypeId()) {
            case 46:
            case 61:
                return ";";
            default:
                return super.getSeparator();
        }
    }

    @Override
    protected String getLaunchCommand() {
        String launchCommand = super.getLaunchCommand();
        switch (getTypeId()) {
            // On non-Windows systems id 106 keeps the plain options, which reach the launcher
            // through INSTALL4J_ADD_VM_PARAMS instead.
            case 106:
                if (platform != Platform.WINDOWS) {
                    break;
                }
                // on Windows, prefix the options like the cases below
            case 107:
            case 26:
                // Each option token gets a -J prefix and then all are quoted, e.g. "-Xmx1g
                // -agentpath:a" becomes "-J-Xmx1g" "-J-agentpath:a".
                ArrayList args = new ArrayList();
                StringUtils.tokenizeInto(args, launchCommand);
                for (ListIterator it = args.listIterator(); it.hasNext();) {
                    it.set("-J" + (String) it.next());
                }
                launchCommand = StringUtils.quoteAll((String[]) args.toArray(new String[args.size()]));
                break;
            case 46:
            case 61:
                // Ids 46 and 61 join the tokens with ";" and no quoting, e.g.
                // "-Xmx1g;-agentpath:a", since these options go into PR_JVMOPTIONS.
                ArrayList tokens = new ArrayList();
                StringUtils.tokenizeInto(tokens, launchCommand);
                StringBuilder sb = new StringBuilder();
                for (Iterator it = tokens.iterator(); it.hasNext();) {
                    String var = (String) it.next();
                    sb.append(var);
                    if (it.hasNext()) {
                        sb.append(";");
                    }
                }
                launchCommand = sb.toString();
                break;
        }
        return launchCommand;
    }

    /**
     * The command uses paths relative to the server home, where writeScript places the script, so
     * the script must run with that as its working directory.
     */
    protected String buildLaunchCommand() {
        StringBuffer command = new StringBuffer();
        boolean isWindows = platform.isWindows();
        switch (getTypeId()) {
            case 46:
                command.append("tomcat5.exe");
                break;
            case 61:
                command.append("tomcat6.exe");
                break;
            case 67:
            case 83:

                // Options are referenced through the JAVA_OPTS variable in platform syntax:
                // %JAVA_OPTS% on Windows, $JAVA_OPTS elsewhere.
                command.append("java ");
                if (isWindows) {
                    command.append("%");
                } else {
                    command.append("$");
                }
                command.append("JAVA_OPTS");
                if (isWindows) {
                    command.append("%");
                }
                File serverHome = getServerHome();
                // Normalised to forward slashes with leading and trailing slash, e.g. C:\resin
                // becomes /C:/resin/.
                String path = serverHome.getPath().replace('\\', '/');
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                if (!path.endsWith("/")) {
                    path += "/";
                }
                StringBuilder cp = new StringBuilder();
                File libDir = new File(serverHome, "lib");
                // File.list returns null when lib is missing or unreadable; then no -classpath
                // option is written at all.
                String[] libs = libDir.list();
                if (libs != null) {
                    for (String s : libs) {
                        // The first entry is preceded by " -classpath " and later ones by the path
                        // separator, e.g. a.jar and b.jar give " -classpath lib/a.jar:lib/b.jar"
                        // on Unix, in the order File.list returns.
                        if (cp.length() > 0) {
                            cp.append(platform.getPathSeparator());
                        } else {
                            cp.append(" -classpath ");
                        }
                        cp.append("lib").append(platform.getFileSeparator()).append(s);
                    }
                }
                command.append(" -Djava.util.logging.manager=com.caucho.log.LogManagerImpl");
                command.append(" -Djava.system.class.loader=com.caucho.loader.SystemClassLoader");
                command.append(" -Djava.awt.headless=true");
                command.append(" \"-Dresin.home=").append(path).append("\"");
                command.append(" -Xmx256m");
                command.append(" -Xss1m");
                command.append(" -Dcom.sun.management.jmxremote");
                command.append(cp.toString());
                command.append(" com.caucho.server.resin.Resin");
                break;
            case 26:
                // "./" is added on non-Windows systems so the shell runs the file in the current
                // directory rather than searching PATH.
                if (!isWindows) {
                    command.append("./");
                }
                command.append("httpd");
                if (!isWindows) {
                    command.append(".sh");
                }
                command.append(" ");
                command.append(getLaunchCommand());
                break;
            case 69:
                if (isWindows) {
                    command.append("Jetty-Service.exe");
                    // On Windows the options are passed as wrapper arguments; a null commonBase
                    // makes the configuration file appear by its bare name.
                    appendWrapperOptions(command, installDir, null);
                } else {
                    command.append("./jetty.sh");
                }
                break;
            case 34:
            case 84:
            case 85:
                command.append("java ");
                if (isWindows) {
                    command.append("%");
                } else {
                    command.append("$");
                }
                command.append("JAVA_OPTS");
                if (isWindows) {
                    command.append("%");
                }
                command.append(" -jar ");
                command.append(executableName());
                break;
            case 106:
            case 107:
                if (!isWindows) {
                    command.append("./");
                }
                // Runs the selected file by name; only on Windows do the -J options follow it,
                // since elsewhere they travel in INSTALL4J_ADD_VM_PARAMS.
                command.append(installDir.getName());
                if (isWindows) {
                    command.append(" ");
                    command.append(getLaunchCommand());
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + getTypeId());
        }
        return command.toString();
    }

    @Override
    protected boolean isRemoteAttach() {
        // Only id 69 attaches remotely; every other id reports false.
        switch (getTypeId()) {
            case 69:
                return true;
            default:
                return false;
        }
    }

    /**
     * Appends the service wrapper options that pass the launch options as additional wrapper arguments.
     * @param command the command to append to
     * @param installDir the wrapper configuration file
     * @param commonBase if not null, the configuration file is referenced relative to its parent directory
     */
    protected void appendWrapperOptions(StringBuffer command, File installDir, File commonBase) {
        // buildLaunchCommand calls this only on Windows, so " -c" is always written in that path.
        if (platform.isWindows()) {
            command.append(" -c");
        }
         command.append(' ');
        if (commonBase != null) {
            String relCmd = platform.toNativePath(FileUtils.relativize(installDir,
                    commonBase.getParentFile()).getPath());
            command.append(relCmd);
        } else {
            command.append(installDir.getName());
        }
        command.append(" wrapper.disable_restarts=TRUE");
        // Ends up as the highest index found, or 0 if the configuration file has none.
        int argLength = 0;
        // find the highest index of the existing additional wrapper arguments...
        String regex = "\\s*wrapper\\.java\\.additional\\.(\\d+)=.*";
        // A single matcher is reset for each line instead of compiling the pattern again.
        Matcher matcher = Pattern.compile(regex).matcher("");
        LinkedList installDirFileContent = IntegrationFiles.readLines(installDir, wizard);
        for (Iterator it = installDirFileContent.iterator(); it.hasNext();) {
            String line = (String)it.next();
            matcher.reset(line);
            if (matcher.matches()) {
                // Example: existing entries .1 to .3 give 3, so new options are numbered 4, 5 and
                // so on and do not replace the existing entries.
                argLength = Math.max(argLength, Integer.parseInt(matcher.group(1)));
            }
        }
        // ...and append the launch options after it.
        ArrayList tokens = new ArrayList();
        StringUtils.tokenizeInto(tokens, getLaunchCommand());
        for (Iterator it = tokens.iterator(); it.hasNext();) {
            String token = (String) it.next();
            argLength++;
            // Each token is written as a quoted value plus a matching .stripquotes=TRUE entry
            // under the same index.
            command.append(" wrapper.java.additional.");
            command.append(argLength);
            command.append("=\"");
            command.append(token);
            command.append("\" wrapper.java.additional.");
            command.append(argLength);
            command.append(".stripquotes=TRUE");
        }
    }
}
