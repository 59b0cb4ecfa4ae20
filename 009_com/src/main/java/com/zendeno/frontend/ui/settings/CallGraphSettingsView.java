/*
 * Single-page settings dialog for the call graph view, with three enum combo boxes, four check
 * boxes and a numeric threshold field. loadSettings copies the stored CallGraphSettings into the
 * controls. applySettings writes them back, but only after the threshold text parses as a float.
 * The threshold field is enabled only while the hide-outgoing box is selected, and this is kept in
 * step both on load and on each click of that box.
 */
package com.zendeno.frontend.ui.settings;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtil;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.InputField;
import com.zendeno.config.settings.CallGraphSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.config.option.MethodGraphColorScaleType;
import com.zendeno.config.option.MethodGraphColorTimeType;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.result.graph.GraphIcons;
import com.zendeno.frontend.statistics.CalculatePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CallGraphSettingsView extends AbstractSettingsView<FrontendFrame> implements ActionListener
{
    /**
     * Set as the Swing component name of the hide-outgoing check box; public so it can be
     * referenced outside this class.
     */
    public static final String HIDE_OUTGOING_NAME = "hideOutgoing";
    
    private EnumComboBox<MethodGraphColorTimeType> colorInformationBox;
    private EnumComboBox<MethodGraphColorScaleType> colorScaleBox;
    private EnumComboBox<TimeScale> timeScaleBox;
    
    private JCheckBox signatureTooltipsBox;
    private JCheckBox shortenPackagesBox;
    private JCheckBox averageTimesBox;
    private JCheckBox hideOutgoingBox;
    private InputField thresholdField;

    public CallGraphSettingsView(FrontendFrame frontend)
    {
        super(frontend);
        // Single page, unlike JfrEventsSettingsView, which sets multi-page mode.
        setMultiPage(false);
        init();
    }

    public CallGraphSettings getCallGraphSettings()
    {
        return getConfig().getCallGraphSettings();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only the hide-outgoing box is handled here; every other event source falls through to
        // the base dialog's handler.
        if (e.getSource() == hideOutgoingBox)
        {
            updateThresholdEnabled();
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void loadSettings()
    {
        CallGraphSettings settings = getCallGraphSettings();
        colorInformationBox.setSelectedValue(settings.getColorTimeType());
        colorScaleBox.setSelectedValue(settings.getColorScaleType());
        timeScaleBox.setSelectedValue(settings.getTimeScale());
        
        signatureTooltipsBox.setSelected(settings.isShowSignatureTooltips());
        shortenPackagesBox.setSelected(settings.isShortenPackages());
        averageTimesBox.setSelected(settings.isShowAverageTimes());
        hideOutgoingBox.setSelected(settings.isHideOutgoing());
        thresholdField.setText(String.valueOf(settings.getOutgoingThreshold()));
        
        // setSelected on a JCheckBox fires no action event, so the listener does not run during
        // loading. Without this call the field would keep whatever enabled state it had before.
        updateThresholdEnabled();
    }

    @Override
    protected boolean applySettings()
    {
        CallGraphSettings settings = getCallGraphSettings();
        
        // The threshold is parsed before any other setting is written, so a bad number leaves
        // every stored value unchanged. It is validated and stored even when hide-outgoing is off
        // and the field is disabled. Example: "1.5" stores 1.5f, while "abc" or an empty field
        // throws NumberFormatException.
        try
        {
            settings.setOutgoingThreshold(Float.parseFloat(thresholdField.getText()));
        }
        catch (NumberFormatException e)
        {
            // Returning false makes handleOk skip confirmation, so the dialog stays open. Focusing
            // the field, which selects all of its text on focus, lets the user retype the rejected
            // value directly.
            Resources.showMessage(this, FrontendMessages.getMessage("enter.decimal.number.alert"), null, JOptionPane.ERROR_MESSAGE);
            thresholdField.requestFocus();
            return false;
        }
        
        // Reached only after a valid threshold; the remaining controls cannot fail and are copied
        // as-is.
        settings.setHideOutgoing(hideOutgoingBox.isSelected());
        settings.setColorTimeType(colorInformationBox.getSelectedValue());
        settings.setColorScaleType(colorScaleBox.getSelectedValue());
        settings.setTimeScale(timeScaleBox.getSelectedValue());
        settings.setShowSignatureTooltips(signatureTooltipsBox.isSelected());
        settings.setShortenPackages(shortenPackagesBox.isSelected());
        settings.setShowAverageTimes(averageTimesBox.isSelected());
        
        return true;
    }
    
    @Override
    protected void createComponents()
    {
        super.createComponents();    
        
        colorInformationBox = new EnumComboBox<>(MethodGraphColorTimeType.values());
        colorScaleBox = new EnumComboBox<>(MethodGraphColorScaleType.values());
        timeScaleBox = new EnumComboBox<>(TimeScale.values());
        
        shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
        signatureTooltipsBox = new JCheckBox(FrontendMessages.getMessage("show.signature.tooltips.checkbox"));
        averageTimesBox = new JCheckBox(FrontendMessages.getMessage("show.average.times.in.brackets.checkbox"));
        // No text yet; createThresholdPanel sets it from the part of the threshold message before
        // the placeholder.
        hideOutgoingBox = new JCheckBox();
        hideOutgoingBox.setName(HIDE_OUTGOING_NAME);
        thresholdField = new InputField(5);
        // Pinning the maximum to the preferred size stops layouts that honour maximum size from
        // stretching the field.
        thresholdField.setSelectAllOnFocus(true);
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }
    
    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        // Call-graph-specific title, set after the base layout.
        setTitle(FrontendMessages.getMessage("call.graph.view.settings.title"));
        
        JPanel panel = getContentPanel();
        panel.add(createDisplayOptionsPanel());
        panel.add(FormUtil.createLabeledHelpPanel(FrontendMessages.getMessage("color.information.title"), colorInformationBox, 
                FrontendMessages.getMessage("method.graph.color.information")));
        panel.add(FormUtil.createLabeledHelpPanel(FrontendMessages.getMessage("color.scale.base.title"), colorScaleBox, 
                FrontendMessages.getMessage("method.graph.color.scale.base")));
        panel.add(FormUtil.createLabeledPanel(FrontendMessages.getMessage("time.scale.title"), timeScaleBox));
        panel.add(createThresholdPanel());
    }
    
    @Override
    protected void addListeners()
    {
        super.addListeners();
        // The dialog itself is the listener, so clicks on this box reach actionPerformed and
        // update the field's enabled state.
        hideOutgoingBox.addActionListener(this);
    }
    
    private JPanel createDisplayOptionsPanel()
    {
        JPanel panel = createSectionPanel(FrontendMessages.getMessage("display.options.title"));
        
        panel.add(signatureTooltipsBox);
        FormUtil.addWithHelp(shortenPackagesBox, panel, 
                FrontendMessages.getText("method.graph.shorten.packages", "If selected, components of package names in the " +
                        "graph are shortened to their first letter except for the last package name " +
                        "component. This increases the visual density of call nodes. For example, " +
                        "<tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to " +
                        "<tt>c.m.myapp.MyClass.myMethod</tt>."));
        // Combines the shared hotspot average-times help from HotspotSettingsPanel with a
        // paragraph specific to the call graph.
        FormUtil.addWithHelp(averageTimesBox, panel, HotspotSettingsPanel.AVERAGE_TIMES_HELP 
                + FrontendMessages.getText("method.graph.show.average.times", 
                		"<p>The average time is always displayed with an automatic time scale, not with the time scale " +
                		"that is configured for the total times.</p>"));
        
        return panel; 
    }
    
    private JPanel createThresholdPanel()
    {
        JPanel panel = createGridSectionPanel(FrontendMessages.getMessage("display.threshold.title"));
        
        // the "*" placeholder marks where the threshold field is placed between the two text parts
        String threshold = FrontendMessages.getMessage("hide.outgoing.calls.with.less.than.0", new Object[]{"*"});
        // The "split" constraint makes the box, field and trailing label share one cell, so the
        // three parts read as one sentence.
        hideOutgoingBox.setText(CalculatePanel.getTextBefore(threshold));
        panel.add(hideOutgoingBox, "split, gapright unrel");
        panel.add(thresholdField);
        panel.add(new JLabel(CalculatePanel.getTextAfter(threshold)));
        // The two icon arguments fill the {0} and {1} slots of the help text with the normal and
        // shaded expand icons. The component array ties the help label to the box and the field.
        panel.add(new HelpLabel(FrontendMessages.buildText("method.graph.outgoing.threshold",
                        "If configured, outgoing calls are not expanded on the first click if they are below the " +
                        "display threshold. The expand control for outgoing calls then changes from " +
                        "{0,comment:icon} to a {1,comment:icon}&#160;shaded icon and will open all remaining " +
                        "calls on the next click.").format(EdtRunner.iconArgument(GraphIcons.EXPAND_OUTGOING_ICON),
                        EdtRunner.iconArgument(GraphIcons.EXPAND_OUTGOING_SHADED_ICON)),
                new JComponent[]{hideOutgoingBox, thresholdField}));
        
        return panel;
    }
    
    private void updateThresholdEnabled()
    {
        thresholdField.setEnabled(hideOutgoingBox.isSelected());
    }

    @Override
    public ViewSettings getSettings()
    {
        // Lets the base type reach the call graph settings through the common ViewSettings type.
        return getCallGraphSettings();
    }
}
