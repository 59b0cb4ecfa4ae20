/*
 * Shows the HTTP client probe's current response-timing mode in a parent panel, with a link that
 * lets the user change it. add() builds the label and link and stores both as client properties on
 * the parent panel. refreshComponents() then finds them there, so add() must run on a panel before
 * refreshComponents() is called for it. Refreshing reads the timing from the session configuration
 * and hides the link when the session is read-only. Choosing a new mode in the dialog updates the
 * settings, runs a change command, saves the settings and resets recorded data if recording is
 * active.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.PanelSection;
import com.zendeno.agent.probe.httpclient.HttpClientProbeSettings;
import com.zendeno.agent.probe.httpclient.ResponseTiming;
import com.zendeno.common.GlobalSettings;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.commands.args.TimingModeArgument;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ProfilerFrame;
import com.zendeno.frontend.settings.SessionSettings;
import com.zendeno.frontend.settings.help.HelpIds;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HttpClientTimingSection implements PanelSection {

    /**
     * Keys for the parent panel's client properties; the section keeps no component fields, so it
     * finds its components through the panel passed to each call.
     */
    private static final String TIMING_LABEL_KEY = "timingLabel";
    private static final String CHANGE_LINK_KEY = "changeLink";

    private SessionContext context;
    /**
     * Created on the first click and reused for every later click.
     */
    private HttpTimingDialog timingDialog;

    public HttpClientTimingSection(SessionContext context) {
        this.context = context;
    }

    @Override
    public void add(JPanel parentPanel) {
        MessagePanel.ContentLabel timingLabel = new MessagePanel.ContentLabel();
        // Stored on the panel so that timingLabelOf can retrieve it during refreshComponents.
        parentPanel.putClientProperty(TIMING_LABEL_KEY, timingLabel);

        HyperlinkButton changeLink = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), event -> onChangeClicked());
        parentPanel.putClientProperty(CHANGE_LINK_KEY, changeLink);

        parentPanel.add(new JLabel(FrontendMessages.getMessage("time.calculation.label")), "newline");
        HelpText.addWithHelp(timingLabel, "growx, h " + GuiConstants.LINE_HEIGHT, parentPanel, HelpIds.HTTP_CLIENT_TIMING);
        // The change link is embedded in the timing label rather than added to the panel on its
        // own.
        timingLabel.addLink(changeLink);
    }

    @Override
    public void refreshComponents(JPanel parentPanel) {
        HttpClientProbeSettings probeSettings = currentProbeConf();
        // The label text is the toString of the current ResponseTiming value, so it follows the
        // enum's own text.
        timingLabelOf(parentPanel).setPlainText(probeSettings.getTiming().toString());

        ProfilerFrame profilerFrame = (ProfilerFrame) context.getFrame();
        // In a read-only session the link is hidden, so the timing cannot be changed from here.
        changeLinkOf(parentPanel).setVisible(!profilerFrame.getSessionState().isReadOnly());
    }

    private HttpClientProbeSettings currentProbeConf() {
        ProfilerFrame profilerFrame = (ProfilerFrame) context.getFrame();
        // The cast assumes the entry registered under this probe key holds
        // HttpClientProbeSettings; any other settings type throws ClassCastException.
        return (HttpClientProbeSettings) profilerFrame.getSessionConf().getProbeEntry("builtin.HttpClientProbe").getSettings();
    }

    /**
     * Throws a RuntimeException if add() has not placed a ContentLabel on this panel.
     */
    private MessagePanel.ContentLabel timingLabelOf(JPanel parentPanel) {
        Object property = parentPanel.getClientProperty(TIMING_LABEL_KEY);
        if (property instanceof MessagePanel.ContentLabel) {
            return (MessagePanel.ContentLabel) property;
        }
        else {
            throw new RuntimeException("No timing label found in " + parentPanel);
        }
    }

    /**
     * Same lookup as timingLabelOf, but for the link; it fails the same way if add() was skipped.
     */
    private HyperlinkButton changeLinkOf(JPanel parentPanel) {
        Object property = parentPanel.getClientProperty(CHANGE_LINK_KEY);
        if (property instanceof HyperlinkButton) {
            return (HyperlinkButton) property;
        }
        else {
            throw new RuntimeException("No change link found in " + parentPanel);
        }
    }

    private void onChangeClicked() {
        if (timingDialog == null) {
            timingDialog = new HttpTimingDialog(context);
        }

        HttpClientProbeSettings probeSettings = currentProbeConf();

        // The current mode is preselected in the dialog and kept so the result can be compared
        // with it afterwards.
        ResponseTiming previousSelection = probeSettings.getTiming();
        timingDialog.setSelectedMode(previousSelection);
        timingDialog.setVisible(true);
        // The cancel state and the selection are read as soon as setVisible returns.
        if (!timingDialog.isCancelled()) {
            ResponseTiming selectedMode = timingDialog.getSelectedMode();
            // ResponseTiming is an enum, so an identity comparison works; confirming the mode that
            // was already set does nothing.
            if (selectedMode != previousSelection) {
                // The steps run in this order: the local settings object is changed, the change
                // command goes to the executor, global settings are marked modified, and the
                // session configuration is saved.
                probeSettings.setTiming(selectedMode);
                ProfilerFrame profilerFrame = (ProfilerFrame) context.getFrame();
                profilerFrame.getCommandExecutor().execute(CommandType.CHANGE_HTTP_CLIENT_TIMING,
                        new TimingModeArgument(selectedMode));
                GlobalSettings.getInstance().markModified();
                SessionSettings.save(profilerFrame.getSessionConf());
                // Reset the recorded data if recording is active
                if (context.getProbeController().isRecording()) {
                    context.getProbeController().reset(true);
                }
                // The content view is refreshed only when the mode actually changed.
                context.getContentView().refresh();
            }
        }
    }
}
