/*
 * Holds one column's settings as a fluent builder whose setters return the same instance, and
 * copies them onto a JTable's column model. applyColumnsWith walks the ColumnDef array in order
 * and pairs entry i with model column i. Renderer and editor classes are turned into new objects
 * through an InstanceFactory. The default factory calls each class's public no-argument
 * constructor and returns null for a null class, which leaves the table's default renderer or
 * editor in place. After the loop, focus transfer is installed on the table according to the
 * columns' auto-size flags.
 */
package com.welneria.framework.gui.grid.table;

import com.welneria.framework.gui.TableUtils;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnConfig
{
    private String title = "";
    /**
     * Reported as the column class by ConfigTableModel.getColumnClass and by
     * EnumRow.getColumnType.
     */
    private Class valueType = Object.class;
    private Class<? extends TableCellRenderer> renderer = null;
    private Class<? extends TableCellEditor> editor = null;
    private EditorContext editorContext;
    /**
     * ConfigTableModel.isCellEditable reads this flag to treat the cell as editable without asking
     * the base model, and applyColumnsWith reads it to decide on focus transfer.
     */
    private boolean autoSize = false;
    /**
     * Defaults are 100 preferred, unbounded max and 0 min; applyColumnsWith raises the min to at
     * least widthOffset.
     */
    private int preferredWidth = 100;
    private int maxWidth = Integer.MAX_VALUE;
    private int minWidth = 0;

    private CellStyle cellStyle;

    /**
     * Allows editing of this column even when the panel has editing disabled; see
     * ConfigTableModel.isCellEditable.
     */
    private boolean editable;

    private String tooltip;

    // Creates renderers and editors through their public no-argument constructor
    private static final InstanceFactory defaultFactory = new InstanceFactory()
    {
        @Override
        public <T> T create(Class<T> type)
        {
            if (type == null) {
                return null;
            }
            try
            {
                // Any failure, such as no public no-argument constructor or a constructor that
                // throws, is wrapped in a RuntimeException, so applyColumns stops at the first bad
                // class.
                return (T) type.getConstructor(new Class[0]).newInstance(new Object[0]);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }
    };

    public String getTitle()
    {
        return this.title;
    }

    public ColumnConfig setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public Class getValueType()
    {
        return this.valueType;
    }

    public ColumnConfig setValueType(Class valueType)
    {
        this.valueType = valueType;
        return this;
    }

    public Class<? extends TableCellRenderer> getRenderer()
    {
        return this.renderer;
    }

    public ColumnConfig setRenderer(Class<? extends TableCellRenderer> renderer)
    {
        this.renderer = renderer;
        return this;
    }

    public Class<? extends TableCellEditor> getEditor()
    {
        return this.editor;
    }

    public ColumnConfig setEditor(Class<? extends TableCellEditor> editor)
    {
        this.editor = editor;
        return this;
    }

    public boolean isAutoSize()
    {
        return this.autoSize;
    }

    public ColumnConfig setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
        return this;
    }

    public boolean isEditable()
    {
        return this.editable;
    }

    public ColumnConfig setEditable(boolean editable)
    {
        this.editable = editable;
        return this;
    }

    public int getPreferredWidth()
    {
        return this.preferredWidth;
    }

    public ColumnConfig setPreferredWidth(int preferredWidth)
    {
        this.preferredWidth = preferredWidth;
        return this;
    }

    /**
     * Pins preferred and max width but leaves min alone, so the column can still shrink;
     * setFixedWidth(80) gives 80/80/0.
     */
    public ColumnConfig setFixedWidth(int width)
    {
        setPreferredWidth(width);
        setMaxWidth(width);
        return this;
    }

    public int getMaxWidth()
    {
        return this.maxWidth;
    }

    public ColumnConfig setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
        return this;
    }

    public int getMinWidth()
    {
        return this.minWidth;
    }

    public ColumnConfig setMinWidth(int minWidth)
    {
        this.minWidth = minWidth;
        return this;
    }

    /**
     * Unlike setFixedWidth, this also pins the min, so the column can neither grow nor shrink.
     */
    public ColumnConfig setAllWidths(int width) {
        setPreferredWidth(width);
        setMinWidth(width);
        setMaxWidth(width);
        return this;
    }

    public EditorContext getEditorContext()
    {
        return this.editorContext;
    }

    public ColumnConfig setEditorContext(EditorContext editorContext)
    {
        this.editorContext = editorContext;
        return this;
    }

    public CellStyle getCellStyle()
    {
        return this.cellStyle;
    }

    public ColumnConfig setCellStyle(CellStyle cellStyle)
    {
        this.cellStyle = cellStyle;
        return this;
    }

    public String getTooltip()
    {
        return this.tooltip;
    }

    public ColumnConfig setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
        return this;
    }

    public static void applyColumns(JTable table, ColumnDef[] columns, int widthOffset)
    {
        applyColumnsWith(table, columns, widthOffset, defaultFactory);
    }

    /**
     * The column model must have at least columns.length columns, or getColumn throws; any extra
     * model columns are left untouched.
     */
    public static void applyColumnsWith(JTable table, ColumnDef[] columns, int widthOffset, InstanceFactory customFactory)
    {
        TableColumnModel cm = table.getColumnModel();
        boolean focusTransfer = false;
        for (int i = 0; i < columns.length; i++)
        {
            ColumnConfig config = columns[i].getConfig();
            TableColumn column = cm.getColumn(i);

            // OR-accumulates, so a single auto-size column anywhere in the array is enough to
            // change the outcome after the loop.
            focusTransfer |= config.isAutoSize();

            // Each call builds fresh renderer and editor instances, so no two columns share one.
            column.setCellRenderer(customFactory.create(config.getRenderer()));
            column.setCellEditor(customFactory.create(config.getEditor()));

            column.setPreferredWidth(config.getPreferredWidth());

            column.setMaxWidth(config.getMaxWidth());
            // widthOffset acts as a floor for the min width only: an offset of 20 with min 0 gives
            // 20, and with min 50 gives 50.
            int cm2 = Math.max(widthOffset, config.getMinWidth());

            column.setMinWidth(cm2);
        }
        // Only installed when no column is flagged as auto-size
        if (!(focusTransfer)) {
            TableUtils.installFocusTransfer(table);
        }
    }

    public static abstract interface InstanceFactory
    {
        public abstract <T> T create(Class<T> paramClass);
    }
}
