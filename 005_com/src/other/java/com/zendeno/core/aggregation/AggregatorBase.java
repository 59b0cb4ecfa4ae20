/*
 * Base for aggregators that expand MergedReference trees, with subclass hooks for creating
 * collectors, choosing batching and mapping ids one level up. aggregateList assigns reference
 * paths to freshly built children. It copies them from the parent or from an ancestor with id 1
 * when it can. Otherwise it walks each child's chain of parents up to the recursive node, letting
 * aggregateClasses turn the ids at each level into the ids at the next. It then keeps the final
 * ids that also appear in the parent's paths, and progress runs from the estimateProgress offset
 * to 100.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.storage.Buffer;
import com.zendeno.core.util.storage.Releaser;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public abstract class AggregatorBase<T extends IdSet>
{
    protected final HeapAnalysis session;

    public AggregatorBase( HeapAnalysis session )
    {
        this.session = session;
    }

    /**
     * aggregateList creates a fresh collector for each step of its upward walk and releases it
     * once the next step replaces it.
     */
    protected abstract T createCollector();

    protected abstract boolean usesBatching();

    /**
     * Given the ids at the level of node t, fills visitor with the ids at the level of ref, the
     * next node up the chain.
     */
    protected abstract void aggregateClasses( IdSet classes, MergedReference t, MergedReference ref,
        T visitor ) throws IOException;

    protected void aggregateList( List<MergedReference> list, MergedReference parent ) throws IOException
    {
        // Paths are recomputed only when the parent does not have exactly one path and batching
        // does not apply to a single child. For example, a parent with one path copies it
        // directly. A parent with three paths and batching on copies for a one-element list, but
        // recomputes for a three-element list.
        if ( parent.getReferencePaths().size() != 1 && ( !usesBatching() || list.size() != 1 ) )
            {
            // An ancestor with id 1, found before the recursive node, supplies the paths and
            // avoids the walk.
            MergedReference ref = AggregatorBase.findUnitNode( parent );
            if ( ref != null )
                {
                list.forEach( ( ref1 ) -> ref1.copyReferencePaths( ref ) );
                }
            else
                {
                // The collecting phase used the range up to offset, so this phase covers offset to
                // 100. For example, depth 2 gives offset 33 and slice 67; with three children,
                // steps is 6.
                int offset = AggregatorBase.estimateProgress( parent );
                int slice = 100 - offset;
                int steps = AggregatorBase.countDepth( parent );
                steps *= list.size();
                // Guards the division in the progress formula when countDepth returns 0.
                if ( steps == 0 )
                    {
                    steps = 1;
                    }

                long doneStep = 0;

                // The parent's paths are copied into a buffer for the membership test below;
                // try-with-resources closes it.
                try ( Buffer ids = new Buffer( parent.getReferencePaths().size() ) )
                    {
                    ids.addAll( parent.getReferencePaths() );

                    for ( MergedReference it : list )
                        {
                        IdSet values;
                        // The walk starts from the child's own holder set, which the node owns and
                        // which is therefore never released here.
                        values = it.getHolderPaths();

                        T tmp = null;

                        try
                            {
                            MergedReference lastNode = it;
                            // A GC-root child starts its walk from its parent.
                            if ( lastNode.getRenderer().isGcRoot() )
                                {
                                lastNode = lastNode.getParent();
                                }

                            while ( !lastNode.isRecursive() )
                                {
                                MergedReference transitiveChain = lastNode.getParent();
                                // A recursive class node is hopped over so the mapping goes
                                // straight to the node above it; countDepth hops the same way, so
                                // step counts match.
                                if ( transitiveChain.getRenderer() == ReferenceType.AGGREGATED_CLASS_RECURSIVE )
                                    {
                                    transitiveChain = transitiveChain.getParent();
                                    }

                                session.reportProgress( ProgressState.COLLECTING_DATA,
                                    offset + ( ++doneStep ) * slice / steps );
                                tmp = createCollector();
                                aggregateClasses( values, lastNode, transitiveChain, tmp );
                                // The previous level's set is released unless it is the node's own
                                // holder set; values then takes ownership of tmp.
                                releaseIfOwned( it, values );
                                values = tmp;
                                lastNode = transitiveChain;
                                }

                            it.initReferenceCache();

                            IntIterator idIterator = values.iterator();

                            while ( idIterator.hasNext() )
                                {
                                int id = idIterator.next();
                                // Only ids that are also among the parent's paths become this
                                // child's paths.
                                if ( ids.contains( id ) )
                                    {
                                    it.addReferencePath( id );
                                    }
                                }
                            }
                        finally
                            {
                            // Runs on success or failure. tmp is the newest collector; if values
                            // is a different set, for example when the walk never ran, it is
                            // released only if the node does not own it.
                            Releaser.release( tmp );
                            if ( values != tmp )
                                {
                                releaseIfOwned( it, values );
                                }
                            }
                        }
                    }
                }
            }
        else
            {
            list.forEach( ( ref ) ->
                {
                ref.copyReferencePaths( parent );
                } );
            }
    }

    private static void releaseIfOwned( MergedReference node, IdSet ref )
    {
        if ( ref != node.getHolderPaths() )
            {
            Releaser.release( ref );
            }
    }

    /**
     * Checks the given node itself and then its ancestors, stopping at the first recursive node;
     * returns null when no node with id 1 lies on that stretch.
     */
    private static MergedReference findUnitNode( MergedReference t0 )
    {
        MergedReference t = t0;

        while ( !t.isRecursive() )
            {
            if ( t.getId() == 1L )
                {
                return t;
                }

            t = t.getParent();
            }

        return null;
    }

    /**
     * Depth 0 gives 100 and depth 3 gives 25. Subclasses use this value both as the end of the
     * collecting phase and as the start offset in aggregateList.
     */
    protected static int estimateProgress( MergedReference value )
    {
        int div = countDepth( value ) + 1;
        return 100 / div;
    }

    /**
     * Returns 0 when the node is recursive, has exactly one reference path, or has an id-1
     * ancestor. Otherwise it counts hops to the recursive node plus one, skipping recursive class
     * nodes. For example, a node directly under the recursive node returns 2.
     */
    private static int countDepth( MergedReference t0 )
    {
        if ( t0.isRecursive() )
            {
            return 0;
            }
        else if ( t0.getReferencePaths().size() != 1 && AggregatorBase.findUnitNode( t0 ) == null )
            {
            int level = 1;

            MergedReference t;
            for ( t = t0; !t.isRecursive(); ++level )
                {
                MergedReference tmp = t.getParent();
                if ( tmp.getRenderer() == ReferenceType.AGGREGATED_CLASS_RECURSIVE )
                    {
                    tmp = tmp.getParent();
                    }

                t = tmp;
                }

            return level;
            }
        else
            {
            return 0;
            }
    }

    /**
     * Passed to findOrCreateNode as the creation callback, so every new node gets its reference
     * cache and instance storage initialised before use.
     */
    protected static final Consumer<MergedReference> releaseNode = ( node ) ->
        {
            node.initReferenceCache();
            node.initInstances();
        };
}
