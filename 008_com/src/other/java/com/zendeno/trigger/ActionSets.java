/*
 * Predefined groupings of ActionType values, built once when the class loads. union merges any
 * number of sets into a new set. REMAINING_ACTIONS holds every action type that is in neither of
 * the other two groups.
 */
package com.zendeno.trigger;

import static com.zendeno.trigger.ActionType.INVOKE_INTERCEPTOR;
import static com.zendeno.trigger.ActionType.OVERRIDE_THREAD_STATUS;
import static com.zendeno.trigger.ActionType.PRINT_METHOD_INVOCATION;
import static com.zendeno.trigger.ActionType.RUN_INTERCEPTOR_SCRIPT;
import static com.zendeno.trigger.ActionType.WAIT_FOR_FINISH;

import java.util.EnumSet;

/**
 * Groups of action types.
 */
@SuppressWarnings("unchecked")
public abstract class ActionSets
{
    public static final EnumSet<ActionType> INTERCEPTOR_ACTIONS =
        EnumSet.of(WAIT_FOR_FINISH, PRINT_METHOD_INVOCATION, INVOKE_INTERCEPTOR, OVERRIDE_THREAD_STATUS,
            RUN_INTERCEPTOR_SCRIPT);

    public static final EnumSet<ActionType> WAIT_ACTIONS =
        EnumSet.of(WAIT_FOR_FINISH);

    /**
     * WAIT_FOR_FINISH is already in INTERCEPTOR_ACTIONS, so this union holds the same five types
     * as INTERCEPTOR_ACTIONS.
     */
    public static final EnumSet<ActionType> COMBINED_ACTIONS =
        union(INTERCEPTOR_ACTIONS, WAIT_ACTIONS);

    /**
     * ActionType declares 23 constants, so removing the 5 combined ones leaves 18 here.
     */
    public static final EnumSet<ActionType> REMAINING_ACTIONS =
        EnumSet.complementOf(COMBINED_ACTIONS);

    /**
     * Builds a new set on each call and leaves the inputs unchanged; a null array yields an empty
     * set.
     */
    public static EnumSet<ActionType> union(EnumSet... actionSets)
    {
        EnumSet<ActionType> result = EnumSet.noneOf(ActionType.class);
        if (actionSets != null)
            for (EnumSet<ActionType> actionSet : actionSets)
                result.addAll(actionSet);
        return result;
    }

    private ActionSets()
    {
    }

}
