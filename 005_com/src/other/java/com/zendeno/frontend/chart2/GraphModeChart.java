/*
 * Chart view that lets the user switch between LINE and AREA drawing. The mode lives in the view's
 * GraphTypeSettings; setGraphType stores it, saves the configuration asynchronously and reapplies
 * a snapshot of the settings. createActions must run before buildMenu or the toolbar, since
 * createGraphTypeMenu builds its radio items from the two actions, and each caller passes its own
 * ButtonGroup.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.BookmarkPopupMenu;
import com.zendeno.frontend.menu.display.chart.action.GraphTypeAction;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.views.options.DifferentialMode;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class GraphModeChart<F extends ActiveViewHolder, T extends DifferentialChart<F>>
   extends DataFeedChart<F, T>
{
   private GraphTypeAction lineAction;
   private GraphTypeAction areaAction;
   private ButtonGroup buttonGroup;

   public GraphModeChart(FilterSectionPanel<F> panel, MetricSeries session, DetailColumn<F> column) {
      super(panel, session, column);
   }

   @Override
   protected void viewTypeChanged(ViewType newViewType) {
      super.viewTypeChanged(newViewType);
      repaintView();
   }

   public GraphTypeAction getLineAction() {
      return lineAction;
   }

   public GraphTypeAction getAreaAction() {
      return areaAction;
   }

   public DifferentialMode getGraphType() {
      return getGraphModel().getGraphType();
   }

   /**
    * The view settings must be GraphTypeSettings, or the cast fails.
    */
   public GraphTypeSettings getGraphModel() {
      return (GraphTypeSettings) getViewSettings();
   }

   public void setGraphType(DifferentialMode mode) {
      getGraphModel().setGraphType(mode);
      ConfigManager.getInstance().saveAsync();
      getSettingsHandler().applySettings(getViewSettings().snapshot());
   }

   @Override protected void createActions() {
      super.createActions();
      lineAction = new GraphTypeAction(this, DifferentialMode.LINE);
      areaAction = new GraphTypeAction(this, DifferentialMode.AREA);
   }

   @Override
   protected void buildMenu(MenuBuilder builder) {
      super.buildMenu(builder);
      // A fresh group on each build, so items from an earlier build do not share a selection with
      // the new ones.
      buttonGroup = new ButtonGroup();
      builder.addItem(createGraphTypeMenu(buttonGroup), MenuBuilder.PRIORITY_LOW);
      builder.addSpacer(MenuBuilder.PRIORITY_LOW);
   }

   /**
    * Serves both the chart menu and GraphTypeToolbar, each with its own ButtonGroup, so neither
    * group tracks a choice made in the other; that is why the listener re-reads the stored mode on
    * open.
    */
   public JMenu createGraphTypeMenu(final ButtonGroup buttonGroup) {
      ShortcutMenu menu = new ShortcutMenu(FrontendMessages.getMessage("graph.type.menu"));
      menu.setIcon(Dialogs.GRAPH_TYPE_ICON);

      JRadioButtonMenuItem areaAction = this.areaAction.createMenuItem();
      menu.add(areaAction);
      buttonGroup.add(areaAction);

      JRadioButtonMenuItem lineAction = this.lineAction.createMenuItem();
      menu.add(lineAction);
      buttonGroup.add(lineAction);

      // select the item of the current graph type when the menu opens
      menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
         @Override
         public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            DifferentialMode currentType = getGraphType();
            Enumeration<AbstractButton> buttons = buttonGroup.getElements();
            while (buttons.hasMoreElements()) {
               JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) buttons.nextElement();
               // Items are matched by the mode of their GraphTypeAction; the loop stops at the
               // first match, and if none matches, the selection is left as it was.
               if (((GraphTypeAction) menuItem.getAction()).getMode() == currentType) {
                  buttonGroup.setSelected(menuItem.getModel(), true);
                  break;
               }
            }
         }

         @Override
         public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

         @Override
         public void popupMenuCanceled(PopupMenuEvent e) {}
      });
      return menu;
   }

   @Override
   protected BookmarkPopupMenu createToolbar() {
      return new GraphTypeToolbar(this);
   }

   @Override protected void refreshView() {
      repaintView();
   }

   /**
    * Requires the chart component to be an AbstractTimeRuler; it rebuilds the scroll panel,
    * repaints and refreshes the time axis, and refreshView and viewTypeChanged both come here.
    */
   protected void repaintView() {
      AbstractTimeRuler abstractTimeRuler = (AbstractTimeRuler) getChartComponent();
      abstractTimeRuler.rebuildScrollPanel();
      abstractTimeRuler.repaint();
      abstractTimeRuler.getTimeAxis().refresh();
   }

   /**
    * Enables or disables both mode actions together, which also reaches every menu item created
    * from them.
    */
   protected void setActionsEnabled(boolean enabled) {
      lineAction.setEnabled(enabled);
      areaAction.setEnabled(enabled);
   }
}
