/*
 * Holds the iteration settings and a current strategy, a GroupFinder or a DepthOrderedProvider,
 * and keeps the strategy in step with them. Setters push each change into the strategy when it
 * understands it; settings it cannot take are stored and applied when setDelegating builds a new
 * GroupFinder. Each iterator call may wrap the strategy in a fresh WrappingIteratorSource.
 */
package app.layout3;

import java.util.Iterator;

/**
* Switches between a {@link GroupFinder} and a {@link DepthOrderedProvider}
* to create the iterators.
*
* @see DepthOrderedProvider
* @see GroupFinder
*/
final class SwitchableProvider implements ElementIteratorSource
{
    private final DepthFinder depthFinder;

    /**
     * A GroupFinder exactly when delegatesToSearch is false; the casts in the setters depend on
     * this, and only setDelegating changes both.
     */
    private ElementIteratorSource strategy;

    boolean delegatesToSearch;
    boolean includeSelf;
    boolean includeNeighbors;
    boolean switchable;
    boolean ordered;


    SwitchableProvider(DepthFinder depthFinder)
    {
        this.depthFinder = depthFinder;

        includeSelf = true;

        final GroupFinder gf = new GroupFinder();
        // ordered is still false here, so the GroupFinder starts with delegation off.
        gf.setDelegating(ordered);
        gf.setIncludeSelf(includeSelf);
        gf.setIncludeNeighbors(includeNeighbors);
        strategy = gf;
    }


    public Iterator forwardIterator(final Graph graph, final int filterMask)
    {
        // When switchable, a new wrapper around the strategy is created per call, carrying the
        // current includeNeighbors value.
        final ElementIteratorSource src = isSwitchable()? new WrappingIteratorSource(strategy, includesNeighbors()) : strategy;
        Iterator iter = src.forwardIterator(graph, filterMask);
        return iter;
    }


    public Iterator reverseIterator(final Graph graph, final int filterMask)
    {
        final ElementIteratorSource src = isSwitchable()? new WrappingIteratorSource(strategy, includesNeighbors()) : strategy;
        Iterator iter = src.reverseIterator(graph, filterMask);
        return iter;
    }


    /**
    * Returns whether a {@link DepthOrderedProvider} is used instead of a
    * {@link GroupFinder}.
    */
    boolean isDelegating()
    {
        return delegatesToSearch;
    }


    void setDelegating(final boolean flag)
    {
        // Acts only when the flag changes: a second setDelegating(true) keeps the existing
        // DepthOrderedProvider.
        if((flag && !isDelegating()) || (!flag && isDelegating())) {
            delegatesToSearch = flag;

            if(delegatesToSearch) {
                final DepthOrderedProvider dop = new DepthOrderedProvider(depthFinder);
                dop.ordered = ordered;
                strategy = dop;
            }
            else {
                // Rebuilt from the stored fields, so settings changed while delegating take effect
                // here; ordered becomes the GroupFinder's delegating flag.
                final GroupFinder gf = new GroupFinder();
                gf.setDelegating(ordered);
                gf.setIncludeSelf(includeSelf);
                gf.setIncludeNeighbors(includeNeighbors);
                strategy = gf;
            }
        }
    }


    /**
    * Returns the include-self setting that is passed on to the
    * {@link GroupFinder}.
    */
    boolean includesSelf()
    {
        return includeSelf;
    }


    void setIncludeSelf(final boolean flag)
    {
        includeSelf = flag;

        // While delegating, the value is only stored, since DepthOrderedProvider has no such
        // setting.
        if(!isDelegating()) {
            ((GroupFinder)strategy).setIncludeSelf(flag);
        }
    }


    /**
    * Returns the include-neighbors setting that is passed on to the
    * {@link GroupFinder}.
    */
    boolean includesNeighbors()
    {
        return includeNeighbors;
    }


    void setIncludeNeighbors(final boolean flag)
    {
        includeNeighbors = flag;

        if(!isDelegating()) {
            ((GroupFinder)strategy).setIncludeNeighbors(flag);
        }
    }


    /**
    * Returns the ordering setting that is passed on to the current strategy.
    */
    boolean isOrdered()
    {
        return ordered;
    }


    void setOrdered(final boolean flag)
    {
        ordered = flag;

        // ordered maps to GroupFinder's delegating flag or to DepthOrderedProvider's ordered
        // field.
        if(!isDelegating()) {
            ((GroupFinder)strategy).setDelegating(flag);
        }
        else {
            ((DepthOrderedProvider)strategy).ordered = flag;
        }
    }

    public boolean isSwitchable()
    {
        return switchable;
    }


    public void setSwitchable(final boolean flag)
    {
        switchable = flag;
    }
}
