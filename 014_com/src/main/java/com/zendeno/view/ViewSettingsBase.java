package com.zendeno.view;

import com.zendeno.settings.PathListSupport;

/**
 * Base class for view settings. It adds a name that identifies each settings instance.
 */
public class ViewSettingsBase extends PathListSupport
{
    /**
     * Returns the name identifying this settings class.
     */
    public String getClassName() {
        // Subclasses with several instances append their element name so that the names stay
        // distinct.
        return getClass().getName();
    }
}
