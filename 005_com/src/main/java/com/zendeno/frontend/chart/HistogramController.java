/*
 * Base controller paired with a HistogramChart that owns its log-scale toggle. initialize creates
 * the toggle and sets its selected state from isLogEnabled. applyLogScale stores the new choice
 * through setLogScale, rebuilds the chart, saves the configuration asynchronously and notifies the
 * display. reloadSettings re-syncs the toggle and rebuilds the chart in the same way.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.view.graph.chart.option.LogScaleToggle;
import com.zendeno.config.ConfigManager;

public abstract class HistogramController<F extends ActiveViewHolder, T extends HistogramChart>
    extends AxisView<F, T> {

    /**
     * Null until initialize runs, so getOptions returns null before then.
     */
    private LogScaleToggle options;

    public HistogramController(FilterSectionPanel<F> display) {
        super(display);
    }

    protected abstract boolean isLogEnabled();

    protected abstract LogScaleToggle createOptions();

    protected abstract void setLogScale(boolean b);

    public LogScaleToggle getOptions() {
        return options;
    }

    public void applyLogScale(boolean ls) {
        // The setting is stored first so that the rebuild, the save and the display notification
        // all see the new value.
        setLogScale(ls);
        ((HistogramChart<?>) getChart()).rebuild();
        ConfigManager.getInstance().saveAsync();
        getDisplay().settingsChanged(getSettings());
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Must come before applyOptions, which dereferences the toggle.
        options = createOptions();
        applyOptions();
    }

    protected void applyOptions() {
        getOptions().setSelected(isLogEnabled());
    }

    @Override
    protected void reloadSettings() {
        super.reloadSettings();
        applyOptions();
        ((HistogramChart<?>) getChart()).rebuild();
    }
}
