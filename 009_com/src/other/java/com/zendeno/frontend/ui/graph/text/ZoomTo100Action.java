/*
 * Swing action that resets a graph view to 100% zoom, with its name, description and small and
 * large icons set once at construction.
 */
package com.zendeno.frontend.ui.graph.text;

import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomTo100Action extends GraphViewAction {
   private static final Icon largeIcon = com.zendeno.frontend.Resources.getIcon("zoom_100_24.png");
   private static final Icon smallIcon = com.zendeno.frontend.Resources.getIcon("zoom_100_16.png");

   public ZoomTo100Action(GraphView view) {
      super(view);
      this.configure();
   }

   public ZoomTo100Action() {
      this.configure();
   }

   private void configure() {
      // These keys match the Swing Action constants, so components built from the action pick them
      // up.
      this.putValue("Name", FrontendMessages.getMessage("zoom.to.100.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("zoom.to.100.description"));
      this.putValue("SmallIcon", smallIcon);
      this.putValue("largeIcon", largeIcon);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.view.zoomTo100();
   }
}
