package graphml.io;

/**
 * A marker interface for the objects that are passed along with the nodes when edges are created.
 * @see lib.io.graphml.input.ElementCreator
 */
public interface ElementMarker {
}
