/*
 * Meta-data column built from the first entry of the probe set's special event meta data, with no
 * icons; it needs that collection to hold at least one entry.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.probes.ProbeSet;

import javax.swing.Icon;

public class TypeColumn extends MetaDataColumn {
   public TypeColumn(ProbeSet probeSet) {
      super(FrontendMessages.getMessage("type.column"), (EventMetaData)probeSet.getProbeMetaData().getSpecialEventMetaData().get(0));
   }

   @Override
   protected Icon iconFor(Integer eventType) {
      // Returning null leaves the renderer's icon as the base sets it, for every type.
      return null;
   }
}
