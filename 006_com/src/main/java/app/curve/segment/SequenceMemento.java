/*
 * Interface for storing, restoring, removing and discarding one memento per item, and for clearing
 * them all. MEMENTO_KEY is a fixed string constant built once by createMementoKey when the
 * interface initializes.
 */
package app.curve.segment;

public interface SequenceMemento
{
    public final static Object MEMENTO_KEY = createMementoKey();

    public abstract Object getMemento();

    public abstract void clearMementos();

    public abstract void storeMemento(Object item, Object memento);

    public abstract void restoreMemento(Object item, Object memento);

    public abstract void removeMemento(Object item);

    public abstract void discardMemento(Object item);

    static Object createMementoKey()
    {
        return "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";
    }
}
