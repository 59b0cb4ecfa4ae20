/*
 * Thread states, each with a wire id, a display label ending in a space, a lookup key and a
 * sampled flag. The key and label lookups map null to RUNNING and unknown input to null. fromId
 * also returns null for an unknown id.
 */
package com.zendeno.core.comm.command;

public enum ThreadState implements Labeled {
   /**
    * ALL has id 4 although it is declared first, so ids do not follow ordinal order; fromId(4)
    * gives ALL.
    */
   ALL(4,"All states ","all",true),

   RUNNING(1,"Runnable ","running",true),
   SLEEPING(2,"Waiting ","waiting",false),
   BLOCKING(3,"Blocked ","blocking",false),
   NET_IO(5,"Net IO ","netio",false);

   /**
    * Lists every state except ALL, in id order 1, 2, 3, 5.
    */
   public static ThreadState[] defaultStates = { RUNNING,SLEEPING,BLOCKING,NET_IO };

   public static ThreadState fromKey(String str) {
      if(str == null) {
         return RUNNING;
      }

      for(ThreadState state : values()) {
         if(state.getKey().equals(str)) {
            return state;
         }
      }

      return null;
   }

   public static ThreadState fromLabel(String str) {
      if(str == null) {
         return RUNNING;
      }

      for(ThreadState state : values()) {
         if(state.getLabel().trim().equals(str)) {
            return state;
         }
      }

      return null;
   }

   public static ThreadState fromId(int id) {
      for(ThreadState state : values()) {
         if(state.getId() == id) {
            return state;
         }
      }

      return null;
   }

   private int id;
   private String label;
   private String key;
   private boolean sampled;

   private ThreadState(int id,String label,String key,boolean sampled) {
      this.id = id;
      this.label = label;
      this.key = key;
      this.sampled = sampled;
   }

   public int getId() {
      return this.id;
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public String getKey() {
      return this.key;
   }

   /**
    * True only for ALL and RUNNING.
    */
   public boolean isSampled() {
      return this.sampled;
   }

   @Override
   public String toString() {
      return this.label;
   }
}
