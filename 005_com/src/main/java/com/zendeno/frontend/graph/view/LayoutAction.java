/*
 * Action for one layout kind: its name comes from the layout type number, and firing it passes the
 * action itself to a LayoutListener, which can read getLayoutType.
 */
package com.zendeno.frontend.graph.view;

import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LayoutAction extends AbstractAction {
   private LayoutAction.LayoutListener listener;
   private int layoutType;

   public LayoutAction(LayoutAction.LayoutListener listener, int layoutType) {
      this.listener = listener;
      this.layoutType = layoutType;
      this.putValue("Name", this.layoutName(layoutType));
   }

   private String layoutName(int type) {
      // Types 1 to 4 map to the hierarchic, organic, orthogonal and top-to-bottom hierarchic
      // message keys. Any other value, such as 0 or 5, gets the literal "<unknown>" as its name.
      switch(type) {
      case 1:
         return FrontendMessages.getMessage("hierarchic.layout.action");
      case 2:
         return FrontendMessages.getMessage("organic.layout.action");
      case 3:
         return FrontendMessages.getMessage("orthogonal.layout.action");
      case 4:
         return FrontendMessages.getMessage("hierarchic.layout.top.to.bottom.action");
      default:
         return "<unknown>";
      }
   }

   public int getLayoutType() {
      return this.layoutType;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.listener.onLayoutChosen(this);
   }

   /**
    * The callback receives the fired action itself, so one listener can serve several
    * LayoutActions and tell them apart by type.
    */
   public interface LayoutListener {
      void onLayoutChosen(LayoutAction action);
   }
}
