package layout.force;

/**
 * Measure over a LayoutContext, paired with a test of whether it applies to that context.
 */
public interface NodeMetric {
   boolean isApplicable(LayoutContext record);

   double computeMetric(LayoutContext record);
}
