// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Renders a command of a {@link ShortcutEditor}: its name and shortcuts; commands whose shortcuts
 * differ from the parent schema's are drawn in the "modified" color.
 */
public class CommandListCellRenderer extends DefaultListCellRenderer {
    protected Color COLOR_MODIFIED = new Color(0, 0, 192);
    protected Color COLOR_MODIFIED_SELECTED = UIManager.getColor("List.selectionForeground");
    protected Color COLOR_DEFAULT = UIManager.getColor("List.foreground");
    protected Color COLOR_DEFAULT_SELECTED = UIManager.getColor("List.selectionForeground");
    protected Color COLOR_DISABLE = UIManager.getColor("Label.disabledForeground");
    private final ShortcutEditor editor;

    public CommandListCellRenderer(ShortcutEditor editor) {
        this.editor = editor;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        ShortcutSchema schema = editor == null ? null : editor.getShortcutSchema();
        String key = value == null ? "" : value.toString();
        StringBuilder text = new StringBuilder(key);
        boolean modified = false;
        if (schema != null) {
            Shortcut[] shortcuts = schema.getShortcuts(key);
            if (shortcuts.length > 0) {
                text.append("   ");
                for (int i = 0; i < shortcuts.length; i++) {
                    text.append(i > 0 ? ", " : "").append(shortcuts[i]);
                }
            }
            ShortcutSchema parent = schema.getParent();
            modified = parent != null && !Arrays.equals(parent.getShortcuts(key), shortcuts);
        }
        setText(text.toString());
        Color fg = modified ? (isSelected ? COLOR_MODIFIED_SELECTED : COLOR_MODIFIED)
                : (isSelected ? COLOR_DEFAULT_SELECTED : COLOR_DEFAULT);
        if (!list.isEnabled()) {
            fg = COLOR_DISABLE;
        }
        if (fg != null) {
            setForeground(fg);
        }
        return this;
    }
}
