package graphml.io;

import app.linked.GraphItem;
import io.graphml.reader.ElementReadListener;
import io.graphml.reader.GraphMLReadException;

/**
 * An ElementReadListener which reads data of the specified type if the
 * ElementReadEvent is accepted by the filter.
 */
class FilteredDataReader implements ElementReadListener {

  private final ReadFilter filter;
  private final DataType2 type;
  private final GraphItem listener;

  private final GraphMLHandler owner;

  FilteredDataReader(GraphMLHandler owner, final ReadFilter filter, DataType2 type, GraphItem value) throws GraphMLReadException {
    this.owner = owner;
    this.filter = filter;
    this.type = type;
    this.listener = value;
  }

  /**
   * Reads the Data value of the event if the filter accepts it.
   *
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  public void onElementRead(final io.graphml.reader.ElementReadEvent evt) throws io.graphml.reader.GraphMLReadException {
    if (filter.accepts(evt)) {
      final io.graphml.reader.DataParser parser = GraphMLHandler.createValueParser(type);
      parser.setValue(listener);
      // As in NamedDataReader, passing true defers the actual read to an AttributeReadListener
      // instead of reading now.
      GraphMLHandler.readElement(evt, parser, true);
      evt.setParser(parser);
    }
  }
}
