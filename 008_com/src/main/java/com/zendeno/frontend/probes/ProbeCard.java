/*
 * Holds one probe's views as cards in a CardLayout, with a tab bar below for switching between
 * them. The constructor builds one view per child ViewAction of the probe item, keyed by the
 * action's view name. It then lays out the panel, resets every view, and applies the session's
 * analysis settings once if there are any. Lifecycle calls, auto-refresh and state are passed on
 * to every view. Several of these calls cast views to ProbeViewListener, so every view the actions
 * create must implement it. Helpers find a view by its action class or by its export file
 * extension, select it, and keep the tab bar in step.
 */
package com.zendeno.frontend.probes;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.cardviews.ViewPanel;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.export.BaseView;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.probe.tracker.view.ProbeTrackerView;
import com.zendeno.frontend.probes.entries.ControlObjectViewAction;
import com.zendeno.frontend.probes.entries.EventViewAction;
import com.zendeno.frontend.probes.entries.TrackerViewAction;
import com.zendeno.frontend.probes.entries.ViewAction;
import com.zendeno.frontend.probes.events.EventsView;
import com.zendeno.frontend.views.ProbesView;
import com.sylanex.widgets.NoticePanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeCard extends ViewPanel<MainWindow> {

	private JPanel cardHolder;
	private CardLayout cardLayout;
	private ProbeItem probeGroup;
	private ProbeListPanel host;
	private ProbeTabBar tabBar;
	/**
	 * Keeps the views in creation order; viewsByName maps each view name to the same view objects.
	 */
	private List<BaseView<MainWindow>> views = new ArrayList<BaseView<MainWindow>>();
	private Map<String, BaseView<MainWindow>> viewsByName = new HashMap<String, BaseView<MainWindow>>();
	private BaseView<MainWindow> currentView;
	private String currentName;
	/**
	 * Makes applyInitialOptions take effect at most once per card.
	 */
	private boolean optionsLoaded = false;

	public ProbeCard(ProbeItem probeGroup, ProbeListPanel host) {
		super(host);
		this.probeGroup = probeGroup;
		this.host = host;
		createCards();
		initLayout();
		activateViews();
		AnalysisSettings settings = host.getSession();
		if (settings != null) {
			applyInitialOptions(settings);
		}
	}

	public ProbeListPanel getHost() {
		return host;
	}

	public ProbeTabBar getTabBar() {
		return tabBar;
	}

	public RefreshResult.ProbeDataEntry getProbeData() {
		return host.getStateFor(probeGroup);
	}

	public boolean hasProbeData() {
		RefreshResult.ProbeDataEntry raw = getProbeData();
		return raw != null && raw.isAvailable();
	}

	private void createCards() {
		cardHolder = new JPanel(cardLayout = new CardLayout());
		tabBar = new ProbeTabBar(this);
		List<? extends ViewAction> actions = getProbeGroup().getChildren();
		for (ViewAction action : actions) {
			BaseView<MainWindow> view = action.createView(this);
			views.add(view);
			String name = action.getViewName();
			viewsByName.put(name, view);
			cardHolder.add(view, name);
		}
		// The first action is shown without refresh, so during construction currentView is set but
		// not activated and the host is not told about a selection.
		if (actions.size() > 0) {
			ViewAction action = actions.get(0);
			tabBar.selectAction(action);
			showView(action.getViewName(), false);
		}
	}

	private void initLayout() {
		setBackground(Color.WHITE);
		// Uses one wrapping column: the first row (the card holder) grows, and an unrelated gap
		// separates it from the tab bar row.
		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]unrel[]"));
		add(cardHolder, "grow");
		add(tabBar, "growx");
		String notice = getProbeGroup().getNotice(getHost().isLocalAttach(), getHost().getCapabilities());
		if (notice != null) {
			// The notice is docked at the top; hidemode 3 makes it take no space while hidden.
			add(new NoticePanel(notice), "dock north, hidemode 3");
		}
	}

	public ProbeItem getProbeGroup() {
		return probeGroup;
	}

	public List<BaseView<MainWindow>> getViews() {
		return views;
	}

	public ProbesView getHeapWalker() {
		return (ProbesView) getOwner().getParentView();
	}

	public void selectView(String name) {
		showView(name, true);
	}

	/**
	 * currentName and currentView are set even for an unknown name; currentView then becomes null
	 * and the refresh branch is skipped. With refresh true, the view is activated and notified,
	 * and the host updates its selection.
	 */
	public void showView(String name, boolean refresh) {
		currentName = name;
		cardLayout.show(cardHolder, name);
		currentView = viewsByName.get(name);
		if (refresh && currentView != null) {
			currentView.activate();
			((ProbeViewListener) currentView).onSelected();
			host.updateSelection();
		}
	}

	private void activateViews() {
		for (BaseView<MainWindow> view : views) {
			view.onReset();
		}
	}

	public void onResume() {
		for (BaseView<MainWindow> v : views) {
			v.onActivate();
		}
	}

	public void onPause() {
		for (BaseView<MainWindow> v : views) {
			v.onDeactivate();
		}
	}

	public void onDetach() {
		for (BaseView<MainWindow> v : views) {
			v.onRelease();
		}
	}

	public void onDestroy() {
		for (BaseView<MainWindow> v : views) {
			v.onRefresh2();
		}
	}

	public void refreshCurrentView() {
		if (currentView != null) {
			((ProbeViewListener) currentView).onSelected();
		}
	}

	public BaseView<MainWindow> getCurrentView() {
		return currentView;
	}

	public String getCurrentName() {
		return currentName;
	}

	@Override
	public void refresh() {
		// A card that is not on screen ignores refresh entirely.
		if (!isShowing()) { return; }
		host.updateSelection();
		super.refresh();
		if (currentView != null) {
			currentView.activate();
			((ProbeViewListener) currentView).onSelected();
		}
	}

	@Override
	protected void onShown() {
	}

	public void setAutoRefresh(boolean value) {
		for (BaseView<MainWindow> view : views) {
			((ProbeViewListener) view).setAutoRefresh(value);
		}
	}

	public void applyState(AnalysisSettings state) {
		for (BaseView<MainWindow> view : views) {
			((ProbeViewListener) view).applyState(state);
		}
	}

	public void applyInitialOptions(AnalysisSettings settings) {
		// The flag is set even when the settings are empty, so every later call does nothing.
		if (!optionsLoaded) {
			if (!settings.isEmpty()) {
				for (BaseView<MainWindow> v : views) {
					((ProbeViewListener) v).applyInitialOptions(settings);
				}
			}
			optionsLoaded = true;
		}
	}

	public void showTrackingInfo(TrackingInfo trackingInfo) {
		ProbeTrackerView view = (ProbeTrackerView) selectViewByClass(TrackerViewAction.class);
		if (view != null) {
			view.showTrackingInfo(trackingInfo);
		}
	}

	public void showHandle(Long handle) {
		EventsView view = (EventsView) selectViewByClass(EventViewAction.class);
		view.showEventById(handle);
	}

	public void showStats(Long id) {
		ControlObjectsView view = (ControlObjectsView) selectViewByClass(ControlObjectViewAction.class);
		if (view != null) {
			view.openObjectById(id);
		}
	}

	public TimedFrame getStatsResult(Long id) {
		ControlObjectsView view = (ControlObjectsView) findViewByClass(ControlObjectViewAction.class);
		if (view != null) { return view.findObjectById(id); }
		return null;
	}

	/**
	 * Hides the current view before switching, selects the new one with refresh, syncs the tab
	 * bar, and returns the view stored under that name.
	 */
	private BaseView<MainWindow> selectViewByClass(Class<? extends ViewAction> viewClass) {
		ViewAction action = findProbeByClass(viewClass);
		String name = action.getViewName();
		if (currentView != null) {
			currentView.onHide();
		}
		selectView(name);
		tabBar.selectAction(action);
		return viewsByName.get(name);
	}

	private BaseView<MainWindow> findViewByClass(Class<? extends ViewAction> viewClass) {
		ViewAction action = findProbeByClass(viewClass);
		String name = action.getViewName();
		return viewsByName.get(name);
	}

	/**
	 * Compares the exact runtime class, so subclasses of cls never match; returns the first match
	 * or null.
	 */
	private ViewAction findProbeByClass(Class<? extends ViewAction> cls) {
		for (ViewAction action : probeGroup.getChildren()) {
			if (action.getClass() == cls) { return action; }
		}
		return null;
	}

	/**
	 * Matches the label against each view's export file extension. Because viewsByName is a
	 * HashMap, which view wins when two share an extension is not defined. Returns false if none
	 * match.
	 */
	public boolean selectViewByLabel(String label) {
		for (Map.Entry<String, BaseView<MainWindow>> entry : viewsByName.entrySet()) {
			if (label.equals(SelectionView.asExportView(entry.getValue()).getFileExtension())) {
				selectView(entry.getKey());
				return true;
			}
		}
		return false;
	}

	public boolean isCurrentProbeSet() {
		// Compares identity, not key equality.
		return host.getProbeList().getSelectedProbe() == probeGroup;
	}
}
