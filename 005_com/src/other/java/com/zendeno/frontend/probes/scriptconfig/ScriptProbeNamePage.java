/*
 * Wizard page collecting the script probe's name and description. createComponents builds both
 * fields, gives each a Swing component name from the public constants, and hides the base help
 * panel. loadSettings copies the probe's name and description into the fields, or blanks them when
 * there is no probe. validate demands a non-empty name before the base checks run. saveSettings
 * writes both values back trimmed.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.OptionItem;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ScriptProbeNamePage extends ScriptProbePage {
    public static final String PAGE_ID = ScriptProbeNamePage.class.getName();

    public static final String NAME_FIELD_NAME = "probeName";

    public static final String DESCRIPTION_FIELD_NAME = "probeDescription";

    private JTextField nameField;

    private JTextField descriptionField;

    public ScriptProbeNamePage(ScriptProbeEditorDialog dialog) {
        super(dialog, PAGE_ID);
    }

    protected String getTitle() {
        return FrontendMessages.getMessage("describe.script.probe.label");
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("name.and.description.index.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // BasePanel is assigned to a JTextField field, so it has to be a JTextField subclass for
        // this to compile.
        nameField = new BasePanel();
        nameField.setName(NAME_FIELD_NAME);

        descriptionField = new BasePanel();
        descriptionField.setName(DESCRIPTION_FIELD_NAME);

        // The base help panel is hidden on this page; its guidance comes from the quick help
        // section in createPanel instead.
        helpPanel.setVisible(false);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        ScriptProbe probe = getProbeConfig();
        if (probe == null) {
            nameField.setText("");
            descriptionField.setText("");
        } else {
            nameField.setText(probe.getName());
            descriptionField.setText(probe.getDescription());
        }
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        ScriptProbe probe = getProbeConfig();
        // The trimmed name is passed to normalizePath on the probe, while the description is
        // trimmed and set directly. For example, a name typed as "  My probe " arrives as "My
        // probe".
        probe.normalizePath(nameField.getText().trim());
        probe.setDescription(descriptionField.getText().trim());
    }

    @Override
    public boolean validate() {
        // Because && short-circuits, a missing name skips the base validation, so only the name
        // alert is shown.
        return validateRequired(PAGE_ID, nameField, FrontendMessages.getMessage("enter.name.alert"))
            && super.validate();
    }

    protected JPanel createPanel() {
        // Two columns hold a label and a growing field. The row spec puts an unrelated gap after
        // the header, then uses push to move the two quick help rows to the bottom.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]unrel[][]push[][]"));

        result.add(new MessageLabel(FrontendMessages.getMessage("script.probe.config.header.label")), "spanx, growx");

        result.add(new JLabel(FrontendMessages.getMessage("name.label")));
        result.add(nameField, "growx");

        result.add(new JLabel(FrontendMessages.getMessage("description.label")));
        result.add(descriptionField, "growx");

        result.add(new OptionItem(FrontendMessages.getMessage("quick.help.title")), "spanx, growx");
        result.add(new HtmlLabel(FrontendMessages.getHtml("script.probe.info",
            "A script probe intercepts selected methods and adds payload strings to the call tree. "
                + "The payload strings are created by scripts that use the intercepted method parameters."
                + "<p>For more flexible custom probes, see the \"Custom probes\" tab next to the \"Script probes\" tab.</p>")),
            "spanx, growx");

        return result;
    }
}
