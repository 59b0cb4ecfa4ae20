// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** Registry of cell renderers by value type and {@link EditorContext}. */
public final class CellRendererManager {
    private static final Map<Class<?>, Map<EditorContext, TableCellRenderer>> RENDERERS = new HashMap<>();

    private CellRendererManager() {
    }

    public static synchronized void registerRenderer(Class<?> type, TableCellRenderer renderer, EditorContext context) {
        RENDERERS.computeIfAbsent(type, k -> new HashMap<>())
                .put(context == null ? EditorContext.DEFAULT_CONTEXT : context, renderer);
    }

    public static void registerRenderer(Class<?> type, TableCellRenderer renderer) {
        registerRenderer(type, renderer, EditorContext.DEFAULT_CONTEXT);
    }

    /** Registers plain text rendering for any object and a check box for booleans. */
    public static void initDefaultRenderer() {
        registerRenderer(Object.class, new DefaultTableCellRenderer());
        registerRenderer(Boolean.class, new BooleanCheckBoxCellRenderer());
        registerRenderer(boolean.class, new BooleanCheckBoxCellRenderer());
    }

    /** The renderer for the type and context; walks up the superclasses of type; null if none. */
    public static synchronized TableCellRenderer getRenderer(Class<?> type, EditorContext context) {
        EditorContext ctx = context == null ? EditorContext.DEFAULT_CONTEXT : context;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Map<EditorContext, TableCellRenderer> map = RENDERERS.get(c);
            if (map != null && map.get(ctx) != null) {
                return map.get(ctx);
            }
        }
        if (!ctx.equals(EditorContext.DEFAULT_CONTEXT)) {
            return getRenderer(type, EditorContext.DEFAULT_CONTEXT);
        }
        return null;
    }
}
