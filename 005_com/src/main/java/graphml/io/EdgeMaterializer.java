/*
 * Turns an accepted parse context into a graph element. The edge factory builds the element, the
 * reader's shared properties are applied to it, and the data read from the context is attached
 * before the element is pushed onto the context. A model listener is then registered for that
 * element, and whenever it fires it writes the element's data into the shared ValueHolder, so each
 * firing overwrites the holder's previous value.
 */
package graphml.io;

import lib.graph.ElementData;
import lib.io.graphml.input.GraphElement;
import lib.io.graphml.input.GraphMLParseException;
import lib.io.graphml.input.Materializer;
import lib.io.graphml.input.ModelEvent;
import lib.io.graphml.input.ModelListener;
import lib.io.graphml.input.ParseContext;

/*
 * Creates an element for an accepted parse context, pushes it onto the context and
 * stores its data in a ValueHolder once the model fires an event.
 */
class EdgeMaterializer implements Materializer {

  private final GraphMLReader.RealizerSource realizerSource;
  private final GraphMLReader.EdgeFactory edgeFactory;
  private final GraphMLReader.DataSource dataSource;
  private final boolean createNodes;
  private final boolean readOnly;
  private final ValueHolder holder;
  private final GraphMLReader outer;

  EdgeMaterializer(GraphMLReader reader, boolean readOnly, GraphMLReader.RealizerSource realizerSource, GraphMLReader.EdgeFactory edgeFactory, GraphMLReader.DataSource dataSource, boolean createNodes, ValueHolder holder) throws GraphMLParseException {
    this.outer = reader;
    this.readOnly = readOnly;
    this.realizerSource = realizerSource;
    this.edgeFactory = edgeFactory;
    this.dataSource = dataSource;
    this.createNodes = createNodes;
    this.holder = holder;
  }

  public void materialize(final ParseContext cc) throws GraphMLParseException {
    // In read-only mode a nested context produces nothing: no element is created or pushed, and no
    // listener is added.
    if (readOnly && cc.isNested()) {
      return;
    }
    if (realizerSource.accepts(cc)) {
      final GraphElement element = edgeFactory.create(cc);
      GraphMLReader.applyProperties(cc, element, true);
      final ElementData data = dataSource.read(cc);
      // When no data is read, the element is still built and has its properties applied, but it is
      // neither pushed nor given a listener.
      if (null != data) {
        element.setData(data);
        // The nesting flag is captured before the push because the push may change it.
        final boolean nested = cc.isNested();
        try {
          cc.push(element);
          // restore the nesting state that was present before the push
          if (createNodes) {
            cc.setNested(nested);
          }
        } catch (final GraphMLParseException e) {
          throw e;
        }
        final ElementData finalData = data;
        cc.getModel().getEvents().addListener(new ModelListener() {

          // Each listener keeps the data of the element it was registered for.
          private final ElementData data = finalData;

          public void onEvent(final ModelEvent evt) {
            EdgeMaterializer.getHolder(EdgeMaterializer.this).setValue(this.data);
          }
        });
      }
    }
  }

  /**
   * The anonymous listener reaches the holder field through this static accessor.
   */
  static ValueHolder getHolder(EdgeMaterializer k) {
    return k.holder;
  }
}
