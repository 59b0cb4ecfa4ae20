/*
 * Breaks an input graph into page-sized graphs, lays each out with the core layouter, then merges
 * small pages back together while the time budget lasts. The public c(graph) checks four id
 * providers and then runs the steps in order: d() and p() set up per-run state, o() builds one
 * graph per input node whose info.c() is not 1 and splits the ones that are too large, l() and m()
 * run time-limited merge passes, and n() produces the final page list. G, E, I, J, H, K and L are
 * shared by the private methods during one run, so those methods only work between d() and the end
 * of c(graph). Group handling is active only while K is non-null, and p() decides that once per
 * run.
 */
package layout.multipage;

import app.layout.a_2;
import app.layout.ai;
import app.layout.aj;
import app.layout.bo;
import app.layout.bv;
import app.layout.bw;
import app.layout.bz;
import app.layout.cc;
import app.layout.i_2;
import app.bus.router.ap;
import graph.transform.bf;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Splits a graph into parts that fit into the configured page size and lays out each part.
 */
public class MultiPageLayouter extends a_2 {
  /**
   * Plain string keys. c(graph) and a(graph) require providers under NODE_ID, EDGE_ID,
   * NODE_LABEL_ID and EDGE_LABEL_ID, and the static block reserves all six in r.
   */
  public static final Object NODE_CLUSTER_ID_DPKEY;
  public static final Object NODE_ID_DPKEY;
  public static final Object EDGE_ID_DPKEY;
  public static final Object EDGE_LABEL_ID_DPKEY;
  public static final Object NODE_LABEL_ID_DPKEY;
  public static final Object EDGE_TYPE_DPKEY;
  public static final byte g = 0;
  public static final byte h = 1;
  public static final byte i = 2;
  public static final byte j_3 = 1;
  public static final byte k_3 = 2;
  public static final byte l = 4;
  // Data provider keys that are not copied between graph elements
  private static final HashSet r;
  private static final double s = 50.0;
  /**
   * Page size. t.a is compared with graph widths and t.b with heights in f, in the merge tests and
   * in the fill checks; the default is 1000 by 1000.
   */
  private b.d.t t;
  /**
   * Time budget in milliseconds, counted from D; Long.MAX_VALUE makes q() report unlimited time.
   */
  private long u;
  /**
   * Group mode. A value of 0 keeps p() from building group maps; 2 lets r() put nodes of every
   * info.c() value into groups.
   */
  private byte v;
  private boolean w;
  private int x;
  private boolean y;
  private bv z_2 = new b.f.e.g();
  /**
   * True by default; it is read only through the static c(MultiPageLayouter) bridge.
   */
  private boolean A;
  private d B;
  private f C;
  /**
   * Start time of the current run, set by d(); q() and r() measure from it.
   */
  private long D;
  /**
   * Pages of the current run. n() replaces this list with the final one, the result h receives it,
   * and c(graph) sets it to null afterwards.
   */
  private ArrayList E;
  /**
   * Input graph of the current run; o() walks its nodes and p() reads its grouping.
   */
  private bo F;
  /**
   * Per-run context that maps graph elements to their infos; it is null outside c(graph).
   */
  private g G;
  /**
   * Maps each page graph to the set of group ids it holds. The two group-overlap tests read it,
   * and r(), b(source, target) and the disposal helper keep it in step.
   */
  private HashMap H;
  /**
   * Graphs built by merging or joining. n() lays each of these out once more before accepting it.
   */
  private HashSet I;
  /**
   * Bounds cache read by g(). A merged graph gets a rectangle computed from its two inputs instead
   * of a measured one.
   */
  private HashMap J;
  /**
   * Maps each input node id to its parent's id. When this is null, grouping is off, and r(), s(),
   * q(bo) and b(source, target) check it first.
   */
  private HashMap K;
  /**
   * Maps each parent id to that parent's insets from the input insets provider.
   */
  private HashMap L;
  private static final int M = 100;
  private static final int N = 100;
  private static final int O = 200;
  // Shared flag read at the start of most methods; a non-zero value ends loops early
  public static int m_3;

  static {
    NODE_CLUSTER_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.NODE_CLUSTER_ID_DPKEY";
    NODE_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.NODE_ID_DPKEY";
    EDGE_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.EDGE_ID_DPKEY";
    EDGE_LABEL_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.EDGE_LABEL_ID_DPKEY";
    NODE_LABEL_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.NODE_LABEL_ID_DPKEY";
    EDGE_TYPE_DPKEY = "y.layout.multipage.MultiPageLayouter.EDGE_TYPE_DPKEY";
    r = new HashSet<>();
    r.add(b.f.c.m.d);
    r.add(b.f.c.m.c);
    r.add(b.f.c.m.b_3);
    r.add(b.f.c.m.e);
    r.add(b.f.c.m.f);
    r.add(NODE_CLUSTER_ID_DPKEY);
    r.add(NODE_ID_DPKEY);
    r.add(EDGE_ID_DPKEY);
    r.add(EDGE_LABEL_ID_DPKEY);
    r.add(NODE_LABEL_ID_DPKEY);
    r.add(EDGE_TYPE_DPKEY);
  }

  /**
   * Defaults are a 1000 by 1000 page, no time limit, group mode 2 and A true. f(false) is applied
   * to the default stage only, so a stage set later through a(bv) keeps its own settings.
   */
  public MultiPageLayouter(bz coreLayouter) {
    super(coreLayouter);
    ((b.f.e.g) z_2).f(false);
    t = new b.d.t(1000.0, 1000.0);
    u = Long.MAX_VALUE;
    v = 2;
    J = new HashMap<>();
    A = true;
  }

  /**
   * y decides whether n() runs each layout through the stage from i() or calls the core layouter
   * directly.
   */
  public boolean b() {
    return y;
  }

  public void a(boolean enabled) {
    y = enabled;
  }

  protected d c() {
    return new a();
  }

  /**
   * Creates the factory on first use through the overridable c(); a factory set with a(d) is used
   * instead, and c() is then never called. The split helpers below take their new nodes and edges
   * from it, except the group nodes of b(bo, node).
   */
  public d d() {
    if (B == null) {
      B = c();
    }
    return B;
  }

  public void a(d factory) {
    B = factory;
  }

  public f e() {
    return C;
  }

  /**
   * The callback is optional; b_ passes it the result only when one is set.
   */
  public void a(f callback) {
    C = callback;
  }

  public int f() {
    return x;
  }

  /**
   * x is read only by the static b(MultiPageLayouter) bridge.
   */
  public void a(int value) {
    x = value;
  }

  public byte g() {
    return v;
  }

  public void a(byte mode) {
    this.v = mode;
  }

  public long h() {
    return u;
  }

  /**
   * Long.MAX_VALUE switches off every time check, since r() and a(start, limit) then never expire
   * and q() returns Long.MAX_VALUE.
   */
  public void a(long maxTime) {
    u = maxTime;
  }

  public bv i() {
    return z_2;
  }

  /**
   * n() sets the core layouter on this stage each time it runs it, so the stage needs no wiring
   * beforehand.
   */
  public void a(bv layoutStage) {
    this.z_2 = layoutStage;
  }

  private void d(bo graph) {
    D = System.currentTimeMillis();
    F = graph;
    G = new g(graph, this);
    I = new HashSet<>();
    E = new ArrayList<>();
    p();
  }

  /**
   * Runs a non-pairwise strict merge of up to 2 pages with 70% of the remaining time, then a(6, …)
   * with half of what is left after that. r() before each pass skips it once the budget is spent.
   * For example, a 10000 ms budget with 2000 ms used gives the first pass 5600 ms.
   */
  private void l() {
    if (r()) {
      a(E, (long) (q() * 0.7), false, true, 2);
    }
    if (r()) {
      a(6, (long) (q() * 0.5));
    }
  }

  /**
   * Three more passes, each skipped once the budget is spent: strict neighbour merges, the four
   * side-by-side passes of a(E), and then a(E, q()), which joins linked node pairs that ended up
   * on the same page.
   */
  private void m() {
    if (r()) {
      a(true, E);
    }
    if (r()) {
      a(E);
    }
    if (r()) {
      a(E, q());
    }
  }

  /**
   * Creates the edge that ties a stub node to a node of graph. The factory gets G's id of the
   * input edge and targetSide, and the new edge receives its own info and is registered in G with
   * itself as key. As in every factory helper here, G is pointed at graph first.
   */
  private b.c.f a(bo graph, b.c.s source, b.c.s target, b.c.f edge, boolean targetSide) {
    G.a(graph);
    Object id = G.a(edge).a();
    b.c.f newEdge = d().a(G, source, target, id, targetSide);
    G.a(newEdge, new z(newEdge, newEdge, id, G));
    G.b(newEdge, newEdge);
    return newEdge;
  }

  /**
   * Creates one node for a bundle of input edges that leave graph towards the same remote node.
   * The factory gets every edge id from a(edges) and the remote node's id, and the info is keyed
   * by an ad built from the first edge, the same kind of key t() bundles by.
   */
  private b.c.s a(bo graph, b.c.h edges, b.c.s node) {
    G.a(graph);
    Object id = G.b(node);
    b.c.s newNode = d().a(G, a(edges), id);
    ad key = new ad(this, edges.b());
    G.a(newNode, new ab(newNode, newNode, key, id, G));
    G.b(newNode, newNode);
    return newNode;
  }

  /**
   * Collects G's id of each edge in list order; an empty list gives an empty result.
   */
  private b.c.af a(b.c.h edges) {
    int guard = MultiPageLayouter.m_3;
    b.c.af ids = new b.c.af();
    b.c.g cursor = edges.a();
    b.c.af result;
    while (cursor.d()) {
      b_2 info = G.a(cursor.h());
      result = ids;
      if (guard != 0) {
        return result;
      }
      result.add(info.a());
      cursor.b();
      if (guard != 0) {
        break;
      }
    }
    result = ids;
    return result;
  }

  /**
   * Creates a node whose info carries byte 2. The stored id is info.d() when node's info.c() is 0
   * and ab.a(info) otherwise, so a node with c() 4 passes ab.a(info) on.
   */
  private b.c.s a(bo graph, b.c.s node) {
    G.a(graph);
    ab info = (ab) G.a(node);
    b.c.s newNode = d().b(G, ab.a(info));
    Object id = info.c() == 0 ? info.d() : ab.a(info);
    ab newInfo = new ab(newNode, newNode, null, id, (byte) 2, G);
    G.a(newNode, newInfo);
    G.b(newNode, newNode);
    return newNode;
  }

  /**
   * Group nodes for r() are plain nodes of fixed size 30 by 30, not factory nodes. Their info
   * carries G's id of the node r() obtains through G.e(parentId).
   */
  private b.c.s b(bo graph, b.c.s node) {
    b.c.s newNode = graph.e();
    graph.b(newNode, 30.0, 30.0);
    Object id = G.b(node);
    G.a(newNode, new ab(newNode, newNode, id, G));
    G.b(newNode, newNode);
    return newNode;
  }

