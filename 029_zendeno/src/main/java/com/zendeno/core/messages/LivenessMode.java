/*
 * Lists three liveness choices, each with a label from CoreMessages, a short string value and an
 * int id. fromValue and fromLabel look a constant up by value or by label. A null key yields LIVE
 * and an unmatched key yields null, so callers must handle null. getIdentifier returns the value
 * string and toString returns the label.
 */
package com.zendeno.core.messages;

import com.welneria.framework.types.NamedEnum;
import com.welneria.framework.types.PersistentEnum;
import com.welneria.framework.types.ValueEnum;
import com.zendeno.core.CoreMessages;

import java.util.Objects;

public enum LivenessMode
      implements ValueEnum, PersistentEnum, NamedEnum {

   LIVE(CoreMessages.getString("liveness.type.live.radio"), "live", 1),
   GCED(CoreMessages.getString("liveness.type.gced.radio"), "gc", 2),
   ALL(CoreMessages.getString("liveness.type.all.radio"), "all", 3);

   public static final String RADIO_LABEL = CoreMessages.getString("liveness.mode.parameter.label");
   public static final String PARAMETER_NAME = "livenessMode";

   private final String label;
   private final String value;
   private final int id;

   /**
    * Example: fromValue("gc") returns GCED and fromValue(null) returns LIVE. fromValue("GC")
    * returns null because equals is case-sensitive.
    */
   public static LivenessMode fromValue(String value) {
      if (value == null) {
         return LIVE;
      }
      for (LivenessMode mode : values()) {
         if (mode.getValue().equals(value)) {
            return mode;
         }
      }
      return null;
   }

   /**
    * Matching uses the strings CoreMessages returned when the enum was initialized, so a label
    * from any other source will not match.
    */
   public static LivenessMode fromLabel(String label) {
      if (label == null) {
         return LIVE;
      }
      for (LivenessMode mode : values()) {
         if (mode.getLabel().equals(label)) {
            return mode;
         }
      }
      return null;
   }

   LivenessMode(String label, String value, int id) {
      this.label = label;
      this.value = value;
      this.id = id;
   }

   public String getLabel() {
      return label;
   }

   @Override
   public String getValue() {
      return value;
   }

   public int getId() {
      return id;
   }

   @Override
   public String getIdentifier() {
      return value;
   }

   public LivenessMode[] values2() {
      return values();
   }

   /**
    * Compares against the constant name, such as "GCED", not against the value or the label.
    */
   @Override
   public boolean matchesName(String name) {
      return Objects.equals(name(), name);
   }

   @Override
   public String toString() {
      return this.label;
   }

   /**
    * values() returns a new array on each call, so callers may change the result.
    */
   @Override
   public Enum[] getConstants() {
      return values2();
   }

}
