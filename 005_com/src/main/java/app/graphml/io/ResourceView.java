package app.graphml.io;

import graphml.io.output.ModelElement;

/**
 * Read-only view of a contained resource.
 */
public interface ResourceView {

    /**
     * @return name of qualified XML element name of the XML element to be used.
     */
    String getTypeName();

    /**
     * @return the namespace URI associated to the qualified type name.
     */
    String getNamespace();


    /**
     * Returns the actual model for this resource when it's
     * constructed from a GraphML file.
     *
     * @return  the model, which may be null.
     */
    ModelElement getModel();


    /**
     * Provides a view on the realizer that this resource represents
     */
    Object getRealizer();

}
