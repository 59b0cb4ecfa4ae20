/*
 * Base class for the top-level profiler views. It keeps the action that owns the view and forwards
 * each lifecycle callback to every page returned by getPages(). Subclasses override these hooks
 * and call super first, so the pages are updated before the view's own state.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.ViewSwitchAction;
import com.zendeno.frontend.framework.tabs.BaseView;
import com.zendeno.frontend.framework.tabs.TableContext;
import com.zendeno.frontend.framework.tabs.TableRowSource;

public abstract class AbstractView extends TableContext<MainWindow> {

	public static final ViewOptions DEFAULT_OPTIONS = new ViewOptions();

	private ViewSwitchAction owner;

	public AbstractView(MainWindow window, ViewSwitchAction owner, TableRowSource<MainWindow> tabs) {
		super(window, tabs);
		this.owner = owner;
	}

	public ViewSwitchAction getOwner() {
		return owner;
	}

	/**
	 * Closing hands control to the owning action's switchToView and does not call super.onClose.
	 */
	@Override
	public void onClose() {
		owner.switchToView();
	}

	public void onSample(AnalysisSettings settings) {
	}

	public void onSampleSaved(AnalysisSettings settings) {
	}

	public void onStart() {
	}

	public void onStop() {
		for(BaseView page : getPages())
			page.onStop();
	}

	/**
	 * The page hooks do not share names with these: hiding calls each page's onReset, showing
	 * calls onActivate, pausing calls onDeactivate and a view reset calls onClear.
	 */
	public void onHide() {
		for(BaseView page : getPages())
			page.onReset();
	}

	public void onShow() {
		for(BaseView page : getPages())
			page.onActivate();
	}

	public void onPause() {
		for(BaseView page : getPages())
			page.onDeactivate();
	}

	public void onDisable() {
		for(BaseView page : getPages())
			page.onDisable();
	}

	public void onReset() {
		for(BaseView page : getPages())
			page.onClear();
	}

	public void onRefresh() {
		for(BaseView page : getPages())
			page.onRefresh();
	}
}
