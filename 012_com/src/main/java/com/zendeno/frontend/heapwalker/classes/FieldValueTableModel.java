/*
 * Presents heap object fields as a three-column Swing table (index, field name, value) on top of
 * SortableTableModel, with subclasses supplying the rows' index, name parts, value text and a
 * removal test. Each cell is fetched through getValueAt, which routes the column to one of the
 * abstract getters and also sets the value renderer's query. Sorting goes through RowComparator,
 * which reads the sort column and direction from the superclass. Reference values are turned into
 * display text by formatValue, which looks up String contents through the heap source's snapshot
 * and memoizes them in stringCache until clearCache is called.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.app.ui.TableRenderers;
import com.app.ui.cells.StringMatcher;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.heapwalker.detail.classes.source.HeapSource;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.sf.retrotranslator.runtime.java.lang._Integer;

/**
 * Subclasses decide what a row object is; every column getter, the comparator and filter pass the
 * row object back to the abstract methods unchanged.
 */
public abstract class FieldValueTableModel extends SortableTableModel
{
    protected static final String REFERENCE_VALUE = "[reference]";
    protected static final String NULL_VALUE = "null";

    protected static final int COLUMN_COUNT = 3;

    protected static final int COLUMN_NUMBER = 0;
    protected static final int COLUMN_FIELD_NAME = 1;
    protected static final int COLUMN_VALUE = 2;

    private static final int NUMBER_WIDTH = 50;
    private static final int DEFAULT_WIDTH = 50;
    private static final int FIELD_NAME_WIDTH = 300;
    private static final int VALUE_WIDTH = 150;

    /**
     * Only the value renderer's query changes after construction; getValueAt sets it on each cell
     * fetch.
     */
    protected TableRenderers.StyledCellRenderer valueRenderer, indexRenderer;
    protected TableRenderers.MultiLabelRenderer fieldNameRenderer;

    /**
     * Keyed by the reference id object passed to formatValue, so the same id always maps to the
     * same quoted text or REFERENCE_VALUE until clearCache runs.
     */
    protected Map<Object,String> stringCache = new HashMap<Object, String>();

    private HeapSource<?> source;


    public FieldValueTableModel(HeapSource<?> source)
    {
        super(source);

        this.source = source;
        // Index 0 holds the plain font and index 1 the bold one; the colors array is passed to the
        // field-name renderer with both slots left null.
        Font[] fonts = new Font[2];
        Font font = new JLabel().getFont();
        fonts[0] = font.deriveFont(Font.PLAIN);
        fonts[1] = font.deriveFont(Font.BOLD);
        Color[] colors = new Color[2];

        valueRenderer = new TableRenderers.StyledCellRenderer(2, false, true);
        indexRenderer = new TableRenderers.StyledCellRenderer(4, false, true);
        fieldNameRenderer = new TableRenderers.MultiLabelRenderer(2, false, true, 2, fonts, colors);
    }


    protected boolean matches(Object o, String query)
    {
        return StringMatcher.matchesAny(getFieldNames(o), query, false);
    }


    public void clearCache()
    {
        stringCache.clear();
    }


    /**
     * Rows at or past getRowCount() yield null rather than an exception, while an unknown column
     * throws.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (rowIndex >= getRowCount()) {
            return null;
        }

        // The query is set on the shared value renderer as a side effect of fetching, so it
        // reflects whichever row was requested last: the header text for the selected row and null
        // for every other row.
        if (rowIndex == selectedRow) {
            valueRenderer.setQuery(getHeaderText());
        } else {
            valueRenderer.setQuery(null);
        }

        Object o = getRow(rowIndex);
        switch (columnIndex){
            case COLUMN_NUMBER:
                return _Integer.valueOf(getIndex(o));
            case COLUMN_FIELD_NAME:
                return getFieldNames(o);
            case COLUMN_VALUE:
                return getValueText(o);
        }
        throw new IllegalArgumentException("column " + columnIndex);
    }


    protected abstract int getIndex(Object o);


    protected abstract String[] getFieldNames(Object object);


    protected abstract String getValueText(Object object);


    protected abstract boolean shouldRemove(Object object);


    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }


    public String getColumnName(int columnIndex)
    {
        switch (columnIndex){
            case COLUMN_NUMBER:
                return "Number";
            case COLUMN_FIELD_NAME:
                return "Field name";
            case COLUMN_VALUE:
                return "Value";
        }
        throw new IllegalArgumentException("column " + columnIndex);
    }


    public TableCellRenderer getCellRenderer(int column)
    {
        switch (column){
            case COLUMN_NUMBER:
                return indexRenderer;
            case COLUMN_FIELD_NAME:
                return fieldNameRenderer;
            case COLUMN_VALUE:
                return valueRenderer;
        }
        throw new IllegalArgumentException("column " + column);
    }


    protected Comparator<Object> createComparator()
    {
        return new RowComparator();
    }


    /**
     * Gives a two-part name for the field-name column: the verbose type from the signature, then
     * the field name, each with trailing spaces that separate the parts when rendered.
     */
    protected String[] getFieldDescription(FieldInfo field)
    {
        return new String[]{
            SignatureParser.getVerbose(field.getSignature()) + "  ",
            field.getName() + " "
        };
    }


