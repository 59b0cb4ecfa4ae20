package app.swing.table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the elements for all keys of a condition and runs an
 * updater whenever the condition becomes true.
 */
final class CollectionBinder implements Binder {

    /**
     * Holds the (reference to) the owning spec.
     */
    private CellEditorSpec owner;

    /**
     * Elements seen so far whose key the condition references; cleared after each completed group.
     */
    private List collected = new ArrayList();

    /**
     * Specifies the keys referenced by the condition.
     */
    private final Set keys;

    /**
     * Condition that must apply for the updater to run.
     */
    private final Condition condition;

    /**
     * The settings passed on to the updater.
     */
    private final CellContext settings;

    /**
     * The updater that applies the change.
     */
    private ValueUpdater updater;

    /**
     * Contains the value map passed on to the updater.
     */
    private Map values;

    /**
     * Creates a new binder for the given settings, updater and condition.
     */
    public CollectionBinder(CellContext settings, ValueUpdater updater, Condition condition) {
        this.updater = updater;
        this.keys = new HashSet();
        this.condition = condition;
        this.settings = settings;
        // Keys are gathered once here; the binder completes when as many elements as distinct keys
        // have been collected.
        this.condition.predicate.collectKeys(keys);
    }

    /**
     * Stores the owning spec and the value map.
     */
    public void bind(CellEditorSpec spec, Map map) {
        owner = spec;
        values = map;
    }

    /**
     * Collects the given element if its key is referenced by the
     * condition and registers the listener once all are collected.
     */
    public void onElement(DialogContent dfm) {
        if (keys.contains(dfm.getKey())) {
            collected.add(dfm);
        }

        // Counts elements, not distinct keys, so two elements with one key count twice. With no
        // keys this holds on every call.
        if (collected != null && collected.size() == keys.size()) {
            ValueUpdaterListener listener = new ValueUpdaterListener(
                    settings, owner, condition, updater, values);

            for (Iterator it = collected.iterator(); it.hasNext();) {
                Object obj = it.next();

                // Only listenable elements get the listener; others still count toward the total.
                if (obj instanceof ListenableElement) {
                    ((ListenableElement) obj).addListener(listener);
                }
            }
            // The listener recorded the condition result when it was built, so this call applies
            // the updater only if that result has changed since.
            listener.update(owner);
            // Clearing lets the next group of elements be collected from zero.
            reset();
        }
    }

    /**
     * Clears the collected elements.
     */
    public void reset() {
        collected.clear();
    }
}
