package layout.force;

/**
 * Accessors for a minimum and a maximum distance tied to two layout states.
 */
public interface LayoutMetrics {
   double getMinimumDistance();

   double getMaximumDistance();

   LayoutState getNode();

   LayoutState getOtherNode();
}
