/*
 * Shows a modal start center in which a vertical card selector switches between four action panels
 * for saved sessions, local attach, integration and snapshots, each built lazily on first use.
 * Once created, each panel's "openEnabled" property changes are mirrored onto this dialog's OK
 * button, and an action event from a decorated panel counts as confirmation. A successful confirm
 * stores the current panel's type in selectedType, while showing or cancelling resets it to
 * TYPE_CANCELED, so callers read getSelectedType and the matching getter after the modal dialog
 * returns. Both a successful confirm and a cancel ask the session panel to save any pending list
 * changes.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.app.AppStartup;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.IconTints;
import com.welneria.framework.gui.LafUpdates;
import com.welneria.framework.gui.PositionedIcon;
import com.welneria.framework.gui.TranslucentIcon;
import com.welneria.framework.gui.UiUtil;
import com.welneria.framework.gui.cards.CardSelector;
import com.welneria.framework.gui.laf.LafUtil;
import com.welneria.framework.gui.lazy.LazyCard;
import com.welneria.framework.gui.lazy.LazyComponent;
import com.formdev.flatlaf.util.SystemInfo;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LazyColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.attach.AttachSettings;
import com.zendeno.attach.options.AttachOptions;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.start.attach.LocalAttachPanel;
import com.zendeno.frontend.windows.FrontendWindow;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class StartCenterDialog extends BaseDialog {
   private static final Icon LOGO_LARGE;
   private static final Icon LOGO_SMALL;
   private static final Icon START_ICON;
   private static final Icon ATTACH_ICON;
   private static final Icon INTEGRATION_ICON;
   private static final Icon SNAPSHOT_ICON;
   private static final Color BACKGROUND_COLOR;
   private static final Color PANEL_COLOR;
   private CardSelector selector;
   private Collection<LazyComponent<ActionPanel>> cards;
   /**
    * Starts as TYPE_NONE and becomes TYPE_CANCELED whenever the dialog is shown or cancelled. It
    * takes the current panel's type only in onConfirm, and TYPE_SESSION only in showSessionPanel.
    */
   private PanelType selectedType;
   private FrontendWindow frontend;
   private JLabel titleLabel;

   public StartCenterDialog(FrontendWindow owner) {
      super(owner.getWindow());
      this.selectedType = PanelType.TYPE_NONE;
      this.frontend = owner;
      // addListeners registers on the selector that init creates, so init must run before it.
      this.init();
      this.initLayout();
      this.addListeners();
      this.completeInit();
   }

   @Override
   protected Color getPanelBackground() {
      return BACKGROUND_COLOR;
   }

   @Override
   protected String getDialogTitle() {
      // Returns null in Mac style, where the header label gets a 25 pixel top border instead.
      return this.isMacStyle() ? null : FrontendMessages.getMessage("start.center.title");
   }

   @Override
   protected JComponent createContentPanel() {
      return this.selector.getContentComponent();
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // Only a decorated ActionPanel source confirms; an undecorated panel or any other source
      // goes to the base dialog's handling.
      if (source instanceof ActionPanel && ((ActionPanel)source).isDecorated()) {
         this.onConfirm();
      } else {
         super.actionPerformed(e);
      }

   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      Object source = evt.getSource();
      // OK follows openEnabled only from the selected card's panel, so a panel on another card
      // cannot enable OK for the visible one.
      if (evt.getPropertyName().equals("openEnabled") && this.selector.getSelectedCard().getPanel() == source) {
         this.getOkButton().setEnabled((Boolean)evt.getNewValue());
      } else {
         super.propertyChange(evt);
      }

   }

   public void showLocalAttachPanel() {
      this.selector.showCard(LocalAttachPanel.class);
   }

   public PanelType getSelectedType() {
      return this.selectedType;
   }

   public AttachSettings getAttachSettings() {
      return this.getLocalAttachPanel().getAttachSettings();
   }

   public AttachOptions getAttachOptions() {
      return this.getLocalAttachPanel().getAttachOptions();
   }

   public RecentSnapshot getSnapshotSelection() {
      return this.getSnapshotPanel().getSelectedSnapshot();
   }

   /**
    * Returns the current card's getHelpTopic result for whichever card is selected. With the
    * sessions card selected, this is the chosen table row, or null unless exactly one row is
    * selected.
    */
   public AgentConfig getSelectedSession() {
      return this.getCurrentPanel().getHelpTopic();
   }

   @Override
   public void setVisible(boolean b) {
      if (b) {
         // Preset so that closing the window without onConfirm or showSessionPanel reports a
         // cancel.
         this.selectedType = PanelType.TYPE_CANCELED;
         // Open states are reset before updateSelection, so the current panel recomputes OK
         // enablement from a fresh state.
         LazyComponent.applyToCreated(this.cards, ActionPanel::resetOpenState);
         this.updateSelection();
         this.selector.getSelectedCard().onShowCard();
         // Queues a lookup of the local attach card on the event thread, so it runs after the
         // current showing steps rather than during them.
         SwingUtilities.invokeLater(this::getLocalAttachPanel);
      } else {
         // Hiding notifies the selected card first, and only then does the base dialog hide the
         // window.
         this.selector.getSelectedCard().onHide();
      }

      super.setVisible(b);
   }

   /**
    * resetOpenState reloads the list from ConfigManager first, so the given config is in the table
    * before it is selected and scrolled to.
    */
   public void addSession(AgentConfig sessionConfig) {
      AvailableSessionsPanel sessionsPanel = this.getSessionPanel();
      sessionsPanel.resetOpenState();
      sessionsPanel.addSession(sessionConfig);
      this.selector.showCard(AvailableSessionsPanel.class);
   }

   private AvailableSessionsPanel getSessionPanel() {
      return this.selector.getCard(AvailableSessionsPanel.class);
   }

   private LocalAttachPanel getLocalAttachPanel() {
      return this.selector.getCard(LocalAttachPanel.class);
   }

   private SnapshotPanel getSnapshotPanel() {
      return this.selector.getCard(SnapshotPanel.class);
   }

   public void showSessionPanel() {
      // Hides the dialog directly instead of going through onConfirm, so neither the availability
      // check nor reloadSessions runs.
      this.selectedType = PanelType.TYPE_SESSION;
      this.setVisible(false);
   }

   public boolean editSession(AgentConfig sessionConfig) {
      return this.getSessionPanel().editSession(sessionConfig);
   }

   @Override
   public void onMousePressed(MouseEvent ev) {
      this.selector.onMousePressed(ev);
   }

   @Override
   public void onMouseReleased(MouseEvent ev) {
      this.selector.onMouseReleased(ev);
   }

   @Override
   protected void init() {
      super.init();
      this.getOkButton().setText(FrontendMessages.getMessage("start.action"));
      this.getCancelButton().setText(FrontendMessages.getMessage("close.action"));
      this.selector = new CardSelector(100);
      this.selector.setOrientation(CardSelector.Orientation.VERTICAL);
      this.cards = new ArrayList<>();
      // Each factory runs only when its card is first needed. The sessions panel is built compact,
      // and the attach panel gets a freshly constructed AgentConfig through
      // StartCenterSessionConfig.
      this.addPanel(AvailableSessionsPanel.TITLE, AvailableSessionsPanel.class, new LazyComponent<ActionPanel>(() -> {
         return new AvailableSessionsPanel(this.frontend, this, true);
      }), START_ICON);
      this.addPanel(LocalAttachPanel.TITLE, LocalAttachPanel.class, new LazyComponent<ActionPanel>(() -> {
         return new LocalAttachPanel(this.frontend, this, new StartCenterSessionConfig());
      }), ATTACH_ICON);
      this.addPanel(IntegrationPanel.INTEGRATION_TITLE, IntegrationPanel.class, new LazyComponent<ActionPanel>(() -> {
         return new IntegrationPanel(this.frontend, this);
      }), INTEGRATION_ICON);
      this.addPanel(SnapshotPanel.SNAPSHOT_TITLE, SnapshotPanel.class, new LazyComponent<ActionPanel>(() -> {
         return new SnapshotPanel(this.frontend, this);
      }), SNAPSHOT_ICON);
      this.selector.finishSetup();
   }

   private void addPanel(String title, Class<? extends ActionPanel> clazz, LazyComponent<ActionPanel> card, Icon icon) {
      // As soon as the lazy panel is built, this dialog is registered for its property changes,
      // which is how openEnabled reaches propertyChange.
      card.addCreationListener((panel) -> {
         panel.addPropertyChangeListener(this);
      });
      this.cards.add(card);
      // The card returns the same icon whether it is selected or not.
      this.selector.addCard(new LazyCard<ActionPanel>(title, clazz, card) {
         @Override
         public Icon getIcon(boolean selected) {
            return icon;
         }
      });
   }

   @Override
   protected void initLayout() {
      super.initLayout();
      // The header goes in the content pane's north region, above the selector content.
      this.getContentPane().add(this.createHeaderPanel(), "North");
   }

   @Override
   protected boolean isUserResizable() {
      // Mac style dialogs have a fixed size; all others can be resized.
      return !this.isMacStyle();
   }

   @Override
   protected boolean isModalDialog() {
      return true;
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      this.selector.addChangeListener((ChangeListener) (ev) -> {
         this.updateSelection();
      });
   }

   @Override
   protected void onShowComplete() {
      super.onShowComplete();
      this.getContentPane().requestFocus();
      AppStartup.onDialogShown(FrontendApplication.getInstance());
   }

   @Override
   protected BaseDialog.ButtonLayout getButtonLayout() {
      return BaseDialog.ButtonLayout.NONE;
   }

   @Override
   protected int getDefaultWidth() {
      return 800;
   }

   @Override
   protected int getDefaultHeight() {
      return 600;
   }

   private JPanel createHeaderPanel() {
      // The column spec "[]push[]" keeps the title in the left column and pushes the logo to the
      // right edge.
      JPanel headerPanel = new JPanel(new MigLayout("insets 0", "[]push[]"));
      headerPanel.setBackground(PANEL_COLOR);
      this.titleLabel = new JLabel(FrontendMessages.getMessage("start.center.label"));
      LafUpdates.register(this, StartCenterDialog::updateTitleFont);
      this.titleLabel.setEnabled(false);
      if (this.isMacStyle()) {
         this.titleLabel.setBorder(new EmptyBorder(25, 0, 0, 0));
      }

      headerPanel.add(this.titleLabel, "gapleft para");
      // The logo is drawn at 60 percent opacity.
      headerPanel.add(new JLabel(new TranslucentIcon(this.createLogoIcon(), 0.6F)));
      // The separator starts a new row with no gap and spans both columns, growing to the full
      // width.
      headerPanel.add(UiUtil.createSeparator(), "newline 0, spanx, growx");
      return headerPanel;
   }

   private void updateTitleFont() {
      // Style 1 is Font.BOLD, and the size is 20 points scaled through UiUtil. Deriving from the
      // label's current font keeps its family.
      this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(1, UiUtil.scale(20.0F)));
   }

   private PositionedIcon createLogoIcon() {
      // Mac style pairs the larger logo with the larger placement values; other platforms get the
      // smaller logo and smaller values.
      return this.isMacStyle() ? new PositionedIcon(LOGO_LARGE, 0, 15, 70, 70) : new PositionedIcon(LOGO_SMALL, 0, 12, 55, 55);
   }

   private boolean isMacStyle() {
      // Needs both macOS and SystemInfo's full-window-content flag; either one alone gives the
      // plain style.
      return Util.isMacOS() && SystemInfo.isMacFullWindowContentSupported;
   }

   @Override
   protected void onConfirm() {
      ActionPanel currentPanel = this.getCurrentPanel();
      // If the current panel reports itself unavailable, nothing happens: the dialog stays open
      // and selectedType is unchanged.
      if (currentPanel.isAvailable()) {
         this.selectedType = currentPanel.getPanelType();
         // Saves any pending session list edits before the dialog closes; onCancel does the same.
         this.getSessionPanel().reloadSessions();
         super.onConfirm();
      }

   }

   @Override
   protected void onCancel() {
      this.selectedType = PanelType.TYPE_CANCELED;
      this.getSessionPanel().reloadSessions();
      super.onCancel();
   }

   private void updateSelection() {
      ActionPanel currentPanel = this.getCurrentPanel();
      // Each already created panel is told whether it is the current one. Then only the current
      // panel recomputes its open state, which can update OK through openEnabled.
      LazyComponent.applyToCreated(this.cards, (panel) -> {
         panel.onActivated(panel == currentPanel);
      });
      currentPanel.updateOpenEnabled(true);
   }

   public void showOption(QuickstartOption option) {
      // A null option leaves the current card unchanged.
      if (option != null) {
         Class clazz = this.getPanelClass(option);
         this.selector.showCard(clazz);
         this.getCurrentPanel().onOption(option);
      }

   }

   private Class<? extends ActionPanel> getPanelClass(QuickstartOption option) {
      Class clazz;
      // For example, IDE, APPSERVER and AI_AGENT all open the integration card, and any option not
      // listed falls through to the sessions card.
      switch (option) {
         case IDE:
         case APPSERVER:
         case AI_AGENT:
            clazz = IntegrationPanel.class;
            break;
         case LOCAL_ATTACH:
            clazz = LocalAttachPanel.class;
            break;
         case SNAPSHOT:
            clazz = SnapshotPanel.class;
            break;
         default:
            clazz = AvailableSessionsPanel.class;
      }

      return clazz;
   }

   @Override
   protected void initButtonPanel(JPanel panel) {
      super.initButtonPanel(panel);
      // Each card is handed the dialog's button panel through attachPanel.
      LazyComponent.applyToAll(this.cards, (item) -> {
         item.attachPanel(panel);
      });
   }

   private ActionPanel getCurrentPanel() {
      // The cast holds because every card added in init wraps an ActionPanel.
      return (ActionPanel)this.selector.getSelectedComponent();
   }

   static {
      LOGO_LARGE = Dialogs.getIcon("zendeno.svg", 100);
      LOGO_SMALL = Dialogs.getIcon("zendeno.svg", 80);
      // The start, attach and integration icons use the primary tint; only the snapshot icon uses
      // the alternate tint.
      START_ICON = Dialogs.getIconSet("startcenter_start.svg").tinted(IconTints.PRIMARY);
      ATTACH_ICON = Dialogs.getIconSet("startcenter_attach.svg").tinted(IconTints.PRIMARY);
      INTEGRATION_ICON = Dialogs.getIconSet("startcenter_integration.svg").tinted(IconTints.PRIMARY);
      SNAPSHOT_ICON = Dialogs.getIconSet("startcenter_snapshot.svg").tinted(IconTints.ALTERNATE);
      // White under a light look and feel, dark gray under a dark one.
      BACKGROUND_COLOR = new LightOrDarkColor(Color.WHITE, new Color(50, 50, 50));
      // Resolved lazily, so the check reflects the look and feel in use when the color is read.
      // Dark themes reuse the background's gray, and light themes take the header background.
      PANEL_COLOR = new LazyColor(() -> {
         return LafUtil.isDark() ? new Color(50, 50, 50) : UiUtil.getHeaderBackground();
      });
   }
}
