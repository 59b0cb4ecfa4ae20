/*
 * Returns a node's temperature shifted by how its movement direction changes between steps,
 * clamped to the range 0 to 1. A map keyed by NodeData holds one NodeMotionState per node, created
 * on first use. Each computeDamping call feeds the node's current movement into that state, so the
 * state advances once per call and calling twice in one step changes the result.
 */
package layout.force;

import java.util.HashMap;
import java.util.Map;

class DampingModel implements EdgeForceModel {
   private static final double nodeWeightFactor = 0.01D;
   private static final double nodeWeightDivisor = 0.04D;
   private static final double edgeWeightFactor = 0.01D;
   private static final double edgeWeightDivisor = 0.04D;
   public static final double MAX_SPEED = 1.0D;
   public static final double MIN_SPEED = 0.0D;
   double positiveFactor;
   double negativeFactor;
   double zeroFactor;
   double fallbackFactor;
   private Map motionStates = new HashMap();

   DampingModel() {
      // The defaults are negative 0.01, positive 0.04, fallback 0.01 and zero 0.04; the
      // constructor takes them in a different order from the field declarations.
      this(0.01D, 0.04D, 0.01D, 0.04D);
   }

   DampingModel(double negativeFactor, double positiveFactor, double fallbackFactor, double zeroFactor) {
      this.fallbackFactor = fallbackFactor;
      this.positiveFactor = positiveFactor;
      this.negativeFactor = negativeFactor;
      this.zeroFactor = zeroFactor;
   }

   public double computeDamping(NodeData nodeData, EntityRecord record) {
      // An inertia of exactly 1 returns 0 without touching the motion state, so that node's state
      // does not advance.
      if (nodeData.getInertia() == 1.0D) {
         return 0.0D;
      } else {
         double change = this.computeDampingFor(nodeData);
         double current = nodeData.getTemperature();
         // Example: temperature 0.95 plus a change of 0.04 gives 0.99; a change of 0.2 is capped
         // at 1.0, and a negative total becomes 0.
         double limited = Math.min(current + change, 1.0D);

         return Math.max(0.0D, limited);
      }
   }

   double computeDampingFor(NodeData nodeData) {
      NodeMotionState state = this.motionStateOf(nodeData);
      state.update(nodeData.getMovement());
      double cosine = state.getCosine();
      // the factor depends on whether the direction of movement changed sign since the last step
      if (state.getPreviousCosineValue() * cosine >= 0.0D) {
         // A product of zero, as on a first update, also lands here; with cosine 0.5 and the
         // default positive factor 0.04 the change is 0.02.
         return cosine > 0.0D ? this.positiveFactor * cosine : this.zeroFactor * cosine;
      } else {
         // On a sign flip with cosine -0.8, the default fallback factor gives 0.01 * -0.8 =
         // -0.008.
         return cosine > 0.0D ? this.negativeFactor * cosine : this.fallbackFactor * cosine;
      }
   }

   NodeMotionState motionStateOf(NodeData nodeData) {
      // Lookups follow NodeData's equals and hashCode, and no entry is ever removed from this
      // private map.
      NodeMotionState state = (NodeMotionState)this.motionStates.get(nodeData);
      if (state == null) {
         state = new NodeMotionState();
         this.motionStates.put(nodeData, state);
      }

      return state;
   }
}
