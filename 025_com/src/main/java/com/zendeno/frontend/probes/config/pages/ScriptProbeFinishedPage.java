/*
 * The last page of the script probe wizard, showing a completion message. It disables the next
 * button, relabels the finish button as OK, and defines no loadValues or saveValues of its own.
 */
package com.zendeno.frontend.probes.config.pages;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ScriptProbeEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptProbeFinishedPage extends ProbeConfigPage {

    /**
     * Private, unlike the public CLASS_NAME constants of the other pages, so no other class can
     * name this page through the constant.
     */
    private static final String CLASS_NAME = ScriptProbeFinishedPage.class.getName();

    public ScriptProbeFinishedPage(ScriptProbeEditor session) {
        super(session, CLASS_NAME);
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getString("finished.index.label");
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("script.probe.config.completed.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Nothing follows this page, so next stays disabled and finish carries the OK label.
        nextButton.setEnabled(false);
        finishButton.setText(Messages.getString("ok.action"));
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0"));
        HtmlTextPane message = new HtmlTextPane();
        message.setText(FrontendMessages.getText("script.probe.finish",
                "The script probe configuration has been completed successfully. If you click OK, the script probe will be " +
                        "updated in the list of script probes.\n\n" +
                        "If the session is currently active, the new profiling settings have to be applied " +
                        "before the script probe becomes visible in the probes section."));
        // "wmin 0" lets the text pane shrink below its preferred width, so the message wraps to
        // the panel width instead of widening it.
        panel.add(message, "growx, wmin 0");
        return panel;
    }
}
