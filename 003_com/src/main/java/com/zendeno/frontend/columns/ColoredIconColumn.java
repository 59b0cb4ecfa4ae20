/*
 * Abstract table column that shows each record's key id as a colored name, with an icon supplied
 * by the subclass through iconFor. The constructor pairs every name in the color scheme with
 * either the scheme's color at that index or a palette color, and stores the pairs in an array.
 * The renderer subtracts an offset of 10 from the cell value to pick a color from that array. Its
 * text comes from the scheme using the raw, unshifted value. The column cannot be sorted and
 * reports a custom type.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Renderers;
import com.welneria.framework.gui.cells.StyledCellRenderer;
import com.zendeno.agent.probe.structures.ColorScheme;
import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.core.graphics.Palette;
import com.zendeno.frontend.views.probes.common.ColorEntry;
import com.zendeno.frontend.data.model.grid.ColumnKey;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.probeview2.AbstractEventsView;
import com.zendeno.frontend.probeview2.EventTypeKey;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JTable;

public abstract class ColoredIconColumn extends BaseColumn
{
    /**
     * Filled once in the constructor; index i holds the name and color for scheme entry i, so its
     * length always equals the number of names.
     */
    private ColorEntry[] items;
    private ColorScheme structure;

    protected ColoredIconColumn(String label, ColorScheme structure, AbstractEventsView<?,?> view)
    {
        super(label, view);

        this.structure = structure;

        String[] names = structure.getNames();
        int[] colors = structure.getColors();

        int count = names.length;
        items = new ColorEntry[count];

        for (int i = 0; i < count; i++)
        {
            // When the scheme has fewer colors than names, the missing ones come from the palette
            // by index; with 3 names and 2 colors, entry 2 takes Palette.colorAt(2).
            Color color = colors.length > i ? new Color(colors[i]) : Palette.colorAt(i);
            items[i] = new ColorEntry(names[i], color, i);
        }
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    protected abstract Icon iconFor(Integer color);

    @Override
    public Integer getValue(ProbeRecord bean)
    {
        return bean.getKeyId();
    }

    @Override
    public int getPreferredWidth()
    {
        return 150;
    }

    @Override
    protected int getSortPriority()
    {
        return 2;
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.CUSTOM;
    }

    @Override
    protected StyledCellRenderer createRenderer()
    {
        return new ColoredIconRenderer();
    }

    @Override
    public String getColumnKey(ColumnKey key)
    {
        // Event-type keys get no key from this column (null); every other key maps to "eventType".
        return key instanceof EventTypeKey ? null : "eventType";
    }

    private class ColoredIconRenderer extends Renderers.BaseRenderer
    {
        @Override
        protected Color getColor(Object value)
        {
            // Values are offset by 10 before indexing items: a value of 12 selects items[2], while
            // values under 10 or past the end of items fall back to the default color.
            int color = (Integer)value;

            if (color >= 10)
            {
                color -= 10;
                if (color < items.length)
                {
                    return items[color].getColor();
                }
            }

            return GuiUtils.defaultColor();
        }

        @Override
        protected boolean isCustomColor()
        {
            return true;
        }

        @Override
        protected String getText(Object value)
        {
            int type = (Integer)value;
            // Unlike getColor, the name lookup passes the raw value to the scheme, without the
            // offset of 10.
            return structure.getName(type);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);

            if (value != null)
            {
                Integer colorKey = (Integer)value;
                // Uses the same threshold of 10 as getColor; when iconFor returns null, this step
                // leaves the icon as it is.
                if (colorKey >= 10)
                {
                    Icon icon = iconFor(colorKey);
                    if (icon != null)
                    {
                        setIcon(icon);
                    }
                }
            }
        }
    }
}
