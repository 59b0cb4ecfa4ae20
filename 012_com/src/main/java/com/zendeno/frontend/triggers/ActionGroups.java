/*
 * Defines fixed groups of ActionType constants, built once in the static initializer, plus a
 * helper that merges any number of sets into a new one.
 */
package com.zendeno.frontend.triggers;

import net.sf.retrotranslator.runtime.java.util.EnumSet_;

public abstract class ActionGroups
{
    public static final EnumSet_<ActionType> INSTRUMENTATION_ACTIONS;
    public static final EnumSet_<ActionType> WAIT_ACTIONS;
    public static final EnumSet_<ActionType> CONFIGURABLE_ACTIONS;
    public static final EnumSet_<ActionType> OTHER_ACTIONS;

    /**
     * Returns a new set, so callers may modify the result without touching the inputs; a null
     * array yields an empty set.
     */
    public static EnumSet_<ActionType> union(EnumSet_ sets[])
    {
        EnumSet_ result = EnumSet_.noneOf(ActionType.class);
        if (sets != null)
        {
            EnumSet_ array[] = sets;
            int i = array.length;
            for (int j = 0; j < i; j++)
            {
                EnumSet_ set = array[j];
                result.addAll(set);
            }

        }
        return result;
    }

    private ActionGroups()
    {
    }

    static 
    {
        INSTRUMENTATION_ACTIONS = EnumSet_.of(ActionType.WAIT_FOR_FINISH, ActionType.PRINT_METHOD_INVOCATION, ActionType.INVOKE_INTERCEPTOR, ActionType.OVERRIDE_THREAD_STATUS);
        WAIT_ACTIONS = EnumSet_.of(ActionType.WAIT_FOR_FINISH);
        // WAIT_ACTIONS is already inside INSTRUMENTATION_ACTIONS, so the union holds the same four
        // actions, and OTHER_ACTIONS gets the remaining eight of the twelve ActionType constants.
        CONFIGURABLE_ACTIONS = union(new EnumSet_[] {
            INSTRUMENTATION_ACTIONS, WAIT_ACTIONS
        });
        OTHER_ACTIONS = EnumSet_.complementOf(CONFIGURABLE_ACTIONS);
    }
}
