/*
 * Writes and reads one UserData element that holds a value's class name and its string form, using
 * a converter supplied by the caller. A conversion failure raises an exception, or, when the
 * ignore-conversion-errors option is set, logs a warning and drops the value.
 */
package io.graphml.table;

import b.e.b.input.ReadException;
import b.e.b.input.ReadHelper;
import b.e.b.output.SerializationException;
import b.e.b.output.WriteContext;
import b.e.b.output.XmlWriter;
import graph.transform.Console2;
import graph.transform.Converter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class UserDataSerializer {
    public static final String IGNORE_CONVERSION_ERRORS = "y.io.graphml.graph2d.UserDataSupport.IGNORE_STRING_CONVERSION_ERRORS";

    private UserDataSerializer() {
    }

    /**
     * A null value writes nothing. For example, an Integer 5 whose converter returns "5" becomes a
     * UserData element with class java.lang.Integer and value 5.
     */
    public static void writeUserData(Object obj, WriteContext context, XmlWriter writer, Converter converter) throws SerializationException {
        if (obj != null) {
            String str = null;
            try {
                str = converter.convertToString(obj, obj.getClass());
            } catch (IllegalArgumentException e) {
                // Under the ignore option the method returns before starting the element, so a
                // failed conversion leaves no partial UserData element.
                if (ElementUtil.isWriteOptionSet(context, IGNORE_CONVERSION_ERRORS)) {
                    Console2.warn((Object) new StringBuffer().append("Could not write userdata: ").append(e.getMessage()).toString());
                    return;
                }
                throw new SerializationException("Error serializing userdata", e);
            }
            writer.startElement("UserData", "http://www.yworks.com/xml/graphml").writeAttribute("class", obj.getClass().getName()).writeAttribute("value", str).endElement();
        }
    }

    /**
     * A missing value attribute passes null to the converter as is. The class is loaded with
     * Class.forName, so an unknown name takes the ClassNotFoundException branch.
     */
    public static Object readUserData(Node node, ReadHelper helper, Converter converter) throws ReadException {
        ReadException readException;
        NamedNodeMap attributes = node.getAttributes();
        Node namedItem = attributes.getNamedItem("class");
        String str = null;
        if (namedItem != null) {
            str = namedItem.getNodeValue();
        }
        Node namedItem2 = attributes.getNamedItem("value");
        String str2 = null;
        if (namedItem2 != null) {
            str2 = namedItem2.getNodeValue();
        }
        try {
            return converter.convertFromString(str2, Class.forName(str));
        } catch (IllegalArgumentException e) {
            String message = new StringBuffer().append("Could not parse userdata ").append(str2).append(": ").append(e.getMessage()).toString();
            // Under the ignore option both failure kinds return null, which callers receive
            // exactly as they would a converted null.
            if (ElementUtil.isReadOptionSet(helper, IGNORE_CONVERSION_ERRORS)) {
                Console2.warn((Object) message);
                return null;
            }
            readException = new ReadException(message, e);
            throw readException;
        } catch (ClassNotFoundException e2) {
            String message2 = new StringBuffer().append("Could not parse userdata ").append(str2).append(": ").append(e2.getMessage()).toString();
            if (ElementUtil.isReadOptionSet(helper, IGNORE_CONVERSION_ERRORS)) {
                Console2.warn((Object) message2);
                return null;
            }
            readException = new ReadException(message2, e2);
            throw readException;
        }
    }
}
