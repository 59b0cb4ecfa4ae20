/*
 * Builds the call graph's context menu from actions held by the ProbeContext given to the
 * constructor. populateMenu puts every entry in the SECONDARY section, with separators between
 * groups, and creates two extra pieces along the way: a tooltip check box and a button group of
 * four layout radio items. getSelectedLayout and setSelectedLayout both walk that button group.
 * The group field stays null until populateMenu has run, so the two layout methods depend on it
 * having run first.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.IconMenuItem;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.actions.ActionContainer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.BaseMenuController;
import com.zendeno.frontend.display.base.graph.GraphIcons;
import com.zendeno.frontend.display.base.graph.GraphLayoutAction;
import com.zendeno.frontend.j.b.c.actions.SignatureTooltipsAction;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class CallGraphMenu extends BaseMenuController {

   /**
    * Source of every action and submenu placed in the menu; assigned once in the constructor.
    */
   private ProbeContext graphView;
   private JCheckBoxMenuItem modeItem;
   /**
    * Holds the four layout radio items so that at most one of them is selected at a time.
    */
   private ButtonGroup layoutGroup;

   public CallGraphMenu(ProbeContext graphView) {
      this.graphView = graphView;
      // graphView is assigned before createMenu because populateMenu dereferences it for every
      // entry.
      createMenu();
   }

   @Override
   protected void populateMenu(ActionContainer menu) {
      menu.add(graphView.getExpandCallersAction(), ActionContainer.SECONDARY);
      menu.add(graphView.getExpandCalleesAction(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      menu.add(graphView.getRemoveNodeAction(), ActionContainer.SECONDARY);
      menu.add(graphView.getHideNodeAction(), ActionContainer.SECONDARY);
      menu.add(graphView.getShowHiddenAction(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      menu.add(graphView.getFindAction(), ActionContainer.SECONDARY);
      menu.add(graphView.getFindNextAction(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      menu.add(graphView.getGraphView().getButtonPanel().getMenu(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      SignatureTooltipsAction showTooltips = graphView.getSignatureTooltipsAction();
      // The item uses the tooltip action's own button model, so its check mark follows that model;
      // MethodGraphView sets the same model from the graph settings.
      modeItem = new IconMenuItem(showTooltips);
      modeItem.setModel(showTooltips.getButtonModel());
      menu.add(modeItem, ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      JMenu zoomMenu = new PopupMenuItem(Messages.getString("zoom.menu"));
      zoomMenu.setIcon(FrontendUtil.spacerIcon);
      zoomMenu.add(graphView.getZoomInAction());
      zoomMenu.add(graphView.getZoomOutAction());
      zoomMenu.add(graphView.getZoomResetAction());
      zoomMenu.add(graphView.getZoomToFitAction());
      menu.add(zoomMenu, ActionContainer.SECONDARY);
      JMenu layoutMenu = new PopupMenuItem(FrontendMessages.getMessage("layout.menu"));
      layoutMenu.setIcon(GraphIcons.layoutIcon);
      layoutGroup = new ButtonGroup();
      // JMenu.add returns the item it added, so each radio item joins the submenu and the button
      // group in one expression; the order is top-to-bottom, left-to-right, bottom-to-top,
      // right-to-left.
      layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphView.getTopToBottomLayoutAction())));
      layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphView.getLeftToRightLayoutAction())));
      layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphView.getBottomToTopLayoutAction())));
      layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphView.getRightToLeftLayoutAction())));
      menu.add(layoutMenu, ActionContainer.SECONDARY);
      menu.add(graphView.getNavigationHistory().getBackAction(), ActionContainer.SECONDARY);
      menu.add(graphView.getNavigationHistory().getForwardAction(), ActionContainer.SECONDARY);
      menu.add(graphView.getExportAction(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      menu.add(graphView.getCalculateAction(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      menu.add(graphView.getGraphView().getNodeView(), ActionContainer.SECONDARY);
      menu.add(graphView.getGraphView().getRecordAction(), ActionContainer.SECONDARY);
      menu.addSeparator(ActionContainer.SECONDARY);
      // The graph view's owner must be a MainWindow for this cast to succeed.
      menu.add(((MainWindow) graphView.getGraphView().getOwner()).getContextAction(), ActionContainer.SECONDARY);
   }

   /**
    * Returns the layout action of the selected radio item, or null when no item in the group is
    * selected.
    */
   public GraphLayoutAction getSelectedLayout() {
      for (Enumeration e = layoutGroup.getElements(); e.hasMoreElements(); ) {
         JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.nextElement();
         if (item.isSelected()) {
            return (GraphLayoutAction) item.getAction();
         }
      }
      return null;
   }

   /**
    * Matches by object identity against each item's action and selects the first match; if nothing
    * matches, the current selection is left as it was.
    */
   public void setSelectedLayout(GraphLayoutAction layoutSettings) {
      for (Enumeration e = layoutGroup.getElements(); e.hasMoreElements(); ) {
         JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.nextElement();
         if (layoutSettings == item.getAction()) {
            layoutGroup.setSelected(item.getModel(), true);
            break;
         }
      }
   }
}
