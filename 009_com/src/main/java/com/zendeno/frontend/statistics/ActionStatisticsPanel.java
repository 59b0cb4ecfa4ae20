/*
 * Adds one calculate action to a card panel. The action is built in createActions, then added to
 * the primary toolbar and to the status bar, each followed by a separator. It is also handed to
 * the calculate panel that becomes the empty card, so the same instance is used in all three
 * places.
 */
package com.zendeno.frontend.statistics;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.StatusBarBuilder;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.views.panels.actions.StatisticsAction;
import com.zendeno.frontend.calculate.CalculateAction;

import javax.swing.Action;

public abstract class ActionStatisticsPanel<F extends ProbeData> extends CardPanel<F> {

	private CalculateAction action;

	public ActionStatisticsPanel(ViewContext<F> context,
			ViewDataProvider<F> data) {
		super(context, data);

	}

	public void bindAction(StatisticsAction action) {
		bindAction((Action) action);
	}

	public CalculateAction getCalculateAction() {
		return action;
	}

	public ItemDescriptor[] getActionItems() {
		// Returns no extra items by default.
		return new ItemDescriptor[0];
	}

	@Override
	protected void createActions() {
		super.createActions();
		action = new CalculateAction(this);
	}

	@Override
	protected void buildPrimaryToolbar(MenuBuilder builder) {
		super.buildPrimaryToolbar(builder);
		builder.addAction(action, MenuBuilder.DEFAULT_GROUP);
		builder.addSeparator(MenuBuilder.DEFAULT_GROUP);
	}

	@Override
	protected void buildStatusBar(StatusBarBuilder builder) {
		super.buildStatusBar(builder);
		builder.addAction(action, StatusBarBuilder.DEFAULT_GROUP);
		builder.addSeparator(StatusBarBuilder.DEFAULT_GROUP);
	}

	@Override
	protected ToolbarPanel<F> createMainPanel() {
		// Reads the field set in createActions, so that method must run first or the calculate
		// panel receives a null spec.
		return createCalculatePanel(action);
	}
}
