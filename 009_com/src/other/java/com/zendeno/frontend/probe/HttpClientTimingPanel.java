/*
 * Contributes a time calculation row showing the current HTTP client timing, plus a change link,
 * to a panel, and applies a changed timing. add builds the components and stores them as client
 * properties on the container; refreshComponents finds them there and updates the text and link
 * visibility, so add must run on a container before refreshComponents. The link opens a shared
 * dialog, and a confirmed new timing updates the probe config, sends a command, saves and
 * synchronizes the configuration, restarts active recording and refreshes the content panel.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LabelPanel;
import com.welneria.framework.gui.LayoutConstants;
import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.PanelContribution;
import com.zendeno.agent.probe.url.http.HttpClientProbeConfig;
import com.zendeno.agent.probe.url.http.HttpClientTiming;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.commands.HttpClientTimingArgument;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.dialogs.ConfigSync;
import com.zendeno.frontend.settings.help.HelpTopic;
import com.zendeno.model.Configuration;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HttpClientTimingPanel implements PanelContribution {
   private static final String TIMING_LABEL_KEY = "timingLabel";
   private static final String CHANGE_LINK_KEY = "changeLink";
   private DetailView frontend;
   /**
    * Created on first use in openTimingDialog and reused for every later opening.
    */
   private HttpClientTimingDialog timingDialog;

   public HttpClientTimingPanel(DetailView frontend) {
      this.frontend = frontend;
   }

   @Override
   public void add(JPanel container) {
      LabelPanel timingLabel = new LabelPanel();
      // These client-property keys are the only link between add and the lookups in getTimingLabel
      // and getChangeLink; changing one side makes refreshComponents throw.
      container.putClientProperty("timingLabel", timingLabel.getLabel());
      HyperlinkButton changeLink = new HyperlinkButton(FrontendMessages.getMessage("change.link.label"), (action) -> {
         this.openTimingDialog();
      });
      container.putClientProperty("changeLink", changeLink);
      container.add(new JLabel(FrontendMessages.getMessage("time.calculation.label")), "newline");
      LayoutUtil.addWithHelp(timingLabel, "growx, h " + LayoutConstants.ROW_HEIGHT, container, HelpTopic.PROBE_TIMING);
      // The change link is placed inside the same label panel as the timing text.
      timingLabel.addComponent(changeLink);
   }

   @Override
   public void refreshComponents(JPanel container) {
      HttpClientProbeConfig httpClientProbe = this.getProbeConf();
      this.getTimingLabel(container).setText(httpClientProbe.getTiming().toString());
      // The link is hidden when the session is a snapshot and shown otherwise; this is
      // re-evaluated on each refresh.
      this.getChangeLink(container).setVisible(!((MainFrame)this.frontend.getOwnerFrame()).getSession().isSnapshot());
   }

   private HttpClientProbeConfig getProbeConf() {
      // Casts the owner frame to MainFrame and the probe config to HttpClientProbeConfig; either
      // cast throws ClassCastException if the types differ.
      return (HttpClientProbeConfig)((MainFrame)this.frontend.getOwnerFrame()).getSessionConf().getProbe("builtin.HttpClientProbe").getConfig();
   }

   private JLabel getTimingLabel(JPanel container) {
      Object client = container.getClientProperty("timingLabel");
      if (client instanceof JLabel) {
         return (JLabel)client;
      } else {
         // Reached when add has not run on this container or the property holds something other
         // than a JLabel.
         throw new RuntimeException("No timing label found in " + container);
      }
   }

   private HyperlinkButton getChangeLink(JPanel container) {
      Object client = container.getClientProperty("changeLink");
      if (client instanceof HyperlinkButton) {
         return (HyperlinkButton)client;
      } else {
         // Reached when add has not run on this container or the property holds something other
         // than a HyperlinkButton.
         throw new RuntimeException("No change link found in " + container);
      }
   }

   private void openTimingDialog() {
      if (this.timingDialog == null) {
         this.timingDialog = new HttpClientTimingDialog(this.frontend);
      }

      HttpClientProbeConfig httpClientProbe = this.getProbeConf();
      HttpClientTiming oldTiming = httpClientProbe.getTiming();
      // Preselects the current timing, so the dialog opens showing it and an unchanged
      // confirmation is detected below.
      this.timingDialog.setTiming(oldTiming);
      this.timingDialog.showDialog(true);
      if (!this.timingDialog.isCanceled()) {
         HttpClientTiming newTiming = this.timingDialog.getTiming();
         // Identity comparison of the selected values; confirming the same timing does nothing, so
         // no command is sent and recording is not restarted.
         if (newTiming != oldTiming) {
            // The local config is updated before the command, the save and the synchronization, so
            // all three see the new timing.
            httpClientProbe.setTiming(newTiming);
            ((MainFrame)this.frontend.getOwnerFrame()).getCommandExecutor().execute(CommandType.CHANGE_HTTP_CLIENT_TIMING, new HttpClientTimingArgument(newTiming));
            Configuration.getInstance().save();
            ConfigSync.synchronize(((MainFrame)this.frontend.getOwnerFrame()).getSessionConf());
            if (this.frontend.getRecording().isActive()) {
               // An active recording is restarted so its data is collected under the new timing,
               // matching the reset the dialog text announces.
               this.frontend.getRecording().restart(true);
            }

            // Refreshed after every real change, whether or not recording was active.
            this.frontend.getContentPanel().refresh();
         }
      }

   }
}
