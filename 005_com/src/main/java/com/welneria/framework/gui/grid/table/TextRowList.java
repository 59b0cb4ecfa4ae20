/*
 * A ValueRowList whose values are plain strings. parseValue and formatValue route through fromText
 * and toText, which return their input unchanged, so subclasses can override them to convert text
 * either way.
 */
package com.welneria.framework.gui.grid.table;

import java.awt.Component;

public abstract class TextRowList<E extends NamedRow>
    extends ValueRowList
{
    public TextRowList(Component parent)
    {
        super(parent);
    }

    protected String fromText(String text)
    {
        return text;
    }

    protected String toText(String t)
    {
        return t;
    }

    @Override
    protected Object parseValue(String text)
    {
        return fromText(text);
    }

    @Override
    protected String formatValue(Object t)
    {
        return toText((String) t);
    }
}
