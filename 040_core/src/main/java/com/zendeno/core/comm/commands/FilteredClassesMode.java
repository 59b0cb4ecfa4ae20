/*
 * Enum-style constants built on the retrotranslator Enum_ base, each pairing a display label with
 * a short argument string. fromArgument maps an argument string back to its constant, and
 * fromLabel does the same for a label. A null input to either lookup returns
 * FILTERED_CLASSES_SEPARATELY, and an unmatched one returns null.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class FilteredClassesMode extends Enum_<FilteredClassesMode> {
   
   public static final FilteredClassesMode FILTERED_CLASSES_SEPARATELY = new FilteredClassesMode("FILTERED_CLASSES_SEPARATELY", 0, "Show separately ", "separately");
   public static final FilteredClassesMode ADD_FILTERED_CLASSES_TO_CALLING_CLASS = new FilteredClassesMode("ADD_FILTERED_CLASSES_TO_CALLING_CLASS", 1, "Add to calling class ", "addtocalling");
   
   private String label;
   private String argument;
   
   /**
    * Static initializers run in textual order, so VALUES must be declared after the constants.
    * Declared earlier, it would hold nulls and the static block would register them.
    */
   private static final FilteredClassesMode[] VALUES = {FILTERED_CLASSES_SEPARATELY, ADD_FILTERED_CLASSES_TO_CALLING_CLASS};

   static {
      Enum_.setEnumConstants(FilteredClassesMode.class, values());
   }

   public static FilteredClassesMode[] values() {
      return (FilteredClassesMode[]) VALUES.clone();
   }

   public static FilteredClassesMode valueOf(String name) {
      return (FilteredClassesMode) Enum_.valueOf(FilteredClassesMode.class, name);
   }
   
   /**
    * Matching is exact and case-sensitive. For example, "addtocalling" gives
    * ADD_FILTERED_CLASSES_TO_CALLING_CLASS, while "AddToCalling" gives null.
    */
   public static FilteredClassesMode fromArgument(String argument) {
      if (argument == null) {
         return FILTERED_CLASSES_SEPARATELY;
      } else {
         for (FilteredClassesMode mode : values()) {
            if (mode.getArgument().equals(argument)) {
               return mode;
            }
         }

         return null;
      }
   }
   
   /**
    * The stored label is trimmed, since both labels end in a space, and then compared ignoring
    * case. The input is not trimmed, so "show separately" matches but " Show separately" returns
    * null.
    */
   public static FilteredClassesMode fromLabel(String label) {
      if (label == null) {
         return FILTERED_CLASSES_SEPARATELY;
      } else {
         for (FilteredClassesMode mode : values()) {
            if (mode.getLabel().trim().equalsIgnoreCase(label)) {
               return mode;
            }
         }

         return null;
      }
   }

   private FilteredClassesMode(String name, int ordinal, String label, String argument) {
      super(name, ordinal);
      this.label = label;
      this.argument = argument;
   }
   
   public String getLabel() {
      return label;
   }
   
   public String getArgument() {
      return argument;
   }
   
   public String toString() {
      return label;
   }
}
