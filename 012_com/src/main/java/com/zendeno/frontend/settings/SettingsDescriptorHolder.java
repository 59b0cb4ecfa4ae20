/*
 * Vertical axis settings panel that also keeps the data source given at construction and hands it
 * to subclasses; this class never reads it itself.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.data.source.ProfileDataSource;
import com.zendeno.frontend.GraphModel;

public abstract class SettingsDescriptorHolder<F extends GraphModel> extends VerticalAxisSettingsPanel<F>
{
    private ProfileDataSource descriptor;

    protected SettingsDescriptorHolder(F owner, ProfileDataSource descriptor)
    {
        super(owner);
        this.descriptor = descriptor;
    }

    protected ProfileDataSource getDescriptor()
    {
        return descriptor;
    }
}
