/*
 * Base output handler for port candidate data. The key gets a type attribute whose value comes
 * from the subclass's getTypeName, and values pass through readValue unchanged. Only PortCandidate
 * values are written, by the subclass's writeItem using the context's writer.
 */
package io.graphml.table;

import b.e.b.output.AbstractOutputHandler;
import b.e.b.output.KeyAttribute;
import b.e.b.output.WriteContext;
import b.e.b.output.WriteException;
import b.e.b.output.XmlWriter;
import app.layout3.PortCandidate;

import java.util.Collection;

public abstract class TypeSerializer extends AbstractOutputHandler {
    protected TypeSerializer() {
    }

    public Collection getProperties() {
        Collection collection = super.getProperties();
        // getTypeName is called each time the properties are built.
        collection.add(new KeyAttribute("yfiles.type", null, getTypeName()));
        return collection;
    }

    protected abstract String getTypeName();

    protected Object readValue(WriteContext context, Object obj) throws WriteException {
        return obj;
    }

    protected void writeValue(WriteContext context, Object obj) throws WriteException {
        // Other value types, null included, produce no output.
        if (obj instanceof PortCandidate) {
            writeItem((PortCandidate) obj, context.getWriter(), context);
        }
    }

    protected abstract void writeItem(PortCandidate portCandidate, XmlWriter writer, WriteContext context) throws WriteException;
}
