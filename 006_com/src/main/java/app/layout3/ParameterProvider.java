package app.layout3;

/** 
 * Provides values for the nodes of a graph that can be used to 
 * achieve custom placement
 */
public abstract class ParameterProvider
{
    private ParameterProvider() {}

    abstract void initialize(Graph g);
    abstract double valueOf(NodeRealizer n);
    abstract ParameterProvider copy();

    /**
     * Subclasses must use this constructor because the no-argument one is private. The tag is
     * ignored.
     */
    ParameterProvider(LinkedAction tag)
    {
        this();
    }
}
