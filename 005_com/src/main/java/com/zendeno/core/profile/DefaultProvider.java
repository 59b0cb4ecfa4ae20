package com.zendeno.core.profile;

import com.zendeno.core.base.AgentCapabilities;

/**
 * Provider that always reports FULL tracking.
 */
public class DefaultProvider implements MetaProvider
{
    private static DefaultProvider instance = null;

    /**
     * Lazy creation without synchronization, so concurrent first calls may each create an
     * instance.
     */
    public static DefaultProvider getInstance()
    {
        if ( instance == null ) instance = new DefaultProvider();
        return instance;
    }

    @Override
    public AgentCapabilities getTrackingLevel()
    {
        return AgentCapabilities.FULL;
    }
}
