/*
 * Model variant whose scale base, in SHOW_REFERENCED mode, is the total object count of the
 * snapshot's current object set; for example, with 1000 objects every row scales against 1000.
 * Other modes use the inherited base.
 */
package com.zendeno.frontend.heapwalker.references2;

public class ReferencedCountRow extends ReferenceTableModel {
    public ReferencedCountRow(ReferencesTreeView owner) {
        super(owner);
    }

    protected long scaleValue(long row) {
        return getCountStat().referenceType() == DisplayMode.SHOW_REFERENCED ?
                getCountStat().getSnapshot().getCurrentObjectSet().getTotalObjectCount() :
                super.scaleValue(row);
    }
}
