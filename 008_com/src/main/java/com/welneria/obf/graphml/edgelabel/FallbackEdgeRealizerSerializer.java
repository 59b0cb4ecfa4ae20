/*
 * Serves as the single shared edge serializer for cases no specific one covers: reading and
 * writing delegate to the superclass and then log the element or realizer class, and writing also
 * leaves an XML comment naming that class. It offers to write only when the write context has the
 * ignore-unknown-realizers option set. Parsing inside a graph view returns a duplicate of the
 * view's default edge realizer instead of reading the element.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.base.Graph;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.graphlib.util.Logger;

import org.w3c.dom.Node;

public final class FallbackEdgeRealizerSerializer extends EdgeKeys {

    /**
     * Created eagerly as the sole instance; the private constructor keeps it unique.
     */
    private static final FallbackEdgeRealizerSerializer instance = new FallbackEdgeRealizerSerializer();

    private FallbackEdgeRealizerSerializer() {
	//prevent instance creation
    }

    public static FallbackEdgeRealizerSerializer getInstance() {
	return instance;
    }

    public String getTypeName() {
        return "FallbackEdgeRealizer";
    }
    
    public String getNamespace() {
        return "http://www.yworks.com/xml/graphml";
    }
    
    public Class getRealizerClass() {
	return null;
    }
    
    public void readEdgeRealizer(AbstractEdge realizer, Node element, ParseContext parseContext) throws ParseException2 {
	Logger.info("Using FallbackEdgeRealizerSerializer for unknown element " 
	    + element.getNamespaceURI() + ":" + element.getLocalName());
	
	super.readEdgeRealizer(realizer, element, parseContext);
    }

    public void writeEdgeRealizer(AbstractEdge realizer, XmlWriter writer, WriteContext context) throws WriteException {
	super.writeEdgeRealizer(realizer, writer, context);
	
	// The comment is written after the superclass call, so it follows whatever that call wrote.
	writer.writeComment("FallbackEdgeRealizerSerializer for unknown EdgeRealizer " + realizer.getClass());

	Logger.info("Using FallbackEdgeRealizerSerializer for unknown EdgeRealizer " + realizer.getClass());
    }

    public boolean canWriteEdgeRealizer(AbstractEdge realizer, WriteContext context) {
	return EdgeLabelCodec.isOptionSet(context, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
    }
    
    public AbstractEdge parseEdgeRealizer(Node element, ParseContext context) throws ParseException2 {
	Graph g = context.getGraph();
	// Only a graph view supplies a default realizer; any other graph gets the superclass result.
	if(g instanceof GraphView) {
	    return ((GraphView) g).getDefaultEdgeRealizer().duplicate();
	}
	return super.parseEdgeRealizer(element, context);
    }

}
