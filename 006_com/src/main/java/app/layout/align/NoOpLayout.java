package app.layout.align;

import app.layout.LayoutGraph;
import app.layout.Layouter;

class NoOpLayout implements Layouter {
  private NoOpLayout() {
  }
  public boolean accepts(LayoutGraph graph) {
    return true;
  }
  public void apply(LayoutGraph graph) { /*no-op*/
  }
  // lets other classes of the package create an instance
  NoOpLayout(KeyLookupMapper marker) {
    this();
  }
}
