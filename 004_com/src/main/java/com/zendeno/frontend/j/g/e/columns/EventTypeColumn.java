/*
 * Meta-data column for a probe set's event types that draws each type's icon from the probe set.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.probes.ProbeSet;

import javax.swing.Icon;

public class EventTypeColumn extends MetaDataColumn {
   private ProbeSet probeSet;

   public EventTypeColumn(ProbeSet probeSet) {
      super(FrontendMessages.getMessage("event.type.column"), probeSet.getProbeMetaData().getEventMetaData());
      this.probeSet = probeSet;
   }

   @Override
   protected Icon iconFor(Integer eventType) {
      // Types are numbered from 10, so 10 is removed first; type 12 asks the probe set for icon 2.
      return this.probeSet.getEventIcon(eventType - 10);
   }
}
