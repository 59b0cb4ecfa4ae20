/*
 * Steps of long-running work, mostly heap dump processing, each with a user-facing message and a
 * TaskCategory phase. values() and valueOf work over the seventeen constants, which are registered
 * with Enum_ in ordinal order.
 */
package com.zendeno.core.comm.events;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ProgressState extends Enum_<ProgressState> {
   
   public static final ProgressState TRANSFERRING_SNAPSHOT = new ProgressState("TRANSFERRING_SNAPSHOT", 0, "Transferring snapshot ...");
   public static final ProgressState TRANSFERRING_HEAP_DUMP = new ProgressState("TRANSFERRING_HEAP_DUMP", 1, "Transferring heap dump ...");
   public static final ProgressState SCANNING_HEAP_DUMP = new ProgressState("SCANNING_HEAP_DUMP", 2, "Scanning heap dump ...");
   public static final ProgressState INITIALIZING_HEAP_DUMP = new ProgressState("INITIALIZING_HEAP_DUMP", 3, "Initializing heap dump ...");
   /**
    * Five constants take an explicit category: REMOVING_UNREFERENCED and PURGING_INDEX are
    * CLEANUP, CALCULATING_RETAINED_SIZES and STORING_DOMINATOR_TREE are DOMINATORS, and
    * STORING_ANALYSIS is STORAGE.
    */
   public static final ProgressState REMOVING_UNREFERENCED = new ProgressState("REMOVING_UNREFERENCED", 4, "Removing unreferenced and weakly referenced objects ...", TaskCategory.CLEANUP);
   public static final ProgressState PURGING_INDEX = new ProgressState("PURGING_INDEX", 5, "Purging index ...", TaskCategory.CLEANUP);
   public static final ProgressState CALCULATING_RETAINED_SIZES = new ProgressState("CALCULATING_RETAINED_SIZES", 6, "Calculating retained sizes ...", TaskCategory.DOMINATORS);
   public static final ProgressState STORING_DOMINATOR_TREE = new ProgressState("STORING_DOMINATOR_TREE", 7, "Storing dominator tree ...", TaskCategory.DOMINATORS);
   public static final ProgressState STORING_ANALYSIS = new ProgressState("STORING_ANALYSIS", 8, "Storing analysis for faster future snapshot opening ...", TaskCategory.STORAGE);
   public static final ProgressState CREATING_DATA_SET = new ProgressState("CREATING_DATA_SET", 9, "Creating object set ...");
   public static final ProgressState COLLECTING_DATA = new ProgressState("COLLECTING_DATA", 10, "Collecting data ...");
   public static final ProgressState CALCULATING_RETAINED_SIZE = new ProgressState("CALCULATING_RETAINED_SIZE", 11, "Calculating retained size ...");
   public static final ProgressState CALCULATING_DEEP_SIZE = new ProgressState("CALCULATING_DEEP_SIZE", 12, "Calculating deep size ...");
   public static final ProgressState SEARCHING_FIRST_TO_SECOND = new ProgressState("SEARCHING_FIRST_TO_SECOND", 13, "Searching for directed path from first to second item ...");
   public static final ProgressState SEARCHING_SECOND_TO_FIRST = new ProgressState("SEARCHING_SECOND_TO_FIRST", 14, "Searching for directed path from second to first item ...");
   public static final ProgressState SEARCHING_UNDIRECTED = new ProgressState("SEARCHING_UNDIRECTED", 15, "Searching for undirected path ...");
   public static final ProgressState RETRANSFORMING_CLASSES = new ProgressState("RETRANSFORMING_CLASSES", 16, "Retransforming classes ...");
   
   private String message;
   /**
    * This initializer runs in both constructors right after the super call. The three-argument
    * constructor leaves it as DEFAULT, for example for TRANSFERRING_SNAPSHOT, while the
    * four-argument constructor overwrites it.
    */
   private TaskCategory phase = TaskCategory.DEFAULT;
   
   /**
    * The order must match the ordinals 0 to 16 passed to the constructors. VALUES is declared
    * after the constants so it holds no nulls when the static block runs.
    */
   private static final ProgressState[] VALUES = {TRANSFERRING_SNAPSHOT, TRANSFERRING_HEAP_DUMP, SCANNING_HEAP_DUMP,
         INITIALIZING_HEAP_DUMP, REMOVING_UNREFERENCED, PURGING_INDEX, CALCULATING_RETAINED_SIZES,
         STORING_DOMINATOR_TREE, STORING_ANALYSIS, CREATING_DATA_SET, COLLECTING_DATA, CALCULATING_RETAINED_SIZE,
         CALCULATING_DEEP_SIZE, SEARCHING_FIRST_TO_SECOND, SEARCHING_SECOND_TO_FIRST, SEARCHING_UNDIRECTED,
         RETRANSFORMING_CLASSES};

   static {
      Enum_.setEnumConstants(ProgressState.class, values());
   }

   public static ProgressState[] values() {
      return (ProgressState[]) VALUES.clone();
   }

   public static ProgressState valueOf(String name) {
      return (ProgressState) Enum_.valueOf(ProgressState.class, name);
   }
   
   /**
    * Replaces the DEFAULT set by the field initializer. A null argument here would make getPhase
    * return null, though every constant that uses this constructor passes a category.
    */
   private ProgressState(String name, int ordinal, String message, TaskCategory phase) {
      super(name, ordinal);
      this.message = message;
      this.phase = phase;
   }

   private ProgressState(String name, int ordinal, String message) {
      super(name, ordinal);
      this.message = message;
   }

   public String getMessage() {
      return message;
   }
   
   public TaskCategory getPhase() {
      return phase;
   }
}
