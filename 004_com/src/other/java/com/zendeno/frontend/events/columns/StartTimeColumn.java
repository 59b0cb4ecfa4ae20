/*
 * Time column that shows each MethodInfo2's start time, boxed as Integer, under a localized
 * start-time header, with rendering and sizing inherited from TimeColumn.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class StartTimeColumn extends TimeColumn {
    public StartTimeColumn(MainWindow mainWindow) {
        super(FrontendMessages.getMessage("start.time.column"), mainWindow);
    }

    @Override
    public Integer getValue(MethodInfo2 methodInfo) {
        return methodInfo.getStartTime();
    }
}
