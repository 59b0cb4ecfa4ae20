package com.zendeno.frontend.probes.scriptconfig;

import com.welneria.framework.gui.CommonMessages;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Last wizard page; it only shows a completion message and turns the OK button into the final
 * action.
 */
public class ScriptProbeFinishPage extends ScriptProbePage {

    private static final String PAGE_ID = ScriptProbeFinishPage.class.getName();

    public ScriptProbeFinishPage(ScriptProbeEditorDialog dialog) {
        super(dialog, PAGE_ID);
    }

    public String getDisplayName() {
        return Messages2.getString("finished.index.label");
    }

    protected String getTitle() {
        return MessageBundle.getMessage("script.probe.config.completed.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // There is no page after this one, so Next is disabled.
        nextButton.setEnabled(false);
        okButton.setText(CommonMessages.getMessage("ok.action"));
    }

    protected JPanel createPanel() {
        JPanel result = new JPanel(new MigLayout("fillx, insets 0"));

        MessageLabel msgLabel = new MessageLabel();
        msgLabel.setText(MessageBundle.getText("script.probe.finish",
            "The script probe configuration has been completed successfully. "
                + "If you click OK, the script probe will be updated in the list of script probes.\n"
                + "\n"
                + "If the session is currently active, the new profiling settings have to be applied "
                + "before the script probe becomes visible in the probes section."));

        // The minimum width of 0 lets the multi-line message wrap instead of forcing the dialog
        // wider.
        result.add(msgLabel, "growx, wmin 0");

        return result;
    }
}
