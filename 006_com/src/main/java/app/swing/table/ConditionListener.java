package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * Implements a property change listener that updates the
 * matching state of a dialog element from a condition.
 */
final class ConditionListener implements PropertyChangeListener {

    /**
     * Holds a weak reference to the spec the condition is tested on.
     */
    private final WeakReference element;

    /**
     * Holds a weak reference to the dialog element to update.
     */
    private final WeakReference owner;

    /**
     * Holds the condition that is tested.
     */
    private final Condition condition;

    /**
     * Specifies whether the result of the test
     * must be negated.
     */
    private final boolean negated;

    /**
     * Creates a new listener for the given spec, element, condition
     * and negation flag.
     */
    public ConditionListener(CellEditorSpec owner, DialogContent element, Condition condition, boolean negated) {
        // The field names cross over: element holds the spec, owner holds the dialog element. Both
        // are weak, so this listener keeps neither alive.
        this.element = new WeakReference(owner);
        this.owner = new WeakReference(element);
        this.condition = condition;
        this.negated = negated;
    }

    /**
     * Updates the element, or removes this listener if the element is gone.
     */
    public void propertyChange(PropertyChangeEvent pce) {
        DialogContent dfm = (DialogContent) owner.get();

        // Once the dialog element is collected, the listener detaches from a listenable source;
        // other sources keep it registered.
        if (dfm == null) {
            Object value = pce.getSource();

            if (!(value instanceof ListenableElement)) {
                return;
            }

            ListenableElement vs = (ListenableElement) value;
            vs.removeValueListener("value", this);
        }
        else {
            CellEditorSpec setup = (CellEditorSpec) element.get();

            // If only the spec is gone, the event is ignored and the listener stays registered.
            if (setup != null) {
                update(setup, dfm);
            }
        }
    }

    /**
     * Sets the matching state of the element from the condition.
     */
    public void update(CellEditorSpec setup, DialogContent dfm) {
        boolean visible = condition.test(setup);
        // Negation inverts the result; for example, a true condition with negated set gives
        // matching false.
        dfm.setMatching((negated) ? !visible : visible);
    }
}
