/*
 * Form for the exit host and port of a tunnel step, laid out as label and field rows in two
 * columns. The constructor creates the fields and then lays them out. Subclasses supply the port
 * label and default port, and may add rows or wrap components through the protected hooks.
 * loadStep copies a RemoteConfig's port and host into the fields, validateFields checks them, and
 * saveStep writes them back.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.ErrorHandler;
import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.PortField;
import com.welneria.framework.gui.text.AddressField;
import com.welneria.ssh.config.RemoteConfig;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class AuthPanel extends JPanel
{
   public AuthPanel()
   {
      // These overridable calls run before a subclass's own field initializers and constructor
      // body.
      initFields();
      buildLayout();
   }

   protected abstract String getPortLabel();

   protected abstract int getDefaultPort();

   private JTextField hostField;
   private PortField portField;
   private JButton defaultPortButton;

   public final static String PORT_NAME = "port";
   public final static String EXIT_HOST_NAME = "exitHost";

   protected void initFields()
   {
      hostField = new AddressField();
      hostField.setName(EXIT_HOST_NAME);
      portField = new PortField(6);
      portField.setName(PORT_NAME);
      // The reset button is tied to the port field and to the subclass's default port, so
      // getDefaultPort must already answer during construction.
      defaultPortButton = SshFieldUtil.createResetButton(portField, getDefaultPort());

   }

   protected void buildLayout()
   {
      // With two column constraints and a plain wrap, each row holds a label and a field; the port
      // row splits its second cell between the field and the reset button.
      setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
      // Extra rows are added first, so they appear above the host row.
      buildExtra();
      add(prepareComponent(new JLabel(SshMessages.getString("exit.host.label"))), getLabelConstraints());
      LayoutUtil.addWithHint(prepareComponent(hostField), "growx", this, SshMessages.getHtml("exit.host.info", "After existing the SSH tunnel, a direct TCP connection can be made to another host. If the target is on the machine at the end of the tunnel, 127.0.0.1 is the correct value."));
      add(prepareComponent(new JLabel(getPortLabel())), getLabelConstraints());
      add(prepareComponent(portField), "split");
      add(prepareComponent(defaultPortButton), "wrap");
   }

   protected <T extends JComponent> T prepareComponent(T component)
   {
      return component;
   }

   protected String getLabelConstraints()
   {
      return "";
   }

   protected void buildExtra()
   {
   }

   public void loadStep(RemoteConfig step)
   {
      portField.setText(String.valueOf(step.getPort()));
      hostField.setText(step.getHostName());
   }

   public void saveStep(RemoteConfig step)
   {
      // parseInt throws NumberFormatException on empty or non-numeric text, so validateFields
      // should succeed before this is called.
      step.setPort(Integer.parseInt(portField.getText()));
      step.setHostName(hostField.getText());
   }

   public boolean validateFields(ErrorHandler errorHandler)
   {
      // The port is checked before the host and && stops at the first failure, so at most one
      // error reaches the handler.
      return SshFieldUtil.validatePort(portField, ProxyType.GENERIC, errorHandler) && SshFieldUtil.validateHost(hostField, ProxyType.GENERIC, errorHandler);
   }
}
