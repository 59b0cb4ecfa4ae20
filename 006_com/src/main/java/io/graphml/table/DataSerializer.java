package io.graphml.table;

import app.export.graphml.read.CreateException;
import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.export.graphml.write.WriteException;
import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.layout3.DiagramNode;

import org.w3c.dom.Node;

/**
 * Serializer interface for reading and writing the data of a diagram node
 * in a graphml file.
 */
public interface DataSerializer {

    /**
     * Answers the namespace of the serialized data elements.
     * @return The namespace used for data elements.
     */
    public String getNamespace();
    
    /**
     * Answers the element name of the data node.
     * @return The name of the data element.
     */
    public String getElementName();

    /**
     * Answers the key name used to write the data.
     * @return The key name to be written.
     */
    public String getKeyName();

    /**
     * Answers the Class to check if this DataSerializer is responsible for a
     * certain data type.
     * @return The class of the data node.
     */
    public Class getDataClass();

    /**
     * Reads the data and stores it into the supplied data provider.
     * @param target The target data provider.
     * @param root The base node.
     * @param helper The read helper.
     * @throws ReadException
     */
    public void read(DiagramNode target, Node root, ReadHelper helper) throws ReadException;

    /**
     * Writes the data to the supplied data provider to the given xml base node.
     * @param source The data provider.
     * @param writer The xml writer.
     * @param helper The corresponding write helper.
     * @throws WriteException
     */
    public void write(DiagramNode source, XmlWriter writer,
            WriteHelper helper) throws WriteException;

    /**
     * Allows a DataSerializer to add additional attributes to the
     * existing data element.
     * 
     * @param source The data provider.
     * @param root The current element node.
     * @param helper The instance.
     */
    public void writeAttributes(DiagramNode source, XmlWriter root, WriteHelper helper);

    /**
     * Allows a DataSerializer to decide if data should be written.
     * @param source The data provider.
     * @param helper The write helper instance.
     * @return <code>true</code> if data should be written.
     */
    public boolean shouldWrite(DiagramNode source, WriteHelper helper);

    /**
     * Allows implementors to handle elements on read.
     * 
     * @param root The current DOM Node.
     * @param helper The read helper.
     * @return <code>true</code> if this serializer reads the element.
     */
    public boolean canRead(Node root, ReadHelper helper);

    /**
     * Creates the instance object.
     * @param root The root node to be read.
     * @param helper The helper object.
     * @throws CreateException
     * @throws ReadException
     */
    public DiagramNode create(Node root, ReadHelper helper) 
    throws CreateException, ReadException;

}
