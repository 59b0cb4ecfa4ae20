/*
 * Wizard page where the user gives the custom probe a name and an optional description. onEnter
 * copies the probe's current values into two input fields, or blanks them when there is no probe.
 * onLeave stores the trimmed text back, and isValidPage requires a name before running the base
 * validation. The back button is hidden, so the user cannot go back from this page.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.widgets.TitledSeparatorPanel;
import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.ui.widgets.fields.InputField;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.config.probe.CustomProbe;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class NamePage extends WizardPage {
    public static final String KEY = NamePage.class.getName();

    private JTextField nameField;
    private JTextField descriptionField;

    public NamePage(CustomProbeEditor owner) {
        super(owner, KEY);
    }

    @Override
    protected String getTitle() {
        return "Describe Your Custom Probe";
    }

    @Override
    public String getLabel() {
        return "Name and description";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        nameField = new InputField();
        // setName gives each field a component name that is independent of its visible caption.
        nameField.setName("probeName");
        descriptionField = new InputField();
        descriptionField.setName("probeDescription");
        backButton.setVisible(false);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        CustomProbe probe = getCustomProbe();
        if (probe == null) {
            nameField.setText("");
            descriptionField.setText("");
        } else {
            nameField.setText(probe.getName());
            descriptionField.setText(probe.getDescription());
        }
    }

    @Override
    protected void onLeave() {
        super.onLeave();
        CustomProbe probe = getCustomProbe();
        // Trimming stores a name such as "  Foo " as "Foo"; needs a probe, since the values are
        // set on it without a null check.
        probe.setName(nameField.getText().trim());
        probe.setDescription(descriptionField.getText().trim());
    }

    @Override
    public boolean isValidPage() {
        // The name check runs first; when it returns false, && skips the base validation entirely.
        return requireText(KEY, nameField, "name") && super.isValidPage();
    }

    @Override
    protected JPanel createContent() {
        // Two columns, with captions in the first and growing fields in the second; the push gap
        // moves the Quick Help rows to the bottom.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]unrel[][]push[][]"));

        panel.add(new MultiLineLabel("Please enter a short name and optionally a longer description " +
                "to characterize your custom probe."),
                "spanx, growx");

        panel.add(new JLabel("Name:"));
        panel.add(nameField, "growx");

        panel.add(new JLabel("Description:"));
        panel.add(descriptionField, "growx");

        panel.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
        // The help is HTML, with the bullet icon inlined in front of the text through
        // SwingLafUtils.iconHtml.
        panel.add(new HtmlPane(SwingLafUtils.iconHtml(BULLET_ICON) +
                "A custom probe intercepts selected methods and optionally publishes " +
                "<br><br>" +
                "<ul>" +
                "<li>events" +
                "<li>payload information in the call tree" +
                "<li>telemetries" +
                "<li>statistics for control objects" +
                "</ul>" +
                "<br>The capabilities of the custom probe are defined via its meta-data configuration scripts." +
                "The method interceptions are defined for groups of methods with the same signature."),
                "spanx, growx");

        return panel;
    }
}
