/*
 * Single method returning agent capabilities, exposed under the name getTrackingLevel.
 */
package com.zendeno.core.profile;

import com.zendeno.core.base.AgentCapabilities;

public interface MetaProvider
{
    public AgentCapabilities getTrackingLevel();
}
