package app.swing.table;

import java.util.Map;

/**
 * Value binder to link the element with a given key to an updater.
 */
final class ValueBinder implements Binder {

    /**
     * Holds the (reference to) the owning spec.
     */
    private CellEditorSpec owner;

    /**
     * Specifies the key that contains the value.
     */
    private final CellSpec key;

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
     * Creates a new binder for the given settings, updater and key.
     */
    public ValueBinder(CellContext settings, ValueUpdater updater, CellSpec key) {
        this.settings = settings;
        this.key = key;
        this.updater = updater;
    }

    /**
     * Stores the owning spec and the value map.
     */
    public void bind(CellEditorSpec spec, Map map) {
        owner = spec;
        values = map;
    }

    /**
     * Invoked with a field map.
     */
    public void onElement(DialogContent dfm) {
        // Elements with another key, or that cannot be listened to, are ignored.
        if (key.equals(dfm.getKey()) && dfm instanceof ListenableElement) {
            // Each matching element gets its own notifier with the owner and values from the last
            // bind. Without a bind, owner is null and the notifier detaches on its first event.
            ValueUpdaterNotifier listener = new ValueUpdaterNotifier(
                    updater, owner, settings, values);
            ((ListenableElement) dfm).addValueListener("value", listener);
        }
    }

    /**
     * Called to reset all internal state.
     */
    public void reset() {
        // Notifiers already created keep their own references; only later ones are affected.
        owner = null;
        values = null;
    }
}
