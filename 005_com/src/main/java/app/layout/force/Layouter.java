package app.layout.force;

/**
 * <p>Customizes or modifies the graph layout, used for optional (pre)-processors.</p>
 */
public interface Layouter {
    /**
     * Receives the context and graph of the current run. NodeGridFeature registers instances as
     * pre-, main and post-layouters.
     */
    void onLayout(LayoutContext context, LayoutGraph graph);
}
