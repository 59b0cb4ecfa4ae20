/*
 * Bar model over an allocation view that maps each table column directly to the same index.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.calltree2.ThreadTreeBarModel;

public class AllocationIdentityModel extends ThreadTreeBarModel {

    public AllocationIdentityModel(AllocationView view) {
        super(view);
    }

    @Override
    protected int toIndex(int column) {
        return column;
    }
}
