/*
 * Contract for a step run against the whole layout data with the record.
 */
package layout.force;

public interface ForceUpdater {
   void apply(EntityRecord record, LayoutGraphData layoutData);
}
