/*
 * Builds an error dialog saying that a connection to a named target failed, with an icon and an
 * HTML message listing checks to make in order. The static show method constructs the dialog and
 * makes it visible in one step. The overridden hooks supply the title, the content panel and a
 * fixed width of 500, and buildLayout hides the cancel button so that only the remaining buttons
 * show.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.AbstractDialog;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConnectionErrorDialog extends AbstractDialog {
   private static final Icon ERROR_ICON = SwingLafUtils.loadIcon("connection_problem_48.png");
   private String target;

   public static void show(String target, Window parent) {
      (new ConnectionErrorDialog(parent, target)).setVisible(true);
   }

   public ConnectionErrorDialog(Window parent, String target) {
      super(parent);
      // target is assigned before initialize2() because computeSize() inserts it into the message;
      // it would still be null if the content were built during that call.
      this.target = target;
      this.initialize2();
   }

   @Override
   protected String getDialogTitle() {
      return "Connection Error";
   }

   @Override
   protected JComponent computeSize() {
      JPanel panel = new JPanel(new MigLayout("wrap", "[]para[grow]"));
      panel.add(new JLabel(ERROR_ICON), "aligny top");
      // The target goes inside the bold element together with the trailing period, and the link's
      // href is a help key rather than a web address.
      HtmlTextPane text = new HtmlTextPane("Could not connect to <b>" + this.target + ".</b><br><br>This can have several different reasons that are explained in detail in the <a href=\"zendeno.advancedConfig.troubleShooting\">documentation</a>.<br><br>Check the following points in this order:" + SwingLafUtils.htmlBulletList("Has the JVM been started with the <nobr><tt>-agentpath</tt></nobr> <nobr><b>VM parameter</b></nobr>? There must be lines prefixed with <tt>ZendeNo&gt;</tt> in the stderr output.", "Is the <b>communication port</b> configured correctly in the session settings? This is a port that is only used by ZendeNo and configured with the <nobr><tt>-agentpath</tt></nobr> VM parameter.", "Is there a <b>firewall</b> in between the local machine and the remote machine that blocks the configured port? There can be firewalls for outgoing connections, for incoming connections or firewalls in routers."));
      text.openHelpLinks();
      panel.add(text);
      return panel;
   }

   @Override
   protected void buildLayout() {
      super.buildLayout();
      // Runs after super.buildLayout(), so the button returned by getCancelButton() is already
      // laid out when it is hidden.
      this.getCancelButton().setVisible(false);
   }

   @Override
   protected int getBaseWidth() {
      return 500;
   }

   @Override
   protected int getBaseHeight() {
      return -1;
   }
}
