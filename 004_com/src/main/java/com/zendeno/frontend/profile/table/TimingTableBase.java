/*
 * Statistics table whose primary column holds times and secondary column holds counts, with both
 * headers looked up from FrontendMessages by the keys "self.time.column" and "invocations.column".
 */
package com.zendeno.frontend.profile.table;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.value.ValueKind;

public abstract class TimingTableBase extends StatisticsTableBase {
  public TimingTableBase(TableSpec spec) {
    super(spec);
  }

  @Override
  protected String getSelfTimeHeader() {
    return FrontendMessages.getMessage("self.time.column");
  }

  @Override
  protected String getInvocationsHeader() {
    return FrontendMessages.getMessage("invocations.column");
  }

  @Override
  public ValueKind getPrimaryColumnKind() {
    return ValueKind.TIME;
  }

  @Override
  public ValueKind getSecondaryColumnKind() {
    return ValueKind.COUNT;
  }
}
