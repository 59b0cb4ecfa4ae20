/*
 * Wizard page for the optional telemetry script of the custom probe. The CheckBoxField created in
 * initComponents gets no layout hint. onEnter loads the probe's telemetry script with the
 * telemetry type bound to the wizard's names, or clears the field when there is no probe. onLeave
 * applies the edit back to the probe. isValidPage fails only when the box is checked but the
 * script is blank.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.HtmlPane;
import com.sylanex.widgets.TitledSeparatorPanel;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.scripteditor.CheckBoxField;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.config.probe.CustomProbe;
import com.zendeno.script.signature.ScriptDescriptor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryPage extends WizardPage {
    public static final String KEY = TelemetryPage.class.getName();

    private CheckBoxField<ScriptDescriptor> telemetryEditor;

    public TelemetryPage(CustomProbeEditor owner) {
        super(owner, KEY);
    }

    @Override
    protected String getTitle() {
        return "Define the telemetry script for the custom probe";
    }

    @Override
    public String getLabel() {
        return "Telemetry script";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        CustomProbeEditor wizard = getWizard();
        // The layout hint is passed as null, unlike the ScriptsPage fields, which share one.
        telemetryEditor = new CheckBoxField<ScriptDescriptor>("Publish telemetry data",
                null, wizard.getProbeModel(), wizard.getProbeTypes(), wizard);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        CustomProbe probe = getCustomProbe();
        if (probe == null)
            telemetryEditor.setText("");
        else
            telemetryEditor.load(probe.getTelemetryDataScript(), CustomProbe.TELEMETRY_DATA_TYPE.withNames(getWizard().getNames()));
    }

    @Override
    protected void onLeave() {
        super.onLeave();
        CustomProbe probe = getCustomProbe();
        // Precondition: the wizard holds a probe, since its telemetry script is fetched without a
        // null check and receives the editor's content.
        telemetryEditor.apply(probe.getTelemetryDataScript());
    }

    @Override
    public boolean isValidPage() {
        // Base checks run first, then requireScript. A checked box with e.g. only spaces fails,
        // while an unchecked box passes whatever its text is.
        return super.isValidPage()
                && requireScript(KEY, telemetryEditor, "the telemetry data script");
    }

    @Override
    protected JPanel createContent() {
        // One growing column; the push gap after the editor row moves the Quick Help rows to the
        // bottom.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]push[][]"));

        panel.add(new MultiLineLabel("Please enter the telemetry data script that is " +
                "called once a second to publish telemetry data."), "spanx, growx");

        panel.add(telemetryEditor, "spanx, growx");

        panel.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
        panel.add(new HtmlPane("If you have configured your probe to publish " +
                "telemetry data in the meta data script, enter the telemetry script above." +
                "<p>The method is passed an <tt>int[]</tt> array argument whose length is equal" +
                " to the number of the defined telemetries. " +
                "The indices are used in the same order in which " +
                "you have defined your telemetries in the meta data script." +
                "<p>Set each array element to the telemetry value that " +
                "should be published for the current sample."),
                "spanx, growx");

        return panel;
    }
}
