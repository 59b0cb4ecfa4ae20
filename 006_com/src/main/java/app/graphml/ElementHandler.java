package app.graphml;

/**
 * Receives the sections and attribute values of a parsed graphml document, in document order.
 */
public interface ElementHandler {

  void startElement( String name );

  void endElement( String name );

  void putString( String name, String value );

  void putNumber( String name, Number value );
}
