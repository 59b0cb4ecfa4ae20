/*
 * Generates a start script for a server installation whose kind is given by the integer getType
 * code. The user points a ServerPanel at the server's main file. Entering the summary page,
 * accepts derives the install directory, the script file and a display title, then builds the
 * summary. Moving to the final page, it writes the script and creates session settings whose
 * command is the quoted script path. The script holds header lines, a VM options variable and a
 * launch command. getScriptName, getMainFileName and getLaunchCommand throw
 * IllegalArgumentException for codes they do not list, so the per-type switches must stay in step
 * when a code is added.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.util.StringUtils;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.frontend.wizard.integration.setup.ServerPanel;
import com.zendeno.frontend.wizard.ConfigFileHelper;
import com.zendeno.platform.Platform;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class ServerStartScriptPage extends ServerIntegration {
    /**
     * Names of the environment variables that can carry the VM options in the script;
     * getVmOptionsVar picks one per type.
     */
    protected static final String JAVA_OPTS_VAR = "JAVA_OPTS";
    protected static final String PR_JVM_OPTIONS_VAR = "PR_JVMOPTIONS";
    protected static final String INSTALL4J_VM_PARAMS_VAR = "INSTALL4J_ADD_VM_PARAMS";
    protected static final String JAVA_OPTIONS_VAR = "JAVA_OPTIONS";

    /**
     * Shown only for type 106; every other type uses the inherited icon.
     */
    private static final Icon icon = IconLoader.load("install4j_16.png");

    protected ServerPanel serverPanel;
    protected File        serverFile;
    protected File        scriptFile;
    /**
     * Holds a display title of the form "name on host" until the final step, then the name of the
     * created settings.
     */
    protected String      scriptCommand;

    public ServerStartScriptPage(String id, String title, String message) {
        super(id, title, message);
    }

    public ServerStartScriptPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        if (getType() == 106) {
            return icon;
        }
        return super.getIcon();
    }

    @Override
    public void setSession(WizardContext context) {
        super.setSession(context);
        // getMainFileName is called here, so an unsupported type already fails when the context is
        // set; the panel uses the filter and the main file name to guide the choice.
        this.serverPanel = new ServerPanel(context, createFileFilter(), getMainFileName(), " in your " + getDisplayName() + " installation");
        this.subItems = new WizardPage[] { this.remoteSetup, this.localSetup, filterLocalSetup(this.configSetup),
                                           this.serverPanel,
                                           filterPortSetup(this.portSetup),
                                           this.documentStyles, this.startScriptSetup };
    }

    protected MultiFileFilter createFileFilter() {
        // Types 106 and 107 accept any executable ("exe" on Windows, any file elsewhere); other
        // types match only their own main file name.
        switch (getType()) {
            case 106:
            case 107:
                return new MultiFileFilter(this.jvmInstall.isWindows()?"exe":"*", "Executable files");
            default:
                return new MultiFileFilter(getMainFileName(), null, true);
        }
    }

    @Override
    public boolean accepts(String currentPageName, String previousPageName) {
        if (currentPageName.equals(this.documentStyles.getName()) && !previousPageName.equals(this.startScriptSetup.getName())) {
            this.serverFile = this.serverPanel.getSelectedFile();

            String scriptExt = this.jvmInstall.isWindows()?".bat":".sh";
            // Example: type 34 with /opt/srv/start.jar on Unix gives
            // /opt/srv/start_jetty_zendeno.sh.
            scriptFile = new File(getInstallDir(), getScriptName() + scriptExt);

            this.scriptCommand = getDisplayName() + " on " + getHostName();

            buildServerSummary();
        } else if (currentPageName.equals(this.startScriptSetup.getName()) && previousPageName.equals(this.documentStyles.getName())) {
            // The script is written before the settings are created, and the settings then carry
            // its quoted path as their command.
            writeServerScript();
            SessionConfig session = createSettings(scriptCommand, getQuotedScriptPath(), null);
            // From here on scriptCommand holds the name of the created settings rather than the
            // requested title.
            this.scriptCommand = session.getName();
            this.startScriptSetup.applySession(session);
        }
        return super.accepts(currentPageName, previousPageName);
    }

    /**
     * Reads serverFile, so it is only valid after the summary step has taken the file from the
     * panel.
     */
    private File getInstallDir() {
        switch (getType()) {
            case 67:
            case 83:
                // For types 67 and 83 the main file sits one level below the install root, for
                // example /srv/r/conf/resin.conf gives /srv/r.
                return this.serverFile.getParentFile().getParentFile();
            default:
                return this.serverFile.getParentFile();
        }
    }

    private String getQuotedScriptPath() {
        // Quoted so that a path containing spaces stays a single argument.
        return "\"" + this.scriptFile.getPath() + "\"";
    }

    protected String getScriptName() {
        switch (getType()) {
            case 34:
            case 84:
            case 85:
            case 97:
                return "start_jetty_zendeno";
            case 46:
            case 61:
                return "start_tomcat_zendeno";
            case 69:
                return "start_jetty_zendeno";
            case 67:
            case 83:
                return "start_resin_zendeno";
            case 26:
                return "start_resin_zendeno";
            case 106:
            case 107:
                // Takes the part before the first dot, for example "server.exe" gives
                // "server_with_zendeno"; a leading-dot name gives an empty base.
                return this.serverFile.getName().split("\\.")[0] + "_with_zendeno";
        }
        // Reached for any code that has no script name above.
        throw new IllegalArgumentException("Unknown type: " + getType());
    }

    protected String getMainFileName() {
        switch (getType()) {
            case 34:
            case 84:
            case 85:
            case 97:
                return "start.jar";
            case 46:
                return "tomcat5.exe";
            case 61:
                return "tomcat6.exe";
            case 69:
                // Type 69 looks for a different main file on Windows than on other platforms.
                if (getJvmInstall().isWindows()) {
                    return "jetty-service.conf";
                }
                return "jetty.sh";
            case 67:
                return "resin.conf";
            case 83:
                return "resin.xml";
            case 26:
                return "httpd" + (this.jvmInstall.isWindows()?".exe":".sh");
            case 106:
            case 107:
                return "the executable";
        }
        throw new IllegalArgumentException("Unknown type: " + getType());
    }

    protected void buildServerSummary() {
        DefaultStyledDocument buf = new DefaultStyledDocument();
        describeSettings(buf);
        appendStyled(buf, "\nInstallation directory: ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, this.serverFile.getParent(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, "\n\nA start script named ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, this.scriptFile.getName(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, " will be created in the same directory.", ConsoleSummaryPage.normalStyle);
        appendText(buf, this.scriptCommand);
        this.documentStyles.setDocument(buf);
    }

    protected void writeServerScript() {
        LinkedList lines = new LinkedList();

        // Lines are built back to front: the launch command first, the VM options variable
        // inserted before it, then the header at the very top.
        lines.add(getLaunchCommand());
        // getVmOptionsVar returns null for some types on Windows, and insertLines receives that
        // value as it is.
        insertLines(lines, 0, getVmOptionsVar());
        lines.addAll(0, getGeneratedHeaderLines());

        updateFile(lines, this.scriptFile);
        makeExecutable(this.scriptFile);
    }

    protected String getVmOptionsVar() {
        String vmVar;
        switch (getType()) {
            case 106:
            case 107:
                // On Windows no variable is used for 106 and 107; getLaunchCommand appends the
                // options to the executable as -J arguments instead.
                if (this.jvmInstall == Platform.WINDOWS) {
                    vmVar = null;
                } else {
                    vmVar = INSTALL4J_VM_PARAMS_VAR;
                }
                break;
            case 46:
            case 61:
                vmVar = PR_JVM_OPTIONS_VAR;
                break;
            case 69:
                // On Windows type 69 gets no variable; its options go into the wrapper arguments
                // built by appendWrapperOptions.
                if (this.jvmInstall == Platform.WINDOWS) {
                    vmVar = null;
                } else {
                    vmVar = JAVA_OPTIONS_VAR;
                }
                break;
            default:
                vmVar = JAVA_OPTS_VAR;
        }
        return vmVar;
    }

    @Override
    protected String getArgSeparator() {
        String separator;
        switch (getType()) {
            case 46:
            case 61:
                // Types 46 and 61 separate options with ';', the same form buildCommandLine
                // produces for them.
                separator = ";";
                break;
            default:
                separator = super.getArgSeparator();
        }
        return separator;
    }

    @Override
    protected String buildCommandLine() {
        String vmOptsValue = super.buildCommandLine();
        switch (getType()) {
            case 46:
            case 61: {
                // Options are tokenized and rejoined with ';', so "-Xmx1g -Dx=1" becomes
                // "-Xmx1g;-Dx=1", and a single token gets no separator.
                ArrayList vmOptsValues = new ArrayList();
                StringUtils.addTokens(vmOptsValues, vmOptsValue);
                StringBuilder buf = new StringBuilder();
                for (Iterator iterator = vmOptsValues.iterator(); iterator.hasNext();) {
                    String s = (String)iterator.next();
                    buf.append(s);
                    if (iterator.hasNext()) {
                        buf.append(";");
                    }
                }
                vmOptsValue = buf.toString();
                break;
            }
            case 106:
                // On platforms other than Windows type 106 keeps the plain string; on Windows it
                // falls through to the -J conversion below.
                if (this.jvmInstall != Platform.WINDOWS) {
                    break;
                }
            case 107:
            case 26: {
                ArrayList vmOptsValues = new ArrayList();
                StringUtils.addTokens(vmOptsValues, vmOptsValue);
                // Each token is replaced in place with a "-J" prefix, so "-Xmx1g" becomes
                // "-J-Xmx1g", and the list is then quoted into one string.
                for (ListIterator iterator = vmOptsValues.listIterator(); iterator.hasNext();) {
                    String s = (String)iterator.next();
                    iterator.set("-J" + s);
                }
                vmOptsValue = StringUtils.quoteAll((String[])vmOptsValues.toArray(new String[vmOptsValues.size()]));
                break;
            }
        }
        // Types not listed above return the inherited command line unchanged.
        return vmOptsValue;
    }

    protected String getLaunchCommand() {
        // Each case appends its own command; unlisted codes reach the default branch and throw.
        StringBuffer launchCommand = new StringBuffer();
        boolean isWindows = this.jvmInstall.isWindows();
        switch (getType()) {
            case 34:
            case 84:
            case 85:
            case 97:
                // Gives "java %JAVA_OPTS% -jar start.jar" on Windows and "java $JAVA_OPTS -jar
                // start.jar" elsewhere.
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
                launchCommand.append(getMainFileName());
                break;

            case 46:
                launchCommand.append("tomcat5.exe");
                break;

            case 61:
                launchCommand.append("tomcat6.exe");
                break;

            case 69:
                if (isWindows) {
                    launchCommand.append("Jetty-Service.exe");
                    // The selected file serves as the wrapper config. With no executable given,
                    // only its name is written, so the config is named relative to the directory
                    // the script runs in.
                    appendWrapperOptions(launchCommand, this.serverFile, null);
                } else {
                    launchCommand.append("./jetty.sh");
                }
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
                File installDir = getInstallDir();
                // Normalized to forward slashes with a leading and a trailing slash, so C:\resin
                // becomes /C:/resin/.
                String base = installDir.getPath().replace('\\', '/');
                if (!base.startsWith("/")) {
                    base = "/" + base;
                }
                if (!base.endsWith("/")) {
                    base = base + "/";
                }

                StringBuilder cp = new StringBuilder();
                // list returns null when there is no lib directory, and the classpath is then left
                // out; File.list gives no guaranteed order, so the jar order can vary.
                String[] libs = new File(installDir, "lib").list();
                if (libs != null) {
                    for (int i2 = 0; i2 < libs.length; ++i2) {
                        String lib = libs[i2];
                        // The first jar opens the -classpath option and later ones are joined with
                        // the platform path separator, each as a relative lib entry.
                        if (cp.length() > 0) {
                            cp.append(this.jvmInstall.getPathSeparator());
                        } else {
                            cp.append(" -classpath ");
                        }
                        cp.append("lib");
                        cp.append(this.jvmInstall.getFileSeparator());
                        cp.append(lib);
                    }
                }

                launchCommand.append(" -Djava.util.logging.manager=com.caucho.log.LogManagerImpl");
                launchCommand.append(" -Djava.system.class.loader=com.caucho.loader.SystemClassLoader");
                launchCommand.append(" -Djava.awt.headless=true");
                launchCommand.append(" \"-Dresin.home=");
                launchCommand.append(base);
                launchCommand.append("\"");
                launchCommand.append(" -Xmx256m");
                launchCommand.append(" -Xss1m");
                launchCommand.append(" -Dcom.sun.management.jmxremote");
                launchCommand.append(cp.toString());
                launchCommand.append(" com.caucho.server.resin.Resin");
                break;

            case 26:
                if (!isWindows) {
                    launchCommand.append("./");
                }
                launchCommand.append("httpd");
                if (!isWindows) {
                    launchCommand.append(".sh");
                }
                launchCommand.append(" ");
                // The options follow the command as arguments, in the quoted -J form that
                // buildCommandLine produces for this type.
                launchCommand.append(buildCommandLine());
                break;

            case 106:
            case 107:
                if (!isWindows) {
                    launchCommand.append("./");
                }
                launchCommand.append(this.serverFile.getName());
                // Only Windows passes options on the command line; elsewhere they travel in the
                // variable chosen by getVmOptionsVar.
                if (isWindows) {
                    launchCommand.append(" ");
                    launchCommand.append(buildCommandLine());
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
        return launchCommand.toString();
    }

    @Override
    protected boolean supportsDirectInvocation() {
        switch (getType()) {
            // Only type 69 reports support for direct invocation.
            case 69:
                return true;
        }
        return false;
    }

    /**
     * Appends wrapper arguments: -c on Windows, the config path, restarts disabled, then one
     * numbered pair of entries per VM option. Numbering continues after the highest
     * wrapper.java.additional.N already in the config, so existing 1 and 3 give 4, 5 and so on;
     * when readLines returns null, numbering starts at 1.
     */
    protected void appendWrapperOptions(StringBuffer buf, File wrapperConfig, File wrapperExe) {
        boolean isWindows = this.jvmInstall.isWindows();
        if (isWindows) {
            buf.append(" -c");
        }
        buf.append(' ');
        if (wrapperExe != null) {
            // Relative to the executable's directory and converted to native separators.
            buf.append(this.jvmInstall.toNativeSeparators(FileUtils.relativize(wrapperConfig, wrapperExe.getParentFile()).getPath()));
        } else {
            buf.append(wrapperConfig.getName());
        }
        buf.append(" wrapper.disable_restarts=TRUE");
        int idx = 0;
        // One matcher is reused for every line through reset; leading whitespace is allowed and
        // only the number is captured.
        Matcher matcher = Pattern.compile("\\s*wrapper\\.java\\.additional\\.(\\d+)=.*").matcher("");
        LinkedList lines = ConfigFileHelper.readLines(wrapperConfig, this.session);
        if (lines != null) {
            for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
                String s = (String)iterator.next();
                matcher.reset(s);
                if (matcher.matches()) {
                    // A number too large for int throws NumberFormatException.
                    idx = Math.max(idx, Integer.parseInt(matcher.group(1)));
                }
            }
        }

        ArrayList array = new ArrayList();
        StringUtils.addTokens(array, buildCommandLine());
        for (Iterator iterator = array.iterator(); iterator.hasNext();) {
            String part = (String)iterator.next();
            ++idx;
            buf.append(" wrapper.java.additional.");
            buf.append(idx);
            // Each option is quoted and paired with a stripquotes flag under the same index.
            buf.append("=\"");
            buf.append(part);
            buf.append("\" wrapper.java.additional.");
            buf.append(idx);
            buf.append(".stripquotes=TRUE");
        }
    }
}
