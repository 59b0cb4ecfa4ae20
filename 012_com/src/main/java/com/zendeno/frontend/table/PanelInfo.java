/*
 * Read-only description of a panel: name, description, path and item type.
 */
package com.zendeno.frontend.table;

import com.zendeno.settings.SessionConfig2;

public interface PanelInfo
{
    String getName();
    String getDescription();
    String getPath();
    SessionConfig2 getItemType();
}
