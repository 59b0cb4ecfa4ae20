/*
 * Runs the inherited spring calculation, then stores the resulting vector's value for the node in
 * the layout's fixed graph state, where AreaScaler reads it as a per-node factor.
 */
package app.graph.layout;

import layout.force.LayoutContext;
import layout.force.LayoutState;
import layout.force.MutableVector3;
import app.graph.force.core.SpringState;
import app.graph.force.core.Vector2;

class PositionUpdater extends SpringState {

  private final RadialLayout2 owner;

  PositionUpdater(final RadialLayout2 owner) {
    this.owner = owner;
  }

  public Vector2 calculate(final LayoutState state,
                           final LayoutContext context,
                           final MutableVector3 mutableVector3) {
    super.calculate(state, context, mutableVector3);

    // Placed after the super call so that the stored value is the freshly computed one.
    RadialLayout2.fixedGraphStateOf(owner).setValue(state.getNode(), mutableVector3.getValue());

    return mutableVector3;
  }

}
