/*
 * Describes one grid column by its key, display name, tooltip and SessionConfig2 data type.
 */
package com.zendeno.frontend.d.b.grid;

import com.zendeno.settings.SessionConfig2;

public interface ColumnDataSource {
  String getKey();
  String getDisplayName();
  String getTooltip();
  SessionConfig2 getDataType();
}
