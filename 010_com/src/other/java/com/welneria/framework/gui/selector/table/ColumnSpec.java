/*
 * Collects chainable settings for one table column and applies them to a JTable's column model.
 * Each setter returns this, so settings can be chained. configureColumns walks the descriptor
 * array by index, so descriptor x configures model column x, and ordinal() is not consulted there.
 * Renderer and editor classes are turned into instances through an InstanceFactory, which by
 * default calls the public no-argument constructor. Only the renderer, editor and width settings
 * are copied onto columns; the other fields are only stored and returned by their getters here.
 */
package com.welneria.framework.gui.selector.table;

import com.welneria.framework.gui.TableSupport;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnSpec {

    private String header = "";
    private Class valueClass = Object.class;
    private Class<? extends TableCellRenderer> cellRendererClass = null;
    private Class<? extends TableCellEditor> cellEditorClass = null;
    private EditorContext editorContext;
    private boolean autoFit = false;
    /**
     * The defaults give a column a preferred width of 100, no upper limit and a minimum of 0.
     */
    private int preferredWidth = 100;
    private int maxWidth = Integer.MAX_VALUE;
    private int minWidth = 0;
    private CellStyle cellStyle;
    private boolean wrapText;
    private String propertyName;

    public String getHeader() {
        return header;
    }

    public ColumnSpec setHeader(String header) {
        this.header = header;
        return this;
    }

    public Class getValueClass() {
        return valueClass;
    }

    public ColumnSpec setValueClass(Class valueClass) {
        this.valueClass = valueClass;
        return this;
    }

    public Class<? extends TableCellRenderer> getCellRendererClass() {
        return cellRendererClass;
    }

    public ColumnSpec setCellRendererClass(Class<? extends TableCellRenderer> cellRenderClass) {
        this.cellRendererClass = cellRenderClass;
        return this;
    }

    public Class<? extends TableCellEditor> getCellEditorClass() {
        return cellEditorClass;
    }

    public ColumnSpec setCellEditorClass(Class<? extends TableCellEditor> cellEditClass) {
        this.cellEditorClass = cellEditClass;
        return this;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public ColumnSpec setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
        return this;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public ColumnSpec setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
        return this;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public ColumnSpec setPreferredWidth(int width) {
        this.preferredWidth = width;
        return this;
    }

    /**
     * Preferred and maximum width become equal, so the column cannot grow past this width but can
     * still shrink down to the minimum; e.g. setWidth(80) leaves the minimum at 0.
     */
    public ColumnSpec setWidth(int width) {
        setPreferredWidth(width);
        setMaxWidth(width);
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public ColumnSpec setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public ColumnSpec setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        return this;
    }

    /**
     * All three widths are pinned to the same value, so the column can neither shrink nor grow.
     */
    public ColumnSpec setFixedWidth(int width) {
        setPreferredWidth(width);
        setMinWidth(width);
        setMaxWidth(width);
        return this;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public ColumnSpec setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
        return this;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    public ColumnSpec setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
        return this;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public ColumnSpec setPropertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    public static void configureColumns(JTable table, ColumnDescriptor[] cols, int defaultMinimumWidth) {
        configureColumns(table, cols, defaultMinimumWidth, DEFAULT_FACTORY);
    }

    public static void configureColumns(JTable table, ColumnDescriptor[] cols, int defaultMinimumWidth, InstanceFactory instanceFactory) {
        final TableColumnModel columns = table.getColumnModel();
        boolean autoFit = false;
        // The descriptor array must not be longer than the column model, otherwise getColumn
        // throws.
        for (int x = 0; x < cols.length; x++) {
            final ColumnSpec spec = cols[x].getSpec();
            final TableColumn column = columns.getColumn(x);
            // Tab focus keys are installed only if no spec in the array asks for auto-fit.
            autoFit |= spec.isAutoFit();
            // A null renderer or editor class yields null, which makes JTable fall back to its
            // default for the column's class.
            column.setCellRenderer(instanceFactory.create(spec.getCellRendererClass()));
            column.setCellEditor(instanceFactory.create(spec.getCellEditorClass()));
            column.setPreferredWidth(spec.getPreferredWidth());
            column.setMaxWidth(spec.getMaxWidth());
            // The spec's minimum is raised to the caller's floor; e.g. a floor of 20 turns a
            // minimum of 0 into 20, while 50 stays 50.
            column.setMinWidth(Math.max(defaultMinimumWidth, spec.getMinWidth()));
        }
        //If auto fit columns are not used, install the tab focus keys.
        if (!autoFit) {
            TableSupport.installTabFocusKeys(table);
        }
    }

    /**
     * Lets callers decide how renderer and editor instances are created. Returning null leaves the
     * column without its own renderer or editor.
     */
    public interface InstanceFactory {
        <T> T create(Class<T> type);
    }

    private static final InstanceFactory DEFAULT_FACTORY = new InstanceFactory() {
        public <T> T create(Class<T> type) {
            // No class configured means no instance, so the column keeps its default renderer or
            // editor.
            if (type == null) return null;
            try {
                return type.getConstructor().newInstance();
            } catch (Exception ex) {
                // Any reflection failure, such as a missing public no-argument constructor,
                // becomes unchecked and stops configureColumns partway through. Columns handled
                // before that point keep their new settings.
                throw new RuntimeException(ex);
            }
        }
    };

}
