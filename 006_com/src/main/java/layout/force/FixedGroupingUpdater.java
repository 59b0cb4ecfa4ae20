/*
 * Forwards each update step to the shared FixedGroupingState, which refreshes itself from the
 * layout data; the record is not used.
 */
package layout.force;

class FixedGroupingUpdater implements ForceUpdater {
   private final FixedGroupingState grouping;
   private final FixedGroupingFeature feature;

   FixedGroupingUpdater(FixedGroupingFeature feature, FixedGroupingState grouping) {
      this.feature = feature;
      this.grouping = grouping;
   }

   public void apply(EntityRecord record, LayoutGraphData layoutData) {
      this.grouping.update(layoutData);
   }
}
