/*
 * Supplies a base codec with three port-specific pieces: the "portuserdata" key, the writing of a
 * NodePort's user object through UserDataSerializer, and the serializer used for it.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.graph.serialization.Serializer;
import com.welneria.obf.graph.serialization.SerializerFactory;
import com.welneria.obf.diagram.NodePort;

public class PortUserDataCodec extends UserDataCodecBase {

	protected String getKey() {
		return "portuserdata";
	}

	protected void writeData(NodePort aPort,
			XmlWriter aWriter, WriteContext aContext) throws WriteException {
		// The serializer is fetched through getSerializer(), so a subclass that overrides that
		// method changes how the user object is written here.
		UserDataSerializer.write(aPort.getUserObject(), aContext, aWriter, getSerializer());
	}

	protected Serializer getSerializer() {
		return SerializerFactory.getDefault();
	}

}
