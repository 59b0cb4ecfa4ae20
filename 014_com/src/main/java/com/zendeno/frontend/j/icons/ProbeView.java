/*
 * Declares what ProbeContainer needs from each probe view: its AutoUpdatable panel and export
 * view, refreshing, activation, session data, settings loading and recording state.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.core.data.DataSet;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;

import java.util.Properties;

public interface ProbeView
{
    public void refresh2();

    public void setActive(boolean active);

    public void setSessionData(DataSet ds);

    public void updateSessionData(DataSet ds);

    public ExportableView getExportView();

    public boolean loadSettings(Properties props);

    public void applyState(ProbeSettings.ProbeRecording ps, boolean valid);

    public AutoUpdatable<SessionFrame> getPanel2();

}
