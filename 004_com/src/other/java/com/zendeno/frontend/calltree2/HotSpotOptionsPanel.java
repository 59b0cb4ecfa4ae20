/*
 * Lets the user choose how hot spot values are summed and how unprofiled classes are handled, and
 * carries that choice over to console use. createControls builds two radio groups, layoutPanel
 * places them under section labels, currentSetting reads them into a HotSpotSetting, and
 * applySetting pushes a setting back into them. loadProperties turns console properties into a
 * setting, addCommandOptions declares the matching options, and addParameters and
 * getCalculationText describe the current selection for exports. The hot spot type changes labels
 * and descriptions, but HotSpotSetting equality ignores it.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ButtonGroupSupport;
import com.welneria.framework.gui.OptionsSelector;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.cli.CliApplication;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.tree.UnprofiledClassesHandling;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.ParameterEntry;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class HotSpotOptionsPanel extends OptionsSelector implements PropertyChangeListener
{
    public static final String HOT_SPOT_OPTIONS_NAME = "hotspotOptions";

    private static final String UNPROFILED_CLASSES_KEY = "unprofiledclasses";
    /**
     * The value must be one of the two unprofiled class handling keys, joined with "|" in the
     * option description.
     */
    private static final CliOption UNPROFILED_CLASSES_OPTION = new CliOption(UNPROFILED_CLASSES_KEY,
            UnprofiledClassesHandling.SEPARATE.getKey() + "|"
                    + UnprofiledClassesHandling.ADD_TO_CALLING_CLASS.getKey(),
            FrontendMessages.getMessage("unprofiled.classes.help.console"));
    private static final String VALUE_SUMMATION_KEY = "valuesummation";
    /**
     * The allowed values are all ValueSummation values joined with pipes.
     */
    private static final CliOption VALUE_SUMMATION_OPTION = new CliOption(VALUE_SUMMATION_KEY,
            ExportView.joinWithPipes(ValueSummation.values()),
            FrontendMessages.getMessage("value.summation.help.console"));
    /**
     * An alternate key, read only when the unprofiledclasses key is absent.
     */
    private static final String FILTERED_CLASSES_KEY = "filteredclasses";

    public static final String HOT_SPOT_OPTIONS_LABEL = FrontendMessages.getMessage("hot.spot.options.label");
    public static final String HOT_SPOT_OPTIONS_PREFIX = HOT_SPOT_OPTIONS_LABEL + ":";

    private HotSpotType hotSpotType;
    /**
     * When true, the unprofiled classes group is still created and read but is not laid out.
     */
    private boolean hideUnprofiled;

    private RadioButtonGroup<ValueSummation> summationButtons;
    private RadioButtonGroup<UnprofiledClassesHandling> unprofiledButtons;

    public HotSpotOptionsPanel(HotSpotType hotSpotType, boolean hideUnprofiled)
    {
        this.hotSpotType = hotSpotType;
        this.hideUnprofiled = hideUnprofiled;

        initOptions();
        setName(HOT_SPOT_OPTIONS_NAME);
    }

    public void setHotSpotType(HotSpotType hotSpotType)
    {
        // Only a change of type re-selects. The current button state is rebuilt into a setting
        // that carries the new type.
        if (this.hotSpotType != hotSpotType)
        {
            this.hotSpotType = hotSpotType;

            setSelectedItem(currentSetting());
            repaint();
        }
    }

    protected HotSpotSetting createDefaultSetting()
    {
        return new HotSpotSetting(hotSpotType);
    }

    @Override
    protected Class<HotSpotSetting> getValueClass()
    {
        return HotSpotSetting.class;
    }

    @Override
    protected String getSummaryText()
    {
        // The summary is built from a fixed TOTAL and ADD_TO_CALLING_CLASS setting, not from the
        // current selection. Its text gets the only-profiled note from HotSpotSetting.toString,
        // and " classes" is appended for every type except ALLOCATIONS.
        HotSpotSetting valueSummation = new HotSpotSetting(ValueSummation.TOTAL,
                UnprofiledClassesHandling.ADD_TO_CALLING_CLASS, hotSpotType);
        return (valueSummation.toString() + ((hotSpotType != HotSpotType.ALLOCATIONS) ? " classes" : ""));
    }

    protected HotSpotSetting currentSetting()
    {
        // Both groups must already exist, so this works only after createControls has run.
        return new HotSpotSetting(summationButtons.getSelectedValue(), unprofiledButtons.getSelectedValue(),
                hotSpotType);
    }

    protected void applySetting(HotSpotSetting valueSummation)
    {
        summationButtons.setSelectedValue(valueSummation.getSummation());
        unprofiledButtons.setSelectedValue(valueSummation.getUnprofiledHandling());
    }

    @Override
    protected void createControls()
    {
        summationButtons = new RadioButtonGroup<>(ValueSummation.values());
        unprofiledButtons = new RadioButtonGroup<>(UnprofiledClassesHandling.values());

        // Both groups share one action listener and one item listener from the base selector, so a
        // change in either group is reported the same way.
        ActionListener acc = createActionListener();
        summationButtons.addActionListener(acc);
        unprofiledButtons.addActionListener(acc);

        ItemListener icc = createItemListener();
        summationButtons.addItemListener(icc);
        unprofiledButtons.addItemListener(icc);
    }

    @Override
    protected void layoutPanel(ContentPanel panel)
    {
        panel.setLayout(new MigLayout("wrap", "[grow]"));

        panel.addSectionLabel(hotSpotType.getCalculationName());

        // Button texts depend on hotSpotType, so they are set here at layout time from each
        // button's value.
        for (JRadioButton button : summationButtons.getButtons())
            button.setText(summationButtons.getValue((Object) button).getDescription(hotSpotType, true));

        summationButtons.setComponentAdder((ButtonGroupSupport.ComponentAdder) panel::addComponent);
        // MigLayout: "split 2" puts two buttons into each cell, and "sgx buttons" gives all of
        // them the same width group.
        summationButtons.setConstraints("split 2, sgx buttons");
        summationButtons.addTo(panel);

        if (!hideUnprofiled)
        {
            panel.addSectionLabel(FrontendMessages.getMessage("unprofiled.classes.label"));
            unprofiledButtons.setComponentAdder((ButtonGroupSupport.ComponentAdder) panel::addComponent);
            unprofiledButtons.setConstraints("split 2, sgx buttons");
            unprofiledButtons.addTo(panel);
        }
    }

    public boolean loadProperties(Properties properties)
    {
        // If parse returns null, the raw value, which may be null when the key is missing, is
        // reported and nothing is applied.
        String summation = properties.getProperty(VALUE_SUMMATION_KEY, null);
        ValueSummation valueSummation = ValueSummation.parse(summation);
        if (valueSummation == null)
        {
            CliApplication.printError(FrontendMessages.formatMessage("summation.mode.0.invalid.console",
                    new Object[]{summation}));
            return false;
        }

        // The unprofiledclasses value wins; filteredclasses is used only when the first key is
        // absent.
        String unprofiled = properties.getProperty(UNPROFILED_CLASSES_KEY,
                properties.getProperty(FILTERED_CLASSES_KEY, null));
        UnprofiledClassesHandling classesHandling = UnprofiledClassesHandling.parse(unprofiled);
        if (classesHandling == null)
        {
            CliApplication.printError(FrontendMessages.formatMessage("unprofiled.classes.handling.0.invalid.console",
                    new Object[]{unprofiled}));
            return false;
        }

        // Applied only after both values have parsed, so an invalid second value leaves the
        // current selection unchanged.
        setSelectedItem(new HotSpotSetting(valueSummation, classesHandling, hotSpotType));
        return true;
    }

    public void addParameters(List<ParameterEntry> parameters)
    {
        // Relies on the selection holding a HotSpotSetting, which getCurrentValue and
        // getDefaultValue provide.
        HotSpotSetting summation = (HotSpotSetting) getSelection();

        parameters.add(new ParameterEntry(FrontendMessages.getMessage("hot.spot.calculation.parameter.label"),
                "hotSpotCalculation", summation.getSummation().getDescription(hotSpotType, true)));
        parameters.add(new ParameterEntry(FrontendMessages.getMessage("unprofiled.classes.parameter.label"),
                "unprofiledClasses", summation.getUnprofiledHandling().toString()));
    }

    public String getCalculationText()
    {
        HotSpotSetting summation = (HotSpotSetting) getSelection();
        // Passes false as the second argument, unlike the true used for labels, and quotes the
        // text for use as a single command-line argument.
        return ArgumentSplitter.quote(summation.getSummation().getDescription(hotSpotType, false));
    }

    public void addCommandOptions(List<CliOption> options)
    {
        options.add(UNPROFILED_CLASSES_OPTION);
        options.add(VALUE_SUMMATION_OPTION);
        // The filteredclasses key is declared with only a boolean flag and no value description,
        // unlike the two options above.
        options.add(new CliOption(FILTERED_CLASSES_KEY, true));
    }

    /**
     * These three overrides connect the base selector's untyped value hooks to the HotSpotSetting
     * methods of this class.
     */
    @Override
    protected void applyValue(Object newValue)
    {
        applySetting((HotSpotSetting) newValue);
    }

    @Override
    protected Object getCurrentValue()
    {
        return currentSetting();
    }

    @Override
    protected Object getDefaultValue()
    {
        return createDefaultSetting();
    }
}
