package com.zendeno.core.profile;

import com.zendeno.core.analysis.JvmtiCapabilities;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.model.ModelListener;

/**
 * Provider that always reports the full default capabilities (not a flight recording).
 */
public class DefaultProvider implements ModelListener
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
    public CapabilityInfo getCapabilityInfo()
    {
        return JvmtiCapabilities.createDefault();
    }
}
