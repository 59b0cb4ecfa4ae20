/*
 * Tabbed dialog for the monitor history graph with Recording and Time line tabs, each a page that
 * loads and applies its own settings. The dialog's own loadFromModel and applyChanges do nothing
 * and always succeed. showPanel finds a page by kind in the map that addPanel fills during
 * layoutContent.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.FrontendFrame;

import java.util.EnumMap;

import javax.swing.JPanel;

public class MonitorHistorySettingsDialog extends ViewSettingsDialogBase {
	private RecordingThresholdsSettings recordingPanel;
	private TimelineSettingsPanel timelinePanel;
	private EnumMap panelsByKind;

	public MonitorHistorySettingsDialog(FrontendFrame host) {
		super(host);
		// The map is created before buildDialog, because layoutContent puts both tabs into it.
		this.panelsByKind = new EnumMap(HistoryKind.class);
		setTabsShown(true);
		buildDialog();
	}

	public ViewBase onShown() {
		return ((FrontendFrame)getSettingsHost()).getSession2().getMonitorView();
	}

	protected void loadFromModel() {
	}

	protected boolean applyChanges() {
		return true;
	}

	@Override
	protected String getHelpKey() {
		return VIEW_KEY;
	}

	public void showPanel(HistoryKind kind) {
		wrapWithToolBar((JPanel)panelsByKind.get(kind));
		setSuppressSelect(true);
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		recordingPanel = new RecordingThresholdsSettings(this);
		// Both pages are created here so they exist when layoutContent adds them as tabs.
		timelinePanel = new TimelineSettingsPanel(this);
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();
		setTitle("Monitor History Graph View Settings");
		addPanel("Recording", recordingPanel, HistoryKind.RECORDING);
		addPanel("Time line", timelinePanel, HistoryKind.TIMELINE);
	}

	private void addPanel(String title, PagePanel panel, HistoryKind kind) {
		addTab(title, panel);
		panelsByKind.put(kind, panel);
	}

	private static final String VIEW_KEY = "zendeno.views.monitors.graphHistory.settings";
}
