/*
 * A telemetry view whose chart switches between line and area graphs. The chosen style is stored
 * in the view's ProbeSettings, and changing it saves the configuration and refreshes the view by
 * its settings id. initActions creates the two GraphTypeAction objects. createGraphTypeMenu builds
 * a radio menu from them for both the view menu and the toolbar, each with its own ButtonGroup,
 * and each popup syncs its selection with the stored style whenever it opens. refreshChart runs
 * after construction and after every reinitialize.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.NamedMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ProbeSettings;
import com.zendeno.core.model.telemetry.DataFeed;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.view.pane.DataSource;
import com.zendeno.frontend.view.pane.ViewModel;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.view.pane.graph.action.GraphTypeAction;
import com.zendeno.settings.option.GraphStyle;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class GraphTypeTelemetryView<F extends FrontendContext, T extends DifferentialGraphView<F>> extends TelemetryView<F, T>
{
	/**
	 * Assigned in initActions; setGraphTypeEnabled and createGraphTypeMenu need both of these to
	 * be set.
	 */
	private GraphTypeAction lineAction;
	private GraphTypeAction areaAction;

	private ButtonGroup graphTypeGroup;

	public GraphTypeTelemetryView(DataSource<F> dataSource, DataFeed dataModel, ViewModel<F> viewModel)
	{
		super(dataSource, dataModel, viewModel);
		refreshChart();
	}

	public GraphTypeAction getLineAction()
	{
		return lineAction;
	}

	public GraphTypeAction getAreaAction()
	{
		return areaAction;
	}

	public GraphStyle getGraphType()
	{
		return getGraphModel().getGraphStyle();
	}

	public ProbeSettings getGraphModel()
	{
		// Casts the settings, so a view with any other settings type fails here with a
		// ClassCastException.
		return (ProbeSettings) getSettings();
	}

	public void setGraphType(GraphStyle graphType)
	{
		// The style is stored first, then the configuration is saved, then the view is refreshed,
		// so the rebuilt view reads the new style.
		getGraphModel().setGraphStyle(graphType);
		ConfigManager.getInstance().save();
		getViewManager().refreshView(getSettings().getId());
	}

	@Override
	protected void initActions()
	{
		super.initActions();
		lineAction = new GraphTypeAction(this, GraphStyle.LINE);
		areaAction = new GraphTypeAction(this, GraphStyle.AREA);
	}

	@Override
	protected void addMenuItems(MenuBuilder menuBuilder)
	{
		super.addMenuItems(menuBuilder);
		graphTypeGroup = new ButtonGroup();
		// The menu and its separator share the same priority, so they stay together.
		menuBuilder.addMenu(createGraphTypeMenu(graphTypeGroup), MenuBuilder.PRIORITY_NORMAL + 50);
		menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
	}

	@Override
	protected GraphToolbarBase createMenuPanel()
	{
		return new GraphTypeToolbar(this);
	}

	@Override
	protected void reinitialize()
	{
		super.reinitialize();
		refreshChart();
	}

	protected void refreshChart()
	{
		Chart chart = getChart();
		chart.recalculate();
		chart.repaint();
		chart.getAxis().update();
	}

	protected void setGraphTypeEnabled(boolean enabled)
	{
		lineAction.setEnabled(enabled);
		areaAction.setEnabled(enabled);
	}

	public JMenu createGraphTypeMenu(ButtonGroup buttonGroup)
	{
		JMenu graphTypeMenu = new NamedMenu("Graph Type");
		graphTypeMenu.setIcon(DialogUtil.GRAPH_TYPE_ICON);
		// Area comes before line in the menu.
		JRadioButtonMenuItem item = areaAction.createRadioMenuItem();
		graphTypeMenu.add(item);
		buttonGroup.add(item);
		item = lineAction.createRadioMenuItem();
		graphTypeMenu.add(item);
		buttonGroup.add(item);
		// The style can change through the other menu, which has its own group, so the selection
		// is recomputed each time this popup opens. The loop stops at the first matching item.
		graphTypeMenu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				GraphStyle currentType = getGraphType();
				for (Enumeration<AbstractButton> it = buttonGroup.getElements(); it.hasMoreElements(); )
				{
					JRadioButtonMenuItem item2 = (JRadioButtonMenuItem) it.nextElement();
					GraphTypeAction action = (GraphTypeAction) item2.getAction();
					if (action.getGraphStyle() == currentType)
					{
						buttonGroup.setSelected(item2.getModel(), true);
						break;
					}
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
		return graphTypeMenu;
	}
}