  /**
   * Creates an edge whose info carries byte 2 and the id of reference. d() and the two recursive
   * splitters use it to connect a c() 3 node to the node it was made for.
   */
  private b.c.f a(bo graph, b.c.s source, b.c.s target, b.c.s reference) {
    G.a(graph);
    Object id = G.b(reference);
    b.c.f newEdge = d().a(G, source, target, id);
    G.a(newEdge, new z(newEdge, newEdge, (byte) 2, G));
    G.b(newEdge, newEdge);
    return newEdge;
  }

  /**
   * The new edge's info is built from edge's info. The factory receives both edge's own id and the
   * id of reference.
   */
  private b.c.f a(bo graph, b.c.s source, b.c.s target, b.c.f edge, b.c.s reference) {
    G.a(graph);
    b_2 info = G.a(edge);
    Object id = G.b(reference);
    b.c.f newEdge = d().a(G, source, target, info.a(), id);
    G.a(newEdge, new z(newEdge, info));
    G.b(newEdge, newEdge);
    return newEdge;
  }

  /**
   * Creates a node whose info carries byte 3 and the id of node, then writes the new node into
   * node's own info through ab.a.
   */
  private b.c.s c(bo graph, b.c.s node) {
    G.a(graph);
    Object id = G.b(node);
    b.c.s newNode = d().a(G, id);
    G.a(newNode, new ab(newNode, newNode, id, (byte) 3, G));
    G.b(newNode, newNode);
    ab.a((ab) G.a(node), newNode);
    return newNode;
  }

  // Copies the labels of the original edge onto the copy
  static void a(b.c.f original, b.c.f copy, g context) {
    int guard = MultiPageLayouter.m_3;
    ai[] labels = ((bo) original.a()).d((Object) original);
    if (labels != null && labels.length != 0) {
      int index = 0;
      while (index < labels.length) {
        aj label = new aj();
        label.a(labels[index].b());
        label.a(labels[index].d());
        label.a(labels[index].c());
        label.a(labels[index].e());
        c info = context.a(labels[index]);
        if (info != null) {
          context.a(label, new y(label, info));
        }
        context.a(label, copy);
        index++;
        if (guard != 0) {
          break;
        }
      }
      return;
    }
  }

  /**
   * Runs the whole layout through c(graph). An exception from c(graph) reaches the caller before
   * the callback is invoked.
   */
  public void b_(bo graph) {
    h result = c(graph);
    f callback = e();
    if (callback != null) {
      callback.a(result);
    }
  }

