/*
 * Prepares label placement for a graph and hands it to a subclass. For every node and edge label
 * it builds a list of candidates. Two sweep passes then mark candidates that overlap node boxes or
 * edge path segments, and the abstract method ཀྵ does the placement. B, Ⴋ, Ⴊ and ཛྷ all lead to Ⴄ.
 * Ⴄ runs the zero-size node check when graph.Ğ returns null for the size-checked key, and it holds
 * a group index only while it runs, releasing it in a finally block. Boolean fields choose which
 * labels may move, whether marked candidates are dropped, and whether Ⴉ runs afterwards.
 */
package com.welneria.geometry.overlap;

import com.welneria.obf.B.A.Y;
import com.welneria.obf.B.A.Z;
import com.welneria.obf.B.A.a;
import com.welneria.obf.B.G.AA;
import com.welneria.obf.B.G.BA;
import com.welneria.obf.B.G.C_2;
import com.welneria.obf.B.G.H_2;
import com.welneria.obf.B.G.J_2;
import com.welneria.obf.B.G.K_2;
import com.welneria.obf.B.G.NA;
import com.welneria.obf.B.G.OA;
import com.welneria.obf.B.G.Q;
import com.welneria.obf.B.G.R;
import com.welneria.obf.B.G.V;
import com.welneria.obf.B.G.__;
import com.welneria.obf.B.G.k;
import com.welneria.obf.B.G.q;
import com.welneria.obf.B.G.t;
import com.welneria.obf.B.G.x;
import com.welneria.obf.B.J.W;

import java.util.HashMap;
import java.util.Iterator;

abstract public class AbstractLabelingAlgorithm extends AA {

  /**
   * Key looked up in Ⴗ. When the result is non-null, its D(label) is cast to the label's model
   * parameter (__ for node labels, V for edge labels) and passed to M.Q or M.N.
   */
  public static final Object LABEL_MODEL_DPKEY =
      "y.layout.labeling.AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY";

  /**
   * Key whose lookup result decides, in A and Ⴄ, whether the zero-size node check runs. Nothing in
   * this class stores data under it.
   */
  private static final String ઈ =
      "y.layout.labeling.ABSTRACT_LABELING_ALGORITHM_NODE_SIZE_CHECKED_DPKEY";

  /**
   * Scorer used by Ⴃ. The constructor starts it as an OA instance; ཤ can replace it or set it to
   * null, and null makes Ⴃ use its own formula.
   */
  private com.welneria.obf.B.G.T ੜ;

  /**
   * When true, Ⴁ removes every candidate whose o() is above 0 after the edge sweep.
   */
  private boolean ઇ;

  /**
   * When true, Ⴂ removes every candidate whose t() is above 0 after the node sweep.
   */
  private boolean ਜ਼;

  /**
   * Passed to _D; when true, the edge sweep skips segments of edges that share a K_2 value with
   * the label's own edge.
   */
  private boolean ੴ;

  /**
   * When true, Ⴄ runs Ⴉ as a last step.
   */
  private boolean ਰ;

  /**
   * When false, node labels for which Ⴎ holds are made fixed in Ⴗ.
   */
  private boolean ઉ;

  /**
   * When false, every node label is fixed in Ⴗ.
   */
  private boolean ਲ਼;

  /**
   * When false, every edge label is fixed in Ⴗ.
   */
  private boolean ੲ;

  /**
   * Forwarded to M.N for each edge label.
   */
  private boolean ਸ਼;

  /**
   * Key Ⴋ uses to look up the selection provider. If the lookup yields null, no label is fixed
   * because of selection.
   */
  private Object આ;

  protected boolean ਸ;

  /**
   * Group index that exists only during Ⴄ and only when the graph has group-node data; _B reads it
   * during the node sweep.
   */
  com.welneria.obf.B.G.C.K ਖ਼;

  a ਗ਼;

  boolean ਵ = false;

  /**
   * The field values here are the defaults. ਸ stays false even though ੜ ends non-null, because
   * only ཤ keeps the two in step.
   */
  protected AbstractLabelingAlgorithm() {
    ੜ = null;
    ઇ = false;
    ਜ਼ = false;
    ੴ = false;
    ਰ = false;
    ઉ = false;
    ਲ਼ = true;
    ੲ = true;
    ਸ਼ = false;
    આ = null;
    ਸ = false;
    ੜ = new OA();
  }

