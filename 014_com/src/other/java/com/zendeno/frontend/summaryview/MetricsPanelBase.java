/*
 * Wraps a content view and builds primary, secondary and tertiary metric models, each pairing one
 * of the data source's metric sources with the matching source of the content. It lays out
 * optional extras above the content. The constructor stores the content before calling initMetrics
 * and initLayout; both can be overridden, and both run before any subclass fields are initialized.
 */
package com.zendeno.frontend.summaryview;

import com.welneria.framework.gui.menu.ItemModel;
import com.welneria.framework.gui.menu.MenuModel;
import com.welneria.framework.gui.menu.PopupModel;
import com.welneria.framework.gui.menu.ToolbarModel;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.ui.widgets.data.DataPanelBase;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Wraps a concrete view that defines the metrics and adds an optional title and extra controls
 * 
 */
public abstract class MetricsPanelBase<F extends ProfilerWindow> extends DataPanelBase<F> {
	/** Main content */
	private AutoUpdatable<F> content;

	/**
	 * Metrics
	 */
	private ItemModel primaryMetric;
	private ItemModel secondaryMetric;
	private PopupModel tertiaryMetric;
	
	protected MetricsPanelBase(AutoUpdatable<F> activeSource, AutoUpdatable<F> target) {
		super(activeSource);
		// The content must be set first because initMetrics and initLayout both read it.
		this.content = target;
		initMetrics();
		initLayout();
	}

	@Override
	public MenuModel getPrimaryMetric() {
		// Each call re-points the model at the content's current metric source before returning
		// it.
		primaryMetric.setSource(content.getPrimaryMetricSource());
		return primaryMetric;
	}

	@Override
	public MenuModel getSecondaryMetric() {
		secondaryMetric.setSource(content.getSecondaryMetricSource());
		return secondaryMetric;
	}
	
	@Override
	public ToolbarModel getTertiaryMetric() {
		tertiaryMetric.setSource(content.getTertiaryMetricSource());
		return tertiaryMetric;
	}
	
	protected AutoUpdatable<F> getContent() {
		return content;
	}
	
	protected void initMetrics() {
		primaryMetric = new ItemModel(getDataSource().getPrimaryMetricSource(), content.getPrimaryMetricSource());
		secondaryMetric = new ItemModel(getDataSource().getSecondaryMetricSource(), content.getSecondaryMetricSource());
		tertiaryMetric = new PopupModel(getDataSource().getTertiaryMetricSource(), content.getTertiaryMetricSource());
	}
	
	/**
	 * Layout
	 */
	protected void initLayout() {
		// One growing column with wrapping and no gap after rows; anything added by addExtras
		// comes before the content, which grows to take the remaining space.
		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
		addExtras();
		add(content, "grow, push");
	}
	
	protected void addExtras() {
	}

	@Override
	public JComponent getTableComponent() {
		return content.getTableComponent();
	}

}
