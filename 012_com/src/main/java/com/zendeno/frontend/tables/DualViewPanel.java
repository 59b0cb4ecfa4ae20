/*
 * Panel that fills its whole area with a secondary dockable view and offers menu items and toolbar
 * buttons merged from the provider view and the secondary view. The constructor lets ViewPanel set
 * the background first, then builds the combined menu and toolbar, then lays out. Because
 * hasBorder returns false, the ViewPanel constructor adds no bevel border. Subclasses can adjust
 * placement in configureConstraints, but it runs before the insets, fill and weights are set, so
 * those four values always win.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.detail.toolbar.CombinedMenu;
import com.zendeno.frontend.view.detail.toolbar.CombinedToolBar;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

public abstract class DualViewPanel<Model extends GraphModel> extends ViewPanel<Model> {
   private DockableView<Model> secondaryView;
   private CombinedMenu menuItems;
   private CombinedToolBar buttons;

   /**
    * secondaryView must be assigned before createMenus and layoutComponents, since both read it.
    */
   protected DualViewPanel(DockableView<Model> provider, DockableView<Model> secondaryView) {
      super(provider);
      this.secondaryView = secondaryView;
      this.createMenus();
      this.layoutComponents();
   }

   /**
    * Valid only after createMenus has run; the entries merge the provider's menu with the
    * secondary view's menu.
    */
   public JMenuItem[] getMenuItems() {
      return this.menuItems.getMenuItems();
   }

   public AbstractButton[] getButtons() {
      return this.buttons.getButtons();
   }

   protected DockableView<Model> getSecondaryView() {
      return this.secondaryView;
   }

   protected void createMenus() {
      this.menuItems = new CombinedMenu(this.getProvider().getMenu(), this.secondaryView.getMenu());
      this.buttons = new CombinedToolBar(this.getProvider().getToolBar(), this.secondaryView.getToolBar());
   }

   protected void layoutComponents() {
      this.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      this.configureConstraints(constraints);
      constraints.insets = new Insets(0, 0, 0, 0);
      // Fill 1 is GridBagConstraints.BOTH; with both weights at 1.0 the secondary view takes all
      // spare space in both directions.
      constraints.fill = 1;
      constraints.weightx = 1.0D;
      constraints.weighty = 1.0D;
      this.add(this.secondaryView, constraints);
   }

   protected void configureConstraints(GridBagConstraints constraints) {
   }

   protected boolean hasBorder() {
      return false;
   }
}
