/*
 * Converts a user data object to and from a UserData XML element holding the object's class name
 * and a string value made by a supplied Serializer. Writing serializes first and emits the element
 * only once that succeeds; reading loads the named class and deserializes the value into it. On
 * conversion failures both directions either throw or, when the context flag named by the key
 * constant is set, log the message and carry on.
 */
package com.welneria.obf.graphml.edgelabel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.welneria.obf.graphlib.util.Logger;
import com.welneria.obf.graphlib.util.Serializer;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;

class UserDataSerializer {

    /**
     * Context flag name; when EdgeLabelCodec.hasFlag reports it set for the context, conversion
     * errors are logged instead of thrown.
     */
    public static final String IGNORE_STRING_CONVERSION_ERRORS_KEY = "y.io.graphml.graph2d.UserDataSupport.IGNORE_STRING_CONVERSION_ERRORS";

    private UserDataSerializer() {
    }

    /**
     * Null user data writes nothing. On an IllegalArgumentException with the flag set, the method
     * returns before startElement, so no partial UserData element is written.
     */
    public static void writeUserData(final Object userData, final WriteContext ctx, final XmlWriter writer, final Serializer userdataToStringSerializer) throws WriteException {
        if (userData != null) {
            String sp = null;
            try {
                sp = userdataToStringSerializer.serialize(userData, userData.getClass());
            } catch (final IllegalArgumentException iae) {
                if (!EdgeLabelCodec.hasFlag(ctx, IGNORE_STRING_CONVERSION_ERRORS_KEY)) {
                    throw new WriteException("Error serializing userdata", iae);
                } else {
                    Logger.log("Could not write userdata: " + iae.getMessage());
                    return;
                }
            }
            writer.startElement("UserData", "http://www.yworks.com/xml/graphml").attribute("class", userData.getClass().getName()).attribute("value", sp).endElement();
        }
    }

    /**
     * Returns null when the flag is set and conversion or class loading fails. A class attribute
     * is needed: without it className stays null and Class.forName throws a NullPointerException,
     * which neither catch clause handles.
     */
    public static Object readUserData(final Node userDataElement, final ParseContext ctx, final Serializer stringToUserDataSerializer) throws ParseException2 {
        Object userData = null;
        final NamedNodeMap attr = userDataElement.getAttributes();

        String className = null;
        final Node classAttr = attr.getNamedItem("class");
        if (classAttr != null) {
            className = classAttr.getNodeValue();
        }
        String value = null;
        final Node valueAttr = attr.getNamedItem("value");
        if (valueAttr != null) {
            value = valueAttr.getNodeValue();
        }
        try {
            final Class cls = Class.forName(className);
            userData = stringToUserDataSerializer.deserialize(value, cls);
        } catch (final IllegalArgumentException iae) {
            final String msg = "Could not parse userdata " + value + ": " + iae.getMessage();
            if (!EdgeLabelCodec.hasFlag(ctx, IGNORE_STRING_CONVERSION_ERRORS_KEY)) {
                throw new ParseException2(msg, iae);
            } else {
                Logger.log(msg);
            }
        } catch (final ClassNotFoundException cnfe) {
            final String msg2 = "Could not parse userdata " + value + ": " + cnfe.getMessage();
            if (!EdgeLabelCodec.hasFlag(ctx, IGNORE_STRING_CONVERSION_ERRORS_KEY)) {
                throw new ParseException2(msg2, cnfe);
            } else {
                Logger.log(msg2);
            }
        }
        return userData;
    }
}
