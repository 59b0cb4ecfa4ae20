package io.graphml.table;

import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.layout3.NodePort;
import graph.transform.Converter;
import graph.transform.DefaultConverters;

import org.w3c.dom.Node;

/**
 * Reader for the user data information a node port may hold.
 */
public class PortUserDataReader extends TypedElementHandler {

    public String getTypeName() {
        // Must match PortUserDataWriter's type name.
        return "portuserdata";
    }

    public void parseElement(NodePort element, Node node, ReadHelper helper) throws ReadException {
        Object data = UserDataSerializer.readUserData(node, helper, getDataType());
        // A null result leaves any existing user data on the port untouched.
        if (data != null) {
            element.setUserData(data);
        }
    }

    /**
     * Answers the Converter to be used for reading the user data. Default implementation
     * returns {@link DefaultConverters#getDefault()}.
     * @return The Converter used for reading the user data.
     */
    protected Converter getDataType() {
        // Override together with PortUserDataWriter.getDataType so reading and writing use
        // matching conversions.
        return DefaultConverters.getDefault();
    }
}
