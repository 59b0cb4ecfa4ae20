/*
 * Status bar base for panels owned by a ProfilerWindow: it keeps the owner, builds itself in the
 * constructor and reports the probe license from ProfilerConfig.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.StatusBar;
import com.welneria.framework.license.License;
import com.zendeno.settings.ProfilerConfig;

public abstract class FrontendPanel<F extends ProfilerWindow> extends StatusBar
{
    public static String getEvaluationMessage(int daysLeft)
    {
        return "unlicensed copy for evaluation purposes, " + daysLeft + " days remaining";
    }

    private F owner;

    protected FrontendPanel(F owner)
    {
        this.owner = owner;
        // build runs before subclass field initializers, so any subclass code it reaches sees
        // those fields unset.
        build();
    }

    protected F getOwner()
    {
        return owner;
    }

    @Override
    protected License getLicense()
    {
        return ProfilerConfig.getInstance().getProbeLicense();
    }
}
