/*
 * Enum of where printed output goes: stdout, stderr or a file. It runs on the retrotranslator
 * Enum_ runtime, with toString giving the label and getKey the lowercase key.
 */
package com.zendeno.frontend.triggers;

import com.app.core.KeyedEnum;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class OutputTarget extends Enum_<OutputTarget> implements KeyedEnum {
   public static final OutputTarget STDOUT = new OutputTarget("STDOUT", 0, "Print to stdout", "stdout");
   public static final OutputTarget STDERR = new OutputTarget("STDERR", 1, "Print to stderr", "stderr");
   public static final OutputTarget FILE = new OutputTarget("FILE", 2, "Print to file", "file");
   private String label;
   private String key;
   /**
    * Placed after the constants so the static block's values() call sees all three.
    */
   private static final OutputTarget[] VALUES = new OutputTarget[]{STDOUT, STDERR, FILE};

   // registers the constants with the retrotranslator enum runtime
   static {
      Enum_.setEnumConstants(OutputTarget.class, values());
   }

   public static final OutputTarget[] values() {
      // A fresh copy each call keeps the shared array from being changed by callers.
      return VALUES.clone();
   }

   public static OutputTarget valueOf(String name) {
      return (OutputTarget)Enum_.valueOf(OutputTarget.class, name);
   }

   private OutputTarget(String name, int ordinal, String label, String key) {
      super(name, ordinal);
      this.label = label;
      this.key = key;
   }

   public String toString() {
      return this.label;
   }

   public String getKey() {
      return this.key;
   }

   public OutputTarget[] getValues() {
      return values();
   }
}
