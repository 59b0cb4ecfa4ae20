/*
 * Units for statistics values. Each unit has a label read from FrontendMessages, returned by
 * toString, plus a symbol and a UnitType scale. COUNT, SAMPLES, EVENTS and TOKENS have an empty
 * symbol and a null scale, so callers of getScale must handle null.
 */
package com.zendeno.frontend.statistics.view;

import com.zendeno.agent.probe.structures.ProbeUnit;
import com.zendeno.common.format.units.UnitType;
import com.zendeno.frontend.FrontendMessages;

public enum StatisticsUnit {

   /**
    * Labels are looked up once, when the enum class is initialized.
    */
   COUNT(FrontendMessages.getMessage("statistics.unit.count"), "", null),

   SAMPLES(FrontendMessages.getMessage("statistics.unit.samples"), "", null),

   SIZE(FrontendMessages.getMessage("statistics.unit.size"), "bytes", UnitType.SIZE),

   TIME(FrontendMessages.getMessage("statistics.unit.time"), "microseconds", UnitType.TIME),

   FREQUENCY(FrontendMessages.getMessage("statistics.unit.frequency"), "Hz", UnitType.FREQUENCY),

   EVENTS(FrontendMessages.getMessage("statistics.unit.events"), "", null),

   TOKENS(FrontendMessages.getMessage("statistics.unit.tokens"), "", null);

   private final String label;
   private final String symbol;
   private final UnitType scale;

   public static StatisticsUnit fromProbeUnit(ProbeUnit probeUnit) {
      // No ProbeUnit maps to COUNT, SAMPLES or FREQUENCY. Being a switch expression with no
      // default, it throws NullPointerException for a null probeUnit.
      return switch (probeUnit) {
         case MICRO_SECONDS -> TIME;
         case BYTES -> SIZE;
         case EVENTS -> EVENTS;
         case TOKENS -> TOKENS;
      };
   }

   private StatisticsUnit(String label, String symbol, UnitType scale) {
      this.label = label;
      this.symbol = symbol;
      this.scale = scale;
   }

   public UnitType getScale() {
      return scale;
   }

   public String getSymbol() {
      return symbol;
   }

   @Override
   public String toString() {
      return label;
   }
}
