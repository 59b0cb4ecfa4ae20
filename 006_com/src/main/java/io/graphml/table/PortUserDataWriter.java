package io.graphml.table;

import app.export.graphml.write.WriteException;
import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.layout3.NodePort;
import graph.transform.Converter;
import graph.transform.DefaultConverters;

/**
 * Writer for the user data information a node port may have.
 */
public class PortUserDataWriter extends TypeSerializer {

    protected String getTypeName() {
        // Must match PortUserDataReader's type name.
        return "portuserdata";
    }

    protected void writeItem(NodePort object, XmlWriter writer, WriteHelper helper) throws WriteException {
        UserDataSerializer.writeUserData(object.getUserData(), helper, writer,  getDataType());
    }
    
    /**
     * Answers the Converter to be used for writing the user data. Default implementation
     * returns {@link DefaultConverters#getDefault()}.
     * @return The Converter used for writing the user data.
     */
    protected Converter getDataType() {
        // Must convert in a way the reader's converter can reverse.
        return DefaultConverters.getDefault();
    }

}
