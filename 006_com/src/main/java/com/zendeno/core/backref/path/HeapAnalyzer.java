/*
 * Walks the object graph of a HeapAnalysis snapshot to find what is reachable from the recorded
 * extra roots, to sum shallow sizes, to compute the retained size of a set, and to collect the
 * objects kept alive only through a set. Each walk is an iterative depth-first search: a store or
 * IdSet serves as a stack, snapshot.addItemsFor feeds each popped object to a visitor, and the
 * visitor marks and pushes newly reached targets. markReachable first marks everything reachable
 * from the roots while avoiding the given set; walkMarked then visits only what stays unmarked
 * when starting from that set, so the two run in that order. Two system properties decide whether
 * hierarchy links and stack roots are followed.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.primitives.LongSetFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapAnalyzer {
    /**
     * Read once, when the class loads, from a system property. When true, MarkingVisitor and
     * UnreferencedMarker also follow links flagged as hierarchy.
     */
    static final boolean keepWeaklyReferenced = Boolean.getBoolean("zendeno.keepWeaklyReferenced");
    /**
     * When set, collectReachable skips extra roots whose type reports isStackRoot.
     */
    private static final boolean ignoreStackReferences = Boolean.getBoolean("zendeno.ignoreStackReferences");
    HeapAnalysis snapshot;

    public HeapAnalyzer(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Scans the class index and maps each array kind to its class data, and CONCRETE_CLASS to the
     * java.lang.Class entry.
     */
    public Map buildTypeMap() {
        Map map = new HashMap();
        Iterator iter = snapshot.getClassIndex().values().iterator();
        while (iter.hasNext()) {
            HeapClassData item = (HeapClassData) iter.next();
            HeapItemType arrayKind = item.getArrayKind();
            if (arrayKind != null) {
                map.put(arrayKind, item);
            } else if (item.getClassName().equals("java.lang.Class")) {
                map.put(HeapItemType.CONCRETE_CLASS, item);
            }
        }
        // too few array types found, register synthetic ones
        if (map.size() < 3) {
            // When exactly one entry was found, a synthetic OBJECT_ARRAY is added too. The
            // primitive kinds below overwrite any entry already mapped to them.
            if (map.size() == 1) {
                putArrayType(map, HeapItemType.OBJECT_ARRAY);
            }
            putArrayType(map, HeapItemType.BOOLEAN_ARRAY);
            putArrayType(map, HeapItemType.BYTE_ARRAY);
            putArrayType(map, HeapItemType.CHAR_ARRAY);
            putArrayType(map, HeapItemType.SHORT_ARRAY);
            putArrayType(map, HeapItemType.INT_ARRAY);
            putArrayType(map, HeapItemType.LONG_ARRAY);
            putArrayType(map, HeapItemType.FLOAT_ARRAY);
            putArrayType(map, HeapItemType.DOUBLE_ARRAY);
        }
        return map;
    }

    /**
     * The new class data is also put in the snapshot's class index under its class id, so later
     * lookups by id find it.
     */
    public void putArrayType(Map map, HeapItemType type) {
        HeapClassData br = new HeapClassData(type);
        map.put(type, br);
        snapshot.getClassIndex().put(br.getClassId(), br);
    }

    /**
     * Adds one extra root record for the class object of each class in view 0, then for each
     * main-view class not in view 0. The contains check keeps a class in both views from being
     * added twice, and a class with no ClassDump is skipped.
     */
    public void markStrongRoots() throws IOException {
        Set set = snapshot.getView(0).getMembers();
        Iterator iter = set.iterator();

        while (iter.hasNext()) {
            HeapClassData cid = (HeapClassData) iter.next();
            if (cid != null) {
                ClassDump cl = (ClassDump) snapshot.getClassEntries().get(cid);
                if (cl != null) {
                    snapshot.addExtra(HeapRecord.create(cl.getId()));
                }
            }
        }

        iter = snapshot.getMainView().getMembers().iterator();
        while (iter.hasNext()) {
            HeapClassData cid = (HeapClassData) iter.next();
            if (cid != null && !set.contains(cid)) {
                ClassDump cl = (ClassDump) snapshot.getClassEntries().get(cid);
                if (cl != null) {
                    snapshot.addExtra(HeapRecord.create(cl.getId()));
                }
            }
        }
    }

    /**
     * Reachability is recorded as cursor height 1. Height 0 means the object has not been reached
     * yet. Each visited object passes through UnreferencedMarker, which fills the returned set
     * with the objects the snapshot accepts. Afterwards every view-0 object still at height 0 goes
     * to the main view and, if a consumer is given, to it as well.
     */
    public ObjectSet collectReachable(LongSet consumer) throws IOException {
        ObjectSet roots = snapshot.getView(0);
        final ObjectSet result = ObjectSet.create(0, false, snapshot);

        final int total = snapshot.getHeapCount();
        final IdSet pending = new IdSet();

        for (HeapRecord hr : (List<HeapRecord>) snapshot.getExtras()) {
            if (ignoreStackReferences && hr.getType().isStackRoot()) {
                continue;
            }
            // An offset of -1 means the root has no target.
            int target = (int) hr.getOffset();
            if (target != -1) {
                Cursor2 ent = snapshot.getEntryAt(target);
                if (ent.getHeight() == 0) {
                    ent.setHeight(1);
                    pending.add(target);
                }
            }
        }

        // Becomes UnreferencedMarker's skip filter. It records class ids whose class object has
        // already been handled, so each class object is queued at most once per call.
        final LongSet reachable = LongSetFactory.createSetImpl(4);

        final UnreferencedMarker cv = new UnreferencedMarker(this, reachable, pending, total, result);

        // Loops while pending is non-empty, taking the last entry off as a stack; the marker pushes
        // each newly reached object.
        while (!pending.isEmpty()) {
            int hid = pending.removeAt(pending.size() - 1);

            snapshot.addItemsFor(hid, cv);
        }

        // objects of the first view that were never reached become unreferenced
        for (com.zendeno.core.util.collections2.LongIterator c = roots.getHeader(); c.hasNext(); ) {
            int hid = (int) c.next();

            if (snapshot.getEntryAt(hid).getHeight() == 0) {
                snapshot.getMainView().select(hid);
                if (consumer != null) {
                    consumer.add(hid);
                }
            }
        }

        roots.refresh();

        return result;
    }

    /**
     * Sums the shallow size of every object reachable from nodes, counting each once, because
     * visited dedups both the seeds and the targets. The one-element array lets SizeAccumulator
     * add into the result. Example: seeds 5, 5 and 7 push only 5 and 7.
     */
    public long computeShallowTotal(com.zendeno.core.util.collections2.LongIterator nodes) throws IOException {
        LongSet visited = LongSetFactory.createSetImpl(4);

        StoreBase pending = StoreFactory.createStore(4);
        while (nodes.hasNext()) {
            long n = nodes.next();
            if (visited.add(n)) {
                pending.add(n);
            }
        }

        final long result[] = new long[1];

        while (!pending.isEmpty()) {
            int n = (int) pending.removeAt(pending.size() - 1);
            snapshot.addItemsFor(n, new SizeAccumulator(this, result, visited, pending));
            // Lets a long walk stop between objects.
            snapshot.checkInterrupt();
        }

        return result[0];
    }

    /**
     * Passes each object reached from roots, without crossing a marked one, to rc. Roots that are
     * already marked are left out. Given a marked array from markReachable, this yields what is
     * retained only through roots.
     */
    private void walkMarked(com.zendeno.core.util.collections2.LongIterator roots,
                              boolean[] marked,
                              ReferenceConsumer rc)
            throws IOException {
        StoreBase pending = StoreFactory.createStore(4);

        while (roots.hasNext()) {
            int kid = (int) roots.next();
            if (kid != -1 && !marked[kid]) {
                marked[kid] = true;
                pending.add(kid);
            }
        }

        while (!pending.isEmpty()) {
            int hid = (int) pending.removeAt(pending.size() - 1);
            snapshot.addItemsFor(hid, new CollectingVisitor(this, rc, marked, pending));
            snapshot.checkInterrupt();
        }
    }

    /**
     * A single object returns the value stored on its cursor entry. Otherwise the code marks what
     * the extra roots reach without passing through nodes, then sums the shallow sizes of what
     * nodes reach beyond that.
     */
    public long computeRetainedSize(ObjectSet nodes) throws IOException {
        // The count covers instances and arrays only.
        if (nodes.getInstanceCount() + nodes.getArrayCount() == 1) {
            int own = (int) nodes.getHeader().next();
            return snapshot.getEntryAt(own).getValue();
        }

        boolean[] marked = markReachable(nodes.getIndex(),
                ProgressState.CALCULATING_RETAINED_SIZE,
                0, 100);

        snapshot.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZE, -1);

        SizeSummer ss = new SizeSummer();
        walkMarked(nodes.getHeader(), marked, ss);
        return ss.total;
    }

    /**
     * With one id and a dominator tree, the tree is expanded from that id. Otherwise the
     * mark-then-walk used for retained size fills the new view.
     */
    public ObjectSet selectReferrers(LongSet set) throws IOException {
        ObjectSet result = snapshot.addView(false);

        if (set.size() == 1 && snapshot.getDominatorTree() != null) {
            int id = (int) set.iterator().next();

            expandFrom(result, id);
        } else {
            // Progress during marking runs from 20 up to at most 20 + 80 = 100.
            boolean[] marked = markReachable(set, ProgressState.COLLECTING_DATA, 20, 80);
            snapshot.notifyProgressLong(ProgressState.COLLECTING_DATA, -1);
            walkMarked(set.iterator(), marked, new ReferenceCollector(this, result));
        }

        return result;
    }

    /**
     * Adds seed, then every object that readDominatorList lists for a popped entry, resolving each
     * object's class before adding it. Array entries are added but never expanded.
     */
    private void expandFrom(ObjectSet result, int seed) throws IOException {
        IdSet pending = new IdSet();

        ObjectRecord tt = snapshot.getHeapItem(seed);
        snapshot.resolveClass(tt);

        result.add(tt, seed);
        pending.add(seed);

        while (!pending.isEmpty()) {
            int e = pending.removeAt(pending.size() - 1);

            int[] dom = snapshot.getDominatorTree().readDominatorList(e);
            for (int domval : dom) {
                HeapObjectInfo hr = snapshot.getHeapItem(domval);
                snapshot.resolveClass(hr);

                result.add(hr, domval);

                if (!hr.getKind().isArrayType()) {
                    pending.add(domval);
                }
            }
        }
    }

    /**
     * Marks seed and everything reachable from it into the caller's array, with no filter and no
     * progress reports.
     */
    public void markFrom(boolean[] marked, int seed) throws IOException {
        StoreBase pending = StoreFactory.createStore(4);
        marked[seed] = true;
        pending.add(seed);

        traverse(null, pending, marked, null, 0, 0);
    }

    /**
     * Returns one flag per heap index, sized getSize() + 1, set for each object reachable from the
     * extra roots except those of type INSTANCES. Ids in idSet are never marked or entered, so the
     * result shows what stays alive without them. A null idSet marks everything reachable.
     */
    public boolean[] markReachable(LongSet idSet,
                                   ProgressState progress,
                                   long progressBase,
                                   long progressSpan) throws IOException {
        StoreBase pending = StoreFactory.createStore(4);
        boolean[] marked = new boolean[snapshot.getSize() + 1];

        for (HeapRecord hr : (List<HeapRecord>) snapshot.getExtras()) {
            if (hr.getType() != ReferenceKind.INSTANCES) {
                int target = (int) hr.getOffset();
                if (target != -1 && (idSet == null || !idSet.contains(target)) && !marked[target]) {
                    marked[target] = true;
                    pending.add(target);
                }
            }
        }

        traverse(idSet, pending, marked, progress, progressBase, progressSpan);

        return marked;
    }

    /**
     * MarkingVisitor's accept stores the popped object's record in source[0], and this loop reads
     * it after addItemsFor returns.
     */
    private void traverse(LongSet idSet, StoreBase pending, boolean[] marked,
                            ProgressState progress, long progressBase, long progressSpan) throws IOException {
        final HeapObjectInfo[] source = new HeapObjectInfo[1];
        ObjectVisitor ov = new MarkingVisitor(this, source, idSet, marked, pending);

        Set set = new HashSet();

        int total = snapshot.getHeapCount();

        long progressTicks = 0;
        while (!pending.isEmpty()) {
            int n = (int) pending.removeAt(pending.size() - 1);
            snapshot.addItemsFor(n, ov);

            // the class object of each visited instance's class is reachable too
            if (source[0] != null &&
                    source[0].getKind() != HeapItemType.CONCRETE_CLASS
                    && source[0].getClassInfo() != null &&
                    set.add(source[0].getClassInfo())) {
                // set holds the class infos already handled, so each class object is visited only
                // once. Calling visit with hierarchy false sends it through the same filter and
                // marked checks as a normal reference.
                ClassDump cl = (ClassDump) snapshot.getClassEntries().get(source[0].getClassInfo());
                if (cl != null) {
                    ov.visit((int) cl.getId(), -1, false);
                }
            }

            // Example: with base 20, span 80 and total 1000, the 500th pop reports 20 + 500 * 80 /
            // 1000 = 60.
            if (progress != null)
                snapshot.notifyProgressLong(progress, progressBase + (++progressTicks) * progressSpan / total);
        }
    }
}
