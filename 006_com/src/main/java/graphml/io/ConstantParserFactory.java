/*
 * Creates a new DefaultDataParser for each read event, each one bound to the same ElementReader
 * given at construction; the event argument is not consulted.
 */
package graphml.io;

/**
 * Produces <code>DataParser</code>s which will call the same ElementReader.
 */
class ConstantParserFactory implements ParserFactory {

  private final io.graphml.reader.ElementReader listener;

  private final GraphMLHandler owner;

  ConstantParserFactory(GraphMLHandler owner, io.graphml.reader.ElementReader listener) {
    this.owner = owner;
    this.listener = listener;
  }

  //=======================================
  // interface ParserFactory
  //

  public io.graphml.reader.DataParser createParser(io.graphml.reader.ElementReadEvent event) {
    // A fresh parser per call keeps parser state from carrying over between events; only the
    // listener is shared.
    return new io.graphml.reader.DefaultDataParser(listener);
  }

  //
  // END interface ParserFactory
  //=======================================
}
