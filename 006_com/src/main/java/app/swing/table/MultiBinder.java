package app.swing.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Specifies a rule where the matching state of elements depends
 * on a condition.
 */
final class MultiBinder implements Binder {

    /**
     * Holds the (reference to) the owning spec.
     */
    private CellEditorSpec owner;

    /**
     * The collected elements referenced by the condition.
     */
    private List matched = new ArrayList();

    /**
     * The collected elements whose matching state is set.
     */
    private Collection pending;

    /**
     * Specifies whether the result of the condition is negated.
     */
    private final boolean negated;

    /**
     * Specifies the keys referenced by the condition.
     */
    private final Set keys;

    /**
     * Specifies the key(s) that should be updated.
     */
    private final CellSpecSet updater;

    /**
     * Condition that decides the matching state.
     */
    private final Condition condition;

    /**
     * Creates a new rule for the given condition and key.
     */
    public MultiBinder(Condition condition, boolean negated, CellSpec updater) {
        // A single key is wrapped in a one-element set.
        this(condition, negated, createUpdater(updater));
    }

    /**
     * Creates a new rule for the given condition and updater.
     */
    public MultiBinder(Condition condition, boolean negated, CellSpecSet updater) {
        this.negated = negated;
        this.keys = new HashSet();
        this.condition = condition;
        // Referenced keys are gathered once; reset compares the number of matched elements against
        // them.
        this.condition.predicate.collectKeys(keys);
        this.updater = updater;
        this.pending = new ArrayList(5);
    }

    /**
     * Creates and returns a set that contains the given key.
     */
    static CellSpecSet createUpdater(CellSpec key) {
        CellSpecSet result = new CellSpecSet();
        result.add(key);

        return result;
    }

    /**
     * Stores the owning spec.
     */
    public void bind(CellEditorSpec spec, Map map) {
        owner = spec;
    }

    /**
     * Collects the given element by its key.
     */
    public void onElement(DialogContent dfm) {
        // One element can go into both lists when its key is both referenced and updated.
        if (keys.contains(dfm.getKey())) {
            matched.add(dfm);
        }

        if (updater.contains(dfm.getKey())) {
            pending.add(dfm);
        }
    }

    /**
     * Links the collected elements and resets the state.
     */
    public void reset() {
        // Links only when the matched count equals the distinct key count and there is something
        // to update; elements with a repeated key count separately.
        if (matched != null && matched.size() == keys.size()
                && !pending.isEmpty()) {
            for (Iterator it = pending.iterator(); it.hasNext();) {
                DialogContent content = (DialogContent) it.next();
                // Passes the inverse flag, so with negated false matching is the negation of the
                // condition; for example, a true condition gives matching false.
                ConditionListener listener = new ConditionListener(owner, content, condition, !negated);

                for (Iterator it2 = matched.iterator(); it2.hasNext();) {
                    Object obj = it2.next();

                    // Each listener is registered on every referenced element, so a change to any
                    // of them tests the whole condition again.
                    if (obj instanceof ListenableElement) {
                        ((ListenableElement) obj).addValueListener("value", listener);
                    }
                }
                // Sets the starting matching state without waiting for a change.
                listener.update(owner, content);
            }
            // Matched elements are cleared only after linking; after a partial match they carry
            // over into the next round, while pending is always cleared.
            matched.clear();
        }
        pending.clear();
    }
}
