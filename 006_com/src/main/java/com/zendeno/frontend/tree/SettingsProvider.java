/*
 * Contract for components loading settings from a map under a key.
 */
package com.zendeno.frontend.tree;

import java.util.Map;

public interface SettingsProvider
{
    public void loadSettings(Map map);

    public String getSettingsKey();

    public boolean isSettingsEnabled();
}
