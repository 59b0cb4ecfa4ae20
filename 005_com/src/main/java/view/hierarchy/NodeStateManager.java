/*
 * Swaps the graph's bounds, location and margin data providers for ones backed by the graph's
 * Link, and puts the earlier ones back afterwards. refreshAll refreshes node handlers, installs
 * the replacements and snapshots which handlers could resize. restoreAll undoes these steps in
 * roughly reverse order. Earlier providers are kept in fields between the two calls, so each
 * restore method gives back only what its matching install stored. Most steps are skipped when the
 * graph has no Link.
 */
package view.hierarchy;

import c.geom.DoubleInsets;
import c.graph.Node2;
import c.graph.NodeCursor;
import c.graph.NodeMarks;
import c.graph.NodePredicate;
import app.canvas.NodeLayout;
import app.canvas.Overlay;
import c.layout.data.Messages2;
import c.util.FlagArrayFactory;
import c.util.LayoutFilter;

import java.util.HashMap;
import java.util.Iterator;

public class NodeStateManager {

  private final Overlay graph;
  private final Link helper;
  /**
   * Providers found under the bounds, margins and location keys before installProviders replaced
   * them. restoreProviders puts them back and then clears these fields.
   */
  private NodePredicate savedBounds, savedMargins, savedLocation;
  /**
   * Earlier values under the location-provider and bounds-provider keys. installBoundsMapper and
   * installMarginProvider save them here, and restoreLocations and restoreMargins read them back.
   */
  private NodePredicate locationProvider, boundsProvider;
  /**
   * Maps each node whose handler could not resize at snapshot time to Boolean.TRUE. It is null
   * when no snapshot is pending.
   */
  private HashMap visited;
  /**
   * Read only by createNodeProvider, where it chooses between building a per-node mark array and
   * returning the Link's predicate.
   */
  private boolean enabled;

  public NodeStateManager(Overlay graph) {
    this.graph = graph;
    // Null when the graph has no Link, and the install and restore methods test for that before
    // doing anything.
    this.helper = Link.linkOf(graph);
  }

  public final Overlay getGraph() {
    return graph;
  }

  public final Link getHelper() {
    return helper;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean b) {
    enabled = b;
  }

  /**
   * Existing entries are saved first so restoreProviders can reinstate them. A second call without
   * a restore in between would save this class's own providers over the original ones.
   */
  public void installProviders() {
    if (helper != null) {
      savedBounds = graph.get(Messages2.KEY_BOUNDS);
      savedMargins = graph.get(Messages2.KEY_MARGINS);
      savedLocation = graph.get(Messages2.KEY_LOCATION);
      if (savedBounds != null)
        graph.remove(Messages2.KEY_BOUNDS);
      if (savedMargins != null)
        graph.remove(Messages2.KEY_MARGINS);
      if (savedLocation != null)
        graph.remove(Messages2.KEY_LOCATION);
      // The bounds key gets the result of createDefaultProvider, which a subclass may override,
      // while location and margins come straight from the Link.
      graph.put(Messages2.KEY_BOUNDS, createDefaultProvider(graph));
      graph.put(Messages2.KEY_LOCATION, helper.locationProvider());
      graph.put(Messages2.KEY_MARGINS, helper.marginProvider());
    }
  }

  protected NodePredicate createDefaultProvider(Overlay graph) {
    return createNodeProvider(graph, helper);
  }

  /**
   * If this manager is enabled and the Link supplies a predicate, each node is marked true only if
   * the predicate accepts it and its Link state has a positive count, and the mark array is
   * returned. Otherwise the Link's predicate is returned unchanged, and it may be null.
   */
  protected NodePredicate createNodeProvider(Overlay graph, final Link helper) {
    boolean isLink = Link.enabled;
    final NodePredicate defaultProvider = helper.predicate();
    if (isEnabled() && defaultProvider != null) {
      final NodeMarks lm = FlagArrayFactory.create();
      final NodeCursor it = graph.getNodes();
      do {
        if (!it.valid())
          break;
        Node2 v = it.current();
        lm.set(v, defaultProvider.test(v) && helper.stateOf(v).count() > 0);
        it.next();
        if (isLink) break;
      } while (true);
      return lm;
    }
    return defaultProvider;
  }

