/*
 * Finishes an incoming expansion: every collected node, and the optional recursive node, moves its
 * instances to holders. The collected nodes are then attached under the root, either directly or
 * beneath the recursive node when its id differs from the root's, and the same list is handed to
 * the callback. Merging is controlled by a system property that defaults to true.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.response.failure.Describable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Attaches the nodes collected for incoming references to their parent. If a recursive
 * class node was created, it is placed between the parent and the collected nodes.
 */
public class TransitiveMerger
{
    public static final boolean mergeTransitiveIncoming = Boolean.parseBoolean( System.getProperty(
        "zendeno.mergedTransitiveIncoming", "true" ) );


    public static long getAggregatedSize( MergedReference ref )
    {
        // Zero means no recursive grouping, either because merging is off or because the node is
        // not an aggregated instance node.
        return mergeTransitiveIncoming && ref.getRenderer() == ReferenceType.AGGREGATED_INSTANCE ? ref.getEstimatedSize() : 0;
    }


    public static void mergeIncoming( Map<Describable, MergedReference> descriptables, MergedReference root, MergedReference ref,
        MergeCallback callback ) throws IOException
    {
        descriptables.values().forEach( MergedReference::moveInstancesToHolders );
        if ( ref != null )
            {
            ref.moveInstancesToHolders();
            ref.copyReferencePaths( root );
            }

        List<MergedReference> children = new ArrayList<>( descriptables.values() );
        if ( ref != null )
            {
            // IncomingAggregator.aggregateClasses checks this flag to decide whether to run its
            // transitive expansion.
            root.setComplete( true );
            }

        // A recursive node with the root's own id adds no level, so the children attach directly.
        if ( ref != null && ref.getId() != root.getId() )
            {
            root.setChildren( Collections.singletonList( ref ) );
            ref.setChildren( children );
            }
        else
            {
            root.setChildren( children );
            }

        if ( callback != null )
            {
            // The callback receives only the collected nodes, never the recursive node.
            callback.process( children );
            }
    }


    public interface MergeCallback
    {
        void process( List<MergedReference> refs ) throws IOException;
    }

}
