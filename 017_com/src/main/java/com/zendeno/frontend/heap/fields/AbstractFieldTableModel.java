/*
 * Provides a three-column table model (number, field name, value) in which subclass hooks decide
 * each row's number, name, value text and visibility. getValueAt sends each cell to those hooks,
 * filterRows drops hidden rows, and ColumnComparator orders rows by the current sort column and
 * direction through the same hooks. describeValue turns a heap reference ID into display text,
 * reading string contents through the session string cache and keeping the result in valueCache
 * until clearCache is called. Name cells can carry the markup built by formatStyled, which the
 * name renderer reads because markup is enabled on it.
 */
package com.zendeno.frontend.heap.fields;

import com.common.gui.swing.CellRenderers.StyledRenderer;
import com.common.gui.swing.util.TextMatcher;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.frontend.components.table.model.ObjectTableModel;
import com.zendeno.frontend.heap.dump.fields.browser.InstanceBrowser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractFieldTableModel extends ObjectTableModel
{
	protected static final String REFERENCE_TEXT = "[reference]";
    protected static final String NULL_TEXT = "null";
    protected static final int COLUMN_COUNT = 3;
    protected static final int COLUMN_NUMBER = 0;
    protected static final int COLUMN_NAME = 1;
    protected static final int COLUMN_VALUE = 2;
    private static final int DEFAULT_WIDTH = 60;
    private static final int NUMBER_WIDTH = 70;
    private static final int NAME_WIDTH = 300;
    private static final int VALUE_WIDTH = 150;
	protected StyledRenderer valueRenderer;
	protected StyledRenderer numberRenderer;
    protected StyledRenderer nameRenderer;
    /**
     * Keyed by the boxed instance ID passed to describeValue. Strings whose text was unavailable
     * also get an entry holding the reference placeholder, so a failed lookup is not repeated
     * until clearCache.
     */
    protected Map<Object,String> valueCache = new HashMap<Object, String>();
	private InstanceBrowser<?> heapView;

	public AbstractFieldTableModel(InstanceBrowser<?> heapView)
	{
		super(heapView);
		this.heapView = heapView;
		valueRenderer = new StyledRenderer(SwingConstants.LEFT, false, true);
		numberRenderer = new StyledRenderer(SwingConstants.RIGHT, false, true);
		nameRenderer = new StyledRenderer(SwingConstants.LEFT, false, true);
        // Only the name column reads markup, which matches the styled text that describeField
        // produces.
        nameRenderer.setMarkupEnabled(true);
    }

    @Override
    protected boolean matchesFilter(Object rowObject, String filterString)
    {
        // Filtering compares against the plain text of the field name, so markup in a styled name
        // does not affect matches.
        return TextMatcher.matches(TextMatcher.plainText(getFieldName(rowObject)), filterString, false);
    }

    public void clearCache()
    {
        valueCache.clear();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
	{
        if(rowIndex >= getRowCount())
            return null;
        // One renderer serves every row, so the highlight is set for the highlighted row and
        // cleared for every other row; otherwise one row's highlight would carry into the next.
        if(rowIndex == highlightedRow)
            nameRenderer.setHighlight(getHighlightText());
        else
            nameRenderer.setHighlight(null);
        Object rowObject = getRowObject(rowIndex);
        switch(columnIndex)
        {
            case COLUMN_NUMBER:
                return getNumber(rowObject);
            case COLUMN_NAME:
                return getFieldName(rowObject);
            case COLUMN_VALUE:
                return getValueText(rowObject);
            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
	}

    protected abstract int getNumber(Object rowObject);
    protected abstract String getFieldName(Object rowObject);
    protected abstract String getValueText(Object rowObject);
    protected abstract boolean isHidden(Object rowObject);

    public int getColumnCount()
	{
		return 3;
	}

	@Override
	public String getColumnName(int columnIndex)
	{
        switch(columnIndex)
        {
            case COLUMN_NUMBER:
                return "Number";
            case COLUMN_NAME:
                return "Field name";
            case COLUMN_VALUE:
                return "Value";
            default:
                throw new IllegalArgumentException("column " + columnIndex);
        }
    }

    @Override
    public TableCellRenderer getCellRenderer(int column)
	{
        switch(column)
        {
            case COLUMN_NUMBER:
                return numberRenderer;
            case COLUMN_NAME:
                return nameRenderer;
            case COLUMN_VALUE:
                return valueRenderer;
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    @Override
    protected Comparator<Object> createComparator()
	{
		return new ColumnComparator();
	}

    protected String describeField(FieldInfo field)
	{
		return formatStyled(SignatureParser.getVerbose(field.getSignature()), field.getName());
	}

    @Override
    protected ArrayList<?> filterRows(ArrayList<?> rows)
    {
        Iterator<?> it = rows.iterator();
        while(it.hasNext())
        {
            if(isHidden(it.next()))
                it.remove();
        }
        return rows;
    }

    public class ColumnComparator implements Comparator<Object>
	{
		public int compare(Object ri1, Object ri2) {
            int d = 0;
            switch(getSortColumn())
            {
                // Rows are ranked by compareSecondary first, and only ties fall through to the
                // number. compareInts is reversed, so negating it gives ascending numbers: with 5
                // and 3 it returns -1, d becomes 1, and 5 sorts after 3 before the direction flip.
                case COLUMN_NUMBER:
                {
                    d = compareSecondary(ri1, ri2);
                    if(d == 0)
                    {
                        int r1 = getNumber(ri1);
                        int r2 = getNumber(ri2);
                        d = -1 * compareInts(r1, r2);
                    }
                }
                break;
                case COLUMN_NAME:
                {
                    String n1 = getFieldName(ri1);
                    String n2 = getFieldName(ri2);
                    // A null name or value makes the pair compare equal and returns before the
                    // direction flip.
                    if(n1 == null || n2 == null)
                        return 0;
                    d = n1.compareTo(n2);
                }
                break;
                case COLUMN_VALUE:
                {
                    String v1 = getValueText(ri1);
                    String v2 = getValueText(ri2);
                    if(v1 == null || v2 == null)
                        return 0;
                    d = v1.compareTo(v2);
                }
                break;
            }
            // An unrecognized sort column leaves d at 0, so every row compares equal.
            return d * (isSortDescending() ? -1 : 1);
        }

        @Override
        public boolean equals(Object obj)
		{
			return obj == this;
		}

		protected int compareInts(int i1, int i2)
		{
			if(i1 > i2)
				return -1;
			if(i1 < i2)
				return 1;
			return 0;
		}
	}

	@Override
	protected int getColumnWidth(int column)
	{
        switch(column)
        {
            case 0:
                return NUMBER_WIDTH;
            case 1:
                return NAME_WIDTH;
            case 2:
                return VALUE_WIDTH;
            default:
                throw new IllegalArgumentException("column " + column);
        }
    }

    @Override
    protected int getRowHeight(int row)
	{
		switch(row)
		{
			default:
				return DEFAULT_WIDTH;
		}
	}

    @Override
    protected int getMaxColumnWidth(int column)
	{
        switch(column)
        {
            // The number column's maximum is the same 70 it is given as its width; every other
            // column returns -1.
            case COLUMN_NUMBER:
                return NUMBER_WIDTH;
            default:
                return -1;
        }
    }

    @Override
    protected int getPinnedColumnCount()
	{
		return 0;
	}

    /**
     * Returns 0 by default, which leaves number-column ordering to the number alone; subclasses
     * can rank rows ahead of that comparison.
     */
    protected int compareSecondary(Object rowInfo1, Object rowInfo2)
	{
		return 0;
	}

    /**
     * Appends a bold-style marker to the text: formatStyled("int", "count") yields "int
     * {count:bold}".
     */
    protected String formatStyled(String text, String style)
	{
		return text + " {" + style + ":bold}";
	}

    protected String describeValue(FieldInfo fieldInfo, Object value)
	{
		// The value must be a Long instance ID. An ID of 0 is a null reference and shows as the
		// null text.
		long instanceID = (Long) value;
		if(instanceID == 0L)
            return NULL_TEXT;
		// Only fields whose JVM signature is java.lang.String have their contents resolved; any
		// other reference type shows the placeholder without a lookup.
		if(fieldInfo.getSignature().equals("Ljava/lang/String;")) {
			String string = valueCache.get(value);
			if (string == null) {
				String text = heapView.getSession().getStringCache().getStringValue(instanceID);
                // If the string cache has no text for the ID, the placeholder is cached instead.
                // Otherwise the text is wrapped in double quotes, so contents abc show as "abc".
                if(text == null)
                    string = REFERENCE_TEXT;
                else
                    string = "\"" + text + "\"";
				valueCache.put(value, string);
			}
			return string;
		} else
			return REFERENCE_TEXT;
	}
}
