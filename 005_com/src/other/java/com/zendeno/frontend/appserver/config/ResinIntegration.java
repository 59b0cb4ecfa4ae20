/*
 * Generates a start script that launches a server or an executable with the profiling agent. The
 * script name, executable, launch command and VM-parameter variable are all chosen from
 * getIntegrationType. accepts runs two steps. Moving from textStyles to any page but sessionHelper
 * records the executable, derives scriptFile and the title, and shows a summary. Moving from
 * sessionHelper to textStyles writes the script and registers a session that starts it. Type
 * values other than 26, 31, 67, 83, 106 and 107 make the name and command methods throw
 * IllegalArgumentException.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.listener.ListUtil;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.ExecutableOptionsPage;
import com.zendeno.frontend.integration.wizard.SummaryPage;
import com.zendeno.probe.Platform;
import com.zendeno.settings.SessionConfig2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class ResinIntegration extends AppServerIntegration {
    /**
     * getVmParamsVariable chooses between JAVA_OPTS and INSTALL4J_ADD_VM_PARAMS as the script
     * variable that carries the VM parameters.
     */
    protected static final String JAVA_OPTS_VAR = "JAVA_OPTS";
    protected static final String INSTALL4J_OPTS_VAR = "INSTALL4J_ADD_VM_PARAMS";
    protected static final String JAVA_OPTIONS_VAR = "JAVA_OPTIONS";

    private static final Icon install4jIcon = DialogUtil.loadIcon("install4j_16.png");

    protected ExecutableOptionsPage executableOptions;
    /**
     * The file picked on the executable page. For types 106 and 107 on macOS it can be a
     * directory, which isInstallDirectoryValid checks.
     */
    protected File executableFile;
    protected File scriptFile;
    protected String scriptTitle;

    public ResinIntegration(String key) {
        super(key);
    }

    @Override
    public Icon getIcon() {
        // Type 106 has its own icon; every other type uses the inherited one.
        if (getIntegrationType() == 106) {
            return install4jIcon;
        } else {
            return super.getIcon();
        }
    }

    @Override
    public void setProject(IntegrationWizard wizard) {
        super.setProject(wizard);
        executableOptions = new ExecutableOptionsPage(wizard, getExecutableFilter(), getExecutableName(), " in your "
                + getProductName() + " installation");
        components = new ConfigFileUtil[]{launchSettings, scriptSettings, filterStartScript(startScript), executableOptions,
                                          filterPortSettings(portSettings), textStyles, sessionHelper};
    }

    protected MultiFileFilter getExecutableFilter() {
        // Types 106 and 107 filter by exe on Windows and by * elsewhere, with a generic
        // description. All other types pass the name from getExecutableName.
        switch (getIntegrationType()) {
        case 106:
        case 107:
            return new MultiFileFilter(
                    serverType.isWindows() ? "exe" : "*",
                    FrontendMessages.getMessage("file.type.executable.files"));
        default:
            return new MultiFileFilter(getExecutableName(), null, true);
        }
    }

    @Override
    public boolean accepts(String from, String to) {
        if (from.equals(textStyles.getName()) && !to.equals(sessionHelper.getName())) {
            executableFile = executableOptions.getFile();
            String ext = serverType.isWindows() ? ".bat" : ".sh";
            // Type 31 on Linux with /opt/jetty/start.jar gives /opt/jetty/start_jetty_zendeno.sh.
            scriptFile = new File(getScriptDirectory(), getScriptName() + ext);
            scriptTitle = getProductName() + " on " + getHostForSession();
            writeDocument();
        } else if (from.equals(sessionHelper.getName()) && to.equals(textStyles.getName())) {
            // The script is written before the session is built, because the session's start
            // script is the script's quoted path.
            writeScript();
            SessionConfig2 session = buildSession(scriptTitle, getQuotedScriptPath(), null);
            scriptTitle = session.getName();
            sessionHelper.setSession(session);
        }
        return super.accepts(from, to);
    }

    protected File getScriptDirectory() {
        int type = getIntegrationType();
        // Types 67 and 83 select resin.conf or resin.xml, and the script goes two levels up from
        // that file: /opt/resin/conf/resin.xml gives /opt/resin.
        if (type != 67 && type != 83) {
            return executableFile.getParentFile();
        } else {
            return executableFile.getParentFile().getParentFile();
        }
    }

    private String getQuotedScriptPath() {
        return "\"" + scriptFile.getPath() + "\"";
    }

    protected String getScriptName() {
        switch (getIntegrationType()) {
        case 26:
        case 67:
        case 83:
            return "start_resin_zendeno";
        case 31:
            return "start_jetty_zendeno";
        case 106:
        case 107:
            // Keeps the text before the first dot: myapp.exe gives myapp_with_zendeno, while a
            // name starting with a dot gives just _with_zendeno.
            return executableFile.getName().split("\\.")[0] + "_with_zendeno";
        default:
            throw new IllegalArgumentException("Unknown type: " + getIntegrationType());
        }
    }

    protected String getExecutableName() {
        switch (getIntegrationType()) {
        case 26:
            // For type 26 this gives httpd.exe on Windows and httpd.sh elsewhere.
            return "httpd" + (serverType.isWindows() ? ".exe" : ".sh");
        case 31:
            return "start.jar";
        case 67:
            return "resin.conf";
        case 83:
            return "resin.xml";
        case 106:
        case 107:
            return "the executable";
        default:
            throw new IllegalArgumentException("Unknown type: " + getIntegrationType());
        }
    }

    protected void writeDocument() {
        DefaultStyledDocument document = new DefaultStyledDocument();
        describeSettings(document);
        appendIndented(document, FrontendMessages.getMessage("appserver.installation.directory.label"), 1);
        // The summary shows the directory that holds the chosen executable.
        appendStyled(document, executableFile.getParent(), SummaryPage.boldStyle);

        ensureBlankLine(document);
        appendMarkup(document, FrontendMessages.buildHtml("appserver.generate.start.script.handler.notice", "A start script "
                + "named <b>{0,comment:file name}</b> will be created in the same directory.").format(scriptFile.getName
                ()));
        showNotice(document, scriptTitle);
        textStyles.showDocument(document);
    }

    protected void writeScript() {
        // The launch command is added first. insertLines is then given index 0 and varName, which
        // can be null for types 106 and 107, and the header goes in front of everything last.
        LinkedList lines = new LinkedList();
        lines.add(buildLaunchCommand());

        String varName = getVmParamsVariable();
        insertLines(lines, 0, varName);
        lines.addAll(0, getGeneratedHeader());
        writeScript(lines, scriptFile);
        makeExecutable(scriptFile);
    }

    protected String getVmParamsVariable() {
        switch (getIntegrationType()) {
        case 106:
        case 107:
            // null means no variable is used. On Windows, or with a macOS app directory,
            // buildLaunchCommand puts the parameters straight on the command line. Otherwise the
            // parameters are carried by INSTALL4J_ADD_VM_PARAMS.
            if (serverType == Platform.WINDOWS || isInstallDirectoryValid())
                return null;
            else
                return INSTALL4J_OPTS_VAR;
        default:
            return JAVA_OPTS_VAR;
        }
    }

    @Override
    protected String buildStartCommand() {
        String startCommand = super.buildStartCommand();
        int type = getIntegrationType();
        // Each parameter gets a -J prefix for type 26, for type 107, and for type 106 on Windows
        // or with a macOS app directory. For example, -agentpath:/p/lib.so becomes
        // -J-agentpath:/p/lib.so, and the list is then quoted and joined again.
        if (type == 26 ||
                (type == 106 && (isInstallDirectoryValid() || serverType == Platform.WINDOWS)) ||
                (type == 107)) {
            ArrayList args = new ArrayList();
            ListUtil.addSplitArguments(args, startCommand);
            for (ListIterator iterator = args.listIterator(); iterator.hasNext();) {
                String arg = (String) iterator.next();
                String argWithJ = "-J" + arg;
                iterator.set(argWithJ);
            }
            startCommand = ListUtil.quoteAndJoin((String[])args.toArray(new String[0]));
        }
        return startCommand;
    }

    protected String buildLaunchCommand() {
        StringBuilder launchCommand = new StringBuilder();

        boolean isWindows = serverType.isWindows();
        // True only on macOS when executableFile is a directory.
        boolean browseInstallDir = isInstallDirectoryValid();
        switch (getIntegrationType()) {
        case 26:
            // Type 26 gives ./httpd.sh <params> on Unix and httpd <params> on Windows.
            if (!isWindows) {
                launchCommand.append("./");
            }
            launchCommand.append("httpd");
            if (!isWindows) {
                launchCommand.append(".sh");
            }
            launchCommand.append(" ");
            launchCommand.append(buildStartCommand());
            break;
        case 31:
            // Type 31 gives, for example, java $JAVA_OPTS -jar /opt/jetty/start.jar, or
            // %JAVA_OPTS% on Windows, using the executable's full path.
            launchCommand.append("java ");
            if (isWindows) {
                launchCommand.append("%");
            } else {
                launchCommand.append("$");
            }
            launchCommand.append(JAVA_OPTS_VAR);
            if (isWindows) {
                launchCommand.append("%");
            }
            launchCommand.append(" -jar ");
            launchCommand.append(executableFile);
            break;
        case 67:
        case 83:
            launchCommand.append("java ");
            if (isWindows) {
                launchCommand.append("%");
            } else {
                launchCommand.append("$");
            }
            launchCommand.append(JAVA_OPTS_VAR);
            if (isWindows) {
                launchCommand.append("%");
            }
            File scriptDir = getScriptDirectory();
            // resin.home is normalised to forward slashes with a leading and a trailing slash:
            // C:\resin gives /C:/resin/, and /opt/resin gives /opt/resin/.
            String resinHome = scriptDir.getPath().replace('\\', '/');
            if (!resinHome.startsWith("/"))
                resinHome = "/" + resinHome;
            if (!resinHome.endsWith("/"))
                resinHome += "/";
            StringBuilder classPath = new StringBuilder();
            // Class path entries are lib/<entry> relative to the script directory, joined with the
            // platform path separator. File.list gives no set order, and a missing or empty lib
            // directory adds no -classpath at all.
            String[] entries = new File(scriptDir, "lib").list();
            if (entries != null) {
                for (String entry : entries) {
                    if (classPath.length() > 0) {
                        classPath.append(serverType.pathSeparator());
                    } else {
                        classPath.append(" -classpath ");
                    }
                    classPath.append("lib").append(serverType.fileSeparator()).append(entry);
                }
            }
            launchCommand.append(" -Djava.util.logging.manager=com.caucho.log.LogManagerImpl");
            launchCommand.append(" -Djava.system.class.loader=com.caucho.loader.SystemClassLoader");
            launchCommand.append(" -Djava.awt.headless=true");
            launchCommand.append(" \"-Dresin.home=").append(resinHome).append("\"");
            launchCommand.append(" -Xmx256m");
            launchCommand.append(" -Xss1m");
            launchCommand.append(" -Dcom.sun.management.jmxremote");
            launchCommand.append(classPath);
            launchCommand.append(" com.caucho.server.resin.Resin");
            break;
        case 106:
        case 107:
            // With a macOS app directory this gives open -n App.app --args <params>. On other Unix
            // systems it gives ./name with no parameters, which then come from
            // INSTALL4J_ADD_VM_PARAMS. On Windows it gives name <params>.
            if (browseInstallDir) {
                launchCommand.append("open -n ");
            } else if (!isWindows) {
                launchCommand.append("./");
            }
            launchCommand.append(executableFile.getName());
            if (isWindows || browseInstallDir) {
                launchCommand.append(" ");
                if (browseInstallDir) {
                    launchCommand.append("--args ");
                }
                launchCommand.append(buildStartCommand());
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + getIntegrationType());
        }
        return launchCommand.toString();
    }

    private boolean isInstallDirectoryValid() {
        return serverType.isMacOs() && executableFile != null && executableFile.isDirectory();
    }

    protected void appendWrapperArgs(StringBuffer sb, File baseFile, File wrapperConf) {
        // On Windows, -c comes before the configuration path.
        if (serverType.isWindows()) {
            sb.append(" -c");
        }
        sb.append(' ');
        if (wrapperConf != null) {
            // The path written is what FileUtils.relativize returns for baseFile against the
            // directory of wrapperConf, converted to platform form. Without wrapperConf, the base
            // file's name is used instead.
            String relPath = FileUtils.relativize(baseFile, wrapperConf.getParentFile()).getPath();
            relPath = serverType.toPlatformPath(relPath);
            sb.append(relPath);
        } else {
            sb.append(baseFile.getName());
        }
        sb.append(" wrapper.disable_restarts=TRUE");

        // New wrapper.java.additional entries are numbered after the highest index already in
        // baseFile. With .1, .2 and .5 present, the parameters get 6, 7 and so on. When no such
        // line exists or readLines returns null, numbering starts at 1.
        int maxIndex = 0;
        Matcher matcher = Pattern.compile("\\s*wrapper\\.java\\.additional\\.(\\d+)=.*").matcher("");
        LinkedList lines = FileHelper.readLines(baseFile, project);
        if (lines != null) {
            for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
                String line = (String) iterator.next();
                matcher.reset(line);
                if (matcher.matches()) {
                    String indexString = matcher.group(1);
                    maxIndex = Math.max(maxIndex, Integer.parseInt(indexString));
                }
            }
        }
        ArrayList args = new ArrayList();
        ListUtil.addSplitArguments(args, buildStartCommand());
        for (Iterator iterator = args.iterator(); iterator.hasNext();) {
            String arg = (String) iterator.next();
            maxIndex++;
            sb.append(" wrapper.java.additional.");
            sb.append(maxIndex);
            sb.append("=\"");
            // Each parameter is written in quotes, and a stripquotes=TRUE entry under the same
            // index follows it.
            sb.append(arg);
            sb.append("\" wrapper.java.additional.");
            sb.append(maxIndex);
            sb.append(".stripquotes=TRUE");
        }
    }
}
