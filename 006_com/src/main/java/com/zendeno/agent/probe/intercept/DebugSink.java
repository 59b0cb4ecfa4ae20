/*
 * Contract for debug output targets that DebugLog accepts through setSink.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.util.CategoryType;

public interface DebugSink {

    void log(CategoryType categoryType, int type, String msg);

    boolean isEnabled();
}
