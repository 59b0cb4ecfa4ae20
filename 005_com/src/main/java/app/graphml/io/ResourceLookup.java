package app.graphml.io;

import graphml.io.input.CreationContext;
import graphml.io.input.CreationRequest;
import graphml.io.input.GraphMLParseException;

import org.w3c.dom.Node;

/**
 * Extended interface for lookup scenarios that allow to access
 * the currently parsed resource.
 */
public interface ResourceLookup {

    /**
     * Reads the named resource as the given type for the creation request.
     */
    Object readValue(String resName, CreationRequest creation,
            Class type, CreationContext context)
            throws GraphMLParseException;


    /**
     * Records one node.
     * @param id is the id of the resource node.
     * @param node is the DOM node
     */
    void parseNode(String id, Node node);
}
