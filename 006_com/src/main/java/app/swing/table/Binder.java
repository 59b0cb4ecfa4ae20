package app.swing.table;

import java.util.Map;

/**
 * Interface to link dialog elements with each other
 * or with their owning spec.
 */
interface Binder {

    /**
     * Hands over the owning spec and the value map.
     */
    void bind(CellEditorSpec owner, Map values);

    /**
     * Invoked for each dialog element.
     */
    void onElement(DialogContent fieldMap);

    /**
     * Finishes or resets the binding.
     */
    void reset();
}
