/*
 * Holds a menu or button action's label, tooltip and optional icon, plus selected and enabled
 * flags that start false. select() and enable() only turn a flag on and return the same object, so
 * calls chain, e.g. new ActionDescriptor("Sort", "Sort rows").enable().select(); nothing here
 * turns a flag back off.
 */
package com.zendeno.frontend.widgets;

import javax.swing.Icon;

public class ActionDescriptor {
   private String label;
   private String tooltip;
   private Icon icon;
   private boolean selected;
   private boolean enabled;

   public ActionDescriptor(String label, String tooltip) {
      // Delegates to the three-argument form with a null icon.
      this(label, tooltip, (Icon)null);
   }

   public ActionDescriptor(String label, String tooltip, Icon icon) {
      this.label = label;
      this.tooltip = tooltip;
      this.icon = icon;
   }

   public String getLabel() {
      return this.label;
   }

   public String getTooltip() {
      return this.tooltip;
   }

   public Icon getIcon() {
      return this.icon;
   }

   public boolean isSelected() {
      return this.selected;
   }

   public ActionDescriptor select() {
      this.selected = true;
      return this;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public ActionDescriptor enable() {
      this.enabled = true;
      return this;
   }
}
