/*
 * Default debug sink that forwards each message, with a newline appended, to MessageUtil.debugOut0
 * and always reports itself enabled.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.util.CategoryType;
import com.zendeno.agent.util.MessageUtil;

class ConsoleDebugLog implements DebugSink {

    public void log(CategoryType categoryType, int type, String msg) {
        MessageUtil.debugOut0(categoryType.getValue(), type, msg + "\n");
    }

    public boolean isEnabled() {
        return true;
    }

}
