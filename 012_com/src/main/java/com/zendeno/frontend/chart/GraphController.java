/*
 * Chart host that offers a choice between line and area graph types. Two ItemActions bound to
 * GraphType values back a radio-button menu, and the popup menu is a GraphTypeMenu. The chosen
 * type lives in the view's GraphViewSettings. setMode writes it, refreshes the main windows and
 * calls refreshView, which rebuilds and repaints the graph and syncs the popup and menu selection
 * to the stored type. The menu items wrap the actions made in initZoomActions, so that has to run
 * before addMenus.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ShortcutMenu;
import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.settings.GraphViewSettings;
import com.zendeno.frontend.chart.options.GraphType;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.chart.actions.ItemAction;
import com.zendeno.frontend.ui.components.ImportContext;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public abstract class GraphController<F extends GraphModel, T extends DifferentialGraph<F>> extends Host<F, T> {
  private ItemAction lineAction;
  private ItemAction barAction;
  /**
   * Radio items of the Graph Type menu; refreshView keeps its selection in line with the settings.
   */
  private ButtonGroup modeGroup;

  public GraphController(AbstractTabbedView<F> view, ProfileData data, ViewContext<F> viewContext) {
    super(view, data, viewContext);
  }

  public ItemAction getLineAction() {
    return lineAction;
  }

  public ItemAction getBarAction() {
    return barAction;
  }

  public GraphType getSelectedMode() {
    return getGraphSettings().getGraphType();
  }

  public GraphViewSettings getGraphSettings() {
    return (GraphViewSettings) getSettings();
  }

  public void setMode(GraphType mode) {
    getGraphSettings().setGraphType(mode);
    AppServices.getApplication().refreshMainWindows();
    refreshView();
  }

  /**
   * Selects the first item whose action's item equals the stored mode, and leaves the selection
   * unchanged if none matches; each element must be a radio menu item holding an ItemAction.
   */
  public void syncModeSelection(ButtonGroup group) {
    GraphType mode = getSelectedMode();
    Enumeration elements = group.getElements();
    while (elements.hasMoreElements()) {
      JRadioButtonMenuItem item = (JRadioButtonMenuItem) elements.nextElement();
      ItemAction action = (ItemAction) item.getAction();
      if (action.getItem() == mode) {
        group.setSelected(item.getModel(), true);
        break;
      }
    }
  }

  protected void initZoomActions() {
    super.initZoomActions();
    lineAction = new ItemAction(this, GraphType.LINE);
    // The bar action maps to the AREA graph type.
    barAction = new ItemAction(this, GraphType.AREA);
  }

  protected void addMenus(ImportContext context) {
    super.addMenus(context);
    modeGroup = new ButtonGroup();
    JMenu menu = new ShortcutMenu("Graph Type");
    menu.setIcon(FrontendUtil.spacerIcon);
    modeGroup = new ButtonGroup();
    JRadioButtonMenuItem item = new JRadioButtonMenuItem(barAction);
    menu.add(item);
    modeGroup.add(item);
    item = new JRadioButtonMenuItem(lineAction);
    menu.add(item);
    modeGroup.add(item);
    context.appendItem(menu, ImportContext.GROUP_LOW);
    context.addSpacerLast(ImportContext.GROUP_LOW);
  }

  protected BookmarkMenu createPopupMenu() {
    return new GraphTypeMenu(this);
  }

  protected void onViewReady() {
    super.onViewReady();
    refreshView();
  }

  protected void refreshView() {
    TimeUnits component = getGraph();
    component.rebuildCenter();
    component.repaint();
    ((GraphTypeMenu) getPopupMenu()).applyGroup();
    syncModeSelection(modeGroup);
    component.getChartComponent().refreshAll();
  }
}
