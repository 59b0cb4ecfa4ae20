/*
 * Supplies an InputStream as the GraphML source. The stream is stored at construction and read
 * only when parse is called.
 */
package graphml.io;

import java.io.InputStream;

import app.linked.Graph;

class StreamGraphSource implements GraphSource {

  private final InputStream stream;

  private final GraphMLHandler owner;

  StreamGraphSource(GraphMLHandler owner, InputStream stream) throws
          io.graphml.reader.GraphMLReadException {
    this.owner = owner;
    this.stream = stream;
  }

  /**
   * Reads the InputStream into the given graph.
   *
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  public void parse(final Graph graph,
          final io.graphml.reader.GraphMLParser2 parser,
          final io.graphml.reader.ReaderFactory readerFactory) throws io.graphml.reader.GraphMLReadException
  {
    // Uses the parser's stream entry point rather than the Document one; this class neither opens
    // nor closes the stream.
    parser.parse(stream, graph, readerFactory);
  }
}