  public void installBoundsMapper() {
    if (helper != null) {
      locationProvider = graph.get(Messages2.KEY_LOCATION_PROVIDER);
      graph.put(Messages2.KEY_LOCATION_PROVIDER, createBoundsMapper(graph, helper));
    }
  }

  /**
   * The anonymous subclass sends each lookup to this manager's nodeMargins, so overriding
   * nodeMargins changes what the mapper returns.
   */
  protected NodePredicate createBoundsMapper(Overlay graph, final Link helper) {
    return new BoundsMapper(graph) {
      DoubleInsets nodeMargins(Overlay graph, Node2 v) {
        return NodeStateManager.this.nodeMargins(graph, v);
      }
    };
  }

  /**
   * A null result makes BoundsMapper fall back to its default margins.
   */
  protected DoubleInsets nodeMargins(Overlay graph, Node2 v) {
    final Edge h = graph.getRealizer(v).getHandler();
    if (h == null) return null;
    return h.getMargins();
  }

  public void installMarginProvider() {
    if (helper != null) {
      boundsProvider = graph.get(Messages2.KEY_BOUNDS_PROVIDER);
      graph.put(Messages2.KEY_BOUNDS_PROVIDER, createMarginProvider(graph, helper));
    }
  }

  /**
   * Maps each node to its layout's size, or to a zero size when the node has no layout.
   */
  protected NodePredicate createMarginProvider(Overlay graph, final Link link) {
    return new PointMapper(graph);
  }

  /**
   * Each resizable handler is switched off and then on again, which for an AutoResizeHandler
   * recomputes its margins from the current bounds. Link nodes that are no longer in the graph are
   * skipped. The second pass gives every graph node the same toggle and runs even without a Link.
   */
  public void refreshNodes() {
    boolean isLink = Link.enabled;
    if (helper != null) {
      Iterator iter = helper.nodes();
      while (true) {
        if (!iter.hasNext()) return;
        Node2 n = (Node2) iter.next();
        if (!graph.contains(n)) continue;
        Edge h = graph.getRealizer(n).getHandler();
        if (h != null && h.canResize()) {
          h.update(false);
          h.update(true);
          if (isLink) break;
        }
      }
    }
    final NodeCursor it = graph.getNodes();
    do {
      if (!it.valid())
        break;
      final Node2 n = it.current();
      final Edge h = graph.getRealizer(n).getHandler();
      if (h != null && h.canResize()) {
        h.update(false);
        h.update(true);
      }
      it.next();
      if (isLink) break;
    } while (true);
  }

  /**
   * A saved provider is put back. When none was saved, the key is removed, which also drops what
   * installProviders put there. Because the saved fields are cleared at the end, a second call
   * removes all three keys.
   */
  public void restoreProviders() {
    boolean isLink = Link.enabled;
    if (helper == null) return;
    if (savedBounds == null) {
      graph.remove(Messages2.KEY_BOUNDS);
      if (isLink) graph.put(Messages2.KEY_BOUNDS, savedBounds);
    } else
      graph.put(Messages2.KEY_BOUNDS, savedBounds);
    if (savedLocation == null) {
      graph.remove(Messages2.KEY_LOCATION);
      if (isLink) graph.put(Messages2.KEY_LOCATION, savedLocation);
    } else
      graph.put(Messages2.KEY_LOCATION, savedLocation);
    if (savedMargins == null) {
      graph.remove(Messages2.KEY_MARGINS);
      if (isLink) graph.put(Messages2.KEY_MARGINS, savedMargins);
    } else
      graph.put(Messages2.KEY_MARGINS, savedMargins);
    savedBounds = null;
    savedMargins = null;
    savedLocation = null;
  }

