package app.swing.table;

import java.util.Collection;

/**
 * The source of a condition's test.
 */
interface ConditionSource {

    /**
     * Returns whether this condition holds for the specified setup.
     */
    boolean test(CellEditorSpec setup);

    /**
     * Collects all key references for this rule.
     */
    void collectKeys(Collection keys);
}
