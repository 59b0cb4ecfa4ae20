package app.bus.router;

import app.layout.BooleanData;
import app.linked.Edge;
import graph.transform.ValueMapper;

final class LookupFunction extends ValueMapper {

  LookupFunction(final OrthogonalEdgeRouter owner) {
    super();
    this.owner = owner;
  }

  /**
   * Maps the given edge to the boolean data of the owner's lookup.
   */
  public Object apply(final Object arg0)
  {
    // Casts the argument to Edge, so any other argument type throws ClassCastException.
    return BooleanData.of((byte) 0, OrthogonalEdgeRouter.lookupEdge(this.owner,(Edge)arg0,false)); 
  }
  private final OrthogonalEdgeRouter owner;
}
