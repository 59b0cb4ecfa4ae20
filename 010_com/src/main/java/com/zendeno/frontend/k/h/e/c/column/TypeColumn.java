/*
 * Colored enum column labeled with the type text. It is built on the first special-event meta data
 * of the probe descriptor, which must be an EnumMetaData or the cast throws. It draws no icons,
 * since createIcon always returns null.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.structures.EnumMetaData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.k.h.hotspot.EventTable;

import javax.swing.Icon;

public class TypeColumn extends ColoredEnumColumn {
   public TypeColumn(ProbeDescriptor descriptor, EventTable<?, ?> model) {
      super(FrontendMessages.get("type.column"), (EnumMetaData)descriptor.getProbeMetaData().getSpecialEventMetaData().getFirst(), model);
   }

   @Override
   protected Icon createIcon(Integer eventType) {
      return null;
   }
}
