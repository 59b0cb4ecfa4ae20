/*
 * Integrates ColdFusion (integration type 94) by editing its jvm.config in place. The wizard
 * component list is rebuilt to include the config panel. accepts reacts to two panel transitions.
 * Leaving textStyles for any panel other than sessionHelper sets originalFile, targetFile and
 * description and shows the notice. Leaving sessionHelper for textStyles patches the file and
 * stores a session that starts the server through the cfstart script next to the config. For any
 * type other than 94, getConfigFiles, getConfigFileName and patchJvmConfig throw
 * IllegalArgumentException.
 */
package com.zendeno.frontend.appserver.config;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.settings.SessionConfig2;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

public class ColdFusionConfigHandler extends ConfigFileHandler {
    private static final String[] CONFIG_FILE_NAMES = new String[] {"config"};

    public ColdFusionConfigHandler(String integrationID, Boolean is64BitByDefault) {
        super(integrationID, is64BitByDefault);
    }

    @Override
    public String[] getConfigFiles() {
        switch (getIntegrationType()) {
            case 94:
                return CONFIG_FILE_NAMES;
        }
        throw new IllegalArgumentException("Unknown type: " + getIntegrationType());
    }

    @Override
    public String getConfigFileName() {
        switch (getIntegrationType()) {
            case 94:
                // Gives a path relative to the installation, e.g. "cfusion/bin/jvm.config" when
                // the separator is a slash.
                return "cfusion" + platform.getSeparator() + "bin" + platform.getSeparator() + "jvm.config";
        }
        throw new IllegalArgumentException("Unknown type: " + getIntegrationType());
    }

    @Override
    public void setProject(IntegrationWizard project) {
        super.setProject(project);

        // Replaces the list the superclass set, putting configPanel after the start script entry
        // and before the port settings entry.
        components = new ConfigFileUtil[] { launchSettings, scriptSettings, filterStartScript(startScript), configPanel, filterPortSettings(portSettings), textStyles, sessionHelper };
    }

    @Override
    public boolean accepts(String sourcePanel, String destinationPanel) {
        // The second branch depends on the first: patching reads originalFile and targetFile and
        // reuses description, so the notice transition must happen before this one.
        if (sourcePanel.equals(textStyles.getName()) && !destinationPanel.equals(sessionHelper.getName())) {
            originalFile = configPanel.getSelectedFile();
            targetFile = resolveTargetFile(originalFile);
            description = getServerName() + " on " + getHostForSession();
            showConfigNotice();
        }
        else if (sourcePanel.equals(sessionHelper.getName()) && destinationPanel.equals(textStyles.getName())) {
            // When patching fails, the wizard is sent back to the config panel with the path
            // cleared and the move is refused.
            if (!patchJvmConfig()) {
                reportFailure();
                return false;
            }

            // The start command is passed so the session can launch ColdFusion itself; the
            // description is read back from the built session so later steps use the same text.
            SessionConfig2 scp = buildSession(description, getStartScriptCommand(), null);
            description = scp.getDescription();
            sessionHelper.setSession(scp);
        }
        return super.accepts(sourcePanel, destinationPanel);
    }

    protected File resolveTargetFile(File config) {
        switch (getIntegrationType()) {
            case 94:
                // Type 94 edits the selected file itself, so targetFile equals originalFile and
                // showConfigNotice shows its in-place variant.
                return config;
        }
        return toProfiledFile(config);
    }

    protected String getStartScriptCommand() {
        switch (getIntegrationType()) {
            case 94:
                // Example: a selected ".../cfusion/bin/jvm.config" yields
                // "\".../cfusion/bin/cfstart\"" on Unix, or the .bat name on Windows; originalFile
                // must already be set by accepts.
                return "\"" + originalFile.getParent() + File.separator + (platform.isWindows() ? "cfstart.bat" : "cfstart") + "\"";
        }
        return null;
    }

    @Override
    protected boolean needsRestart() {
        // True for type 94, because that type has a start command.
        return getStartScriptCommand() != null;
    }

    private boolean patchJvmConfig() {
        // The backup is taken before the file is read and rewritten; a failed copy is only
        // printed, so patching still goes ahead.
        backupConfigFile();

        LinkedList<String> list = readScriptLines(originalFile);
        if (list == null) {
            return false;
        }

        switch (getIntegrationType()) {
            case 94:
                String command = buildStartCommand();
                if (platform.isWindows()) {
                    command = escapeBackslashes(command);
                }
                // A config without a "java.args=" line aborts with a read error. The replacement
                // repeats the matched prefix, so the command and a trailing space land right after
                // it; escapeReplacement keeps characters in the command from being read as
                // replacement syntax.
                if (!replaceInLines(list, "java.args=",
                                           escapeReplacement("java.args=" + command + " "), false)) {
                    showScriptReadError(originalFile);
                    return false;
                }
                // Pattern.quote stops the '+' in the flag from acting as a regex quantifier; the
                // result is ignored because a config without the flag needs no change.
                replaceInLines(list, Pattern.quote("-XX:+UseParallelGC"), "", true);
                return writeScript(list, targetFile);
        }
        throw new IllegalArgumentException("Unknown type: " + getIntegrationType());
    }

    @Override
    protected void describeSession(DefaultStyledDocument doc, String serviceName, boolean localHost) {
        switch (getIntegrationType()) {
            case 94:
                super.describeSession(doc, serviceName, localHost);

                // On Windows ColdFusion runs as a service, which must be stopped so ZendeNo can
                // start the server itself.
                if (platform.isWindows()) {
                    ensureBlankLine(doc);
                    appendMarkup(doc, FrontendMessages.buildHtml("appserver.coldfusion.notice",
                                "<b>Important:</b> Before starting the session, you must " +
                                "<b>stop the {0,comment:service name} Windows service</b>, " +
                                "otherwise the application server cannot be started from ZendeNo.").format(serviceName)
                            );
                }
                break;
            default:
                super.describeSession(doc, serviceName, localHost);
        }
    }
}
