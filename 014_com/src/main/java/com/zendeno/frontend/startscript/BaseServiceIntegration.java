/*
 * Abstract base for service-style start-script pages: it passes its constructor arguments straight
 * to AppServerStartScriptPage and only replaces the page icon with the shared service icon from
 * ServerIntegration.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.ServerIntegration;

import javax.swing.Icon;

public abstract class BaseServiceIntegration extends AppServerStartScriptPage
{
    protected BaseServiceIntegration(String jvmName, String actionHint, String infoLink)
    {
        super(jvmName, actionHint, infoLink);
    }

    protected BaseServiceIntegration(String jvmName)
    {
        super(jvmName);
    }

    @Override
    public Icon getIcon()
    {
        return ServerIntegration.SERVICE_ICON;
    }
}
