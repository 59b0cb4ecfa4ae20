/*
 * Relays changes of the spec's value list to an EnumValueBinding without keeping that binding
 * reachable. Each instance registers itself with the spec when it is built and holds the binding
 * only through a weak reference. Once the binding has been collected, the next event detaches the
 * listener from its source instead of being forwarded.
 */
package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * Passes value list changes of the spec to an editor that is only weakly referenced.
 */
final class WeakPropertyListener implements PropertyChangeListener {

    WeakPropertyListener(EnumValueBinding holder) {
        ownerRef = new WeakReference(holder);
        holder.spec.addPropertyChangeListener(PROPERTY_NAME, this);
    }

    public void propertyChange(PropertyChangeEvent event) {
        EnumValueBinding holder = (EnumValueBinding) ownerRef.get();
        if (holder == null) {
            Object spec = event.getSource();
            // A source that is not a PropertySource cannot be detached from, so the event is
            // simply dropped.
            if (!(spec instanceof PropertySource)) {
                return;
            }
            // remove the listener
            ((PropertySource) spec).removePropertyChangeListener(PROPERTY_NAME, this);
        } else {
            onSourceChanged(holder, event);
        }
    }

    private void onSourceChanged(EnumValueBinding holder, PropertyChangeEvent event) {
        // Changes are applied only while the binding reports isUpdating. The new list goes in
        // first and the spec's default value second, so setValue's setVisible call checks that
        // value against the new list: the binding ends visible if the value is missing from it and
        // hidden otherwise.
        if (holder.isUpdating()) {
            Object value = holder.spec.getDefaultValue();
            holder.setValues((Object[]) event.getNewValue());
            holder.setValue(value);
        }
    }

    private final WeakReference ownerRef;

    private static final String PROPERTY_NAME = ComboBoxSpec.VALUES_PROPERTY;
}
