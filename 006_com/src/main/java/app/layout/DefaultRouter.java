package app.layout;

import app.linked.Layoutable;

/** 
 * a simple implementation of <code>AbstractLayouter</code>.
 * <br> 
 * DefaultRouter manages the layout process for the given instance, and may hold
 * a 'default' layouter. See {@link #setLayouter}. 
 */
public class DefaultRouter extends AbstractLayouter
{
    /**
     * default constructor
     */
    public DefaultRouter()
    {
        super();
    }
    
    /**
     * constructor taking the 'default' Layouter instance to use within the layout process.
     * 
     * @param layouter the layouter instance
     */
    public DefaultRouter(Layouter layouter)
    {
        setLayouter(layouter);
    }
    
    /**
     * Routes the layout graph using the current data delegators and current layouter. Returns the
     * router modified data delegator.
     */
    public DataAccess resolveDefault(LayoutGraph graph)
    {
        // The graph acts as its own data delegate.
        return resolveWith(graph, graph);
    }
    
    /**
     * {@inheritDoc}
     */
    public DataAccess resolveWith(Layoutable graph, DataAccess delegate)
    {
        // Each call builds a new mapper, so no state is kept between calls.
        LayoutMapper mapper = new LayoutMapper(graph, delegate);
        
        applyTo(mapper);
        
        return mapper.createDataAccess();
    }
    
    /**
     * this implementation is same as doing:
     * 
     * <pre>
     * releaseWith(graph, graph);
     * </pre>
     */
    public void releaseDefault(LayoutGraph graph)
    {
        releaseWith(graph, graph);
    }
    
    /**
     * {@inheritDoc}
     */
    public void releaseWith(Layoutable graph, DataAccess delegate)
    {
        // With no layouter set, nothing is applied.
        if (getLayouter() != null)
        {
            LayoutMapper mapper = new LayoutMapper(graph, delegate);
            applyTo(mapper);
            mapper.applyLayout();
        }
    }
    
    public boolean isAccepted(LayoutGraph graph)
    {
        // With no layouter set, every graph is accepted. Otherwise the layouter decides.
        if (getLayouter() != null)
            return getLayouter().canLayout(graph);
        return true;
    }

}
