/*
 * Fixed sets of ActionType constants, built in declaration order during class initialization.
 */
package com.zendeno.trigger;

import java.util.EnumSet;

public abstract class ActionSets {
   public static final EnumSet ALL_ACTIONS =
           EnumSet.of(ActionType.WAIT_FOR_FINISH,
                   ActionType.PRINT_METHOD_INVOCATION,
                   ActionType.INVOKE_INTERCEPTOR,
                   ActionType.OVERRIDE_THREAD_STATUS,
                   ActionType.RUN_INTERCEPTOR_SCRIPT);
   public static final EnumSet WAIT_ONLY = EnumSet.of(ActionType.WAIT_FOR_FINISH);
   /**
    * WAIT_FOR_FINISH is already in ALL_ACTIONS, so this union holds the same five constants.
    */
   public static final EnumSet INTERCEPTOR_ACTIONS = unionOf(ALL_ACTIONS, WAIT_ONLY);
   /**
    * Holds the remaining 18 of ActionType's 23 constants.
    */
   public static final EnumSet NON_INTERCEPTOR_ACTIONS = EnumSet.complementOf(INTERCEPTOR_ACTIONS);

   /**
    * A null array yields an empty set; a null entry inside the array throws NullPointerException
    * from addAll.
    */
   public static EnumSet unionOf(EnumSet... sets) {
      EnumSet set = EnumSet.noneOf(ActionType.class);
      if (sets != null) {
         for (EnumSet set1 : sets) {
            set.addAll(set1);
         }
      }

      return set;
   }


   private ActionSets() {
   }
}
