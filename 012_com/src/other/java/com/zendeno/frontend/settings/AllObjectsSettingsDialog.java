/*
 * Uses DataModel's size scale, primary measure and sorting layout unchanged, supplying only the
 * window title and the key that LegendModel binds to the help key.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.Host;

public class AllObjectsSettingsDialog extends DataModel
{
    private static final String ALL_OBJECTS_KEY = "zendeno.views.memory.allObjects.settings";

    public AllObjectsSettingsDialog(Host owner)
    {
        super(owner);
    }

    protected String getSettingsKey()
    {
        return ALL_OBJECTS_KEY;
    }

    protected String getWindowTitle()
    {
        return "All Objects View Settings";
    }
}
