/*
 * Record/stop toggle for one probe, built on AbstractRecordAction. This subclass supplies the
 * bookmark type, message text, icons and names for the base class, and forwards each recording
 * change to the owning ProbeCard. Probe details are read through the card's probe on every call,
 * so they follow whatever probe the card holds.
 */
package com.zendeno.frontend.i.f.actions;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.probe.ProbeNode;
import com.zendeno.frontend.probe.ProbeSettings;

import javax.swing.Icon;

public class ProbeRecordAction extends AbstractRecordAction
{
    private static final Icon recordIcon16 = FrontendUtil.loadImage("record_probe_16.png");
    private static final Icon recordIcon24 = FrontendUtil.loadImage("record_probe_24.png");
    private static final Icon stopIcon16 = FrontendUtil.loadImage("stop_probe_16.png");
    private static final Icon stopIcon24 = FrontendUtil.loadImage("stop_probe_24.png");

    private ProbeCard owner;

    public ProbeRecordAction(ProbeCard owner)
    {
        // The card's session is cast to FrontendFrame, so a card whose session is another type
        // throws ClassCastException here.
        super((FrontendFrame)owner.getSession());
        this.owner = owner;
        // owner is assigned on the line before, because getInfo reads the probe through it. The
        // common icon is the probe's own small icon.
        putValue("commonIcon", getInfo().getSmallIcon());
        initState();
    }

    @Override
    protected void onRecordingChanged(boolean b, AppFrame frame)
    {
        // The card's recording flag follows the base class's notification: true while recording,
        // false once stopped.
        owner.setRecordingEnabled(b);
    }

    private ProbeSettings getInfo()
    {
        return owner.getProbe();
    }

    @Override
    protected BookmarkType createCommand(boolean recording)
    {
        return recording ? BookmarkType.RECORD_PROBE_START : BookmarkType.RECORD_PROBE_STOP;
    }

    @Override
    protected String getCommandArg(boolean recording)
    {
        // For a probe named "Locks", recording true yields "Started Locks recording" and false
        // yields "Stopped Locks recording".
        String probeName = getInfo().getName();
        if (recording)
        {
            return "Started " + probeName + " recording";
        }
        return "Stopped " + probeName + " recording";
    }

    @Override
    protected Icon getSmallIcon()
    {
        return recordIcon16;
    }

    @Override
    protected Icon getLargeIcon()
    {
        return recordIcon24;
    }

    @Override
    protected Icon getRecordingSmallIcon()
    {
        // The stop icons are the recording-state counterparts of the record icons, so while
        // recording the button offers to stop.
        return stopIcon16;
    }

    @Override
    protected Icon getRecordingLargeIcon()
    {
        return stopIcon24;
    }

    @Override
    public String getLabel()
    {
        return getInfo().getKey();
    }

    @Override
    protected String getItemName()
    {
        // The probe name with its first letter lowered, e.g. "Locks" becomes "locks".
        return StringUtils.uncapitalize(getInfo().getName());
    }

    @Override
    protected String getToolbarItemName()
    {
        return getInfo().getKind();
    }

    @Override
    protected String getQualifier()
    {
        // Only ProbeNode settings get the " Probe" suffix, with a leading space so it can be
        // appended directly. Other settings get an empty string.
        if (getInfo() instanceof ProbeNode)
        {
            return " Probe";
        }
        return "";
    }
}
