/*
 * Lets a telemetry element plug into the display framework, handing nearly all of its behaviour to
 * static helpers in TelemetrySupport. Each lifecycle hook (show, hide, start, data refresh) first
 * runs the superclass step and then the matching helper. Row count, the row filter, the default
 * thresholds and the settings page come from the same helpers. The content it passes to the
 * superclass is read back as a TelemetriesView, and that view feeds the helper and settings
 * configuration.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.view.ViewHelper;
import com.welneria.framework.gui.view.ViewSettings;
import com.zendeno.backend.monitor.MonitorThresholds;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayContent;
import com.zendeno.frontend.display.base.WindowHolder;
import com.zendeno.frontend.display.base.elements.ContentContext;
import com.zendeno.frontend.display.base.elements.ContentElement;
import com.zendeno.frontend.display.base.elements.DataSource;
import com.zendeno.frontend.display.base.elements.ElementEditor;
import com.zendeno.frontend.monitor.settings.SettingsPageBase;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.TelemetryFilter;
import com.zendeno.frontend.views.toolbar.TelemetryContext;

public class TelemetryView extends ContentElement implements TelemetryFilter {

	/**
	 * The superclass is built first, so TelemetrySupport.setup works on an element whose content,
	 * data and window holder are already stored.
	 */
	public TelemetryView(TelemetriesView contents, TelemetryData data, WindowHolder<MainWindow> windowHolder) {
		super(contents, data, windowHolder);
		TelemetrySupport.setup(this);
	}

	/**
	 * Reads super.getContent() rather than getContent(), because getContent() below delegates here
	 * and would otherwise recurse; the cast relies on the superclass content being the
	 * TelemetriesView given to the constructor.
	 */
	public TelemetriesView getView() {
		return (TelemetriesView) super.getContent();
	}

	protected TelemetryEditor createEditor() {
		return new TelemetryEditor(this);
	}

	@Override
	protected SettingsPageBase getSettingsPage() {
		return TelemetrySupport.createSettings(this);
	}

	@Override
	public void onShow() {
		super.onShow();
		// The view is redrawn after the superclass has finished its own show handling.
		refreshView();
	}

	@Override
	public void onHide() {
		super.onHide();
		TelemetrySupport.hide(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		TelemetrySupport.start(this);
	}

	@Override
	public MonitorThresholds getThresholds() {
		return TelemetrySupport.defaultThresholds();
	}

	@Override
	protected ContentContext createContext() {
		TelemetryContext context = new TelemetryContext(this);
		return context;
	}

	@Override
	public void refreshData() {
		super.refreshData();
		TelemetrySupport.refresh((DataSource) this);
	}

	@Override
	public int getRowCount() {
		return TelemetrySupport.rowCount((DataSource) this);
	}

	@Override
	public boolean accepts(String rowKey) {
		return TelemetrySupport.accepts(rowKey, this);
	}

	@Override
	protected void buildContent() {
		super.buildContent();
		layoutContent();
	}

	@Override
	protected void configureHelper(ViewHelper helper) {
		// The TelemetrySupport settings are applied before the superclass configures the same
		// helper.
		TelemetrySupport.configureHelper(helper, getView());
		super.configureHelper(helper);
	}

	@Override
	protected void configureSettings(ViewSettings settings) {
		TelemetrySupport.configureSettings(settings, getView());
		super.configureSettings(settings);
	}

	/**
	 * Each call builds a new TelemetryEditor; no editor is kept between calls.
	 */
	@Override
	protected ElementEditor getEditor() {
		return createEditor();
	}

	@Override
	public DisplayContent getContent() {
		return getView();
	}

}
