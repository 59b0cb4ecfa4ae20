/*
 * Progress steps, each with a user-facing description and a ProgressCategory. AgentComEvent and
 * ProgressAvailableEvent carry one of these as their state, so the description can be shown while
 * a step runs.
 */
package com.zendeno.core.comm.event;

public enum ProgressState {
   TRANSFERRING_SNAPSHOT("Transferring snapshot ..."),
   TRANSFERRING_HEAP_DUMP("Transferring heap dump ..."),

   SCANNING_HEAP_DUMP("Scanning heap dump ..."),
   CREATING_OBJECT_MAP("Creating object map ..."),
   INITIALIZING_HEAP_DUMP("Initializing heap dump ..."),
   /**
    * The two fallback states hold complete notices about memory rather than step names ending in
    * "...".
    */
   INITIALIZING_HEAP_DUMP_FALLBACK("Not enough memory. Disk-based fallback mode is used. All operations will be slow."),
   INITIALIZING_HEAP_DUMP_FALLBACK_64("Not enough memory. Disk-based fallback mode is used. Using a 64-bit JVM would make all operations faster."),
   /**
    * Only constants given an explicit category differ from NONE. Three steps are OPTION,
    * CALCULATING_RETAINED_SIZES and STORING_DOMINATOR_TREE are INTERACTIVE, and STORING_ANALYSIS
    * is GENERAL_SETTING.
    */
   CALCULATING_SYNTHETIC_ROOTS("Calculating synthetic GC roots ...",ProgressCategory.OPTION),
   REMOVING_UNREFERENCED("Removing unreferenced and weakly referenced objects ...",ProgressCategory.OPTION),
   PURGING_INDEX("Purging index ...",ProgressCategory.OPTION),
   CALCULATING_RETAINED_SIZES("Calculating retained sizes ...",ProgressCategory.INTERACTIVE),
   STORING_DOMINATOR_TREE("Storing dominator tree ...",ProgressCategory.INTERACTIVE),
   STORING_ANALYSIS("Storing analysis for faster future snapshot opening ...",ProgressCategory.GENERAL_SETTING),

   CREATING_DATA_SET("Creating object set ..."),
   COLLECTING_DATA("Collecting data ..."),
   CALCULATING_RETAINED_SIZE("Calculating retained size ..."),
   CALCULATING_DEEP_SIZE("Calculating deep size ..."),
   SEARCHING_FIRST_TO_SECOND("Searching for directed path from first to second item ..."),
   SEARCHING_SECOND_TO_FIRST("Searching for directed path from second to first item ..."),
   SEARCHING_UNDIRECTED("Searching for undirected path ..."),

   RETRANSFORMING_CLASSES("Retransforming classes ...");

   private String description;
   /**
    * The field initializer runs before either constructor body. The one-argument constructor
    * therefore keeps NONE, while the two-argument one overwrites it with the given category.
    */
   private ProgressCategory category = ProgressCategory.NONE;

   private ProgressState(String description,ProgressCategory category) {
      this.description = description;
      this.category = category;
   }

   private ProgressState(String description) {
      this.description = description;
   }

   public String getDescription() {
      return this.description;
   }

   public ProgressCategory getCategory() {
      return category;
   }
}
