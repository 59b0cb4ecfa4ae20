/*
 * Edits the call graph settings stored in the owning session's configuration. The widgets are
 * three radio groups for color information, color scale base and time scale, three display
 * checkboxes, and an outgoing-call threshold made of a checkbox and a decimal text field.
 * loadFromConfig copies the session's MethodGraphSettings into the widgets, and saveToConfig
 * writes them back, refusing to save when the threshold text is not a number. The view listens to
 * the threshold checkbox, so the text field is enabled only while the checkbox is selected.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.graph.actions.GraphComponent;
import com.zendeno.view.MethodGraphSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.MethodFilter;
import com.zendeno.view.config.option.TimeBasis;
import com.zendeno.view.config.option.TimeUnit2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CallGraphSettingsView extends NoticeComponent<SessionFrame> implements ActionListener {

    /**
     * Public constant that createComponents sets as the Swing component name of the hide-outgoing
     * checkbox.
     */
    public static final String HIDE_OUTGOING_NAME = "hideOutgoing";

    private RadioButtonGroup<TimeBasis> colorScale;
    private RadioButtonGroup<MethodFilter> percentBase;
    private RadioButtonGroup<TimeUnit2> timeScale;
    private JCheckBox signatureTooltips;
    private JCheckBox shortenPackages;
    private JCheckBox showAverageTimes;
    private JCheckBox hideOutgoingCheck;
    private DigitTextField thresholdField;

    public CallGraphSettingsView(SessionFrame owner) {
        super(owner);
        setTabbed(false);
        initialize();
    }

    /**
     * Reads the settings through the owner's session configuration on each call, so edits go to
     * the session the owning frame holds now, not to the global ProfilerConfig options used by the
     * comparison dialogs.
     */
    public MethodGraphSettings getSettings10() {
        return getOwner2().getSessionConf().getMethodGraphSettings();
    }

    @Override
    public ViewSettingsBase getSettings() {
        return getSettings10();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the threshold checkbox is handled here; events from any other source go to the
        // superclass handler unchanged.
        if (e.getSource() == hideOutgoingCheck) {
            updateThresholdEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void loadFromConfig() {
        MethodGraphSettings settings = getSettings10();
        colorScale.setSelectedItem(settings.getColorInformation());
        percentBase.setSelectedItem(settings.getColorScaleBase());
        timeScale.setSelectedItem(settings.getTimeScale());
        signatureTooltips.setSelected(settings.isShowSignature());
        shortenPackages.setSelected(settings.isShortenPackages());
        showAverageTimes.setSelected(settings.isShowAverageTimes());
        hideOutgoingCheck.setSelected(settings.isUseOutgoingThreshold());
        // The float threshold is shown through String.valueOf, e.g. 0.5f becomes "0.5".
        thresholdField.setText(String.valueOf(settings.getOutgoingThreshold()));
        // Needed after loading because JCheckBox.setSelected fires no action event, so
        // actionPerformed would not update the field's enabled state.
        updateThresholdEnabled();
    }

    @Override
    protected boolean saveToConfig() {
        MethodGraphSettings settings = getSettings10();
        try {
            // Parsed first so that a bad value aborts the save before any other setting is
            // written; text such as "1.5" becomes 1.5f, while empty or non-numeric text throws
            // NumberFormatException.
            settings.setOutgoingThreshold(Float.parseFloat(thresholdField.getText()));
        } catch (NumberFormatException e) {
            IconLoader.showMessage(this, "Please enter a decimal number.", null, 0);
            thresholdField.requestFocus();
            // Returning false reports a failed save, with focus already moved to the field that
            // needs correcting.
            return false;
        }
        // The threshold number is stored whether or not the checkbox is selected; the checkbox
        // state is saved as a separate flag.
        settings.setUseOutgoingThreshold(hideOutgoingCheck.isSelected());
        settings.setColorInformation(colorScale.getSelectedItem());
        settings.setColorScaleBase(percentBase.getSelectedItem());
        settings.setTimeScale(timeScale.getSelectedItem());
        settings.setShowSignature(signatureTooltips.isSelected());
        settings.setShortenPackages(shortenPackages.isSelected());
        settings.setShowAverageTimes(showAverageTimes.isSelected());
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Each radio group is built from all constants of its enum, as returned by values().
        colorScale = new RadioButtonGroup<>(TimeBasis.values());
        percentBase = new RadioButtonGroup<>(MethodFilter.values());
        timeScale = new RadioButtonGroup<>(TimeUnit2.values());

        shortenPackages = new JCheckBox("Shorten packages");
        signatureTooltips = new JCheckBox("Show signature tooltips");
        showAverageTimes = new JCheckBox("Show average times in brackets");

        hideOutgoingCheck = new JCheckBox("Initially hide outgoing calls with less than ");
        hideOutgoingCheck.setName(HIDE_OUTGOING_NAME);
        thresholdField = new DigitTextField(5);
        thresholdField.setDecimalAllowed(true);
        // Capping the maximum size at the preferred size stops the layout from stretching the
        // field beyond its initial width.
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Call Graph View Settings");
        JPanel panel = getMainPanel();
        panel.add(createDisplayOptionsPanel());
        panel.add(createHorizontalPanel("Color Information", colorScale,
            "This setting determines the meaning of the gray to red scale of the background color of node rectangles."));
        panel.add(createHorizontalPanel("Color Scale Base", percentBase,
            "This setting determines the percentage base for calculating the background color of node rectangles."));
        panel.add(createHorizontalPanel("Time Scale", timeScale));
        panel.add(createThresholdPanel());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Registers this view so that actionPerformed can toggle the threshold field when the
        // checkbox is clicked.
        hideOutgoingCheck.addActionListener(this);
    }

    private JPanel createDisplayOptionsPanel() {
        JPanel panel = createOptionsPanel("Display Options");
        panel.add(signatureTooltips);
        ComponentFactory.addAlignedRow(shortenPackages, panel,
            "If selected, components of package names in the graph are shortened to their first letter except for " +
            "the last package name component. This increases the visual density of call nodes. For example, " +
            "<tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>.");
        ComponentFactory.addAlignedRow(showAverageTimes, panel,
            "If selected, the total time divided by the number of invocations is shown in square brackets for " +
            "each node. This value is not displayed if the invocation count is 0, for example if an invocation has " +
            "not completed yet or if sampling is chosen as the method call recording type.<p>The average time is " +
            "always displayed with an automatic time scale, not with the time scale that is configured for the total " +
            "times.</p>");
        return panel;
    }

    private JPanel createThresholdPanel() {
        JPanel panel = createFormPanel("Display Threshold");
        // Checkbox, field and percent label are added one after another, so the threshold reads as
        // one sentence ending in a percent sign.
        panel.add(hideOutgoingCheck, "split");
        panel.add(thresholdField);
        panel.add(new JLabel("%"));
        panel.add(new ComponentGroup("If configured, outgoing calls are not expanded on the first click if they " +
            "are below the display threshold. The expand control for outgoing calls then changes from " +
            SwingLafUtils.iconHtml(GraphComponent.EXPAND_ICON) + " to a " +
            SwingLafUtils.iconHtml(GraphComponent.SHADED_EXPAND_ICON)+"&#160;shaded icon and will open all " +
            "remaining calls on the next click.", new JComponent[]{hideOutgoingCheck, thresholdField}));
        return panel;
    }

    private void updateThresholdEnabled() {
        // Only the enabled state changes; the text stays, and saveToConfig parses it whether or
        // not the checkbox is selected.
        thresholdField.setEnabled(hideOutgoingCheck.isSelected());
    }
}
