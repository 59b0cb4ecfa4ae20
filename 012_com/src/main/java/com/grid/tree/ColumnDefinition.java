/*
 * Holds the display settings for one table column: header name, value class, renderer and editor
 * classes, editor context, style, a frozen flag and three widths. Every setter and every short
 * alias returns the same instance, so a definition can be built in one chained expression.
 * ExpandableTableModel reads the name, type, style and frozen flag.
 * ExpandableTablePane.configureColumns creates renderer and editor instances from the stored
 * classes and copies the widths onto each TableColumn. Nothing is validated, so the minimum,
 * preferred and maximum widths may be set in any order and in any relation to each other.
 */
package com.grid.tree;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Specification of a column in a list.
 * It contains as delegate all settings that need to be set for a {@link javax.swing.table.TableColumn}.
 */
public class ColumnDefinition {

    /**
     * Stays empty unless set; ExpandableTableModel returns it as the column header text.
     */
    private java.lang.String name = ""; // wished default value
    /**
     * Raw class that the model reports as the column class and that EnumRow.getCellClass returns
     * as the cell class; it starts as Object.
     */
    private java.lang.Class                            type;
    /**
     * Stored as a class, not an instance: the pane creates a fresh renderer through its
     * no-argument constructor each time columns are configured. A null value leaves the table to
     * pick a renderer by column class.
     */
    private java.lang.Class<? extends TableCellRenderer>      renderer;
    private java.lang.Class<? extends TableCellEditor>        editor;
    private EditorContext                              editorContext;
    /**
     * When true, ExpandableTableModel reports every cell of this column as editable, whatever the
     * superclass answer.
     */
    private boolean                                    frozen;
    private int                                        preferredWidth;
    private int                                        maxWidth;
    private int                                        minWidth;
    private CellStyle                                  style;
    /**
     * Defaults are preferred width 100, no effective maximum and minimum 0. The pane later raises
     * the minimum to at least its own floor of 50 pixels.
     */
    public ColumnDefinition() {
        type = Object.class;
        renderer     = null;
        editor       = null;
        frozen       = false;
        preferredWidth = 100;
        maxWidth       = Integer.MAX_VALUE;
        minWidth = 0;
    }

    public java.lang.String getName() {
        return name;
    }

    /**
     * Returns this, like every setter here, so the chained form shown in ColumnSpec works.
     */
    public ColumnDefinition setName(final java.lang.String name) {
        this.name = name;
        return this;
    }

    public java.lang.Class getType() {
        return type;
    }

    public ColumnDefinition setType(final java.lang.Class type) {
        this.type = type;
        return this;
    }

    public java.lang.Class<? extends TableCellRenderer> getRenderer() {
        return renderer;
    }

    public ColumnDefinition setRenderer(final java.lang.Class<? extends TableCellRenderer> renderer) {
        this.renderer = renderer;
        return this;
    }

    public java.lang.Class<? extends TableCellEditor> getEditor() {
        return editor;
    }

    public ColumnDefinition setEditor(final java.lang.Class<? extends TableCellEditor> editor) {
        this.editor = editor;
        return this;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public ColumnDefinition setFrozen(final boolean frozen) {
        this.frozen = frozen;
        return this;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public ColumnDefinition setPreferredWidth(final int preferredWidth) {
        this.preferredWidth = preferredWidth;
        return this;
    }

    /**
     * Pins the preferred and maximum width to one value but leaves the minimum alone. For example,
     * setFixedWidth(80) gives preferred 80, max 80 and min 0, and configureColumns then applies a
     * minimum of 50.
     */
    public ColumnDefinition setFixedWidth(final int width) {
        setPreferredWidth(width);
        setMaxWidth(width);
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public ColumnDefinition setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public ColumnDefinition setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        return this;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public ColumnDefinition setEditorContext(final EditorContext editorContext) {
        this.editorContext = editorContext;
        return this;
    }

    public CellStyle getStyle() {
        return style;
    }

    public ColumnDefinition setStyle(final CellStyle style) {
        this.style = style;
        return this;
    }

    /*
     * The same settings in the short builder form some column enums use.
     */

    public ColumnDefinition name(final java.lang.String name) {
        return setName(name);
    }

    public ColumnDefinition type(final java.lang.Class type) {
        return setType(type);
    }

    public ColumnDefinition editor(final java.lang.Class<? extends TableCellEditor> editor) {
        return setEditor(editor);
    }

    public ColumnDefinition renderer(final java.lang.Class<? extends TableCellRenderer> renderer) {
        return setRenderer(renderer);
    }

    /**
     * Sets only the preferred width; the maximum is unchanged.
     */
    public ColumnDefinition width(final int preferredWidth) {
        return setPreferredWidth(preferredWidth);
    }

    public ColumnDefinition minWidth(final int minWidth) {
        return setMinWidth(minWidth);
    }

    public ColumnDefinition editorContext(final EditorContext editorContext) {
        return setEditorContext(editorContext);
    }
}
