/*
 * Edits the servlet probe's URL options: whether events show full URLs, whether the call tree
 * splits on URLs, and which of three resolution modes does the splitting. createComponents builds
 * the widgets, and createContent lays them out and wires which controls depend on which.
 * readSettings copies ServletSettings into the widgets, and saveSettings writes them back after
 * recording each change with the built-in probes panel. The chosen mode is stored as an int
 * through ResolutionMode, and the "requestResolver" script is switched on only when the script
 * mode is chosen.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.agent.probe.hooks.ServletSettings;
import com.sylanex.ui.widgets.ChoiceGroup;
import com.sylanex.ui.widgets.HintLabel;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.ui.widgets.text.TagField;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * @view <b>JEE &amp; Probes: Servlets &amp; JSPs, page URL Splitting</b>
 */
public class UrlSplittingPanel extends ProbeOptionsPanel {
    private JCheckBox showFullUrlsBox;
    private ChoiceGroup<ResolutionMode> splitModeGroup;
    private JTextField paramsField;
    /**
     * Script editor that is filled from, and stored back to, the "requestResolver" script of the
     * probe config.
     */
    private ProbeOptionsPanel.ResolverPanel scriptResolverField;
    private JCheckBox splitUrlBox;

    public UrlSplittingPanel(ProbeListPanel parent) {
        super(parent);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        showFullUrlsBox = register(new JCheckBox("Show full URLs in events"));

        splitUrlBox = register(new JCheckBox("URL splitting in the call tree:"));
        // One radio button per ResolutionMode constant; the loop below registers each of its
        // buttons in turn.
        splitModeGroup = new ChoiceGroup<ResolutionMode>(
            ResolutionMode.values());
        for (JRadioButton b : splitModeGroup.getButtons()) {
            register(b);
        }
        paramsField = registerTextField(new TagField());
        scriptResolverField = new ProbeOptionsPanel.ResolverPanel();
    }

    @Override
    protected String getColumnConstraints() {
        // Column 1 holds the URL splitting box and column 2 the mode buttons. The growing column 3
        // holds the parameter field and the script editor. Rows after the first mode use "skip" to
        // leave column 1 empty.
        return "[][][grow]";
    }

    @Override
    protected JComponent createContent() {
        JPanel p = (JPanel) super.createContent();

        // The full URLs box spans all columns with a double indent, and it is passed to
        // bindEnabled with the probe's enabled checkbox rather than with splitUrlBox.
        p.add(SwingLafUtils.bindEnabled(showFullUrlsBox, getEnabledCheckBox()),
            "newline 0, spanx, gapleft " + 2 * SizeConstants.INDENT);

        p.add(decorate(splitUrlBox), "newline, gapleft "
            + SizeConstants.INDENT);
        // Each mode button goes through bindEnabled with splitUrlBox, and each mode's input goes
        // through it with its own mode button. The chain runs from splitUrlBox to the mode button
        // to the field.
        p.add(wrapWithSplitMode(splitModeGroup
            .getButton(ResolutionMode.PATH)));

        p.add(wrapWithSplitMode(splitModeGroup
            .getButton(ResolutionMode.REQUEST_PARAMETERS)), "newline, skip");
        // "split" lets the hint label share column 3 with the parameter field.
        p.add(wrapWithMode(paramsField, ResolutionMode.REQUEST_PARAMETERS),
            "growx, split");
        p.add(wrapWithMode(register(new HintLabel(
            "Enter a comma-separated list of request parameters that should be retained for URL splitting")),
            ResolutionMode.REQUEST_PARAMETERS));

        p.add(wrapWithSplitMode(splitModeGroup.getButton(ResolutionMode.SCRIPT)),
            "newline, skip");
        p.add(wrapWithMode(scriptResolverField, ResolutionMode.SCRIPT),
            "growx");

        return p;
    }

    /**
     * Returns b after handing it to bindEnabled with the radio button of the given mode, so the
     * call can sit inline inside p.add.
     */
    private <T extends JComponent> T wrapWithMode(T b, ResolutionMode mode) {
        return SwingLafUtils.bindEnabled(b, splitModeGroup.getButton(mode));
    }

    private <T extends JComponent> T wrapWithSplitMode(T b) {
        return SwingLafUtils.bindEnabled(b, splitUrlBox);
    }

    @Override
    protected void readSettings() {
        super.readSettings();

        ServletSettings p = getSettings();
        splitUrlBox.setSelected(p.isUrlSplitting());
        showFullUrlsBox.setSelected(p.isShowFullUrls());
        // fromValue maps the stored int back to a mode; for example, a stored 2 gives
        // REQUEST_PARAMETERS. A value that matches no constant gives null, and that null is passed
        // to setSelectedValue unchanged.
        splitModeGroup.setSelectedValue(ResolutionMode.fromValue(p
            .getSplitMode()));
        paramsField.setText(p.getRetainedParameters());
        loadScript(scriptResolverField, "requestResolver");
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        ServletSettings p = getSettings();
        BuiltInProbesPanel w = getBuiltInPanel();
        // Each track call gets the new widget value and the still-unchanged stored value, so it
        // must run before the matching setter. Swapping the two lines would make the old and new
        // values equal.
        w.trackBooleanChange(splitUrlBox.isSelected(), p.isUrlSplitting());
        p.setUrlSplitting(splitUrlBox.isSelected());
        w.trackBooleanChange(showFullUrlsBox.isSelected(), p.isShowFullUrls());
        p.setShowFullUrls(showFullUrlsBox.isSelected());
        // The mode is saved as its int; for example, SCRIPT is saved as 3.
        w.trackIntChange(splitModeGroup.getSelectedValue().getValue(), p.getSplitMode());
        p.setSplitMode(splitModeGroup.getSelectedValue().getValue());
        w.trackStringChange(paramsField.getText(), p.getRetainedParameters());
        p.setRetainedParameters(paramsField.getText());
        // Activates the resolver script only when SCRIPT is the selected mode. Choosing PATH, for
        // example, deactivates it, although its text is still stored on the next line.
        getProbeConfig().getScript("requestResolver").setActive(
            splitModeGroup.isSelected(ResolutionMode.SCRIPT));
        storeScript(scriptResolverField, "requestResolver");
    }

    /**
     * Maps each splitting mode to its radio button label (through toString) and to the int kept in
     * ServletSettings: PATH is 1, REQUEST_PARAMETERS is 2 and SCRIPT is 3.
     */
    private enum ResolutionMode {
        PATH("Request path only", 1),
        REQUEST_PARAMETERS("Retain request parameters:", 2),
        SCRIPT("Resolve with script:", 3);

        private String label;
        private int value;

        /**
         * Linear search over the constants; it returns null when no constant has the given value,
         * for example 0 or 4.
         */
        public static ResolutionMode fromValue(int value) {
            for (ResolutionMode p : values()) {
                if (p.getValue() == value) {
                    return p;
                }
            }

            return null;
        }

        private ResolutionMode(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Casts the probe config's settings to ServletSettings, so this panel assumes it is attached
     * to a probe whose settings have that type.
     */
    private ServletSettings getSettings() {
        return (ServletSettings) getProbeConfig().getSettings();
    }

    @Override
    protected boolean hasDefaultOptions() {
        return false;
    }
}
