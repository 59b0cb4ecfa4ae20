package layout.force;

/**
 * isApplicable tells whether computeMetric may be used for a record.
 */
public interface NodeMetric {
   boolean isApplicable(EntityRecord record);

   double computeMetric(EntityRecord record);
}
