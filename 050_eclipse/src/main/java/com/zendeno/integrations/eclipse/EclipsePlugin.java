package com.zendeno.integrations.eclipse;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EclipsePlugin extends AbstractUIPlugin
{
    private static EclipsePlugin instance;


    /**
     * Constructor for EclipsePlugin.
     */
    public EclipsePlugin()
    {
        super();
        // The last constructed instance becomes the shared one, so getDefault returns null until
        // the platform has created this plugin.
        instance = this;
    }

    /**
     * Returns the shared instance.
     */
    public static EclipsePlugin getDefault()
    {
        return instance;
    }

    /**
     * Delegates to ResourcesPlugin; this plugin holds no workspace of its own.
     */
    public static IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }

}
