/*
 * Builds the action menu of the reference graph panel from actions owned by the panel's
 * HeapGraphView and its GraphController, and keeps the layout choices as a radio group. The
 * navigation actions are added at priority NORMAL+20 and everything after them at NORMAL+25, so
 * the builder groups them into two blocks. setSelectedAction and getSelectedAction read and change
 * which layout radio item is checked. They rely on layoutGroup, which is only assigned in
 * buildMenu, so both need the menu to have been built first.
 */
package com.zendeno.frontend.heapwalker.graph.menus;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.components.views.ActionMenu;
import com.zendeno.frontend.E.A.actions.LayoutChoiceAction;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.welneria.framework.gui.KeyBindings;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class GraphViewMenu extends ActionMenu
{
  /**
   * Panel whose view supplies nearly every action here; the export action also comes from it.
   */
  private ReferenceGraphPanel owner;
  /**
   * Holds only JRadioButtonMenuItem entries for the four layout actions, which is why both lookups
   * below can cast each element without a check.
   */
  private ButtonGroup layoutGroup;
  
  
  public GraphViewMenu(ReferenceGraphPanel owner)
  {
    this.owner = owner;    
    initMenu();
  }


  /**
   * Matches by identity against each radio item's action and checks the first match; an action
   * that is not among the four layout actions leaves the current choice unchanged.
   */
  public void setSelectedAction(LayoutChoiceAction action)
  {
    for (Enumeration<AbstractButton> e = layoutGroup.getElements(); e.hasMoreElements();)
    {
      JRadioButtonMenuItem button = (JRadioButtonMenuItem) e.nextElement();
      if (action == button.getAction())
      {
        layoutGroup.setSelected(button.getModel(), true);
        break;
      }
    }
  }


  /**
   * Returns the action of the checked radio item, or null when none is checked.
   */
  public LayoutChoiceAction getSelectedAction()
  {
    for (Enumeration<AbstractButton> e = layoutGroup.getElements(); e.hasMoreElements();)
    {
      JRadioButtonMenuItem button = (JRadioButtonMenuItem) e.nextElement();
      if (button.isSelected())
        return (LayoutChoiceAction) button.getAction();
    }
    return null;
  }
  
  
  @Override
  protected void buildMenu(MenuBuilder e)
  {
    HeapGraphView view = owner.getView();
    // Priority NORMAL+20 is used only for settings and back/forward/home navigation, which keeps
    // them in a group apart from the NORMAL+25 items.
    e.addAction(view.getDisplaySupport().getSettingsAction(), MenuBuilder.PRIORITY_NORMAL + 20);      
    GraphController controller = view.getGraphController();
    e.addAction(controller.getBackAction(), MenuBuilder.PRIORITY_NORMAL + 20);
    e.addAction(controller.getForwardAction(), MenuBuilder.PRIORITY_NORMAL + 20);
    e.addAction(controller.getHomeAction(), MenuBuilder.PRIORITY_NORMAL + 20);      
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 20);
    e.addAction(view.getIncomingReferencesAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getOutgoingReferencesAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getPathToRootAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getRemoveSelectedAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getRemoveOthersAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getUseSelectedAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getFindPathAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(controller.getExpandAllAction(), MenuBuilder.PRIORITY_NORMAL + 25);      
    e.addAction(controller.getCollapseAllAction(), MenuBuilder.PRIORITY_NORMAL + 25);      
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    JMenu zoomMenu = new KeyBindings("Zoom");
    zoomMenu.setIcon(GuiHelper.emptyIcon);
    zoomMenu.add(view.getZoomInAction());
    zoomMenu.add(view.getZoomOutAction());
    zoomMenu.add(view.getFitContentAction());
    zoomMenu.add(view.getResetZoomAction());
    e.addItem(zoomMenu, MenuBuilder.PRIORITY_NORMAL + 25);
    JMenu layoutMenu = new KeyBindings("Layout");
    layoutMenu.setIcon(HeapGraphView.LAYOUT_ICON);
    // A new group is made on each build, so only radio items from the latest build take part in
    // the selection methods.
    layoutGroup = new ButtonGroup();
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getHierarchicLayoutAction())));
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getOrganicLayoutAction())));
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getOrthogonalLayoutAction())));
    layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getCircularLayoutAction())));
    e.addItem(layoutMenu, MenuBuilder.PRIORITY_NORMAL + 25);      
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);      
    ShowObjectIdsAction showObjectIdsAction = controller.getShowObjectIdsAction();
    // The check box shares the action's own button model, so its checked state follows the
    // show-object-ids toggle wherever else that toggle is changed.
    JMenuItem showObjectIds = new JCheckBoxMenuItem(showObjectIdsAction);
    showObjectIds.setModel(showObjectIdsAction.getModel());
    e.addItem(showObjectIds, MenuBuilder.PRIORITY_NORMAL + 25);
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getClearGraphAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(owner.getExportAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    e.addSeparator(MenuBuilder.PRIORITY_NORMAL + 25);
    e.addAction(view.getSession().getMainWindow().getHelpAction(), MenuBuilder.PRIORITY_NORMAL + 25);
    // Every build ends with the hierarchic layout checked as the default choice.
    setSelectedAction(view.getHierarchicLayoutAction());
  }
}
