/*
 * Final page of the custom probe wizard: it shows a closing message and turns the finish button
 * into an OK button. initComponents lets the base class set up the shared buttons first, then
 * disables next and relabels finish, and createContent supplies the message panel.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FinishPage extends WizardPage {
    private static final String KEY = FinishPage.class.getName();

    public FinishPage(CustomProbeEditor owner) {
        super(owner, KEY);
    }

    @Override
    public String getLabel() {
        return "Finished";
    }

    @Override
    protected String getTitle() {
        return "Custom probe configuration completed";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Runs after super.initComponents() so these two settings override what the base class set
        // up.
        nextButton.setEnabled(false);
        finishButton.setText("OK");
    }

    @Override
    protected JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0"));

        MultiLineLabel text = new MultiLineLabel();
        text.setText("The custom probe configuration has been completed successfully. " +
                "If you click OK, the custom probe will be updated in the list of custom probes.\n\n" +
                "If the session is currently active, the new profiling settings have to be applied " +
                "before the custom probe becomes visible in the probes section.");
        // wmin 0 lets the panel be narrower than the label's preferred width instead of being
        // widened by the long text.
        panel.add(text, "growx, wmin 0");

        return panel;
    }
}
