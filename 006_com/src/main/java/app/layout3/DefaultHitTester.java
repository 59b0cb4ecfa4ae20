/*
 * Finds the graph elements under a point in an editor view. A HitTestResult is built from an
 * element iterator whose source depends on the view's zoom, and invisible elements are filtered
 * out unless a client property asks for them. When hidden parts are excluded and bit 0x10 is set,
 * a visible hit part can be replaced by its selected port candidate or its owner's node drawing,
 * if that contains the point.
 */
package app.layout3;

import app.linked.Node3;
import graph.transform.FilteredIterator;
import java.util.Iterator;

public class DefaultHitTester implements HitTester
{
  private EditorView view;

  public DefaultHitTester(EditorView view) {
    this.view = view;
  }

  /**
   * When bits 0x01 and 0x40 are both set, the port candidate is tried before the owner node. If
   * nothing narrower contains the point, the general result is returned unchanged.
   */
  public HitTestResult hitTest(double xpos, double ypos, int hitMode, boolean excludeHidden) {
    HitTestResult ret = createResult(getView(), getGraph(), xpos, ypos, hitMode, excludeHidden);
    if (excludeHidden) {
      if ((hitMode & 0x10) != 0) {
        // Narrowing applies only to a valid, visible part.
        if (ret.isValid() && !ret.getPart().isHidden()) {
          // bit 0x40 prefers a port under the point, bit 0x01 the owning node
          if (((hitMode & 0x01) != 0) &&
              ((hitMode & 0x40) != 0)) {
            EdgeRealizer2 er = ret.getPart();
            NodeRealizer nr = er.getOwner();
            if (nr != null) {
              // Only port-located parts have a port candidate to test; other parts fall straight
              // back to the owner node.
              if (er.getLocator() instanceof PortLocator) {
                PortCandidate pc = PortLocator.locatePort(nr, er.getPort());
                if ((pc != null) && pc.isSelected() && pc.containsPoint(xpos, ypos)) {
                  return singleEdgeResult(pc);
                }
                if ((nr.getDrawing() != null) && nr.containsPoint(xpos, ypos)) {
                  return singleNodeResult(nr.getDrawing());
                }
              }
              else if ((nr.getDrawing() != null) && nr.containsPoint(xpos, ypos)) {
                return singleNodeResult(nr.getDrawing());
              }
            }
          }
          else if ((hitMode & 0x01) != 0) {
            NodeRealizer nr = ret.getPart().getOwner();
            if ((nr != null) && (nr.getDrawing() != null) && nr.containsPoint(xpos, ypos)) {
              return singleNodeResult(nr.getDrawing());
            }
          }
          else if ((hitMode & 0x40) != 0) {
            EdgeRealizer2 er = ret.getPart();
            NodeRealizer nr = er.getOwner();
            if ((nr != null) && (er.getLocator() instanceof PortLocator)) {
              PortCandidate pc = PortLocator.locatePort(nr, er.getPort());
              if ((pc != null) && pc.isSelected() && pc.containsPoint(xpos, ypos)) {
                return singleEdgeResult(pc);
              }
            }
          }
        }
      }
    }
    return ret;
  }

  protected HitTestResult createResult(EditorView view, Graph graph, double xpos, double ypos, int hitMode,
          boolean excludeHidden)
  {
    Iterator iterator = createElementIterator(view, graph, hitMode);
    return new HitTestResult(graph, iterator, xpos, ypos, excludeHidden);
  }

  protected EditorView getView() {
    return this.view;
  }

  protected Graph getGraph() {
    return getView().getGraph();
  }

  private static Iterator createElementIterator(EditorView view, Graph graph,
                                                int mode)
  {
    ElementIteratorSource eis;
    chosen:
    {
      if (view.getAccessor() instanceof Accessor) {
        Accessor gva = (Accessor) view.getAccessor();
        // At or above the minimum zoom the primary element source is used, and below it the
        // secondary one. For example, zoom 0.5 with a minimum zoom of 1.0 picks the secondary
        // source.
        eis = (view.getZoom() >= view.getMinZoom()) ? gva.getPrimaryElements() : gva.getSecondaryElements();
        if (!NodeRealizer.debugFlag) {
          break chosen;
        }
      }
      // A view without an Accessor yields no elements to test.
      eis = new EmptyElementIterator();
    }
    // The filter is skipped only when the property is exactly Boolean.TRUE; if it is absent or has
    // any other value, the elements are wrapped in a HitFilter given flag 1 in all four positions.
    if (!Boolean.TRUE.equals(view.getClientProperty("Graph2DView.hitTestInvisibleElements"))) {
      int flag = 1;
      return new FilteredIterator(eis.elementsOf(graph, mode),
                                  new HitFilter(graph, flag, flag, flag, flag));
    }
    return eis.elementsOf(graph, mode);
  }

  /**
   * A fresh result holds only this node, dropping everything else the general hit test found.
   */
  private static HitTestResult singleNodeResult(Node3 node) {
    HitTestResult ret = new HitTestResult();
    ret.setNode(node);
    return ret;
  }

  private static HitTestResult singleEdgeResult(PortCandidate pc) {
    HitTestResult ret = new HitTestResult();
    ret.setPort(pc);
    return ret;
  }
}
