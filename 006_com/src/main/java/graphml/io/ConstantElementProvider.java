package graphml.io;

import app.linked.DataProvider;

/**
 * Element supplier implementation that always returns the same element.
 */
class ConstantElementProvider implements ElementProvider {

  private final DataProvider element;

  private final GraphMLHandler owner;

  ConstantElementProvider(GraphMLHandler owner, DataProvider dp) {
    this.owner = owner;
    this.element = dp;
  }

  //=======================================
  // interface ElementProvider
  //

  public DataProvider getElement(app.io.graphml.writer.ElementWriteEvent event) {
    // The same provider is returned for every event. A null provider makes DataElementWriter skip
    // every write.
    return this.element;
  }

  //
  // END interface ElementProvider
  //=======================================
}
