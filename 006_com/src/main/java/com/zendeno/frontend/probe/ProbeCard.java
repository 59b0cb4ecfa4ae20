/*
 * Card container for one probe. It chooses which card to show (the probe's detail view, the empty
 * card, the disabled card or one of the unavailable messages), and it keeps the record action in
 * step with the agent's recording state. While the detail view is showing, it also supplies that
 * view's menu and toolbar models. Agent responses arrive through onResponse. A ProbeInfoResponse
 * restarts recording that was saved across a recording change, and a ProbeStateResponse replaces
 * the current setting. Session callbacks pause, resume or stop the detail view, and onClear and
 * attach release it.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.a.option.SessionType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.ToggleRequest;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProbeInfoResponse;
import com.zendeno.core.comm.response.ProbeStateResponse;
import com.zendeno.core.comm.response.ProbeRecording;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.d.b.panels.BasePanel;
import com.zendeno.frontend.d.b.panels.CardContainerView;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.i.f.actions.ProbeRecordAction;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.frontend.views.ProbesView;
import com.zendeno.session.Session;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * View for individual profiling probes.
 */
public class ProbeCard extends CardContainerView implements ResponseListener {

  /**
   * Names of the unavailable-state cards; isEmptyCard counts these as empty.
   */
  private static final String DISABLED_CARD = "disabledCard";
  private static final String NOT_IN_ATTACH_MODE_CARD = "notInAttachMode";
  private static final String NEEDS_JVMTI11_CARD = "needsJvmti11";
  private static final String NOT_FOR_IBM_CARD = "notForIBM";

  /**
   * Created in onInit; createEmptyPanel, configureToolbar and configureMenu all hand it on, so
   * they rely on onInit having run first.
   */
  ProbeRecordAction control;

  private ProbeDetailView content;

  ProbeSettings probe;
  /**
   * Last recording state known for the probe, either set by sendSetting or taken from a state
   * response; null when none is known.
   */
  ProbeRecording setting;
  /**
   * Copy of setting taken in onRecordingChange, used to restart recording once the probe reports
   * enabled.
   */
  private ProbeRecording savedSetting;
  private ProfileData data;

  private CompositeMenuItemProvider dataView;
  private CompositeButtonProvider statusView;

  private DisabledProbeCard disabledCard;
  
  /**
   * Set by each sendSetting; the next settings update is dropped and clears this flag.
   */
  boolean ignoreNextUpdate;

  public ProbeCard(ProbesView frame) {
    super(frame);

    FrontendFrame session = (FrontendFrame) getSession();
    ProfilingSessionController controller = session.getSessionControl();

    // Both response types are routed to onResponse.
    controller.addMessageHandler(ProbeInfoResponse.class, this);
    controller.addMessageHandler(ProbeStateResponse.class, this);
  }

  public ProbeRecordAction getControl() {
    return control;
  }

  public ProbeSettings getProbe() {
    return probe;
  }

  public ProbeDetailView getContent() {
    content.initialize();
    return content;
  }

  public void setProbe(ProbeSettings p) {
    probe = p;
    setPanelName(p.getName());
  }

  @Override
  public void onResponse(ResponseEvent e) {
    final ProfilingData response = e.getResponse();

    // Info responses are handled entirely inside the Runnable given to FrontendUtil, while state
    // responses do part of their work on the calling thread first.
    if (response instanceof ProbeInfoResponse) {
      FrontendUtil.invokeSafely(new Runnable() {
        public void run() {
          handleStatusChange((ProbeInfoResponse) response);
        }
      });
    } else if (response instanceof ProbeStateResponse) {
      handleSettingsUpdate((ProbeStateResponse) response);
    }
  }

  private void handleStatusChange(ProbeInfoResponse response) {
    // Acts only when the probe is enabled and a setting was saved; the saved setting is then
    // dropped whether or not recording restarts.
    if (response.isEnabled() && savedSetting != null) {
      if (savedSetting.isRecording()) {
        // restart recording if it was active when the setting was saved
        sendSetting(new ProbeRecording(
            true,
            probe.isRecordingEvents(),
            ((FrontendFrame) getSession()).getSessionView().getCurrentTime()));
      }
      savedSetting = null;
    }
  }

