/*
 * Holds the per-run state shared by the force stages and metrics: the layouter as graph state, the
 * data provider, the iteration counter, the energy and a random source. The start time is taken at
 * construction, so elapsed time counts from when the context was built.
 */
package layout.force;

import graph.transform.SeededRandom;

/**
 * Associated context for a layouter run.
 */
public class LayoutContext {
    private SeededRandom random;
    private long startTime;
    private ForceDirectedLayouter graphState;
    private LayoutDataProvider layoutGraph;
    private int iteration;
    private double energy;

    LayoutContext(ForceDirectedLayouter graphState, LayoutDataProvider layoutGraph) {
        this(graphState, layoutGraph, true);
    }

    /**
     * With reuseRandom, the generator gets the fixed seed 1337, so every context built this way
     * starts from the same seed. Otherwise it is created without an explicit seed.
     */
    LayoutContext(ForceDirectedLayouter graphState, LayoutDataProvider layoutGraph, boolean reuseRandom) {
        this.graphState = graphState;
        this.layoutGraph = layoutGraph;
        startTime = System.currentTimeMillis();
        if (reuseRandom) {
            random = new SeededRandom(1337L);
        } else {
            random = new SeededRandom();
        }
    }

    LayoutDataProvider getLayoutGraph() {
        return layoutGraph;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getEnergy() {
        return energy;
    }

    void setEnergy(double energy) {
        this.energy = energy;
    }

    /**
     * Returns the same object as getRawState, typed as LayoutData for public callers.
     */
    public LayoutData getGraphState() {
        return graphState;
    }

    void setGraphState(ForceDirectedLayouter graphState) {
        this.graphState = graphState;
    }

    public int getIteration() {
        return iteration;
    }

    void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public SeededRandom getRandom() {
        return random;
    }

    /**
     * Wall-clock milliseconds since construction. For example, CoolingSchedule's default maxTime
     * of 30000 ends a run once more than 30 seconds have passed.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    ForceDirectedLayouter getRawState() {
        return graphState;
    }

    public double getLayoutWidth() {
        return layoutGraph.getLayoutWidth();
    }

    public double getLayoutHeight() {
        return layoutGraph.getLayoutHeight();
    }
}
