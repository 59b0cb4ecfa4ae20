/*
 * Edits the call graph view's configuration in a single-page dialog. createComponents builds the
 * three enum choosers, the checkboxes and the threshold field. initUi lays them out as a display
 * section, three chooser panels and a threshold section. updateControls copies the session's
 * CallGraphConfig into the controls, and applyChanges copies them back. The one rule linking
 * controls is that the threshold field is enabled only while the hide-outgoing checkbox is ticked,
 * and it is kept in step both when values are loaded and when the box is clicked.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EnumChooser;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.InputField;
import com.welneria.framework.gui.OptionLayout;
import com.zendeno.backend.config.CallGraphConfig;
import com.zendeno.backend.config.ComparisonConfig;
import com.zendeno.backend.config.options.ColorInformation;
import com.zendeno.backend.config.options.ColorScaleBase;
import com.zendeno.backend.config.options.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.graph.call.nodes.NodeIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CallGraphSettings extends AbstractSettingsDialog<MainWindow> implements ActionListener
{
    /**
     * Component name given to the hide-outgoing checkbox; it is public so other code can refer to
     * the same string.
     */
    public static final String HIDE_OUTGOING = "hideOutgoing";

    private EnumChooser<ColorInformation> colorInfoBox;
    private EnumChooser<ColorScaleBase> colorScaleBaseBox;
    private EnumChooser<TimeScale> timeScaleBox;
    private JCheckBox showSignatureBox;
    private JCheckBox shortenPackagesBox;
    private JCheckBox averageTimesBox;
    private JCheckBox hideOutgoingBox;
    private InputField thresholdField;

    public CallGraphSettings(MainWindow owner)
    {
        super(owner);
        // All controls go straight into the content panel in initUi, so the dialog runs untabbed.
        setTabbed(false);
        initDialog();
    }

    public CallGraphConfig getCallGraphConfig()
    {
        return getSession().getCallGraphConfig();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Only the hide-outgoing checkbox is handled here. Events from any other source go to the
        // base class unchanged, so dropping the else branch would cut off whatever the base class
        // does with them.
        if (event.getSource() == hideOutgoingBox)
        {
            updateThresholdEnabled();
        }
        else
        {
            super.actionPerformed(event);
        }
    }

    @Override
    protected void updateControls()
    {
        CallGraphConfig settings = getCallGraphConfig();
        colorInfoBox.setSelected(settings.getColorInformation());
        colorScaleBaseBox.setSelected(settings.getColorScaleBase());
        timeScaleBox.setSelected(settings.getTimeScale());
        showSignatureBox.setSelected(settings.isShowSignatureTooltips());
        shortenPackagesBox.setSelected(settings.isShortenPackages());
        averageTimesBox.setSelected(settings.isShowAverageTimes());
        hideOutgoingBox.setSelected(settings.isHideOutgoing());
        // The float threshold is shown through String.valueOf, so a stored 2.5 appears as "2.5"
        // and a whole 5 as "5.0".
        thresholdField.setText(String.valueOf(settings.getOutgoingThreshold()));
        // Needed because setSelected on a JCheckBox does not fire an ActionEvent, so
        // actionPerformed never sees this change and the field's enabled state would otherwise lag
        // behind the loaded value.
        updateThresholdEnabled();
    }

    @Override
    protected boolean applyChanges()
    {
        CallGraphConfig settings = getCallGraphConfig();

        // The threshold is parsed and stored before anything else, so a parse failure returns
        // before any other setting is written and the config stays as it was. The field is parsed
        // even while it is disabled. Float.parseFloat trims surrounding spaces and accepts forms
        // such as "2.5" or "1e1", while text like "abc" throws.
        try
        {
            settings.setOutgoingThreshold(Float.parseFloat(thresholdField.getText()));
        }
        catch (NumberFormatException e)
        {
            // Returning false reports that the changes were not applied; focus goes back to the
            // field so the bad text can be corrected.
            DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.decimal.number.alert"), null, 0);
            thresholdField.requestFocus();
            return false;
        }

        settings.setHideOutgoing(hideOutgoingBox.isSelected());
        settings.setColorInformation(colorInfoBox.getSelected());
        settings.setColorScaleBase(colorScaleBaseBox.getSelected());
        settings.setTimeScale(timeScaleBox.getSelected());
        settings.setShowSignatureTooltips(showSignatureBox.isSelected());
        settings.setShortenPackages(shortenPackagesBox.isSelected());
        settings.setShowAverageTimes(averageTimesBox.isSelected());
        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // Each chooser is filled with every constant of its enum via values(), so a constant added
        // to the enum shows up as an option without changes here.
        colorInfoBox = new EnumChooser<ColorInformation>(ColorInformation.values());
        colorScaleBaseBox = new EnumChooser<ColorScaleBase>(ColorScaleBase.values());
        timeScaleBox = new EnumChooser<TimeScale>(TimeScale.values());

        shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));

        showSignatureBox = new JCheckBox(FrontendMessages.getMessage("show.signature.tooltips.checkbox"));
        averageTimesBox = new JCheckBox(FrontendMessages.getMessage("show.average.times.in.brackets.checkbox"));
        hideOutgoingBox = new JCheckBox(FrontendMessages.getMessage("hide.outgoing.calls.with.less.than"));
        hideOutgoingBox.setName(HIDE_OUTGOING);
        thresholdField = new InputField(5);
        thresholdField.setSelectAllOnFocus(true);
        // Pinning the maximum size to the preferred size stops the layout from stretching the
        // field across the row.
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    @Override
    protected void initUi()
    {
        super.initUi();
        setTitle(FrontendMessages.getMessage("call.graph.view.settings.title"));
        JPanel panel = getContentPanel();

        panel.add(createDisplayPanel());
        panel.add(OptionLayout.createChooserPanel(FrontendMessages.getMessage("color.information.title"), colorInfoBox, FrontendMessages.getMessage("method.graph.color.information")));
        panel.add(OptionLayout.createChooserPanel(FrontendMessages.getMessage("color.scale.base.title"), colorScaleBaseBox, FrontendMessages.getMessage("method.graph.color.scale.base")));
        panel.add(OptionLayout.createChooserPanel(FrontendMessages.getMessage("time.scale.title"), timeScaleBox));
        panel.add(createThresholdPanel());
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();

        // Only the hide-outgoing box needs a listener of its own; its clicks arrive in
        // actionPerformed.
        hideOutgoingBox.addActionListener(this);
    }

    private JPanel createDisplayPanel()
    {
        JPanel panel = createOptionsSection(FrontendMessages.getMessage("display.options.title"));
        panel.add(showSignatureBox);
        OptionLayout.appendCheckBox(shortenPackagesBox, panel, FrontendMessages.getHtml("method.graph.shorten.packages", "If selected, components of package names in the graph are shortened to their first letter except for the last package name component. This increases the visual density of call nodes. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>."));
        OptionLayout.appendCheckBox(averageTimesBox, panel, HtmlText.AVERAGE_TIMES_HELP + FrontendMessages.getHtml("method.graph.show.average.times", "<p>The average time is always displayed with an automatic time scale, not with the time scale that is configured for the total times.</p>"));
        return panel;
    }

    private JPanel createThresholdPanel()
    {
        JPanel panel = createLastOptionsSection(FrontendMessages.getMessage("display.threshold.title"));
        // The MigLayout "split" keeps the checkbox, the field, the percent label and the help
        // button in one cell, with an unrelated-size gap after the checkbox.
        panel.add(hideOutgoingBox, "split, gapright unrel");
        panel.add(thresholdField);
        panel.add(new JLabel("%"));
        // The help text is a message pattern whose two placeholders are filled with HTML for the
        // normal and the shaded expand icon, in that order.
        panel.add(new HelpButton(FrontendMessages.buildHtml("method.graph.outgoing.threshold", "If configured, outgoing calls are not expanded on the first click if they are below the display threshold. The expand control for outgoing calls then changes from {0,comment:icon} to a {1,comment:icon}&#160;shaded icon and will open all remaining calls on the next click.").format(SwingLafUtils.iconHtml(NodeIcons.EXPAND_ICON), SwingLafUtils.iconHtml(NodeIcons.EXPAND_SHADED_ICON)), new JComponent[] {hideOutgoingBox, thresholdField}));
        return panel;
    }

    // The threshold only applies when hiding outgoing calls is enabled
    private void updateThresholdEnabled()
    {
        thresholdField.setEnabled(hideOutgoingBox.isSelected());
    }

    /**
     * CallGraphConfig is returned as the ComparisonConfig, so it must be a subtype of it.
     */
    @Override
    public ComparisonConfig getSettings()
    {
        return getCallGraphConfig();
    }
}
