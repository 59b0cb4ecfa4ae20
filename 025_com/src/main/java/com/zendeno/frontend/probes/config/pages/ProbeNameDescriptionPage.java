/*
 * The wizard page where a script probe gets its name and description. The text fields are created
 * in createComponents, filled from the ScriptProbe in loadValues and written back trimmed in
 * saveValues. isInputValid requires a non-empty name before the base checks run. The back button
 * is hidden here, and the layout stacks a header, the two labelled fields and a quick-help block.
 */
package com.zendeno.frontend.probes.config.pages;

import com.welneria.framework.gui.InfoPane;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.TitledSeparator;
import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.config.probes.ScriptProbe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ScriptProbeEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ProbeNameDescriptionPage extends ProbeConfigPage {

    public static final String CLASS_NAME = ProbeNameDescriptionPage.class.getName();

    /**
     * Set as the Swing component names of the two fields; they are public so code outside the page
     * can match the fields by name.
     */
    public static final String PROBE_NAME_COMPONENT = "probeName";
    public static final String PROBE_DESCRIPTION_COMPONENT = "probeDescription";

    private JTextField nameField;
    private JTextField descriptionField;

    public ProbeNameDescriptionPage(ScriptProbeEditor session) {
        super(session, CLASS_NAME);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("describe.script.probe.label");
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("name.and.description.index.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        nameField = new UndoTextField();
        nameField.setName(PROBE_NAME_COMPONENT);
        descriptionField = new UndoTextField();
        descriptionField.setName(PROBE_DESCRIPTION_COMPONENT);
        // Hidden on this page, so it offers no step backwards.
        backButton.setVisible(false);
    }

    @Override
    public void loadValues() {
        super.loadValues();
        ScriptProbe probeConfig = getProbeConfig();
        // Without a probe, both fields are cleared, so text from an earlier load does not linger.
        if (probeConfig == null) {
            nameField.setText("");
            descriptionField.setText("");
        } else {
            nameField.setText(probeConfig.getName());
            descriptionField.setText(probeConfig.getDescription());
        }
    }

    @Override
    protected void saveValues() {
        super.saveValues();
        ScriptProbe probeConfig = getProbeConfig();
        // Leading and trailing spaces are dropped before storing; for example, "  Orders " is
        // saved as "Orders".
        probeConfig.setName(nameField.getText().trim());
        probeConfig.setDescription(descriptionField.getText().trim());
    }

    @Override
    public boolean isInputValid() {
        // The && short-circuits: when checkNotEmpty returns false for the name, the base class
        // checks are skipped.
        return checkNotEmpty(CLASS_NAME, nameField, FrontendMessages.getMessage("enter.name.alert")) && super.isInputValid();
    }

    @Override
    protected JPanel createContentPanel() {
        // Two columns, with the second growing for the fields. The row gaps put an unrelated gap
        // after the header, and a push gap after the description row sends the separator and info
        // pane to the bottom.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]unrel[][]push[][]"));

        // The header spans both columns, so the label and field pairs start on the next row.
        panel.add(new HtmlTextPane(FrontendMessages.getMessage("script.probe.config.header.label")), "spanx, growx");

        panel.add(new JLabel(FrontendMessages.getString("name.label")));
        panel.add(nameField, "growx");

        panel.add(new JLabel(FrontendMessages.getString("description.label")));
        panel.add(descriptionField, "growx");

        panel.add(new TitledSeparator(FrontendMessages.getMessage("quick.help.title")), "spanx, growx");
        panel.add(
                new InfoPane(
                        FrontendMessages.getHtml("script.probe.info",
                                "A script probe intercepts selected methods and adds payload strings to the call tree. The payload strings are created by " +
                                        "scripts that use the intercepted method parameters." +
                                        "<p>For more flexible custom probes, see the \"Custom probes\" tab next to the \"Script probes\" tab.</p>")),
                "spanx, growx");

        return panel;
    }

}
