/*
 * Collects paths from a start object to garbage collection roots by walking referrer lists from
 * context.readIds. Pending nodes sit in a priority queue that yields the deepest first, and
 * idFilter keeps any referrer from being enqueued twice. A path is recorded when a node has the
 * root marker, or, with stopAtClasses, when a class refers to it. collectPath then turns the
 * node's parent chain into reference entries merged into one ReferencePath tree shared by all
 * results. The search stops when the queue empties or the request's limit is hit.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.c.request.PathsRequest;
import com.zendeno.core.comm.response.PathsResult;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.primitives.LongSetFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Collects paths from an object to garbage collection roots.
 */
public class PathEnumerator {
    public static PathsResult enumeratePaths(
            HeapAnalysis context, PathsRequest request) throws IOException {
        try{

            // Shared tree root. findOrAddChild merges every path into it, so common prefixes are
            // stored once.
            ReferencePath path= new ReferencePath(new ReferenceEntry());

            boolean truncated=false;
            boolean stopAtClasses = request.isStopAtClasses();
            boolean weakRef = request.isIncludeWeakRefs();
            PriorityQueue priorityQueue = new PriorityQueue();
            // Holds referrers already enqueued plus classes that ended a path, so each referrer id
            // is expanded at most once.
            LongSet idFilter = LongSetFactory.createSetImpl(4);
            final ClassLookup classMap = context.getByObjectIdIndex();
            // Nodes already reported as rooted, so a node with several root markers yields one
            // path.
            LongSet roots = LongSetFactory.createSetImpl(context.getVersion());
            priorityQueue.add(new IntPathNode(request.getStartId().intValue(), null));


            int  count = 0;

            // A limit of 0 means no limit. The inner breaks only leave the referrer loop, and this
            // condition then ends the search.
            while (!priorityQueue.isEmpty() && (request.getLimit() == 0 || count < request.getLimit())) {
                AbstractPathNode absNode = (AbstractPathNode) priorityQueue.remove();
                context.checkInterrupt();
                int nodeId = (int) absNode.getId();

                LongIterator cursor = context.readIds(nodeId, weakRef, false);

                while (cursor.hasNext()) {
                    int referrerId = (int) cursor.next();
                    // -2 marks a garbage collection root
                    if (referrerId == -2) {
                        if (roots.add(nodeId)) {
                            ReferencePath path2 = collectPath(path, absNode, context,
                                    request.isSortResult(), request.isIncludeWeakRefs());
                            if (path2 != null) {
                                List list = new ArrayList();
                                // The node's incoming entries are attached under the last node of
                                // the path, which collectPath returned.
                                context.collectIncoming(nodeId, list);
                                for(ReferenceEntry referenceEntry : (List<ReferenceEntry>)list) {
                                    path2.findOrAddChild(referenceEntry);
                                }
                                count++;

                                if (count == request.getLimit() && request.getLimit() > 0) {
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    // With stopAtClasses a class referrer ends the path. The class's references to
                    // the node are attached under it, and the class is not enqueued.
                    if (stopAtClasses && classMap.get(referrerId) != null) {
                        ReferencePath path1 = collectPath(path, absNode, context,
                                request.isSortResult(), request.isIncludeWeakRefs());
                        if (path1 != null) {
                            List list1 = new ArrayList();
                            context.collectReferences(list1, referrerId, nodeId);
                            for (ReferenceEntry referenceEntry : (List<ReferenceEntry>) list1) {
                                path1.findOrAddChild(referenceEntry);
                            }

                            idFilter.add(referrerId);
                            count++;


                            if (count == request.getLimit() && request.getLimit() > 0) {
                                break;
                            }
                        }
                        continue;
                    }

                    // The first parent to reach a referrer is the one kept in its path.
                    if (!idFilter.contains(referrerId)) {
                        idFilter.add(referrerId);
                        priorityQueue.add(new IntPathNode(referrerId, absNode));

                    }

                }
            }
            return new PathsResult(path, truncated);
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }
        // Reached only after an OutOfMemoryError, in which case no path tree is returned.
        return new PathsResult(true);

    }

    /**
     * Walks parent links into a list with absNode first and the start object last. For each
     * adjacent pair, it reads the first reference from the node nearer the root to the node it
     * points at. Returns null if a link has no reference, or if it goes through a weak referent
     * instance field while weak references are excluded. Otherwise the entries, optionally merged
     * by the sorter, are added as a descending chain under root, and the last node added is
     * returned.
     */
    private static ReferencePath collectPath(ReferencePath root, AbstractPathNode absNode, HeapAnalysis context,
                                             boolean sort, boolean includeWeak)throws IOException{
        ArrayList arrayList = new ArrayList();

        while(absNode!=null){

            arrayList.add(absNode);
            absNode = absNode.getParent();
        }
        List list1 = new ArrayList();

        AbstractPathNode abstractPathNode1  = (AbstractPathNode)arrayList.get(arrayList.size()-1);

        // Example: for the list [C, B, A] the references read are B to A, then C to B.
        for(int i = arrayList.size()-2;i>=0;i--){
            AbstractPathNode abstractPathNode2 = (AbstractPathNode)arrayList.get(i);
            List list = new ArrayList();
            context.collectReferences(list,(int)abstractPathNode2.getId(),
                    (int)abstractPathNode1.getId());

            if(list.size()==0){
                return null;
            }
            ReferenceEntry reference = (ReferenceEntry) list.get(0);
            // The class data is looked up by the reference's id, and the reference's index selects
            // the instance field to test.
            HeapClassData classData = (HeapClassData)context.getClassIndex().get(reference.getId().longValue());
            ArrayList fields = classData.getAllInstanceFields();
            if(fields!=null&&!includeWeak&&reference.getType()==ReferenceKind.INSTANCE_FIELD
                    && (((HeapFieldDescriptor)fields.get(reference.getIndex())).isWeakReferent(classData))){
                return null;
            }

            list1.add(reference);
            abstractPathNode1 = abstractPathNode2;
        }
        if(sort){
            list1 = context.getSorter().mergeLinkedListRefs(list1);
        }
        for(Object obj: list1){
            root = root.findOrAddChild((ReferenceEntry)obj);
        }

        return root;
    }




}
