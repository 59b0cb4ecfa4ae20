/*
 * Handles node realizers the same way as the edge fallback: the single shared instance delegates
 * reading and writing to the superclass, logs the element name or realizer class, and on write
 * adds an XML comment naming the class. It agrees to write only when the write context carries the
 * ignore-unknown-realizers option. Parsing inside a graph view returns a duplicate of the view's
 * default node realizer instead of reading the element.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.base.Graph;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.graphlib.util.Logger;

import org.w3c.dom.Node;

public final class FallbackNodeRealizerSerializer extends CodecFlags {

    /**
     * Created once at class load; getInstance always returns this object, and the private
     * constructor blocks any other.
     */
    private static final FallbackNodeRealizerSerializer instance = new FallbackNodeRealizerSerializer();

    private FallbackNodeRealizerSerializer() {
	//prevent instance creation
    }

    public static FallbackNodeRealizerSerializer getInstance() {
	return instance;
    }

    public String getTypeName() {
        return "FallbackNodeRealizer";
    }

    public String getNamespace() {
	return "http://www.yworks.com/xml/graphml";
    }
    
    public Class getRealizerClass() {
	return null;
    }
    
    public void readNodeRealizer(NodeRealizer realizer, Node element, ParseContext parseContext) throws ParseException2 {
	Logger.info("Using FallbackNodeRealizerSerializer for unknown element " 
	    + element.getNamespaceURI() + ":" + element.getLocalName());
	
	super.readNodeRealizer(realizer, element, parseContext);
    }

    public void writeNodeRealizer(NodeRealizer realizer, XmlWriter writer, WriteContext context) throws WriteException {
	super.writeNodeRealizer(realizer, writer, context);

	writer.writeComment("FallbackNodeRealizerSerializer for unknown NodeRealizer " + realizer.getClass());
	
	Logger.info("Using FallbackNodeRealizerSerializer for unknown NodeRealizer " + realizer.getClass());
    }

    public boolean canWriteNodeRealizer(NodeRealizer realizer, WriteContext context) {
	// Returns false unless the option is set, so without it this serializer never claims a
	// realizer.
	return EdgeLabelCodec.isOptionSet(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
    }
    
    public NodeRealizer parseNodeRealizer(Node element, ParseContext context) throws ParseException2 {
	Graph g = context.getGraph();
	if(g instanceof GraphView) {
	    return ((GraphView) g).getDefaultNodeRealizer().duplicate();
	}
	return super.parseNodeRealizer(element, context);
    }

}
