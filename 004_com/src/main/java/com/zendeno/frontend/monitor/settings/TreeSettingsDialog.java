/*
 * Base dialog for call-tree views that combines the HtmlText check-box panel, a time-scale
 * selector, a display-threshold panel and a percentage-calculation selector over the one
 * CallTreeConfig from getCallTreeConfig. Loading and applying delegate to the two panels. A
 * threshold change that affects the tree structure marks the dialog stale through ValueSelector.
 * Subclasses choose whether self time, the threshold and the time scale are offered.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.FormUtils;
import com.zendeno.config.view.CallTreeConfig;
import com.zendeno.config.view.ComparisonConfig;
import com.zendeno.config.view.option.PercentageCalculation;
import com.zendeno.config.view.option.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JPanel;

public abstract class TreeSettingsDialog extends ValueSelector {
    private HtmlText callTreeSettings;
    private EnumComboBox<TimeScale> timeScaleSelector;
    private DisplayThresholdPanel thresholdPanel;
    private EnumComboBox<PercentageCalculation> percentageSelector;

    protected TreeSettingsDialog(MainWindow mainWindow) {
        super(mainWindow);
        setScrollable(false);
        initDialog();
    }

    @Override
    public ComparisonConfig getSettings() {
        return getCallTreeConfig();
    }

    @Override
    protected void updateControls() {
        CallTreeConfig settings = getCallTreeConfig();
        callTreeSettings.loadSettings();
        timeScaleSelector.setSelectedValue((TimeScale) settings.getTimeScale());
        thresholdPanel.updateFromConfig();
        percentageSelector.setSelectedValue(settings.getPercentageCalculation());
    }

    @Override
    protected boolean applyChanges() {
        CallTreeConfig settings = getCallTreeConfig();
        callTreeSettings.saveSettings();
        settings.setTimeScale((TimeScale) timeScaleSelector.getSelectedValue());

        // By this point the check boxes and the time scale are already written. An invalid
        // threshold returns false before the percentage calculation is stored, and a change to the
        // threshold value or the hide flag sets the stale flag.
        switch (thresholdPanel.applyToConfig()) {
            case ERROR:
                return false;
            case OK_TREE_STRUCTURE_AFFECTED:
                setStale(true);
                break;
            default:
                // nothing to do
                break;
        }

        settings.setPercentageCalculation(percentageSelector.getSelectedValue());
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The suppliers are method references, so the panels read the config whenever they load or
        // save, while the MainWindow receiver of getSessionConf is bound now. showsTimeScale is
        // passed as HtmlText's showTime, so a subclass that hides the time scale also hides the
        // time and average-times boxes.
        callTreeSettings = new HtmlText(this::getCallTreeConfig, ((MainWindow) getFrontend())::getSessionConf, showsTimeScale(), showsSelfTime());
        timeScaleSelector = new EnumComboBox<TimeScale>(TimeScale.values());
        thresholdPanel = new DisplayThresholdPanel(this::getCallTreeConfig);
        percentageSelector = new EnumComboBox<PercentageCalculation>(PercentageCalculation.values());
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();
        JPanel panel = getContentPanel();

        panel.add(callTreeSettings);

        if (showsTimeScale()) {
            panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("time.scale.title"), timeScaleSelector));
        }
        if (showsThreshold()) {
            panel.add(thresholdPanel);
        }
        panel.add(FormUtils.createLabeledRow(FrontendMessages.getMessage("percentage.calculation.title"), percentageSelector));
    }

    protected abstract CallTreeConfig getCallTreeConfig();

    protected abstract boolean showsSelfTime();

    protected abstract boolean showsThreshold();

    protected boolean showsTimeScale() {
        return true;
    }
}
