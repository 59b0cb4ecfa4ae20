/*
 * Fills the caller's result vector by interpolating from the layout-wide centre toward this node's
 * centre, and returns that same vector.
 */
package layout.force;

public class AnchorForce2 implements ForceCalculator {
   public Vector2 calculate(LayoutState state, LayoutContext context, MutableVector3 result) {
      LayoutData data = context.getGraphState();
      Vector2 graphCenter = data.getCenter();
      Vector2 nodeCenter = state.getCenter();
      graphCenter.interpolate(nodeCenter, result);
      return result;
   }
}
