/*
 * Base for phase table columns whose rows are PauseRecords; it only passes the header name up.
 */
package com.zendeno.frontend.phases.columns;

import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.frontend.result.table.Column;

public abstract class PhaseColumn extends Column<PauseRecord> {

    public PhaseColumn(String n) {
        super(n);
    }

}
