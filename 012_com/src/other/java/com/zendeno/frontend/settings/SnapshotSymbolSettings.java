/*
 * View settings that always show symbols and let the caller choose the marker shape, a circle by
 * default. The shape is saved and loaded through the child-settings hooks, with the current shape
 * passed as the fallback when reading.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.MarkerShape;

import org.jdom.Element;

public class SnapshotSymbolSettings extends ViewSettings2
{
    private static final String SNAPSHOT_SYMBOL_KEY = "snapshotSymbol";

    private MarkerShape symbol = MarkerShape.CIRCLE;

    public SnapshotSymbolSettings(String fullTypeName)
    {
        super(fullTypeName);
        setShowSymbols(true);
    }

    public MarkerShape getSymbol()
    {
        return symbol;
    }

    public void setSymbol(MarkerShape symbol)
    {
        this.symbol = symbol;
    }

    protected boolean isSymbolSupported()
    {
        return true;
    }

    protected void saveChildSettings(Element owner)
    {
        writeEnum(owner, SNAPSHOT_SYMBOL_KEY, symbol);
    }

    protected void loadChildSettings(Element owner)
    {
        symbol = readEnum(owner, SNAPSHOT_SYMBOL_KEY, symbol);
    }
}
