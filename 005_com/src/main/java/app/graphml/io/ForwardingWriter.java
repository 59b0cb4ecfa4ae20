/*
 * Wraps a GraphMLWriter, passing every call straight to it and returning itself, so chained calls
 * stay on the wrapper. Two calls also report to recordAttribute after forwarding. startElement
 * passes null, the element name and the namespace, and writeNamedAttribute passes its three
 * arguments. Subclasses are told of no other call, so only elements opened by startElement and
 * attributes written by writeNamedAttribute are recorded.
 */
package app.graphml.io;

import graphml.io.output.GraphMLWriteException;
import graphml.io.output.GraphMLWriter;
import graphml.io.output.WriterState;
import graphml.io.output.XmlAttribute;

import org.w3c.dom.DocumentFragment;

//------------------------------------------------------------------------------
// ForwardingWriter
//------------------------------------------------------------------------------

/**
 * GraphMLWriter impl that keeps track of metadata of an element
 * while forwarding methods to the original writer.
 * Clients should define {@link #recordAttribute(String,String,String)} properly.
 */
abstract class ForwardingWriter implements GraphMLWriter {

    /**
     * The wrapped writer. Subclasses can write to it directly to add output without triggering
     * recordAttribute again.
     */
    final GraphMLWriter delegate;

    ForwardingWriter(GraphMLWriter out) {
        this.delegate = out;
    }

    public WriterState getState() {
        return delegate.getState();
    }

    public void flush() throws GraphMLWriteException {
        delegate.flush();
    }

    /**
     * Returns the wrapper rather than the delegate's result, so later chained calls are still
     * seen.
     */
    public GraphMLWriter endDocument() {
        delegate.endDocument();
        return this;
    }

    public void close() {
        delegate.close();
    }

    public GraphMLWriter writeNamedAttribute(String name, String value, String s2) {
        delegate.writeNamedAttribute(name, value, s2);
        recordAttribute(name, value, s2);
        return this;
    }

    /**
     * recordAttribute runs after the delegate has opened the element, so anything a subclass
     * writes to the delegate there ends up inside the new element. The arguments are shifted here:
     * ns is null, key is the element name and value is the namespace.
     */
    public GraphMLWriter startElement(String name, String namespace) {
        delegate.startElement(name, namespace);
        recordAttribute(null, name, namespace);
        return this;
    }

    public GraphMLWriter endElement() {
        delegate.endElement();
        return this;
    }

    public GraphMLWriter writeFragment(DocumentFragment docFragment) {
        delegate.writeFragment(docFragment);
        return this;
    }

    /**
     * This method and the write methods below only forward and are not reported to
     * recordAttribute.
     */
    public GraphMLWriter writeAttribute(String s, String s1) {
        delegate.writeAttribute(s, s1);
        return this;
    }

    public GraphMLWriter writeText(String s) {
        delegate.writeText(s);
        return this;
    }

    public GraphMLWriter openElement(String s) {
        delegate.openElement(s);
        return this;
    }

    public GraphMLWriter writeComment(String s) {
        delegate.writeComment(s);
        return this;
    }

    public GraphMLWriter writeKeyValue(String s, String s1) {
        delegate.writeKeyValue(s, s1);
        return this;
    }

    public GraphMLWriter writeAttributeNs(String s, String s1, String s2, String s3) {
        delegate.writeAttributeNs(s, s1, s2, s3);
        return this;
    }

    public GraphMLWriter writeElement(XmlAttribute xmlns) {
        delegate.writeElement(xmlns);
        return this;
    }

    public GraphMLWriter writeDoubleAttribute(String name, double value) {
        delegate.writeDoubleAttribute(name, value);
        return this;
    }

    public GraphMLWriter writeLongAttribute(String name, long value) {
        delegate.writeLongAttribute(name, value);
        return this;
    }

    public GraphMLWriter writeBooleanAttribute(String name, boolean value) {
        delegate.writeBooleanAttribute(name, value);
        return this;
    }

    abstract void recordAttribute(String ns, String key, String value);
}
