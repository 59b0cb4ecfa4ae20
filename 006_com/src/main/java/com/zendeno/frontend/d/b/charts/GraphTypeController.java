/*
 * Lets a view switch between the LINE and AREA graph types, which are stored in the view's
 * StatisticsView settings. onInit creates one ItemSelectAction per type. configureMenu wraps those
 * actions in radio items under a "Graph Type" submenu that share one ButtonGroup, so onInit must
 * run first. Changing the type stores it, saves through ConfigStore and calls refreshGraph.
 * refreshGraph rebuilds and repaints the canvas, then brings the popup menu and the radio group in
 * line with the stored type.
 */
package com.zendeno.frontend.d.b.charts;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.timeline.actions.ItemSelectAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.chart.options.GraphType;

public abstract class GraphTypeController
  extends AbstractView
{
  /**
   * Created in onInit, one per graph type, and wrapped by the menu's radio items.
   */
  private ItemSelectAction lineAction;
  private ItemSelectAction areaAction;
  private ButtonGroup modeGroup;
  
  public GraphTypeController(SectionContainer sectionContainer, AbstractStatistic statistic, IconResources iconResources)
  {
    super(sectionContainer, statistic, iconResources);
  }
  
  public ItemSelectAction getLineAction()
  {
    return lineAction;
  }
  
  public ItemSelectAction getAreaAction()
  {
    return areaAction;
  }
  
  public GraphType getGraphType()
  {
    StatisticsView settings = getSettings();
    return settings.getGraphType();
  }
  
  public StatisticsView getSettings()
  {
    return (StatisticsView) getViewSettings();
  }
  
  public void setGraphType(GraphType differentialMode)
  {
    StatisticsView settings = getSettings();
    settings.setGraphType(differentialMode);
    // The new type is saved through the shared ConfigStore before the graph is redrawn.
    ConfigStore.getInstance().saveDefault();
    refreshGraph();
  }
  
  public void selectCurrentType(ButtonGroup group)
  {
    GraphType differentialMode = getGraphType();
    // Selects the first item whose action carries the current type. Each element must be a
    // JRadioButtonMenuItem whose action is an ItemSelectAction, or the casts throw. If nothing
    // matches, the group's selection is left unchanged.
    for (Enumeration it = group.getElements(); it.hasMoreElements();)
    {
      JRadioButtonMenuItem modeItem = (JRadioButtonMenuItem) it.nextElement();
      if (((ItemSelectAction) modeItem.getAction()).getItem() == differentialMode)
      {
        group.setSelected(modeItem.getModel(), true);
        break;
      }
    }
  }
  
  @Override
  protected void onInit()
  {
    super.onInit();
    lineAction = new ItemSelectAction(this, GraphType.LINE);
    areaAction = new ItemSelectAction(this, GraphType.AREA);
  }
  
  @Override
  protected void configureMenu(MenuBuilder menuBuilder)
  {
    super.configureMenu(menuBuilder);
    
    modeGroup = new ButtonGroup();
    
    JMenu diffMenu = new KeyBindings("Graph Type");
    diffMenu.setIcon(FrontendUtil.spacerIcon);
    
    modeGroup = new ButtonGroup();
    
    // Area is added before line, and this sets their order in the submenu.
    JRadioButtonMenuItem areaItem = new JRadioButtonMenuItem(areaAction);
    diffMenu.add(areaItem);
    modeGroup.add(areaItem);
    
    JRadioButtonMenuItem lineItem = new JRadioButtonMenuItem(lineAction);
    diffMenu.add(lineItem);
    modeGroup.add(lineItem);
    
    menuBuilder.addItem(diffMenu, MenuBuilder.PRIORITY_HIGH);
    
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
  }
  
  @Override
  protected BookmarkMenu createPopupMenu()
  {
    return new GraphTypeMenu(this);
  }
  
  @Override
  public void refresh()
  {
    super.refresh();
    
    refreshGraph();
  }
  
  /**
   * This relies on buildMenu having set modeGroup and on the popup menu being a
   * GraphTypeMenu.
   */
  public void refreshGraph()
  {
    TimelinePanel graphComponent = getCanvas();
    // As in AbstractView.refreshGraph: the update the store requests may run before the cards exist.
    if (graphComponent == null)
      return;
    
    graphComponent.rebuildScrollPane();
    graphComponent.repaint();
    
    GraphTypeMenu menuHandler = (GraphTypeMenu) getPopupMenu();
    menuHandler.selectGraphType();
    
    selectCurrentType(modeGroup);
    
    graphComponent.getChart().refresh();
  }
  
  /**
   * Clears the selected graph type in the menu, so no mode stays selected while the actions are
   * disabled.
   */
  public void clearSelectedType()
  {
    // The null check lets this run before configureMenu has created the group.
    if (modeGroup != null)
      modeGroup.clearSelection();
  }

  protected void setModeButtonsEnabled(boolean b)
  {
    // Both actions are switched together, and onInit must already have run because the fields are
    // null before it.
    lineAction.setEnabled(b);
    areaAction.setEnabled(b);
  }
}
