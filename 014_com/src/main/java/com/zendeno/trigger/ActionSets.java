/*
 * Fixed sets of action types, built once when the class loads; NON_INTERCEPTOR_ACTIONS is every
 * type outside the union of the interceptor and wait sets.
 */
package com.zendeno.trigger;

import java.util.Collection;
import java.util.EnumSet;

public abstract class ActionSets {
    public static final EnumSet<ActionType> INTERCEPTOR_ACTIONS = EnumSet.of(
            ActionType.WAIT_FOR_FINISH, 
            ActionType.PRINT_METHOD_INVOCATION,
            ActionType.OVERRIDE_THREAD_STATUS,
            ActionType.RUN_INTERCEPTOR_SCRIPT);

    public static final EnumSet<ActionType> WAIT_ACTIONS = EnumSet.of(
            ActionType.WAIT_FOR_FINISH); 

    /**
     * Static fields initialise in declaration order, so both source sets must be declared above
     * this line. WAIT_FOR_FINISH is already an interceptor action, so this union equals
     * INTERCEPTOR_ACTIONS.
     */
    public static final EnumSet<ActionType> INTERCEPTOR_OR_WAIT = combine(INTERCEPTOR_ACTIONS, WAIT_ACTIONS);

    public static final EnumSet<ActionType> NON_INTERCEPTOR_ACTIONS = 
        EnumSet.complementOf(INTERCEPTOR_OR_WAIT);

    @SuppressWarnings("unchecked")
    public static EnumSet<ActionType> combine(EnumSet ... sets) {
        EnumSet<ActionType> result = EnumSet.noneOf(ActionType.class);
        if (sets != null) {
            for (EnumSet<ActionType> set : sets) {
                result.addAll((Collection<ActionType>) set);
            }
        }
        return result;
    }

    private ActionSets() {
    }
}
