/*
 * Filter section for the GC flags view, whose rows are flag-name to FlagInfo entries. It supplies
 * the section's fixed key gc_flags, its localized label and the action name showFlags.
 */
package com.zendeno.frontend.gc.flags;

import com.zendeno.agent.vm.flags.FlagInfo;
import com.zendeno.frontend.result.view.SectionOwner;
import com.zendeno.frontend.result.view.table.filter.FilterSection;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class GcFlagsSection extends FilterSection<SectionOwner, Map.Entry<String, FlagInfo>> {

  public GcFlagsSection(GcFlagsView owner) {
    super(owner);
  }

  @Override
  public String getKey() {
    return "gc_flags";
  }

  @Override
  public String getLabel() {
    return ProbeMessages.getString("gc.flags.label");
  }

  @Override
  public String getActionName() {
    return "showFlags";
  }
}
