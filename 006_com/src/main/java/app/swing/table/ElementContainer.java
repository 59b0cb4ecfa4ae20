package app.swing.table;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tool container defines a container that contains other
 * components or containers.
 */
public abstract class ElementContainer implements Flags,
        RadialSpringRule {

    /**
     * Holds the components that belong to this
     * container.
     */
    private final List elements;

    /**
     * Forwards the changes of the contained
     * components to the registered listeners.
     */
    private final ListenerSupport listeners;

    /**
     * Creates a new tool container with an initial
     * capacity of ten.
     */
    protected ElementContainer() {
        // Ten is only the starting capacity of the list; it grows as needed.
        this(10);
    }

    /**
     * Creates a new tool container with the given
     * initial capacity.
     *
     * @param capacity The initial capacity of the
     * spec container.
     */
    protected ElementContainer(int capacity) {
        this.elements = new ArrayList(capacity);
        // One ListenerSupport, created with this container, forwards the changes of all children.
        this.listeners = new ListenerSupport(this);
    }

    /**
     * Returns the number of components in this container.
     */
    public int size() {
        return elements.size();
    }

    /**
     * Returns the number of elements, not children recursively.
     */
    int count() {
        // Same value as size(), visible only within the package.
        return elements.size();
    }

    /**
     * Adds the given spec to the container and
     * registers listeners on it.
     *
     * @param setup Tool component to be included
     * in this container.
     */
    protected void addElement(CellEditorSpec setup) {
        // The same support is registered through every listener interface the element implements,
        // one registration per interface.
        if (setup instanceof ListenableElement) {
            ListenableElement vs = (ListenableElement) setup;
            vs.addListener(listeners);
        }

        if (setup instanceof VetoableChangeSource) {
            VetoableChangeSource vcs = (VetoableChangeSource) setup;
            vcs.addVetoableChangeListener(listeners);
        }

        if (setup instanceof Flags) {
            Flags flags = (Flags) setup;
            flags.addPropertyChangeListener(listeners);
            flags.addVetoableChangeListener(listeners);
        }

        // Elements are kept in insertion order and are added even if they implement none of the
        // interfaces. Duplicates are not rejected, so adding an element twice registers the
        // support twice.
        elements.add(setup);
    }

    /**
     * Removes all components and removes the
     * listenerSupport from them.
     */
    protected void removeAll() {
        // Removal undoes each registration made in addElement, interface by interface.
        for (Iterator it = elements.iterator(); it.hasNext();) {
            Object obj = it.next();

            if (obj instanceof ListenableElement) {
                ListenableElement listenable = (ListenableElement) obj;
                listenable.removeListener(listeners);
            }

            if (obj instanceof VetoableChangeSource) {
                VetoableChangeSource vcs = (VetoableChangeSource) obj;
                vcs.removeVetoableChangeListener(listeners);
            }

            if (obj instanceof Flags) {
                Flags flags = (Flags) obj;
                flags.removePropertyChangeListener(listeners);
                flags.removeVetoableChangeListener(listeners);
            }
            // Removes through the iterator, so the list is not changed behind its back while it is
            // being walked.
            it.remove();
        }
    }

    /**
     * Returns the component at the specified index.
     */
    public CellEditorSpec get(int index) {
        // Throws IndexOutOfBoundsException outside 0 through size() minus 1.
        return (CellEditorSpec) elements.get(index);
    }

    /**
     * Returns an iterator over the components.
     */
    public Iterator iterator() {
        return new FixedGroupingState(this);
    }

    /**
     * Forwards this call to all components.
     */
    public void init() {
        // Runs in insertion order; an exception from one element stops the remaining ones.
        for (Iterator it = elements.iterator(); it.hasNext();) {
            CellEditorSpec setup = (CellEditorSpec) it.next();
            setup.init();
        }
    }

    /**
     * Forwards this call to all components.
     */
    public void start() {
        // Runs in insertion order; an exception from one element stops the remaining ones.
        for (Iterator it = elements.iterator(); it.hasNext();) {
            CellEditorSpec setup = (CellEditorSpec) it.next();
            setup.start();
        }
    }

    /**
     * Forwards this call to all components.
     */
    public void stop() {
        // Runs in insertion order; an exception from one element stops the remaining ones.
        for (Iterator it = elements.iterator(); it.hasNext();) {
            CellEditorSpec setup = (CellEditorSpec) it.next();
            setup.stop();
        }
    }

    /**
     * Adds the specified property change listener, which is notified
     * of changes of the components.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners added here receive the changes the children report to the shared support.
        listeners.addPropertyChangeListener(listener);
    }

    /**
     * Removes the specified property change listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    /**
     * Adds the specified property change listener for the given
     * property name.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes the specified property change listener for the
     * given property name.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Adds the specified vetoable change listener, which is notified
     * of changes of the components.
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        // Vetoable listeners added here receive the vetoable changes forwarded from the children.
        listeners.addVetoableChangeListener(listener);
    }

    /**
     * Removes the specified vetoable change listener.
     */
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        listeners.removeVetoableChangeListener(listener);
    }

    /**
     * Adds the given vetoable change listener associated with the
     * given property name.
     */
    public void addVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
        listeners.addVetoableChangeListener(propertyName, listener);
    }

    /**
     * Removes the given vetoable change listener associated with the
     * given property name.
     */
    public void removeVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
        listeners.removeVetoableChangeListener(propertyName, listener);
    }

    /**
     * Sets the enabled state of the given spec and all
     * its recursive children.
     */
    static void setEnabledRecursive(boolean state, CellEditorSpec setup) {
        // BaseEditor is checked first, so an editor that is also a container is not descended
        // into. Elements that are neither are skipped.
        if (setup instanceof BaseEditor) {
            ((BaseEditor) setup).setEnabled(state);
        }
        else if (setup instanceof RadialSpringRule) {
            for (Iterator it = ((RadialSpringRule) setup).iterator(); it.hasNext();) {
                setEnabledRecursive(state, (CellEditorSpec) it.next());
            }
        }
    }

    /**
     * Sets the visible state of the given spec and all
     * its recursive children.
     */
    static void setVisibleRecursive(boolean visible, CellEditorSpec setup) {
        // Same order as setEnabledRecursive: an editor is set directly, and only containers are
        // descended into.
        if (setup instanceof BaseEditor) {
            ((BaseEditor) setup).setVisible(visible);
        }
        else if (setup instanceof RadialSpringRule) {
            for (Iterator it = ((RadialSpringRule) setup).iterator(); it.hasNext();) {
                setVisibleRecursive(visible, (CellEditorSpec) it.next());
            }
        }
    }

    /**
     * Returns the components of the given container.
     */
    static List elementsOf(ElementContainer container) {
        // Returns the internal list itself. Changes made through it skip listener registration and
        // removal.
        return container.elements;
    }
}
