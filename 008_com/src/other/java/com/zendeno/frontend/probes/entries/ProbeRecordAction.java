/*
 * Record toggle for probe data that supplies TargetRecordAction with the probe-specific pieces:
 * the bookmark type for a start or stop request, a status label naming the selected probe, idle
 * and active icons in small and large sizes, and the target names. After each toggle, the new
 * recording state is handed to the owning probe list panel.
 */
package com.zendeno.frontend.probes.entries;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.zendeno.frontend.probes.ProbeListPanel;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

public class ProbeRecordAction extends TargetRecordAction
{
    private static final Icon recordIcon = GuiHelper.loadIcon( "record_probe_16.png" );
    private static final Icon recordIconLarge = GuiHelper.loadIcon( "record_probe_24.png" );
    private static final Icon stopIcon = GuiHelper.loadIcon( "stop_probe_16.png" );
    private static final Icon stopIconLarge = GuiHelper.loadIcon( "stop_probe_24.png" );

    private ProbeListPanel owner;

    public ProbeRecordAction(ProbeListPanel owner)
    {
        // The base action is built on the panel's main window, and the panel is kept for selection
        // lookups and state updates.
        super( owner.getMainWindow() );
        this.owner = owner;
    }


    @Override
    protected void onRecordingToggled(boolean recording, BaseFrame frame)
    {
        // Keeps the panel's recording state in step with this action after every toggle.
        owner.setRecording( recording );
    }


    private ProbeItem getProbe()
    {
        // The probe is read from the list selection at each call, not cached.
        return owner.getProbeList().getSelectedProbe();
    }


    @Override
    protected BookmarkType createRecordingRequest(boolean recording)
    {
        // True asks for a RECORD_PROBE_START bookmark, false for RECORD_PROBE_STOP.
        return recording ? BookmarkType.RECORD_PROBE_START : BookmarkType.RECORD_PROBE_STOP;
    }


    @Override
    protected String getLabel(boolean started)
    {
        // For a selected probe named Foo this gives "Started Foo recording" or "Stopped Foo
        // recording".
        String name = getProbe().getName();
        return started ? ("Started " + name + " recording") : ("Stopped " + name + " recording");
    }


    /**
     * Idle icons are the record images; the active ones are the stop images.
     */
    @Override
    protected Icon getIdleSmallIcon()
    {
        return recordIcon;
    }


    @Override
    protected Icon getIdleLargeIcon()
    {
        return recordIconLarge;
    }


    @Override
    protected Icon getActiveSmallIcon()
    {
        return stopIcon;
    }


    @Override
    protected Icon getActiveLargeIcon()
    {
        return stopIconLarge;
    }

    
    @Override
    protected String getTargetName()
    {
        return "probe data";
    }


    @Override
    protected String getTargetShortName()
    {
        return "Probe";
    }
}
