/*
 * Supplies the IDE settings dialog with a page labelled "ZendeNo" and the ZendeNo icon, built on
 * demand.
 */
package com.zendeno.integrations.jbuilder.navigation;

import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;
import com.zendeno.integrations.jbuilder.ZendeNoOpenTool;

/**
 * Registers the ZendeNo settings page with the IDE's property pages.
 */
public class ZendeNoPropertyPageFactory extends PropertyPageFactory
{
    public ZendeNoPropertyPageFactory()
    {
        super("ZendeNo", "Invoke ZendeNo", ZendeNoOpenTool.ICON_ZENDENO);
    }

    public PropertyPage createPropertyPage()
    {
        // A fresh SettingsPage is built on each call.
        return new SettingsPage();
    }
}
