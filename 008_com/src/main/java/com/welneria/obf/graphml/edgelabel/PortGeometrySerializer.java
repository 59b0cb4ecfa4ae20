/*
 * Writes a port's geometry as a Geometry element in the graphml namespace, with the port's locator
 * model written inside it through the write context.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

public class PortGeometrySerializer extends UserDataCodecBase {

    protected String getTypeName() {
	return "portgeometry";
    }
    
    protected void writePortGeometry(final NodePort port, final XmlWriter writer, final WriteContext context) throws WriteException {
	writer.startElement("Geometry", "http://www.yworks.com/xml/graphml");
	context.writeValue(port.getLocatorModel());
	writer.endElement();
    }

}