  private void handleSettingsUpdate(ProbeStateResponse state) {
    // Every received recording gets setRecordingCount with the current time, on the calling
    // thread, before the UI work below runs.
    final Map map = state.getProbeRecordings();
    for (Iterator it = map.values().iterator(); it.hasNext();) {
      ProbeRecording psr = (ProbeRecording) it.next();
      ((ProbeRecording) psr).setRecordingCount(((FrontendFrame) getSession()).getSessionView().getCurrentTime());
    }

    FrontendUtil.invokeSafely(new Runnable() {
      public void run() {
        // Drops exactly one update after each sendSetting, so the setting just sent stays in place
        // until the following update.
        if (ignoreNextUpdate) {
          ignoreNextUpdate = false;
          return;
        }
        
        // A detached probe (isBound false) ignores updates.
        if (probe.isBound()) {
          ProbeRecording newSettings = (ProbeRecording) map.get(probe.getKey());
          // Carries the event count over from the previous setting, because the agent's object
          // replaces setting wholesale.
          if (setting != null && newSettings != null) {
            newSettings.setEventCount(setting.getEventCount());
          }
          setting = newSettings;
          updateControls();
        }
      }
    });
  }

  @Override
  protected void onInit() {
    super.onInit();
    control = new ProbeRecordAction(this);   
  }

  @Override
  protected TextButtonPanel createEmptyPanel() {
    return new NoDataCard(this, control);
  }

  public void updateData(ProfileData k) {
    // Results go only into a detail view that exists and is initialized; earlier updates are not
    // applied.
    if (content != null && content.isInitialized()) {
      content.applyResults(k);
    }
  }

  /**
   * Reads the probe views' rows back from a loaded snapshot's data; updateData writes them.
   */
  public void loadState(ProfileData data) {
    if (content != null) {
      content.loadResults(data);
    }
  }

  public void setData(ProfileData data) {
    this.data = data;
  }

  public ProfileData getData() {
    return data;
  }

  @Override
  protected boolean isEmptyCard(String name) {
    // The four unavailable cards also count as empty.
    return super.isEmptyCard(name) || name.equals(DISABLED_CARD) || name.equals(NOT_IN_ATTACH_MODE_CARD) ||
        name.equals(NEEDS_JVMTI11_CARD) || name.equals(NOT_FOR_IBM_CARD);
  }

  @Override
  public void onClear() {
    data = null;
    super.onClear();
    // Falls back to the empty card and clears recording state, then releases the detail view.
    showCard("emptyCard");
    control.resetStarted();
    setting = null;
    releaseContent();
  }

  @Override
  protected void configureToolbar(ButtonBarBuilder j) {
    super.configureToolbar(j);

    j.addAction(control, ButtonBarBuilder.PRIORITY_HIGH);
    j.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
  }

  @Override
  public void onSessionStart() {
    // Calls the base onClear, not this override, so the detail view and setting survive a session
    // start.
    super.onClear();
    // The enable button works only when the session control's getDefaultAction is false.
    disabledCard.getFactory().setEnabled(
        !((FrontendFrame) getSession()).getSessionControl().getDefaultAction());

    if (content != null) {
      showProbeCard(probe);
      content.resumeAll();
    }
  }

  @Override
  public void onRecordingChange() {
    // Remembered so that handleStatusChange can restart recording after the change.
    savedSetting = setting;
    super.onRecordingChange();
  }

  @Override
  public void onSessionStop() {
    super.onSessionStop();
    updateControls();

    // Enabling from the disabled card is blocked while the session is stopped.
    disabledCard.getFactory().setEnabled(false);

    if (content != null) {
      content.pauseAll();
    }
  }

  @Override
  public void onSnapshotUnload() {
    super.onSnapshotUnload();

    // Unloading a snapshot cancels any pending restart and turns the record control off.
    savedSetting = null;
    control.setEnabled(false);
    control.setSelected(false);

    if (content != null) {
      content.stopAll();
    }
  }

  @Override
  public void attach() {
    super.attach();
    ((FrontendFrame) getSession()).getSessionControl().addMessageHandler(ProbeInfoResponse.class, this);
    // Attaching drops the current detail view and detaches the probe.
    releaseContent();
  }

  public String getCardKey() {
    BasePanel card = getCurrentPanel();
    // Only a probe detail view has a current tab name; any other card gives null.
    if (card instanceof ProbeDetailView) {
      ProbeDetailView details = (ProbeDetailView) card;
      return details.getCurrentName();
    }

    return null;
  }

