/*
 * Last page of the script probe wizard: it shows a completion message and leaves only the OK path
 * open. createComponents disables the next button and relabels the OK button with the shared
 * ok.action text. createPanel supplies a label explaining that OK updates the probe list. The
 * label also says an active session must have its profiling settings applied before the probe
 * appears.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptProbeFinishPage extends ScriptProbePage {

    private static final String PAGE_ID = ScriptProbeFinishPage.class.getName();

    public ScriptProbeFinishPage(ScriptProbeEditorDialog dialog) {
        super(dialog, PAGE_ID);
    }

    public String getDisplayName() {
        return FrontendMessages.getMessage("finished.index.label");
    }

    protected String getTitle() {
        return FrontendMessages.getMessage("script.probe.config.completed.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // No page follows this one, so the next button is turned off here.
        nextButton.setEnabled(false);
        okButton.setText(Messages.getString("ok.action"));
    }

    protected JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("fillx, insets 0"));

        MessageLabel msgLabel = new MessageLabel();
        msgLabel.setText(FrontendMessages.getText("script.probe.finish",
            "The script probe configuration has been completed successfully. "
                + "If you click OK, the script probe will be updated in the list of script probes.\n"
                + "\n"
                + "If the session is currently active, the new profiling settings have to be applied "
                + "before the script probe becomes visible in the probes section."));

        // With wmin 0 the label can shrink below its preferred width, so the message wraps inside
        // the dialog instead of widening it.
        result.add(msgLabel, "growx, wmin 0");

        return result;
    }
}
