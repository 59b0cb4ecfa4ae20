/*
 * Offers hot spot options as a combo box whose popup holds two radio groups, one for the summation
 * mode and one for unprofiled class handling, and turns their selection into a HotSpotConfig.
 * currentConfig reads the groups into a config and applyConfig writes a config back into them. The
 * superclass hooks getCurrentOption, applyOption and getDefaultOption delegate to these methods.
 * The same settings can come from console properties through loadFromProperties, and addParameters
 * and getSummationText describe the selected config for display.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ButtonGroupSupport;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.OptionComboBox;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.display.EnumKeyUtil;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class HotSpotOptionsPanel extends OptionComboBox implements PropertyChangeListener {
    public static final String OPTIONS_NAME = "hotspotOptions";

    private static final String UNPROFILED_KEY = "unprofiledclasses";

    /**
     * The allowed values are the two handling modes joined by a bar.
     */
    private static final CliOption UNPROFILED_CONSOLE_OPTION = new CliOption(UNPROFILED_KEY,
            UnprofiledHandling.SEPARATE.getMode() + "|" + UnprofiledHandling.ADD_TO_CALLING_CLASS.getMode(),
            CommonMessages.getString("unprofiled.classes.help.console"));

    private static final String SUMMATION_KEY = "valuesummation";
    private static final CliOption SUMMATION_CONSOLE_OPTION = new CliOption(SUMMATION_KEY,
            EnumKeyUtil.keysOf(SummationMode.values()),
            CommonMessages.getString("value.summation.help.console"));

    /**
     * Read only as a fallback when the unprofiled key is absent.
     */
    private static final String FILTERED_KEY = "filteredclasses";

    public static final String LABEL = FrontendMessages.getMessage("hot.spot.options.label");

    public static final String TITLE;

    private HotSpotType type;
    /**
     * When true, configureList omits the unprofiled classes radio group.
     */
    private boolean unprofiledOnly;

    private EnumRadioButtonGroup<SummationMode> modeBox;
    private EnumRadioButtonGroup<UnprofiledHandling> filterBox;

    public HotSpotOptionsPanel(HotSpotType type, boolean unprofiledOnly) {
        this.type = type;
        this.unprofiledOnly = unprofiledOnly;

        initialize();

        setName(OPTIONS_NAME);
    }

    public void setHotSpotType(HotSpotType type) {
        if (this.type != type) {
            this.type = type;
            // Only a changed type triggers this; the current radio selection is wrapped in a
            // config carrying the new type, whose text is computed from that type.
            setSelectedItem(currentConfig());
            repaint();
        }
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension result = super.getMinimumSize();
        // Width is fixed at 150 pixels whatever the superclass reports; the height is kept.
        result.width = 150;
        return result;
    }

    protected HotSpotConfig createDefaultConfig() {
        return new HotSpotConfig(type);
    }

    @Override
    protected Class<HotSpotConfig> getOptionType() {
        return HotSpotConfig.class;
    }

    @Override
    protected String getOptionKey() {
        // Builds the key from the text of a total, add-to-calling-class config, with " classes"
        // appended for every type but allocations.
        return new HotSpotConfig(SummationMode.TOTAL, UnprofiledHandling.ADD_TO_CALLING_CLASS, type) + (type != HotSpotType.ALLOCATIONS ? " classes" : "");
    }

    protected HotSpotConfig currentConfig() {
        return new HotSpotConfig(modeBox.getSelected(), filterBox.getSelected(), type);
    }
    
    protected void applyConfig(HotSpotConfig config) {
        modeBox.setSelected(config.getMode());
        filterBox.setSelected(config.getFilter());
    }

    @Override
    protected void populateOptions() {
        modeBox = new EnumRadioButtonGroup<>(SummationMode.values());
        filterBox = new EnumRadioButtonGroup<>(UnprofiledHandling.values());

        // Both groups share one action listener and one item listener from the superclass, so a
        // change in either group is reported the same way.
        ActionListener actionListener = createActionListener();
        modeBox.addActionListener(actionListener);
        filterBox.addActionListener(actionListener);

        ItemListener itemListener = createItemListener();
        modeBox.addItemListener(itemListener);
        filterBox.addItemListener(itemListener);
    }

    @Override
    protected void configureList(OptionComboBox.OptionListPanel panel) {
        panel.setLayout(new MigLayout("wrap", "[grow]"));

        panel.addOption(type.getCalculationLabel());
        for (JRadioButton button : modeBox.getButtons()) {
            // Each mode button is relabelled with the mode's description for the current type.
            button.setText(modeBox.getValueFor((Object) button).describe(type, true));
        }
        modeBox.addButtonsWith((ButtonGroupSupport.ComponentAdder) panel::addOption);
        modeBox.setConstraints("split 2, sgx buttons");
        modeBox.addButtonsTo(panel);

        if (!unprofiledOnly) {
            panel.addOption(CommonMessages.getString("unprofiled.classes.label"));
            filterBox.addButtonsWith((ButtonGroupSupport.ComponentAdder) panel::addOption);
            filterBox.setConstraints("split 2, sgx buttons");
            filterBox.addButtonsTo(panel);
        }
    }

    public boolean loadFromProperties(Properties properties) {
        String summationMode = properties.getProperty(SUMMATION_KEY, null);
        SummationMode mode = SummationMode.fromKey(summationMode);
        // An unrecognised value prints an error naming it and returns false before anything is
        // selected.
        if (mode == null) {
            CommandLine.printError(CommonMessages.getString("summation.mode.0.invalid.console", new Object[]{summationMode}));
            return false;
        }

        // The unprofiled key wins; the filtered key is consulted only when it is missing, so a
        // file that sets just the filtered key is still read.
        String filterMode = properties.getProperty(UNPROFILED_KEY, properties.getProperty(FILTERED_KEY, null));
        UnprofiledHandling handling = UnprofiledHandling.fromKey(filterMode);
        if (handling == null) {
            CommandLine.printError(CommonMessages.getString("unprofiled.classes.handling.0.invalid.console", new Object[]{filterMode}));
            return false;
        }

        // Both values parsed, so the combo box selection is replaced and true is returned.
        setSelectedItem(new HotSpotConfig(mode, handling, type));
        return true;
    }

    public void addParameters(List<ItemDescriptor> params) {
        // The selected option is expected to be a HotSpotConfig; its mode and handling become two
        // report parameters.
        HotSpotConfig config = (HotSpotConfig) getSelectedOption();
        params.add(new ItemDescriptor(CommonMessages.getString("hot.spot.calculation.parameter.label"), "hotSpotCalculation", config.getMode().describe(type, true)));
        params.add(new ItemDescriptor(CommonMessages.getString("unprofiled.classes.parameter.label"), "unprofiledClasses", config.getFilter().toString()));
    }

    public String getSummationText() {
        return ListUtil.formatSummary(((HotSpotConfig) getSelectedOption()).getMode().describe(type, false));
    }

    public void addConsoleOptions(List<CliOption> optionsList) {
        optionsList.add(UNPROFILED_CONSOLE_OPTION);
        optionsList.add(SUMMATION_CONSOLE_OPTION);
        // A third option for the fallback filtered key is registered with only a flag, alongside
        // the two described options.
        optionsList.add(new CliOption(FILTERED_KEY, true));
    }

    @Override
    protected void applyOption(Object option) {
        applyConfig((HotSpotConfig) option);
    }

    @Override
    protected Object getCurrentOption() {
        return currentConfig();
    }

    @Override
    protected Object getDefaultOption() {
        return createDefaultConfig();
    }

    static {
        // Static initializers run in textual order, so LABEL is already set when this appends the
        // colon.
        TITLE = LABEL + ":";
    }
}
