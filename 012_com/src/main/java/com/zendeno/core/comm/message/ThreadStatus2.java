/*
 * Thread states, each with a numeric id, a display label and a lookup key, resolved by key through
 * fromKey or by id through fromId. activeStates lists every state except ALL.
 */
package com.zendeno.core.comm.message;

@SuppressWarnings("all")
public enum ThreadStatus2 implements ScopeOption, com.welneria.framework.selection.Keyed {
   /**
    * ALL has id 4, so ids do not follow declaration order: RUNNING is 1 and NET_IO is 5.
    */
   ALL(4, "All states ", "all"),

   RUNNING(1, "Runnable ", "running"),

   SLEEPING(2, "Waiting ", "waiting"),

   BLOCKING(3, "Blocked ", "blocking"),

   NET_IO(5, "Net IO ", "netio");

   /**
    * Set by the static block to RUNNING, SLEEPING, BLOCKING and NET_IO, in that order.
    */
   public static com.zendeno.core.comm.message.ThreadStatus2[] activeStates;

   private int id;
   private String label;
   private String key;

   /**
    * A null key gives RUNNING, while AggregationSettings.fromKey gives METHOD. An unknown key such
    * as "Waiting" returns null, because matching needs the exact key "waiting".
    */
   public static com.zendeno.core.comm.message.ThreadStatus2 fromKey(String key) {
      if (key == null)
         return RUNNING;
      com.zendeno.core.comm.message.ThreadStatus2[] allEnumValues = values();
      for (com.zendeno.core.comm.message.ThreadStatus2 state : allEnumValues) {
         if (state.getKey().equals(key))
            return state;
      }
      return null;
   }
   
   /**
    * Returns null for an unmatched id such as 0 or 6, whereas AllocationMode.fromId throws.
    */
   public static com.zendeno.core.comm.message.ThreadStatus2 fromId(int id) {
      com.zendeno.core.comm.message.ThreadStatus2[] allEnumValues = values();
      for (com.zendeno.core.comm.message.ThreadStatus2 state : allEnumValues) {
         if (state.getId() == id)
            return state;
      }
      return null;
   }

   private ThreadStatus2(int id, String label, String key) {
      this.id = id;
      this.label = label;
      this.key = key;
   }

   public int getId() {
      return id;
   }

   public String getLabel() {
      return label;
   }

   public String getKey() {
      return key;
   }

   public String toString() {
      return label;
   }

   static {
      activeStates = new com.zendeno.core.comm.message.ThreadStatus2[] { RUNNING, SLEEPING, BLOCKING, NET_IO };
   }
}
