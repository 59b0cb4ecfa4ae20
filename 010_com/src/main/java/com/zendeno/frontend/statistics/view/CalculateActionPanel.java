/*
 * Card view whose placeholder card offers a single calculate action. The same action is added at
 * high priority to the view's menu, followed by a separator, and to its toolbar, followed by a
 * spacer. The action is created in createActions and handed to the button panel by
 * createButtonPanel, so createActions must have run before the button panel is created; otherwise
 * the panel receives null.
 */
package com.zendeno.frontend.statistics.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.export.Row2;
import com.zendeno.frontend.view.base.ValuePanelProvider;
import com.zendeno.frontend.view.base.actions.ViewAction;
import com.zendeno.frontend.toolbar.CalculateAction;

import javax.swing.Action;

/** Card panel whose empty card offers a calculate action. The same action is also added to the menu and the
 toolbar. */
public abstract class CalculateActionPanel<F extends ProfileContext> extends AbstractCardPanel<F> {
   private CalculateAction calculateAction;

   public CalculateActionPanel(ChartHost<F> chartHost, ValuePanelProvider<F> defaultValuePanelProvider) {
      super(chartHost, defaultValuePanelProvider);
   }

   /** Registers an additional action with the view. */
   public void addAction(ViewAction action) {
      // The cast throws ClassCastException if the given ViewAction is not also a Swing Action.
      registerAction((Action) action);
   }

   public CalculateAction getCalculateAction() {
      return calculateAction;
   }

   /**
    * Returns a new, empty array on every call.
    */
   public Row2[] getToolbarItems() {
      return new Row2[0];
   }

   @Override
   protected void createActions() {
      super.createActions();

      calculateAction = new CalculateAction(this);
   }

   @Override
   protected void addMenuItems(MenuBuilder mb) {
      super.addMenuItems(mb);

      mb.addAction(calculateAction, MenuBuilder.PRIORITY_HIGH);
      mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
   }

   @Override
   protected void addToolBarItems(ToolBarBuilder tbb) {
      super.addToolBarItems(tbb);

      tbb.addAction(calculateAction, ToolBarBuilder.PRIORITY_HIGH);
      tbb.addSpacer(ToolBarBuilder.PRIORITY_HIGH);
   }

   @Override
   protected ButtonStatisticsPanel createButtonPanel() {
      return createCalculatePanel(calculateAction);
   }
}
