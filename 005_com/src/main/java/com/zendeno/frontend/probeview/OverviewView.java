/*
 * Shows the telemetry charts of a ViewHost as timeline rows and keeps them current. The
 * constructor registers the view on the owner's event bus in two ways: as a FeatureKeys source
 * answered by isFeatureEnabled, and as a TelemetryData listener whose events queue a row update on
 * the Swing event thread. Mouse moves feed a hover handler. A click on a hovered link fires a
 * controller action chosen from the row's chart. Reordering rows or removing a custom entry writes
 * to the session order settings, saves the configuration and makes the host apply the change.
 */
package com.zendeno.frontend.probeview;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SystemOrderSettings;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.NamedItem;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.d.b.b.list.ListModel2;
import com.zendeno.frontend.d.b.b.list.PopupMenuHandler;
import com.zendeno.frontend.settings.SessionConfigUtils;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.telemetry.view.AbstractTelemetryView;
import com.zendeno.frontend.telemetry.view.TimelineMenuItem;
import com.zendeno.frontend.telemetry.view.TimelineRow;
import com.zendeno.frontend.telemetry.view.TimelineView;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.views.probes.handlers.ProbeHandler2;
import com.zendeno.frontend.views.telemetry.custom.CustomTelemetryView;
import com.zendeno.frontend.telemetry.actions.RemoveTelemetryAction;
import com.zendeno.frontend.telemetry.actions.TelemetryRefreshAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public class OverviewView
extends AbstractTelemetryView
implements DataListener, FeatureKeys {

	/**
	 * Assigned only in createActions, so both stay null until that override has run.
	 */
	private TelemetryRefreshAction primaryView;
	private RemoveTelemetryAction secondaryView;

	public OverviewView(ViewHost model) {
		super(model);
		setTitle(FrontendMessages.getMessage("overview.view.title"));

		EventBus eventBus = getOwner().getEventBus();
		// The cast hands this view to the bus as a FeatureKeys, so the bus can ask
		// isFeatureEnabled.
		eventBus.register((FeatureKeys)this);
		eventBus.addDataListener(TelemetryData.class, this, 10);
	}

	/**
	 * Calls super.getParentGroup rather than the override below, so the two methods don't recurse;
	 * the cast fails if the parent is not a ViewHost.
	 */
	public ViewHost updateLayout() {
		return (ViewHost)super.getParentGroup();
	}

	@Override
	protected void createActions() {
		super.createActions();

		primaryView = new TelemetryRefreshAction(this);
		secondaryView = new RemoveTelemetryAction(this);
	}

	public TelemetryRefreshAction getPrimaryView() {
		return primaryView;
	}

	public RemoveTelemetryAction getSecondaryView() {
		return secondaryView;
	}

	@Override
	protected Collection<? extends DataFeedChart<FrontendContext, ?>>
	clearHover() {
		return updateLayout().getCharts(false);
	}

	@Override
	protected TimelineMenuItem createRowHandler() {
		return new ProbeActionProvider(this);
	}

	@Override
	public FilterSectionPanel getParentGroup() {
		return updateLayout();
	}

	@Override
	public void refresh() {
		super.refresh();

		TelemetryHelper.refreshPanel(this);
	}

	@Override
	public int getViewIndex() {
		return TelemetryHelper.getSessionState(this);
	}


	@Override
	public boolean isFeatureEnabled(String feature) {
		// True for exactly "telemetry" while the view is showing or floating, or for
		// "probeTelemetries" when the host has probe telemetries; any other name gives false, and
		// a null name throws.
		return TelemetryHelper.isTelemetryTab(feature, this) ||
				(feature.equals("probeTelemetries") &&
				updateLayout().hasProbeTelemetries());
	}

	@Override
	protected void fillMenu(MenuBuilder builder) {
		TelemetryHelper.addMenuItems(builder, updateLayout());

		super.fillMenu(builder);
	}

	@Override
	protected void fillToolBar(ToolBarBuilder builder) {
		TelemetryHelper.addToolBarItems(builder, updateLayout());

		super.fillToolBar(builder);
	}

	@Override
	public void profilingDataAvailable(DataEvent event) {
		// Does no work on the calling thread; the row update is deferred through refreshLater.
		refreshLater();
	}

	public void refreshLater() {
		SwingUtilities.invokeLater(() -> {
			// Runs on the Swing event thread: refresh suspension is cleared first, then the rows
			// are updated.
			setRefreshSuspended(false);
			updateRows(false);
		});
	}

	@Override
	protected void rowClicked(MouseEvent e, TimelineRow row) {
		if (row.isLinkHovered()) {
			handleClickedItem(row);
		}
		else
			super.rowClicked(e, row);
	}

	private void handleClickedItem(TimelineRow row) {
		// The hover flag is cleared before the action runs, so the row no longer reports its link
		// as hovered.
		row.setLinkHovered(false);

		DataFeedChart component =
				row.getChart();

		// Probe panels fire the action ProbeHandler2 picks for their probe; other charts fire
		// "alloc" only for allocation telemetry and otherwise do nothing.
		if (component instanceof ProbeTelemetryPanel) {
			ProbeTelemetryPanel pp =
					(ProbeTelemetryPanel)component;

			runAction(ProbeHandler2.actionFor(pp.getProbeModel()));
		}
		else {
			MetricSeries telemetry =
					component.getTelemetry();

			if (telemetry.getType().isAllocation())
				runAction("alloc");
		}
	}

	private void runAction(String key) {
		// Looks the key up in the timeline controller's actions and fires it with an ActionEvent
		// whose id is 0 and whose command is null, then updates the scroll panel's view.
		TimelineView ui = (TimelineView)getPanel();
		ui.getController().getActions().getAction(key).actionPerformed(
				new ActionEvent(this, 0, null));
		ui.getScrollPanel().updateView();
	}

	protected void onRowSelected(TimelineRow row) {
		requestViewFocus();

		getOwner().getNavigation().getSelection().select(row.getChart().getNavigationTarget());
	}

	@Override
	protected void rowMouseMoved(TimelineRow row, MouseEvent e) {
		super.rowMouseMoved(row, e);

		showPopupMenuForEvent(row, e);
	}

	private void showPopupMenuForEvent(TimelineRow row, MouseEvent e) {
		ScrollPanel v =
				((TimelineView)getPanel()).getScrollPanel();

		// Adds the vertical scroll offset so y is in content coordinates: a mouse y of 40 with the
		// view scrolled by 300 gives 340.
		showPopupMenuAt(row, e.getX(),
				e.getY() + v.getVerticalValue());
	}

	private void showPopupMenuAt(TimelineRow row, int x, int y) {
		// With no row under the mouse, every row's link-hover flag is cleared; otherwise the hover
		// handler is updated for that row and point.
		if (row == null) {
			/*
			 * Mouse is outside the rows, don't highlight one of them
			 */

			ListModel2 m = getAllItems();
			int ct = m.size();

			for (int i = 0; i < ct; i++)
				((TimelineRow)m.getElementAt(i)).setLinkHovered(false);
		}
		else
			((TimelineView)getPanel()).getHoverHandler().update(row, x, y);
	}

	@Override
	protected void rowsReordered() {
		super.rowsReordered();

		// Walks the rows from top to bottom. Each custom view gets, as its before-type, the next
		// built-in type below it, or null if none follows; other charts are skipped. Example with
		// order [A, B] and rows C1, A, C2, B, C3: C1 gets A, C2 gets B, C3 gets null, fail stays
		// false and an empty string is passed on. With order [B, A], B follows A, so fail is set
		// and the labels of A and B are joined with commas.
		List<TelemetryGroup> groups = new ArrayList<>();
		ListModel2 m = getAllItems();
		List<TelemetryType> order = updateLayout().getTelemetryOrder();
		boolean fail = false;

		List<TelemetryType> built = new ArrayList<>();
		int ct = m.size();
		List<CustomTelemetryView> hasNoType = new ArrayList<>();

		for (int i = 0; i < ct; i++) {
			DataFeedChart component =
					((TimelineRow)m.get(i)).getChart();

			if (component instanceof CustomTelemetryView) {
				CustomTelemetryView p =
						(CustomTelemetryView)component;

				groups.add(p.getTelemetryEntry());
				hasNoType.add(p);
			}
			else if (component instanceof TelemetryProvider) {
				TelemetryType o = component.getTelemetry().getType();

				// A type missing from the order has index -1, so it sets fail whenever it follows
				// a listed type.
				if (built.size() > 0 && order.indexOf(o) <
						order.indexOf(built.get(built.size() - 1)))
					fail = true;

				built.add(o);

				for (CustomTelemetryView p : hasNoType)
					p.getTelemetryEntry().setBeforeType(o);

				hasNoType.clear();
			}
		}

		for (CustomTelemetryView p : hasNoType)
			p.getTelemetryEntry().setBeforeType((TelemetryType)null);

		String desired;
		desired = fail ? built.stream().map(t -> t.getLabel()).
				collect(Collectors.joining(",")) : "";

		SystemOrderSettings rootOrderSettings =
				getOwner().getSessionConf().getOrderSettings();
		// The settings change first, then the host applies the order, and saving comes last so it
		// writes the new order.
		rootOrderSettings.normalizePath(desired);
		rootOrderSettings.reorder(groups);
		updateLayout().applyOrder();
		ConfigManager.getInstance().saveAsync();
	}

	/**
	 * Only probe panels open a detail; any other selection, including null, is ignored.
	 */
	public void openSelectedDetail() {
		DataFeedChart component = getSelectedTelemetry();

		if (component instanceof ProbeTelemetryPanel) {
			ProbeTelemetryPanel panel =
					(ProbeTelemetryPanel)component;
			ProbeModel model = panel.getProbeModel();

			getOwner().getNavigation().showProbe(model);
		}
	}

	public void removeSelected() {
		// Only custom telemetry entries can be removed. The entry leaves the session order
		// settings, the configuration is saved, the session settings are reapplied and the host
		// rebuilds; other selections are ignored.
		DataFeedChart component = getSelectedTelemetry();

		if (component instanceof CustomTelemetryView) {
			CustomTelemetryView telemetryComponent =
					(CustomTelemetryView)component;
			TelemetryGroup group = telemetryComponent.getTelemetryEntry();
			SystemOrderSettings root =
					updateLayout().getOwner().getSessionConf().getOrderSettings();
			root.removeEntry(group);
			ConfigManager.getInstance().saveAsync();

			SessionConfigUtils.apply(getOwner().getSessionConf());
			updateLayout().rebuild();
		}
	}

	@Override
	protected PopupMenuHandler createPopupHandler() {
		// Each call builds a new ProbeActionProvider, the same kind of handler used for rows.
		return createRowHandler();
	}

	@Override
	protected void onItemSelected(NamedItem item) {
		onRowSelected((TimelineRow)item);
	}

}
