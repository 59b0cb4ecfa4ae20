package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Pair binder that sets the matching state of a second element
 * from the value of a first element.
 */
final class PairBinder implements Binder {

    /**
     * The comparison value used to compare with the value of the
     * field referenced by the first key.
     */
    private final Object expected;

    /**
     * The spec of the first field.
     */
    private DialogContent first;

    /**
     * The first key specifies the name of the field whose value
     * is compared.
     */
    private final CellSpec firstKey;

    /**
     * The key specifies the name of the field to set the
     * matching state on.
     */
    private final CellSpec secondKey;

    /**
     * Specifies a negation of the compare operation.
     */
    private final boolean negated;

    /**
     * The spec of the second field.
     */
    private DialogContent second;

    /**
     * Creates a new pair binder to check the expected value in the
     * first field and to set the result in the second field, optionally
     * negating the comparison.
     */
    public PairBinder(Object expected, CellSpec firstKey, CellSpec secondKey, boolean negated) {
        // Both slots start empty and fill as elements arrive through onElement.
        this.expected = expected;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.negated = negated;
        this.first = null;
        this.second = null;
    }

    /**
     * Does nothing.
     */
    public void bind(CellEditorSpec spec, Map map) {
    }

    /**
     * Stores the element if it has one of the keys and links both
     * once they are known.
     */
    public void onElement(DialogContent dfm) {
        // The keys are checked separately, so one element whose key equals both fills both slots.
        if (firstKey.equals(dfm.getKey())) {
            first = dfm;
        }

        // A later element with the same key replaces the earlier one until the pair is linked.
        if (secondKey.equals(dfm.getKey())) {
            second = dfm;
        }

        // If the first element cannot be listened to, the pair is kept until reset or replacement.
        if (first != null && second != null
                && first instanceof ListenableElement) {
            // The listener holds the second element weakly and is registered on the first, so
            // changes to the first set the second's matching state.
            PropertyChangeListener listener = new EqualityListener(second, expected, negated);
            ((ListenableElement) first).addValueListener("value", listener);

            // Enforces the listener's activity check
            listener.propertyChange(
                    new PropertyChangeEvent(first, "value", null, first.getValue()));

            // Resets the first/second pair
            first = null;
            second = null;
        }
    }

    /**
     * Resets the first/second pair.
     */
    public void reset() {
        first = null;
        second = null;
    }
}
