/*
 * Threshold filter tied to one phase. It measures a PhaseData snapshot by the duration of the
 * matching phase, divided by 1000, using time units and an automatic scale. Two filters count as
 * equivalent when their phases match by isSame. The key is an identifier made from the phase name.
 */
package com.zendeno.frontend.phases.table;

import com.welneria.framework.util.Identifiers;
import com.zendeno.agent.data.vm.Phase;
import com.zendeno.base.units.scale.StandardScale;
import com.zendeno.base.units.scale.ValueScale;
import com.zendeno.core.snapshot.PhaseData;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.common.view.table.filter.threshold.Filter;
import com.zendeno.frontend.common.view.table.filter.threshold.Threshold;
import com.zendeno.frontend.common.view.table.filter.threshold.ThresholdFilter;

public class PhaseTimeFilter extends ThresholdFilter {

   private final Phase phase;

   public PhaseTimeFilter(Phase phase, Threshold timeFilter, Runnable runnable) {
      super(timeFilter, runnable);
      this.phase = phase;
   }

   @Override
   public boolean isEquivalent(Filter other) {
      return other instanceof PhaseTimeFilter && ((PhaseTimeFilter) other).phase.isSame(phase);
   }

   @Override
   public String getDisplayName() {
      return phase.getName();
   }

   @Override
   public String getKey() {
      return Identifiers.toIdentifier(phase.getName());
   }

   @Override
   protected long getValue(Object ref) {
      // ref is cast to PhaseData, so the filter expects PhaseData references.
      return findPhaseTime((PhaseData) ref);
   }

   protected long findPhaseTime(PhaseData data) {
      // Takes the first phase that matches by isSame. Example: a duration of 2500 yields 2. When
      // the snapshot has no such phase, the value is Long.MAX_VALUE.
      return data.getPhases().stream().filter(p -> p.isSame(phase)).mapToLong((p) -> p.getDuration() / 1000).findFirst().orElse(Long.MAX_VALUE);
   }

   @Override
   protected ValueScale getScale() {
      return StandardScale.AUTOMATIC;
   }

   @Override
   protected StatisticsUnit getUnit() {
      return StatisticsUnit.TIME;
   }

}
