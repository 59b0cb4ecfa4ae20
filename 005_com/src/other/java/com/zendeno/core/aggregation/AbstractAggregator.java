/*
 * Shared logic for aggregators that group heap objects into MergedReference nodes keyed by a
 * reusable RefKey. processRootEdge screens each referrer edge. A root referrer either adds a class
 * node carrying the class's stats, or parks the object in a VisitedSet; a true result tells the
 * caller to treat the edge as ordinary. collectFieldRefs later turns the parked objects into nodes
 * built from the session's pending references. getOrCreateNode is the common way to fetch or
 * create a node and record its reference path, and subclasses pick the reference type for class
 * nodes in writeInstance.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.engine.index.HeapEntry;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.ids.sets.VisitedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

abstract class AbstractAggregator<T extends IdSet> extends AggregatorBase<T>
{
    protected AbstractAggregator( HeapAnalysis session )
    {
        super( session );
    }

    @Override
    protected boolean usesBatching()
    {
        // When true, AggregatorBase.aggregateList copies the parent's reference paths onto a
        // single child instead of recomputing them.
        return session.isRetainedEnabled();
    }

    /**
     * Fills the key with the subclass's reference type and the given class id; processRootEdge
     * calls it just before creating the class node.
     */
    protected abstract void writeInstance( RefKey writer, long id );

    protected void collectFieldRefs( VisitedSet visitor, MergedReference nodes, boolean isMergedNode,
        Map<Describable, MergedReference> mergeMap, RefKey writer ) throws IOException
    {
        // With no parked objects, the scan of pending references is skipped entirely.
        if ( !visitor.isEmpty() )
            {
            List<MergedReference> result = new ArrayList<>();
            // findOrCreateNode calls this consumer only when it creates a node, so result holds
            // just the nodes made by this call, not nodes already present in mergeMap.
            Consumer<MergedReference> childNodes = ( child ) ->
                {
                    releaseNode.accept( child );
                    result.add( child );
                };

            try
                {
                for ( TelemetryRecord item : session.getPendingReferences() )
                    {
                    int objectId = ( int ) item.getStart();
                    if ( visitor.contains( objectId ) )
                        {
                        // The key carries only the record's type, so all parked objects reached
                        // through records of the same type share one node. For example, two
                        // records of one type starting at objects 7 and 9 both land in a single
                        // node holding instances 7 and 9.
                        writer.set( item.getType(), 0, 0, 0 );
                        ( NodeFactory.findOrCreateNode( mergeMap, nodes, writer, childNodes ) )
                            .hasInstance( objectId );
                        }
                    }

                result.forEach( ( ref ) ->
                    {
                        // An empty, non-null child list makes the subclasses' expandNode treat the
                        // node as already expanded.
                        ref.setChildren( Collections.emptyList() );
                        ref.moveInstancesToHolders();
                        if ( isMergedNode )
                            {
                            ref.useHoldersAsReferences();
                            }
                    } );
                }
            finally
                {
                // Runs even when the scan throws, so every node created here is released.
                result.forEach( ( i ) -> i.release() );
                }
            }
    }

    /**
     * Callers pass the inspected object first and its referrer second. The result is false when
     * the referrer is either kind of root, so the caller skips the edge; true means an ordinary
     * edge.
     */
    protected boolean processRootEdge( int referrerId, int caller, MergedReference parent, NodeListener nodeCollector,
        VisitedSet refSet, Map<Describable, MergedReference> mergeMap, RefKey ref ) throws IOException
    {
        boolean flag = true;
        if ( HeapAnalysis.isOtherRoot( caller ) )
            {
            flag = false;
            // The entry read is that of the inspected object (first argument), not of the root
            // referrer.
            HeapEntry entry = session.readHeapItem( referrerId );
            // If the object is not a class with stats, no node is made, but the edge is still
            // consumed because flag is already false.
            if ( entry.getType() == HeapObjectType.CLASS && entry.getObject() != null
                && entry.getObject().getStats() != null )
                {
                writeInstance( ref, entry.getObject().getClassId() );
                ( this.getOrCreateNode( mergeMap, parent, ref, nodeCollector, referrerId ) )
                    .addInstances( entry.getObject().getStats() );
                }
            }

        // Checked independently of the case above; the parked object becomes a node later in
        // collectFieldRefs.
        if ( HeapAnalysis.isSpecialRoot( caller ) )
            {
            flag = false;
            refSet.add( referrerId );
            }

        return flag;
    }

    protected MergedReference getOrCreateNode( Map<Describable, MergedReference> mergeMap, MergedReference parent,
        Describable item, NodeListener nodeCollector, int referrerId )
    {
        MergedReference node = NodeFactory.findOrCreateNode( mergeMap, parent, item, releaseNode );
        // Without a listener, as during expandNode, no reference path is recorded; with one, the
        // path is added only when onNode accepts the node.
        if ( nodeCollector != null && nodeCollector.onNode( node ) )
            {
            node.addReferencePath( referrerId );
            }

        return node;
    }

}
