/*
 * Holds the state a layout run shares with its modifiers: the graph and boundary, a random source,
 * the current temperature and step, two solvers, and the construction time used for elapsed-time
 * readings. Package code sets the temperature, step and graph during a run. Public getters expose
 * them to force modifiers, and release drops the solvers at the end.
 */
package app.layout.force;

import app.util.RandomSource;
import app.util.Solver;
import app.util.SolverRegistry;

/** The context of the layout execution.  This is accessible to both the
 * layout algorithm and the modifiers making calculations.
 */
public class LayoutContext {
    private long startTime;

    // this is the current layout graph
    private LayoutGraph graph;
    private Boundary boundary;

    // random number generator, seeded with a fixed value when requested
    private RandomSource random;
    private double temperature;
    private int step;

    private Solver xSolver, ySolver;

    protected LayoutContext() {
    }

    LayoutContext(LayoutGraph graph, Boundary boundary) {
        // Both seeded and incremental default to true.
        this(graph, boundary, true, true);
    }

    LayoutContext(LayoutGraph graph, Boundary boundary, boolean seeded, boolean incremental) {
        this.graph = graph;
        this.boundary = boundary;
        this.startTime = System.currentTimeMillis();

        if (Settings.debug) {
            random = seeded ? new RandomSource() : new RandomSource();
        } else if (seeded) {
            // When seeding is requested outside debug mode, every run uses the same fixed seed.
            random = new RandomSource(1337);
        } else {
            random = new RandomSource();
        }

        xSolver = SolverRegistry.DEFAULT.create();
        // Incremental runs get a second solver from the shared registry; otherwise both axes use
        // the one default solver.
        ySolver = incremental ? SolverRegistry.shared().create() : xSolver;
    }

    Boundary getBoundary() {
        return boundary;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getTemperature() {
        return temperature;
    }

    void setTemperature(final double target) {
        this.temperature = target;
    }

    public LayoutView getView() {
        return graph;
    }

    void setGraph(final LayoutGraph graph) {
        this.graph = graph;
    }

    public int getStep() {
        return step;
    }

    void setStep(final int step) {
        this.step = step;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    /**
     * Measured from construction, not from any later start call.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    LayoutGraph getGraph() {
        return graph;
    }

    public double getBoundaryHeight() {
        return boundary.getHeight();
    }

    public double getBoundaryWidth() {
        return boundary.getWidth();
    }

    Solver getXSolver() {
        return xSolver;
    }

    Solver getYSolver() {
        return ySolver;
    }

    void release() {
        xSolver = null;
        // Only ySolver is disposed; when the context was not incremental it is the same object as
        // xSolver, so that solver is disposed as well.
        ySolver.dispose();
        ySolver = null;
    }
}
