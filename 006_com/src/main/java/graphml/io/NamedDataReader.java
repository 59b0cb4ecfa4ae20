package graphml.io;

import app.linked.GraphItem;
import io.graphml.reader.ElementReadListener;
import io.graphml.reader.GraphMLReadException;

/**
 * An ElementReadListener which reads data of the specified type if the accepted
 * ElementReadEvent contains a matching key.
 */
class NamedDataReader implements ElementReadListener {

  private final String key;
  private final DataType2 type;
  private final GraphItem value;

  private final GraphMLHandler owner;

  NamedDataReader(GraphMLHandler owner, final String key, DataType2 type, GraphItem value) throws GraphMLReadException {
    this.owner = owner;
    this.key = key;
    this.type = type;
    this.value = value;
  }

  //=======================================
  // interface ElementReadListener
  //

  /**
   * Reads the Data <code>value</code> of the given <code>key</code> as
   * defined via {@link GraphMLHandler#hasAttributeName(org.w3c.dom.Element, String)}.
   *
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  public void onElementRead(final io.graphml.reader.ElementReadEvent evt) throws io.graphml.reader.GraphMLReadException {
    // A null key matches every Data key. A key without attr.name matches only an empty key.
    if (GraphMLHandler.hasAttributeName(evt.getElement(), key)) {
      final io.graphml.reader.DataParser parser = GraphMLHandler.createValueParser(type);
      parser.setValue(value);
      // rememberRead is true, so the value is not read here. An AttributeReadListener registered
      // with the helper reads it instead.
      GraphMLHandler.readElement(evt, parser, true);
      // The parser is set on the event even though reading was deferred.
      evt.setParser(parser);
    }
  }

  //
  // END interface ElementReadListener
  //=======================================
}
