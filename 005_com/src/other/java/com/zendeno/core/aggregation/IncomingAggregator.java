/*
 * Builds the incoming-reference tree: for each object of a result set, its referrers are grouped
 * by class. Class objects go under AGGREGATED_CLASS nodes and instances under AGGREGATED_INSTANCE
 * nodes, keyed by class id or original id, while root referrers go through processRootEdge. When
 * the node being expanded is an aggregated instance node and transitive merging is on, referrers
 * whose id matches that node's estimated size are not given their own child. Instead they are
 * followed through a queue and gathered under one AGGREGATED_CLASS_RECURSIVE node, which
 * TransitiveMerger places between the node and its children. expandNode later recomputes reference
 * paths through aggregateList, whose aggregateClasses walks outgoing references with
 * InstanceVisitor and, when the node is marked complete, ClassFieldVisitor.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.engine.index.HeapEntry;
import com.zendeno.core.engine.traversal.queue.PendingQueue;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.response.failure.NodeCollection;
import com.zendeno.core.response.failure.NodeList2;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.ids.sets.ResultSet;
import com.zendeno.core.util.ids.sets.VisitedSet;
import com.zendeno.core.util.storage.IntSet;
import com.zendeno.core.util.storage.ListSink;
import com.zendeno.core.util.storage.objects.ObjectStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class IncomingAggregator extends AbstractAggregator
{
    public IncomingAggregator( HeapAnalysis session )
    {
        super( session );
    }

    /**
     * Top-level entry point: the merge handler is reset first, and the fresh NodeListener makes
     * top-level nodes record reference paths. The children of the new tree root are returned.
     */
    public NodeCollection aggregateIncoming( int objectId, boolean refr ) throws IOException
    {
        this.session.getMergeHandler().reset();
        ObjectStore store = ObjectStore.create( "jmi", true );
        ObjectPage resultSet = this.session.getResultSet( objectId );
        ReferenceTree root = new ReferenceTree( store, resultSet, ReferenceTree.Direction.INCOMING, true, refr );
        resultSet.setFilter( root );
        this.aggregateNodes( root, resultSet.getPages(), new NodeListener(), null );
        return new NodeCollection( root.getChildren() );
    }

    /**
     * A null child list means the node was never expanded. After collecting, the merge callback
     * runs aggregateList on the new children so they get reference paths, since no listener
     * records them here.
     */
    public NodeList2 expandNode( MergedReference nodes ) throws IOException
    {
        if ( nodes.getChildren() == null )
            {
            this.aggregateNodes( nodes, nodes.getHolderPaths(), null, ( ref2 ) -> this.aggregateList( ref2, nodes ) );
            }

        return new NodeList2( nodes.getChildren() );
    }

    /**
     * Progress climbs from 0 to estimateProgress(t0). For example, with 4 ids and a value of 50,
     * the reports are 12, 25, 37 and 50.
     */
    private void aggregateNodes( MergedReference t0, IdSet result, NodeListener ref, TransitiveMerger.MergeCallback tmp )
        throws IOException
    {
        int steps = AggregatorBase.estimateProgress( t0 );
        int totalProgress = result.size();
        long currProgress = 0;
        Map<Describable, MergedReference> refs = new HashMap<>();
        MergedReference ref2 = null;

        try
            {
            RefKey refKey = new RefKey();
            // Non-zero only when transitive merging is on and t0 is an aggregated instance node;
            // in that case it is t0's estimated size, which collectIncoming compares against class
            // ids.
            long recursiveClassId = TransitiveMerger.getAggregatedSize( t0 );
            // The tree root decides whether referrers are matched by original id or by class id.
            boolean isOriginalId = t0.getRoot().isIncoming();
            // Collects the objects whose referrers are special roots, for collectFieldRefs below.
            ResultSet analyzed = new ResultSet();

            try ( PendingQueue queue = new PendingQueue() )
                {
                IntIterator entryIds = result.iterator();

                while ( entryIds.hasNext() )
                    {
                    this.session.reportProgress( ProgressState.COLLECTING_DATA,
                        ( ++currProgress ) * steps / ( long ) totalProgress );
                    // The returned value becomes the recursive node once a same-class referrer is
                    // found, and is reused for the remaining ids.
                    ref2 = this.collectIncoming( entryIds.next(), t0, ref, refs, ref2, queue, analyzed, isOriginalId,
                        recursiveClassId, refKey );

                    // The queue is drained before the next id is taken. The drain loop's return
                    // value is not kept because the queue only fills after ref2 has been set.
                    while ( !queue.isEmpty() )
                        {
                        this.collectIncoming( queue.poll(), t0, ref, refs, ref2, queue, analyzed, isOriginalId,
                            recursiveClassId, refKey );
                        }
                    }
                }

            // A listener is present only for the top-level call, so its presence doubles as the
            // merged-node flag.
            this.collectFieldRefs( analyzed, t0, ref != null, refs, refKey );
            // Attaches the collected nodes to t0, inserting ref2 between them when it exists, and
            // runs the expansion callback if one was given.
            TransitiveMerger.mergeIncoming( refs, t0, ref2, tmp );
            }
        finally
            {
            // Runs even if collection throws: the recursive node and every collected node are
            // released.
            if ( ref2 != null )
                {
                ref2.release();
                }

            refs.values().forEach( MergedReference::release );
            }
    }

    private MergedReference collectIncoming( int objectId, MergedReference t, NodeListener ref,
        Map<Describable, MergedReference> refs, MergedReference collectionKind, PendingQueue targetIds,
        VisitedSet analyzed, boolean alternate, long classId, RefKey refKey ) throws IOException
    {
        if ( ref != null )
            {
            // Each object starts a fresh listener round before its referrers are examined.
            ref.begin();
            }

        IntIterator referrers = this.session.getReferrers( objectId, true );

        while ( referrers.hasNext() )
            {
            int referrerId = referrers.next();
            // A false result means processRootEdge has already consumed the edge as a root.
            if ( this.processRootEdge( objectId, referrerId, t, ref, analyzed, refs, refKey ) )
                {
                // Self-references are skipped.
                if ( referrerId != objectId )
                    {
                    HeapEntry obj = this.session.readHeapItem( referrerId );
                    ClassInfo info = obj.getObject();
                    // Referrers without class info produce no node.
                    if ( info != null )
                        {
                        if ( obj.getType() == HeapObjectType.CLASS )
                            {
                            refKey.set( ReferenceType.AGGREGATED_CLASS, info.getClassId(), 0, 0 );
                            this.getOrCreateNode( refs, t, refKey, ref, objectId ).hasInstance( referrerId );
                            }
                        else
                            {
                            long id = alternate ? info.getOriginalId() : info.getClassId();
                            // Example: if t groups instances of class id 5, a referrer of class 5
                            // goes to the recursive node rather than a new AGGREGATED_INSTANCE
                            // child.
                            if ( classId != 0 && id == classId )
                                {
                                if ( collectionKind == null )
                                    {
                                    // The recursive node is created lazily, copying t's sizes and
                                    // depth and seeding its instances from t's holder set.
                                    collectionKind = new MergedReference( t, ReferenceType.AGGREGATED_CLASS_RECURSIVE,
                                        t.getEstimatedSize(), t.getRetainedSize(), t.getDepth() );
                                    collectionKind.initInstancesFrom( t.getHolderPaths() );
                                    }

                                // The referrer is queued only when hasInstance reports true, and
                                // its own referrers are then examined against the same node t.
                                if ( collectionKind.hasInstance( referrerId ) )
                                    {
                                    targetIds.add( referrerId );
                                    }
                                }
                            else
                                {
                                refKey.set( ReferenceType.AGGREGATED_INSTANCE, id, 0, 0 );
                                this.getOrCreateNode( refs, t, refKey, ref, objectId ).hasInstance( referrerId );
                                }
                            }
                        }
                    }
                }
            }

        return collectionKind;
    }

    protected IntSet createSink()
    {
        // The sink is sized from the session's heap item count.
        return new ListSink( this.session.getHeapItemCount() );
    }

    @Override
    protected void writeInstance( RefKey ref, long classId )
    {
        // Root class nodes created by processRootEdge use AGGREGATED_INSTANCE with the class id.
        ref.set( ReferenceType.AGGREGATED_INSTANCE, classId, 0, 0 );
    }

    @Override
    protected IdSet createCollector()
    {
        return this.createSink();
    }

    /**
     * For each id, walks its outgoing references with InstanceVisitor, which matches entries
     * against unitNode's estimated size and adds their reference targets to from. When
     * recursiveClass is marked complete, the result is then expanded transitively with
     * ClassFieldVisitor.
     */
    protected void aggregateClasses( IdSet result, MergedReference unitNode, MergedReference recursiveClass, IntSet from )
        throws IOException
    {
        // True when the upper node is a class node or the recursive root; InstanceVisitor then
        // also adds the matched class's object id once.
        boolean originalParent = recursiveClass.getRenderer() == ReferenceType.AGGREGATED_CLASS
            || recursiveClass.isRecursive();
        InstanceVisitor visitor = new InstanceVisitor( this.session, from, originalParent,
            unitNode.getRenderer() == ReferenceType.AGGREGATED_CLASS, unitNode.getEstimatedSize(),
            unitNode.getRoot().isIncoming() );

        IntIterator ids = result.iterator();
        while ( ids.hasNext() )
            {
            this.session.forEachReference( ids.next(), visitor );
            }

        if ( recursiveClass.isComplete() )
            {
            // The queue is seeded from the sink, so every id gathered so far is re-walked.
            try ( PendingQueue queue = new PendingQueue( from ) )
                {
                // Example: with a sink of {4}, if object 4 matches the target class and refers to
                // 6 and 4, then 6 is added and queued while 4 is skipped as already present.
                ClassFieldVisitor mapper = new ClassFieldVisitor( queue, from, recursiveClass.getEstimatedSize(),
                    recursiveClass.getRoot().isIncoming() );

                while ( !queue.isEmpty() )
                    {
                    this.session.forEachReference( queue.poll(), mapper );
                    }
                }
            }
    }

    @Override
    protected void aggregateClasses( IdSet classes, MergedReference t, MergedReference ref, IdSet tmp )
        throws IOException
    {
        // The cast holds because createCollector returns the IntSet from createSink.
        this.aggregateClasses( classes, t, ref, ( IntSet ) tmp );
    }


    /**
     * Maps entries one level up for aggregateClasses: matching entries have their reference
     * targets, or the references of their class, added to the sink.
     */
    private static class InstanceVisitor extends EdgeVisitor implements ReferenceFinder.Collector
    {
        private final ReferenceFinder mapper;
        private final HeapAnalysis session;
        /**
         * Not final: cleared after the first matching instance, so the class object id is added at
         * most once per visitor.
         */
        private boolean includeClassObject;
        private final boolean classLevel;
        private final long targetId;
        private final boolean useSecondId;
        private final IntSet sink;


        public InstanceVisitor( HeapAnalysis session, IntSet from, boolean originalParent, boolean classLevel,
            long targetId, boolean useSecondId )
        {
            this.sink = from;
            this.mapper = new ReferenceFinder( session );
            this.session = session;
            this.includeClassObject = originalParent;
            this.classLevel = classLevel;
            this.targetId = targetId;
            this.useSecondId = useSecondId;
        }

        @Override
        public boolean visitEntry( HeapEntry obj ) throws IOException
        {
            ClassInfo info = obj.getObject();
            if ( info != null )
                {
                if ( obj.getType() == HeapObjectType.CLASS )
                    {
                    // At class level, only the class whose id equals targetId has its class
                    // references collected, through the add callback below.
                    if ( this.classLevel && info.getClassId() == this.targetId )
                        {
                        ClassObject classObject = ( ClassObject ) this.session.getClassItems().get( info );
                        if ( classObject != null )
                            {
                            this.mapper.collectClassRefs( classObject, this );
                            }
                        }
                    }
                else if ( !this.classLevel
                    && ( this.useSecondId ? info.getOriginalId() : info.getClassId() ) == this.targetId )
                    {
                    if ( this.includeClassObject )
                        {
                        this.includeClassObject = false;
                        ClassObject classObject = ( ClassObject ) this.session.getClassItems().get( info );
                        if ( classObject != null )
                            {
                            this.sink.add( ( int ) classObject.getObjectId() );
                            }
                        }

                    return true;
                    }
                }

            return false;
        }

        @Override
        public boolean visitEdge( int val, int node, boolean isJavaFrame ) throws IOException
        {
            // Skips -1, the value used for a null target.
            if ( val != -1 )
                {
                this.sink.add( val );
                }

            return true;
        }

        /**
         * Receives class references from ReferenceFinder.collectClassRefs into the same sink.
         */
        @Override
        public void add( int val ) throws IOException
        {
            this.sink.add( val );
        }
    }


    /**
     * Expands the sink transitively: for each queued entry of the target class, new reference
     * targets are added and queued in turn.
     */
    private static class ClassFieldVisitor extends EdgeVisitor
    {
        private final IntSet sink;
        private final long targetId;
        private final boolean useSecondId;
        private final PendingQueue queue;


        public ClassFieldVisitor( PendingQueue queue, IntSet from, long targetId, boolean useSecondId )
        {
            this.queue = queue;
            this.sink = from;
            this.targetId = targetId;
            this.useSecondId = useSecondId;
        }

        @Override
        public boolean visitEntry( HeapEntry obj ) throws IOException
        {
            ClassInfo info = obj.getObject();
            // Class objects and entries without class info are never followed.
            if ( obj.getType() != HeapObjectType.CLASS && info != null )
                {
                long id = this.useSecondId ? info.getOriginalId() : info.getClassId();
                if ( id != this.targetId )
                    {
                    return false;
                    }
                else
                    {
                    return true;
                    }
                }
            else
                {
                return false;
                }
        }

        @Override
        public boolean visitEdge( int val, int node, boolean isJavaFrame ) throws IOException
        {
            // addIfAbsent stops duplicates and cycles from being queued again, so the drain loop
            // ends.
            if ( this.sink.addIfAbsent( val ) )
                {
                this.queue.add( val );
                }

            return true;
        }
    }
}
