/*
 * Contract through which ProbeViewContainer drives each probe view: refresh, activation, settings
 * changes, export and property loading. The three default hooks do nothing, so a view overrides
 * only what it needs; the container calls them from syncRecords, releaseAll and resetProbes.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.core.comm.data.RecordConfig;
import com.zendeno.core.settings.ProbeChange;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ViewComponent;

import java.util.Properties;

public interface ProbeView
{
    ProbeViewContainer getContainer();
    void refresh2();
    void setActive(boolean active);
    void applyView(ProbeChange change);
    void updateSettings(ProbeChange change);
    ExportContext getViewDescriptor();
    boolean loadProperties(Properties properties);
    ViewComponent<FrontendSession> getView();

    default void syncRecordActions(RecordConfig.RecordingState state, boolean refresh)
    {
    }

    default void destroyBeforeLateInit()
    {
    }

    default void resetProbeData()
    {
    }
}
