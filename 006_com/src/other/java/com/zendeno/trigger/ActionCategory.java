/*
 * Groups action types under a display label.
 */
package com.zendeno.trigger;

public enum ActionCategory {
   RECORDING("Record profiling data"),
   PROBES("Record probe data"),
   SAVING("Save snapshots to disk"),
   METHOD_RELATED("Method-related actions"),
   EXECUTION("Action execution"),
   GENERAL("General");

   private String label;


   ActionCategory(String label) {
      this.label = label;
   }


   /**
    * Returns the category label followed by the action's display name, e.g. {"Record profiling
    * data", "Start recording"} for START_RECORDING.
    */
   public String[] getDisplayParts(ActionType actionType) {
      return new String[]{label, actionType.toString()};
   }


   @Override
   public String toString() {
      return label;
   }

}
