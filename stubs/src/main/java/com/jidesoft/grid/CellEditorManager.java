// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;
import javax.swing.CellEditor;

/** Registry of cell editor factories by value type and {@link EditorContext}. */
public final class CellEditorManager {
    private static final Map<Class<?>, Map<EditorContext, CellEditorFactory>> FACTORIES = new HashMap<>();

    private CellEditorManager() {
    }

    public static synchronized void registerEditor(Class<?> type, CellEditorFactory factory, EditorContext context) {
        FACTORIES.computeIfAbsent(type, k -> new HashMap<>())
                .put(context == null ? EditorContext.DEFAULT_CONTEXT : context, factory);
    }

    public static void registerEditor(Class<?> type, CellEditorFactory factory) {
        registerEditor(type, factory, EditorContext.DEFAULT_CONTEXT);
    }

    public static synchronized void unregisterEditor(Class<?> type, EditorContext context) {
        Map<EditorContext, CellEditorFactory> map = FACTORIES.get(type);
        if (map != null) {
            map.remove(context == null ? EditorContext.DEFAULT_CONTEXT : context);
        }
    }

    /** Registers the editors every table can rely on: text for strings and numbers, check box for booleans. */
    public static void initDefaultEditor() {
        registerEditor(Object.class, () -> new TextFieldCellEditor(Object.class));
        registerEditor(String.class, () -> new TextFieldCellEditor(String.class));
        registerEditor(Boolean.class, BooleanCheckBoxCellEditor::new);
        registerEditor(boolean.class, BooleanCheckBoxCellEditor::new);
    }

    /** A new editor for the type and context; walks up the superclasses of type; null if none. */
    public static synchronized CellEditor getEditor(Class<?> type, EditorContext context) {
        EditorContext ctx = context == null ? EditorContext.DEFAULT_CONTEXT : context;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Map<EditorContext, CellEditorFactory> map = FACTORIES.get(c);
            if (map != null) {
                CellEditorFactory f = map.get(ctx);
                if (f != null) {
                    return f.create();
                }
            }
        }
        if (!ctx.equals(EditorContext.DEFAULT_CONTEXT)) {
            return getEditor(type, EditorContext.DEFAULT_CONTEXT);
        }
        return null;
    }
}
