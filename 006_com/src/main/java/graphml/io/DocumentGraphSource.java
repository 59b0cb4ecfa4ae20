/*
 * Supplies an already built DOM Document as the GraphML source. The document is only stored at
 * construction and handed to the parser when parse is called.
 */
package graphml.io;

import org.w3c.dom.Document;

import app.linked.Graph;

class DocumentGraphSource implements GraphSource {

  private final Document document;

  private final GraphMLHandler owner;

  DocumentGraphSource(GraphMLHandler owner, Document document) throws
          io.graphml.reader.GraphMLReadException {
    this.owner = owner;
    this.document = document;
  }

  /**
   * Reads the Document into the given graph.
   *
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  public void parse(final Graph graph,
          final io.graphml.reader.GraphMLParser2 parser,
          final io.graphml.reader.ReaderFactory readerFactory) throws io.graphml.reader.GraphMLReadException
  {
    // Uses the parser's Document entry point and passes the reader factory along unchanged.
    parser.parseDocument(document, graph, readerFactory);
  }
}
