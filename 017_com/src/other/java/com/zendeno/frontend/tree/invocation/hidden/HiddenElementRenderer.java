/*
 * Renders a HiddenElementItem in a list as its node's text and icon.
 */
package com.zendeno.frontend.tree.invocation.hidden;

import com.shared.ui.swing.renderers.IconListCellRenderer;
import com.zendeno.frontend.tree.invocation.MethodNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class HiddenElementRenderer extends IconListCellRenderer {
   public HiddenElementRenderer() {
   }

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      HiddenElementItem item = (HiddenElementItem)value;
      MethodNode pcn = item.getNode();
      String text = pcn.getNodeText();
      Icon icon = pcn.getIcon();
      // The node text, not the item, goes to the base renderer, and the node's icon is set
      // afterwards, so it is the one shown.
      super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      this.setIcon(icon);
      return this;
   }
}
