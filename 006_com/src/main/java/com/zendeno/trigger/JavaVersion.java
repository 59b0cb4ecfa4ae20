/*
 * Java platform requirements whose toString is a display label; ActionType keeps a set of them for
 * each action.
 */
package com.zendeno.trigger;

public enum JavaVersion {
   JAVA14("Java 1.4+"),
   JAVA5("Java 5+"),
   JAVA6("Java 6+"),
   SUN_JVM("Oracle / Sun JVM");

   private String label;


   JavaVersion(String label) {
      this.label = label;
   }


   @Override
   public String toString() {
      return label;
   }

}
