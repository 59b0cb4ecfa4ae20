/*
 * Locate page for an existing start script of the chosen integration type. It shows the usual
 * script name when one is known and states that a new profiling script is generated beside the
 * chosen one. It fills FileLocatePage's hooks with start-script wording and adds the usual-name
 * note to both the Swing panel and the console hint.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.ExtensionFileFilter;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class StartScriptPage extends FileLocatePage {
    private static final String CLASS_NAME = StartScriptPage.class.getName();
    private static final String NOTE_PREFIX = "Note: the usual name of the start script is ";

    private static final String NOTICE_TEXT = 
        "The chosen startup script will not be modified. A new startup script for profiling " +
        "will be generated in the same directory.";

    private IntegrationType startupSource;
    /**
     * May be null; in that case neither the panel nor the console hint mentions a usual script
     * name.
     */
    private String usualScriptName;

    public StartScriptPage(WizardContext context, IntegrationType startupSource, String usualScriptName) {
        super(context, CLASS_NAME);
        this.startupSource = startupSource;
        this.usualScriptName = usualScriptName;
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Locate start script";
    }

    @Override
    protected String getLocateNoun(boolean prependArticle) {
        return (prependArticle ? "the " : "") + "start script";
    }

    @Override
    protected String getFileLabel(boolean prependArticle) {
        // Example: for an integration named X this gives "the start script for X" with the
        // article, or "start script for X" without it.
        return (prependArticle ? "the " : "") + "start script for " + startupSource.getName();
    }

    @Override
    protected boolean isLocateMode() {
        return true;
    }

    @Override
    public JPanel createContent() {
        JPanel panel = super.createContent();
        String scriptName = usualScriptName;
        if (scriptName != null) {
            panel.add(new JLabel(NOTE_PREFIX));
            JLabel fileNameLabel = new JLabel(scriptName);
            fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(Font.BOLD));
            panel.add(fileNameLabel, "gapleft 15");
        }
        // The instructions about taking the script from the remote computer are appended only when
        // the context has a platform set.
        panel.add(new WrappingTextLabel(NOTICE_TEXT + (getContext().getPlatform() != null ? "The start script has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field." : "")), "growx");
		return panel;
	}

    @Override
    protected FileFilter getFileFilter() {
        Platform platform = getContext().getPlatform();
        // Uses the script extensions of the target platform, or of the local system when no
        // platform is set in the context.
        return new ExtensionFileFilter(platform == null ? SystemUtil.getScriptExtensions() : platform.getScriptExtensions(), "Startup scripts");
    }

    @Override
    protected void printHint(Console console) {
        super.printHint(console);
        String scriptName = usualScriptName;
        if (scriptName != null) {
            console.println();
            console.println(NOTE_PREFIX + scriptName);
        }
    }
}
