/*
 * Reads and writes the two graphml elements for port labels. PortLabelModel holds a PortLocator's
 * offset and local-candidates flag. PortLabelModelParameter holds a label position and an optional
 * port id. On reading, the id is resolved through the read helper's ObjectResolver to a
 * PortCandidate, whose realizer supplies port data. On writing, the current node realizer and
 * PortIdProvider turn the parameter back into that id. Position bytes 0 to 4 map to compass names
 * plus center, and any other byte is stored as its number.
 */
package app.layout3;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import app.export.graphml.ReferencedObject;
import app.export.graphml.input.CreationProperties;
import app.export.graphml.input.ElementReader;
import app.export.graphml.input.ObjectResolver;
import app.export.graphml.input.ReadContext;
import app.export.graphml.input.ReadException;
import app.export.graphml.input.ReadHelper;
import app.export.graphml.output.ElementWriter;
import app.export.graphml.output.PortIdProvider;
import app.export.graphml.output.WriteContext;
import app.export.graphml.output.WriteException;
import app.export.graphml.output.WriteHelper;
import app.export.graphml.output.XmlWriter;
import app.linked.Node3;

public final class PortLabelModelSerializer implements ElementReader, ElementWriter
{

    private static final String PORT_LABEL_MODEL_NAME = "PortLabelModel";
    private static final String PORT_LABEL_MODEL_PARAMETER_NAME = "PortLabelModelParameter";

    public void read(ReadContext rc)
        throws ReadException
    {
        Node node = rc.getXmlNode();
        // Node type 1 is a DOM element node; elements in any other namespace are left unhandled
        // and get no result.
        if(node.getNodeType() == 1 && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI()))
        {
            String localName = node.getLocalName();
            if(PORT_LABEL_MODEL_NAME.equals(localName))
            {
                // Defaults used when an attribute is absent: offset 0.0 and local candidates
                // enabled.
                double offset = 0.0D;
                boolean localCandidatesEnabled = true;
                NamedNodeMap attributes = node.getAttributes();
                Node nodeOffset = attributes.getNamedItem("offset");
                if(nodeOffset != null)
                    offset = Double.parseDouble(nodeOffset.getNodeValue());
                Node nodePLCEnabled = attributes.getNamedItem("localCandidatesEnabled");
                if(nodePLCEnabled != null)
                    localCandidatesEnabled = Boolean.valueOf(nodePLCEnabled.getNodeValue());
                rc.setResult(new PortLocator(offset, localCandidatesEnabled));
                // Returns after building the model; when NodeRealizer.debugFlag is set, it falls
                // through to the parameter check instead, which cannot match the same local name.
                if(!NodeRealizer.debugFlag)
                    return;
            }
            if(PORT_LABEL_MODEL_PARAMETER_NAME.equals(localName))
            {
                Object realizerData = null;
                NamedNodeMap attributes = node.getAttributes();
                Node nodeId = attributes.getNamedItem("id");
                if(nodeId != null)
                {
                    ReadHelper readHelper = rc.getHelper();
                    // The node id from the creation properties and the id attribute together
                    // select the referenced object in the resolver.
                    CreationProperties props = (CreationProperties)readHelper.lookup(CreationProperties.class);
                    ObjectResolver cache = (ObjectResolver)readHelper.lookup(ObjectResolver.class);
                    ReferencedObject onode = cache.resolve(readHelper, (String)props.get("y.io.graphml.input.CreationPropertyKeys.NODE_ID"), nodeId.getNodeValue());
                    // If the id resolves to anything other than a PortCandidate, or the candidate
                    // has no realizer, realizerData stays null.
                    if(onode instanceof PortCandidate)
                    {
                        PortCandidate pc = (PortCandidate)onode;
                        NodeRealizer nr = pc.getRealizer();
                        if(nr != null)
                            realizerData = nr.getPortData(pc);
                    }
                }
                // Position defaults to 0, which is written as "north", when the attribute is
                // missing.
                byte position = 0;
                Node nodePosition = attributes.getNamedItem("position");
                if(nodePosition != null)
                    position = parsePosition(nodePosition.getNodeValue());
                rc.setResult(new PortLabelParameter(realizerData, position));
            }
        }
    }

    public void write(WriteContext wc)
        throws WriteException
    {
        Object object = wc.getItem();
        if(object instanceof PortLocator)
        {
            PortLocator portLocator = (PortLocator)object;
            XmlWriter writer = wc.getWriter();
            // Writes both attributes unconditionally; marking the context handled then signals
            // that this writer produced the element.
            writer.writeStartElement("PortLabelModel", "http://www.yworks.com/xml/graphml");
            writer.writeAttribute("offset", portLocator.getOffset());
            writer.writeAttribute("localCandidatesEnabled", portLocator.isLocalCandidatesEnabled());
            writer.writeEndElement();
            wc.setHandled(true);
            // Mirrors the reader: with NodeRealizer.debugFlag set, it goes on to the parameter
            // test instead of returning.
            if(!NodeRealizer.debugFlag)
                return;
        }
        if(PortLocator.isParameter(object))
        {
            PortLabelParameter parameter = PortLocator.toParameter(object);
            XmlWriter writer = wc.getWriter();
            writer.writeStartElement("PortLabelModelParameter", "http://www.yworks.com/xml/graphml");
            // The id attribute is optional; it is written only when a matching port is found, and
            // the reader then leaves realizerData null.
            writeRealizerId(parameter, writer, wc.getHelper());
            writer.writeAttribute("position", positionToString(parameter.position));
            writer.writeEndElement();
            wc.setHandled(true);
        }
    }

    /**
     * Looks up the realizer being serialized and the current item, which is cast to Node3, finds
     * the port that matches the parameter, and writes that port's id.
     */
    private void writeRealizerId(PortLabelParameter parameter, XmlWriter writer, WriteHelper helper)
    {
        Object realizer = helper.getProperty("y.io.graphml.output.SerializationProperties.CURRENT_NODE_REALIZER");
        if(realizer instanceof NodeRealizer)
        {
            NodeRealizer nr = (NodeRealizer)realizer;
            Node3 node = (Node3)helper.getCurrentItem();
            PortCandidate candidate = PortLocator.findPort(nr, parameter);
            // No id attribute is written when PortLocator.findPort finds no matching candidate.
            if(candidate != null)
            {
                PortIdProvider pcizer = (PortIdProvider)helper.lookup(PortIdProvider.class);
                writer.writeAttribute("id", pcizer.getPortId(candidate, node, helper));
            }
        }
    }

    /**
     * Names are matched in any letter case, so "North" gives 0 and "CENTER" gives 4.
     */
    private byte parsePosition(String position)
    {
        String lowerCase = position.toLowerCase();
        if("north".equals(lowerCase))
            return 0;
        if("south".equals(lowerCase))
            return 1;
        if("east".equals(lowerCase))
            return 2;
        if("west".equals(lowerCase))
            return 3;
        if("center".equals(lowerCase))
            return 4;
        // Any other text is parsed as a byte from the original string, so "7" gives 7, while "300"
        // or "abc" fall back to 0.
        try
        {
            return Byte.parseByte(position);
        }
        catch(NumberFormatException nfe)
        {
            return 0;
        }
    }

    /**
     * Inverse of parsePosition: byte 7 becomes "7", which reads back as 7.
     */
    private String positionToString(byte position)
    {
        switch(position)
        {
        case 0:
            return "north";

        case 1:
            return "south";

        case 2:
            return "east";

        case 3:
            return "west";

        case 4:
            return "center";
        }
        return Byte.toString(position);
    }
}
