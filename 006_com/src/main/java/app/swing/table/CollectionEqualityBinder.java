package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Binder that sets the matching state of several elements
 * from the value of a first element.
 */
final class CollectionEqualityBinder implements Binder {

    /**
     * The equality value used to compare with the value of the
     * field referenced by the first key.
     */
    private final Object expected;

    /**
     * The one spec of the first field.
     */
    private DialogContent first;

    /**
     * The other fields whose matching state is set.
     */
    private Collection others;

    /**
     * The first key specifies the name of the field whose value
     * is compared.
     */
    private final CellSpec firstKey;

    /**
     * The set of other keys for which matching is set.
     */
    private final CellSpecSet otherKeys;

    /**
     * Specifies a negation of the equality operation.
     */
    private final boolean negated;

    /**
     * Creates a new binder to check the expected value in the
     * first field and to set the result in the other fields, optionally
     * negating the equality comparison.
     */
    public CollectionEqualityBinder(Object expected, CellSpec firstKey, CellSpecSet otherKeys, boolean negated) {
        this.expected = expected;
        this.firstKey = firstKey;
        this.otherKeys = otherKeys;
        this.negated = negated;
        this.first = null;
        this.others = new ArrayList();
    }

    /**
     * The owner and map are not needed, because matching depends only on the first element's
     * value.
     */
    public void bind(CellEditorSpec spec, Map map) {
        /* nothing to do */
    }

    /**
     * Stores the element if it has the first key or one of the other keys.
     */
    public void onElement(DialogContent dfm) {
        // A later element with the first key replaces the earlier one.
        if (firstKey.equals(dfm.getKey())) {
            first = dfm;
        }

        // Every element whose key is in the set is kept, including the first element itself if its
        // key is listed.
        if (otherKeys.contains(dfm.getKey())) {
            others.add(dfm);
        }
    }

    /**
     * Links the collected elements and resets the state.
     */
    public void reset() {
        // Linking waits until reset, so all other elements must arrive before it. Without a
        // listenable first element nothing is linked, but the state is still cleared.
        if (first != null && !others.isEmpty()
                && first instanceof ListenableElement) {
            for (Iterator it = others.iterator(); it.hasNext();) {
                // One listener per other element, each registered on the first element and primed
                // by a synthetic event with old value null.
                PropertyChangeListener listener = new EqualityListener((DialogContent) it.next(), expected, negated);
                ((ListenableElement) first).addValueListener("value", listener);

                // Enforces the listener's activity check
                listener.propertyChange(
                        new PropertyChangeEvent(first, "value", null, first.getValue()));
            }
        }

        // Removes all references for the GC
        first = null;
        others.clear();
    }
}
