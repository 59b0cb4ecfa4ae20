package app.canvas;

import app.graph.Node2;

import java.util.Iterator;

/**
 * Component for accessing instances of the several {@link Handle} factory implementations.
 */
public class HandleFactories {

  /**
   * A factory that creates handles by hit testing the elements of a view's graph.
   *
   * @see #createHandle(double, double, int, boolean)
   */
  public static class HitTestHandleFactory implements HandleFactory {
    private DrawingView view;

    /**
     * Creates a new instance that uses the specified view for the hit testing.
     */
    public HitTestHandleFactory(final DrawingView view) {
      this.view = view;
    }

    /**
     * Creates a handle for the elements at the given coordinates. If a label that is
     * not selected was hit, a hit on its owner node or on its configuration is
     * returned instead, depending on the requested types.
     */
    public Handle createHandle(final double x, final double y, final int types,
        final boolean preferSelected) {
      // Built first so that it is the result whenever the label redirection below does not apply
      // or finds nothing at (x, y).
      final Handle h = this.buildHandle(this.getView(), this.getGraph(), x, y,
          types, preferSelected);
      
      // Redirection needs preferSelected, the 0x10 bit and a hit label that is not selected. A
      // selected label is always returned as hit.
      if (preferSelected && (types & 0x10) != 0 && h.hasHitLabel()
          && !h.getHitLabel().isSelected()) {
        // When both bits 1 and 0x40 are set, a visible configuration containing the point wins
        // over the owner node. The node is the fallback only if its settings contain the point.
        if ((types & 1) != 0 && (types & 0x40) != 0) {
          final NodeLabel k = h.getHitLabel();
          final Settings layout = k.getOwner();
          if (layout != null) {
            if (k.getModel() instanceof ConfigurationLabelModel) {
              final DefaultLayoutConfiguration lc = 
                  ConfigurationLabelModel.getConfiguration(layout, k.getModelParameter());
              if (lc != null && lc.isVisible() && lc.contains(x, y)) {
                return createEdgeHandle(lc);
              } else if (layout.getNode() != null 
                  && layout.contains(x, y)) {
                return createNodeHandle(layout.getNode());
              }
            } else if (layout.getNode() != null 
                && layout.contains(x, y)) {
              return createNodeHandle(layout.getNode());
            }
          }
        } else if ((types & 1) != 0) {
          // The owner node is returned only if its settings contain the point. Otherwise the plain
          // label hit from buildHandle is kept.
          final Settings layout = h.getHitLabel().getOwner();
          if (layout != null && layout.getNode() != null 
              && layout.contains(x, y)) {
            return createNodeHandle(layout.getNode());
          }
        } else if ((types & 0x40) != 0) {
          final NodeLabel k = h.getHitLabel();
          final Settings layout = k.getOwner();
          if (layout != null && k.getModel() instanceof ConfigurationLabelModel) {
            final DefaultLayoutConfiguration lc = 
                ConfigurationLabelModel.getConfiguration(layout, k.getModelParameter());
            if (lc != null && lc.isVisible() && lc.contains(x, y)) {
              return createEdgeHandle(lc);
            }
          }
        }
      }
      
      return h;
    }

    /**
     * Creates a handle from the elements of the graph that are hit at the given
     * coordinates.
     */
    protected Handle buildHandle(final DrawingView view, final Overlay graph,
        final double x, final double y, final int types,
        final boolean preferSelected) {
      return new Handle(graph, getHitElements(view, graph, types), x, y,
          preferSelected);
    }
    
    /**
     * Gets the view this factory calculates handles for.
     */
    protected DrawingView getView() {
      return this.view;
    }
    

    /**
     * Gets the graph this factory calculates handles for.
     */
    protected Overlay getGraph() {
      return this.getView().getGraph();
    }
    
    
    private static Iterator getHitElements(final DrawingView view,
        final Overlay graph, final int types) {
      final HitOrder connectedEdges;
      // At a zoom equal to or above the detail threshold the detailed hit order is used, below it
      // the simple one.
      if (view.getRenderer() instanceof OrderedRenderer) {
        final OrderedRenderer r = (OrderedRenderer) view.getRenderer();
        connectedEdges = view.getZoom() >= view.getDetailThreshold() ?
            r.getDetailedHitOrder() : r.getSimpleHitOrder();
      } else {
        connectedEdges = new RunIteratorFactory();
      }
      // Only Boolean.TRUE turns off the visibility filter. A missing property or any other value
      // keeps invisible elements unhittable.
      if (Boolean.TRUE.equals(view.getClientProperty(
          "Graph2DView.hitTestInvisibleElements"))) {
        return connectedEdges.elements(graph, types);
      } else {
        // only elements that pass the visibility filter are hit
        return new app.util.FilterIterator(
            connectedEdges.elements(graph, types),
            new VisibilityFilter(graph, 1, 1, 1, 1));
      }
    }

    private static Handle createNodeHandle(final Node2 node) {
      final Handle node2NH = new Handle();
      node2NH.setHitNode(node);
      return node2NH;
    }

    private static Handle createEdgeHandle(final DefaultLayoutConfiguration lc) {
      final Handle edgeLH = new Handle();
      edgeLH.setHitConfiguration(lc);
      return edgeLH;
    }
  }

  /**
   * A factory to create component handles on specified element types.
   *
   * @see #createHandle(double, double, int, boolean)
   */
  public static class TypedHandleFactory implements HandleFactory {
    private DrawingView view;

    /**
     * Creates a new instance that uses the specified view for updating handle information.
     */
    public TypedHandleFactory(final DrawingView view) {
      this.view = view;
    }
    
    /**
     * Creates a handle for the first type whose bit is set in the given mask,
     * or for all types if the mask is -1.
     */
    public Handle createHandle(final double x, final double y, final int types,
        final boolean preferSelected) {
      // -1 requests every element type at once. Codes 6 and 5 are passed in that order, unlike in
      // the single-bit branches.
      if (types == -1) {
        return new Handle(this.view, x, y,
            preferSelected, 0, 1,
            2, 3, 4,
            6, 5);
      } else if ((types & 4) != 0) {
        return new Handle(this.view, x, y,
            preferSelected, 0);
      } else if ((types & 8) != 0) {
        return new Handle(this.view, x, y,
            preferSelected, 1);
      } else if ((types & 0x20) != 0) {
        return new Handle(this.view, x, y, preferSelected,
            2);
      } else if ((types & 2) != 0) {
        return new Handle(this.view, x, y, preferSelected,
            3);
      } else if ((types & 1) != 0) {
        return new Handle(this.view, x, y, preferSelected,
            4);
      } else if ((types & 0x10) != 0) {
        return new Handle(this.view, x, y, preferSelected,
            5);
      } else if ((types & 0x40) != 0) {
        return new Handle(this.view, x, y, preferSelected,
            6);
      }

      // Reached for a mask of 0 or one that holds none of the checked bits.
      throw new IllegalArgumentException("unknown types: " + types);
    }
  }
}
