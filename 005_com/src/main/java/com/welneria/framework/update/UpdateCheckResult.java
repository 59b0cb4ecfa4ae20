/*
 * Holds the outcome of one update check: a regular update entry, which may be null, and whether a
 * major upgrade is available.
 */
package com.welneria.framework.update;

import com.install4j.api.update.UpdateDescriptorEntry;

public class UpdateCheckResult
{
  private final UpdateDescriptorEntry entry;
  private final boolean majorAvailable;

  public UpdateCheckResult(UpdateDescriptorEntry entry, boolean majorAvailable)
  {
    this.entry = entry;
    this.majorAvailable = majorAvailable;
  }

  public UpdateDescriptorEntry getEntry()
  {
    return entry;
  }

  public boolean isMajorAvailable()
  {
    return majorAvailable;
  }
}