    /**
     * Removes rows in place through the iterator and returns the same list, so the caller's list
     * is modified.
     */
    protected ArrayList<? extends Object> filter(ArrayList<? extends Object> list)
    {
        for (Iterator<? extends Object> it = list.iterator(); it.hasNext();) {
            Object o = it.next();
            if (shouldRemove(o)) {
                it.remove();
            }
        }

        return list;
    }


    protected int getColumnWidth(int column)
    {
        switch (column) {
            case COLUMN_NUMBER:
                return NUMBER_WIDTH;
            case COLUMN_FIELD_NAME:
                return FIELD_NAME_WIDTH;
            case COLUMN_VALUE:
                return VALUE_WIDTH;
        }
        throw new IllegalArgumentException("column " + column);
    }


    protected int getColumnMinWidth(int column)
    {
        switch(column) {
            default:
                return DEFAULT_WIDTH;
        }
    }


    /**
     * Capping the number column's maximum width at its starting width keeps it from growing when
     * the table is resized.
     */
    protected TableColumn createColumn(int column)
    {
        TableColumn tc = super.createColumn(column);

        if (column == COLUMN_NUMBER) {
            tc.setMaxWidth(tc.getWidth());
        }

        return tc;
    }


    protected int defaultSortColumn()
    {
        return COLUMN_NUMBER;
    }


    /**
     * Hook that runs before the index comparison on the number column; returning nonzero lets a
     * subclass group rows first, and the default of 0 leaves ordering to the index alone.
     */
    protected int compareExtra(Object o1, Object o2)
    {
        return 0;
    }


    /**
     * Resolves a field's reference id to display text: 0 gives "null", a non-String field gives
     * "[reference]", and a String field gives its quoted contents. The id must be a Long or the
     * cast fails.
     */
    protected String formatValue(FieldInfo field, Object referenceId)
    {
        long id = ((Long) referenceId).longValue();
        if (id == 0)
            return NULL_VALUE;

        if (!field.getSignature().equals("Ljava/lang/String;"))
            return REFERENCE_VALUE;

        // Both found strings and failed lookups are cached, so a missing string is looked up once
        // and then shown as "[reference]" from the cache.
        String s = stringCache.get(referenceId);
        if (s == null) {
            String string = source.getSnapshot().getStrings().getStringById(id);
            if (string == null) {
                s = REFERENCE_VALUE;
            } else {
                s = "\"" + string + "\"";
            }
            stringCache.put(referenceId, s);
        }
        return s;
    }


    public class RowComparator implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            int sign = 1;
            int result = 0;
            // For indices 3 and 5, compareInts returns 1 and the -1 factor makes it -1, so
            // ascending order puts 3 first; descending then flips the sign at the end.
            switch (getSortColumn()) {
                case COLUMN_NUMBER:
                    result = compareExtra(o1, o2);
                    if (result == 0) {
                        result = -1 * compareInts(getIndex(o1), getIndex(o2));
                    }
                    break;
                case COLUMN_FIELD_NAME:
                    // Only the first element of the name array is compared, which for arrays from
                    // getFieldDescription is the verbose type text rather than the field name.
                    String s1 = getFieldNames(o1)[0];
                    String s2 = getFieldNames(o2)[0];
                    // A null on either side makes the pair compare equal and skips the descending
                    // sign flip.
                    if (s1 == null || s2 == null)
                        return 0;
                    result = s1.compareTo(s2);
                    break;
                case COLUMN_VALUE:
                    s1 = getValueText(o1);
                    s2 = getValueText(o2);
                    if (s1 == null || s2 == null)
                        return 0;
                    result = s1.compareTo(s2);
                    break;
            }
            if (isSortDescending()) {
                sign = -1;
            }
            return result * sign;
        }


        public boolean equals(Object o)
        {
            return o == this;
        }


        /**
         * Orders in reverse (larger first); callers negate the result to get ascending order.
         */
        protected int compareInts(int i1, int i2)
        {
            if (i1 > i2)
                return -1;
            else if (i1 < i2)
                return 1;
            return 0;
        }

    }
}
