/*
 * Profiler view with a single MBeans tab. The tab's panel is held in a LazyComponent, built
 * through a factory that hands the panel this view, and getPanel returns that component's
 * instance. The icon and settings key are fixed constants.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.LazyComponent;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.views.mbeans.MBeansPanel;

import javax.swing.Icon;

public class MBeansView extends BaseView {
	public static final String TITLE = ViewType.MBEANS.getTitle();

	private static final String SETTINGS_KEY = "zendeno.mbean";
	private static final Icon SMALL_ICON = FrontendUtil.loadIcon("mbean_16.png");
	private static final Icon LARGE_ICON = FrontendUtil.loadIcon("mbean_32.png");

	private LazyComponent<MBeansPanel> panel;

	public MBeansView(FrontendContext c, ViewMode initialViewMode) {
		super(c, defaultModel, initialViewMode);

		setTitle(TITLE);
	}

	public MBeansPanel getPanel() {
		return panel.get();
	}

	@Override
	public Icon getIcon(boolean bigIcons) {
		return bigIcons ? LARGE_ICON : SMALL_ICON;
	}

	@Override
	public String getSettingsKey() {
		return SETTINGS_KEY;
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		panel = new LazyComponent<>(() -> new MBeansPanel(MBeansView.this));
	}

	@Override
	protected void registerViews() {
		super.registerViews();

		// Reads the panel field set in initComponents, so that method must have run first or the
		// tab would receive null.
		addTab(new ViewTab(ViewType.MBEANS, panel));
	}
}
