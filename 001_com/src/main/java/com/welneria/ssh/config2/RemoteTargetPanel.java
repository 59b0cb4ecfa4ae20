/*
 * Lets the user pick how the final tunnel step reaches its target and edit that target. A combo of
 * RemoteType values drives a CardLayout that holds one TunnelStepsPanel2 card per type. Two of
 * these cards take a host with an optional port; the SSH card opens a nested wizard. load pushes
 * the settings into every card before selecting the stored type, while save, validateInput,
 * focusFirst and getSummary act only on the selected card. The display mode decides where the hint
 * for the current type appears.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ErrorHandler;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.PortField;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.text.AddressField;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.TunnelSettings;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Controls allowing user to select/edit the details of the final tunnel step
 */
public abstract class RemoteTargetPanel extends JPanel
{
   /**
    * Card that edits the target as a plain address; subclasses choose which of the address and
    * port fields are shown. As an inner class it reads the outer mode, panels and errorHandler.
    */
   private abstract class AddressPanel extends TunnelStepsPanel2
   {
      private JTextField addressField;
      private PortField portField;
      private JButton defaultPortButton;

      public AddressPanel()
      {
         addressField = new AddressField();
         addressField.setName(ADDRESS_NAME);
         portField = new PortField(5);
         portField.setName(PORT_FIELD_NAME);
         defaultPortButton = SshFieldUtil.createResetButton(portField, getDefaultPort());
         defaultPortButton.setName(DEFAULT_PORT_BUTTON_NAME);

         setLayout(new MigLayout("insets 0"));
         // Both fields are created either way; a hidden address field is still loaded, saved and
         // summarized, while a hidden port field is not used.
         if (hasAddressField())
            add(addressField, "growx, pushx");
         if (hasPortField())
         {
            add(createAddressLabel());
            add(portField);
            add(defaultPortButton);
         }
         // In COMPACT mode the hint sits beside the fields instead of in the hint pane. The array
         // holds only the cards already put into panels, which is none while the LOCAL card is
         // being built.
         if (mode == DisplayMode.COMPACT)
            add(new HelpLabel(getHint(), panels.values().toArray(new JComponent[0])));
      }

      protected abstract String getHint();

      protected abstract boolean hasAddressField();

      protected abstract boolean hasPortField();

      @Override
      public void loadFrom(TunnelSettings settings)
      {
         String host = settings.getHostName();
         int port = settings.getPort();
         // Without a port field, a non-default port is folded into the address text: host db, port
         // 2200 and default 22 give db:2200, while port 22 or 0 gives just db. With a port field,
         // a port of 0 or less shows as empty.
         if (hasPortField())
         {
            addressField.setText(host);
            if (port > 0)
               portField.setText(String.valueOf(port));
            else
               portField.setText("");
         }
         else if (port > 0 && port != getDefaultPort())
            addressField.setText(host + ":" + port);
         else
            addressField.setText(host);
      }

      @Override
      public void saveTo(TunnelSettings settings)
      {
         settings.setHostName(addressField.getText());
         // Without a port field the settings keep their previous port, and any host:port text is
         // stored as the host name as typed.
         if (hasPortField())
            settings.setPort(Integer.parseInt(portField.getText()));
      }

      @Override
      public boolean validateInput()
      {
         if (hasPortField())
            return validateField(addressField, portField, ProxyType.GENERIC);
         else
            return SshFieldUtil.validateHost(addressField, ProxyType.GENERIC, errorHandler);
      }

      @Override
      public String summary()
      {
         return addressField.getText();
      }

      @Override
      public void focus()
      {
         addressField.requestFocus();
      }
   }

   /**
    * Target on the machine at the end of the tunnel: only the port entry is shown, while the
    * hidden address field carries the loaded host through to saveTo.
    */
   private class LocalPanel extends AddressPanel
   {
      @Override
      protected String getHint()
      {
         return getLocalHint();
      }

      @Override
      protected boolean hasPortField()
      {
         return true;
      }

