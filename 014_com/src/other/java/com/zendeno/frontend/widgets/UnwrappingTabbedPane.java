/*
 * Before inserting a tab, an AutoUpdatable component is replaced by its view container, which is
 * initialized first; any other component is inserted as given.
 */
package com.zendeno.frontend.widgets;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class UnwrappingTabbedPane extends JTabbedPane {
   public UnwrappingTabbedPane(int tabPlacement) {
      super(tabPlacement);
   }

   public void insertTab(String title, Icon icon, Component component, String tip, int index) {
      if (component instanceof AutoUpdatable) {
         AutoUpdatable.ViewContainer container = ((AutoUpdatable)component).getViewContainer();
         container.initialize();
         super.insertTab(title, icon, container, tip, index);
      } else {
         super.insertTab(title, icon, component, tip, index);
      }

   }
}
