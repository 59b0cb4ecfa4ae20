/*
 * Base class for GraphML handlers that write NodePort values. It adds a yfiles.type data attribute
 * named by the subclass's getTypeName, passes values through prepareValue unchanged, and hands
 * only NodePort values to the subclass's writeValue.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.diagram.NodePort;
import com.welneria.obf.graphlib.io.graphml.output.DataAttribute;
import com.welneria.obf.graphlib.io.graphml.output.GraphMLHandler;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

import java.util.Collection;

public abstract class UserDataCodecBase extends GraphMLHandler {
  protected UserDataCodecBase() {
  }
  public Collection getDataAttributes() {
    // The type attribute is appended to whatever collection the superclass returns.
    Collection cll = super.getDataAttributes();
    cll.add(new DataAttribute("yfiles.type",null,this.getTypeName()));
    return cll;
  }

  protected abstract String getTypeName();

  protected Object prepareValue( WriteContext context, Object value ) throws WriteException {
    return value;
  }

  protected void write( WriteContext context, Object value ) throws WriteException {
    // Values of any other type, including null, produce no output.
    if (value instanceof NodePort) {
      writeValue((NodePort)value,context.getWriter(),context);
    }
  }

  protected abstract void writeValue( NodePort data, XmlWriter writer, WriteContext context ) throws WriteException;
}
