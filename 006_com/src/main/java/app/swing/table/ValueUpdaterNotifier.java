package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Listener that runs an updater for its owner on every change.
 */
final class ValueUpdaterNotifier implements PropertyChangeListener {

    /**
     * Holds update function to update the value of the setup.
     */
    private final ValueUpdater updater;

    /**
     * Holds weakly the owning setup.
     */
    private final WeakReference owner;

    /**
     * The settings passed on to the updater.
     */
    private final CellContext key;

    /**
     * Contains the value map passed on to the updater.
     */
    private final Map settings;

    /**
     * Constructs the value updater notifier by storing the given
     * parameters.
     */
    ValueUpdaterNotifier(ValueUpdater updater, CellEditorSpec owner,
                         CellContext key, Map settings) {
        this.updater = updater;
        this.key = key;
        this.settings = settings;
        // Weak reference, so the notifier does not keep the owner alive.
        this.owner = new WeakReference(owner);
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

            // Once the owner is collected, the notifier detaches from a listenable source through
            // removeListener.
            if (source instanceof ListenableElement) {
                ((ListenableElement) source).removeListener(this);
            }
        }
    }

    /**
     * Runs the updater for the given setup.
     */
    public void update(CellEditorSpec setup) {
        // Runs on every event with no condition and no change check, unlike ValueUpdaterListener.
        updater.apply(key, setup, settings);
    }
}
