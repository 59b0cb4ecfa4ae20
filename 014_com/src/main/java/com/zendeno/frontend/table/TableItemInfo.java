/*
 * Read-only accessors for a table item's label, second description, tooltip and SessionConfig
 * value.
 */
package com.zendeno.frontend.table;

import com.zendeno.settings.SessionConfig;

public interface TableItemInfo
{
    public String getLabel();

    public String getDescription2();

    public String getTooltip();

    public SessionConfig getValue();

}
