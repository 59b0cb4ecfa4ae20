/*
 * Enum of runtime conditions a trigger type can demand, used in TriggerType's requirement sets;
 * toString returns the readable description. Unlike the other enums here, it has no key.
 */
package com.zendeno.frontend.triggers;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class JavaRequirement extends Enum_<JavaRequirement> {
   public static final JavaRequirement JAVA_1_4 = new JavaRequirement("JAVA14", 0, "Java 1.4+");
   public static final JavaRequirement JAVA_5 = new JavaRequirement("JAVA5", 1, "Java 5+");
   public static final JavaRequirement JAVA_6 = new JavaRequirement("JAVA6", 2, "Java 6+");
   public static final JavaRequirement SUN_JVM = new JavaRequirement("SUN_JVM", 3, "Sun JVM");
   private String description;
   /**
    * Must stay below the constants, since the static block reads it through values().
    */
   private static final JavaRequirement[] VALUES = new JavaRequirement[]{JAVA_1_4, JAVA_5, JAVA_6, SUN_JVM};

   // registers the constants with the retrotranslator enum runtime
   static {
      Enum_.setEnumConstants(JavaRequirement.class, values());
   }

   public static final JavaRequirement[] values() {
      return VALUES.clone();
   }

   public static JavaRequirement valueOf(String name) {
      // Looks up by the name passed to the constructor, so JAVA_1_4 is found as "JAVA14" and
      // JAVA_5 as "JAVA5", not by field name.
      return (JavaRequirement)Enum_.valueOf(JavaRequirement.class, name);
   }

   private JavaRequirement(String name, int ordinal, String description) {
      super(name, ordinal);
      this.description = description;
   }

   public String toString() {
      return this.description;
   }
}
