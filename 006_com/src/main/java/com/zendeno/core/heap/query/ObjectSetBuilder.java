/*
 * Builds reference summaries and derived object sets from a heap analysis session. Each query
 * walks the ids of a session view and expands each object or class into typed reference entries
 * through visitObjectEntry or visitClassEntry. It hands those entries to a RecordHandler subclass,
 * which fills either a descriptor-to-stats map or an ObjectSet. Incoming queries read referrers
 * with readIds and can then follow path steps with a ReferenceFinder, where each step's output
 * feeds the next, while progress is reported as a percentage split between phases.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.comm.c.request.CountedListResponse;
import com.zendeno.core.comm.c.request.FlaggedResponse;
import com.zendeno.core.comm.c.request.ReferenceAnalysisRequest;
import com.zendeno.core.comm.c.request.ReferenceResultType;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.IncomingReferencesResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.OutgoingReferencesResponse;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.CollectionMode;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.NamedReferenceClass;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectSetBuilder {
    /**
     * Package-visible so that the callbacks in this package can reach the session through the
     * builder.
     */
    HeapAnalysis session;
    private ReferenceFinder pathWalker;
    /**
     * Copied from analysis.isReady() at construction; InstanceFieldCollector keeps field indexes
     * only when this is true.
     */
    boolean dedupEnabled;
    /**
     * A single mutable entry reused for every reference emitted, so a handler has to copy anything
     * it keeps, as getOrCreateEntry does with its key.
     */
    ReferenceEntry reusableRef;

    public ObjectSetBuilder(HeapAnalysis analysis) {
        this.reusableRef = new ReferenceEntry();
        this.session = analysis;
        this.pathWalker = new ReferenceFinder(analysis);
        this.dedupEnabled = analysis.isReady();
    }

    /**
     * Returns the stats for a descriptor and creates them the first time the descriptor is seen.
     * The stored key is a fresh copy because callers reuse descriptor instances, and storing the
     * caller's instance would let later set calls change a key already in the map.
     */
    protected static ReferenceStats getOrCreateEntry(ReferenceDescriptor descriptor, Map entries) {
        ReferenceStats stats = (ReferenceStats)entries.get(descriptor);
        if (stats == null) {
            stats = new ReferenceStats(descriptor.getType(), descriptor.getId(), descriptor.getSecondaryId(), descriptor.getIndex());
            entries.put((new ReferenceDescriptor()).copyFrom(descriptor), stats);
        }

        return stats;
    }

    /**
     * Expands one heap record by kind. A class goes to visitClassEntry, each object referenced by
     * an instance is reported through InstanceFieldCollector, and an object array yields one
     * CLASS_ARRAY_CONTENT entry with a null target; other kinds emit nothing.
     */
    private void visitObjectEntry(RecordHandler handler, ObjectRecord record) throws IOException {
        // The value of getRetainedSize is used here as the index passed to addItemsFor.
        int objectIndex = (int)record.getRetainedSize();
        HeapItemDump item = this.session.createItem(record, false);
        switch (item.getKind()) {
            case CONCRETE_CLASS:
                this.visitClassEntry(handler, (ClassDump)item);
                break;
            case INSTANCE_OF_CLASS:
                HeapClassData classData = item.getClassInfo();
                this.session.addItemsFor(objectIndex, new InstanceFieldCollector(this, handler, classData, item));
                break;
            case OBJECT_ARRAY:
                handler.accept(this.reusableRef.set(ReferenceKind.CLASS_ARRAY_CONTENT, 0L, 0L, 0, item), (Long)null);
        }

    }

    /**
     * Clears the bit set of every stats value before the results are returned, and returns the
     * same map.
     */
    private Map finishEntries(Map entries) {
        Iterator iterator = entries.values().iterator();

        while(iterator.hasNext()) {
            ReferenceStats stats = (ReferenceStats)iterator.next();
            stats.clearBitSet();
        }

        return entries;
    }

    /**
     * Emits the references a class holds. With no static field list, every entry in references is
     * reported as a STATIC_FIELD at index 0 and nothing else is emitted. Otherwise the fields and
     * references lists are read in parallel by position, followed by constants, interfaces, the
     * class loader and the superclass.
     */
    private void visitClassEntry(RecordHandler handler, ClassDump classDump) throws IOException {
        HeapClassData classData = classDump.getClassInfo();
        ArrayList staticFields = classData.getStaticFields();
        ArrayList references = classDump.getReferences();
        int i;
        if (staticFields == null) {
            for(i = 0; i < references.size(); ++i) {
                handler.accept(this.reusableRef.set(ReferenceKind.STATIC_FIELD, classData.getClassId(), 0L, 0, classDump), (Long)references.get(i));
            }
        } else {
            HeapFieldDescriptor field;
            for(i = 0; i < staticFields.size(); ++i) {
                field = (HeapFieldDescriptor)staticFields.get(i);
                // Only object-typed fields report a reference, but i still advances past primitive
                // fields, so index i stays aligned with references.
                if (field.isObjectType()) {
                    handler.accept(this.reusableRef.set(ReferenceKind.STATIC_FIELD, classData.getClassId(), 0L, i, classDump), (Long)references.get(i));
                }
            }

            Iterator iterator = classDump.getConstantRefs().iterator();

            while(iterator.hasNext()) {
                ConstantReference constant = (ConstantReference)iterator.next();
                handler.accept(this.reusableRef.set(ReferenceKind.CONSTANT, classData.getClassId(), 0L, 0, classDump), constant.getId());
            }

            iterator = classDump.getInterfaceRefs().iterator();

            while(iterator.hasNext()) {
                DefaultNode node = (DefaultNode)iterator.next();
                handler.accept(this.reusableRef.set(ReferenceKind.INTERFACES, classData.getClassId(), 0L, 0, classDump), node.getId());
            }

            handler.accept(this.reusableRef.set(ReferenceKind.CLASS_LOADER, classData.getClassId(), 0L, 0, classDump), classDump.getClassLoaderRef().getId());
            if (classData.getSuperClass() != null) {
                // The superclass is reported only when the session holds a class dump for it.
                ClassDump superDump = (ClassDump)this.session.getClassEntries().get(classData.getSuperClass());
                if (superDump != null) {
                    handler.accept(this.reusableRef.set(ReferenceKind.SUPERCLASS, classData.getClassId(), 0L, 0, classDump), superDump.getId());
                }
            }
        }

    }

    /**
     * Builds outgoing references for a view by expanding every object id and every member class
     * and grouping the targets reached by descriptor.
     */
    public ProfilingData buildInstanceList(FlaggedResponse request) throws IOException {
        ObjectSet view = this.session.getView(request.getMessageId());
        HashMap entries = new HashMap();
        // Inclusive expansion happens only when the request flag is set and the session is ready.
        ResultCollector collector = new ResultCollector(this.session, entries, request.isFlagged() && this.session.isReady());
        Collection members = view.getMembers();
        // Progress counts both phases; for example, 3 objects and 1 class give a total of 4, so
        // the first object reports 25.
        int total = view.getSize() + members.size();
        long progress = 0L;
        LongIterator cursor = view.getHeader();

        while(cursor.hasNext()) {
            int id = (int)cursor.next();
            this.session.notifyProgressLong(ProgressState.COLLECTING_DATA, (++progress * 100L) / (long)total);
            this.visitObjectEntry(collector, this.session.getHeapItem(id));
        }

        Iterator iterator = members.iterator();

        while(iterator.hasNext()) {
            HeapClassData classData = (HeapClassData)iterator.next();
            // Null classes, classes without a name and java.lang.Class itself are skipped and do
            // not advance progress.
            if (classData != null && classData.getClassName() != null && !classData.getClassName().equals("java.lang.Class")) {
                ClassDump classDump = (ClassDump)this.session.getClassEntries().get(classData);
                if (classDump != null) {
                    this.session.notifyProgressLong(ProgressState.COLLECTING_DATA, (++progress * 100L) / (long)total);
                    this.visitClassEntry(collector, classDump);
                }
            }
        }

        return new OutgoingReferencesResponse(new ArrayList(this.finishEntries(entries).values()));
    }

    /**
     * Builds incoming references for a view. It expands the referrers of each object and groups
     * them by descriptor, and it matches marked objects against the session's extra records. Any
     * requested path steps then replace each group's ids with the ids reached by walking those
     * steps.
     */
    public ProfilingData buildTreeResult(CountedListResponse request) throws IOException {
        LongSet rootHolders = LongSetFactory.createSetImpl(4);
        Map entries = new HashMap();
        ObjectSet view = this.session.getView(request.getMessageId());
        // With isFlagged2 set, no path steps run and SetBucketCollector is used; otherwise
        // CountingBucketCollector lists when steps follow and counts when there are none.
        boolean setOnly = request.isFlagged2();
        List pathSteps = setOnly ? Collections.emptyList() : request.getItems();
        // The referrer phase and each path step get an equal share of 100. Two steps give 100 / 3
        // = 33, so the referrer phase reports up to 33 and the steps cover 33 to 99.
        int stepShare = 100 / (pathSteps.size() + 1);
        BucketCollector collector = setOnly ? new SetBucketCollector(this.session) : new CountingBucketCollector(this.session, !pathSteps.isEmpty());
        collector.withEntries(entries, request.isFlagged() && this.session.isReady());
        int size = view.getSize();
        long progress = 0L;
        LongIterator cursor = view.getHeader();

        while(cursor.hasNext()) {
            int id = (int)cursor.next();
            // This must run before the referrers of id are visited, because the collector filters
            // entries by it and CountingBucketCollector clears its seen set here.
            collector.setCurrentId(id);
            this.session.notifyProgressLong(ProgressState.COLLECTING_DATA, (++progress * (long)stepShare) / (long)size);
            LongIterator referrers = this.session.readIds(id, true, true);

            while(referrers.hasNext()) {
                int referrerId = (int)referrers.next();
                // -2 is a marker id, not a heap object
                if (referrerId == -2) {
                    rootHolders.add(id);
                } else {
                    this.visitObjectEntry(collector, this.session.getHeapItem(referrerId));
                }
            }
        }

        // One descriptor is reused for every extra record, which is why getOrCreateEntry copies
        // its key.
        ReferenceDescriptor descriptor = new ReferenceDescriptor();
        Iterator extras = this.session.getExtras().iterator();

        while(extras.hasNext()) {
            HeapRecord record = (HeapRecord)extras.next();
            int offset = (int)record.getOffset();
            // Only extra records whose offset was seen with the marker referrer are grouped, keyed
            // by the record's type; in set-only mode a null item is recorded.
            if (rootHolders.contains(offset)) {
                ObjectRecord item = setOnly ? null : this.session.getHeapItem(offset);
                getOrCreateEntry(descriptor.set(record.getType(), 0L, 0L, 0), entries).record(CollectionMode.SET, item);
            }
        }

        if (pathSteps.size() > 0) {
            // The last step filters against the view whose id is request.getCount().
            ObjectSet filterSet = this.session.getView(request.getCount());
            int stepRange = stepShare * pathSteps.size();
            // For example, with stepShare 33, two steps and 5 groups, stepRange is 66 and
            // stepTotal is 10, so the first call reports 33 + 66 / 10 = 39 and the tenth reports
            // 99.
            int stepTotal = entries.size() * pathSteps.size();
            long stepProgress = 0L;
            Iterator statsIterator = entries.values().iterator();

            while(statsIterator.hasNext()) {
                ReferenceStats stats = (ReferenceStats)statsIterator.next();

                for(int i = 0; i < pathSteps.size(); ++i) {
                    this.session.notifyProgressLong(ProgressState.COLLECTING_DATA, (long)stepShare + (++stepProgress * (long)stepRange) / (long)stepTotal);
                    NamedReferenceClass step = (NamedReferenceClass)pathSteps.get(i);
                    // each step starts from the ids collected by the previous one
                    LongCollection bits = stats.getBitSet();
                    // The reset comes before the walk so that the callback refills the same stats
                    // with only this step's results; with no bits, the group stays empty for later
                    // steps.
                    stats.reset();
                    if (bits != null) {
                        ReferenceConsumer callback;
                        // Only the final step filters through filterSet; earlier steps keep every
                        // id they reach.
                        if (i == pathSteps.size() - 1) {
                            callback = new FilteredSetCallback(this, filterSet, stats);
                        } else {
                            callback = new SetCallback(this, stats);
                        }

                        LongIterator bitCursor = bits.iterator();

                        while(bitCursor.hasNext()) {
                            this.pathWalker.findReferences((int)bitCursor.next(), step, callback);
                        }
                    }
                }
            }
        }

        this.finishEntries(entries);
        return new IncomingReferencesResponse(new ArrayList(entries.values()));
    }

    /**
     * INCOMING requests go to queryIncoming, and every other id type is handled as outgoing.
     */
    public ObjectSet queryObjects(ReferenceAnalysisRequest request) throws IOException {
        return request.getIdType() == ReferenceType.INCOMING ? this.queryIncoming(request) : this.queryOutgoing(request);
    }

    /**
     * Returns the view objects matched by incoming references, optionally followed through path
     * steps. For UNREFERENCED it instead returns the candidate objects left after removing the
     * matched ones.
     */
    private ObjectSet queryIncoming(ReferenceAnalysisRequest request) throws IOException {
        // HOLDERS results ignore the request's roots, so no path steps run for them.
        List pathSteps = request.getResultType() == ReferenceResultType.HOLDERS ? Collections.emptyList() : request.getRoots();
        ObjectSet candidates = this.session.getView(request.getDepth());
        boolean unreferenced = request.getResultType() == ReferenceResultType.UNREFERENCED;
        // UNREFERENCED keeps 90 for these phases and leaves the last 10 to subtractSet; with one
        // step this gives 90 / 2 = 45.
        int stepShare = (unreferenced ? 90 : 100) / (pathSteps.size() + 1);
        ObjectSet result = this.queryReferences(request, stepShare);
        if (pathSteps.size() > 0) {
            // The matched ids are read as a flat collection to seed the first step, and replaceSet
            // supplies the set that receives the final step's ids.
            result.flattenIndex();
            LongCollection current = result.getStorage();
            ObjectSet target = this.session.replaceSet(result, true);
            result = target;
            // A one-slot array lets ChainedHolderCallback write into whichever set the current
            // step installs, and after each step current is read from that slot.
            LongSet[] next = new LongSet[1];

            for(int i = 0; i < pathSteps.size(); ++i) {
                this.session.notifyProgressLong(ProgressState.COLLECTING_DATA, (long)(stepShare + i * stepShare / pathSteps.size()));
                NamedReferenceClass step = (NamedReferenceClass)pathSteps.get(i);
                ReferenceConsumer callback;
                if (i == pathSteps.size() - 1) {
                    // The final step adds to target, which becomes the result, only the ids that
                    // candidates contains.
                    callback = new FilteredTargetCallback(this, candidates, target);
                } else {
                    next[0] = LongSetFactory.createSetImpl(4);
                    callback = new ChainedHolderCallback(this, next);
                }

                LongIterator cursor = current.iterator();

                while(cursor.hasNext()) {
                    this.pathWalker.findReferences((int)cursor.next(), step, callback);
                }

                current = next[0];
            }

            next[0] = null;
        }

        return unreferenced ? this.subtractSet(result, candidates) : result;
    }

    /**
     * Builds a set of the ids in all that excluded does not contain, using a result set from
     * replaceSet. Membership is checked after flattenIndex, and refresh runs only once the loop
     * ends. Progress runs from 90 to 100, so 4 ids report 92, 95, 97 and 100.
     */
    private ObjectSet subtractSet(ObjectSet excluded, ObjectSet all) throws IOException {
        excluded.flattenIndex();
        int size = all.getSize();
        long progress = 0L;
        ObjectSet result = this.session.replaceSet(excluded, false);
        LongIterator cursor = all.getHeader();

        while(cursor.hasNext()) {
            this.session.notifyProgressLong(ProgressState.CREATING_DATA_SET, 90L + ((++progress * 10L) / (long)size));
            int id = (int)cursor.next();
            if (!excluded.contains((long)id)) {
                result.add(this.session.getHeapItem(id), id);
            }
        }

        excluded.refresh();
        return result;
    }

    /**
     * Returns the objects reached from a view by expanding each object id and each member class's
     * own record. ReferrersCollector adds the targets of entries whose descriptor is among the
     * request's references.
     */
    private ObjectSet queryOutgoing(ReferenceAnalysisRequest request) throws IOException {
        ObjectSet view = this.session.getView(request.getMessageId());
        int size = view.getSize();
        long progress = 0L;
        // Unlike in buildInstanceList, every member advances progress, even one without a class
        // dump.
        int total = size + view.getMembers().size();
        ObjectSet result = this.session.addView(true);
        ReferrersCollector collector = new ReferrersCollector(this.session, result, request.getReferences());
        LongIterator cursor = view.getHeader();

        while(cursor.hasNext()) {
            this.session.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++progress * 100L) / (long)total);
            int id = (int)cursor.next();
            this.visitObjectEntry(collector, this.session.getHeapItem(id));
        }

        Iterator iterator = view.getMembers().iterator();

        while(iterator.hasNext()) {
            HeapClassData classData = (HeapClassData)iterator.next();
            this.session.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++progress * 100L) / (long)total);
            ClassDump classDump = (ClassDump)this.session.getClassEntries().get(classData);
            if (classDump != null) {
                this.visitObjectEntry(collector, this.session.getHeapItem((int)classDump.getId()));
            }
        }

        return result;
    }

    /**
     * Walks the referrers of each object in a view and fills a new set through HoldersCollector.
     * Outside HOLDERS, the types of weak descriptors go into kinds, and marked objects with no
     * match become rootIds to check against the extra records. Within HOLDERS, an INSTANCES
     * descriptor instead gathers class instances for buildDataSet.
     */
    private ObjectSet queryReferences(ReferenceAnalysisRequest request, int progressShare) throws IOException {
        ObjectSet view = this.session.getView(request.getMessageId());
        Set kinds = null;
        IntSet rootIds = null;
        List classItems = null;
        Iterator iterator = request.getReferences().iterator();

        while(iterator.hasNext()) {
            ReferenceDescriptor descriptor = (ReferenceDescriptor)iterator.next();
            if (descriptor.isWeak()) {
                if (request.getResultType() != ReferenceResultType.HOLDERS) {
                    if (kinds == null) {
                        // kinds and rootIds are created together, so later code checks only
                        // rootIds for null before it uses kinds.
                        rootIds = new IntHashSet();
                        kinds = new HashSet();
                    }

                    kinds.add(descriptor.getType());
                } else if (descriptor.getType() == ReferenceKind.INSTANCES) {
                    classItems = new ArrayList();
                    // The share is halved and later passed to buildDataSet, and the loop stops at
                    // the first such descriptor.
                    progressShare /= 2;
                    break;
                }
            }
        }

        ObjectSet result = this.session.addView(request.getResultType() != ReferenceResultType.REFERENCED);
        HoldersCollector collector = new HoldersCollector(this.session, request.getResultType() == ReferenceResultType.HOLDERS, result, request.getReferences());
        int size = view.getSize();
        long progress = 0L;
        LongIterator cursor = view.getHeader();

        while(cursor.hasNext()) {
            this.session.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++progress * (long)progressShare) / (long)size);
            int id = (int)cursor.next();
            // Resets the found flag, so isFound below refers only to this object's referrers.
            collector.setCurrentId(id);
            boolean hasMarker = false;
            LongIterator referrers = this.session.readIds(id, true, true);

            while(referrers.hasNext()) {
                int referrerId = (int)referrers.next();
                // A referrer equal to -2 is not visited; it only sets hasMarker for the checks
                // below.
                if (referrerId != -2) {
                    this.visitObjectEntry(collector, this.session.getHeapItem(referrerId));
                } else {
                    hasMarker = true;
                }
            }

            if (hasMarker) {
                if (classItems != null) {
                    ObjectRecord record = this.session.getHeapItem(id);
                    // A marked class object contributes its class id as an INSTANCE_OF_CLASS
                    // summary.
                    if (record.getKind() == HeapItemType.CONCRETE_CLASS && record.getClassInfo() != null) {
                        classItems.add(new HeapItemSummary(HeapItemType.INSTANCE_OF_CLASS, record.getClassInfo().getClassId()));
                    }
                } else if (rootIds != null && !collector.isFound()) {
                    rootIds.add(id);
                }
            }
        }

        if (rootIds != null) {
            Iterator extras = this.session.getExtras().iterator();

            while(extras.hasNext()) {
                HeapRecord record = (HeapRecord)extras.next();
                int offset = (int)record.getOffset();
                if (kinds.contains(record.getType()) && rootIds.contains(offset)) {
                    // Removing the offset adds each object at most once, even when several extra
                    // records share that offset.
                    rootIds.remove(offset);
                    result.add(this.session.getHeapItem(offset), offset);
                }
            }
        }

        if (classItems != null) {
            this.session.buildDataSet(result, classItems, 0, true, progressShare, progressShare);
        }

        return result;
    }
}
