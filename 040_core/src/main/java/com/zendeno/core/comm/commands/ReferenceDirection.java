/*
 * Three reference directions, each with a numeric id, a singular display label and a short label.
 * getLabel builds the plural form on request.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ReferenceDirection extends Enum_<ReferenceDirection> {
   
   public static final ReferenceDirection INCOMING = new ReferenceDirection("INCOMING", 0, 1, "incoming reference", "incoming");
   public static final ReferenceDirection OUTGOING = new ReferenceDirection("OUTGOING", 1, 2, "outgoing reference", "outgoing");
   public static final ReferenceDirection MIXED = new ReferenceDirection("MIXED", 2, 3, "reference", "mixed");
   
   private int id;
   private String singularLabel;
   private String shortLabel;
   
   /**
    * Kept in ordinal order and declared after the constants, so registration sees all three.
    */
   private static final ReferenceDirection[] VALUES = {INCOMING, OUTGOING, MIXED};

   static {
      Enum_.setEnumConstants(ReferenceDirection.class, values());
   }

   public static ReferenceDirection[] values() {
      return (ReferenceDirection[]) VALUES.clone();
   }

   public static ReferenceDirection valueOf(String name) {
      return (ReferenceDirection) Enum_.valueOf(ReferenceDirection.class, name);
   }
   
   private ReferenceDirection(String name, int ordinal, int id, String singularLabel, String shortLabel) {
      super(name, ordinal);
      this.id = id;
      this.singularLabel = singularLabel;
      this.shortLabel = shortLabel;
   }
   
   public String getShortLabel() {
      return shortLabel;
   }
   
   /**
    * The plural is formed by appending "s" to the singular label. INCOMING with plural gives
    * "incoming references", and MIXED gives "references".
    */
   public String getLabel(boolean plural) {
      return plural ? singularLabel + "s" : singularLabel;
   }
   
   public int getId() {
      return id;
   }
}