      @Override
      protected boolean hasAddressField()
      {
         return false;
      }
   }

   private class UnsecurePanel extends AddressPanel
   {
      @Override
      protected String getHint()
      {
         return getUnsecureHint();
      }

      /**
       * portEnabled is set by the outer constructor before build(), so it is already known when
       * the card's constructor asks.
       */
      @Override
      protected boolean hasPortField()
      {
         return portEnabled;
      }

      @Override
      protected boolean hasAddressField()
      {
         return true;
      }
   }

   /**
    * Card for reaching the target over a further SSH hop; its step and wizard come from the outer
    * panel's getStep and getConfig.
    */
   private class SshPanel extends TunnelStepsPanel2.StepsEditButtonPanel
   {
      public SshPanel()
      {
         if (mode == RemoteTargetPanel.DisplayMode.COMPACT)
            add(new HelpLabel(getSshHint(), panels.values().toArray(new JComponent[0])));
      }

      @Override
      protected RemoteConfig createStep()
      {
         return getStep();
      }

      @Override
      protected SshTunnelWizard createConfig()
      {
         return getConfig();
      }

      @Override
      protected ErrorHandler getErrorHandler()
      {
         return RemoteTargetPanel.this.errorHandler;
      }
   }

   public RemoteTargetPanel(ErrorHandler errorHandler, DisplayMode mode, boolean portEnabled)
   {
      // A null handler falls back to DEFAULT_ERROR_HANDLER, so errorHandler is non-null from here
      // on.
      this.errorHandler = errorHandler != null ? errorHandler : DEFAULT_ERROR_HANDLER;
      this.mode = mode;
      this.portEnabled = portEnabled;

      // Subclasses whose overrides need their own fields can return false from autoBuild and call
      // build() once those fields are set, because this constructor runs before them.
      if (autoBuild())
         build();
   }

   protected boolean autoBuild()
   {
      return true;
   }

   protected void build()
   {
      buildControls();
      buildLayout();
      // Only FULL mode adds the hint pane; COMPACT shows hints inside each card instead.
      if (mode == DisplayMode.FULL)
         add(hintPane, "newline para, spanx, growx");
   }

   protected abstract int getDefaultPort();

   protected abstract String getLocalHint();

   protected abstract String getUnsecureHint();

   protected abstract String getSshHint();

   protected abstract SshTunnelWizard getConfig();

   protected abstract RemoteConfig getStep();

   protected abstract String getAddressLabel();

   protected void buildControls()
   {
      hintPane = new HtmlPane();
      hintPane.addHyperlinkListener(event ->
      {
         if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            onHyperlink(event.getDescription());
      });

      typeCombo = new EnumComboPanel<>(availableTypes());
      typeCombo.setName(REMOTE_TYPE_NAME);
      typeCombo.addActionListener(e ->
      {
         // Cards are registered under the enum constant's name, so showing by
         // getSelectedMode().name() flips to the matching card.
         cardLayout.show(cardPanel, getSelectedMode().name());
         updateHint();
      });
      cardPanel = new JPanel();
      cardLayout = new CardLayout();
      cardPanel.setLayout(cardLayout);

      panels = new EnumMap<>(RemoteType.class);

      panels.put(RemoteType.LOCAL, new LocalPanel());
      panels.put(RemoteType.UNSECURE, new UnsecurePanel());
      panels.put(RemoteType.SSH, new SshPanel());

      // All three cards are added to the card panel even when availableTypes offers fewer choices;
      // EnumMap iterates in the enum's declaration order.
      for (Map.Entry<RemoteType, TunnelStepsPanel2> entry : panels.entrySet())
      {
         RemoteType type = entry.getKey();
         JComponent panel = entry.getValue();
         cardPanel.add(panel, type.name());
      }
   }

   protected EnumSet<RemoteType> availableTypes()
   {
      return EnumSet.allOf(RemoteType.class);
   }

