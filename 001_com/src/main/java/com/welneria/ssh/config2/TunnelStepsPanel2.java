/*
 * Contract for one card of the remote target chooser: load from and save to TunnelSettings,
 * validate, summarize and take focus. StepsEditButtonPanel implements it for an SSH target as a
 * summary label plus an Edit button. It keeps its own RemoteConfig step, taken from a copy() of
 * the settings on load, and edits it through a wizard created on first use. On save it hands the
 * step back to the settings.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.ErrorHandler;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.SummaryLabel;
import com.welneria.ssh.config.AuthConfig;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.TunnelMode;
import com.welneria.ssh.config.TunnelSettings;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class TunnelStepsPanel2 extends JPanel
{
   public abstract void loadFrom(TunnelSettings settings);

   public abstract void saveTo(TunnelSettings settings);

   public abstract boolean validateInput();

   public abstract String summary();

   public abstract void focus();

   public abstract static class StepsEditButtonPanel extends TunnelStepsPanel2
   {
      private SummaryLabel summary;
      private JButton button;
      private RemoteConfig step;
      private SshTunnelWizard config;

      public StepsEditButtonPanel()
      {
         // createStep is abstract and runs inside this constructor, so implementations cannot rely
         // on their own fields yet; the step it returns is used until loadFrom replaces it.
         step = createStep();
         summary = new SummaryLabel();

         button = new JButton(Messages.getString("edit.action"));
         button.setName(EDIT_BUTTON_NAME);
         button.addActionListener(event -> openEditor());

         setLayout(new MigLayout("insets 0", "[grow][]"));
         add(summary, "growx, split");
         add(button);
      }

      protected abstract ErrorHandler getErrorHandler();

      protected abstract RemoteConfig createStep();

      protected abstract SshTunnelWizard createConfig();

      @Override
      public void setEnabled(boolean enabled)
      {
         super.setEnabled(enabled);
         summary.setEnabled(enabled);
         button.setEnabled(enabled);
      }

      /**
       * Opens the editor for the step; restores the host description if the editor was cancelled.
       */
      private void openEditor()
      {
         // The wizard is built once and reused for later edits.
         if (config == null)
            config = createConfig();
         // The host name is read before the wizard runs so that a cancel can put it back; only the
         // host name is restored.
         String hostDescription = step.getHostName();
         config.loadConfig(step);
         config.setParentWindow(BaseFrame.findActiveFrame());
         config.setVisible(true);
         // isCancelled is read as soon as setVisible returns, and the summary is refreshed only
         // when the edit was accepted.
         if (config.isCancelled())
            step.setHostName(hostDescription);
         else
            refreshSummary();
      }

      @Override
      public void loadFrom(TunnelSettings settings)
      {
         step = settings.getRemoteConfig().copy();
         refreshSummary();
      }

      private void refreshSummary()
      {
         summary.setSummary(step.getDescription());
      }

      @Override
      public void saveTo(TunnelSettings settings)
      {
         settings.setRemoteConfig(step);
      }

      @Override
      public boolean validateInput()
      {
         // An empty hop list is rejected unless the step uses OPENSSH mode: with no entries, mode
         // OPENSSH passes and any other mode fails. The error is anchored on the Edit button.
         if (step.getTunnelMode() != TunnelMode.OPENSSH && step.getEntries().isEmpty())
         {
            getErrorHandler().invalidData(SshMessages.getString("configure.ssh.tunnel.alert"), button);
            return false;
         }
         return true;
      }

      @Override
      public String summary()
      {
         List<AuthConfig> configs = step.getEntries();
         // The summary is the last hop's host name, or empty text when there are no hops.
         if (configs.isEmpty())
            return "";
         AuthConfig last = configs.getLast();
         return last.getHostName();
      }

      @Override
      public void focus()
      {
         button.requestFocus();
      }
   }

   public final static String EDIT_BUTTON_NAME = "editButton";
}
