/*
 * Turns canvas property changes into model events on the owner's Link. A change to a label's text,
 * or a realizer swap on a node, fires an event of type 2 carrying the node's data and the node.
 */
package view.hierarchy;

import c.graph.Node2;
import app.canvas.NodeLabel;
import app.canvas.PageChangeEvent;
import app.canvas.PageChangeListener;
import app.canvas.ProxySettings;
import app.canvas.Settings;

public class RealizerChangeListener implements PageChangeListener {
  public void propertyChanged(PageChangeEvent event) {
    Link link = Link.linkOf(event.getOwner());
    // Events from owners that have no Link are ignored.
    if (link != null) {
      Node2 node = null;
      String propertyName = event.getPropertyName();
      if (event.getPayload() instanceof NodeLabel && "text".equals(propertyName)) {
        node = ((NodeLabel) event.getPayload()).getNode();
      } else if (event.getPayload() instanceof Node2 && "realizer".equals(propertyName)) {
        node = (Node2) event.getPayload();
        Settings old = (Settings) event.getOldValue();
        Settings upd = (Settings) event.getNewValue();
        // The event is skipped only when both settings exist, share an identity, and the new one
        // is not a ProxySettings.
        if (old != null && upd != null && old.identity().equals(upd.identity()) && !(upd instanceof ProxySettings)) {
          // a replacement with the same identity is not reported
          return;
        }
      }
      if (node != null)
        link.fire(new ModelEvent(link, (byte) 2, node.getData(), node));
    }
  }
}
