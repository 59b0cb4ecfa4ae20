/*
 * Wizard page where the user edits the custom probe's meta data script. The editor is created in
 * initComponents from the wizard's probe model, probe types and the wizard itself, and must exist
 * before onEnter, onLeave or createContent use it. onEnter loads the probe's meta data script into
 * the editor, or clears it when there is no probe. onLeave writes the edited text back into that
 * script, and isValidPage rejects a blank script.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.HtmlPane;
import com.sylanex.widgets.TitledSeparatorPanel;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.scripteditor.ScriptEditorPanel;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.config.probe.CustomProbe;
import com.zendeno.script.signature.ScriptConfig;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MetaDataPage extends WizardPage {
    public static final String KEY = MetaDataPage.class.getName();

    private ScriptEditorPanel<ScriptConfig> metaDataEditor;

    public MetaDataPage(CustomProbeEditor owner) {
        super(owner, KEY);
    }

    @Override
    protected String getTitle() {
        return "Define the meta data of the custom probe";
    }

    @Override
    public String getLabel() {
        return "Meta data";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        CustomProbeEditor wizard = getWizard();
        metaDataEditor = new ScriptEditorPanel<ScriptConfig>(wizard.getProbeModel(), wizard.getProbeTypes(), wizard);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        CustomProbe probe = getCustomProbe();
        // With no probe the editor is only cleared; with a probe the script is loaded together
        // with the meta data type bound to the wizard's current names.
        if (probe == null)
            metaDataEditor.setText("");
        else
            metaDataEditor.load(probe.getMetaDataScript(), CustomProbe.META_DATA_TYPE.withNames(getWizard().getNames()));
    }

    @Override
    protected void onLeave() {
        super.onLeave();
        CustomProbe probe = getCustomProbe();
        // Precondition: the wizard holds a probe, because its meta data script is fetched without
        // a null check and receives the editor's content.
        metaDataEditor.apply(probe.getMetaDataScript());
    }

    @Override
    public boolean isValidPage() {
        // Unlike the optional scripts checked through requireScript, this script has no checkbox
        // and is always required; whitespace-only text counts as empty, e.g. "  \n" trims to ""
        // and fails.
        if (metaDataEditor.getScriptText().trim().isEmpty()) {
            // When validation runs while another page is visible, the wizard first switches to
            // this page so the reported editor is on screen.
            if (!isShowing())
                navigateTo(KEY);
            reportMissing("the meta data script", metaDataEditor.getFocusComponent());
            return false;
        } else
            return super.isValidPage();
    }

    @Override
    protected JPanel createContent() {
        // One growing column; the push gap after the editor row moves the Quick Help rows to the
        // bottom.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]push[][]"));

        panel.add(new MultiLineLabel("Please enter the meta data script that defines the " +
                "capabilities of your probe."), "spanx, growx");

        panel.add(metaDataEditor, "spanx, growx");

        panel.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
        panel.add(new HtmlPane("First, you have to decide what kind of data your probe will publish." +
                "<p>The meta data interface that is passed into the method allows you to" +
                " configure all aspects of your probe. Please study the Javadoc for more information." +
                "<p>The default script gives some hints on how to start, but it cannot be used as is."),
                "spanx, growx");

        return panel;
    }
}
