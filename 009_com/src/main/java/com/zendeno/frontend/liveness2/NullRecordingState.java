/*
 * Default answers for ObjectViewHost, for subclasses that override only what they need. The flags
 * return false, isAvailable returns true, and the state, options, settings and selected-object
 * getters return null, so callers must handle null.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.heap.ObjectInfo;
import com.zendeno.core.source.settings.DisplaySettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.sections.memory.model.ObjectViewState;

abstract public class NullRecordingState implements ObjectViewHost
{
    @Override
    public boolean isSingleObject()
    {
        return false;
    }

    @Override
    public ObjectInfo[] getSelectedObjects()
    {
        return null;
    }

    @Override
    public ObjectViewState getViewState()
    {
        return null;
    }

    @Override
    public boolean isRestricted()
    {
        return false;
    }

    @Override
    public AggregationLevel getNameFormat()
    {
        return null;
    }

    @Override
    public ObjectViewState getSecondaryViewState()
    {
        return null;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public ProfileEvent getMonitorInfo()
    {
        return null;
    }

    @Override
    public ObjectViewHost.ObjectViewOptions getOptions()
    {
        return null;
    }

    @Override
    public DisplaySettings getDisplaySettings()
    {
        return null;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
