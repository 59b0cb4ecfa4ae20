package app.swing.table;

/**
 * Condition is a helper class to build conditions that are
 * evaluated on a spec.
 * <ul>
 * <li><code>c1.and(c2)</code>: Creates a new Condition that represents
 * the logical AND of c1 and c2. </li>
 * <li><code>c1.or(c2)</code>: Creates a new Condition that represents
 * the logical OR of c1 and c2. </li>
 * <li><code>c1.not()</code>: Creates a new Condition that represents
 * the logical negation of c1. </li>
 * <li><code>c1.xor(c2)</code>: Creates a new Condition that represents
 * the logical exclusive OR of c1 and c2. </li>
 * </ul>
 */
public final class Condition {

    /**
     * The condition source that provides the test method that backs
     * the evaluation of this condition.
     */
    final ConditionSource predicate;

    /**
     * Constructs a condition from the given pred.
     */
    Condition(ConditionSource predicate) {
        // Package-private, so conditions are created inside this package and combined through and,
        // or, not and xor.
        this.predicate = predicate;
    }

    /**
     * Evaluates a predicate on the given setup.
     */
    public boolean test(CellEditorSpec setup) {
        // Each test runs the predicate afresh; no result is cached.
        return predicate.test(setup);
    }

    /**
     * Creates a new condition representing the logical AND of this
     * condition and another.
     */
    public Condition and(Condition condition) {
        // Combinators build a new condition and leave both operands unchanged, so one condition
        // can be part of several combinations.
        return new Condition(new ChangeEvent2(this, condition));
    }

    /**
     * Creates a new condition representing the negation of this condition.
     */
    public Condition not() {
        // The negating source keeps a reference to this condition, so later tests follow it.
        return new Condition(new ChangeListener2(this));
    }

    /**
     * Creates a new condition representing the logical OR of this
     * condition and another.
     */
    public Condition or(Condition condition) {
        return new Condition(new TreeView(this, condition));
    }

    /**
     * Creates a new condition representing the logical XOR of this
     * condition and another.
     */
    public Condition xor(Condition condition) {
        return new Condition(new RouteBuffer(this, condition));
    }
}
