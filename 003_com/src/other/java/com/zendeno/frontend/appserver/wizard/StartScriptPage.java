/*
 * Integration that generates a start script for a server launched from a file the user selects.
 * The file step picks the target. Leaving the summary sets the script path and title and renders
 * the preview. Going back from the config step to the summary writes the script and records its
 * quoted path in the AgentConfig. The server type code selects the target name, the file filter,
 * the script name and directory, the VM-parameter variable, the -J prefixing and the command line.
 * Unknown codes make the name and command-line builders throw IllegalArgumentException. targetFile
 * and scriptFile are set in onPageChanged, and the builders need them.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.IconResource;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.StringUtil;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.FileLineReader;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.integration.NamedFileStep;
import com.zendeno.frontend.integration.SummaryStep;
import com.zendeno.platform.RemoteMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

public class StartScriptPage extends IntegrationConfig {

    protected final static String JAVA_OPTS_VARIABLE = "JAVA_OPTS";
    protected final static String INSTALL4J_VM_PARAMS_VARIABLE = "INSTALL4J_ADD_VM_PARAMS";

    private final static IconResource INSTALLER_ICON = DialogUtil.loadIcon("installer.svg");

    /**
     * Created in initPages; subclasses reuse it in their own screen lists.
     */
    protected NamedFileStep filePage;
    /**
     * Set from filePage each time the summary step is left.
     */
    protected File targetFile;
    protected File scriptFile;
    protected String scriptTitle;

    public StartScriptPage(String name) {
        super(name);
    }

    @Override
    public IconResource getIcon() {
        // Type 106 shows the installer icon; every other type uses the base icon.
        if (getServerType() == 106) {
            return INSTALLER_ICON;
        }
        return super.getIcon();
    }

    public void initPages(SetupWizard wizard) {
        super.initPages(wizard);
        filePage = new NamedFileStep(wizard, createFileFilter(), getTargetName(), " in your " + getProductName() + " installation");
        screens = new WizardScreen[] {
            chooseStep, serverStep, asScreen(installDirStep), filePage, asScreen(locateStep), summaryStep, configStep
        };
    }

    protected MultiFileFilter createFileFilter() {
        MultiFileFilter filter;
        switch(getServerType()) {
        case 106:
        case 107:
            // Types 106 and 107 use an executable filter, with "exe" on Windows and "*" otherwise.
            // Other types build the filter from the exact target name.
            filter = new MultiFileFilter(machine.isWindows() ? "exe" : "*", FrontendMessages.getMessage("file.type.executable.files"));
            break;
        default:
            filter = new MultiFileFilter(getTargetName(), null, true);
        }
        return filter;
    }

    public boolean onPageChanged(String fromName, String toName) {
        if (fromName.equals(summaryStep.getName()) && !toName.equals(configStep.getName())) {
            // All script fields are worked out again each time the summary is left, so going back
            // and picking another file updates them.
            targetFile = filePage.getSelectedFile();
            String extension = machine.isWindows() ? ".bat" : ".sh";
            // For example, type 31 on a non-Windows machine gives "start_jetty_zendeno.sh" in the
            // script directory.
            scriptFile = new File(getScriptDirectory(), getScriptName() + extension);
            scriptTitle = getProductName() + " on " + getHostLabel();
            buildScriptPage();
        } else if (fromName.equals(configStep.getName()) && toName.equals(summaryStep.getName())) {
            // The script is written before the config is built, and the config records the
            // script's quoted path.
            writeScript();
            AgentConfig config = buildConfig(scriptTitle, quotedScriptPath(), null);
            scriptTitle = config.getValue();
            configStep.setConfig(config);
        }
        return super.onPageChanged(fromName, toName);
    }

    protected File getScriptDirectory() {
        int type = getServerType();
        if (type == 67 || type == 83) {
            // For types 67 and 83 the target is a config file, so the script goes two levels up:
            // "/opt/r/conf/resin.xml" gives "/opt/r".
            return targetFile.getParentFile().getParentFile();
        }
        return targetFile.getParentFile();
    }

    private String quotedScriptPath() {
        // Wrapped in double quotes so that a path with spaces stays one argument.
        return "\"" + scriptFile.getPath() + "\"";
    }

    protected String getScriptName() {
        String name;
        switch(getServerType()) {
        case 106:
        case 107:
            // Takes the name up to the first dot, so "my.app.exe" gives "my_with_zendeno", not
            // "my.app_with_zendeno".
            name = targetFile.getName().split("\\.")[0] + "_with_zendeno";
            break;
        case 67:
        case 83:
            name = "start_resin_zendeno";
            break;
        case 31:
            name = "start_jetty_zendeno";
            break;
        case 26:
            name = "start_resin_zendeno";
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + getServerType());
        }
        return name;
    }

    /**
     * The name appears in the file step's text and, for types other than 106 and 107, sets the
     * file filter. Type 26 depends on the OS.
     */
    protected String getTargetName() {
        String name;
        switch(getServerType()) {
        case 106:
        case 107:
            name = "the executable";
            break;
        case 67:
            name = "resin.conf";
            break;
        case 83:
            name = "resin.xml";
            break;
        case 31:
            name = "start.jar";
            break;
        case 26:
            name = "httpd" + (machine.isWindows() ? ".exe" : ".sh");
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + getServerType());
        }
        return name;
    }

    protected void buildScriptPage() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        initDocument(doc);
        addHeading(doc, FrontendMessages.getMessage("appserver.installation.directory.label"), 1);
        // Shows the target's own directory, which can differ from the script directory for types
        // 67 and 83 and in JettyPage.
        addPath(doc, targetFile.getParent(), SummaryStep.boldStyle);
        addSeparator(doc);

        addNotice(doc, FrontendMessages.buildHtml("appserver.generate.start.script.handler.notice", "A start script named <b>{0,comment:file name}</b> will be created in the same directory.").format(scriptFile.getName()));
        addTitle(doc, scriptTitle);

        summaryStep.setDocument(doc);
    }

    protected void writeScript() {
        LinkedList<String> inputLines = new LinkedList<String>();
        // The command line goes in first, and the prefix arguments are inserted at index 0 last.
        // So the prefix arguments end up ahead of whatever addVariable placed at index 0.
        inputLines.add(buildCommandLine());
        addVariable(inputLines, 0, getVmParamsVariable());
        inputLines.addAll(0, getPrefixArguments());
        writeLines(inputLines, scriptFile);
        // Run after writing so that the new file can be started directly.
        makeExecutable(scriptFile);
    }

    protected String getVmParamsVariable() {
        String vmParamsVariable;
        switch(getServerType()) {
        case 106:
        case 107:
            // For types 106 and 107, Windows or a macOS directory target gets no variable because
            // buildCommandLine appends the parameters itself. Other targets get
            // INSTALL4J_ADD_VM_PARAMS.
            if (machine == RemoteMachine.WINDOWS || isTargetDirectory()) {
                vmParamsVariable = null;
            } else {
                vmParamsVariable = INSTALL4J_VM_PARAMS_VARIABLE;
            }
            break;
        default:
            // Types 31, 67 and 83 expand JAVA_OPTS in their command lines.
            vmParamsVariable = JAVA_OPTS_VARIABLE;
        }
        return vmParamsVariable;
    }

    @Override
    protected String getVmParams() {
        String params = super.getVmParams();
        int type = getServerType();
        // && binds tighter than ||, so the prefix applies to type 26, to type 106 only on Windows
        // or with a macOS directory target, and to type 107 in every case.
        if (type == 26 ||
            type == 106 && (isTargetDirectory() || machine == RemoteMachine.WINDOWS) ||
            type == 107) {
           // each VM parameter is passed through the launcher with a -J prefix
           ArrayList<String> components = new ArrayList<String>();
           StringUtil.splitArguments(components, params);
           for(ListIterator<String> iter = components.listIterator(); iter.hasNext(); ) {
               String comp = iter.next();
               iter.set("-J" + comp);
           }
           params = StringUtil.joinArguments((String[]) components.toArray(new String[0]));
        }
        return params;
    }

    protected String buildCommandLine() {
        StringBuilder buf = new StringBuilder();
        boolean isWindows = machine.isWindows();
        boolean isTargetDirectory = isTargetDirectory();

        switch(getServerType()) {
        case 106:
        case 107:
            // A macOS directory target runs "open -n <name> --args <params>". Other non-Windows
            // targets run "./<name>" with no parameters, and Windows runs "<name> <params>".
            if (isTargetDirectory) {
                buf.append("open -n ");
            } else if (!isWindows) {
                buf.append("./");
            }
            buf.append(targetFile.getName());
            if (isWindows || isTargetDirectory) {
                buf.append(" ");
                if (isTargetDirectory) {
                    buf.append("--args ");
                }
                buf.append(getVmParams());
            }
            break;
        case 67:
        case 83:
            // Types 67 and 83 start java with JAVA_OPTS expanded, written %JAVA_OPTS% on Windows
            // and $JAVA_OPTS elsewhere; type 31 below does the same.
            buf.append("java ");
            if (isWindows) {
                buf.append("%");
            } else {
                buf.append("$");
            }
            buf.append(JAVA_OPTS_VARIABLE);
            if (isWindows) {
                buf.append("%");
            }

            File baseDir = getScriptDirectory();

            // resin.home uses forward slashes with a leading and trailing slash: "C:\resin"
            // becomes "/C:/resin/".
            String resinHome = baseDir.getPath().replace('\\', '/');
            if (!resinHome.startsWith("/")) {
                resinHome = "/" + resinHome;
            }
            if (!resinHome.endsWith("/")) {
                resinHome += "/";
            }

            StringBuilder libs = new StringBuilder();
            // Every entry of lib, in the order File.list returns them, becomes a relative
            // classpath entry. File.list gives null when lib is not a directory, and then no
            // -classpath is written.
            String jars[] = new File(baseDir, "lib").list();
            if (jars != null) {
                for (String jar : jars) {
                    if (!libs.isEmpty()) {
                        libs.append(machine.pathSeparator());
                    } else {
                        libs.append(" -classpath ");
                    }
                    libs.append("lib");
                    libs.append(machine.fileSeparator());
                    libs.append(jar);
                }
            }

            // Fixed Resin JVM options and main class, with the resinHome and classpath from above
            // spliced in.
            buf.append(" -Djava.util.logging.manager=com.caucho.log.LogManagerImpl");
            buf.append(" -Djava.system.class.loader=com.caucho.loader.SystemClassLoader");
            buf.append(" -Djava.awt.headless=true");
            buf.append(" \"-Dresin.home=");
            buf.append(resinHome);
            buf.append("\"");
            buf.append(" -Xmx256m");
            buf.append(" -Xss1m");
            buf.append(" -Dcom.sun.management.jmxremote");
            buf.append(libs);
            buf.append(" com.caucho.server.resin.Resin");

            break;
        case 31:
            buf.append("java ");
            if (isWindows) {
                buf.append("%");
            } else {
                buf.append("$");
            }
            buf.append(JAVA_OPTS_VARIABLE);
            if (isWindows) {
                buf.append("%");
            }
            buf.append(" -jar ");
            // The full target path is given to -jar, while types 106 and 107 use only the file
            // name.
            buf.append(targetFile);
            break;
        case 26:
            // Type 26 runs httpd with the -J-prefixed parameters appended to it.
            if (isWindows) {
                buf.append("httpd");
            } else {
                buf.append("./httpd.sh");
            }
            buf.append(" ");
            buf.append(getVmParams());
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + getServerType());
        }

        return buf.toString();
    }

    private boolean isTargetDirectory() {
        // True only on a macOS machine when the selected target exists and is a directory.
        return machine.isMac() && targetFile != null && targetFile.isDirectory();
    }

    /**
     * Appends wrapper arguments to buf. The config path is made relative to baseDir's parent, or
     * is the bare file name when baseDir is null. Then come disabled restarts and one numbered
     * wrapper.java.additional pair for each VM parameter.
     */
    protected void appendWrapperConfig(StringBuffer buf, File configFile, File baseDir) {
        if (machine.isWindows()) {
            buf.append(" -c");
        }
        buf.append(' ');
        if (baseDir != null) {
            File confRelFile = FileUtil.getRelativeFile(configFile, baseDir.getParentFile());
            buf.append(machine.quote(confRelFile.getPath()));
        } else {
            buf.append(configFile.getName());
        }
        buf.append(" wrapper.disable_restarts=TRUE");
        int nAdditionalJavaParams = 0;
        // Numbering continues after the highest wrapper.java.additional.N already in the config
        // file: existing .1 and .3 make the next entries .4, .5 and so on.
        Matcher matcher = Pattern.compile("\\s*wrapper\\.java\\.additional\\.(\\d+)=.*").matcher("");
        LinkedList<String> confLines = FileLineReader.readLines(configFile, console);
        // A null result from readLines leaves the count at 0, so numbering starts at 1.
        if (confLines != null) {
            for(String line : confLines) {
                matcher.reset(line);
                if (matcher.matches()) {
                    nAdditionalJavaParams = Math.max(nAdditionalJavaParams, Integer.parseInt(matcher.group(1)));
                }
            }
        }

        ArrayList<String> params = new ArrayList<String>();

        StringUtil.splitArguments(params, getVmParams());

        for(String param : params) {
            // Each parameter is quoted and paired with a stripquotes=TRUE entry under the same
            // number.
            buf.append(" wrapper.java.additional.").append(++nAdditionalJavaParams).append("=\"").append(param).append("\"");
            buf.append(" wrapper.java.additional.").append(nAdditionalJavaParams).append(".stripquotes=TRUE");
        }
    }

}
