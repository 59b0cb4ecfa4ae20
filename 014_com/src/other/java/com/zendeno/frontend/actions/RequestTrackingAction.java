/*
 * Toolbar toggle for request tracking, built on RecordToggleAction. The overridden getters supply
 * the base class with names, toolbar text, tooltips and icons for the off and on states, and
 * initialize applies them. A click opens a reused RequestTrackingPanel. If the user confirms, the
 * chosen flags are stored in the session config and the global config is saved asynchronously. The
 * base toggle is flipped only when it disagrees with the state the config now implies.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.RequestTrackingPanel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewselector.toolbar.RecordToggleAction;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class RequestTrackingAction extends RecordToggleAction
{
    public static final Icon requestTrackingIcon = IconLoader.loadIcon("request_tracking_16.png");
    private static final Icon recordSmallIcon = IconLoader.loadIcon("request_tracking_record_16.png");
    private static final Icon recordLargeIcon = IconLoader.loadIcon("request_tracking_record_24.png");
    private static final Icon editSmallIcon = IconLoader.loadIcon("request_tracking_edit_16.png");
    private static final Icon editLargeIcon = IconLoader.loadIcon("request_tracking_edit_24.png");

    private RequestTrackingPanel trackingDialog;

    public RequestTrackingAction(SessionFrame session)
    {
        super(session);

        // commonName and commonIcon are stored before initialize, so they are already present when
        // the base class sets up the button.
        putValue("commonName", "Request tracking");
        putValue("commonIcon", requestTrackingIcon);

        initialize();
    }

    @Override
    public String getTitle()
    {
        return "tracking";
    }

    @Override
    public void setEnabled(boolean newValue)
    {
        super.setEnabled(newValue);
    }

    @Override
    protected Icon getButtonSize()
    {
        // The record icons are used for the unselected state and the edit icons for the selected
        // state, matching "Start" and "Change" in the names.
        return recordSmallIcon;
    }

    @Override
    protected Icon getLargeIcon()
    {
        return recordLargeIcon;
    }

    @Override
    protected Icon getSelectedSmallIcon()
    {
        return editSmallIcon;
    }

    @Override
    protected Icon getSelectedLargeIcon()
    {
        return editLargeIcon;
    }

    /**
     * No BookmarkType is supplied for either state of this toggle.
     */
    @Override
    protected BookmarkType createCommand(boolean newState)
    {
        return null;
    }

    @Override
    protected String getOffName()
    {
        return "Start Request Tracking";
    }

    @Override
    protected String[] getOffToolbarText()
    {
        return new String[] { "Start", "Tracking" };
    }

    @Override
    protected String getOffTooltip()
    {
        return "Start request tracking";
    }

    @Override
    protected String getOnName()
    {
        return "Change Request Tracking";
    }

    @Override
    protected String[] getOnToolbarText()
    {
        return new String[] { "Change", "Tracking" };
    }

    @Override
    protected String getOnTooltip()
    {
        return "Change request tracking";
    }

    /**
     * Intentionally empty. Changes for this action are made in actionPerformed, through the
     * session config and refreshRecordingState.
     */
    @Override
    protected void onToggled(boolean b, CascadingFrame targetWindow)
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final SessionFrame session = getSession();
        final SessionConfig sessionConf = session.getSessionConf();
        // The panel is built on the first click and reused afterwards, so its parent is the frame
        // at that first click.
        if (trackingDialog == null) trackingDialog = new RequestTrackingPanel(session.getFrame());
        // When checkTrackingEnabled returns false, the panel is never shown and nothing is
        // changed.
        if (!trackingDialog.checkTrackingEnabled(sessionConf, session.getFrame())) return;
        trackingDialog.setEnabledTrackingModes(sessionConf.getArguments());
        trackingDialog.setVisible(true);
        // Cancelling leaves the session config, the saved settings and the toggle state as they
        // were.
        if (trackingDialog.isCancelled()) return;
        sessionConf.setTrackingFlags(trackingDialog.getLayoutConstraints());
        ProfilerConfig.getInstance().saveAsync();
        // super.actionPerformed flips the base toggle, and it runs only when the derived state
        // differs from isRecording. For example, with recording off and the config now holding
        // arguments under instrumentation, true != false, so the toggle is switched on.
        if (applyOnState() != isRecording()) super.actionPerformed(e);
        // refreshRecordingState runs after every confirmed change, including when the toggle was
        // not flipped.
        session.getController().refreshRecordingState();
        // The flags have already been saved at this point even under sampling; the warning only
        // explains that they are not in effect yet.
        if (sessionConf.getInstrumentationType() == MethodRecordingType.SAMPLING)
        {
            IconLoader.showMessage(session.getFrame(), "Request tracking not in effect",
                                   "Request tracking requires instrumentation. When sampling is active, you can\n" +
                                   "change request tracking settings, but they will not have any effect until\n" +
                                   "you switch to instrumentation.", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Sets the recording state straight from the session config via applyOnState, without showing
     * the panel or calling actionPerformed.
     */
    public void applyOffState()
    {
        setRecording(applyOnState());
    }

    /**
     * Both conditions must hold. For example, instrumentation with an empty argument list gives
     * false, and so does sampling with any number of arguments.
     */
    private boolean applyOnState()
    {
        final SessionConfig sessionConf = getSession().getSessionConf();
        return sessionConf.getInstrumentationType() != MethodRecordingType.SAMPLING &&
               sessionConf.getArguments().size() > 0;
    }
}
