package layout.radial;

import app.layout.DecodeContext;
import app.layout.LayoutStage;
import app.layout.Layouter;
import c.f.grouping.BoundsProvider;
import c.f.grouping.GroupBoundsLayouter;

/**
 * Runs the core layouter and then a group bounds stage that wraps a delegate layouter.
 */
public class DelegatingLayouter extends LayoutStage {

    private Layouter layouter;
    /**
     * The group bounds stage holds the delegate, and getDelegate and setDelegate forward to it.
     */
    private GroupBoundsLayouter groupBounds = new GroupBoundsLayouter();

    /**
     * Creates a wrapper around a default delegate.
     */
    public DelegatingLayouter() {
        // The default delegate is a new Flags instance.
        this( new Flags() );
    }

    /**
     * Creates a new wrapper for the given strategy.
     */
    public DelegatingLayouter( Layouter layout ) {
        setDelegate( layout );
    }

    /**
     * Checks whether the layout can run on the given graph.
     */
    @Override
    public boolean canLayout( DecodeContext context ) {
        // A context and a delegate are required, while a missing core layouter is allowed and
        // simply skipped.
        return context != null
                && (getCoreLayouter() == null || getCoreLayouter().canLayout( context ))
                && getDelegate() != null;
    }

    /**
     * Runs the core layouter and then the group bounds stage.
     */
    @Override
    public void doLayout( DecodeContext context ) {
        // The core layouter runs first so the group bounds stage sees its result.
        Layouter l = getCoreLayouter();
        if( l != null )
            l.doLayout( context );
        groupBounds.doLayout( context );
    }

    /**
     * Returns the bounds provider of the group bounds stage.
     */
    public BoundsProvider getBoundsProvider() {
        return groupBounds.getBoundsProvider();
    }

    /**
     * Defines the bounds provider of the group bounds stage.
     */
    public void setBoundsProvider( BoundsProvider value ) {
        groupBounds.setBoundsProvider( value );
    }

    /**
     * Returns the delegate layouter.
     */
    public Layouter getDelegate() {
        return groupBounds.getCoreLayouter();
    }

    /**
     * Defines the delegate layouter.
     */
    public void setDelegate( Layouter decoder ) {
        groupBounds.setCoreLayouter( decoder );
    }

}