  /**
   * Each missing id provider raises an IllegalArgumentException that names it. A graph for which
   * j() holds gets an empty h without any state being touched. The order matters: d() creates the
   * state, o() fills E, l() and m() merge within E, and n() rewrites E.
   */
  public h c(bo graph) {
    if (graph.e(NODE_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider NODE_ID_DPKEY is not registered!");
    }
    if (graph.e(EDGE_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider EDGE_ID_DPKEY is not registered!");
    }
    if (graph.e(NODE_LABEL_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider NODE_LABEL_ID_DPKEY is not registered!");
    }
    if (graph.e(EDGE_LABEL_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider EDGE_LABEL_ID_DPKEY is not registered!");
    }
    if (graph.j()) {
      return new h();
    }
    d(graph);
    o();
    l();
    m();
    n();
    // The result takes E and G before both are cleared, so the layouter keeps no reference to this
    // run's graphs.
    h result = new h(E, G);
    E = null;
    G = null;
    return result;
  }

  private void n() {
    int guard = MultiPageLayouter.m_3;
    ArrayList pages = new ArrayList<>();
    int index = 0;
    MultiPageLayouter self;
    while (true) {
      if (index < E.size()) {
        bo graph = (bo) E.get(index);
        self = this;
        if (guard != 0) {
          break;
        }
        l2: {
          l3: {
            if (self.I.contains(graph)) {
              bo copy = p(graph);
              b(graph, copy);
              n(copy);
              if (f(copy)) {
                pages.add(copy);
                b.c.z copyNodes = copy.r();
                while (copyNodes.d()) {
                  // For each node of the accepted copy, G.b receives ab.b(info) and info.d(), as
                  // m() does for merged graphs, and edges are handled the same way below.
                  ab info = (ab) G.a(copyNodes.k());
                  G.b(ab.b(info), info.d());
                  ab.a(info, index);
                  copyNodes.b();
                  if (guard != 0) {
                    break l2;
                  }
                  if (guard != 0) {
                    break;
                  }
                }
                b.c.g copyEdges = copy.s();
                do {
                  if (!copyEdges.d()) {
                    break l3;
                  }
                  z edgeInfo = (z) G.a(copyEdges.h());
                  G.b(z.a(edgeInfo), edgeInfo.a());
                  copyEdges.b();
                  if (guard != 0) {
                    break l2;
                  }
                } while (guard == 0);
              }
              pages.add(graph);
              b.c.z nodes = graph.r();
              do {
                if (!nodes.d()) {
                  break l3;
                }
                ab.a((ab) G.a(nodes.k()), index);
                nodes.b();
                if (guard != 0) {
                  break l2;
                }
              } while (guard == 0);
            }
            pages.add(graph);
            b.c.z nodes = graph.r();
            while (nodes.d()) {
              ab.a((ab) G.a(nodes.k()), index);
              nodes.b();
              if (guard != 0) {
                break l2;
              }
              if (guard != 0) {
                break;
              }
            }
          }
          index++;
        }
        if (guard == 0) {
          continue;
        }
      }
      // E now holds exactly one graph per page index, in page order, and the per-run maps are
      // released.
      E = pages;
      H = null;
      I = null;
      J = null;
      K = null;
      self = this;
      break;
    }
    self.L = null;
  }

  /**
   * When graph has grouping, deletes every group node whose child list b(node) is empty, then
   * releases the helper with e(). It is called after a join, which can leave a group without
   * members.
   */
  private void e(bo graph) {
    int guard = MultiPageLayouter.m_3;
    if (b.f.c.j.b(graph)) {
      b.f.c.j grouping = new b.f.c.j(graph);
      b.c.z nodes = graph.r();
      b.f.c.j current;
      while (true) {
        if (nodes.d()) {
          b.c.s node = nodes.k();
          current = grouping;
          if (guard != 0) {
            break;
          }
          if (current.d(node) && grouping.b(node).isEmpty()) {
            graph.c(node);
          }
          nodes.b();
          if (guard == 0) {
            continue;
          }
        }
        current = grouping;
        break;
      }
      current.e();
      return;
    }
  }

  private void a(ArrayList pages, long timeLimit) {
    int guard = MultiPageLayouter.m_3;
    long start = System.currentTimeMillis();
    b.c.ac levels = b.i.bv.a();
    int index = 0;
    l1: while (true) {
      int current = index;
      int size = pages.size();
      while (current < size) {
        bo graph = (bo) pages.get(index);
        int modified = 0;
        b.c.z nodes = new b.c.aa(graph.r()).a();
        while (true) {
          if (nodes.d()) {
            b.c.s node = nodes.k();
            ab info = (ab) G.a(node);
            current = info.c();
            size = 4;
            if (guard != 0) {
              break;
            }
            if (current == size) {
              b.c.s partner = G.c(ab.c(info));
              if (levels.b(partner) == index + 1) {
                G.a(graph);
                if (a(partner, node, a(node), G)) {
                  I.add(graph);
                  modified = 1;
                }
              }
              levels.a(node, index + 1);
              // The time limit is checked only after a c() 4 node. On timeout the current page is
              // still cleaned by e(graph), and later pages stay untouched.
              if (!a(start, timeLimit)) {
                if (modified != 0) {
                  e(graph);
                }
                return;
              }
            }
            nodes.b();
            if (guard == 0) {
              continue;
            }
          }
          if (modified != 0) {
            e(graph);
          }
          index++;
          if (guard != 0) {
            return;
          }
          continue l1;
        }
      }
      return;
    }
  }

  /**
   * Collects z.b(info) of every edge at node; this list is the ids argument of the protected join
   * hook.
   */
  private b.c.af a(b.c.s node) {
    int guard = MultiPageLayouter.m_3;
    b.c.af ids = new b.c.af();
    b.c.g edges = node.j();
    b.c.af result;
    while (edges.d()) {
      z info = (z) G.a(edges.h());
      result = ids;
      if (guard != 0) {
        return result;
      }
      result.add(z.b(info));
      edges.b();
      if (guard != 0) {
        break;
      }
    }
    result = ids;
    return result;
  }

  /**
   * Default join. a(first, second, graph, true) replaces the two nodes by direct edges and deletes
   * them. The bounds of graph are then taken with a filter built from those new edges, and a
   * page-sized rectangle around that centre is passed to the edge router together with a filter
   * over the new edges. It returns true once it finishes, which makes the caller add the page to
   * I.
   */
  protected boolean a(b.c.s first, b.c.s second, b.c.af ids, g context) {
    int guard = MultiPageLayouter.m_3;
    bo graph = context.a();
    b.c.h edges = a(first, second, graph, true);
    HashSet edgeSet = new HashSet<>(edges);
    Rectangle2D bounds = a(graph, (b.c.e) null, (b.c.e) new k(this, edgeSet));
    b.d.w center = new b.d.w(bounds.getCenterX(), bounds.getCenterY());
    // The page rectangle shares the bounds' centre: a centre of (400, 300) on a 1000 by 1000 page
    // puts its corner at (-100, -200).
    b.d.ab page = new b.d.ab(center.a - t.a * 0.5, center.b - t.b * 0.5, t.a, t.b);
    o filter = new o(this, edgeSet);
    G.a(graph);
    a(graph, filter, page, G);
    if (b.c.k.i_3) {
      guard++;
      MultiPageLayouter.m_3 = guard;
    }
    return true;
  }

  /**
   * Decides whether graph fits a page. Nodes with info.c() 1 are not counted, and counting stops
   * at 4. With at most 2 counted nodes, or exactly 3 of which one has c() 3, the graph fits
   * without measuring; otherwise its bounds are cached in J and compared with the page size.
   */
  private boolean f(bo graph) {
    int guard = MultiPageLayouter.m_3;
    int count = 0;
    int typeThreeCount = 0;
    b.c.z nodes = graph.r();
    int value;
    int limit;
    while (true) {
      if (nodes.d()) {
        value = count;
        limit = 3;
        if (guard != 0) {
          break;
        }
        if (value <= limit) {
          af info = G.a(nodes.k());
          if (info.c() != 1) {
            count++;
            if (info.c() == 3) {
              typeThreeCount++;
            }
          }
          nodes.b();
          if (guard == 0) {
            continue;
          }
        }
      }
      value = count;
      limit = 2;
      break;
    }
    // For example, c() values 2, 3 and 1 count 2 nodes, so the graph fits. Values 0, 2 and 2 count
    // 3 with no c() 3, so the measured width and height must be at most t.a and t.b.
    if (value > limit && (count != 3 || typeThreeCount <= 0)) {
      Rectangle2D bounds = bw.a(graph, graph.r(), graph.s(), true);
      J.put(graph, bounds);
      return bounds.getWidth() <= t.a && bounds.getHeight() <= t.b;
    }
    return true;
  }

  /**
   * Four passes with a 0.8 fill limit: stacked, then side by side, first requiring the other
   * dimension to match within a ratio of 0.8, then with no ratio limit. The closer matches
   * therefore get first pick of the candidates.
   */
  private void a(ArrayList pages) {
    a(false, 0.8, 0.8, pages);
    a(true, 0.8, 0.8, pages);
    a(false, 0.8, 0.0, pages);
    a(true, 0.8, 0.0, pages);
  }

  /**
   * Neighbour-only variant, stacked then side by side, with no ratio limit. strict restricts
   * neighbours to those reached from c() 4 nodes.
   */
  private void a(boolean strict, ArrayList pages) {
    a(false, 0.8, 0.0, strict, pages);
    a(true, 0.8, 0.0, strict, pages);
  }

  /**
   * Works like the all-pairs sweep, but each candidate is tried only against the candidates
   * reached through its partner nodes. After a merge the candidate list and set are rebuilt from
   * pages, since both inputs were removed and the result was added. The loop ends when a full
   * sweep merges nothing or no candidates remain.
   */
  private void a(boolean horizontal, double maxFill, double minRatio, boolean strict, ArrayList pages) {
    int guard = MultiPageLayouter.m_3;
    ArrayList candidates = a(horizontal, maxFill, pages);
    HashSet candidateSet = new HashSet<>(candidates);
    int merged = 1;
    l1: while (true) {
      int current = merged;
      while (current != 0 && !candidates.isEmpty()) {
        merged = 0;
        int index = 0;
        l2: while (true) {
          if (merged == 0) {
            current = index;
            if (guard != 0) {
              break;
            }
            int limit = candidates.size() - 1;
            l3: while (current < limit) {
              bo graph = (bo) candidates.get(index);
              ArrayList neighbours = a(graph, horizontal, candidateSet, strict);
              int neighbourIndex = 0;
              while (true) {
                if (merged == 0) {
                  current = neighbourIndex;
                  limit = neighbours.size();
                  if (guard != 0) {
                    break;
                  }
                  if (current < limit) {
                    bo other = (bo) neighbours.get(neighbourIndex);
                    bo combined = a(graph, other, horizontal, minRatio);
                    if (combined != null) {
                      a(graph, pages);
                      a(other, pages);
                      pages.add(combined);
                      I.add(combined);
                      merged = 1;
                    }
                    neighbourIndex++;
                    if (guard == 0) {
                      continue;
                    }
                  }
                }
                index++;
                if (guard != 0) {
                  break l3;
                }
                continue l2;
              }
            }
          }
          candidates = a(horizontal, maxFill, pages);
          candidateSet = new HashSet<>(candidates);
          if (guard != 0) {
            return;
          }
          continue l1;
        }
      }
      return;
    }
  }

  /**
   * Disposes graph. It clears G's info for each node, node label, edge and edge label, removes
   * graph from pages when a list is given and from I, J and H, and only then calls graph.k().
   * Callers must not use graph afterwards. The queue-based merge passes null because it rebuilds
   * pages from its own queue.
   */
  private void a(bo graph, ArrayList pages) {
    int guard = MultiPageLayouter.m_3;
    b.c.z nodes = graph.r();
    bo current;
    while (true) {
      if (nodes.d()) {
        b.c.s node = nodes.k();
        G.a(nodes.k(), null);
        current = graph;
        if (guard != 0) {
          break;
        }
        cc[] labels = current.c((Object) node);
        int index = 0;
        while (true) {
          if (index < labels.length) {
            G.a(labels[index], (ag) null);
            index++;
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          nodes.b();
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      current = graph;
      break;
    }
    b.c.g edges = current.s();
    while (true) {
      if (edges.d()) {
        b.c.f edge = edges.h();
        G.a(edge, null);
        ai[] labels = graph.d((Object) edge);
        if (guard != 0) {
          break;
        }
        int index = 0;
        while (true) {
          if (index < labels.length) {
            G.a(labels[index], (c) null);
            index++;
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          edges.b();
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      if (pages != null) {
        pages.remove(graph);
      }
      I.remove(graph);
      break;
    }
    J.remove(graph);
    if (H != null) {
      H.remove(graph);
    }
    graph.k();
  }

  /**
   * Tries each candidate, in the order a(horizontal, maxFill, pages) sorts them, with every later
   * one. The first pair that a(graph, other, horizontal, minRatio) accepts replaces both inputs in
   * pages and joins I, and the sweep then restarts on a rebuilt list. It ends after a sweep with
   * no merge or when no candidates remain.
   */
  private void a(boolean horizontal, double maxFill, double minRatio, ArrayList pages) {
    int guard = MultiPageLayouter.m_3;
    ArrayList candidates = a(horizontal, maxFill, pages);
    int merged = 1;
    l1: while (true) {
      int current = merged;
      while (current != 0 && !candidates.isEmpty()) {
        merged = 0;
        int index = 0;
        l2: while (true) {
          if (merged == 0) {
            current = index;
            if (guard != 0) {
              break;
            }
            int limit = candidates.size() - 1;
            l3: while (current < limit) {
              bo graph = (bo) candidates.get(index);
              int otherIndex = index + 1;
              while (true) {
                if (merged == 0) {
                  current = otherIndex;
                  limit = candidates.size();
                  if (guard != 0) {
                    break;
                  }
                  if (current < limit) {
                    bo other = (bo) candidates.get(otherIndex);
                    bo combined = a(graph, other, horizontal, minRatio);
                    if (combined != null) {
                      a(graph, pages);
                      a(other, pages);
                      pages.add(combined);
                      I.add(combined);
                      merged = 1;
                    }
                    otherIndex++;
                    if (guard == 0) {
                      continue;
                    }
                  }
                }
                index++;
                if (guard != 0) {
                  break l3;
                }
                continue l2;
              }
            }
          }
          candidates = a(horizontal, maxFill, pages);
          if (guard != 0) {
            return;
          }
          continue l1;
        }
      }
      return;
    }
  }

  /**
   * Returns the merged graph or null. Side by side, the widths plus a gap of 50 must fit t.a, and
   * the smaller height divided by the larger must reach minRatio; stacking checks heights against
   * t.b and a width ratio. For example, on a 1000 wide page, widths 400 and 500 need 950, and
   * heights 300 and 400 give 0.75, which fails at minRatio 0.8 and passes at 0.0.
   */
  private bo a(bo first, bo second, boolean horizontal, double minRatio) {
    if (horizontal) {
      if (i(first) + i(second) + 50.0 <= t.a
          && (j(first) < j(second) ? j(first) / j(second) : j(second) / j(first)) >= minRatio) {
        return a(first, second, horizontal);
      }
    } else if (j(first) + j(second) + 50.0 <= t.b
        && (i(first) < i(second) ? i(first) / i(second) : i(second) / i(first)) >= minRatio) {
      return a(first, second, horizontal);
    }
    return null;
  }

  /**
   * bw.b receives first's nodes with its negated bounds origin, and later second's nodes with the
   * offset minus second's origin. Each graph is copied into merged in turn, and a(merged, first,
   * second) carries grouping over. The rectangle stored in J is computed: widths 400.2 and 500
   * side by side give an offset of ceil(450.2) = 451 and a width of ceil(950.2) = 951.
   */
  private bo a(bo first, bo second, boolean horizontal) {
    b.f.ac merged = new b.f.ac();
    bf copier = new bf(new x(this, true));
    b.d.w firstOrigin = h(first);
    bw.b(first, first.r(), -firstOrigin.a, -firstOrigin.b);
    copier.a(first, merged);
    b.d.w secondOrigin = h(second);
    b.d.w offset;
    Rectangle bounds;
    l1: {
      if (horizontal) {
        offset = new b.d.w(Math.ceil(i(first) + 50.0), 0.0);
        bounds = new Rectangle(0, 0, (int) Math.ceil(i(first) + i(second) + 50.0),
            (int) Math.ceil(Math.max(j(first), j(second))));
        if (m_3 == 0) {
          break l1;
        }
      }
      offset = new b.d.w(0.0, Math.ceil(j(first) + 50.0));
      bounds = new Rectangle(0, 0, (int) Math.ceil(Math.max(i(first), i(second))),
          (int) Math.ceil(j(first) + j(second) + 50.0));
    }
    bw.b(second, second.r(), offset.a - secondOrigin.a, offset.b - secondOrigin.b);
    copier.a(second, merged);
    a(merged, first, second);
    J.put(merged, bounds);
    return merged;
  }

  /**
   * Bounds are measured once per graph and cached in J, and the entry is removed when the graph is
   * disposed.
   */
  private Rectangle2D g(bo graph) {
    Rectangle2D bounds = (Rectangle2D) J.get(graph);
    if (bounds == null) {
      bounds = bw.a(graph, graph.r(), graph.s(), true);
      J.put(graph, bounds);
    }
    return bounds;
  }

  private b.d.w h(bo graph) {
    Rectangle2D bounds = g(graph);
    return new b.d.w(bounds.getX(), bounds.getY());
  }

  private double i(bo graph) {
    return g(graph).getWidth();
  }

  private double j(bo graph) {
    return g(graph).getHeight();
  }

  /**
   * Candidates are pages whose width (side by side) or height (stacked) fills less than maxFill of
   * the page. With maxFill 0.8 and a page width of 1000, a 750 wide page qualifies and an 800 wide
   * one does not. The result is sorted by the p comparator for the direction.
   */
  private ArrayList a(boolean horizontal, double maxFill, ArrayList pages) {
    int guard = MultiPageLayouter.m_3;
    ArrayList result = new ArrayList<>();
    int index = 0;
    while (index < pages.size()) {
      bo graph = (bo) pages.get(index);
      if (guard != 0) {
        return result;
      }
      if (horizontal && i(graph) / t.a < maxFill || !horizontal && j(graph) / t.b < maxFill) {
        result.add(graph);
      }
      index++;
      if (guard != 0) {
        break;
      }
    }
    Collections.sort(result, new p(this, horizontal));
    return result;
  }

  /**
   * Collects the distinct graphs that own a partner of some node in graph, keeping only those in
   * candidates and never graph itself; with strict, only c() 4 nodes count. Nodes without a
   * partner are skipped, and the result is sorted by the q comparator.
   */
  private ArrayList a(bo graph, boolean horizontal, HashSet candidates, boolean strict) {
    int guard = MultiPageLayouter.m_3;
    HashSet found = new HashSet<>();
    b.c.z nodes = graph.r();
    while (nodes.d()) {
      b.c.s node = nodes.k();
      ab info = (ab) G.a(node);
      b.c.s partner = G.c(ab.c(info));
      if (partner != null && (!strict || info.c() == 4)) {
        b.c.k owner = partner.e();
        if (owner != graph && candidates.contains(owner)) {
          found.add(owner);
        }
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    ArrayList result = new ArrayList<>(found);
    Collections.sort(result, new q(this, horizontal));
    return result;
  }

  /**
   * Builds the first page set. For each input node whose info.c() is not 1, a graph is made by
   * a(node, copier), t() adds stubs for input edges leaving it, r() adds groups and n() lays it
   * out. A graph that fits goes to E, or to the list for its ab.d(info) key when that is set. One
   * that does not fit is split and its parts are merged while time remains. Each key's list then
   * gets its own merge passes before joining E.
   */
  private void o() {
    int guard = MultiPageLayouter.m_3;
    b.c.af groupIds = new b.c.af();
    HashMap groups = new HashMap<>();
    bf copier = new bf(new x(this, true));
    ArrayList created = new ArrayList<>();
    b.c.z nodes = F.r();
    while (true) {
      if (nodes.d()) {
        b.c.s node = nodes.k();
        ab info = (ab) G.a(node);
        if (guard != 0) {
          break;
        }
        l2: {
          if (info.c() != 1) {
            bo graph = a(node, copier);
            t(graph);
            r(graph);
            n(graph);
            if (f(graph)) {
              // Graphs with a key are held back from E here; they reach E only after the per-key
              // passes below.
              if (ab.d(info) != null) {
                if (!groups.containsKey(ab.d(info))) {
                  groups.put(ab.d(info), new ArrayList<>());
                  groupIds.add(ab.d(info));
                }
                ((ArrayList) groups.get(ab.d(info))).add(graph);
                if (guard != 0) {
                  E.add(graph);
                }
              } else {
                E.add(graph);
              }
              created.add(graph);
              if (guard == 0) {
                break l2;
              }
            }
            // Oversized graph. The level of the node G.c(info.d()) returns is reset to 0, d()
            // splits graph around it and returns a node whose graph is split further by the
            // anchored splitter, and graph itself is split by a(graph, info.d()).
            b.c.s original = G.c(info.d());
            ab.b((ab) G.a(original), 0);
            b.c.s inserted = d(graph, original);
            ArrayList parts = new ArrayList<>();
            parts.addAll(a((bo) inserted.e(), original, G.b(inserted)));
            r(graph);
            n(graph);
            parts.addAll(a(graph, info.d()));
            // With a key, the graph now holding that node leaves parts and joins the key's list
            // instead, so it takes part in the per-key passes.
            if (ab.d(info) != null) {
              bo owner = (bo) G.c(info.d()).e();
              created.add(owner);
              parts.remove(owner);
              if (!groups.containsKey(ab.d(info))) {
                groups.put(ab.d(info), new ArrayList<>());
                groupIds.add(ab.d(info));
              }
              ((ArrayList) groups.get(ab.d(info))).add(owner);
            }
            // Parts are merged with no time limit of their own, but only while the overall budget
            // lasts; the pairwise pass also requires w.
            if (r()) {
              a(parts, Long.MAX_VALUE, false, false, 2);
            }
            if (w && r()) {
              a(parts, Long.MAX_VALUE, true, false, 2);
            }
            E.addAll(parts);
            created.addAll(parts);
          }
        }
        nodes.b();
        if (guard == 0) {
          continue;
        }
      }
      // After all nodes are processed, c() 4 nodes with matching keys across every built graph are
      // paired.
      b(created);
      break;
    }
    // Each key's list gets the full remaining time q() for every pass: non-pairwise up to 4 pages,
    // then 2, then pairwise, then the neighbour, side-by-side and joining passes. Pages with
    // different keys are never merged here.
    for (Object groupId : groupIds) {
      ArrayList group = (ArrayList) groups.get(groupId);
      a(group, q(), false, false, 4);
      a(group, q(), false, false, 2);
      a(group, q(), true, false, 2);
      a(false, group);
      a(group);
      a(group, q());
      E.addAll(group);
      if (guard != 0) {
        break;
      }
    }
  }

  // Distributes the nodes alternately into two lists, those with a positive b() first
  private b.c.aa[] a(b.c.aa nodes) {
    int guard = MultiPageLayouter.m_3;
    b.c.aa[] halves = new b.c.aa[2];
    halves[0] = new b.c.aa();
    halves[1] = new b.c.aa();
    b.c.aa positive = new b.c.aa();
    b.c.aa rest = new b.c.aa();
    b.c.z cursor = nodes.a();
    int value;
    while (true) {
      if (cursor.d()) {
        b.c.s node = cursor.k();
        value = node.b();
        if (guard != 0) {
          break;
        }
        if (value > 0) {
          positive.add(node);
          if (guard != 0) {
            rest.add(node);
          }
        } else {
          rest.add(node);
        }
        cursor.b();
        if (guard == 0) {
          continue;
        }
      }
      value = 1;
      break;
    }
    int index = value;
    b.c.z next = positive.a();
    while (true) {
      if (next.d()) {
        halves[index % 2].add(next.k());
        next.b();
        index++;
        if (guard != 0) {
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      next = rest.a();
      break;
    }
    b.c.aa[] result;
    while (next.d()) {
      result = halves;
      if (guard != 0) {
        return result;
      }
      result[index % 2].add(next.k());
      next.b();
      index++;
      if (guard != 0) {
        break;
      }
    }
    result = halves;
    return result;
  }

  /**
   * Splits graph around node after s() removes group nodes. A replacement from a(graph, node)
   * receives a copy of each edge at every other node, joins the others, and gets a c() 3 partner
   * that is linked to node. The others, with the replacement, are copied into a new graph that is
   * regrouped and laid out, then deleted from graph, so graph keeps node and the partner. It
   * returns what G.c gives for the replacement.
   */
  private final b.c.s d(bo graph, b.c.s node) {
    int guard = MultiPageLayouter.m_3;
    s(graph);
    b.c.aa others = new b.c.aa();
    b.c.z nodes = graph.r();
    while (nodes.d()) {
      b.c.s current = nodes.k();
      if (current != node) {
        others.add(current);
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    b.c.aa kept = new b.c.aa(node);
    b.c.s replacement = a(graph, node);
    b.c.s paired = c(graph, replacement);
    kept.add(paired);
    b.c.z cursor = others.a();
    while (true) {
      if (cursor.d()) {
        b.c.s other = cursor.k();
        if (guard != 0) {
          break;
        }
        b.c.g edges = new b.c.h(other.j()).a();
        while (true) {
          if (edges.d()) {
            a(graph, replacement, other, edges.h(), node);
            edges.b();
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          cursor.b();
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      others.add(replacement);
      a(graph, paired, node, replacement);
      break;
    }
    bo split = a(graph, others, true);
    r(split);
    n(split);
    b.c.z toRemove = others.a();
    while (toRemove.d()) {
      graph.c(toRemove.k());
      toRemove.b();
      if (guard != 0) {
        break;
      }
    }
    return G.c(replacement);
  }

  /**
   * Recursive split of a part anchored at anchor; a graph that fits is returned as the only
   * element. Otherwise the nodes behind its c() 4 nodes are divided by a(linked), and the node for
   * id joins the first half. A replacement receives a copy of each edge of the second-half nodes
   * and joins that half, and its c() 3 partner in anchor's graph is linked to anchor. Each half
   * becomes a new graph that is regrouped, laid out and split again, around id and around the
   * replacement.
   */
  private ArrayList a(bo graph, b.c.s anchor, Object id) {
    int guard = MultiPageLayouter.m_3;
    if (f(graph)) {
      ArrayList single = new ArrayList<>();
      single.add(graph);
      return single;
    }
    s(graph);
    b.c.aa linked = new b.c.aa();
    b.c.z nodes = graph.r();
    while (nodes.d()) {
      ab info = (ab) G.a(nodes.k());
      if (info.c() == 4) {
        linked.add(ab.b(info));
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    bo anchorGraph = (bo) anchor.e();
    b.c.s target = G.c(id);
    b.c.s replacement = a(graph, target);
    b.c.s paired = c(anchorGraph, replacement);
    b.c.aa[] halves = a(linked);
    halves[0].add(target);
    b.c.z cursor = halves[1].a();
    while (true) {
      if (cursor.d()) {
        b.c.s other = cursor.k();
        if (guard != 0) {
          break;
        }
        b.c.g edges = new b.c.h(other.j()).a();
        while (true) {
          if (edges.d()) {
            a(graph, replacement, other, edges.h(), target);
            edges.b();
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          cursor.b();
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      halves[1].add(replacement);
      a(anchorGraph, paired, anchor, replacement);
      break;
    }
    ArrayList result = new ArrayList<>();
    bo firstPart = a(graph, halves[0], true);
    r(firstPart);
    n(firstPart);
    result.addAll(a(firstPart, anchor, id));
    bo secondPart = a(graph, halves[1], true);
    r(secondPart);
    n(secondPart);
    result.addAll(a(secondPart, anchor, replacement));
    return result;
  }

  /**
   * Same recursion for the graph itself, with three differences: c() 3 nodes are divided too, the
   * replacement's partner stays in the first half, and the replacement's level (read by ab.e,
   * written by ab.b) is one more than the target's. So a target at level 0 gives a replacement at
   * level 1, and a later split of it gives level 2. a(pages, nodeSet, removed) keeps the lowest
   * level when duplicates are collapsed.
   */
  private ArrayList a(bo graph, Object id) {
    int guard = MultiPageLayouter.m_3;
    if (f(graph)) {
      ArrayList single = new ArrayList<>();
      single.add(graph);
      return single;
    }
    s(graph);
    b.c.aa linked = new b.c.aa();
    b.c.z nodes = graph.r();
    g context;
    Object key;
    while (true) {
      if (nodes.d()) {
        b.c.s node = nodes.k();
        context = G;
        key = node;
        if (guard != 0) {
          break;
        }
        af info = context.a((b.c.s) key);
        if (info.c() == 4 || info.c() == 3) {
          linked.add(node);
        }
        nodes.b();
        if (guard == 0) {
          continue;
        }
      }
      context = G;
      key = id;
      break;
    }
    b.c.s target = context.c(key);
    b.c.s replacement = a(graph, target);
    b.c.s paired = c(graph, replacement);
    int level = ab.e((ab) G.a(target));
    ab.b((ab) G.a(replacement), level + 1);
    b.c.aa[] halves = a(linked);
    halves[0].add(target);
    halves[0].add(paired);
    b.c.z cursor = halves[1].a();
    while (true) {
      if (cursor.d()) {
        b.c.s other = cursor.k();
        if (guard != 0) {
          break;
        }
        b.c.g edges = new b.c.h(other.j()).a();
        while (true) {
          if (edges.d()) {
            a(graph, replacement, other, edges.h(), target);
            edges.b();
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          cursor.b();
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      halves[1].add(replacement);
      a(graph, paired, target, replacement);
      break;
    }
    ArrayList result = new ArrayList<>();
    bo firstPart = a(graph, halves[0], true);
    r(firstPart);
    n(firstPart);
    result.addAll(a(firstPart, id));
    bo secondPart = a(graph, halves[1], true);
    r(secondPart);
    n(secondPart);
    result.addAll(a(secondPart, (Object) replacement));
    return result;
  }

  /**
   * Pairs c() 4 nodes across pages by the key ab.f(info). The first node with a key is remembered,
   * and each later one exchanges d() values with it through ab.a. A third node with that key pairs
   * with the first again, because the map keeps the first.
   */
  private void b(ArrayList pages) {
    int guard = MultiPageLayouter.m_3;
    HashMap nodesByKey = new HashMap<>();
    int index = 0;
    l1: while (true) {
      int current = index;
      int size = pages.size();
      while (current < size) {
        b.c.z nodes = ((bo) pages.get(index)).r();
        while (true) {
          if (nodes.d()) {
            ab info = (ab) G.a(nodes.k());
            current = info.c();
            size = 4;
            if (guard != 0) {
              break;
            }
            if (current == size) {
              b.c.s match = (b.c.s) nodesByKey.get(ab.f(info));
              if (match != null) {
                ab matchInfo = (ab) G.a(match);
                ab.a(matchInfo, info.d());
                ab.a(info, matchInfo.d());
                if (guard != 0) {
                  nodesByKey.put(ab.f(info), ab.b(info));
                }
              } else {
                nodesByKey.put(ab.f(info), ab.b(info));
              }
            }
            nodes.b();
            if (guard == 0) {
              continue;
            }
          }
          index++;
          if (guard != 0) {
            return;
          }
          continue l1;
        }
      }
      return;
    }
  }

  /**
   * Returns false when any of the four id providers is missing, and otherwise the answer of
   * b(graph).
   */
  public boolean a(bo graph) {
    if (graph.e(NODE_ID_DPKEY) != null && graph.e(EDGE_ID_DPKEY) != null
        && graph.e(NODE_LABEL_ID_DPKEY) != null && graph.e(EDGE_LABEL_ID_DPKEY) != null) {
      return b(graph);
    }
    return false;
  }

  public b.d.t j() {
    return t;
  }

  public void a(b.d.t size) {
    t = size;
  }

  /**
   * True only if graph has grouping and at least one node is marked in the group-mark provider.
   * p() uses it to skip group handling for input without group nodes.
   */
  private boolean k(bo graph) {
    int guard = MultiPageLayouter.m_3;
    if (!b.f.c.j.b(graph)) {
      return false;
    }
    b.c.e groupMarks = graph.e(b.f.c.m.d);
    b.c.z nodes = graph.r();
    boolean marked;
    while (nodes.d()) {
      marked = groupMarks.d(nodes.k());
      if (guard != 0) {
        return marked;
      }
      if (marked) {
        return true;
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    marked = false;
    return marked;
  }

  /**
   * Builds the group maps when v is not 0 and the input has a group node. K maps every node id to
   * its parent's id (null at top level), L maps each parent id to that parent's insets (null
   * without an insets provider), and H starts empty. In every other case all three become null,
   * which switches group handling off.
   */
  private void p() {
    int guard = MultiPageLayouter.m_3;
    if (v != 0 && k(F)) {
      K = new HashMap<>();
      L = new HashMap<>();
      H = new HashMap<>();
      b.f.c.j grouping = new b.f.c.j(F);
      b.c.e insetsProvider = F.e(b.f.c.m.e);
      b.c.z nodes = F.r();
      while (true) {
        if (nodes.d()) {
          b.c.s node = nodes.k();
          Object id = G.b(node);
          b.c.s parent = grouping.a(node);
          if (guard == 0) {
            Object parentId = parent == null ? null : G.b(parent);
            K.put(id, parentId);
            if (parentId != null) {
              b.d.u insets = insetsProvider == null ? null : (b.d.u) insetsProvider.c(parent);
              L.put(parentId, insets);
            }
            nodes.b();
            if (guard == 0) {
              continue;
            }
            grouping.e();
          }
        } else {
          grouping.e();
        }
        if (guard != 0) {
          break;
        }
        return;
      }
    }
    K = null;
    L = null;
    H = null;
  }

  /**
   * Remaining budget in milliseconds, for example 6000 when u is 10000 and 4000 ms have passed. It
   * becomes negative once the budget is exceeded.
   */
  private long q() {
    if (u == Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    }
    return u - (System.currentTimeMillis() - D);
  }

  /**
   * True while less time than u has passed since D.
   */
  private boolean r() {
    return a(D, u);
  }

  /**
   * A limit of Long.MAX_VALUE never expires, and a limit of 0 or less has expired already.
   */
  private boolean a(long start, long limit) {
    return System.currentTimeMillis() - start < limit;
  }

  /**
   * Sums node.a() over nodes whose info.c() is 4 or 2; for c() 3 nodes it adds the a() of the
   * partner that G.c(ab.c(info)) returns. Other nodes add nothing.
   */
  private int l(bo graph) {
    int guard = MultiPageLayouter.m_3;
    int total = 0;
    b.c.z nodes = graph.r();
    int value;
    while (nodes.d()) {
      b.c.s node = nodes.k();
      ab info = (ab) G.a(node);
      value = info.c();
      if (guard != 0) {
        return value;
      }
      l2: {
        if (value == 4 || info.c() == 2) {
          total += node.a();
          if (guard == 0) {
            break l2;
          }
        }
        if (info.c() == 3) {
          total += G.c(ab.c(info)).a();
        }
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    value = total;
    return value;
  }

  /**
   * Scores shared groups at 25 per group id both graphs hold, capped at max, and returns 0 when
   * grouping is off. Both graphs need an entry in H. For example, with max 100, 3 shared ids give
   * 75 and 5 give 100.
   */
  private int a(b.c.k first, b.c.k second, int max) {
    int guard = MultiPageLayouter.m_3;
    if (H == null) {
      return 0;
    }
    HashSet firstSet = (HashSet) H.get(first);
    HashSet secondSet = (HashSet) H.get(second);
    HashSet smaller = firstSet.size() < secondSet.size() ? firstSet : secondSet;
    HashSet larger = firstSet.size() < secondSet.size() ? secondSet : firstSet;
    int shared = 0;
    for (Object item : smaller) {
      if (!larger.contains(item)) {
        continue;
      }
      shared++;
      if (guard != 0) {
        break;
      }
    }
    return Math.min(max, shared * 25);
  }

  // Scales value by 2 * scale / total, rounded up
  private static int b(int value, int total, int scale) {
    return (int) Math.ceil(scale * 2.0 * value / total);
  }

  /**
   * Merges small pages into linked neighbours within timeLimit. Only pages whose g() is at most
   * maxSize are queued, and a popped page that has left pending because it was merged is skipped.
   * Each neighbour reached through c() 4 partners that shares no group id is combined with the
   * page. The result is routed by the protected hook with a filter from nodeSet and accepted only
   * if it fits and nodeSet is not crowded at a margin of 5.0.
   */
  private void a(int maxSize, long timeLimit) {
    int guard = MultiPageLayouter.m_3;
    long start = System.currentTimeMillis();
    b.c.af queue = new b.c.af();
    for (bo graph : (ArrayList<bo>) E) {
      if (graph.g() > maxSize) {
        continue;
      }
      queue.add(graph);
      if (guard != 0) {
        break;
      }
    }
    HashSet pending = new HashSet<>(queue);
    l2: while (true) {
      int state = queue.isEmpty() ? 1 : 0;
      l3: while (state == 0 && a(start, timeLimit)) {
        bo graph = (bo) queue.g();
        if (!pending.contains(graph)) {
          continue l2;
        }
        b.c.af neighbours = new b.c.af();
        HashSet nodeSet = new HashSet<>();
        b.c.z nodes = graph.r();
        while (nodes.d()) {
          ab info = (ab) G.a(nodes.k());
          state = info.c();
          if (guard != 0) {
            continue l3;
          }
          if (state == 4) {
            neighbours.add(G.c(ab.c(info)).e());
          }
          nodeSet.add(ab.b(info));
          nodes.b();
          if (guard != 0) {
            break;
          }
        }
        Iterator iterator = neighbours.iterator();
        while (true) {
          if (!iterator.hasNext()) {
            continue l2;
          }
          bo other = (bo) iterator.next();
          if (!a(other, graph)) {
            b.c.aa removed = new b.c.aa();
            bo combined = a(other, graph, nodeSet, removed);
            G.a(combined);
            a(combined, new r(this, nodeSet), G);
            state = f(combined) ? 1 : 0;
            if (guard != 0) {
              break;
            }
            // On acceptance both inputs are disposed and leave pending, and the combined page
            // joins E and I; it is queued again if still small. m() registers its elements, the
            // nodes in removed are deleted from their graphs, and the loop moves on to the next
            // queued page.
            if (state != 0 && !a(combined, nodeSet, 5.0)) {
              a(other, E);
              pending.remove(other);
              a(graph, E);
              pending.remove(graph);
              E.add(combined);
              I.add(combined);
              if (combined.g() <= maxSize) {
                queue.add(combined);
                pending.add(combined);
              }
              m(combined);
              b.c.z cursor = removed.a();
              while (cursor.d()) {
                b.c.s node = cursor.k();
                node.e().c(node);
                cursor.b();
                if (guard != 0 || guard != 0) {
                  return;
                }
              }
              continue l2;
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Overridable routing hook run after a merge; this version ignores context and calls b(graph,
   * nodeFilter, null).
   */
  protected void a(bo graph, b.c.e nodeFilter, g context) {
    b(graph, nodeFilter, null);
  }

  /**
   * For each node, passes ab.b(info) and ab.g(info) to G.b, and for each edge, z.a(info) and
   * info.a(). It runs on every accepted merged graph before the nodes in removed are deleted.
   */
  private void m(bo graph) {
    int guard = MultiPageLayouter.m_3;
    b.c.z nodes = graph.r();
    while (nodes.d()) {
      ab info = (ab) G.a(nodes.k());
      G.b(ab.b(info), ab.g(info));
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    b.c.g edges = graph.s();
    while (edges.d()) {
      z info = (z) G.a(edges.h());
      G.b(z.a(info), info.a());
      edges.b();
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * A filter answer of true excludes an element. Nodes pass when the filter is null or rejects
   * them, and an edge must pass its own filter and have both end nodes pass. The bounds cover what
   * remains.
   */
  private Rectangle2D a(bo graph, b.c.e nodeFilter, b.c.e edgeFilter) {
    int guard = MultiPageLayouter.m_3;
    b.c.aa nodes = new b.c.aa();
    b.c.z nodeCursor = graph.r();
    while (nodeCursor.d()) {
      b.c.s node = nodeCursor.k();
      if (nodeFilter == null || !nodeFilter.d(node)) {
        nodes.add(node);
      }
      nodeCursor.b();
      if (guard != 0) {
        break;
      }
    }
    b.c.h edges = new b.c.h();
    b.c.g edgeCursor = graph.s();
    while (edgeCursor.d()) {
      b.c.f edge = edgeCursor.h();
      if ((edgeFilter == null || !edgeFilter.d(edge))
          && (nodeFilter == null || !nodeFilter.d(edge.c()) && !nodeFilter.d(edge.d()))) {
        edges.add(edge);
      }
      edgeCursor.b();
      if (guard != 0) {
        break;
      }
    }
    return bw.a(graph, nodes.a(), edges.a(), true);
  }

  /**
   * Routes graph's edges as one page. A temporary node of page size t is centred on the bounds of
   * the unfiltered elements, and while the router runs, the group-mark, id and parent providers
   * are replaced by s, t and u built with that node and the saved provider. Afterwards each saved
   * provider is restored, or the key removed when there was none, both filter keys are removed and
   * the temporary node is deleted.
   */
  private void b(bo graph, b.c.e nodeFilter, b.c.e edgeFilter) {
    int guard = MultiPageLayouter.m_3;
    Rectangle2D bounds = a(graph, nodeFilter, edgeFilter);
    b.d.w center = new b.d.w(bounds.getCenterX(), bounds.getCenterY());
    b.c.s pageNode = graph.e();
    graph.a(pageNode, t);
    graph.a(pageNode, center);
    b.c.e savedParents = graph.e(b.f.c.m.c);
    b.c.e savedGroupMarks = graph.e(b.f.c.m.d);
    b.c.e savedIds = graph.e(b.f.c.m.b_3);
    graph.a(b.f.c.m.d, new s(this, pageNode, savedGroupMarks));
    graph.a(b.f.c.m.b_3, new t(this, pageNode, savedIds));
    graph.a(b.f.c.m.c, new u(this, pageNode, savedParents));
    b.f.i.e router = new b.f.i.e();
    router.a(10);
    router.d(true);
    router.b((byte) 1);
    router.c((byte) 2);
    // The router takes the core layouter's i() when the core layouter is an i_2, and -1 otherwise.
    router.d(a() instanceof i_2 ? ((i_2) a()).i() : (byte) -1);
    // A missing filter is replaced by a constant FALSE provider, so both filter keys are always
    // set while the router runs.
    if (nodeFilter != null) {
      graph.a(b.f.i.e.a, nodeFilter);
      if (guard != 0) {
        graph.a(b.f.i.e.a, b.i.ab.a(Boolean.FALSE));
      }
    } else {
      graph.a(b.f.i.e.a, b.i.ab.a(Boolean.FALSE));
    }
    if (edgeFilter != null) {
      graph.a(b.f.i.e.b_3, edgeFilter);
      if (guard != 0) {
        graph.a(b.f.i.e.b_3, b.i.ab.a(Boolean.FALSE));
      }
    } else {
      graph.a(b.f.i.e.b_3, b.i.ab.a(Boolean.FALSE));
    }
    router.b_(graph);
    if (savedGroupMarks != null) {
      graph.a(b.f.c.m.d, savedGroupMarks);
      if (guard != 0) {
        graph.f(b.f.c.m.d);
      }
    } else {
      graph.f(b.f.c.m.d);
    }
    if (savedIds != null) {
      graph.a(b.f.c.m.b_3, savedIds);
      if (guard != 0) {
        graph.f(b.f.c.m.b_3);
      }
    } else {
      graph.f(b.f.c.m.b_3);
    }
    if (savedParents != null) {
      graph.a(b.f.c.m.c, savedParents);
      if (guard != 0) {
        graph.f(b.f.c.m.c);
      }
    } else {
      graph.f(b.f.c.m.c);
    }
    graph.f(b.f.i.e.a);
    graph.f(b.f.i.e.b_3);
    graph.c(pageNode);
  }

  /**
   * Routes the edges accepted by edgeFilter inside page. When bw.b(graph, …) holds, an ap router
   * restricted to the "selectedEdges" key runs, and the key and the four temporary nodes are
   * removed afterwards. Otherwise bw.b(graph, edge) is applied to each accepted edge.
   */
  private void a(bo graph, b.c.e edgeFilter, b.d.ab page, g context) {
    int guard = MultiPageLayouter.m_3;
    if (bw.b(graph, b.i.ab.c(edgeFilter))) {
      ap router = new ap();
      router.c(true);
      router.a(1.0);
      router.a((byte) 0);
      router.f(true);
      router.a(true);
      router.b((byte) 2);
      String key = "selectedEdges";
      router.c(key);
      // Temporary nodes placed just outside each side of the page
      b.c.s top = graph.e();
      graph.b(top, page.a, 30.0);
      graph.c(top, page.c(), page.d() - 30.0);
      b.c.s bottom = graph.e();
      graph.b(bottom, page.a, 30.0);
      graph.c(bottom, page.c(), page.d() + page.b());
      b.c.s left = graph.e();
      graph.b(left, 30.0, page.b);
      graph.c(left, page.c() - 30.0, page.d());
      b.c.s right = graph.e();
      graph.b(right, 30.0, page.b);
      graph.c(right, page.c() + page.a(), page.d());
      graph.a(key, edgeFilter);
      router.b_(graph);
      graph.f(key);
      graph.c(top);
      graph.c(bottom);
      graph.c(left);
      graph.c(right);
      if (guard == 0) {
        return;
      }
    }
    b.c.g edges = graph.s();
    while (edges.d()) {
      b.c.f edge = edges.h();
      if (edgeFilter.d(edge)) {
        bw.b(graph, edge);
      }
      edges.b();
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Crowding test that makes callers reject a merge. Each node of graph that is in nodeSet gets
   * its box grown by margin on every side, and the method returns true as soon as b.d.ab.a holds
   * for another node's box and the grown box. For example, with a margin of 5.0, a 30 by 30 box at
   * (0, 0) grows to 40 by 40 at (-5, -5).
   */
  private boolean a(bo graph, HashSet nodeSet, double margin) {
    int guard = MultiPageLayouter.m_3;
    b.c.z nodes = graph.r();
    boolean contains;
    while (nodes.d()) {
      b.c.s node = nodes.k();
      l2: while (true) {
        b.c.s current = node;
        contains = nodeSet.contains(current);
        if (guard != 0) {
          return contains;
        }
        if (!contains) {
          break;
        }
        b.d.ab box = graph.v(current);
        b.d.ab grown = new b.d.ab(box.c - margin, box.d - margin, box.a + 2.0 * margin, box.b + 2.0 * margin);
        b.c.z others = graph.r();
        do {
          if (!others.d()) {
            break;
          }
          b.c.s other = others.k();
          node = other;
          if (guard != 0) {
            continue l2;
          }
          if (node != current && b.d.ab.a(graph.v(other), grown)) {
            return true;
          }
          others.b();
        } while (guard == 0);
        break;
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    contains = false;
    return contains;
  }

  /**
   * True when both graphs hold a common group id, and false when grouping is off or the first set
   * is empty. Both graphs need an entry in H.
   */
  private boolean a(bo first, bo second) {
    int guard = MultiPageLayouter.m_3;
    if (H == null) {
      return false;
    }
    HashSet firstSet = (HashSet) H.get(first);
    HashSet secondSet = (HashSet) H.get(second);
    Iterator iterator = firstSet.iterator();
    boolean shared;
    do {
      if (!iterator.hasNext()) {
        shared = false;
        return shared;
      }
    } while (!secondSet.contains(iterator.next()));
    shared = true;
    if (guard == 0) {
      return shared;
    }
    return shared;
  }

  /**
   * With y set, the stage from i() is given the core layouter and runs it; otherwise the core
   * layouter runs directly.
   */
  private void n(bo graph) {
    if (y) {
      i().a(a());
      i().b_(graph);
      if (m_3 == 0) {
        return;
      }
    }
    a().b_(graph);
  }

  /**
   * Merges the page groups proposed by ae within timeLimit. pages is emptied at once and refilled
   * from the queue at the end, so the caller's list changes in place. In pairwise mode a proposal
   * is routed with a filter from the nodes of the member with the smaller f(); otherwise the
   * combined graph gets a full layout. An accepted result is reported to ae, its removed nodes are
   * deleted, and the members are disposed and replaced in the queue by the combined page.
   */
  private void a(ArrayList pages, long timeLimit, boolean pairwise, boolean strict, int limit) {
    int guard = MultiPageLayouter.m_3;
    long start = System.currentTimeMillis();
    b.c.af queue = new b.c.af(pages);
    HashMap cells = new HashMap<>();
    b.c.r cell = queue.k();
    while (true) {
      if (cell != null) {
        cells.put((bo) cell.c(), cell);
        cell = cell.a();
        if (guard != 0) {
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      pages.clear();
      break;
    }
    ae candidates = new ae(this, queue, strict, pairwise ? 2 : limit);
    aa candidate;
    l2: while (a(start, timeLimit) && (candidate = candidates.b()) != null) {
      ArrayList members = aa.b(candidate);
      b.c.aa removed = new b.c.aa();
      HashSet nodeSet;
      bo combined;
      if (pairwise) {
        bo first = (bo) members.get(0);
        bo second = (bo) members.get(1);
        // Pairs that share a group id are skipped without calling candidates.a(candidate).
        if (a(first, second)) {
          continue;
        }
        bo smaller = first.f() < second.f() ? first : second;
        nodeSet = new HashSet<>(new b.c.aa(smaller.r()));
        combined = a(members, nodeSet, removed);
        b(combined, new l(this, nodeSet), null);
        if (guard != 0) {
          nodeSet = null;
          combined = a(members, null, removed);
          n(combined);
        }
      } else {
        nodeSet = null;
        combined = a(members, null, removed);
        n(combined);
      }
      // A result is accepted only if it fits and, in pairwise mode, is not crowded at a margin of
      // 5.0; rejections are reported through candidates.a(candidate).
      if (f(combined) && (!pairwise || !a(combined, nodeSet, 5.0))) {
        candidates.a(candidate, combined);
        m(combined);
        b.c.z cursor = removed.a();
        while (cursor.d()) {
          b.c.s node = cursor.k();
          node.e().c(node);
          cursor.b();
          if (guard != 0) {
            continue l2;
          }
          if (guard != 0) {
            break;
          }
        }
        for (bo member : (ArrayList<bo>) members) {
          queue.h((b.c.r) cells.get(member));
          a(member, (ArrayList) null);
          if (guard != 0) {
            continue l2;
          }
          if (guard != 0) {
            break;
          }
        }
        cells.put(combined, queue.b(combined));
        if (guard == 0) {
          continue;
        }
      }
      candidates.a(candidate);
      if (guard != 0) {
        break;
      }
    }
    // The queue now holds the surviving and the merged pages, and they become the new content of
    // pages.
    for (bo graph : (Iterable<bo>) queue) {
      pages.add(graph);
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * A page counts as well filled above 70% of the page area or above 90% of the page width or
   * height. On a 1000 by 1000 page, 800 by 900 covers 72% and counts, while 600 by 850 covers 51%
   * and does not.
   */
  private boolean o(bo graph) {
    double width = i(graph);
    double height = j(graph);
    return height * width / (t.a * t.b) > 0.7 || width / t.a > 0.9 || height / t.b > 0.9;
  }

  /**
   * Builds a graph from the given nodes through bf with an x holding flag; the splitters pass
   * true.
   */
  private bo a(bo graph, b.c.aa nodes, boolean flag) {
    return (bo) new bf(new x(this, flag)).a(graph, nodes.a());
  }

  /**
   * Same with flag false for the whole graph; n() uses it for the fresh copy of a page.
   */
  private bo p(bo graph) {
    return (bo) new bf(new x(this, false)).a(graph);
  }

  /**
   * Uses o()'s shared copier with a list holding only node.
   */
  private bo a(b.c.s node, bf copier) {
    return (bo) copier.a(node.e(), new b.c.aa(node).a());
  }

  /**
   * With grouping on, returns only the non-group nodes, so combined pages start without group
   * nodes until r() rebuilds them; with grouping off, it returns all nodes.
   */
  private b.c.z q(bo graph) {
    int guard = MultiPageLayouter.m_3;
    if (K == null) {
      return graph.r();
    }
    b.c.aa result = new b.c.aa();
    b.f.c.j grouping = new b.f.c.j(graph);
    b.c.z nodes = graph.r();
    b.f.c.j current;
    while (true) {
      if (nodes.d()) {
        b.c.s node = nodes.k();
        current = grouping;
        if (guard != 0) {
          break;
        }
        if (!current.d(node)) {
          result.add(node);
        }
        nodes.b();
        if (guard == 0) {
          continue;
        }
      }
      current = grouping;
      break;
    }
    current.e();
    return result.a();
  }

  private bo a(bo first, bo second, HashSet nodeSet, b.c.aa removed) {
    ArrayList pages = new ArrayList<>();
    pages.add(first);
    pages.add(second);
    return a(pages, nodeSet, removed);
  }

  /**
   * Replaces first and second by direct edges in graph. For each edge at second, a new edge joins
   * the nodes taken from second.m() and first.m(): from second's node to first's when edge.d() is
   * second, and the other way otherwise. Each new edge carries the id of the edge at second, is
   * registered in G only when register is true, and receives that edge's labels. first and second
   * are deleted last, and both need a non-empty m().
   */
  private b.c.h a(b.c.s first, b.c.s second, bo graph, boolean register) {
    int guard = MultiPageLayouter.m_3;
    b.c.s firstNeighbour = first.m().k();
    b.c.s secondNeighbour = second.m().k();
    HashMap edgesById = new HashMap<>();
    b.c.g firstEdges = first.j();
    while (firstEdges.d()) {
      z info = (z) G.a(firstEdges.h());
      edgesById.put(z.b(info), z.a(info));
      firstEdges.b();
      if (guard != 0) {
        break;
      }
    }
    b.c.h created = new b.c.h();
    b.c.g secondEdges = second.j();
    while (secondEdges.d()) {
      b.c.f edge = secondEdges.h();
      if (guard != 0) {
        return created;
      }
      b.c.f newEdge = edge.d() == second
          ? graph.a(secondNeighbour, firstNeighbour)
          : graph.a(firstNeighbour, secondNeighbour);
      Object id = z.b((z) G.a(edge));
      G.a(newEdge, new z(newEdge, id, (byte) 0, G));
      if (register) {
        G.b(newEdge, id);
      }
      created.add(newEdge);
      b.c.h pair = new b.c.h(edge);
      b.c.f match = (b.c.f) edgesById.get(id);
      if (edge.d() == second) {
        pair.b(match);
        if (guard != 0) {
          pair.a(match);
        }
      } else {
        pair.a(match);
      }
      G.a(graph);
      a(edge, newEdge, G);
      secondEdges.b();
      if (guard != 0) {
        break;
      }
    }
    graph.c(first);
    graph.c(second);
    return created;
  }

  /**
   * Combines pages into one graph and collapses the duplicates that splitting produced; an empty
   * list gives null. The non-group nodes of each page are copied through bf with an x holding
   * nodeSet. Then c() 4 nodes with equal ab.f keys are joined, and c() 0 or 2 nodes that share
   * ab.a(info) are collapsed onto one survivor. r(combined) rebuilds groups only after all
   * deletions.
   */
  private bo a(ArrayList pages, HashSet nodeSet, b.c.aa removed) {
    int guard = MultiPageLayouter.m_3;
    if (pages.isEmpty()) {
      return null;
    }
    bf copier = new bf(new x(this, false, nodeSet));
    bo first = (bo) pages.get(0);
    bo combined = (bo) copier.a(first, q(first));
    int index = 1;
    while (index < pages.size()) {
      bo page = (bo) pages.get(index);
      copier.a(page, q(page), combined);
      index++;
      if (guard != 0) {
        break;
      }
    }
    HashMap linkNodes = new HashMap<>();
    b.c.s[] nodes = combined.p();
    b.c.af ids = new b.c.af();
    HashMap nodesById = new HashMap<>();
    HashMap nodeByKey = new HashMap<>();
    int nodeIndex = 0;
    while (nodeIndex < nodes.length) {
      b.c.s node = nodes[nodeIndex];
      ab info = (ab) G.a(node);
      nodeByKey.put(info.d(), node);
      l3: {
        // Nodes are grouped by ab.a(info), and ids keeps first-seen order, which the collapse
        // below follows.
        if (info.c() == 2 || info.c() == 0) {
          if (nodesById.containsKey(ab.a(info))) {
            ((b.c.aa) nodesById.get(ab.a(info))).add(node);
            if (guard == 0) {
              break l3;
            }
          }
          nodesById.put(ab.a(info), new b.c.aa(node));
          ids.add(ab.a(info));
          if (guard == 0) {
            break l3;
          }
        }
        // The joined pair gets direct edges without registering ids in G.
        if (info.c() == 4) {
          Object key = ab.f(info);
          b.c.s match = (b.c.s) linkNodes.get(key);
          if (match != null) {
            a(match, node, combined, false);
            if (guard != 0) {
              linkNodes.put(key, node);
            }
          } else {
            linkNodes.put(key, node);
          }
        }
      }
      nodeIndex++;
      if (guard != 0) {
        break;
      }
    }
    // For each id with at least 2 nodes, the survivor is the node with the smallest ab.e value,
    // keeping the earlier node on ties; levels 2, 0 and 1 keep the node at level 0. Each other
    // member's edges move to the survivor, except those already touching it, and the member is
    // deleted.
    l4: for (Object id : ids) {
      Object value = nodesById.get(id);
      l5: while (true) {
        b.c.aa group = (b.c.aa) value;
        int size = group.size();
        int limit = 2;
        l6: while (size >= limit) {
          ab best = (ab) G.a(group.b());
          if (guard != 0) {
            return combined;
          }
          b.c.z cursor = group.a();
          while (cursor.d()) {
            ab info = (ab) G.a(cursor.k());
            size = ab.e(info);
            limit = ab.e(best);
            if (guard != 0) {
              continue l6;
            }
            if (size < limit) {
              best = info;
            }
            cursor.b();
            if (guard != 0) {
              break;
            }
          }
          b.c.s kept = ab.b(best);
          b.c.z members = group.a();
          while (members.d()) {
            b.c.s member = members.k();
            value = member;
            if (guard != 0) {
              continue l5;
            }
            b.c.s target = kept;
            l8: while (value != target) {
              b.c.g inEdges = new b.c.h(member.k()).a();
              while (inEdges.d()) {
                b.c.f edge = inEdges.h();
                value = edge.c();
                target = kept;
                if (guard != 0) {
                  continue l8;
                }
                if (value != target) {
                  combined.a(edge, edge.c(), kept);
                }
                inEdges.b();
                if (guard != 0) {
                  break;
                }
              }
              b.c.g outEdges = new b.c.h(member.l()).a();
              while (outEdges.d()) {
                b.c.f edge = outEdges.h();
                value = edge.d();
                target = kept;
                if (guard != 0) {
                  continue l8;
                }
                if (value != target) {
                  combined.a(edge, kept, edge.d());
                }
                outEdges.b();
                if (guard != 0) {
                  break;
                }
              }
              combined.c(member);
              ab memberInfo = (ab) G.a(member);
              // The member's partner, looked up by ab.c(memberInfo) among combined's nodes, is
              // deleted as well. When it is not in combined, the node G.c gives for that key goes
              // into removed, and callers delete those only after accepting the merge.
              b.c.s partner = (b.c.s) nodeByKey.get(ab.c(memberInfo));
              if (partner != null) {
                combined.c(partner);
                if (guard == 0) {
                  break;
                }
              }
              removed.add(G.c(ab.c(memberInfo)));
              break;
            }
            members.b();
            if (guard != 0) {
              break l5;
            }
          }
          break;
        }
        continue l4;
      }
      break;
    }
    r(combined);
    return combined;
  }

  /**
   * Rebuilds grouping on graph from K and L. Fresh group-mark, parent and insets providers plus an
   * m id provider are installed, and H records the parent ids graph holds. Every node starts in
   * the queue. Each parent id gets one node from b(graph, G.e(parentId)), which is marked, given
   * its insets, and queued in turn so that its own parent is looked up the same way.
   */
  private void r(bo graph) {
    int guard = MultiPageLayouter.m_3;
    if (K == null) {
      return;
    }
    b.c.ac groupMarks = b.i.bv.a();
    graph.a(b.f.c.m.d, groupMarks);
    b.c.ac parents = b.i.bv.a();
    graph.a(b.f.c.m.c, parents);
    b.c.ac insets = b.i.bv.a();
    graph.a(b.f.c.m.e, insets);
    graph.a(b.f.c.m.b_3, new m(this));
    HashMap groupNodes = new HashMap<>();
    HashSet groupIds = new HashSet<>();
    H.put(graph, groupIds);
    b.c.aa queue = new b.c.aa(graph.r());
    while (!queue.isEmpty()) {
      b.c.s node = queue.d();
      ab info = (ab) G.a(node);
      // Unless v is 2, only nodes whose info.c() is 0 or 1 are placed into groups; nodes without a
      // parent id in K stay at top level.
      if (v != 2 && info.c() != 0 && info.c() != 1) {
        continue;
      }
      Object parentId = K.get(ab.a(info));
      if (parentId == null) {
        continue;
      }
      b.c.s parent = (b.c.s) groupNodes.get(parentId);
      if (parent == null) {
        parent = b(graph, G.e(parentId));
        groupIds.add(parentId);
        groupNodes.put(parentId, parent);
        insets.a(parent, L.get(parentId));
        groupMarks.a(parent, true);
      }
      parents.a(node, parent);
      queue.add(parent);
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Carries the grouping of first and then second onto the merged graph, so with grouping on,
   * merged's entry in H ends up with the group ids of both.
   */
  private void a(bo merged, bo first, bo second) {
    b(first, merged);
    b(second, merged);
  }

  /**
   * Applies only when grouping is on and source has grouping. target's providers are reused if it
   * already has grouping and created otherwise, and source's group ids are added to target's entry
   * in H. Nodes are matched by info.d(), so every source node needs a target node with the same
   * d(); marks, insets of group nodes and parent links are then copied.
   */
  private void b(bo source, bo target) {
    int guard = MultiPageLayouter.m_3;
    if (K != null && b.f.c.j.b(source)) {
      b.c.ac groupMarks;
      b.c.ac parents;
      b.c.ac insets;
      l1: {
        if (b.f.c.j.b(target)) {
          groupMarks = (b.c.ac) target.e(b.f.c.m.d);
          parents = (b.c.ac) target.e(b.f.c.m.c);
          insets = (b.c.ac) target.e(b.f.c.m.e);
          if (guard == 0) {
            break l1;
          }
        }
        groupMarks = b.i.bv.a();
        target.a(b.f.c.m.d, groupMarks);
        parents = b.i.bv.a();
        target.a(b.f.c.m.c, parents);
        insets = b.i.bv.a();
        target.a(b.f.c.m.e, insets);
        target.a(b.f.c.m.b_3, new n(this));
      }
      HashSet groupIds = (HashSet) H.get(source);
      if (H.containsKey(target)) {
        ((HashSet) H.get(target)).addAll(groupIds);
        if (guard != 0) {
          H.put(target, groupIds);
        }
      } else {
        H.put(target, groupIds);
      }
      HashMap nodeByKey = new HashMap<>();
      b.c.z targetNodes = target.r();
      while (targetNodes.d()) {
        ab info = (ab) G.a(targetNodes.k());
        nodeByKey.put(info.d(), ab.b(info));
        targetNodes.b();
        if (guard != 0) {
          break;
        }
      }
      b.c.e sourceMarks = source.e(b.f.c.m.d);
      b.c.e sourceParents = source.e(b.f.c.m.c);
      b.c.e sourceInsets = source.e(b.f.c.m.e);
      b.c.z sourceNodes = source.r();
      while (sourceNodes.d()) {
        b.c.s node = sourceNodes.k();
        b.c.s copy = (b.c.s) nodeByKey.get(G.a(node).d());
        boolean marked = sourceMarks.d(node);
        groupMarks.a(copy, marked);
        if (marked && sourceInsets != null) {
          insets.a(copy, sourceInsets.c(node));
        }
        b.c.s parent = (b.c.s) sourceParents.c(node);
        if (parent != null) {
          parents.a(copy, (b.c.s) nodeByKey.get(G.a(parent).d()));
        }
        sourceNodes.b();
        if (guard != 0) {
          break;
        }
      }
      return;
    }
  }

  /**
   * With grouping on, deletes every group node of graph and removes the four grouping providers.
   * The splitters call it first, and r() rebuilds groups on each part.
   */
  private void s(bo graph) {
    int guard = MultiPageLayouter.m_3;
    if (K == null) {
      return;
    }
    b.f.c.j grouping = new b.f.c.j(graph);
    b.c.z nodes = graph.r();
    b.f.c.j current;
    while (true) {
      if (nodes.d()) {
        b.c.s node = nodes.k();
        current = grouping;
        if (guard != 0) {
          break;
        }
        if (current.d(node)) {
          graph.c(node);
        }
        nodes.b();
        if (guard == 0) {
          continue;
        }
      }
      current = grouping;
      break;
    }
    current.e();
    graph.f(b.f.c.m.d);
    graph.f(b.f.c.m.e);
    graph.f(b.f.c.m.c);
    graph.f(b.f.c.m.b_3);
  }

  /**
   * Adds stubs for input edges that leave graph. For each node whose info.d() leads through G.e to
   * an input node, the input edges whose other end has no id among graph's nodes are bundled by an
   * ad key. Each bundle gets one node from a(graph, group, other) and one edge per bundled edge to
   * the node in graph; targetSide is true when the input edge's d() is the input node.
   */
  private void t(bo graph) {
    int guard = MultiPageLayouter.m_3;
    HashSet ids = new HashSet<>();
    b.c.z nodes = graph.r();
    while (true) {
      if (nodes.d()) {
        b.c.s node = nodes.k();
        Object id = G.b(node);
        if (guard != 0) {
          break;
        }
        if (id != null) {
          ids.add(id);
        }
        nodes.b();
        if (guard == 0) {
          continue;
        }
      }
      nodes = graph.r();
      break;
    }
    while (true) {
      boolean value = nodes.d();
      l2: while (true) {
        if (value) {
          ab info = (ab) G.a(nodes.k());
          b.c.s original = G.e(info.d());
          if (original != null) {
            b.c.af keys = new b.c.af();
            HashMap edgesByKey = new HashMap<>();
            b.c.g edges = original.j();
            while (edges.d()) {
              b.c.f edge = edges.h();
              value = ids.contains(G.b(edge.a(original)));
              if (guard != 0) {
                continue l2;
              }
              if (!value) {
                ad edgeKey = new ad(this, edge);
                if (!edgesByKey.containsKey(edgeKey)) {
                  keys.add(edgeKey);
                  edgesByKey.put(edgeKey, new b.c.h());
                }
                ((b.c.h) edgesByKey.get(edgeKey)).add(edge);
              }
              edges.b();
              if (guard != 0) {
                break;
              }
            }
            l4: for (Object key : keys) {
              b.c.h group = (b.c.h) edgesByKey.get(key);
              b.c.f first = group.b();
              b.c.s other = first.d() == original ? first.c() : first.d();
              MultiPageLayouter self = this;
              bo target = graph;
              l5: while (true) {
                b.c.s inserted = self.a(target, group, other);
                b.c.g groupEdges = group.a();
                do {
                  if (!groupEdges.d()) {
                    continue l4;
                  }
                  b.c.f edge = groupEdges.h();
                  self = this;
                  target = graph;
                  if (guard != 0 || guard != 0) {
                    continue l5;
                  }
                  self.a(target, inserted, ab.b(info), edge, edge.d() == original);
                  groupEdges.b();
                } while (guard == 0);
                break;
              }
              break;
            }
          }
          nodes.b();
          if (guard == 0) {
            break;
          }
        }
        return;
      }
    }
  }

  /**
   * Weighs graph's links per owning graph. For each node with a partner, the partner's owner gains
   * node.a() when info.c() is 4 or 2, or the partner's a() when it is 3. For example, two c() 4
   * nodes with a() 1 and 2 whose partners lie in one graph give that graph 3.
   */
  private HashMap a(b.c.k graph) {
    int guard = MultiPageLayouter.m_3;
    HashMap weights = new HashMap<>();
    b.c.z nodes = graph.r();
    while (nodes.d()) {
      b.c.s node = nodes.k();
      ab info = (ab) G.a(node);
      b.c.s partner = G.c(ab.c(info));
      if (partner != null) {
        b.c.k owner = partner.e();
        int weight = weights.containsKey(owner) ? ((Integer) weights.get(owner)).intValue() : 0;
        l2: {
          if (info.c() == 4 || info.c() == 2) {
            weight += node.a();
            if (guard == 0) {
              break l2;
            }
          }
          if (info.c() == 3) {
            weight += partner.a();
          }
        }
        weights.put(owner, new Integer(weight));
      }
      nodes.b();
      if (guard != 0) {
        break;
      }
    }
    return weights;
  }

  // Copies the values of all data providers that are not reserved keys from source to target
  static void a(Object source, Object target) {
    int guard = MultiPageLayouter.m_3;
    Object[] keys = a(source).D();
    int index = 0;
    while (index < keys.length) {
      if (!r.contains(keys[index])) {
        b.c.e provider = a(source).e(keys[index]);
        if (provider instanceof ac) {
          Object value = ((ac) provider).e(source);
          if (value != null) {
            ((ac) a(target).e(keys[index])).a(target, value);
          }
        }
      }
      index++;
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Owner graph of a node or edge; any other object gives null.
   */
  private static b.c.k a(Object element) {
    if (element instanceof b.c.s) {
      return ((b.c.s) element).e();
    }
    if (element instanceof b.c.f) {
      return ((b.c.f) element).a();
    }
    return null;
  }

  /**
   * Returns the run context, which is null outside c(graph).
   */
  static g a(MultiPageLayouter layouter) {
    return layouter.G;
  }

  static int b(MultiPageLayouter layouter) {
    return layouter.x;
  }

  /**
   * Height bridge; b(layouter, graph) below is the width bridge.
   */
  static double a(MultiPageLayouter layouter, bo graph) {
    return layouter.j(graph);
  }

  static double b(MultiPageLayouter layouter, bo graph) {
    return layouter.i(graph);
  }

  static boolean c(MultiPageLayouter layouter) {
    return layouter.A;
  }

  static int c(MultiPageLayouter layouter, bo graph) {
    return layouter.l(graph);
  }

  static HashMap a(MultiPageLayouter layouter, b.c.k graph) {
    return layouter.a(graph);
  }

  /**
   * Delegates to the shared-group score of 25 per common id, capped at max.
   */
  static int a(MultiPageLayouter layouter, b.c.k first, b.c.k second, int max) {
    return layouter.a(first, second, max);
  }

  /**
   * Delegates to the ceiling scaling of b(value, total, scale).
   */
  static int a(int value, int total, int scale) {
    return b(value, total, scale);
  }

  /**
   * Delegates to the fill check o(graph).
   */
  static boolean d(MultiPageLayouter layouter, bo graph) {
    return layouter.o(graph);
  }

  /**
   * Returns the reserved key set r itself rather than a copy, so changes made through it affect
   * a(source, target).
   */
  static HashSet k() {
    return r;
  }
}
