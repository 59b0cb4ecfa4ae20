package com.welneria.obf.B.G.M;

import com.welneria.obf.B.G.NA;
import com.welneria.obf.B.G.y;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class U {
    /**
     * The private constructor keeps U from being instantiated; it is used only through its static
     * methods and nested classes.
     */
    private U() {}

    //constants
    public static final Object B = "y.layout.router.BusRepresentations.SOURCE_ID_DPKEY";
    /**
     * B and A are the lookup keys given to Ğ in I, G and _D.E; ids are carried over only when both
     * lookups return a com.welneria.obf.B.A.F.
     */
    public static final Object A = "y.layout.router.BusRepresentations.TARGET_ID_DPKEY";

    //misc
    /**
     * Collects the edges of the graph in groups. An edge whose end nodes both fail the
     * predicate forms a group of its own; the other edges are grouped by the connected
     * parts of the nodes that pass the predicate.
     *
     * @param G The graph to get the edges from.
     * @param VALUE_SOURCE_TARGET Determines which nodes are grouped together.
     * @return The edge groups.
     */
    public static com.welneria.obf.B.A.A[] H(com.welneria.obf.B.A.D G, com.welneria.obf.B.A.K VALUE_SOURCE_TARGET) {
        // Holds one group per entry in the order found: all single-edge groups first, then the
        // component groups in the order of their start nodes in Ļ; toArray at 77 keeps this order.
        List edgeGroups = new com.welneria.obf.B.A.a();
        // A passing node is marked here once its edges are processed, so each such node opens at
        // most one group.
        com.welneria.obf.B.A.I visited = G.Ņ();

        // First pass: the traversal below only expands from passing nodes, so an edge whose ends
        // both fail the predicate could never be reached by it and gets a group of its own here.
        for (com.welneria.obf.B.A.Z ec = G.ĥ(); ec.C(); ec.B()) {
            com.welneria.obf.B.A.H e = ec.K();
            if (!VALUE_SOURCE_TARGET.B(e.w()) && !VALUE_SOURCE_TARGET.B(e.u())) {
                com.welneria.obf.B.A.A edgeGroup = new com.welneria.obf.B.A.A();
                edgeGroup.add(e);
                edgeGroups.add(edgeGroup);
            }
        }

        // Second pass: each passing node that is not yet marked starts a new group, collected by a
        // worklist traversal that expands passing nodes only.
        for (com.welneria.obf.B.A.E nc = G.Ļ(); nc.C(); nc.B()) {
            if (VALUE_SOURCE_TARGET.B(nc.I()) && !visited.B(nc.I())) {
                com.welneria.obf.B.A.A edgeGroup = new com.welneria.obf.B.A.A();
                com.welneria.obf.B.A.X s = new com.welneria.obf.B.A.X();
                s.add(nc.I());

                while (!s.isEmpty()) {
                    // A node can be put into s more than once through different edges before it is
                    // processed, so entries that are already marked are skipped.
                    com.welneria.obf.B.A.Y v = s.l();
                    if (visited.B(v)) {
                        continue;
                    }
                    visited.H(v, true);

                    // An edge to a failing node is always taken but that node is not expanded, so
                    // failing nodes form the group's border; an edge between two passing nodes is
                    // taken only from the end processed first, so it lands in the group once.
                    // Example: passing nodes a and b joined by one edge, each with one edge to a
                    // failing node, give one group of three edges.
                    for (com.welneria.obf.B.A.Z ec = v.V(); ec.C(); ec.B()) {
                        com.welneria.obf.B.A.Y w = ec.K().z(v);
                        if (!VALUE_SOURCE_TARGET.B(w)) {
                            edgeGroup.add(ec.K());
                        } else if (!visited.B(w)) {
                            s.f(w);
                            edgeGroup.add(ec.K());
                        }
                    }
                }
                // A passing node without edges yields an empty group, which is not kept.
                if (!edgeGroup.isEmpty()) {
                    edgeGroups.add(edgeGroup);
                }
            }
        }
        G.Ħ(visited);
        return (com.welneria.obf.B.A.A[]) edgeGroups.toArray(new com.welneria.obf.B.A.A[edgeGroups.size()]);
    }

    //sequences
    public static com.welneria.obf.B.A.A C(final NA G,
                                      com.welneria.obf.B.A.K VALUE_SOURCE_TARGET,
                                      com.welneria.obf.B.A.F EDGE_BUS_INFO) {
        //creates edge groups
        final com.welneria.obf.B.A.A[] edgeGroups = H(G, VALUE_SOURCE_TARGET);

        // The groups come from H, and a provider from com.welneria.obf.B.D.I.B(Boolean.FALSE) is
        // passed as VALUE_BUSNODE_SPACING.
        return A(G, edgeGroups, VALUE_SOURCE_TARGET, com.welneria.obf.B.D.I.B(Boolean.FALSE), EDGE_BUS_INFO);
    }

    public static com.welneria.obf.B.A.A A(final NA G, final com.welneria.obf.B.A.A[] edgeGroups, com.welneria.obf.B.A.K VALUE_SOURCE_TARGET,
                                      com.welneria.obf.B.A.K VALUE_BUSNODE_SPACING, com.welneria.obf.B.A.F EDGE_BUS_INFO) {
        if (edgeGroups.length == 0) {
            return new com.welneria.obf.B.A.A();
        }

        G.š();
        try {
            return I(G, edgeGroups, VALUE_SOURCE_TARGET, VALUE_BUSNODE_SPACING, EDGE_BUS_INFO);
        } finally {
            G.ķ();
        }
    }

    private static com.welneria.obf.B.A.A I(final NA G, final com.welneria.obf.B.A.A[] edgeGroups, com.welneria.obf.B.A.K VALUE_SOURCE_TARGET,
                                       com.welneria.obf.B.A.K VALUE_BUSNODE_SPACING, com.welneria.obf.B.A.F EDGE_BUS_INFO) {
        //the edge ids are copied to the new edges if both providers can be written
        com.welneria.obf.B.A.K edgeSourceIdDp = G.Ğ(B);
        com.welneria.obf.B.A.K edgeTargetIdDp = G.Ğ(A);
        com.welneria.obf.B.A.F edgeSourceIdDm = null, edgeTargetIdDm = null;
        // Both providers must be F for ids to be written; only edgeSourceIdDm is tested at 188,
        // which is enough because the two are always set together.
        if (edgeSourceIdDp instanceof com.welneria.obf.B.A.F && edgeTargetIdDp instanceof com.welneria.obf.B.A.F) {
            edgeSourceIdDm = (com.welneria.obf.B.A.F) edgeSourceIdDp;
            edgeTargetIdDm = (com.welneria.obf.B.A.F) edgeTargetIdDp;
        }

        //maps each new edge to the original edge at its source and at its target
        final com.welneria.obf.B.A.J w_plus_source_st_v = G.Ť();
        // Both maps are filled at 184 and 185 with original edges, then overwritten at 210 and 211
        // with template edges, which is the form _B.F reads.
        final com.welneria.obf.B.A.J w_plus_target_st_v = G.Ť();
        final com.welneria.obf.B.D.X collector = new com.welneria.obf.B.D.X(G);

        collector.F();
        final com.welneria.obf.B.A.A orgEdges = new com.welneria.obf.B.A.A();
        final com.welneria.obf.B.A.X invisNodes = new com.welneria.obf.B.A.X();

        // busId is the group's index in edgeGroups, so all edges made for one group share it in
        // their C info; every edge made for the third group gets busId 2.
        for (int i = 0; i < edgeGroups.length; i++) {
            com.welneria.obf.B.A.A edgeGroup = edgeGroups[i];
            Integer busId = new Integer(i);
            collector.O(edgeGroup);
            if (!edgeGroup.isEmpty()) {
                com.welneria.obf.B.A.X unbundledNodes = new com.welneria.obf.B.A.X(); //nodes passing the predicate
                com.welneria.obf.B.A.X bundledNodes = new com.welneria.obf.B.A.X(); //the other nodes with edges
                // The scan covers every node of G, not only the group's nodes, and skips nodes
                // whose e() is 0, so its result depends on G's state after collector.O at 127.
                for (com.welneria.obf.B.A.E nc = G.Ļ(); nc.C(); nc.B()) {
                    com.welneria.obf.B.A.Y n = nc.I();
                    if (n.e() != 0) {
                        if (VALUE_SOURCE_TARGET.B(n)) {
                            unbundledNodes.add(n);
                        } else {
                            bundledNodes.add(n);
                        }
                    }
                }
                //these nodes are removed at the end
                invisNodes.addAll(unbundledNodes);

                // With fewer than two bundled nodes there is no pair to connect, so no edge is
                // made and nothing goes into orgEdges, although the unbundled nodes stay in
                // invisNodes and are deleted at the end.
                if (bundledNodes.size() < 2) {
                    collector.K(unbundledNodes.k());
                    continue;
                }

                // A single edge is kept: it goes into orgEdges, and its C info holds busId, its
                // own spacing flag and 0 for both end indices.
                if (edgeGroup.size() == 1) {
                    com.welneria.obf.B.A.H single = edgeGroup.ɽ();

                    orgEdges.add(single);
                    EDGE_BUS_INFO.F(single, new C(busId, VALUE_BUSNODE_SPACING.B(single), new Integer(0), new Integer(0)));
                    collector.___2(single);
                }
                else {
                    com.welneria.obf.B.A.Y[] nodeArray = bundledNodes.m();
                    // Each entry copies a node's V() edges before any new edge exists, so the
                    // edges created at 180 are never paired again in later iterations.
                    com.welneria.obf.B.A.A[] edgeArray = new com.welneria.obf.B.A.A[nodeArray.length];
                    for (int inb = 0; inb < nodeArray.length; inb++) {
                        edgeArray[inb] = new com.welneria.obf.B.A.A(nodeArray[inb].V());
                    }

                    com.welneria.obf.B.A.A v_2_w_Edges = new com.welneria.obf.B.A.A();

                    //connects each edge end at a node with each edge end at every later node
                    for (int idx_v = 0; idx_v < nodeArray.length; idx_v++) {
                        // Every pair of bundled nodes, v before w_i in nodeArray, gets one new
                        // edge per combination of an edge at v and an edge at w_i. Example: three
                        // nodes with 1, 1 and 2 edges give 1·1 + 1·2 + 1·2 = 5 new edges.
                        com.welneria.obf.B.A.Y v = nodeArray[idx_v];
                        // idx_e is the position of v_e_w among v's edges and keeps counting over
                        // all later nodes, while idx_w restarts at 0 for each w_i; the pair stored
                        // in C tells which original edge ends a new edge connects.
                        int idx_e = 0;
                        for (com.welneria.obf.B.A.Z ec = edgeArray[idx_v].ɾ(); ec.C(); ec.B()) {
                            com.welneria.obf.B.A.H v_e_w = ec.K();
                            boolean v_is_source = v.equals(v_e_w.w());
                            com.welneria.obf.B.J.M v_v_w_point = v_is_source ? G.ƃ(v_e_w) : G.ƣ(v_e_w);
                            for (int idx_wi = idx_v + 1; idx_wi < nodeArray.length; idx_wi++) {
                                com.welneria.obf.B.A.Y w_i = nodeArray[idx_wi];
                                int idx_w = 0;
                                for (com.welneria.obf.B.A.Z ecwi = edgeArray[idx_wi].ɾ(); ecwi.C(); ecwi.B()) {
                                    com.welneria.obf.B.A.H v_e_wi = ecwi.K();
                                    boolean ecwi_s_target = w_i.equals(v_e_wi.w());
                                    com.welneria.obf.B.J.M w_i_v_point = ecwi_s_target ? G.ƃ(v_e_wi) : G.ƣ(v_e_wi);
                                    // The new edge runs from v to w_i; Ž gets the point of v_e_w
                                    // at v and Ɲ the point of v_e_wi at w_i.
                                    com.welneria.obf.B.A.H v_v_w_e = G.Ń(v, w_i);
                                    G.Ž(v_v_w_e, v_v_w_point);
                                    G.Ɲ(v_v_w_e, w_i_v_point);
                                    // The spacing flag is true only when both original edges have
                                    // it true.
                                    EDGE_BUS_INFO.F(v_v_w_e, new C(busId, VALUE_BUSNODE_SPACING.B(v_e_w) && VALUE_BUSNODE_SPACING.B(v_e_wi), new Integer(idx_e), new Integer(idx_w)));
                                    w_plus_source_st_v.F(v_v_w_e, v_e_w);
                                    w_plus_target_st_v.F(v_v_w_e, v_e_wi);
                                    v_2_w_Edges.add(v_v_w_e);

                                    if (edgeSourceIdDm != null) {
                                        // The id follows the end: when v is the u() end of v_e_w,
                                        // the value read through key A is written under key B of
                                        // the new edge, and the same choice is made for w_i at
                                        // 190.
                                        Object sourceIdObj = v_is_source ? edgeSourceIdDp.D(v_e_w) : edgeTargetIdDp.D(v_e_w);
                                        Object targetIdObj = ecwi_s_target ? edgeSourceIdDp.D(v_e_wi) : edgeTargetIdDp.D(v_e_wi);
                                        edgeSourceIdDm.F(v_v_w_e, sourceIdObj);
                                        edgeTargetIdDm.F(v_v_w_e, targetIdObj);
                                    }
                                    idx_w++;
                                }
                            }
                            idx_e++;
                        }
                    }
                    // Only the new edges go into orgEdges; the group's original edges are not
                    // added, unlike in the single-edge case.
                    orgEdges.addAll(v_2_w_Edges);
                    collector.B(v_2_w_Edges);

                    //builds the template graph and maps the original edges to their template edges
                    com.welneria.obf.B.A.J dum = G.Ť();
                    // The template is built from all edges of G as they are now, with the
                    // predicate as the node selection; dum receives, for each edge with an
                    // unselected end, the template edge at that end.
                    NA w = B(G, VALUE_SOURCE_TARGET, dum);
                    collector.O(v_2_w_Edges);
                    //the new edges refer to the template edges of their original edges
                    for (com.welneria.obf.B.A.Z ec = v_2_w_Edges.ɾ(); ec.C(); ec.B()) {
                        com.welneria.obf.B.A.H elm = ec.K();
                        // Each new edge now refers to the template edge of its original edge on
                        // that side; _B.D takes u() of it as the start or end node of the path.
                        w_plus_source_st_v.F(elm, dum.D(w_plus_source_st_v.D(elm)));
                        w_plus_target_st_v.F(elm, dum.D(w_plus_target_st_v.D(elm)));
                    }

                    // A fresh _B is used per group; its list of failed edges from G() is not read
                    // here.
                    _B bus = new _B();
                    //the remaining template edges are not merged into the paths
                    bus.I(false);
                    // Routing needs both maps to hold a template edge for each new edge; an edge
                    // for which _B.K meets a node of level 0 gets no path and goes into _B's
                    // failed list without throwing.
                    bus.F(v_2_w_Edges.ɾ(), w, w_plus_source_st_v, w_plus_target_st_v);
                    collector.K(unbundledNodes.k());
                    collector.F();
                }
            }
        }
        // collector.W runs once, after all groups and before the predicate-passing nodes are
        // deleted.
        collector.W();

        //removes the nodes that passed the predicate
        for (com.welneria.obf.B.A.E nc = invisNodes.k(); nc.C(); nc.B()) {
            // invisNodes holds the unbundled nodes of every non-empty group, so these deletions
            // only start after all routing is done.
            G.ĳ(nc.I());
        }

        G.Ĵ(w_plus_source_st_v);
        G.Ĵ(w_plus_target_st_v);

        // Holds the kept single edges and the new edges; groups with fewer than two bundled nodes
        // contribute nothing.
        return orgEdges;
    }

    /**
     * Same bracketing as A: G runs between š and ķ, and ķ runs even when G throws.
     */
    public static void F(NA G, com.welneria.obf.B.A.Z EDGE_SEQUENCE,
                         com.welneria.obf.B.A.K EDGES_AGGREGATED, com.welneria.obf.B.A.F EDGE_BUS_INFO) {
        G.š();
        try {
            G(G, EDGE_SEQUENCE, EDGES_AGGREGATED, EDGE_BUS_INFO);
        } finally {
            G.ķ();
        }
    }

    /**
     * Replaces each bus's edges by the graph the sweeper builds from their paths. The original
     * edges are deleted only after every bus succeeded; on IllegalStateException all new edges and
     * nodes are removed and the exception is rethrown.
     */
    private static void G(NA G, com.welneria.obf.B.A.Z EDGE_SEQUENCE,
                          com.welneria.obf.B.A.K EDGES_AGGREGATED, com.welneria.obf.B.A.F EDGE_BUS_INFO) {
        //the endpoint ids are kept if both providers can be written
        com.welneria.obf.B.A.K edgeSourceId = G.Ğ(B);
        com.welneria.obf.B.A.K edgeTargetId = G.Ğ(A);
        // endpointToDataMap stays null unless both providers are F; when set, ids are keyed by end
        // point here and _D.E writes them onto the copied edges.
        Map endpointToDataMap = null;
        if (edgeSourceId instanceof com.welneria.obf.B.A.F && edgeTargetId instanceof com.welneria.obf.B.A.F) {
            endpointToDataMap = new HashMap();
        }

        // Each bus is read through L() for its edges and G() for its key.
        final p._A[] buses = p.Ὕ(G, EDGE_SEQUENCE, EDGES_AGGREGATED);

        // busEdges maps each bus key to the edges created for it, which is exactly what the
        // rollback deletes.
        Map busEdges = new HashMap();
        final com.welneria.obf.B.A.I visited = G.Ņ();
        for (com.welneria.obf.B.A.E nc = G.Ļ(); nc.C(); nc.B()) {
            // Every node present before routing is marked, so the catch block can tell new nodes
            // by an unset mark.
            visited.H(nc.I(), true); //marks the nodes that existed before
        }

        com.welneria.obf.B.D.X collector = new com.welneria.obf.B.D.X(G);
        try {
            for (int i = 0; i < buses.length; i++) {
                p._A curBus = buses[i];
                // Built before the sweep so end points of the swept graph can be traced back to
                // the original end nodes in _D.B.
                Map busNodesToEndpointNode = D(G, curBus.L());
                // A fresh _F per bus, so segments of different buses are never merged.
                _F sweeper = new _F();

                for (com.welneria.obf.B.A.Z ec = curBus.L(); ec.C(); ec.B()) {
                    com.welneria.obf.B.A.H ce = ec.K();
                    com.welneria.obf.B.J.M[] ps = p.Ὠ(G.ƙ(ce).F());
                    // Each consecutive pair of path points becomes a segment; a pair that differs
                    // in both coordinates throws IllegalStateException from _F.J, which the catch
                    // below handles.
                    sweeper.P(ps);
                    // First and last points go into the sweeper's F set, which keeps them from
                    // being merged in N, pruned in S or picked as split node in E.
                    sweeper.T(ps[0]);
                    sweeper.T(ps[ps.length - 1]);
                    if (endpointToDataMap != null) {
                        // Keyed by point: when two bus edges end at equal points, the later edge's
                        // id replaces the earlier one.
                        endpointToDataMap.put(ps[0], edgeSourceId.D(ce));
                        endpointToDataMap.put(ps[ps.length - 1], edgeTargetId.D(ce));
                    }
                }

                collector.D(curBus.L());
                // G runs the event processing, crossing split and merge, pruning, removal of
                // isolated nodes, the single-edge case and finally L's walk.
                sweeper.G();

                //copies the swept graph into the original graph
                com.welneria.obf.B.A.A busCycles = new _D().E(G, sweeper.D_3, busNodesToEndpointNode, endpointToDataMap);
                // Stored right away so a failure on a later bus still finds these edges for the
                // rollback.
                busEdges.put(curBus.G(), busCycles);
                // EDGE_BUS_INFO may be null here; when set, each new edge gets the bus key G() as
                // its value.
                if (EDGE_BUS_INFO != null) {
                    for (com.welneria.obf.B.A.Z ec = busCycles.ɾ(); ec.C(); ec.B()) {
                        EDGE_BUS_INFO.F(ec.K(), curBus.G());
                    }
                }
            }
            collector.W();

            //removes the original edges of the buses
            for (int i = 0; i < buses.length; i++) {
                // Original edges are deleted only after every bus was swept and copied, so a
                // failure in the first loop leaves them in place.
                for (com.welneria.obf.B.A.Z ec = buses[i].L(); ec.C(); ec.B()) {
                    G.Ŧ(ec.K());
                }
            }
        } catch (IllegalStateException e) {
            //undoes the bus routing: first deletes the new edges
            for (Iterator it = busEdges.values().iterator(); it.hasNext(); ) {
                // The rollback deletes exactly the edges recorded in busEdges, then every node
                // without the mark from 261.
                com.welneria.obf.B.A.A cycle = (com.welneria.obf.B.A.A) it.next();
                for (com.welneria.obf.B.A.Z ec = cycle.ɾ(); ec.C(); ec.B()) {
                    G.Ŧ(ec.K());
                }
            }

            //removes new nodes
            for (com.welneria.obf.B.A.E nc = G.Ļ(); nc.C(); nc.B()) {
                // Nodes created by _D lack the mark; original end nodes that _D.B reused keep it
                // and are not deleted.
                final com.welneria.obf.B.A.Y v = nc.I();
                if (!visited.B(v)) {
                    G.ĳ(v);
                }
            }

            // collector.W runs on this path too, whether the failure came before or after its call
            // at 295, before the exception is rethrown unchanged.
            collector.W();
            throw e;
        } finally {
            // The node map is given back whether routing succeeded or not.
            G.Ħ(visited);
        }
    }

    /**
     * Sweeps the bus again and routes its edges along the result.
     *
     * @return The edges whose end points were not found in the swept graph.
     */
    static com.welneria.obf.B.A.A E(p._A bus, com.welneria.obf.B.A.A busCycles,
                              Collection stopSweepEvents) {
        // The graph comes from the bus itself through J().
        final NA G = bus.J();
        _F ssh = new _F();
        // Each segment in stopSweepEvents is added with fixed true, so its edges are marked in the
        // sweeper's C map and get cost NaN in B(true), which _E turns into cost 0.
        if (stopSweepEvents != null) {
            for (Iterator it = stopSweepEvents.iterator(); it.hasNext(); ) {
                com.welneria.obf.B.J.G stopSweepSegment = (com.welneria.obf.B.J.G) it.next();
                //added as fixed segment
                ssh.J(stopSweepSegment.Á(), stopSweepSegment.¥(), true);
            }
        }

        for (com.welneria.obf.B.A.Z cec = busCycles.ɾ(); cec.C(); cec.B()) {
            com.welneria.obf.B.A.H ce = cec.K();
            ssh.P(p.Ὠ(G.ƙ(ce).F()));
        }

        // Both end points of every bus edge are protected in the sweeper's F set, so pruning in S
        // keeps them.
        for (com.welneria.obf.B.A.Z ec = bus.P(); ec.C(); ec.B()) {
            com.welneria.obf.B.A.H be = ec.K();
            ssh.T(bus.F(be).N());
            ssh.T(bus.R(be).N());
        }

        ssh.G();

        com.welneria.obf.B.A.J w_plus_source_st = G.Ť();
        com.welneria.obf.B.A.J w_plus_target_st = G.Ť();
        com.welneria.obf.B.A.A unroutedEdges = new com.welneria.obf.B.A.A();
        com.welneria.obf.B.A.A danglingBusEdges = new com.welneria.obf.B.A.A();
        for (com.welneria.obf.B.A.Z ec = bus.P(); ec.C(); ec.B()) {
            com.welneria.obf.B.A.H e = ec.K();
            // ssh.E holds a node for each point ever passed to _F.H; a missing entry means the
            // point never became a node.
            com.welneria.obf.B.A.Y sN = (com.welneria.obf.B.A.Y) ssh.E.get(bus.F(e).N());
            com.welneria.obf.B.A.Y tN = (com.welneria.obf.B.A.Y) ssh.E.get(bus.R(e).N());
            // An edge stays unrouted if either end has no sweep node or that node's k() is null;
            // the others keep k() of each end node as the template edge _B reads.
            if (sN == null || sN.k() == null || tN == null ||
                    tN.k() == null) {
                unroutedEdges.add(e);
            } else {
                danglingBusEdges.add(e);
                w_plus_source_st.F(e, sN.k());
                w_plus_target_st.F(e, tN.k());
            }
        }

        _B bRouter = new _B();
        // Leftover template edges are merged into paths only when bus.K().F() is 0.
        bRouter.I(bus.K().F() == 0);
        bRouter.F(danglingBusEdges.ɾ(), ssh.D_3, w_plus_source_st, w_plus_target_st);
        G.Ĵ(w_plus_source_st);
        G.Ĵ(w_plus_target_st);
        // Unrouted edges are left untouched here; _B's own failed list from G() is not added to
        // this result.
        return unroutedEdges;
    }

    //maps the rounded end points of the edges to their end nodes
    private static Map D(NA graph, com.welneria.obf.B.A.Z edges) {
        // Keys are the values of p.Ἲ for the points from Ɣ and Ɔ; when two ends give equal keys,
        // the later put wins.
        Map result = new HashMap();

        // The loop starts with edges.E(), so the cursor passed in is walked from that call on.
        for (edges.E(); edges.C(); edges.B()) {
            com.welneria.obf.B.A.H e = edges.K();
            result.put(p.Ἲ(graph.Ɣ(e)), e.w());
            result.put(p.Ἲ(graph.Ɔ(e)), e.u());
        }
        return result;
    }

    //builds a graph with a node for each selected node and each bend and unselected end point
    private static NA B(NA graph, com.welneria.obf.B.A.K selectedNodes,
                        com.welneria.obf.B.A.F templateEdges) {
        // The result is a separate graph; sourceTemplateNodes links each selected node of graph to
        // its template copy.
        NA result = new y();
        com.welneria.obf.B.A.I sourceTemplateNodes = graph.Ņ();
        // Nodes for bends and for unselected ends all get this 10 by 10 size.
        com.welneria.obf.B.J.I nodeSize = new com.welneria.obf.B.J.I(10.0, 10.0);

        for (com.welneria.obf.B.A.E nc = graph.Ļ(); nc.C(); nc.B()) {
            com.welneria.obf.B.A.Y node = nc.I();

            // Only selected nodes become shared template nodes; an unselected node gets a separate
            // template node for each edge ending at it, placed at that edge's end point.
            if (selectedNodes.B(node)) {
                com.welneria.obf.B.A.Y templateNode = result.Ĩ();

                result.Ơ(templateNode, graph.Ɩ(node));
                result.Ƅ(templateNode, graph.Ǝ(node));
                sourceTemplateNodes.F(node, templateNode);
            }
        }

        for (com.welneria.obf.B.A.Z ec = graph.ĥ(); ec.C(); ec.B()) {
            com.welneria.obf.B.A.H e = ec.K();
            com.welneria.obf.B.A.Y source, target;

            if (selectedNodes.B(e.w())) {
                source = (com.welneria.obf.B.A.Y) sourceTemplateNodes.D(e.w());
            } else {
                source = result.Ĩ();
                result.Ơ(source, nodeSize);
                result.ơ(source, p.Ἲ(graph.Ɣ(e)));
            }

            if (selectedNodes.B(e.u())) {
                target = (com.welneria.obf.B.A.Y) sourceTemplateNodes.D(e.u());
            } else {
                target = result.Ĩ();
                result.Ơ(target, nodeSize);
                result.ơ(target, p.Ἲ(graph.Ɔ(e)));
            }

            // Each inner point of the path becomes a node chained by sub-edges. Example: four
            // points, two bends, give two bend nodes and three sub-edges; a path of two points
            // gives a single sub-edge from source to target.
            com.welneria.obf.B.J.M[] points = graph.ƙ(e).F();
            com.welneria.obf.B.A.A subEdges = new com.welneria.obf.B.A.A();
            com.welneria.obf.B.A.Y sourcePoint = source;

            for (int i = 1; i < points.length - 1; ++i) {
                com.welneria.obf.B.A.Y node = result.Ĩ();

                result.Ơ(node, nodeSize);
                result.ơ(node, p.Ἲ(points[i]));
                subEdges.add(result.Ń(sourcePoint, node));
                sourcePoint = node;
            }
            subEdges.add(result.Ń(sourcePoint, target));

            // Only the sub-edge at an unselected end is recorded: the one from ɽ, after Ŋ, when
            // the w() end is unselected, else the one from ɼ when the u() end is; with both ends
            // selected nothing is recorded, with both unselected only the w() side.
            if (!selectedNodes.B(e.w())) {
                com.welneria.obf.B.A.H firstEdge = subEdges.ɽ();
                result.Ŋ(firstEdge);
                templateEdges.F(e, firstEdge);
            }
            else if (!selectedNodes.B(e.u())) {
                templateEdges.F(e, subEdges.ɼ());
            }
        }
        return result;
    }

    /**
     * Orders the two points by p.ὖ with the given flag; on a tie ep comes first.
     */
    private static com.welneria.obf.B.J.M[] J(com.welneria.obf.B.J.M sp, com.welneria.obf.B.J.M ep,
                                         boolean isHorizontal) {
        if (p.ὖ(sp, isHorizontal) < p.ὖ(ep, isHorizontal)) {
            return new com.welneria.obf.B.J.M[]{sp, ep};
        } else {
            return new com.welneria.obf.B.J.M[]{ep, sp};
        }
    }


    //returns the offset plus the distance of a cost to the largest finite cost set so far
    private static class _E implements com.welneria.obf.B.A.M {
        /**
         * w is the largest finite value stored so far, v the wrapped map and x the offset added to
         * every finite cost.
         */
        private double w;
        private final com.welneria.obf.B.A.M v;
        private final double x;

        private _E(com.welneria.obf.B.A.M v, double x) {
            this.v = v;
            this.x = x;
            // Starting at -Double.MAX_VALUE lets the first finite value replace w.
            this.w = -Double.MAX_VALUE;
        }

        /**
         * R exposes the wrapped map so S and R can give it back through Ĵ.
         */
        public com.welneria.obf.B.A.M R() {
            return v;
        }

        public void F(Object key, Object value) {
            if (value instanceof Double) {
                G(key, ((Double) value).doubleValue());
            }
        }

        /**
         * Every value is stored in v, but NaN and infinite values never raise w.
         */
        public void G(Object key, double value) {
            v.G(key, value);

            if (!Double.isInfinite(value) && !Double.isNaN(value) && value > w) {
                w = value;
            }
        }

        public Object D(Object key) {
            return new Double(C(key));
        }

        /**
         * Inverts the stored values so larger ones cost less. Example with x = 1 after storing 3
         * and 7: w is 7, a stored 3 costs 1 + 4 = 5, a stored 7 costs 1, a stored NaN costs 0. w
         * is read at call time, so costs are final only after all values are stored.
         */
        public double C(Object key) {
            double cost = v.C(key);

            if (Double.isNaN(cost) || Double.isInfinite(cost)) {
                return 0;
            }
            return x + Math.max(w - cost, 0);
        }

        /**
         * S and Q return the stored value without the inversion.
         */
        public Object S(Object key) {
            return v.D(key);
        }

        public double Q(Object key) {
            return v.C(key);
        }

        /**
         * Int and boolean access throw UnsupportedOperationException.
         */
        public void E(Object key, int value) {
            throw new UnsupportedOperationException();
        }

        public void H(Object key, boolean value) {
            throw new UnsupportedOperationException();
        }

        public int A(Object key) {
            throw new UnsupportedOperationException();
        }

        public boolean B(Object key) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps a sweep-graph edge with exactly two path points for the crossing search in _F.C; t
     * collects the crossing points found for it.
     */
    private static class _C implements com.welneria.obf.B.J.C {
        private final com.welneria.obf.B.A.H s;
        private final W q;
        private final com.welneria.obf.B.J.K r;
        private final Set t;

        _C(com.welneria.obf.B.A.H e) {
            // Any path that does not have exactly two points ends construction with
            // IllegalArgumentException.
            com.welneria.obf.B.J.M[] points = p.Ὠ(((NA) e.ª()).ƙ(e).F());

            if (points.length != 2) {
                throw new IllegalArgumentException("Edge path length must be equal to 2.");
            }
            // Sorting by M's natural order makes q and r start at points[0] whatever the edge's
            // direction.
            Arrays.sort(points);
            s = e;
            q = new W(points[0].A, points[0].D, points[1].A,
                    points[1].D);
            r = new com.welneria.obf.B.J.K(points[0].A, points[0].D,
                    points[1].A - points[0].A, points[1].D - points[0].D);
            t = new HashSet();
        }

        public com.welneria.obf.B.J.K A() {
            return r;
        }

        W c() {
            return q;
        }

        com.welneria.obf.B.A.H a() {
            return s;
        }

        /**
         * t is a set, so a crossing reported twice is kept once.
         */
        void d(com.welneria.obf.B.J.M cp) {
            t.add(cp);
        }

        //the crossing points and both end points, sorted
        com.welneria.obf.B.A.a b() {
            // End points are added only when they are not already crossing points. Example: end
            // points P and Q plus one crossing R give three sorted points, which makes _F.C split
            // the edge.
            com.welneria.obf.B.A.a subSegments = new com.welneria.obf.B.A.a(t);
            com.welneria.obf.B.J.M[] points = p.Ὠ(((NA) s.ª()).ƙ(s).F());

            if (!t.contains(points[0])) {
                subSegments.add(points[0]);
            }
            if (!t.contains(points[points.length - 1])) {
                subSegments.add(points[points.length - 1]);
            }
            Collections.sort(subSegments);
            return subSegments;
        }
    }

    /**
     * A sweep event on one line: a segment start, a segment end or a single point.
     */
    private static class _A implements Comparable {
        /**
         * The types 0, 1 and 2 are the same literals U's switch tests.
         */
        private static final int G = 0; //start
        private static final int F = 1; //point
        private static final int D = 2; //end
        private final int E;
        private final com.welneria.obf.B.J.M A;
        private final com.welneria.obf.B.J.M B;
        private final boolean H;
        private final boolean C;

        private _A(com.welneria.obf.B.J.M point, boolean horizontal) {
            this(point, null, 1, horizontal, false);
        }

        private _A(com.welneria.obf.B.J.M point, com.welneria.obf.B.J.M otherPoint, int type, boolean horizontal,
                   boolean fixed) {
            B = otherPoint;
            E = type;
            A = point;
            H = horizontal;
            C = fixed;
        }

        private int D() {
            return E;
        }

        /**
         * The sort position along the line, from p.ὖ with the event's flag.
         */
        private double B() {
            return p.ὖ(A, H);
        }

        private com.welneria.obf.B.J.M C() {
            return A;
        }

        private boolean A() {
            return H;
        }

        public boolean E() {
            return C;
        }

        /**
         * Events are ordered by position, ties decided by W.E on the type numbers. U depends on
         * this: if an end were sorted before a start at the same position, blockCount would reach
         * 0 there and one run would split in two.
         */
        public int compareTo(Object o) {
            _A other = (_A) o;
            int result = p.ὃ(B(), other.B());
            if (result == 0) {
                return com.welneria.obf.B.D.W.E(D(), other.D());
            }
            return result;
        }

        public String toString() {
            return "SweepEvent [" + F(E) + ", horizontal=" + H + ", fixed=" + C + ", " + A + ']';
        }

        /**
         * Unknown type numbers print as NONE.
         */
        private static String F(int type) {
            switch (type) {
                case 0:
                    return "START";
                case 1:
                    return "POINT";
                case 2:
                    return "END";
                default:
                    return "NONE";
            }
        }
    }

    /**
     * Builds the graph D_3 from segments: J files each segment as sort events, A turns them into
     * edges and then splits crossings and merges collinear nodes, and G also prunes the result.
     * All P, I, J and T calls must come before G, because G reads the event lists and the
     * protected points.
     */
    static class _F {
        private final NA D_3 = new y();
        /**
         * E links each point to its node in D_3, so equal points share one node.
         */
        private final Map E;
        /**
         * B and A hold event lists keyed by one coordinate of the event point: B for events whose
         * flag is true, keyed by J(), A for the others, keyed by B().
         */
        private final Map B = new HashMap();
        private final Map A = new HashMap();
        /**
         * C marks D_3 edges lying on fixed segments; F holds the points that must stay nodes.
         */
        private final com.welneria.obf.B.A.J C;
        private final Set F;

        _F() {
            E = new HashMap();
            C = com.welneria.obf.B.D.d.I();
            F = new HashSet();
        }

        /**
         * U must run on every list before C, which splits the edges U creates at their crossings;
         * N then merges nodes that no longer branch.
         */
        void A() {
            for (Iterator it = B.values().iterator(); it.hasNext(); ) {
                U((List) it.next());
            }
            for (Iterator it = A.values().iterator(); it.hasNext(); ) {
                U((List) it.next());
            }

            C();
            N();
        }

        /**
         * O follows S because pruning in S leaves nodes without edges behind.
         */
        void G() {
            A();
            S();
            O();
            V();
            L(1, null);
        }

        NA M() {
            return D_3;
        }

        void T(com.welneria.obf.B.J.M point) {
            F.add(point);
        }

        /**
         * A path of one point adds nothing; n points give n − 1 segments.
         */
        void P(com.welneria.obf.B.J.M[] points) {
            if (points.length < 1) {
                return;
            }
            com.welneria.obf.B.J.M sourcePoint = points[0];

            for (int i = 1; i < points.length; ++i) {
                I(sourcePoint, points[i]);
                sourcePoint = points[i];
            }
        }

        void I(com.welneria.obf.B.J.M sourcePoint, com.welneria.obf.B.J.M targetPoint) {
            J(sourcePoint, targetPoint, false);
        }

        void J(com.welneria.obf.B.J.M sourcePoint, com.welneria.obf.B.J.M targetPoint,
               boolean fixed) {
            // The coordinates are compared with p.Ὂ; a segment equal in both is a point and is
            // dropped, one differing in both throws IllegalStateException.
            boolean xEqual = p.Ὂ(sourcePoint.J(), targetPoint.J());
            boolean yEqual = p.Ὂ(sourcePoint.B(), targetPoint.B());

            if (xEqual && yEqual) {
                return;
            } else if (!xEqual && !yEqual) {
                throw new IllegalStateException("Segment is not orthogonal: " + sourcePoint + " " + targetPoint);
            }
            com.welneria.obf.B.J.M[] orderedPoints = U.J(sourcePoint, targetPoint, xEqual);
            // Start and end events get xEqual and are keyed by the coordinate both ends share; the
            // two point events get the opposite flag, so each end is also filed on the crossing
            // line through it, where U splits a collinear segment at that point.
            Q(new _A(orderedPoints[0], !xEqual));
            Q(new _A(orderedPoints[1], !xEqual));
            Q(new _A(orderedPoints[0], orderedPoints[1], 0, xEqual, fixed));
            Q(new _A(orderedPoints[1], orderedPoints[0], 2, xEqual, fixed));
        }

        private void Q(_A sweepEvent) {
            List eventList;
            // The key is the exact coordinate, so lines differing by any amount use different
            // lists.
            Double key = new Double(sweepEvent.A() ? sweepEvent.C().J() : sweepEvent.C().B());

            if (sweepEvent.A()) {
                if (!B.containsKey(key)) {
                    eventList = new com.welneria.obf.B.A.a();
                    B.put(key, eventList);
                } else {
                    eventList = (List) B.get(key);
                }
                eventList.add(sweepEvent);
            } else {
                if (!A.containsKey(key)) {
                    eventList = new com.welneria.obf.B.A.a();
                    A.put(key, eventList);
                } else {
                    eventList = (List) A.get(key);
                }
                eventList.add(sweepEvent);
            }
        }

        private List F() {
            List result = new com.welneria.obf.B.A.a();
            result.addAll(D(true));
            result.addAll(D(false));
            return result;
        }

        /**
         * Points are sorted so runs are found in a fixed order; nodes already covered by a found
         * run are skipped, so each run is listed once.
         */
        List D(boolean horizontal) {
            List points = new com.welneria.obf.B.A.a();

            for (com.welneria.obf.B.A.E nc = D_3.Ļ(); nc.C(); nc.B()) {
                points.add(D_3.Ƌ(nc.I()));
            }
            Collections.sort(points);

            List busRuns = new com.welneria.obf.B.A.a();
            com.welneria.obf.B.A.I visited = D_3.Ņ();

            for (Iterator it = points.iterator(); it.hasNext(); ) {
                com.welneria.obf.B.J.M current = (com.welneria.obf.B.J.M) it.next();
                com.welneria.obf.B.A.Y currNode = H(current);

                if (visited.B(currNode)) {
                    continue;
                }
                p._D run = p._D.A(D_3, currNode, horizontal);

                // A run without edges is not kept and marks nothing.
                if (run.B().isEmpty()) {
                    continue;
                }
                busRuns.add(run);
                for (com.welneria.obf.B.A.Z ec = run.B().ɾ(); ec.C(); ec.B()) {
                    visited.H(ec.K().w(), true);
                    visited.H(ec.K().u(), true);
                }
            }
            D_3.Ħ(visited);
            return busRuns;
        }

        //connects the nodes of consecutive distinct points
        private com.welneria.obf.B.A.H[] K(List points) {
            // Fewer than two points give no edge. Example: points P, P, Q, R map to nodes n1, n1,
            // n2, n3 and give edges n1–n2 and n2–n3; the repeated P adds nothing.
            if (points.size() < 2) {
                return new com.welneria.obf.B.A.H[0];
            }
            com.welneria.obf.B.A.Y lastNode = null;
            List result = new com.welneria.obf.B.A.a();

            for (Iterator it = points.iterator(); it.hasNext(); ) {
                com.welneria.obf.B.J.M current = (com.welneria.obf.B.J.M) it.next();
                com.welneria.obf.B.A.Y currNode = H(current);

                if (lastNode != null && !currNode.equals(lastNode)) {
                    result.add(D_3.Ń(lastNode, currNode));
                }
                if (lastNode == null || !currNode.equals(lastNode)) {
                    lastNode = currNode;
                }
            }
            return (com.welneria.obf.B.A.H[]) result.toArray(new com.welneria.obf.B.A.H[result.size()]);
        }

        /**
         * At most one node is created per distinct point; new nodes are 10 by 10 and placed
         * through Ƣ with point.B() and point.J() in that order.
         */
        private com.welneria.obf.B.A.Y H(com.welneria.obf.B.J.M point) {
            if (E.containsKey(point)) {
                return (com.welneria.obf.B.A.Y) E.get(point);
            } else {
                com.welneria.obf.B.A.Y result = D_3.Ĩ();

                D_3.ƍ(result, 10.0, 10.0);
                D_3.Ƣ(result, point.B(), point.J());
                E.put(point, result);
                return result;
            }
        }

        /**
         * Turns one line's events into chains: overlapping or touching segments form one block,
         * closed once as many ends as starts were seen. Example: starts at a and b, ends at c and
         * d with a < b < c < d give blockCount 1, 2, 1, 0 and one chain a–b–c–d; a point event
         * between b and c is inserted. filterSeq records per point whether a fixed segment was
         * open, and edge j gets point j's flag.
         */
        private void U(List events) {
            Collections.sort(events);
            int blockCount = 0;
            int fixedCount = 0;
            com.welneria.obf.B.A.a pointSeq = new com.welneria.obf.B.A.a();
            com.welneria.obf.B.A.a filterSeq = new com.welneria.obf.B.A.a();
            _A currEvent;

            for (Iterator it = events.iterator(); it.hasNext(); ) {
                currEvent = (_A) it.next();
                switch (currEvent.D()) {
                    case 0:
                        if (currEvent.E()) {
                            fixedCount++;
                        }
                        // A start at the same point as the last one adds no point; its fixed state
                        // is ORed into that point's flag through filterSeq.J().B.
                        if (pointSeq.isEmpty() || !currEvent.C().equals(pointSeq.O())) {
                            pointSeq.add(currEvent.C());
                            filterSeq.add((fixedCount > 0) ? Boolean.TRUE : Boolean.FALSE);
                        } else {
                            Boolean value = (Boolean) filterSeq.O();

                            filterSeq.J().B((value.booleanValue() || fixedCount > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        blockCount++;
                        break;
                    case 2:
                        if (pointSeq.isEmpty() || !currEvent.C().equals(pointSeq.O())) {
                            pointSeq.add(currEvent.C());
                            filterSeq.add((fixedCount > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        // Edges from K are paired with filterSeq by index; the flag list has one
                        // entry more than the edges, so its last flag is not used.
                        if (--blockCount == 0) {
                            com.welneria.obf.B.A.H[] events1 = K(pointSeq);
                            int j = 0;

                            for (com.welneria.obf.B.A.G oc = filterSeq.A(); oc.C() && j < events1.length; oc.B(), ++j) {
                                //marks whether the edge lies on a fixed segment
                                Boolean val = (Boolean) oc.D();
                                C.H(events1[j], val);
                            }
                            pointSeq.clear();
                            filterSeq.clear();
                        }
                        // More ends than starts throw IllegalStateException, which G's catch turns
                        // into a rollback.
                        if (blockCount < 0) {
                            throw new IllegalStateException("Event list contains too many end events.");
                        }
                        // fixedCount drops only after the end point and its flag were added, so
                        // that point still counts the ending fixed segment.
                        if (currEvent.E()) {
                            fixedCount--;
                        }
                        break;
                    default:
                        //a point is only added behind a different point
                        if (!pointSeq.isEmpty() && !currEvent.C().equals(pointSeq.O())) {
                            // pointSeq is empty between blocks, so point events outside any open
                            // block are dropped.
                            pointSeq.add(currEvent.C());
                            filterSeq.add((fixedCount > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        break;
                }
            }

            // A start still open at the end of the list throws as well.
            if (blockCount > 0) {
                throw new IllegalStateException("Event list contains too many start events.");
            }
        }

        //splits the edges at their crossing points
        private void C() {
            // Each edge of D_3 at this point came from K and is wrapped in _C.
            final com.welneria.obf.B.A.a edges = new com.welneria.obf.B.A.a();

            for (com.welneria.obf.B.A.Z ec = D_3.ĥ(); ec.C(); ec.B()) {
                edges.add(new _C(ec.K()));
            }

            // For each pair the callback receives, p.Ὗ is asked for a crossing of their W values;
            // a non-null result is recorded on both edges.
            com.welneria.obf.B.J.D.C(edges, new com.welneria.obf.B.J.D._D() {
                public void A(Object o1, Object o2) {
                    _C e1 = (_C) o1;
                    _C e2 = (_C) o2;
                    Point2D intersection = p.Ὗ(e1.c(), e2.c(), true);

                    if (intersection != null) {
                        com.welneria.obf.B.J.M point = new com.welneria.obf.B.J.M(intersection.getX(), intersection.getY());

                        e1.d(point);
                        e2.d(point);
                    }
                }
            });

            for (com.welneria.obf.B.A.G it = edges.A(); it.C(); it.B()) {
                _C curr = (_C) it.D();
                com.welneria.obf.B.A.a subSegments = curr.b();

                if (subSegments.size() > 2) { //there is at least one crossing
                    // K builds the chain through all points, creating nodes for the crossings;
                    // when the original edge was fixed, every piece is marked fixed too.
                    com.welneria.obf.B.A.H[] addedEdges = K(subSegments);

                    if (C.B(curr.a())) {
                        for (int i = 0; i < addedEdges.length; i++) {
                            C.H(addedEdges[i], true);
                        }
                    }
                    // The original edge is moved through ŕ onto the end nodes of the first piece
                    // and that duplicate piece is deleted, so the original edge object stays in
                    // D_3 with its own C mark.
                    D_3.ŕ(curr.a(), addedEdges[0].w(), addedEdges[0].u());
                    D_3.Ŧ(addedEdges[0]);
                }
            }
        }

        //merges the two edges at a collinear node of degree two that is not fixed
        private void N() {
            // Iterates over a copy of the node list because nodes are deleted inside the loop.
            for (com.welneria.obf.B.A.E nc = new com.welneria.obf.B.A.X(D_3.Ļ()).k(); nc.C(); nc.B()) {
                com.welneria.obf.B.A.Y n = nc.I();

                // Points protected through T are never merged, so bus end points stay nodes.
                if (n.e() == 2 && !F.contains(D_3.Ƌ(n))) {
                    com.welneria.obf.B.A.A nEdges = new com.welneria.obf.B.A.A(n.V());
                    com.welneria.obf.B.A.H e1 = nEdges.ɽ();
                    com.welneria.obf.B.A.H e2 = nEdges.ɼ();

                    if (com.welneria.obf.B.J.V.P(D_3.Ƌ(e1.z(n)),
                            D_3.Ƌ(e2.z(n)), D_3.Ƌ(n))) {
                        if (e1.w().equals(n)) {
                            D_3.ŕ(e1, nEdges.ɼ().z(n), e1.u());
                        } else {
                            D_3.ŕ(e1, e1.u(), nEdges.ɼ().z(n));
                        }
                        D_3.Ŧ(e2);
                        // After the merge n has no edges left and is deleted.
                        D_3.ĳ(n);
                        E.remove(n);
                    }
                }
            }
        }

        //removes the nodes without edges
        private void O() {
            // Nodes are collected first and deleted afterwards, again over a copy of the node
            // list.
            com.welneria.obf.B.A.X removedNodes = new com.welneria.obf.B.A.X();

            for (com.welneria.obf.B.A.E nc = new com.welneria.obf.B.A.X(D_3.Ļ()).k(); nc.C(); nc.B()) {
                if (nc.I().e() == 0) {
                    removedNodes.add(nc.I());
                }
            }

            for (com.welneria.obf.B.A.E nc = removedNodes.k(); nc.C(); nc.B()) {
                D_3.ĳ(nc.I());
            }
        }

        /**
         * When ŉ() is not above 1, the edge from ţ() is replaced by a new node at M.E of its end
         * points and two edges to those ends, so E() finds a node with more than one edge.
         */
        private void V() {
            if (D_3.ŉ() > 1)
                return;
            com.welneria.obf.B.A.H single = D_3.ţ();

            D_3.Ŧ(single);

            com.welneria.obf.B.A.Y v = D_3.Ĩ();

            D_3.ơ(v, com.welneria.obf.B.J.M.E(D_3.Ƌ(single.w()), D_3.Ƌ(single.u())));
            D_3.Ń(v, single.w());
            D_3.Ń(v, single.u());
        }

        /**
         * Stored per edge is run.F() of its run, or NaN for a fixed edge when punishFixedEdges is
         * set; through _E with offset 1.0 a fixed edge costs 0 and runs with larger F() cost less.
         * Example: runs with F() 2 and 5 give costs 4 and 1.
         */
        private _E B(boolean punishFixedEdges) {
            _E cost = new _E(D_3.Ť(), 1.0);

            for (Iterator it = F().iterator(); it.hasNext(); ) {
                p._D run = (p._D) it.next();

                for (com.welneria.obf.B.A.Z ec = run.B().ɾ(); ec.C(); ec.B()) {
                    if (punishFixedEdges && C.B(ec.K())) {
                        cost.G(ec.K(), Double.NaN);
                    } else {
                        cost.G(ec.K(), run.F());
                    }
                }
            }
            return cost;
        }

        //removes the edges outside the spanning tree and then the dangling edges at unfixed nodes
        private void S() {
            // main4edge is filled by p.ή from the list B returns for these costs, and every edge
            // it does not mark is queued for deletion.
            _E linCost = B(true);
            com.welneria.obf.B.A.A mst = com.welneria.obf.B.F.D.B(D_3, linCost);
            com.welneria.obf.B.A.J main4edge = D_3.Ť();

            p.ή(main4edge, mst);

            com.welneria.obf.B.A.A removeFirst = new com.welneria.obf.B.A.A();
            for (com.welneria.obf.B.A.Z ec = D_3.ĥ(); ec.C(); ec.B()) {
                if (!main4edge.B(ec.K())) {
                    removeFirst.add(ec.K());
                }
            }

            // Deleting an edge can leave an end with one edge; if its point is not protected, that
            // last edge is queued too, so dead-end chains are cut back to a protected point or a
            // branching node.
            while (!removeFirst.isEmpty()) {
                com.welneria.obf.B.A.H v = removeFirst.ɻ();
                D_3.Ŧ(v);
                com.welneria.obf.B.A.Y[] ends = {v.w(), v.u()};
                for (int i = 0; i < ends.length; i++) {
                    com.welneria.obf.B.A.Y tNode = ends[i];

                    if (tNode.e() == 1 && !F.contains(D_3.Ƌ(tNode))) {
                        // The node's remaining edge is taken from k() when that is not null,
                        // otherwise from Y().
                        removeFirst.f((tNode.k() != null) ?
                                tNode.k() : tNode.Y());
                    }
                }
            }
            D_3.Ĵ((com.welneria.obf.B.A.J) linCost.R());
        }

        /**
         * Computes the same costs and tree marks as S, then peels marks off from leaf nodes and
         * writes the result as text into the provider from Ğ; no edge of D_3 is deleted.
         */
        private void R() {
            _E linCost = B(true);
            com.welneria.obf.B.A.A mst = com.welneria.obf.B.F.D.B(D_3, linCost);
            com.welneria.obf.B.A.J main4edge = D_3.Ť();
            p.ή(main4edge, mst);
            com.welneria.obf.B.A.I dnout = D_3.Ņ();

            //counts the tree edges at each node
            for (com.welneria.obf.B.A.Z ec = mst.ɾ(); ec.C(); ec.B()) {
                // dnout counts the marked tree edges at each node.
                com.welneria.obf.B.A.H curr = ec.K();

                dnout.E(curr.w(), dnout.A(curr.w()) + 1);
                dnout.E(curr.u(), dnout.A(curr.u()) + 1);
            }

            com.welneria.obf.B.A.X leaves = new com.welneria.obf.B.A.X();
            for (com.welneria.obf.B.A.E nc = D_3.Ļ(); nc.C(); nc.B()) {
                com.welneria.obf.B.A.Y n = nc.I();
                // A leaf here has one tree edge but more than one edge in total.
                if (dnout.A(n) == 1 && n.e() > 1) {
                    leaves.add(n);
                }
            }

            //unmarks the tree edges at the leaves
            while (!leaves.isEmpty()) {
                // If no edge at v is marked, the loop leaves removedEdge at the last edge seen, so
                // the check below fails only for a node without edges.
                com.welneria.obf.B.A.Y v = leaves.l();
                com.welneria.obf.B.A.H removedEdge = null;

                for (com.welneria.obf.B.A.Z ecw = v.V(); ecw.C(); ecw.B()) {
                    removedEdge = ecw.K();
                    if (main4edge.B(ecw.K())) {
                        break;
                    }
                }

                //consistency check
                if (null == removedEdge) {
                    throw new IllegalStateException("Node without MST edge found: " + removedEdge);
                }

                main4edge.H(removedEdge, false);
                com.welneria.obf.B.A.Y w = removedEdge.z(v);

                // Only the far node's count drops; at 1 it is queued as a new leaf. Example: tree
                // path a–b–c with leaves a and c: unmarking a–b lowers b from 2 to 1, so b is
                // queued next.
                dnout.E(w, dnout.A(w) - 1);
                if (dnout.A(w) == 1) {
                    leaves.f(w);
                }
            }

            //writes debug text to the edges
            com.welneria.obf.B.A.M linDirection = (com.welneria.obf.B.A.M) D_3.Ğ("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
            // Each edge's text is its earlier text, then "tree " if it is still marked, then its
            // cost from linCost.
            for (com.welneria.obf.B.A.Z ec = D_3.ĥ(); ec.C(); ec.B()) {
                com.welneria.obf.B.A.H e = ec.K();
                String previousText = (linDirection.D(e) == null) ? "" : linDirection.D(e) + " ";

                if (main4edge.B(e)) previousText += "tree ";
                linDirection.F(e, previousText + "cost=" + linCost.C(e));
            }
            D_3.Ħ(dnout);
            D_3.Ĵ((com.welneria.obf.B.A.J) linCost.R());
            D_3.Ĵ(main4edge);
        }

        /**
         * Walks D_3 from the split node: at each node every edge from c() other than the one
         * arrived by goes through Ŋ, then each edge from Q() is followed with currentTrack one
         * higher. The recursion is as deep as the longest walk.
         */
        private void L(int currentTrack, com.welneria.obf.B.A.H incoming) {
            //starts at the last found inner node if there is no incoming edge
            com.welneria.obf.B.A.Y splitNode = (incoming == null) ?
                    E() : incoming.u();

            //handles the in-edges other than the incoming edge
            for (com.welneria.obf.B.A.Z ec = new com.welneria.obf.B.A.A(splitNode.c()).ɾ(); ec.C(); ec.B()) {
                if (!ec.K().equals(incoming)) {
                    D_3.Ŋ(ec.K());
                }
            }

            //continues with each out-edge
            for (com.welneria.obf.B.A.Z ec = splitNode.Q(); ec.C(); ec.B()) {
                L(currentTrack + 1, ec.K());
            }
        }

        /**
         * Returns the last node in Ļ order with more than one edge and an unprotected point, or
         * null when there is none.
         */
        private com.welneria.obf.B.A.Y E() {
            com.welneria.obf.B.A.Y splitNode = null;
            for (com.welneria.obf.B.A.E nc = D_3.Ļ(); nc.C(); nc.B()) {
                com.welneria.obf.B.A.Y n = nc.I();

                //the last node with more than one edge that is not fixed
                if (n.e() > 1 && !F.contains(D_3.Ƌ(n))) {
                    splitNode = n;
                }
            }
            return splitNode;
        }
    }

    /**
     * Gives routed edges paths through a template graph: B assigns each template node a level and
     * a parent edge, D joins an edge's two template nodes by climbing parent edges until they
     * meet, and C can hang unused template edges onto existing paths. E sets up and A clears the
     * per-call state within each F call; only the failed list B is kept for G().
     */
    static class _B {
        /**
         * C is the graph of the routed edges and K the template; E accepts nodes with one edge, A
         * links points to template nodes and H links path points to the routed edge using them.
         */
        private NA C;
        private NA K;
        private com.welneria.obf.B.A.K E;
        private Map A;
        private Map H;
        private Set J_3;
        private com.welneria.obf.B.A.I G;
        private com.welneria.obf.B.A.A B;
        private boolean F = true;
        private com.welneria.obf.B.A.I D;
        private com.welneria.obf.B.A.K I;
        private com.welneria.obf.B.A.K L;

        boolean H() {
            return F;
        }

        void I(boolean bendingEnabled) {
            F = bendingEnabled;
        }

        com.welneria.obf.B.A.A G() {
            return B;
        }

        //gives each edge the path through the template graph between its mapped template nodes
        void F(com.welneria.obf.B.A.Z edges, NA templateGraph, com.welneria.obf.B.A.K sourceTarget, com.welneria.obf.B.A.K targetTarget) {
            // When edges.F() is 0, F returns before any state is set up, so G() still returns the
            // list of an earlier call, or null.
            if (edges.F() == 0) {
                return;
            }
            // The cursor is reset before K() reads its first edge, whose owner from ª() must be an
            // NA.
            edges.E();

            if (!(edges.K().ª() instanceof NA)) {
                throw new IllegalStateException("Edges must be part of a LayoutGraph.");
            }
            C = (NA) edges.K().ª();

            K = templateGraph;
            I = sourceTarget;
            L = targetTarget;

            E();
            B();
            // Every template edge starts as unused; climbing in K and J removes the ones a path
            // uses.
            for (com.welneria.obf.B.A.Z ec = templateGraph.ĥ(); ec.C(); ec.B()) {
                J_3.add(ec.K());
            }

            // All edges are routed before the merge loop, so C works with the complete H map.
            for (edges.E(); edges.C(); edges.B()) {
                D(edges.K());
            }

            // Each pass ends with the edge it was called with removed from J_3, so the loop
            // shrinks the set.
            while (F && !J_3.isEmpty()) {
                C((com.welneria.obf.B.A.H) J_3.iterator().next(), H);
            }

            // A() gives the level and parent maps back through Ħ and drops the per-call
            // references.
            A();
        }

        private void E() {
            D = K.Ņ();
            G = K.Ņ();
            A = new HashMap();
            H = new HashMap();
            J_3 = new HashSet();
            B = new com.welneria.obf.B.A.A();

            //accepts nodes with exactly one edge
            E = new com.welneria.obf.B.D.D() {
                public Object D(Object o) {
                    return B(o) ? Boolean.TRUE : Boolean.FALSE;
                }

                public boolean B(Object o) {
                    // Accepts only template nodes with exactly one edge; these start B's level
                    // search and stop it.
                    return o instanceof com.welneria.obf.B.A.Y && ((com.welneria.obf.B.A.Y) o).e() == 1;
                }
            };
        }

        private void A() {
            K.Ħ(G);
            K.Ħ(D);
            J_3 = null;
            H = null;
            I = null;
            L = null;
            K = null;
        }

        private void D(com.welneria.obf.B.A.H e) {
            try {
                // Both template edges are read through u(), so the path joins the u() ends of the
                // source-side and target-side template edges.
                com.welneria.obf.B.A.Y sourceNode = ((com.welneria.obf.B.A.H) I.D(e)).u();
                com.welneria.obf.B.A.Y targetNode = ((com.welneria.obf.B.A.H) L.D(e)).u();
                com.welneria.obf.B.A.a path;

                // When both ends map to the same template node, J builds an out-and-back path
                // instead.
                if (sourceNode.equals(targetNode)) {
                    path = J(sourceNode);
                }
                else {
                    path = K(sourceNode, targetNode);
                }

                // After Ɠ receives the path, each of its points maps to e in H; a later edge
                // replaces an earlier one on shared points.
                C.Ɠ(e, path);

                for (com.welneria.obf.B.A.G oc = path.A(); oc.C(); oc.B()) {
                    com.welneria.obf.B.J.M denseCheck = (com.welneria.obf.B.J.M) oc.D();
                    H.put(denseCheck, e);
                }
            }
            catch (IllegalStateException exc) {
                // A level-0 node in K puts e into the failed list; template edges already removed
                // from J_3 during that climb stay removed.
                B.add(e);
            }
        }

        //inserts the template edge as a branch into the path of an edge that touches it
        private void C(com.welneria.obf.B.A.H e, Map pointToEdge) {
            // When neither end point lies on a path, an edge at the w() end from Y() is hung on
            // first, and this edge is tried again.
            if (!pointToEdge.containsKey(K.Ƌ(e.w())) && !pointToEdge.containsKey(K.Ƌ(e.u()))) {
                C(e.w().Y(), pointToEdge);
                C(e, pointToEdge);
                return;
            }
            com.welneria.obf.B.J.M index, triggerPoint;

            // index is the end already on a path and triggerPoint the other end; recording
            // triggerPoint for firstPart keeps each key of pointToEdge on its edge's path, which
            // the copy loop below needs to find index.
            if (pointToEdge.containsKey(K.Ƌ(e.w()))) {
                index = K.Ƌ(e.w());
                triggerPoint = K.Ƌ(e.u());
            }
            else {
                index = K.Ƌ(e.u());
                triggerPoint = K.Ƌ(e.w());
            }
            com.welneria.obf.B.A.H firstPart = (com.welneria.obf.B.A.H) pointToEdge.get(index);
            pointToEdge.put(triggerPoint, firstPart);
            J_3.remove(e);

            com.welneria.obf.B.J.M[] orPointsSource = p.Ὠ(C.ƙ(firstPart).F());
            // The new path is the old one with a spur to triggerPoint and back inserted at the
            // first occurrence of index. Example: [P0, P1, P2] with index P1 and trigger T becomes
            // [P0, P1, T, P1, P2].
            com.welneria.obf.B.J.M[] pointsSource = new com.welneria.obf.B.J.M[orPointsSource.length + 2];
            int i = 0;
            for ( ; !orPointsSource[i].equals(index); ++i) {
                pointsSource[i] = orPointsSource[i];
            }
            pointsSource[i] = index;
            pointsSource[i + 1] = triggerPoint;
            for ( ; i < orPointsSource.length; ++i) {
                pointsSource[i + 2] = orPointsSource[i];
            }
            C.ſ(firstPart, new com.welneria.obf.B.J.W(pointsSource));
        }

        /**
         * Four points: node, the w() end of node.k() twice, node; the edge from k() is then marked
         * used.
         */
        private com.welneria.obf.B.A.a J(com.welneria.obf.B.A.Y node) {
            com.welneria.obf.B.A.a path = new com.welneria.obf.B.A.a();

            path.add(K.Ƌ(node));
            path.add(K.Ƌ(node.k().w()));
            path.add(K.Ƌ(node.k().w()));
            path.add(K.Ƌ(node));

            J_3.remove(node.k());
            return path;
        }

        //walks from both nodes towards lower levels until they meet
        private com.welneria.obf.B.A.a K(com.welneria.obf.B.A.Y sourceNode, com.welneria.obf.B.A.Y targetNode) {
            com.welneria.obf.B.A.a middlePath;
            // Levels come from B; 0 means the node was never reached, and this edge's routing
            // fails.
            int sLevel = G.A(sourceNode);
            int tLevel = G.A(targetNode);

            if (sLevel == 0 || tLevel == 0) {
                throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
            }

            // The deeper node climbs one parent edge per call until both levels match, then both
            // climb together until the nodes meet. Example: levels 3 and 1 make the source climb
            // twice before the equal-level branch runs.
            if (tLevel < sLevel) {
                com.welneria.obf.B.A.H nodeEdge = (com.welneria.obf.B.A.H) D.D(sourceNode);

                J_3.remove(nodeEdge);
                middlePath = K(nodeEdge.z(sourceNode), targetNode);
                // The climbed node's point is added with Y on the source side and with f on the
                // target side.
                middlePath.Y(K.Ƌ(sourceNode));
            }
            else if (sLevel < tLevel) {
                com.welneria.obf.B.A.H nodeEdge = (com.welneria.obf.B.A.H) D.D(targetNode);

                J_3.remove(nodeEdge);
                middlePath = K(sourceNode, nodeEdge.z(targetNode));
                middlePath.f(K.Ƌ(targetNode));
            }
            else if (sourceNode.equals(targetNode)) {
                middlePath = new com.welneria.obf.B.A.a();
                middlePath.add(K.Ƌ(sourceNode));
            }
            else {
                com.welneria.obf.B.A.H sourceEdge = (com.welneria.obf.B.A.H) D.D(sourceNode);

                J_3.remove(sourceEdge);
                com.welneria.obf.B.A.H targetEdge = (com.welneria.obf.B.A.H) D.D(targetNode);

                J_3.remove(targetEdge);
                middlePath = K(sourceEdge.z(sourceNode), targetEdge.z(targetNode));
                middlePath.Y(K.Ƌ(sourceNode));
                middlePath.f(K.Ƌ(targetNode));
            }
            return middlePath;
        }

        //assigns levels by a breadth-first search from each unvisited node with one edge
        private void B() {
            // tRoots is the worklist of nodes whose neighbours still need levels.
            com.welneria.obf.B.A.X tRoots = new com.welneria.obf.B.A.X();

            for (com.welneria.obf.B.A.E nc = K.Ļ(); nc.C(); nc.B()) {
                com.welneria.obf.B.A.Y root = nc.I();
                // Only unreached one-edge nodes start a search, so each node gets its level once.
                if (G.A(root) > 0 || !E.B(root)) {
                    continue;
                }
                G.E(root, 1);
                A.put(K.Ƌ(root), root);
                tRoots.f(root);

                while (!tRoots.isEmpty()) {
                    com.welneria.obf.B.A.Y currRoot = tRoots.l();
                    // A neighbour gets one level more than the current node and, on first reach
                    // only, its parent edge. Example: chain a–b–c–d with a and d having one edge
                    // gives levels 1 to 4 from root a; d is not expanded and cannot become a root,
                    // since its level is set.
                    int level = G.A(currRoot) + 1;
                    for (com.welneria.obf.B.A.Z ec = currRoot.V(); ec.C(); ec.B()) {
                        com.welneria.obf.B.A.H currentEdge = ec.K();
                        com.welneria.obf.B.A.Y successor = currentEdge.z(currRoot);

                        if (G.A(successor) == 0) {
                            D.F(successor, currentEdge);
                            G.E(successor, level);
                            A.put(K.Ƌ(successor), successor);
                            // One-edge nodes get a level but are not expanded, so they end the
                            // search in their direction.
                            if (!E.B(successor)) {
                                tRoots.f(successor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a swept graph's edges into the target graph, reusing one copied node per point and
     * joining copies at bus end points to the original end nodes; A sets and C clears the state
     * within one E call.
     */
    private static class _D {
        /**
         * G is the source graph, E the target, D the end-point map from U.D, F maps points to
         * copied nodes, B marks original end nodes used directly and A collects the created edges.
         */
        private NA G;
        private NA E;
        private Map D;
        private final Map F = new HashMap();
        private com.welneria.obf.B.A.I B;
        private com.welneria.obf.B.A.M C;
        private com.welneria.obf.B.A.A A;

        private void A(NA target, NA source, Map endpointNodes) {
            G = source;
            E = target;
            D = endpointNodes;

            A = new com.welneria.obf.B.A.A();
            B = target.Ņ();
            C = null;
        }

        private void C() {
            F.clear();
            E.Ħ(B);
            C = null;
            G = null;
            E = null;
            D = null;
        }

        //copies the edges of the source graph into the target graph
        com.welneria.obf.B.A.A E(NA target, NA source, Map endpointNodes, Map endpointToDataMap) {
            A(target, source, endpointNodes);

            com.welneria.obf.B.A.F sourceIdDm = null;
            com.welneria.obf.B.A.F targetIdDm = null;

            // Ids are written only when both providers of the target graph are F and an end-point
            // map was given.
            if (E.Ğ(U.B) instanceof com.welneria.obf.B.A.F && E.Ğ(U.A) instanceof com.welneria.obf.B.A.F) {
                sourceIdDm = (com.welneria.obf.B.A.F) E.Ğ(U.B);
                targetIdDm = (com.welneria.obf.B.A.F) E.Ğ(U.A);
            }

            for (com.welneria.obf.B.A.Z ec = source.ĥ(); ec.C(); ec.B()) {
                com.welneria.obf.B.A.H current = ec.K();
                // Both ends go through B, which chooses between a plain copy, a reused copy and
                // the original end node.
                com.welneria.obf.B.A.Y copiedSource = B(current.w());
                com.welneria.obf.B.A.Y copiedTarget = B(current.u());
                com.welneria.obf.B.A.H copiedEdge = target.Ń(copiedSource, copiedTarget);

                A.add(copiedEdge);
                // Only ends resolved to an original end node get the point through ƀ or Ɵ and the
                // id from endpointToDataMap; the mark stays set for the rest of the call, so any
                // later edge at that node does the same.
                if (B.B(copiedSource)) {
                    com.welneria.obf.B.J.M pt = source.Ƌ(current.w());

                    target.ƀ(copiedEdge, pt);
                    if (endpointToDataMap != null && sourceIdDm != null) {
                        sourceIdDm.F(copiedEdge, endpointToDataMap.get(pt));
                    }
                }
                if (B.B(copiedTarget)) {
                    com.welneria.obf.B.J.M pt = source.Ƌ(current.u());

                    target.Ɵ(copiedEdge, pt);
                    if (endpointToDataMap != null && targetIdDm != null) {
                        targetIdDm.F(copiedEdge, endpointToDataMap.get(pt));
                    }
                }
            }
            // C() clears the per-call state but not the returned list A.
            C();
            return A;
        }

        private com.welneria.obf.B.A.Y B(com.welneria.obf.B.A.Y node) {
            com.welneria.obf.B.J.M point = G.Ƌ(node);

            // Without an end-point map, or at a point that is no bus end point, the node becomes a
            // shared copy through D.
            if (D == null || !D.containsKey(point)) {
                return D(node);
            } else {
                // An end-point node with one edge in the swept graph is replaced by the original
                // end node itself.
                if (node.e() == 1) {
                    //an end node of the bus maps directly to the original end node
                    com.welneria.obf.B.A.Y correspondingNode = (com.welneria.obf.B.A.Y) D.get(point);

                    B.H(correspondingNode, true);
                    return correspondingNode;
                } else {
                    // A branching node at an end point is copied once; the first time, an extra
                    // edge from the copy to the original end node is made and returned with the
                    // others, so it gets bus info and the rollback in G deletes it.
                    if (F.containsKey(point)) {
                        return (com.welneria.obf.B.A.Y) F.get(point);
                    } else {
                        //creates a copy and an edge to the corresponding node
                        com.welneria.obf.B.A.Y copy = D(node);
                        com.welneria.obf.B.A.Y correspondingNode = (com.welneria.obf.B.A.Y) D.get(point);
                        com.welneria.obf.B.A.H edgeToCopy = E.Ń(copy, correspondingNode);

                        // Only Ɵ is called on the joining edge, with the end point.
                        E.Ɵ(edgeToCopy, point);
                        A.add(edgeToCopy);
                        return copy;
                    }
                }
            }
        }


        /**
         * One copy per distinct point: any later node at an equal point reuses it.
         */
        private com.welneria.obf.B.A.Y D(com.welneria.obf.B.A.Y node) {
            com.welneria.obf.B.J.M point = G.Ƌ(node);

            if (F.containsKey(point)) {
                return (com.welneria.obf.B.A.Y) F.get(point);
            } else {
                com.welneria.obf.B.A.Y copy = E.Ĩ();

                E.ơ(copy, point);
                F.put(point, copy);
                return copy;
            }
        }
    }
}
