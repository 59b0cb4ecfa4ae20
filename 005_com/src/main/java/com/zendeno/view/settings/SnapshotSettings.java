/*
 * Timeline grid settings for snapshots. They add a marker symbol, CIRCLE by default, and report
 * themselves as refreshable and multi-select. The symbol is stored after the superclass's settings
 * under snapshotSymbol.
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.SnapshotSymbol;

import org.jdom2.Element;

public class SnapshotSettings extends TimelineGridSettings {
    private static final String SYMBOL_KEY = "snapshotSymbol";
    private static final SnapshotSymbol DEFAULT_SYMBOL;
    private SnapshotSymbol snapshotSymbol;

    public SnapshotSettings(String name) {
        // The name goes to the superclass before the default symbol is set.
        super(name);
        this.snapshotSymbol = DEFAULT_SYMBOL;
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    public SnapshotSymbol getSnapshotSymbol() {
        return this.snapshotSymbol;
    }

    public void setSnapshotSymbol(SnapshotSymbol snapshotSymbol) {
        this.snapshotSymbol = snapshotSymbol;
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void unwrapRoot(Element e) {
        // Inherited settings are written first, then the symbol against DEFAULT_SYMBOL.
        super.unwrapRoot(e);
        this.writeEnumIfChanged(e, "snapshotSymbol", this.snapshotSymbol, DEFAULT_SYMBOL);
    }

    @Override
    protected void readSettings(Element e) {
        super.readSettings(e);
        // The superclass reads first. The current symbol is the fallback when the key is missing.
        this.snapshotSymbol = (SnapshotSymbol)this.readEnum(e, "snapshotSymbol", this.snapshotSymbol);
    }

    static {
        DEFAULT_SYMBOL = SnapshotSymbol.CIRCLE;
    }
}