  private void releaseContent() {
    // The detail view is updated one last time before it is dropped; probe.detach then makes
    // isBound false.
    removeUnusedCards();

    if (content != null) {
      content.updateAll();
      content = null;
    }

    if (probe != null) {
      probe.detach();
    }
  }

  @Override
  protected void removeUnusedCards() {
    super.removeUnusedCards();
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    if (content != null) {
      content.refresh();
    }
  }

  @Override
  protected void refreshCurrent() {
  }

  @Override
  protected void createCards() {
    super.createCards();

    // updateFromProbe later fills in the second part of these composites with the current view's
    // menu and toolbar builders.
    dataView = new CompositeMenuItemProvider(getMenuBuilder(), null);
    statusView = new CompositeButtonProvider(getToolbarBuilder(), null);
  }

  @Override
  protected void layoutPanel() {
    super.layoutPanel();

    // Kept in a field so that session start and stop can toggle its button.
    disabledCard = new DisabledProbeCard(this);
    addCard(disabledCard, DISABLED_CARD);
    addCard(new NotAttachModeCard(this), NOT_IN_ATTACH_MODE_CARD);
    addCard(new RequiresJava16Card(this), NEEDS_JVMTI11_CARD);
    addCard(new IbmVmUnavailableCard(this), NOT_FOR_IBM_CARD);
    applyDefaultBorder();
  }

  @Override
  protected void configureMenu(MenuBuilder m) {
    super.configureMenu(m);

    m.addAction(control, MenuBuilder.PRIORITY_HIGH);
    m.addSeparator(MenuBuilder.PRIORITY_HIGH);
  }

  public void setProbeContent(ProbeSettings s) {
    // The probe key becomes the card name that displayProbe, refreshProbe and the menu and toolbar
    // getters compare against.
    content = s.getCard();
    addCard(content, s.getKey());
  }

  public void showProbeCard(ProbeSettings node) {
    displayProbe(node, false, true);
  }

  /**
   * The order of checks picks the card. A probe that is not visible gets the disabled card.
   * Otherwise the checks are, in turn: locked on a restricted agent, read-only in local attach
   * without getLabel, then read-only below JVMTI11. Past those, the detail card shows only if
   * forced, if a setting exists or if getDefaultAction is true; otherwise the empty card shows.
   * Example: in a new session with no setting, getDefaultAction false and forceDisplay false, the
   * empty card shows.
   */
  public void displayProbe(ProbeSettings probe, boolean forceDisplay, boolean updateCard) {
    if (!probe.isVisible()) {
      showCard(DISABLED_CARD);
    } else {
      boolean readonly = probe.isReadOnly();

      if (getVmCapabilities() == AgentInterface.JVMTI11_RESTRICTED &&
          probe.isLocked()) {
        showCard(NOT_FOR_IBM_CARD);
      } else if (isLocalAttach() &&
          !((FrontendFrame) getSession()).getSessionControl().getLabel() && readonly) {
        showCard(NOT_IN_ATTACH_MODE_CARD);
      } else if (!getVmCapabilities().isAtLeast(AgentInterface.JVMTI11) && readonly) {
        showCard(NEEDS_JVMTI11_CARD);
      } else {
        String key = probe.getKey();

        if (forceDisplay || setting != null ||
            ((FrontendFrame) getSession()).getSessionControl().getDefaultAction()) {

          showCard(key);
          ProbeDetailView content = probe.getCard();
          if (content != null) {
            if (updateCard) {
              content.refresh();
            }
          } else {
            // The key's card was requested but the probe has no view, so the disabled card
            // replaces it.
            showCard(DISABLED_CARD);
          }
        } else {
          showCard("emptyCard");
        }
      }
    }
  }

  public AgentInterface getVmCapabilities() {
    AgentInterface vmCapabilities = ((FrontendFrame) getSession()).getSessionControl().
        getAgentInterface();

    if (vmCapabilities == null) {
      // With no agent interface known yet, the latest one is assumed for the capability checks.
      vmCapabilities = AgentInterface.latest();
    }

    return vmCapabilities;
  }

  public boolean isLocalAttach() {
    Session config = ((FrontendFrame) getSession()).getActiveSession();
    return config != null ? config.getConnectionType() == SessionType.LOCAL_ATTACH : false;
  }

