/*
 * Groups action types into fixed EnumSets. COMBINED_ACTIONS merges the method and wait sets.
 * Because WAIT_FOR_FINISH is already a method action, COMBINED_ACTIONS holds the same four types
 * as METHOD_ACTIONS. REMAINING_ACTIONS holds every other type.
 */
package com.zendeno.trigger;

import java.util.EnumSet;

public abstract class ActionSets {

    public static final EnumSet<ActionType> METHOD_ACTIONS = EnumSet.of(
            ActionType.WAIT_FOR_FINISH,
            ActionType.PRINT_METHOD_INVOCATION,
            ActionType.OVERRIDE_THREAD_STATUS,
            ActionType.RUN_INTERCEPTOR_SCRIPT);

    public static final EnumSet<ActionType> WAIT_ACTIONS = EnumSet.of(ActionType.WAIT_FOR_FINISH);

    /**
     * Static fields initialize in text order, so METHOD_ACTIONS and WAIT_ACTIONS must stay
     * declared above this line.
     */
    public static final EnumSet<ActionType> COMBINED_ACTIONS = union(METHOD_ACTIONS, WAIT_ACTIONS);

    public static final EnumSet<ActionType> REMAINING_ACTIONS = EnumSet.complementOf(COMBINED_ACTIONS);

    /**
     * A null varargs array yields an empty set; each given set is added into a fresh set, so the
     * inputs are not changed.
     */
    public static EnumSet<ActionType> union(EnumSet... sets) {
        EnumSet enumSet = EnumSet.noneOf(ActionType.class);
        if (sets != null) {
            for (EnumSet set : sets) {
                enumSet.addAll(set);
            }
        }
        return enumSet;
    }

    private ActionSets() {
    }
}
