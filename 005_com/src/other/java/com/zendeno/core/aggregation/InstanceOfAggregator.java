/*
 * Builds a tree of how objects are held. For each object of a result set, each referrer is walked
 * with InstanceOfVisitor, which records the field, array or class reference that points at the
 * object. Referrers are grouped into nodes keyed by that reference, with root referrers handled by
 * processRootEdge and later by collectFieldRefs. In incoming-rooted trees, a field reference that
 * the session's merge handler resolves to a collection kind is grouped under that kind instead,
 * with the collection's target as the instance. expandNode fills children lazily and then
 * recomputes reference paths with aggregateList, whose aggregateClasses collects references
 * through ReferenceFinder in the node's traversal order.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.e.heapquery.CollectionKindFactory;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.engine.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.CollectionKind;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.response.failure.NodeCollection;
import com.zendeno.core.response.failure.NodeList2;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.ids.sets.ResultSet;
import com.zendeno.core.util.storage.IntSet;
import com.zendeno.core.util.storage.ListSink;
import com.zendeno.core.util.storage.objects.ObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class InstanceOfAggregator extends AbstractAggregator
{
    public InstanceOfAggregator( HeapAnalysis session )
    {
        super( session );
    }

    /**
     * The fresh NodeListener makes the top-level nodes record reference paths, and the tree root's
     * children are returned.
     */
    public NodeCollection aggregateInstanceOf( int objectId, boolean refs ) throws IOException
    {
        ObjectStore store = ObjectStore.create( "jmi", true );
        ObjectPage resultSet = this.session.getResultSet( objectId );
        ReferenceTree root = new ReferenceTree( store, resultSet, ReferenceTree.Direction.INCOMING, false, refs );
        resultSet.setFilter( root );
        this.collectNodes( root, resultSet.getPages(), new NodeListener() );
        return new NodeCollection( root.getChildren() );
    }

    /**
     * A null child list means the node was never expanded. collectNodes sets the children, and
     * aggregateList then gives them reference paths, since no listener records them here.
     */
    public NodeList2 expandNode( MergedReference nodes ) throws IOException
    {
        if ( nodes.getChildren() == null )
            {
            this.collectNodes( nodes, nodes.getHolderPaths(), null );
            this.aggregateList( nodes.getChildren(), nodes );
            }

        return new NodeList2( nodes.getChildren() );
    }

    protected IntSet createSink()
    {
        return new ListSink( this.session.getHeapItemCount() );
    }

    @Override
    protected IdSet createCollector()
    {
        return this.createSink();
    }

    @Override
    protected void writeInstance( RefKey ref, long classId )
    {
        // Class nodes created for root edges use INSTANCE_OF_CLASS with the class id.
        ref.set( ReferenceType.INSTANCE_OF_CLASS, classId, 0, 0 );
    }

    /**
     * ref is not used: each id's references are collected in t's traversal order, and addIfAbsent
     * keeps the result free of duplicates.
     */
    protected void aggregateClasses( IdSet classes, MergedReference t, MergedReference ref, IntSet tmp )
        throws IOException
    {
        ReferenceFinder mapper = new ReferenceFinder( this.session );
        TraversalOrder order = t.getTraversalOrder( this.session );
        ReferenceFinder.Collector visitor = tmp::addIfAbsent;

        IntIterator items = classes.iterator();
        while ( items.hasNext() )
            {
            mapper.collectRefs( items.next(), order, visitor );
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
     * Progress climbs from 0 to estimateProgress(nodes), proportional to the ids processed.
     * visitor.nodes is the shared map into which every node of this expansion is collected.
     */
    private void collectNodes( MergedReference nodes, IdSet result, NodeListener ref ) throws IOException
    {
        int steps = AggregatorBase.estimateProgress( nodes );
        int totalProgress = result.size();
        long currProgress = 0;
        ResultSet analyzed = new ResultSet();
        InstanceOfVisitor visitor = new InstanceOfVisitor( ref, nodes, nodes.getRoot().isIncoming() );

        try
            {
            IntIterator entryIds = result.iterator();

            while ( entryIds.hasNext() )
                {
                this.session.reportProgress( ProgressState.COLLECTING_DATA,
                    ( ++currProgress ) * steps / ( long ) totalProgress );
                int entryId = entryIds.next();
                // Also starts a listener round, and tells the visitor which object its edges must
                // point to in order to count.
                visitor.setTargetField( entryId );
                IntIterator referrers = this.session.getReferrers( entryId, true );

                while ( referrers.hasNext() )
                    {
                    int referrerId = referrers.next();
                    // Root edges are consumed by processRootEdge, and self-references are skipped.
                    if ( this.processRootEdge( entryId, referrerId, nodes, ref, analyzed, visitor.nodes, visitor.writer )
                        && referrerId != entryId )
                        {
                        this.session.forEachReference( referrerId, visitor );
                        }
                    }
                }

            // Parked root objects become nodes in the same map; all nodes then move their
            // instances to holders and become the children, copied into a new list.
            this.collectFieldRefs( analyzed, nodes, ref != null, visitor.nodes, visitor.writer );
            Collection<MergedReference> list = visitor.nodes.values();
            list.forEach( MergedReference::moveInstancesToHolders );
            nodes.setChildren( new ArrayList<>( list ) );
            }
        finally
            {
            // Runs even on failure; nodes that became children are released as well.
            visitor.nodes.values().forEach( ( i ) -> i.release() );
            }
    }


    private class InstanceOfVisitor extends EdgeVisitor implements NodeFactory.NodeVisitor
    {
        /**
         * Reused for every reference. This works because findOrCreateNode only looks the key up
         * and stores the new node as its own key.
         */
        private final RefKey writer = new RefKey();
        private final CollectionKindFactory factory = InstanceOfAggregator.this.session.getMergeHandler();
        private final NodeListener listener;
        private final MergedReference root;
        private final boolean incoming;
        private int targetField;
        private long currentId;
        private int currentIndex;
        private final Map<Describable, MergedReference> nodes = new HashMap<>();
        private ArrayList<FieldDescriptor> fieldValues;

        public InstanceOfVisitor( NodeListener collector, MergedReference root, boolean originalId )
        {
            this.listener = collector;
            this.root = root;
            this.incoming = originalId;
        }

        @Override
        public boolean visitEntry( HeapEntry item ) throws IOException
        {
            // The referrer's index is what flushNode records as the node's instance.
            this.currentIndex = item.getIndex();
            ClassInfo info = item.getObject();
            if ( info != null )
                {
                this.currentId = info.getClassId();
                }

            switch ( item.getType() )
                {
                case INSTANCE:
                    {
                    // An instance with class info loads its fields and returns true so its edges
                    // are examined. Without info, one INSTANCE_FIELD node at position 0 is
                    // recorded instead.
                    if ( info != null )
                        {
                        this.fieldValues = info.getAllFields();
                        return true;
                        }
                    else
                        {
                        this.writer.set( ReferenceType.INSTANCE_FIELD, this.currentId, 0, 0 );
                        this.flushNode();
                        return false;
                        }
                    }
                // Arrays get one node per array class, whatever slot holds the object.
                case OBJECT_ARRAY:
                    this.writer.set( ReferenceType.OBJECT_ARRAY_CONTENT, this.currentId, 0, 0 );
                    this.flushNode();
                    return false;
                case CLASS:
                    {
                    // Class objects enumerate their static, constant, interface, loader and
                    // superclass references; accept below keeps only those that point at the
                    // current object.
                    ClassObject classObject = ( ClassObject ) InstanceOfAggregator.this.session.getClassItems().get( info );
                    if ( classObject != null )
                        {
                        NodeFactory.writeClassRefs( InstanceOfAggregator.this.session, this.writer, classObject,
                            this );
                        }

                    return false;
                    }
                default:
                    return false;
                }
        }

        @Override
        public boolean visitEdge( int  referrerId, int node , boolean isJavaFrame ) throws IOException
        {
            // Only edges to the current object count; node is the field position within the
            // referrer.
            if ( referrerId == this.targetField )
                {
                if ( this.incoming )
                    {
                    // The incoming-tree key includes the field position so the merge handler can
                    // tell whether this field belongs to a collection kind.
                    this.writer.set( ReferenceType.INSTANCE_FIELD, this.currentId, 0, node );
                    CollectionKind target = this.factory.lookup( this.writer, this.currentIndex, true );
                    if ( target != null )
                        {
                        // On a match, the node is keyed by the collection kind's renderer, and the
                        // collection target's object id is recorded in place of the referrer.
                        this.writer.set( target.getRenderer(), 0, 0, 0 );

                        InstanceOfAggregator.this
                            .getOrCreateNode( this.nodes, this.root, this.writer, this.listener, this.targetField )
                            .hasInstance( ( int ) target.getTarget().getObjectId() );
                        return true;
                        }
                    }

                // Otherwise the key names the field's declaring class and index, falling back to
                // currentId and the raw position.
                NodeFactory.writeFieldValue( this.writer, this.currentId, this.fieldValues, node );
                this.flushNode();
                }

            return true;
        }

        private void flushNode()
        {
            // Adds the referrer's index under the node for the key currently in writer, creating
            // the node if needed.
            InstanceOfAggregator.this
                .getOrCreateNode( this.nodes, this.root, this.writer, this.listener, this.targetField )
                .hasInstance( this.currentIndex );
        }

        public void setTargetField( int targetField )
        {
            this.targetField = targetField;
            if ( this.listener != null )
                {
                this.listener.begin();
                }

        }

        @Override
        public void accept( Describable refKey, ObjectInfo objectInfo, int targetObjectId ) throws IOException
        {
            // writeClassRefs has already filled the key, so only references to the current object
            // are turned into nodes.
            if ( targetObjectId == this.targetField )
                {
                this.flushNode();
                }
        }
    }
}
