package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * Implements a property change listener that compares a given value
 * to the value in the value property firing the change. The optional
 * negated flag may be used to change the way the values are compared.
 */
final class EqualityListener implements PropertyChangeListener {

    /**
     * Holds the element whose matching state is set.
     */
    private final WeakReference element;

    /**
     * Holds the value compared with the new value.
     */
    private final Object expected;

    /**
     * Optional flag to negate the comparison.
     */
    private final boolean negated;

    /**
     * Constructs a new equality listener.
     */
    public EqualityListener(DialogContent element, Object value, boolean negated) {
        // Weak reference, so the listener does not keep the dialog element alive.
        this.element = new WeakReference(element);
        this.expected = value;
        this.negated = negated;
    }

    /**
     * Sets the matching state of the element from the comparison of
     * the new value with the expected value, or removes this listener
     * if the element is gone.
     */
    public void propertyChange(PropertyChangeEvent pce) {
        DialogContent dfm = (DialogContent) element.get();

        // Once the element is collected, the listener detaches from a listenable source; other
        // sources keep it.
        if (dfm == null) {
            Object value = pce.getSource();

            if (!(value instanceof ListenableElement)) {
                return;
            }
            ListenableElement vs = (ListenableElement) value;
            vs.removeValueListener("value", this);
        }
        else {
            // Without negation the element matches when the new value differs from the expected
            // one; with negation it matches when they are equal.
            boolean visible = differs(pce.getNewValue(), expected);
            dfm.setMatching((negated) ? !visible : visible);
        }
    }

    /**
     * Returns true if a is not equal to b.
     */
    private boolean differs(Object a, Object b) {
        return !Objects.equal(a, b);
    }
}