  @Override
  protected void showEmptyCard() {
  }

  public void updateControls() {
    final boolean running = ((FrontendFrame) getSession()).getSessionControl().isRunning();

    // The second flag to setRecordingAsync is true only if the agent was recording before and the
    // empty card is showing. If recording is on while the empty card shows and a view exists, the
    // detail card is brought up.
    if (running && probe.isVisible()) {
      if (setting != null) {
        boolean recording = setting.isRecording();
        boolean emptyCardVisible = getCurrentCardName().equals("emptyCard");
        control.setRecordingAsync(recording,
            setting.wasRecording() && emptyCardVisible);

        if (recording && emptyCardVisible && probe.getCard() != null) {
          showProbeCard(probe);
        }
      } else {
        control.setRecordingAsync(false, false);
      }
    } else {
      control.setRecordingAsync(false, false);
    }

    // Enabling is run through FrontendUtil; the control stays off while the session is stopped and
    // whenever getDefaultAction is true.
    FrontendUtil.invokeSafely(new Runnable() {
      public void run() {
        control.setEnabled(running && probe.isVisible() &&
            !((FrontendFrame) getSession()).getSessionControl().getDefaultAction());
      }
    });
  }

  public ProbeRecording getSetting() {
    return setting;
  }

  public void setRecordingEnabled(boolean recording) {
    // Requires the probe to have a detail view, which is highlighted first.
    probe.getCard().setHighlight(recording);

    ProbeRecording setting = new ProbeRecording(
        recording,
        probe.isRecordingEvents(),
        ((FrontendFrame) getSession()).getSessionView().getCurrentTime());
    // sendSetting makes this the current setting, and starting recording also forces the detail
    // card into view.
    sendSetting(setting);

    if (recording) {
      displayProbe(probe, true, true);
    }
  }

  private void sendSetting(ProbeRecording setting) {
    // Stored before sending, so updateControls and the event-count carry-over see it right away.
    setting.setRecordingCount(((FrontendFrame) getSession()).getSessionView().getCurrentTime());
    this.setting = setting;

    ToggleRequest request = new ToggleRequest(
        probe.getKey(),
        setting.isRecording(),
        setting.isEventRecording());
    ((FrontendFrame) getSession()).getSessionControl().setProbeDataRecording(request);
    
    ignoreNextUpdate = true;
  }

  public void refreshProbe() {
    // Refreshes only when the probe's own card is the one showing.
    if (getCurrentCardName().equals(probe.getKey())) {
      probe.getCard().refreshCurrent();
    }
  }

  @Override
  public MenuItemProvider getMenuModel() {
    // The composites are used only while the probe's card shows, both here and in getToolbarModel;
    // other cards use the base models.
    if (getCurrentCardName().equals(probe.getKey())) {
      return dataView;
    } else {
      return super.getMenuModel();
    }
  }

  @Override
  public ButtonProvider getToolbarModel() {
    if (getCurrentCardName().equals(probe.getKey())) {
      return statusView;
    } else {
      return super.getToolbarModel();
    }
  }

  public void updateFromProbe() {
    // Skipped while not on screen.
    if (!isShowing()) {
      return;
    }

    // Without a probe or a view, both composites lose their view part.
    if (probe == null) {
      dataView.setSecond(null);
      statusView.setSecond(null);
      return;
    }

    ProbeDetailView card = probe.getCard();
    if (card == null) {
      dataView.setSecond(null);
      statusView.setSecond(null);
      return;
    }

    BaseViewPanel view = card.getCurrentView();
    dataView.setSecond(view.getMenuBuilder());
    statusView.setSecond(view.getToolbarBuilder());

    // Clears the export action, then sets the one from the view's file chooser, which may be null.
    addAction(null);

    ExportViewAction action = null;
    ExportView chooser = ((SelectableView) view).getFileChooser();
    if (chooser != null) {
      action = chooser.getExportPanel();
    }
    addAction(action);

    // Passes the view's data model to registerUpdater, then points the status bar at the view.
    registerUpdater(view.createDataModel());

    ((FrontendFrame) getSession()).getStatusBar().setView(view);
  }

  public void addProbeInfo(final List list) {
    list.add(new SelectableItem("Probe", probe.getName()));
  }

  public ProbesView getFrame() {
    return (ProbesView) getParentContainer();
  }
}
