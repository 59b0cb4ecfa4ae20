/*
 * Declares the operations for sequence constraints on objects: fixing an object first or last
 * (alone or relative to another object), undoing either fix, and requiring two objects to be
 * adjacent or not adjacent.
 */
package layout.hierarchic.constraints;

public interface SequenceConstraintFactory {
    /**
     * Created once, when the interface is initialized, and always equal to the fixed string that
     * createMementoKey returns.
     */
    final static Object MEMENTO_KEY = createMementoKey();

    static Object createMementoKey() {
        return "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";
    }

    Object memento();

    void clear();

    void fixFirst(Object require, Object prefix);

    void fixLast(Object require, Object postfix);

    void fixFirst(Object prefix);

    void fixLast(Object postfix);

    void adjacent(Object before, Object after);

    void notAdjacent(Object a, Object b);

    void unfixFirst(Object prefix);

    void unfixLast(Object postfix);
}
