package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Property change listener that executes an updater when its
 * condition becomes true.
 */
final class ValueUpdaterListener implements PropertyChangeListener {

    /**
     * Holds weakly the owning setup.
     */
    private final WeakReference owner;

    /**
     * The settings passed on to the updater.
     */
    private CellContext context;

    /**
     * Condition that must apply for the updating the value of the spec.
     */
    private final Condition condition;

    /**
     * Flag that stores the last state of the condition.
     */
    private boolean last;

    /**
     * Contains the value map passed on to the updater.
     */
    private final Map settings;

    /**
     * Updates the values if the condition holds.
     */
    private final ValueUpdater updater;

    /**
     * Constructs the value updater listener by storing the settings,
     * owner, condition and update function for use in propertyChange.
     */
    public ValueUpdaterListener(CellContext context, CellEditorSpec setup,
                                Condition condition, ValueUpdater updater, Map settings) {
        this.context = context;
        this.settings = settings;
        this.owner = new WeakReference(setup);
        this.condition = condition;
        this.updater = updater;
        // The starting result is recorded, so a condition already true at creation does not run
        // the updater.
        this.last = condition.test(setup);
    }

    /**
     * Updates the owner, or removes this listener if the owner is gone.
     */
    public void propertyChange(PropertyChangeEvent pce) {
        CellEditorSpec setup = (CellEditorSpec) owner.get();

        if (setup != null) {
            update(setup);
        }
        else {
            Object source = pce.getSource();

            // Once the owner is collected, the listener detaches through removeListener; other
            // sources keep it.
            if (source instanceof ListenableElement) {
                ((ListenableElement) source).removeListener(this);
            }
        }
    }

    /**
     * Applies the update function if the condition with the
     * given setup changed to true.
     */
    public void update(CellEditorSpec setup) {
        boolean result = condition.test(setup);

        // The updater runs only on false to true; true to false only records the new state, and an
        // unchanged result does nothing.
        if (result != last) {
            if (result) {
                // The updater gets the context and value map given at construction.
                updater.apply(context, setup, settings);
            }
            last = result;
        }
    }
}
