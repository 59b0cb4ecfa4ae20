package app.graphml.io;

import graphml.io.output.GraphMLWriteException;
import graphml.io.output.GraphMLWriter;
import graphml.io.output.ModelElement;
import graphml.io.output.WriteContext;

import java.util.Collection;

/**
 * Extended interface that allows to retrieve resources that shall
 * be written into a GraphML document.
 */
public interface ResourceSink {

    /**
     * Locates a resource view given the realizer of a resource.
     *
     * @param realizer the realizer of the underlying resource
     * @param parent the parent of the resource
     */
    ResourceView findRealizer(Object realizer, ModelElement parent);


    /**
     * Locates a resource view given the realizer of a resource
     * and the tag name of the result.
     */
    ResourceView findRealizerByName(Object realizer,
                                    ModelElement parent, String typeName);


    /**
     * @return true when this source is aware of this realizer
     */
    boolean containsRealizer(Object realizer);

    /**
     * Retrieves all resources.
     *
     * @return the collection of contained resources
     */
    Collection getRealizers();


    /**
     * Writes all realizers
     * @param context context in which the realizers are written
     * @param out the real output
     * @throws GraphMLWriteException if writing fails
     */
    void writeRealizers(WriteContext context, GraphMLWriter out)
            throws GraphMLWriteException;

}
