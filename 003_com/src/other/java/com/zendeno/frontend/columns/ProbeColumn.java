/*
 * Table column bound to one probe field, reading the record value at that field's index. The
 * create factory picks a class by field type: count types get CountColumn, model-instruction
 * fields get ModelInstructionsColumn, and all other types get a plain ProbeColumn. The constructor
 * builds a space-free identifier from the field label, and this identifier serves as both the
 * column name and the column key. It also copies the grouping and footer settings from the field.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.text.Identifiers;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.agent.probe.structures.FieldType;
import com.zendeno.agent.probe.structures.ProbeField;
import com.zendeno.frontend.controlobjects.base.AbstractDataView;
import com.zendeno.frontend.data.model.beans.values.ValueType;
import com.zendeno.frontend.data.model.export.DataType;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.data.model.grid.ColumnKey;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.probeview2.AbstractEventsView;
import com.zendeno.views.options.Scale;

public class ProbeColumn extends BaseColumn
{
    private final ProbeField probe;
    private final String label;
    protected final int index;

    public static ProbeColumn create(ProbeField probe, int index, AbstractEventsView<?, ?> view)
    {
        // Count types are tested first, so they take precedence over the MODEL_INSTRUCTIONS check.
        if (FieldType.isCountType(probe.getType()))
        {
            return new CountColumn(probe, index, view);
        }
        else if (probe.getType() == FieldType.MODEL_INSTRUCTIONS)
        {
            return new ModelInstructionsColumn(probe, index, view);
        }
        else
        {
            return new ProbeColumn(probe, index, view);
        }
    }

    protected ProbeColumn(ProbeField probe, int index, AbstractEventsView<?, ?> view)
    {
        super(probe.getTitle(), view);
        this.probe = probe;
        // Spaces are removed before conversion, so a label such as "Call Count" reaches
        // Identifiers.toIdentifier as "CallCount".
        label = Identifiers.toIdentifier(probe.getLabel().replaceAll(" ", ""), true);
        this.index = index;
        // The field's grouped flag sets highlighting here and also drives getSortPriority and
        // isGrouped.
        setHighlighted(probe.isGrouped());
        // An empty footer from the field leaves the column's footer untouched.
        if (!probe.getFooter().isEmpty())
        {
            setFooter(probe.getFooter());
        }
        initialize();
    }

    @Override
    protected boolean isHidden()
    {
        return false;
    }

    @Override
    public Object getValue(ProbeRecord bean)
    {
        return bean.getValueAt(index);
    }

    @Override
    public int getPreferredWidth()
    {
        FieldType type = probe.getType();
        // INT, LONG and INT_COUNT fields get 100px; every other type gets 150px.
        if (type == FieldType.INT || type == FieldType.LONG || type == FieldType.INT_COUNT)
        {
            return 100;
        }
        else
        {
            return 150;
        }
    }

    @Override
    protected int getSortPriority()
    {
        // Grouped fields report -1; all others report 3.
        return probe.isGrouped() ? -1 : 3;
    }

    @Override
    public ColumnType getType()
    {
        return AbstractDataView.toValueType(probe);
    }

    @Override
    public String getColumnKey(ColumnKey key)
    {
        return label;
    }

    @Override
    public String getName()
    {
        return label;
    }

    @Override
    public boolean isGrouped()
    {
        return probe.isGrouped();
    }

    /**
     * Count variant whose numeric value comes from the record's additional int at this column's
     * index instead of getValueAt, with its summary calculated.
     */
    private static class CountColumn extends ProbeColumn
    {
        private CountColumn(ProbeField probe, int index, AbstractEventsView<?,?> view)
        {
            super(probe, index, view);
        }

        @Override
        public ColumnDefinition.SummaryMode getCalculationType()
        {
            return ColumnDefinition.SummaryMode.CALCULATE;
        }

        public long getCount(ProbeRecord bean)
        {
            return bean.getAdditionalInt(index);
        }

        @Override
        public DataType getCountType()
        {
            return DataType.COUNT;
        }

        @Override
        public Scale getFormat()
        {
            return null;
        }

        @Override
        public ValueType getValueType()
        {
            return ValueType.COUNT;
        }

        @Override
        public long getLongValue(Object value)
        {
            // The value passed in must be the whole ProbeRecord, not a cell value, because it is
            // cast and read through getCount.
            return getCount((ProbeRecord)value);
        }
    }
}
