/*
 * Time column that shows each MethodInfo2's end time, boxed as Integer, under a localized end-time
 * header, with rendering and sizing inherited from TimeColumn.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class EndTimeColumn extends TimeColumn {
    public EndTimeColumn(MainWindow context) {
        super(FrontendMessages.getMessage("end.time.column"), context);
    }

    @Override
    public Integer getValue(MethodInfo2 methodInfo) {
        return methodInfo.getEndTime();
    }
}