  public com.welneria.obf.B.G.T ལ() {
    return this.ੜ;
  }

  public boolean Ⴆ() {
    return ઉ;
  }

  public void Ⴖ(boolean v) {
    ઉ = v;
  }

  public boolean Ⴀ() {
    return ਰ;
  }

  public void Ⴌ(boolean v) {
    ਰ = v;
  }

  public boolean འ() {
    return ਸ਼;
  }

  public void Ⴑ(boolean v) {
    ਸ਼ = v;
  }

  public void Ⴘ(boolean v) {
    ਜ਼ = v;
  }

  public void Ⴐ(boolean v) {
    ઇ = v;
  }

  public boolean Ⴏ() {
    return ਜ਼;
  }

  public boolean ཧ() {
    return ઇ;
  }

  public void Ⴍ(boolean allowNodeLabels) {
    this.ਲ਼ = allowNodeLabels;
  }

  public void ཛ(boolean allowEdgeLabels) {
    this.ੲ = allowEdgeLabels;
  }

  public boolean ར() {
    return ਲ਼;
  }

  public boolean ས() {
    return ੲ;
  }

  public void Ⴙ(Object o) {
    આ = o;
  }

  public Object Ⴔ() {
    return આ;
  }

  /**
   * Returns false rather than throwing when the zero-size check fails. Otherwise the answer comes
   * from the object returned by ɳ(), or is true when there is none.
   */
  public boolean A(NA graph) {
    if (graph.Ğ(ઈ) == null) {
      try {
        Ⴇ(graph);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    if (ɳ() != null) {
      return ɳ().A(graph);
    }
    return true;
  }

  /**
   * The object returned by ɳ() processes the graph first, so labeling works on its result.
   */
  public void B(NA graph) {
    if (ɳ() != null) {
      ɳ().B(graph);
    }
    Ⴋ(graph);
  }

  private void Ⴇ(NA layoutGraph) {
    ཟ(layoutGraph, layoutGraph);
  }

  /**
   * Both parameters receive the same graph from Ⴇ. Each node goes to ཞ or Ⴈ depending on
   * dp.B(node), and either one may throw.
   */
  private void ཟ(com.welneria.obf.B.A.B nodes, Q nodeBoxes) {
    final com.welneria.obf.B.A.K groupNodeDp = nodes.Ğ(com.welneria.obf.B.G.C.C.A);
    final com.welneria.obf.B.A.K dp =
        groupNodeDp != null ? groupNodeDp : com.welneria.obf.B.D.I.B(Boolean.FALSE);

    for (Iterator it = nodes.ġ(); it.hasNext();) {
      Object node = it.next();
      if (!dp.B(node)) {
        ཞ(nodeBoxes, node);
      }
      else {
        Ⴈ(nodeBoxes, node);
      }
    }
  }

  /**
   * Throws when either bb.B() or bb.D() is exactly 0. A turns this into a false return, while Ⴄ
   * lets it propagate.
   */
  protected void ཞ(Q nodes, Object node)
      throws IllegalArgumentException {
    q bb = nodes.ų(node);
    if (bb.B() == 0 || bb.D() == 0) {
      throw new IllegalArgumentException(
          "Graph contains nodes with zero width/height. "
              + "Please enlarge those nodes manually or by using LayoutStage "
              + "y.layout.MinNodeSizeStage.");
    }
  }

  protected void Ⴈ(Q nodes, Object node)
      throws IllegalArgumentException {
    q bb = nodes.ų(node);
    if (bb.B() == 0 || bb.D() == 0) {
      throw new IllegalArgumentException(
          "Graph contains group nodes with zero width/height. "
              + "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  public void Ⴋ(NA layoutGraph) {
    Ⴊ(layoutGraph, આ);
  }

  /**
   * A null provider means no label is fixed because of selection.
   */
  public void Ⴊ(NA layoutGraph, Object labelData) {
    com.welneria.obf.B.A.K dp = layoutGraph.Ğ(labelData);
    Ⴄ(layoutGraph, dp);
  }

  /**
   * The order matters: candidates are built and swept, then placed by ཀྵ, then collected and
   * optionally passed to Ⴉ. Collecting before placement would record candidates ཀྵ has not yet
   * seen.
   */
  private void Ⴄ(NA graph,
      com.welneria.obf.B.A.K selectionDp) {
    if (graph.Ğ(ઈ) == null) {
      Ⴇ(graph);
    }

    try {
      if (graph.Ğ(com.welneria.obf.B.G.C.C.A) != null) {
        ਖ਼ = new com.welneria.obf.B.G.C.K(graph);
      }

      K[] candidates =
          Ⴗ(graph, selectionDp);

      ཀྵ(graph, candidates);

      Ⴅ(candidates);

      if (ਰ) {
        Ⴉ(graph, selectionDp, candidates.length);
      }
    }

    finally {
      // Calling K() and setting the field to null keeps the next run from reusing an index built
      // for this graph.
      if (ਖ਼ != null) {
        ਖ਼.K();
        ਖ਼ = null;
      }
    }
  }

  /**
   * Labels are selected by HashMap lookup with one shared sentinel value. Any label not in either
   * list counts as unselected and is therefore fixed.
   */
  public void ཛྷ(NA graph, a nodeLabels,
    a edgeLabels) {
    final HashMap schedule = new HashMap();
    Object o = new Object();
    for (com.welneria.obf.B.A.G c = nodeLabels.A(); c.C(); c.B()) {
      schedule.put((k) c.D(), o);
    }
    for (com.welneria.obf.B.A.G c = edgeLabels.A(); c.C(); c.B()) {
      schedule.put((H_2) c.D(), o);
    }
    com.welneria.obf.B.A.K dp = new com.welneria.obf.B.D.D() {
      public boolean B(Object label) {
        return schedule.get(label) != null;
      }
    };

    Ⴄ(graph, dp);
  }

  /**
   * The first setting grows with graph size. For example, 800 + 300 + 50 = 1150 is above 1000, so
   * it is 10.0; a total of 5001 or more gives 20.0, and 1000 or less gives 5.0.
   */
  void Ⴉ(NA graph, com.welneria.obf.B.A.K selectionDp, int num) {
    H config = new H();
    int total = graph.ħ() + graph.Į() + num;
    if (total > 5000) {
      config.O(20.0);
    }
    else if (total > 1000) {
      config.O(10.0);
    }
    else {
      config.O(5.0);
    }

    config.C(35.0);
    config.e(5.0);
    config.K(true);
    config.W(true);
    config.B(false);
    config.b(graph, selectionDp);
  }

  /**
   * Holds when L.ñ succeeds for the bounds and pc.D() within 0.001 and the label's model parameter
   * fails the round trip of Ⴕ.
   */
  private static boolean Ⴎ(
      com.welneria.obf.B.J.K bounds, k pc) {
    com.welneria.obf.B.J.L l = new com.welneria.obf.B.J.L(bounds);
    return com.welneria.obf.B.J.L.ñ(l, pc.D(), 0.001)
        && !Ⴕ(pc.G());
  }

  // true if the model places each sample box back where its own parameter says
  private static boolean Ⴕ(__ modelParam) {
    // Parameters of type C_2 skip the round trip and count as passing. Each of the three sample
    // boxes must come back within a tolerance of 1.0.
    if (!(modelParam instanceof C_2)) {
      for (int i = 0; i < ੳ.length; i++) {
        Object modelPosition = modelParam.B(
            ੳ[i], ਲ);

        com.welneria.obf.B.J.L l = modelParam.A(ੳ[i].ë(),
            ਲ,
            modelPosition);
        if (!com.welneria.obf.B.J.L.ñ(ੳ[i], l, 1.0)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Sample inputs for Ⴕ. Each one is turned into a model position with B and mapped back with A
   * against ਲ.
   */
  private static final com.welneria.obf.B.J.L[] ੳ = {
      new com.welneria.obf.B.J.L(15.0, 5.0, 30.0, 10.0, 1.0, 0.0),
      new com.welneria.obf.B.J.L(-15.0, -15.0, 100.0, 30.0, 0.5, 0.5),
      new com.welneria.obf.B.J.L(50.0, 90.0, 40.0, 15.0, 0.0, -1.0),
  };

  /**
   * Reference box built from (0, 0, 30, 30), used for every sample in Ⴕ.
   */
  private static final q ਲ = new J_2(0.0, 0.0, 30.0, 30.0);

  /**
   * Array slots are filled in order, all node labels first and then the edge labels, and each
   * candidate keeps its slot number. For example, nodes with 1 and 2 labels plus one edge with 1
   * label give indices 0 to 2 for node labels and 3 for the edge label.
   */
  private K[] Ⴗ(NA graph,
      com.welneria.obf.B.A.K selectionDp) {
    final com.welneria.obf.B.A.K modelDp = graph.Ğ(LABEL_MODEL_DPKEY);

    int total = Ⴒ(graph);
    K[] labels = new K[total];
    int index = 0;

    // node labels
    for (com.welneria.obf.B.A.E c = graph.Ļ(); c.C(); c.B()) {
      Y node = c.I();
      com.welneria.obf.B.J.K bounds = graph.ż(node);

      k[] nodeLabels = graph.ƚ(node);
      for (int j = 0; j < nodeLabels.length; j++) {
        k s = nodeLabels[j];
        labels[index] = new I(index, s);

        // Because && binds tighter than ||, a node label is fixed if node labels are disabled, or
        // if ઉ is false and Ⴎ holds, or if a selection exists and does not include it.
        boolean fixed = !ਲ਼
            || (!ઉ && Ⴎ(bounds, s) || selectionDp != null
                    && !selectionDp.B(s));

        labels[index].B(fixed);;
        __ lm = null;
        if (modelDp != null) {
          lm = (__) modelDp.D(s);
        }
        a list = M.Q(node, s, lm, fixed, graph );
        labels[index].C(list);
        ++index;
      }
    }

    // edge labels
    for (Z c = graph.ĥ(); c.C(); c.B()) {
      com.welneria.obf.B.A.H edge = c.K();
      H_2[] edgeLabels = graph.Ƃ(edge);
      for (int j = 0; j < edgeLabels.length; j++) {
        H_2 pc = edgeLabels[j];
        labels[index] = new L(index, pc);

        boolean fixed = !ੲ
            || (selectionDp != null && !selectionDp.B(pc));

        labels[index].B(fixed);;
        V lm = null;
        if (modelDp != null) {
          lm = (V) modelDp.D(pc);
        }

        a list = M.N(edge, pc, lm, fixed, ਸ਼, graph );
        labels[index].C(list);
        ++index;
      }
    }

    // Both sweeps need every candidate list already attached, so they run only after both loops
    // finish.
    Ⴂ(graph, labels);
    Ⴁ(graph, labels);
    return labels;
  }

  // sweeps all candidates against the node boxes
  void Ⴂ(NA graph, K[] labels) {

    // Node boxes wrapped as _C and all candidates go into one list. J.D.C reports pairs to _B.A,
    // which ignores any pair that is not one candidate and one _C.
    a list = new a();

    for (com.welneria.obf.B.A.E c = graph.Ļ(); c.C(); c.B()) {
      list.add(new _C(graph.ż(c.I()), c.I()));
    }

    for (int i = 0; i < labels.length; ++i) {
      a cl = labels[i].A();
      for (com.welneria.obf.B.A.G c = cl.A(); c.C(); c.B()) {
        list.add(c.D());
      }
    }

    com.welneria.obf.B.J.D.C(list, new _B(graph, ਖ਼));

    if (ਜ਼) {
      for (int i = 0; i < labels.length; i++) {
        a cl = labels[i].A();
        for (com.welneria.obf.B.A.L cell = cl.V(); cell != null; cell = cell
            .D()) {
          if (((R) cell.A()).t() > 0.0) {
            cl.N(cell);
          }
        }
      }
    }
  }

  // sweeps all candidates against the segments of the edge paths
  void Ⴁ(NA graph, K[] labels) {

    // Candidates and edge segments wrapped as _A are mixed in one list. _D.A ignores any pair that
    // is not one candidate and one segment.
    a list = new a();

    a candidates = null;

    for (int i = 0; i < labels.length; ++i) {
      candidates = labels[i].A();
      for (com.welneria.obf.B.A.G c = candidates.A(); c.C(); c.B()) {
        list.add(c.D());
      }
    }

    for (Z c = graph.ĥ(); c.C(); c.B()) {
      W path = BA.a(graph, c.K());
      for (com.welneria.obf.B.J.F it = path.D(); it.C(); it.B()) {
        com.welneria.obf.B.J.G s = it.Y();
        list.add(new _A(s, c.K()));
      }
    }

    com.welneria.obf.B.J.D.C(list, new _D(graph, ੴ));;

    if (ઇ) {
      for (int i = 0; i < labels.length; ++i) {
        candidates = labels[i].A();
        for (com.welneria.obf.B.A.L cell = candidates.V(); cell != null; cell = cell
            .D()) {
          if (((R) cell.A()).o() > 0.0) {
            candidates.N(cell);
          }
        }
      }
    }
  }

  /**
   * The count must match the iteration in Ⴗ exactly, because the array is sized from it.
   */
  private static int Ⴒ(NA graph) {
    int count = 0;
    for (com.welneria.obf.B.A.E c = graph.Ļ(); c.C(); c.B()) {
      Y n = c.I();
      count += graph.ƚ(n).length;
    }
    for (Z c = graph.ĥ(); c.C(); c.B()) {
      com.welneria.obf.B.A.H e = c.K();
      count += graph.Ƃ(e).length;
    }
    return count;
  }

  /**
   * Keeps ਸ equal to whether a model is set.
   */
  public void ཤ(com.welneria.obf.B.G.T model) {
    this.ੜ = model;
    if (model == null) {
      ਸ = false;
    }
    else {
      ਸ = true;
    }
  }

  /**
   * Without a model, a preference value p is scored as 1 - |(0.5 - p) * 2|. So 0.5 scores 1.0,
   * 0.25 scores 0.5, and 0 or 1 score 0. Any other candidate scores 1.0.
   */
  public double Ⴃ(R candidate) {
    if (ੜ != null) {
      return ੜ.A(candidate);
    }
    else {
      Object o = candidate.p();
      if (o instanceof com.welneria.obf.B.G.a) {
        double pref = ((com.welneria.obf.B.G.a._A) o).A();
        return 1.0 - Math.abs((0.5 - pref) * 2);
      }
      return 1.0;
    }
  }

  /**
   * Receives the array after both sweeps and after any removals.
   */
  abstract void ཀྵ(NA graph, K[] labels);

  public a ཡ() {
    return ਗ਼;
  }

  public void ཨ(boolean collect) {
    this.ਵ = collect;
  }

  public boolean ཥ() {
    return ਵ;
  }

  /**
   * Does nothing unless ਵ is set. The earlier list is cleared, not replaced, so references taken
   * from ཡ see the new contents.
   */
  private void Ⴅ(K[] labels) {
    if (!ਵ) {
      return;
    }
    if (ਗ਼ == null) {
      ਗ਼ = new a();
    }
    else {
      ਗ਼.clear();
    }

    for (int i = 0; i < labels.length; ++i) {
      a cl = labels[i].A();
      for (com.welneria.obf.B.A.G c = cl.A(); c.C(); c.B()) {
        ਗ਼.add(c.D());
      }
    }
  }

  /**
   * An edge path segment that remembers its edge, so _D can compare it with the label's own edge.
   */
  static class _A extends com.welneria.obf.B.J.G {
    com.welneria.obf.B.A.H Ã;

    _A(com.welneria.obf.B.J.G s, com.welneria.obf.B.A.H edge) {
      super(s.Á(), s.¥());
      Ã = edge;
    }

    com.welneria.obf.B.A.H Æ() {
      return Ã;
    }
  }

  /**
   * A copy of a node's box that keeps the node for _B.
   */
  static final class _C extends com.welneria.obf.B.J.K {
    Y Ì;

    public _C(com.welneria.obf.B.J.K box, Y node) {
      super(box.É, box.Ë, box.È, box.Ç);
      this.Ì = node;
    }
  }

  static class _B implements com.welneria.obf.B.J.D._D {
    com.welneria.obf.B.G.C.K H;

    NA G;

    public _B(NA graph, com.welneria.obf.B.G.C.K index) {
      this.H = index;
      this.G = graph;
    }

    /**
     * Argument order does not matter. Only a candidate whose box satisfies L.é against the node's
     * box within 0.001 can be marked with m(1.0).
     */
    public void A(Object o1, Object o2) {
      R l = null;
      Y node = null;
      if (o1 instanceof R) {
        l = (R) o1;
      }
      else if (o1 instanceof _C) {
        _C e = (_C) o1;
        node = e.Ì;
      }
      if (o2 instanceof R) {
        l = (R) o2;
      }
      else if (o2 instanceof _C) {
        _C e = (_C) o2;
        node = e.Ì;
      }

      if ((l == null) || (node == null)) {
        return;
      }

      if (com.welneria.obf.B.J.L.é(l.h(), G.ż(node), 0.001)) {
        // A node-label candidate with i() set is never marked. If there is no group index or the
        // node is not a group, it is always marked.
        if (l instanceof x) {
          x h = (x) l;
          if (h.i()) {
            return;
          }
          if (H == null || !H.G(node)) {
            l.m(1.0);
            return;
          }

          q nb = G.ų(node);
          com.welneria.obf.B.J.K lb = h.A();
          Y p = G.Ƥ(((k) h.l()));
          // walk up the group hierarchy looking for a group that contains the label
          while (true) {
            if (p == null) {
              l.m(1.0);
              return;
            }
            // Returns with no mark only when the walk reaches the overlapped node and all four
            // comparisons between nb and lb hold. If the walk ends at null, the candidate is
            // marked.
            if (p == node &&
                nb.C() <= lb.Í() &&
                nb.A() <= lb.Õ() &&
                nb.C() + nb.B() >= lb.Í() +
                    lb.Ê() &&
                nb.A() + nb.D() >= lb.Õ() +
                    lb.Ë()) {
              return;
            }
            p = H.H(p);
          }
        }
        else if (l instanceof t) {
          // For an edge label, the ancestors of e.w() are tried first and then those of e.u(). If
          // neither walk matches, control falls through to the mark below.
          if (H != null && H.G(node)) {
            t c = (t) l;
            com.welneria.obf.B.A.H e = G.ƅ((H_2) c.l());
            q nb = G.ų(node);
            com.welneria.obf.B.J.K lb = c.A();
            // check the group ancestors of the edge's end nodes
            Y p = H.H(e.w());
            while (true) {
              if (p == null) {
                p = H.H(e.u());
                while (true) {
                  if (p == null) {
                    break;
                  }
                  if (p == node &&
                      nb.C() <= lb.Í() &&
                      nb.A() <= lb.Õ() &&
                      nb.C() + nb.B() >= lb.Í() +
                          lb.Ê() &&
                      nb.A() + nb.D() >= lb.Õ() +
                          lb.Ë()) {
                    return;
                  }
                  p = H.H(p);
                }
                break;
              }
              if (p == node &&
                  nb.C() <= lb.Í() &&
                  nb.A() <= lb.Õ() &&
                  nb.C() + nb.B() >= lb.Í() +
                      lb.Ê() &&
                  nb.A() + nb.D() >= lb.Õ() +
                      lb.Ë()) {
                return;
              }
              p = H.H(p);
            }
          }
        }
        l.m(1.0);
      }
    }
  }

  static class _D implements com.welneria.obf.B.J.D._D {
    NA J;

    boolean I;

    _D(NA graph, boolean flag) {
      this.I = flag;
      this.J = graph;
    }

    /**
     * Marks with k(1.0) when L.ø holds for the candidate box and segment within 0.001, except in
     * the skips below.
     */
    public void A(Object o1, Object o2) {
      R l = null;
      _A path = null;
      if (o1 instanceof R) {
        l = (R) o1;
      }
      else if (o1 instanceof _A) {
        path = (_A) o1;
      }
      if (o2 instanceof R) {
        l = (R) o2;
      }
      else if (o2 instanceof _A) {
        path = (_A) o2;
      }
      if ((l == null) || (path == null)) {
        return;
      }

      // Two candidate-edge pairs with equal non-null values under either K_2 key are not compared.
      if (I && path.Æ() instanceof com.welneria.obf.B.A.H) {
        com.welneria.obf.B.A.H edge = path.Æ();
        com.welneria.obf.B.A.K dp = J.Ğ(K_2.ҭ);
        Object o = dp.D(edge);
        if (o != null
            && o.equals(dp
                .D(J.ƅ((H_2) l.l())))) {
          return;
        }

        dp = J.Ğ(K_2.Ү);
        o = dp.D(edge);
        if (o != null
            && o.equals(dp
                .D(J.ƅ((H_2) l.l())))) {
          return;
        }

      }

      // A candidate with i() set is never marked by a segment of its own edge.
      if (l.i() && l.l() instanceof H_2) {
        if (J.ƅ((H_2) l.l()) == path.Æ()) {
          return;
        }
      }

      if (com.welneria.obf.B.J.L.ø(l.h(), path, 0.001)) {
        l.k(1.0);
      }
    }
  }

  public boolean Ⴓ() {
    return ੴ;
  }

  public void ཝ(boolean v) {
    ੴ = v;
  }

  public static boolean ਹ = false;

  /**
   * Matches the 0.001 tolerance written out in Ⴎ, _B and _D.
   */
  protected static final double ਫ਼ = 0.001;
}
