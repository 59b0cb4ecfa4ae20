package com.zendeno.core.comm.message;

/**
 * Enum-style thread-state filter. The id is the numeric value and the key is matched by fromKey.
 */
@SuppressWarnings("all")
public final class ThreadStatus2 extends net.sf.retrotranslator.runtime.java.lang.Enum_<ThreadStatus2> implements ScopeOption {
   /**
    * Ids do not follow ordinals. ALL is ordinal 0 with id 4, and NET_IO is ordinal 4 with id 5, so
    * always look up by getId().
    */
   public static final ThreadStatus2 ALL = new ThreadStatus2("ALL", 0, 4, "All states ", "all");

   public static final ThreadStatus2 RUNNING = new ThreadStatus2("RUNNING", 1, 1, "Runnable ", "running");

   /**
    * The key is "waiting" although the constant is SLEEPING, so fromKey("sleeping") returns null.
    */
   public static final ThreadStatus2 SLEEPING = new ThreadStatus2("SLEEPING", 2, 2, "Waiting ", "waiting");

   public static final ThreadStatus2 BLOCKING = new ThreadStatus2("BLOCKING", 3, 3, "Blocked ", "blocking");

   public static final ThreadStatus2 NET_IO = new ThreadStatus2("NET_IO", 4, 5, "Net IO ", "netio");

   /**
    * Filled in the static block with every state except ALL. The field is public and not final, so
    * any code can replace it.
    */
   public static com.zendeno.core.comm.message.ThreadStatus2[] activeStates;

   private int id;
   private String label;
   private String key;

   private static final com.zendeno.core.comm.message.ThreadStatus2[] values = { ALL, RUNNING, SLEEPING, BLOCKING, NET_IO };

   public static final com.zendeno.core.comm.message.ThreadStatus2[] values() {
      try {
         return (com.zendeno.core.comm.message.ThreadStatus2[]) values.clone();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static com.zendeno.core.comm.message.ThreadStatus2 valueOf(String s) {
      java.lang.Class localEnum = enumClass;
      if (localEnum == null) {
         localEnum = new ThreadStatus2[0].getClass().getComponentType();
         enumClass = localEnum;
      }
      return (ThreadStatus2) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(localEnum, s);
   }

   /**
    * A null key maps to RUNNING, not ALL. Unknown keys give null.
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
    * An unknown id returns null, unlike AllocationMode.fromId, which throws.
    */
   public static com.zendeno.core.comm.message.ThreadStatus2 fromId(int id) {
      com.zendeno.core.comm.message.ThreadStatus2[] allEnumValues = values();
      for (com.zendeno.core.comm.message.ThreadStatus2 state : allEnumValues) {
         if (state.getId() == id)
            return state;
      }
      return null;
   }

   private ThreadStatus2(java.lang.String s, int n, int id, String label, String key) {
      super(s, n);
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

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /* synthetic */ static java.lang.Class enumClass;

   static {
      // Set before registration so it is ready once class initialisation finishes.
      activeStates = new com.zendeno.core.comm.message.ThreadStatus2[] { RUNNING, SLEEPING, BLOCKING, NET_IO };
      java.lang.Class localEnum = enumClass;
      if (localEnum == null) {
         localEnum = new ThreadStatus2[0].getClass().getComponentType();
         enumClass = localEnum;
      }
      net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(localEnum, values());
   }
}
