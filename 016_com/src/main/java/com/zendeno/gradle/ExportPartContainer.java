/*
 * Holds a mutable ExportPart list that starts empty and is filled through the returned reference.
 */
package com.zendeno.gradle;

import java.util.ArrayList;
import java.util.List;

public class ExportPartContainer {
  private final List<ExportPart> exportParts = (List)(new ArrayList());

  public final List<ExportPart> getExportParts() {
    return exportParts;
  }
}
