package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphlib.io.graphml.input.ParseException1;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

import org.w3c.dom.Node;

/**
 * Reads and writes one kind of edge realizer as a graphml element, identified by type name,
 * namespace and element name. Readers are picked with canReadEdgeRealizer and writers with
 * canWriteEdgeRealizer.
 */
public interface EdgeRealizerSerializer  {
    /**
     * return the type name of this serializer.
     * @return the type name
     */
    String getTypeName();
    
    /**
     * return the xml namespace for the element that represents this realizer in the graphml document.
     * @return the xml namespace
     */
    String getNamespace();

    /**
     * return the element name for the element that represents the realizer.
     * @return the element name
     */
    String getElementName();
    
    /**
     * return the class that is written with this serializer.
     */
    Class getRealizerClass();
    
    /**
     * Reads an edge realizer from a graphml element.
     * @param realizer the realizer
     * @param element the realizer content
     * @param parseContext the parse context
     * @throws ParseException2
     */
    void readEdgeRealizer(AbstractEdge realizer, Node element, ParseContext parseContext) throws ParseException2;
    
    /**
     * Writes an edge realizer to the graphml document.
     * @param realizer the realizer
     * @param writer the writer
     * @param context the write context
     * @throws WriteException
     */
    void writeEdgeRealizer(AbstractEdge realizer, XmlWriter writer, WriteContext context) throws WriteException;
    
    /**
     * Writes the contents of the realizer.
     * @param realizer the realizer
     * @param writer the writer
     * @param context the write context
     */
    void writeEdgeRealizerContent(AbstractEdge realizer, XmlWriter writer, WriteContext context);
    
    /**
     * return true if this serializer can write the given realizer
     * @param realizer the realizer
     * @param context the write context
     * @return true if this serializer is capable of writing the realizer
     */
    boolean canWriteEdgeRealizer(AbstractEdge realizer, WriteContext context);
    
    /**
     * return true if this serializer can read an element
     * @param realizer the element
     * @param context the parse context
     * @return true, if this serializer can read an element such as the given one
     */
    boolean canReadEdgeRealizer(Node realizer, ParseContext context);
    
    /**
     * Parses an edge realizer.
     * @param element the element
     * @param context the parse context
     * @return the edge realizer
     * @throws ParseException1
     * @throws ParseException2
     */
    AbstractEdge parseEdgeRealizer(Node element, ParseContext context) throws ParseException1, ParseException2;

}
