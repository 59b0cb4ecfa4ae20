/*
 * Adds a row to a probe settings panel that shows the HTTP client probe's current timing mode,
 * with a link to change it. The add method builds the components and stores them on the panel, and
 * refreshComponents later finds them there to update the text and the link's visibility. Clicking
 * the link opens a timing dialog. A confirmed change is then written to the config, sent to the
 * profiled session, saved, and applied, and the view is refreshed.
 */
package com.zendeno.frontend.probeview;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.welneria.framework.gui.GuiSizes;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LayoutHelper;
import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.PanelContributor;
import com.zendeno.agent.probe.builtin.http.HttpClientConfig;
import com.zendeno.agent.probe.builtin.http.HttpClientTiming;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.commands.DumpRequestType;
import com.zendeno.core.commands.payloads.HttpClientTimingPayload;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.base.ProfilerBase;
import com.zendeno.frontend.base.layout.Constraints;

public class HttpClientTimingWidget implements PanelContributor {
    /**
     * Client property keys under which add stores components on the panel, so later refreshes on
     * that same panel can find them.
     */
    private static final String TIMING_LABEL = "timingLabel";
    private static final String CHANGE_LINK = "changeLink";
    
    private ProbeContext context;
    /**
     * Created on the first click and reused for later ones.
     */
    private TimingDialog dialog;

    public HttpClientTimingWidget(ProbeContext context) {
        this.context = context;
    }

    @Override
    public void add(JPanel panel) {
        LinkLabel timingLabel = new LinkLabel(); 
        // The inner label is stored rather than the LinkLabel wrapper, so refreshes can set its
        // text directly.
        panel.putClientProperty(TIMING_LABEL, timingLabel.getLabel());
        HyperlinkButton changeLink = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), e -> onChangeClicked());
        panel.putClientProperty(CHANGE_LINK, changeLink);
        panel.add(new JLabel(FrontendMessages.getMessage("time.calculation.label")), "newline");
        LayoutHelper.addComponent(timingLabel, "growx, h " + GuiSizes.getRowHeight(), panel, Constraints.FILL);
        timingLabel.addLink(changeLink);
    }

    @Override
    public void refreshComponents(JPanel panel) {
        HttpClientTiming timing = getConfig().getTiming();
        timingLabel(panel).setText(timing.toString());
        // In a read-only session the change link is hidden, so the timing can be viewed but not
        // edited.
        changeLink(panel).setVisible(!((FrontendSession) context.getSession()).getSessionState().isReadOnly());
    }

    private HttpClientConfig getConfig() {
        // Looks up the built-in HTTP client probe in the session configuration and casts its
        // config. This assumes the probe is present and has that config type.
        return (HttpClientConfig) (((FrontendSession) context.getSession()).getSessionConf().findProbe("builtin.HttpClientProbe").getConfig());
    }

    private JLabel timingLabel(JPanel panel) {
        Object timingLabel = panel.getClientProperty(TIMING_LABEL);
        if (timingLabel instanceof JLabel) {
            return (JLabel) timingLabel;
        } else {
            throw new RuntimeException("No timing label found in " + panel);
        }
    }

    private HyperlinkButton changeLink(JPanel panel) {
        Object changeLink = panel.getClientProperty(CHANGE_LINK);
        if (changeLink instanceof HyperlinkButton) {
            return (HyperlinkButton) changeLink;
        } else {
            throw new RuntimeException("No change link found in " + panel);
        }
    }

    private void onChangeClicked() {
        if (dialog == null) {
            dialog = new TimingDialog(context);
        }
        HttpClientConfig config = getConfig();
        HttpClientTiming timing = config.getTiming();
        dialog.setTiming(timing);
        dialog.display(true);
        if (!dialog.isCanceled()) {
            HttpClientTiming newTiming = dialog.getTiming();
            // Compared by identity: choosing the timing that is already set causes no update.
            if (newTiming != timing) {
                // Updates the config first, then tells the agent, then saves the config without
                // blocking. After that it reapplies the session config, resets an active
                // controller, and refreshes the view, so the display matches the new timing.
                config.setTiming(newTiming);
                ((FrontendSession) context.getSession()).getCommandExecutor()
                        .execute(DumpRequestType.CHANGE_HTTP_CLIENT_TIMING, new HttpClientTimingPayload(newTiming));
                ConfigManager.getInstance().saveAsync();
                ProfilerBase.applySessionConfig(((FrontendSession) context.getSession()).getSessionConf());
                if (context.getController().isActive()) {
                    context.getController().reset(true);
                }
                context.getView().refresh();
            }
        }
    }
}
