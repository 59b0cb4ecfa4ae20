/*
 * Swing action that zooms a graph view by a fixed factor each time it fires. The factor given to
 * the constructor also chooses the name, description and icons: above 1.0 the zoom-in set is used,
 * otherwise the zoom-out set.
 */
package com.zendeno.frontend.ui.graph.text;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomAction extends GraphViewAction {
   private static final Icon zoomInLargeIcon = com.zendeno.frontend.Resources.getIcon("zoom_in_24.png");
   private static final Icon zoomInSmallIcon = IconLoader.load("zoom_in_16.png");
   private static final Icon zoomOutLargeIcon = com.zendeno.frontend.Resources.getIcon("zoom_out_24.png");
   private static final Icon zoomOutSmallIcon = IconLoader.load("zoom_out_16.png");
   /**
    * The factor passed to zoomBy on every invocation; it is set only at construction.
    */
   private double zoom;

   public ZoomAction(GraphView view, double factor) {
      super(view);
      this.applyZoom(factor);
   }

   /**
    * The no-view constructor relies on the superclass's no-argument constructor for the view.
    */
   public ZoomAction(double factor) {
      this.applyZoom(factor);
   }

   private void applyZoom(double factor) {
      this.zoom = factor;
      if (factor > 1.0) {
         // "Name", "ShortDescription" and "SmallIcon" are the string values of the Swing Action
         // constants, so buttons and menu items built from this action show them.
         this.putValue("Name", ActionLabels.get("zoom.in.action"));
         this.putValue("ShortDescription", ActionLabels.get("zoom.in.description"));
         this.putValue("SmallIcon", zoomInSmallIcon);
         this.putValue("largeIcon", zoomInLargeIcon);
      } else {
         this.putValue("Name", ActionLabels.get("zoom.out.action"));
         this.putValue("ShortDescription", ActionLabels.get("zoom.out.description"));
         this.putValue("SmallIcon", zoomOutSmallIcon);
         this.putValue("largeIcon", zoomOutLargeIcon);
      }
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.view.zoomBy(this.zoom);
   }
}
