/*
 * Writes one GraphML data entry per written element. The filter decides whether the element gets
 * data, the key supplier yields the key, and the element supplier yields the value source, which
 * is bound to the key before writing.
 */
package graphml.io;

/**
 * Default implementation for adding data entries.
 */
class DataElementWriter implements app.io.graphml.writer.ElementWriteListener {

  private final ElementFilter filter;
  private final DataKeyProvider keySupplier;
  private final ElementProvider elementSupplier;
  private final ElementKind kind;

  private final GraphMLHandler owner;

  DataElementWriter(GraphMLHandler owner,
          ElementFilter filter, DataKeyProvider keySupplier,
          ElementProvider elementSupplier, ElementKind kind) {
    this.owner = owner;
    this.filter = filter;
    this.keySupplier = keySupplier;
    this.elementSupplier = elementSupplier;
    this.kind = kind;
  }

  //=======================================
  // interface ElementWriteListener
  //

  public void onElementWrite(app.io.graphml.writer.ElementWriteEvent evt) {
    if (filter.accept(evt)) {
      app.io.graphml.writer.DataKey key = keySupplier.getKey(evt);

      app.linked.DataProvider dp = elementSupplier.getElement(evt);
      // A null provider skips the element: no entry is written even though the filter accepted it
      // and a key was already obtained.
      if (dp != null) {
        key.setProvider(dp);
        evt.writeData(key, kind);
      }
    }
  }

  //
  // END interface ElementWriteListener
  //=======================================
}
