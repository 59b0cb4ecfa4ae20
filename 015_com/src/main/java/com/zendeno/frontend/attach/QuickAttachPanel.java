/*
 * Tabbed start panel that holds one sub-panel per attach location, switched by a segmented
 * selector over a card layout. The constructor builds every location's panel, lays them out as
 * cards keyed by the enum constant name, then listens for selector changes. Each switch shows the
 * chosen card, marks only that panel as shown and active, and refreshes open-button state. Queries
 * for config, result, readiness and attach target go to whichever panel the selector currently
 * picks.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.ErrorDisplay;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.attach.Attachable;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.SessionConfigProvider;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.startcenter.SessionPanel;
import com.zendeno.frontend.startcenter.ActionType;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class QuickAttachPanel extends SessionPanel implements ErrorDisplay, AttachHost {
  public static final String TITLE = "<html><center>Quick<br>Attach";
  private SessionConfigProvider configProvider;
  private boolean compact;
  private SegmentedSelector<Location> modeSelector;
  private JPanel cardPanel;
  private CardLayout cardLayout;
  /**
   * Filled with one panel for every Location constant, so a lookup by the selected constant always
   * finds a panel.
   */
  private EnumMap<Location, AttachPanel> modePanels;

  public QuickAttachPanel(FrontendContext frontend, ActionListener actionListener, SessionConfigProvider configProvider, boolean compact) {
    super(frontend, actionListener);

    this.configProvider = configProvider;
    this.compact = compact;

    // Panels must exist before layout, since layoutComponents adds them as cards and calls
    // showSelectedMode.
    createModePanels();
    layoutComponents();
    listenForModeChanges();
  }

  @Override
  public String getTabTitle() {
    return TITLE;
  }

  @Override
  public SessionConfigProvider getConfigProvider() {
    return configProvider;
  }

  @Override
  public void showError(String errorMessage, JComponent component) {
    // Shows the message, then moves focus to the component whose input caused it.
    DialogUtil.showMessage(this, errorMessage, null, 2);
    component.requestFocus();
  }

  private void createModePanels() {
    modeSelector = new SegmentedSelector<Location>(Location.values());
    modePanels = new EnumMap<Location, AttachPanel>(Location.class);
    for (Location location : Location.values()) {
      AttachPanel panel = location.createPanel(this);
      modePanels.put(location, panel);
    }
  }

  private void layoutComponents() {
    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);
    for (Map.Entry<Location, AttachPanel> entry : modePanels.entrySet()) {
      cardPanel.add(entry.getValue(), entry.getKey().name());
    }
    // When not compact, the layout sets zero insets; compact mode keeps the layout's default
    // insets.
    setLayout(new MigLayout(compact ? "" : ", insets 0", "[grow]", "[nogrid][grow]"));
    modeSelector.addTo(this);
    add(cardPanel, "newline, grow");
    showSelectedMode();
  }

  private void showSelectedMode() {
    Location selectedMode = modeSelector.getSelected();
    cardLayout.show(cardPanel, selectedMode.name());
    for (Map.Entry<Location, AttachPanel> entry : modePanels.entrySet()) {
      boolean showing = isShowing();
      AttachPanel panel = entry.getValue();
      // A panel counts as shown only if this panel is on screen and its location is the selected
      // one; all others are told they are hidden.
      panel.setShown(showing && entry.getKey() == selectedMode);
    }
    if (isShowing()) {
      setActive(true);
    }
    // Also refreshes the newly selected panel's state, because setOpenEnabled calls its
    // updateState first.
    setOpenEnabled(false);
  }

  @Override
  public void addButtons(JPanel root) {
    super.addButtons(root);
    for (AttachPanel panel : modePanels.values()) {
      panel.addButtons(root);
    }
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    for (Map.Entry<Location, AttachPanel> entry : modePanels.entrySet()) {
      // Only the selected mode's panel receives the active flag; the others are always
      // deactivated.
      entry.getValue().setActive(active && modeSelector.isSelected(entry.getKey()));
    }
  }

  @Override
  public SessionConfig getSessionConfig() {
    return currentModePanel().getSessionConfig();
  }

  @Override
  public void onShow() {
    super.onShow();
    currentModePanel().setShown(true);
  }

  @Override
  public void onHide() {
    super.onHide();
    currentModePanel().setShown(false);
  }

  private void listenForModeChanges() {
    modeSelector.addActionListener(e -> showSelectedMode());
  }

  @Override
  public ActionType getResult() {
    return currentModePanel().getResult();
  }

  @Override
  public void setOpenEnabled(boolean enabled) {
    // The mode panel updates itself before the superclass applies the new enabled flag.
    currentModePanel().updateState();
    super.setOpenEnabled(enabled);
  }

  @Override
  protected boolean canStart() {
    return currentModePanel().canStart();
  }

  @Override
  public boolean isReady() {
    return currentModePanel().isReady();
  }

  public Attachable getAttachTarget() {
    return currentModePanel().getAttachTarget();
  }

  private AttachPanel currentModePanel() {
    // Looks up the panel for the current selector choice in the map filled by createModePanels.
    return modePanels.get(modeSelector.getSelected());
  }

  public enum Location {
    LOCAL("On this computer") {
      @Override
      public AttachPanel createPanel(QuickAttachPanel quickAttachPanel) {
        return new LocalAttachPanel(quickAttachPanel);
      }
    },
    REMOTE("On another computer") {
      @Override
      public AttachPanel createPanel(QuickAttachPanel quickAttachPanel) {
        return new RemoteAttachPanel(quickAttachPanel);
      }
    };

    private String label;

    Location(String label) {
      this.label = label;
    }

    public abstract AttachPanel createPanel(QuickAttachPanel quickAttachPanel);

    @Override
    public String toString() {
      // Returns the display label; card names use name() instead, so changing a label does not
      // break card lookup.
      return label;
    }
  }
}
