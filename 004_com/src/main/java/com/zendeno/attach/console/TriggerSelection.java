/*
 * Lists the two ways triggers can be switched, all at once or by group, each with the bean
 * operation it uses.
 */
package com.zendeno.attach.console;

import com.zendeno.attach.AttachMessages;
import com.welneria.framework.listener.EnumLookup;

public enum TriggerSelection {
    ALL(AttachMessages.getString("trigger.selection.type.all"), "enableTriggers"),
    GROUPS(AttachMessages.getString("trigger.selection.type.groups"), "enableTriggerGroup");

    private static EnumLookup<TriggerSelection> lookup = new EnumLookup<>(values());

    public static String[] labels() {
        return lookup.getNames();
    }
    
    public static TriggerSelection forIndex(int index) {
        return lookup.get(index);
    }

    private String label;
    private String operationName;

    private TriggerSelection(String label, String operationName) {
        this.label = label;
        this.operationName = operationName;
    }

    public String toString() {
        return label;
    }
    
    public String getOperationName() {
        return operationName;
    }
    
    /**
     * The flag decides between enabling and disabling, so one operation name serves both; for
     * GROUPS, callers append the group name as a second argument.
     */
    public MBeanInvocation argumentsFor(boolean start) {
        return new MBeanInvocation(start, boolean.class);
    }
}
