/*
 * Adds a random offset, each axis drawn with nextDouble(-1.0, 1.0) from the context's random
 * source, to the result without clearing it first.
 */
package layout.force;

class RandomJitterForce implements ForceCalculator {
   public Vector2 calculate(LayoutState state, LayoutContext context, MutableVector3 result) {
      result.add(context.getRandom().nextDouble(-1.0, 1.0), context.getRandom().nextDouble(-1.0, 1.0), context.getRandom().nextDouble(-1.0, 1.0));
      return result;
   }
}
