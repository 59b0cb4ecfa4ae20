/*
 * Tabbed dialog for the method statistics view with a single Distribution Graph tab. Its own
 * loadFromModel and applyChanges do nothing and always succeed, because the tab's page loads and
 * applies through onReset and isComplete. showPanel finds a page by kind in the map that addPanel
 * fills during layoutContent.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.FrontendFrame;

import java.util.EnumMap;

import javax.swing.JPanel;

public class MethodStatisticsSettingsDialog extends ViewSettingsDialogBase {
	private DistributionSettingsPanel distributionPanel;
	private EnumMap panelsByKind;

	public MethodStatisticsSettingsDialog(FrontendFrame host) {
		super(host);
		// The map is created before buildDialog, because layoutContent puts the tab into it.
		panelsByKind = new EnumMap(DistributionKind.class);
		setTabsShown(true);
		buildDialog();
	}

	public ViewBase onShown() {
		return ((FrontendFrame)getSettingsHost()).getSession2().getLockView();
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

	public void showPanel(DistributionKind kind) {
		wrapWithToolBar((JPanel)panelsByKind.get(kind));
		setSuppressSelect(true);
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		// Created here so the page exists when layoutContent adds it as a tab.
		distributionPanel = new DistributionSettingsPanel(this);
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();
		setTitle("Method Statistics View Settings");
		addPanel("Distribution Graph", distributionPanel, DistributionKind.GRAPH);
	}

	private void addPanel(String title, PagePanel panel, DistributionKind kind) {
		addTab(title, panel);
		panelsByKind.put(kind, panel);
	}

	private static final String VIEW_KEY = "zendeno.views.cpu.statistics.settings";
}
