/*
 * Renders spec values in both tables and lists and translates each value's text through the
 * environment's messages, caching the result per value. Both render methods follow the same path:
 * translate the value when it and messages are present, configure the matching Swing default
 * renderer, then take its enabled state from the dialog content. The component returned is one
 * shared delegate per kind, set up again on every call.
 */
package app.swing.table;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

final class ValueCellRenderer
    implements ContentHolder, ListCellRenderer, TableCellRenderer {

    public ValueCellRenderer(CellSpec spec, EditorEnvironment messages) {
        this.messages = messages;
        this.tableRenderer = new DefaultTableCellRenderer();
        this.listRenderer = new DefaultListCellRenderer();
        this.cache = new HashMap();
        // Keys are the spec's key, then .VALUE., then the value text. For example, if
        // Objects.keyOf gave size, the value L would be looked up as size.VALUE.L.
        this.keyPrefix = new StringBuffer()
            .append(Objects.keyOf(spec))
            .append(".VALUE.")
            .toString();
    }

    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Null values, and a renderer without messages, pass the value on unchanged, so the
        // delegate shows its toString text.
        if ((value != null) && (messages != null)) {
            value = translate(value.toString());
        }
        tableRenderer.getTableCellRendererComponent(table, 
            value, isSelected, hasFocus, row, column);
        // Cells follow the content's enabled state; until setContent is called they are drawn
        // enabled.
        if (context != null) {
            tableRenderer.setEnabled(context.isEnabled());
        } else {
            tableRenderer.setEnabled(true);
        }
        return tableRenderer;
    }

    public Component getListCellRendererComponent(JList list,
        Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if ((value != null) && (messages != null)) {
            value = translate(value.toString());
        }
        listRenderer.getListCellRendererComponent(list, 
            value, index, isSelected, cellHasFocus);
        if (context != null) {
            listRenderer.setEnabled(context.isEnabled());
        } else {
            listRenderer.setEnabled(true);
        }
        return listRenderer;
    }

    // Looks up the display text of a value; falls back to the value itself.
    private String translate(String value) {
        String key = new StringBuffer()
            .append(keyPrefix).append(value)
            .toString();
        // A cache hit skips the message lookup. Once messages are present, every key looked up is
        // cached, either as its translation or as the raw value.
        String s = (String) cache.get(key);
        if (s == null) {
            if (messages != null) {
                s = messages.getString(key);
                if (s != null) {
                    // A lookup that returns the key itself means there is no translation, so the
                    // raw value is shown and cached.
                    if (s.equals(key)) {
                        s = value;
                    }
                    cache.put(key, s);
                    return s;
                }
                // A null translation caches the raw value, so the lookup is not repeated.
                cache.put(key, value);
            }
            s = value;
        }
        return s;
    }

    /**
     * Passes the argument to delegate cell renderers.
     */
    public void setContent(DialogContent context) {
        // The content is kept for the enabled check in both render methods.
        this.context = context;
        if (listRenderer instanceof ContentHolder) {
            ((ContentHolder) listRenderer).setContent(context);
        }
        if (tableRenderer instanceof ContentHolder) {
            ((ContentHolder) tableRenderer).setContent(context);
        }
    }

    public DialogContent getContent() {
        return context;
    }

    private EditorEnvironment messages;
    private final Map cache;
    private final String keyPrefix;
    private final DefaultListCellRenderer listRenderer;
    private final DefaultTableCellRenderer tableRenderer;
    private DialogContent context;

}
