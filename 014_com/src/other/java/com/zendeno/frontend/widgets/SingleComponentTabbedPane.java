/*
 * A tabbed pane that pretends to hold a single tab: the tab count is 1 only while a wrapped
 * component is set, and every index lookup returns that component. Selection and focus requests do
 * nothing, and indexAtLocation reports 0 for any point.
 */
package com.zendeno.frontend.widgets;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class SingleComponentTabbedPane extends JTabbedPane {
   private AutoUpdatable component;

   public AutoUpdatable getWrappedComponent() {
      return this.component;
   }

   public void setWrappedComponent(AutoUpdatable component) {
      this.component = component;
   }

   public Component getSelectedComponent() {
      return this.component;
   }

   public void setSelectedComponent(Component component) {
   }

   public int getTabCount() {
      return this.component == null ? 0 : 1;
   }

   public Component getComponentAt(int index) {
      return this.component;
   }

   public void setSelectedIndex(int index) {
   }

   public void requestFocus() {
   }

   public int indexAtLocation(int x, int y) {
      return 0;
   }
}
