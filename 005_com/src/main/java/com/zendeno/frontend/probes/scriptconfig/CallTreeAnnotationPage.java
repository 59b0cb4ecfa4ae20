/*
 * Wizard page with one checkbox and an explanatory label below it, tied to a boolean flag on the
 * script probe being edited. createComponents builds the checkbox. loadSettings copies the probe's
 * ignore-recursive-calls flag into the checkbox, or clears it when there is no probe. saveSettings
 * writes the checkbox state back to that same flag. Both settings methods therefore need
 * createComponents to have run first. getSession returns the payload interception page's id
 * instead of the base class's null.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTreeAnnotationPage extends ScriptProbePage {
    public static final String PAGE_ID = CallTreeAnnotationPage.class.getName();

    /**
     * Stays null until createComponents runs; loadSettings, saveSettings and createPanel all read
     * it afterwards.
     */
    private JCheckBox annotatePayloadsBox;

    public CallTreeAnnotationPage(ScriptProbeEditorDialog dialog) {
        super(dialog, PAGE_ID);
        setHelpVisible(true);
    }

    protected String getTitle() {
        return FrontendMessages.getMessage("configure.call.tree.annotations.label");
    }

    public String getDisplayName() {
        return FrontendMessages.getMessage("call.tree.annotations.index.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        annotatePayloadsBox = new JCheckBox(FrontendMessages.getMessage("annotate.payloads.in.call.tree.checkbox"));
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        ScriptProbe probe = getProbeConfig();
        if (probe == null) {
            annotatePayloadsBox.setSelected(false);
        } else {
            annotatePayloadsBox.setSelected(probe.isIgnoreRecursiveCalls());
        }
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        ScriptProbe cfg = getProbeConfig();
        // Unlike loadSettings, there is no null check here, so a missing probe configuration
        // throws NullPointerException.
        cfg.setIgnoreRecursiveCalls(annotatePayloadsBox.isSelected());
    }

    protected JPanel createPanel() {
        // There is a single growing column, and wrap puts the checkbox and the help label on
        // separate rows.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));

        result.add(annotatePayloadsBox);

        // The gapleft uses the theme gap so the label sits indented under the checkbox text.
        result.add(new MessageLabel(FrontendMessages.getText("probes.config.call.tree.annotations",
            "By default, the call tree is annotated with links to the probe call tree view. "
                + "Alternatively, you can also chose to directly annotate the payloads into the call tree")),
            "spanx, growx, gapleft" + ThemeColors.GAP);

        return result;
    }

    public String getSession() {
        return PayloadInterceptionPage.PAGE_ID;
    }
}
