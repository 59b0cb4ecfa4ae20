/*
 * Supplies the comparison window's bottom strip: a dialog owned by the frame that asks for a fixed
 * preferred height of 50.
 */
package com.zendeno.frontend.snapshots;

import com.zendeno.frontend.menu.OwnedDialog;

public class ComparisonFooter extends OwnedDialog<ComparisonFrame> {

    public ComparisonFooter(ComparisonFrame frame) {
        super(frame);
    }

    @Override
    protected int getPreferredHeight() {
        return 50;
    }
}
