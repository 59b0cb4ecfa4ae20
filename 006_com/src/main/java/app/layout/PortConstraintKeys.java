/*
 * Supplies four string constants that serve as data-provider keys. PortConstraintApplier uses the
 * source and target port-constraint keys to look up BooleanData for each edge. The values are
 * assigned through static initializer methods when the interface is first initialized.
 */
package app.layout;

public interface PortConstraintKeys {
    Object sourcePortConstraintKey = initSourcePortConstraintKey();
    Object targetPortConstraintKey = initTargetPortConstraintKey();
    Object sourceGroupKey = initSourceGroupKey();
    Object targetGroupKey = initTargetGroupKey();

    static Object initSourcePortConstraintKey() {
        return "y.layout.PortConstraintKeys.PortConstraintKeys.SPC_KEY";
    }

    static Object initTargetPortConstraintKey() {
        return "y.layout.PortConstraintKeys.PortConstraintKeys.TPC_KEY";
    }

    static Object initSourceGroupKey() {
        return "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";
    }

    static Object initTargetGroupKey() {
        return "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
    }
}
