/*
 * Lists the two trigger choices offered by the menu, each with a display label returned by
 * toString and the MBean method to call.
 */
package com.zendeno.frontend.attach;

import com.shared.util.misc.OptionList;

public enum TriggerOperation {
    ALL("All triggers", "enableTriggers"),
    GROUPS("Selected trigger groups", "enableTriggerGroup");
    private String label, methodName;

    private static OptionList<TriggerOperation> VALUES = new OptionList<TriggerOperation>(
            values());

    public static String[] getNames() {
        return VALUES.getNames();
    }

    public static TriggerOperation fromIndex(int i) {
        return VALUES.get(i);
    }

    TriggerOperation(String label, String methodName) {
        this.label = label;
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Both constants pass the flag as the only boolean argument, so one method serves enable and
     * disable; the menu appends a group ID for GROUPS.
     */
    public MBeanParams getArgs(boolean enabled) {
        return new MBeanParams(enabled, boolean.class);
    }
}
