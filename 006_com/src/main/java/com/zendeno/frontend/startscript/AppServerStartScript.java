/*
 * Turns an application server start script into a profiling copy and a wizard session for it, with
 * behaviour chosen per numeric type id. setWizard builds the page sequence around a
 * StartScriptPage. accepts then reacts to page ids. On the summary page it resolves originalScript
 * and its suffixed copy profilingScript and renders a preview. On the later transition it reads
 * the original, patches the lines via patchScript, writes the copy, marks it executable and stores
 * the session. patchScript finds an anchor line per type and wraps the inserted lines in header
 * and footer lines; its line lookups go through the indexOfLine override, which can fall back to a
 * guessed position after asking the user.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.ScriptResolver;
import com.zendeno.frontend.integration.console.StartScriptPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

public class AppServerStartScript extends IntegrationType {
    private static final String catalinaOptsVarName = "CATALINA_OPTS";
    private static final String javaOptsVarName = "JAVA_OPTS";
    private static final String profilerOptsVarName = "ZENDENO_OPTIONS";
    private static final String javaOptsVarNameBackup = javaOptsVarName;
    private static final String javaOptsVarNameDefault = javaOptsVarName;
    private static final String javaOptsVarNameAlias = javaOptsVarName;

    /**
     * Page where the user picks the original start script. Its selection feeds resolveScripts, and
     * its path is cleared when patching fails.
     */
    private StartScriptPage startScriptChooser;
    /**
     * Script chosen by the user; the shown code only reads it. The patched lines go to
     * profilingScript, which is that file run through withZendenoSuffix.
     */
    private File originalScript;
    private File profilingScript;
    /**
     * Extra arguments appended after the quoted profiling script path. Only patchScript sets them,
     * for type 92 and types 58/66/89, and the value stays on this instance afterwards.
     */
    private String scriptArgs = "";
    /**
     * Holds the requested session title "<name> on <host>" until settings are created, then the
     * name the created Session actually got.
     */
    private String commandLine;

    public AppServerStartScript(String dir) {
        super(dir);
    }

    public AppServerStartScript(String name, String js, String jc) {
        super(name, js, jc);
    }

    @Override
    public void setWizard(WizardContext context) {
        super.setWizard(context);

        // resolveBinDir yields only a script file name hint such as "startup.sh", which the page
        // receives as its third argument. The resolver is null for non-domain types.
        startScriptChooser = new StartScriptPage(context, this, resolveBinDir());
        startScriptChooser.setFileResolver(createScriptResolver());

        // startScriptChooser comes before the summary page, so the preview built in accepts can
        // read the selected file.
        subTypes = new WizardPage[]{hostStep, installationStep, filterConfigStep(configStep), startScriptChooser, filterPortStep(portStep), documentStyles,
                commandStep};
    }

    @Override
    public boolean accepts(String currentId, String nextId) {
        // When currentId is the summary page and nextId is not the command step, paths are
        // resolved and the preview is rebuilt, so a changed script choice shows up each time.
        if (currentId.equals(documentStyles.getName()) && !nextId.equals(commandStep.getName())) {
            commandLine = getName() + " on " + getHostForConfig();
            resolveScripts();
            showPreview();
        } else if (currentId.equals(commandStep.getName()) && nextId.equals(documentStyles.getName())) {
            // readLines yields null on failure. That, or a false patchScript result, clears the
            // chosen path, sends the wizard back to the chooser and returns false without
            // consulting super.accepts, so nothing is written.
            LinkedList<String> lines = readLines(originalScript);
            if (lines == null || !patchScript(lines)) {
                startScriptChooser.clearPath();
                wizard.goToPhase(startScriptChooser.getName());
                return false;
            }
            writeLines(lines, profilingScript);
            makeExecutable(profilingScript);

            // The title in commandLine becomes the session name, resolveAgentPath gives the
            // command, and the derived shutdown script, possibly null, gives the stop command.
            Session settings = createSettings(commandLine, resolveAgentPath(), getQuotedShutdownScript());
            commandLine = settings.getName();
            commandStep.setSessionConfig(settings);
        }
        return super.accepts(currentId, nextId);
    }

    private String resolveAgentPath() {
        // The script path is quoted so directories with spaces work. scriptArgs is appended
        // unquoted, e.g. "/srv/bin/run_zendeno.sh" start -fg. It is only non-empty after
        // patchScript has set it.
        return '\"' + profilingScript.getPath() + '\"' + scriptArgs;
    }

    /**
     * Only types 86–88 get a stop command, made by replacing "startup" with "shutdown" in the
     * original path. For example, /opt/srv/bin/startup.sh gives "/opt/srv/bin/shutdown.sh" in
     * quotes. Paths without "startup", and all other types, give null.
     */
    private String getQuotedShutdownScript() {
        switch (getTypeId()) {
        case 86:
        case 87:
        case 88:
            String s = originalScript.getPath();
            if (s.contains("startup")) {
                return '\"' + StringUtils.replaceAll(s, "startup", "shutdown") + '\"';
            } else {
                return null;
            }
        default:
            return null;
        }
    }

    /**
     * Returns a file name hint for the start script, not a directory. For example, type 29 on
     * Linux gives "startup.sh", and type 92 gives "jonas.bat" on Windows and a bare "jonas"
     * elsewhere. Types not listed give null.
     */
    public String resolveBinDir() {
        boolean windows = platform.isWindows();
        switch (getTypeId()) {
        case 28:
        case 65:
        case 75:
        case 79:
            return "run." + (windows ? "bat" : "sh");
        case 29:
        case 60:
        case 80:
            return "startup." + (windows ? "bat" : "sh");
        case 47:
            return "start[..]." + (windows ? "cmd" : "sh");
        case 54:
        case 59:
        case 64:
        case 76:
        case 90:
            return "start[..]." + (windows ? "cmd" : "sh") + " (in the bin directory of a domain)";
        case 58:
        case 66:
        case 89:
            return "geronimo" + (windows ? ".bat" : ".sh");
        case 72:
            return "start-server" + (windows ? ".bat" : ".sh");
        case 81:
            return "standalone." + (windows ? "bat" : "sh");
        case 86:
        case 87:
        case 88:
            return "startup." + (windows ? "bat" : "sh");
        case 92:
            return "jonas" + (windows ? ".bat" : "");
        }
        return null;
    }

    @Override
    protected Session createSettings(String name, String commandLine, String shutdownCommand) {
        Session settings = super.createSettings(name, commandLine, shutdownCommand);
        // Type 72 is the only type given a native console.
        switch (getTypeId()) {
        case 72:
            settings.setNativeConsole(true);
            break;
        }
        return settings;
    }

    /**
     * Only the domain types 54, 59, 64, 76 and 90 get a resolver that redirects to the domain's
     * bin directory. Type 47 is patched like a domain type but is not among them.
     */
    private ScriptResolver createScriptResolver() {
        switch (getTypeId()) {
        case 54:
        case 59:
        case 64:
        case 76:
        case 90:
            return new DomainBinScriptResolver(this);
        default:
            return null;
        }
    }

    private void resolveScripts() {
        // Must run before showPreview, which reads both files.
        originalScript = startScriptChooser.getSelectedFile();
        profilingScript = withZendenoSuffix(originalScript);
    }

    /**
     * The preview shows, in order: the integration description, the script path, the name of the
     * generated copy, an optional variable warning, a general note about JVM arguments, and then
     * the session description from appendDescription.
     */
    private void showPreview() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        describeIntegration(doc);
        appendText(doc, "\nStart script: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, originalScript.toString(), SummaryStep.BOLD_STYLE);
        appendText(doc, "\n\nA start script to be used for profiling will be created in the same directory. "
                + "The name of this script will be ", SummaryStep.PLAIN_STYLE);
        appendText(doc, profilingScript.getName(), SummaryStep.BOLD_STYLE);
        describeLocalConfigCopy(doc);
        appendText(doc, "\n\nAttention: ", SummaryStep.BOLD_STYLE);
        appendText(doc, "If necessary, please remove debugging arguments "
                + "and any -XX arguments from the java invocation in the profiling start script.", SummaryStep.PLAIN_STYLE);

        appendDescription(doc, commandLine);

        documentStyles.showDocument(doc);
    }

    /**
     * Adds the collision warning only for types whose script gets a JAVA_OPTS or CATALINA_OPTS
     * block. For the remaining types varName stays null and nothing is appended.
     */
    private void describeLocalConfigCopy(DefaultStyledDocument doc) {
        String varName = null;
        switch (getTypeId()) {
        case 28:
        case 65:
        case 75:
        case 79:
        case 81:
            varName = javaOptsVarName;
            break;
        case 29:
        case 60:
        case 80:
            varName = catalinaOptsVarName;
            break;
        case 86:
        case 87:
        case 88:
            varName = javaOptsVarName;
            break;
        }
        if (varName != null) {
            appendText(doc, "\n\nAttention: ", SummaryStep.BOLD_STYLE);
            appendText(doc, "If you have modified the variable ", SummaryStep.PLAIN_STYLE);
            appendText(doc, varName, SummaryStep.BOLD_STYLE);
            appendText(doc, ", please make sure that it does not collide with ZendeNo's modifications " 
                    + "which are clearly indicated in the generated script.", SummaryStep.PLAIN_STYLE);
        }
    }

    /**
     * Returns false when the anchor line is missing and the fallback question in indexOfLine is
     * declined, or when a domain script's java call cannot be rewritten. Throws for any type id
     * not listed. The anchor, and whether the block goes before or after it, depend on type and
     * platform; for example, types 28/65 insert right after the matched "set JAVA_OPTS=" line on
     * Windows or "JAVA_OPTS=" line elsewhere.
     */
    private boolean patchScript(List<String> lines) {
        boolean windows = platform.isWindows();
        if (isBlank(lines)) {
            FrontendUtil.showMessage(wizard, "The file " + originalScript.toString() + " is empty.", JOptionPane.ERROR_MESSAGE);
        }
        switch (getTypeId()) {
        case 28:
        case 65:
            return insertOptionLines(lines, javaOptsVarName, windows ? "set JAVA_OPTS=" : "JAVA_OPTS=", false);
        case 29:
        case 60:
        case 80: {
            // The block goes before the exec line on Unix and after :doneSetArgs on Windows.
            if (!insertOptionLines(lines,
                    catalinaOptsVarName,
                    windows ? ":doneSetArgs" : "exec ", !windows)) {
                return false;
            }
            // The start verb is then turned into run, with group 1 keeping the script reference.
            // For example, exec "$PRGDIR"/x.sh start becomes exec "$PRGDIR"/x.sh run.
            String regex, replace;
            if (windows) {
                regex = "call (.*) start";
                replace = "call $1 run";
            } else {
                regex = "exec (.*) start";
                replace = "exec $1 run";
            }
            replaceInLines(lines, regex, replace, false);
            return true;
        }
        case 92:
            // With these arguments the session command becomes the quoted profiling script
            // followed by start -fg.
            scriptArgs = " start -fg";
            return insertOptionLines(lines, javaOptsVarName, windows ? "setlocal" : "CLASSPATH=", false);
        case 58:
        case 66:
        case 89:
            scriptArgs = " run";
            return insertOptionLines(lines, javaOptsVarName, windows ? ":doneSetArgs" : "if [ \"$1\" = \"debug\" ] ; then", !windows);
        case 72:
            return insertOptionLines(lines, javaOptsVarName, windows ? ":doneSetArgs" : "if [ \"$1\" = \"debug\" ] ; then", !windows);
        case 75:
        case 79:
            return insertOptionLines(lines, javaOptsVarName, windows ? "if \"x%JAVA_HOME%\"" : "JAVA_OPTS=", true);
        case 81:
            return insertOptionLines(lines, javaOptsVarName, windows ? "if \"x%JAVA_HOME%\"" : "export JBOSS_HOME", true);
        case 86:
        case 87:
        case 88:
            if (!insertOptionLines(lines, javaOptsVarName, windows ? "SET EXECUTABLE=" : "EXECUTABLE=", false)) {
                return false;
            }
            return true;
        case 47:
        case 54:
        case 59:
        case 64:
        case 76:
        case 90: {
            // For domain types the vendor override comes first. Then the ZENDENO_OPTIONS block
            // goes right after the START WEBLOGIC marker comment, and finally the java invocation
            // is rewritten to pass that variable ahead of JAVA_VM.
            insertVendorLines(lines);
            if (!insertOptionLines(lines, profilerOptsVarName, windows ? "@REM START WEBLOGIC" : "# START WEBLOGIC", false)) {
                return false;
            }
            final boolean replaced;
            if (windows) {
                replaced = replaceInLinesSkippingVersion(lines,
                        "%JAVA_HOME%\\\\bin\\\\java %JAVA_VM%",
                        "%JAVA_HOME%\\\\bin\\\\java %ZENDENO_OPTIONS% %JAVA_VM%", true);
            } else {
                replaced = replaceInLinesSkippingVersion(lines,
                        "\\${JAVA_HOME}\\/bin\\/java \\${JAVA_VM}",
                        "\\${JAVA_HOME}\\/bin\\/java \\${ZENDENO_OPTIONS} \\${JAVA_VM}", true);
            }
            // If no java invocation was rewritten, the ZENDENO_OPTIONS variable would never
            // reach the JVM, so the script is rejected.
            if (!replaced) {
                reportInvalidScript(originalScript);
                return false;
            }
            return true;
        }
        }
        // Reached only for type ids without a case; every type listed in resolveBinDir has one.
        throw new RuntimeException("Unknown application server " + getTypeId());
    }

    /**
     * Runs only when the selected vendor's name is exactly "Oracle". Existing JAVA_VENDOR
     * assignments go through commentLines before the override is inserted, so the new line is
     * untouched. The block lands right after the SETLOCAL or #!/bin/sh line and reads header,
     * JAVA_VENDOR=Sun, footer, because each later insertion at idx goes in front of the earlier
     * ones.
     */
    private void insertVendorLines(List<String> lines) {
        if (getSettings().getSelectedVendor().getName().equals("Oracle")) {
            boolean windows = platform.isWindows();
            int idx = indexOfLine(lines, windows ? "SETLOCAL" : "#!/bin/sh");
            // Without an anchor line the script gets no vendor override and patching continues.
            if (idx == -1) {
                return;
            }
            commentLines(lines, windows ? "SET JAVA_VENDOR=" : "JAVA_VENDOR=", false);
            idx++;
            lines.addAll(idx, getFooterLines(null));
            if (windows) {
                lines.add(idx, "SET JAVA_VENDOR=Sun");
            } else {
                lines.add(idx, "JAVA_VENDOR=Sun");
            }
            lines.addAll(idx, getHeaderLines(null));
        }
    }

    /**
     * Returns false only when no anchor is found. The before flag chooses whether the block goes
     * at the anchor, pushing it down, or just after it.
     */
    private boolean insertOptionLines(List<String> lines, String varName, String lineToIndex, boolean before) {
        int idx = indexOfLine(lines, lineToIndex);
        if (idx == -1) {
            return false;
        }
        idx = before ? idx : idx + 1;
        // Insertions at the same idx are made bottom-up, footer first and header last. The final
        // block therefore reads header, JAVA_VM reset (domain types only), environment lines,
        // footer.
        lines.addAll(idx, getFooterLines(null));
        addEnvironmentLines(lines, idx, varName);
        switch (getTypeId()) {
        case 47:
        case 54:
        case 59:
        case 64:
        case 76:
        case 90:
            // For domain types JAVA_VM is cleared within the block. The rewritten java call then
            // relies on ZENDENO_OPTIONS instead of any VM selection from earlier in the script.
            List<String> contents = new ArrayList<>();
            if (platform.isWindows()) {
                contents.add("set JAVA_VM=");
            } else {
                contents.add("JAVA_VM=");
                contents.add("export JAVA_VM");
            }
            lines.addAll(idx, contents);
            break;
        }
        lines.addAll(idx, getHeaderLines(null));
        return true;
    }

    @Override
    protected String getLaunchCommand() {
        // Type 79 extends the inherited launch command with two JBoss MBean server system
        // properties; all other types keep it unchanged.
        String excludeHook = super.getLaunchCommand();
        switch (getTypeId()) {
        case 79:
            excludeHook += " -Djboss.platform.mbeanserver -Djavax.management.builder.initial=org.jboss.system.server.jmx.MBeanServerBuilderImpl";
            break;
        }
        return excludeHook;
    }

    @Override
    protected int indexOfLine(List lines, String lineToIndex) {
        // insertVendorLines also calls this, so the fallback question can appear there too. On
        // yes, the first line that is neither blank nor starts with the platform comment prefix is
        // used; with prefix #, the lines #!/bin/sh, # note, "", CP=x give index 3. If every line
        // is blank or a comment the last index is used, which is -1 for an empty list, so callers
        // still fail.
        int before = super.indexOfLine(lines, lineToIndex);
        if (before == -1 && FrontendUtil.askEnumOption(wizard,
                "The file " + originalScript.toString() + " does not seem to be\n"
                + "a " + getName() + " start script.\n"
                + "Should a fallback modification be attempted?",
                YesNo.YES, YesNo.NO, JOptionPane.WARNING_MESSAGE).isYes()) {
            String skipCharacters = platform.getCommentPrefix();
            for (ListIterator<String> it = lines.listIterator(); it.hasNext(); ) {
                String line = it.next();
                if (!line.startsWith(skipCharacters) && line.trim().length() > 0) {
                    before = it.previousIndex();
                    break;
                }
            }
            if (before == -1) {
                before = lines.size() - 1;
            }
        }
        return before;
    }
}
