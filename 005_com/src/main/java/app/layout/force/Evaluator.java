package app.layout.force;

/** An interface used for evaluating the value of nodes. */
interface Evaluator {

    /**
     * Evaluate the body node within a layout context and return the
     * resulting value.
     */
    double evaluate(Body body, LayoutContext ctx);
}
