package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.FrontendMessages;

/** Represents the count of the number of blocks. */
public class BlockCountColumn extends AbstractCountColumn {

    public BlockCountColumn() {
        super(FrontendMessages.getMessage("block.count.column"));
    }

    /** {@inheritDoc} */
    @Override
    public Object extractValue(MonitorGroup group) {
        // The value is shown as an integer because AbstractCountColumn declares that value type.
        return group.getBlockCount();
    }
}