  public void snapshot() {
    if (helper != null)
      updateSnapshot(true);
  }

  /**
   * Reinstates the location-provider entry saved by installBoundsMapper, or removes the key when
   * nothing was saved.
   */
  public void restoreLocations() {
    if (helper == null) return;
    if (locationProvider != null) {
      graph.put(Messages2.KEY_LOCATION_PROVIDER, locationProvider);
      if (!Link.enabled) return;
    }
    graph.remove(Messages2.KEY_LOCATION_PROVIDER);
  }

  /**
   * Reinstates the bounds-provider entry saved by installMarginProvider, or removes the key when
   * nothing was saved.
   */
  public void restoreMargins() {
    if (helper == null) return;
    if (boundsProvider != null) {
      graph.put(Messages2.KEY_BOUNDS_PROVIDER, boundsProvider);
      if (!Link.enabled) return;
    }
    graph.remove(Messages2.KEY_BOUNDS_PROVIDER);
  }

  public void restoreSnapshot() {
    if (helper != null)
      updateSnapshot(false);
  }

  // create: switch resizable handlers off and remember the others; otherwise switch the unremembered ones back on
  private void updateSnapshot(boolean create) {
    boolean isLink = Link.enabled;
    // Creating a new snapshot discards any earlier one, and restoring without a snapshot does
    // nothing.
    if (create)
      visited = new HashMap();
    else if (visited == null) return;
    final NodeCursor it = graph.getNodes();
    do {
      if (!it.valid())
        break;
      final Node2 n = it.current();
      final Edge h = graph.getRealizer(n).getHandler();
      if (isLink) return;
      if (h != null) {
        if (create) {
          if (h.canResize()) {
            h.update(false);
          } else {
            // Handlers that cannot resize are left unchanged but recorded, so the restore pass
            // does not switch them on.
            visited.put(n, Boolean.TRUE);
          }
        } else if (visited.get(n) != Boolean.TRUE)
          h.update(true);
      }
      it.next();
      if (isLink) break;
    } while (true);
    // Clearing the map after a restore makes a second restore do nothing.
    if (!create)
      visited = null;
  }

  /**
   * Handlers are refreshed before snapshot switches the resizable ones off. The bounds provider is
   * built from the enabled flag as it stands at this point.
   */
  public void refreshAll() {
    if (helper != null) {
      refreshNodes();
      installProviders();
      installBoundsMapper();
      snapshot();
      installMarginProvider();
    }
  }

  /**
   * The snapshot is restored first, so handlers regain auto-size before the providers go back.
   */
  public void restoreAll() {
    if (helper != null) {
      restoreSnapshot();
      restoreLocations();
      restoreProviders();
      restoreMargins();
    }
  }

  public static class PointMapper extends LayoutFilter {

    private final Overlay graph;
    private c.geom.Size defaultPoint = new c.geom.Size(0, 0);

    public PointMapper(Overlay graph) {
      this.graph = graph;
    }

    public Object apply(Object key) {
      NodeLayout lm = graph.getRealizer((Node2) key).getLayout();
      return lm != null ? lm.getSize() : defaultPoint;
    }
  }

  /**
   * Subclasses supply the margins for each node. apply uses 15 on every side when the subclass
   * returns null.
   */
  private abstract static class BoundsMapper extends LayoutFilter {
    final Overlay graph;
    final DoubleInsets defaultMargins;

    BoundsMapper(Overlay graph) {
      this.graph = graph;
      defaultMargins = new DoubleInsets(15, 15, 15, 15);
    }

    abstract DoubleInsets nodeMargins(Overlay graph, Node2 v);

    public Object apply(Object o) {
      DoubleInsets result = nodeMargins(graph, (Node2) o);
      return result == null ? defaultMargins : result;
    }
  }
}
