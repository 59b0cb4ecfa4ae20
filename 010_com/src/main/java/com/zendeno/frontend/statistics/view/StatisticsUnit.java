package com.zendeno.frontend.statistics.view;

import com.zendeno.agent.probe.structures.ProbeUnit;
import com.zendeno.common.format.units.UnitType;
import com.zendeno.frontend.view.Messages;

/**
 * Only units with a scale have a UnitType for formatting; the others have an empty symbol and a
 * null scale.
 */
public enum StatisticsUnit {

   COUNT(Messages.getString("statistics.unit.count"), "", null),

   SAMPLES(Messages.getString("statistics.unit.samples"), "", null),

   SIZE(Messages.getString("statistics.unit.size"), "bytes", UnitType.SIZE),

   TIME(Messages.getString("statistics.unit.time"), "microseconds", UnitType.TIME),

   FREQUENCY(Messages.getString("statistics.unit.frequency"), "Hz", UnitType.FREQUENCY),

   EVENTS(Messages.getString("statistics.unit.events"), "", null),

   TOKENS(Messages.getString("statistics.unit.tokens"), "", null);

   private final String label;
   private final String symbol;
   private final UnitType scale;

   /**
    * The switch has no default branch, so a new ProbeUnit constant fails to compile here until it
    * is mapped. COUNT, SAMPLES and FREQUENCY have no probe unit that maps to them.
    */
   public static StatisticsUnit fromProbeUnit(ProbeUnit probeUnit) {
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