   protected void buildLayout()
   {
      setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
      // With a single available type there is nothing to choose, so a label with that type's text
      // replaces the combo, which still supplies the selected value.
      if (typeCombo.getComboBox().getItemCount() == 1)
         add(new JLabel(typeCombo.getSelectedText() + ":"));
      else
         add(typeCombo);
      add(cardPanel, "split, growx");
   }

   protected void onHyperlink(String url)
   {
   }

   protected void updateHint()
   {
      if (mode != DisplayMode.COMPACT)
         hintPane.setText(currentHint());
   }

   public enum DisplayMode
   {
      FULL, COMPACT, PLAIN, NO_PORT;
   }

   private EnumComboPanel<RemoteType> typeCombo;
   private EnumMap<RemoteType, TunnelStepsPanel2> panels;
   private JPanel cardPanel;
   private CardLayout cardLayout;
   private ErrorHandler errorHandler;
   private HtmlPane hintPane;
   private DisplayMode mode;
   private boolean portEnabled;

   public final static String REMOTE_TYPE_NAME = "remoteType";
   public final static String ADDRESS_NAME = "address";
   public final static String PORT_FIELD_NAME = "portTextField";
   public final static String DEFAULT_PORT_BUTTON_NAME = "defaultPortButton";

   /**
    * Shows an alert titled with the message over the offending component, then moves focus to that
    * component.
    */
   public final static ErrorHandler DEFAULT_ERROR_HANDLER = (title, sourceComponent) ->
   {
      AppContext.getInstance().showAlert(sourceComponent, title, null, 2);
      sourceComponent.requestFocus();
   };

   protected DisplayMode getMode()
   {
      return mode;
   }

   protected boolean isPortEnabled()
   {
      return portEnabled;
   }

   public ErrorHandler getErrorHandler()
   {
      return errorHandler;
   }

   private String currentHint()
   {
      RemoteType type = getSelectedMode();
      // The switch covers every RemoteType constant without a default, so adding a constant stops
      // this from compiling until it gets a hint.
      return switch (type)
      {
         case LOCAL -> getLocalHint();
         case UNSECURE -> getUnsecureHint();
         case SSH -> getSshHint();
      };
   }

   public RemoteType getSelectedMode()
   {
      return typeCombo.getSelectedValue();
   }

   public void setSelectedMode(RemoteType mode)
   {
      typeCombo.setSelectedValue(mode);
   }

   protected void matchLabelWidth(JLabel label)
   {
      Dimension size = label.getPreferredSize();
      // A fresh address label is built only to be measured; the given label keeps its own
      // preferred height and takes that width.
      size.width = createAddressLabel().getPreferredSize().width;
      label.setPreferredSize(size);
   }

   private JLabel createAddressLabel()
   {
      return new JLabel(getAddressLabel());
   }

   public void load(TunnelSettings settings)
   {
      // Every card is loaded, not just the stored type's, so switching types after load still
      // shows the loaded values.
      for (TunnelStepsPanel2 panel : panels.values())
         panel.loadFrom(settings);
      typeCombo.setSelectedValue(settings.getRemoteType());
   }

   public void save(TunnelSettings settings)
   {
      RemoteType mode = getSelectedMode();
      settings.setRemoteType(mode);
      // Only the selected card writes to settings; edits in the other cards are dropped.
      TunnelStepsPanel2 panel = panels.get(mode);
      panel.saveTo(settings);
   }

   public boolean validateInput()
   {
      return panels.get(getSelectedMode()).validateInput();
   }

   protected boolean validateField(JTextField hostField, PortField portField, ProxyType proxyType)
   {
      return SshFieldUtil.validateHostAndPort(hostField, portField, proxyType, errorHandler);
   }

   public boolean isSshSelected()
   {
      return typeCombo.getSelectedValue() == RemoteType.SSH;
   }

   public void focusFirst()
   {
      panels.get(getSelectedMode()).focus();
   }

   public String getSummary()
   {
      return panels.get(getSelectedMode()).summary();
   }
}
