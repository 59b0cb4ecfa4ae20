package app.layout3;

/**
 * The edge realizer a graph uses as its edge factory when none is given.
 */
public class DefaultEdgeRealizer extends EdgeRealizer {
    public DefaultEdgeRealizer() {
    }

    public DefaultEdgeRealizer(EdgeRealizer other) {
        super(other);
    }

    public EdgeRealizer createCopy() {
        return new DefaultEdgeRealizer(this);
    }
}
