/*
 * Shows the JVMs that a subclass finds in a filterable, sortable table, refreshes that list on a
 * timer, and turns the selected row into one of three requests: a plain GUI attach, an HPROF heap
 * dump, or a JFR recording. A subclass must call initialize(), which builds every component before
 * laying it out and wiring listeners. setActive(true) restores the filter choices from the session
 * config and starts a SwingWorker search. That search calls loadJvms off the event thread and
 * hands its list to JvmTableModel.applyResults, which filters it, reselects the previous JVM by
 * PID and shows or hides the status warning. The buttons record a one-shot requestedAttachType and
 * call the host's onActivate; the host then reads it back through getStatus, canAttach and
 * getAttachProfile. The refreshing flag and searchState are shared state: they decide whether a
 * search may start and which overlay covers the table.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SortableTableModel2;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.WrapFlowLayout;
import com.welneria.framework.gui.expansion.HoverPainter;
import com.welneria.framework.gui.quicksearch.QuickSearchTable;
import com.welneria.framework.gui.render.SortToggleTableModel;
import com.install4j.runtime.beans.LazyColor;
import com.jidesoft.chart.style.StripePaint;
import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.CommercialFeaturesLockedException;
import com.zendeno.attach.TerminatedJfr;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.attach.jfr.JfrRecordingInfo;
import com.zendeno.attach.jfr.JfrTemplateFile;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.frontend.docker.AgentAttachException;
import com.zendeno.frontend.docker.ContainerType;
import com.zendeno.frontend.docker.RemoteSettings;
import com.zendeno.frontend.docker.SshException;
import com.zendeno.frontend.docker.SubstituteType;
import com.zendeno.frontend.jfr.AttachRunner;
import com.zendeno.frontend.jfr.ClientOptions;
import com.zendeno.frontend.jfr.FallbackSettingsDialog;
import com.zendeno.frontend.jfr.RecordingWizard;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractAttachPanel extends AttachModePanel {

  /**
   * applyResults uses ERROR_ICON when the subclass's StatusMessage has its warning flag set, and
   * WARNING_ICON otherwise.
   */
  private static final Icon WARNING_ICON = DialogUtil.loadIcon("warning_triangle_16.png");
  private static final Icon ERROR_ICON = DialogUtil.loadIcon("error_16.png");
  /**
   * setActive scrolls the table to this zero-sized rectangle so each activation starts at the
   * top-left.
   */
  private static final Rectangle EMPTY_RECT = new Rectangle( 0,0,0,0 );

  /**
   * The legend shows four of these colours. TERMINATED_COLOR appears only as a row background in
   * the table.
   */
  private static final Color AGENT_LOADED_COLOR = ThemeColors.AGENT_LOADED;
  private static final Color CONNECTED_COLOR = ThemeColors.GUI_CONNECTED;
  private static final Color OFFLINE_COLOR = ThemeColors.OFFLINE_MODE;
  public static final Color JFR_RUNNING_COLOR = ThemeColors.JFR_RUNNING;
  private static final Color TERMINATED_COLOR = ThemeColors.TERMINATED_JFR;

  /**
   * These are model column indices. Quick search, the PID comparator and both getColumnName and
   * getValueAt rely on them, so they must stay in step with COLUMN_COUNT.
   */
  private static final int PID_COLUMN = 0;
  private static final int NAME_COLUMN = 1;

  private static final int COLUMN_COUNT = 2;

  private static final int[] SEARCH_COLUMNS = { PID_COLUMN, NAME_COLUMN };

  /**
   * Values are in milliseconds. getRefreshDelay chooses 1000 for a local search, 2000 for a remote
   * one without a remote handle, and 5000 for a remote one with a handle.
   */
  private static final int FAST_REFRESH_DELAY = 1000;

  protected static final int SLOW_REFRESH_DELAY = 5000;

  protected static final int MEDIUM_REFRESH_DELAY = 2000;

  public static final String HEAP_DUMP_ONLY_BUTTON_NAME = "heapDumpOnlyButton";

  public static final String JFR_BUTTON_NAME = "jfrButton";

  /**
   * Wraps tableModel and supplies the filtered display model the table sits on, so selected rows
   * must be mapped back through it to index tableModel's list.
   */
  private SortableTableModel2 filterField;
  private QuickSearchTable jvmTable;

  private DefaultOverlayable tableOverlay;
  private JvmTableModel tableModel;
  private ScrollPane tableScrollPane;
  private StyledLabel statusLabel;
  private FilterSelector filterPanel;
  private HelpLabel heapDumpButtonPanel;
  private JButton heapDumpButton;
  private HelpLabel jfrButtonPanel;
  private JButton jfrButton;
  private Timer refreshTimer;
  private StyledLabel warningLabel;
  private HelpLabel hintLabel;

  /**
   * Stays true while applyResults changes the selection in code, so the selection listener does
   * not deactivate the host for those changes.
   */
  private boolean updatingTable;
  /**
   * Holds a one-shot request set by the buttons or by attachSelected; getStatus returns it once
   * and clears it, and refresh also clears it.
   */
  private ActionType requestedAttachType;
  /**
   * Stores the selection at activation, before it is cleared, so findSelectedJvm can restore it by
   * PID once the first new list arrives; it is used once and then reset to null.
   */
  private AgentSettings previousJvm;
  /**
   * Holds the recording chosen in the ClientOptions dialog; getAttachProfile returns it, and
   * attachSelected resets it each time.
   */
  private JfrRecording selectedRecording;
  /**
   * Set only through setRemoteErrorShown. While it is true, startSearch starts no worker and
   * showSearching leaves the overlay alone, so the periodic refresh stops until the JRE link
   * clears it.
   */
  private boolean refreshing;
  private JLabel searchingLabel;
  private SwitchUserAction switchUserAction;
  private ContainerSwitcherPanel containerSwitcher;
  private JPanel jreErrorPanel;

  protected final RemoteSettings settings;

  public AbstractAttachPanel(AttachHost host, RemoteSettings settings) {
    super(host);
    this.settings = settings;
  }

  /**
   * The order matters: layoutComponents and bindListeners use fields that only createComponents
   * assigns. The constructor does not call this method.
   */
  protected void initialize() {
    createComponents();
    layoutComponents();
    bindListeners();
  }

  /**
   * Runs on the worker's background thread; the worker is passed in so the implementation can poll
   * isCancelled. Returning null makes the table clear and show the searching overlay again.
   */
  protected abstract List<AgentSettings> loadJvms(SwingWorker worker);

  protected abstract void attachAgent(AgentHandle agent, boolean force, JfrTemplateFile optionsChosen)
    throws SshException, AgentAttachException, IOException, InterruptedException, AttachException, CommercialFeaturesLockedException;
  
  protected abstract JfrRecordingInfo prepareAttach(AgentHandle agent) 
      throws IOException, AttachException, CommercialFeaturesLockedException, SshException, AgentAttachException, InterruptedException;
  
  public void refreshHelpPanel() {
    containerSwitcher.onAction();
  }

  /**
   * Every failure returns null after any dialog is shown, so the worker clears the list. Showing
   * an error dialog also sets the refreshing flag, which halts further timer searches.
   */
  protected List<AgentSettings> applyRemoteFilter(final SwingWorker worker) {
    try {
      // Passes the worker's cancellation check down, so a cancelled refresh can stop the remote
      // listing early.
      return applyRemoteFilter(settings.listJvms(false, worker::isCancelled));
    } catch (SshException.ContainerNotRunningException x) {
      final String attachErrorTitle = x.getTitle();
      final String attachErrorMessage = x.getDetail();

      showAttachError(
        attachErrorTitle,
        attachErrorMessage);

      // This handler must come before the SshException one because it is more specific. After the
      // dialog, it also resets the container switcher on a later event-queue turn.
      SwingUtils.runLater(this::addFilterChangeListener);

    }
    catch (SshException x) {
      String attachErrorTitle = x.getTitle();
      String attachErrorMessage = x.getDetail();

      showAttachError(
        attachErrorTitle,
        attachErrorMessage);

    }
    catch (InterruptedException | InterruptedIOException e) {
      return null;
    }
    catch (Exception e) {
      // Once the connection is disconnected, errors are dropped without a dialog.
      if (settings.isDisconnected()) {
        return null;
      }
      
      e.printStackTrace();
      // A substitute-user mode other than NONE adds a hint about su or sudo. If the connection
      // path is also not accessible, a hint naming the .zendeno14/agent directory comes first.
      boolean su = settings.getConnection().getMode() != SubstituteType.NONE;
      StringBuilder message = new StringBuilder(
        FrontendMessages.getMessage("io.error.list.of.jvms.unavailable"));
      if (su) {
        if (!settings.getConnection().isAccessible()) {
          message.append("\n\n");
          message.append(FrontendMessages.getMessage("make.directory.0.accessible.for.1", 
              ".zendeno14/agent", settings.getConnection().getPath()));
        }
        message.append("\n\n");
        message.append(FrontendMessages.getMessage("su.or.sudo.maybe.incorrect"));
      }

      String attachErrorTitle = FrontendMessages.getMessage("ssh.error.io");
      String attachErrorMessage = message.toString();

      showAttachError(
        attachErrorTitle,
        attachErrorMessage);

      // Runs on the event thread and waits, so a refreshable host is refreshed before the worker
      // returns null.
      SwingLafUtils.runAndWait(() -> {
        AttachHost host1 = getHost();
        if (host1 instanceof RefreshableAttachHost) {
          ((RefreshableAttachHost) host1).refresh();
        }
      });
    }

    return null;
  }

  /**
   * Both steps run on the event thread, and the background caller blocks until the modal dialog
   * closes. Marking the remote error first stops new searches from starting while the dialog is
   * open.
   */
  private void showAttachError(
    String attachErrorTitle,
    String attachErrorMessage) {
    SwingLafUtils.runAndWait(() -> {
      setRemoteErrorShown(true);
      DialogUtil.showMessage(
        AbstractAttachPanel.this,
        attachErrorTitle,
        attachErrorMessage,
        JOptionPane.ERROR_MESSAGE);
    });
  }

  /**
   * Checks the JRE error on the listing result. When it is set, this sets the refreshing flag,
   * switches to the JRE error overlay and returns null, so nothing is displayed.
   */
  protected List<AgentSettings> applyRemoteFilter(List<AgentSettings> list) {
    if (settings.isJreError()) {
      SwingLafUtils.runAndWait(() -> {
        setRemoteErrorShown(true);
      });
    }
    return settings.isJreError() ? null : list;
  }

  /**
   * Subclasses can override this; the refresh timer asks for it again through its getDelay
   * override.
   */
  protected int getRefreshDelay() {
    return settings.isRemote() ? 
        (settings.getRemoteHandle() != null ? SLOW_REFRESH_DELAY : MEDIUM_REFRESH_DELAY) :
        FAST_REFRESH_DELAY;
  }
  
  /**
   * The second argument is the fallback text for when the message key has no translation.
   */
  protected String getHeapDumpDescription() {
    return FrontendMessages.getText(
            "attach.hprof.description",
            "If you only need to analyze the heap "
          +"with minimum overhead, you can take an <b>HPROF (HotSpot VMs) or PHD (OpenJ9 VMs) heap "
          +"dump</b>.<p>Not all features are available, but the "
          +"<b>overhead is minimal</b>. "
          +"The snapshot is saved to a file and displayed in the heap walker.</p>");
    
  }

  /**
   * The layout has a single column, and "wrap" starts a new row after each unsplit component. The
   * status row is split so the subclass's extra controls join it. The warning and hint labels use
   * hidemode 3, so while hidden they take no space.
   */
  protected void layoutComponents() {
    setLayout(new MigLayout("wrap, insets 0", "[grow]"));
    // The switch-user action and container switcher attach themselves only when they apply: the
    // first when the subclass enables it, the second for Docker or Kubernetes.
    if (isSwitchUserEnabled()) {
      switchUserAction.applyCredentials(this);
    }
    if (settings.isDocker() || settings.getContainerType() == ContainerType.KUBERNETES) {
      containerSwitcher.connect(this);
    }
    add(new JLabel(FrontendMessages.getMessage("status.label")), "split, sgx header, gapright unrel");
    add(statusLabel);
    add(filterPanel);
    addExtraControls();
    add(tableOverlay, "newline" + (hasSidebar() ? " unrel" : "") + ", grow, pushy");
    add(new JLabel(FrontendMessages.getMessage("legend.label")), "split, gapright unrel");
    add(createLegend(), "growx, wrap unrel");
    add(filterField, "growx");
    add(warningLabel, "hidemode 3, split, gapbottom unrel, newline unrel");
    add(hintLabel, "hidemode 3, gapbottom unrel");
  }
  
  /**
   * The flag it sets is the refreshing field that blocks startSearch. Passing true also swaps in
   * the JRE error overlay if settings report a JRE error; passing false only re-enables searching.
   */
  public void setRemoteErrorShown(boolean remoteErrorShown) {
    refreshing = remoteErrorShown;
    if (remoteErrorShown) {
      updateJreErrorState();
    }
  }

  /**
   * A hook called in layoutComponents right after the filter panel, so subclass controls land on
   * the same status row.
   */
  protected void addExtraControls() {
  }

  /**
   * The two buttons and their help labels are added to the parent's button area with the MigLayout
   * "finish" tag, each button followed by its help label.
   */
  @Override
  public void buildPanel(JPanel parent) {
    super.buildPanel(parent);
    parent.add(heapDumpButton, "tag finish, sgy buttons");
    parent.add(heapDumpButtonPanel, "tag finish, w pref!");
    parent.add(jfrButton, "tag finish, sgy buttons");
    parent.add(jfrButtonPanel, "tag finish, w pref!");
  }

  /**
   * The buttons live in the parent's button area, so their visibility has to follow this panel's
   * selection by hand.
   */
  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    heapDumpButton.setVisible(selected);
    heapDumpButtonPanel.setVisible(selected);
    jfrButton.setVisible(selected);
    jfrButtonPanel.setVisible(selected);
  }

  /**
   * A new session object is built on every call. Its name includes the selected container when the
   * switcher has one, and a generic container name otherwise.
   */
  public SessionConfig2 getSessionConf3() {
    SessionConfig2 session = new SessionConfig2();
    session.setAttachEnabled(true);
    
      String containerName = containerSwitcher.getSelectedContainerName();
      session.setSessionName(containerName != null ?
          FrontendMessages.getMessage("container.attach.to.0.session.name", containerName ) :
            FrontendMessages.getMessage("container.attach.session.name"));
      session.setType(SessionType.LOCAL_ATTACH);
    
    return session;
  }

  public RemoteSettings getSettings() {
    return settings;
  }

  /**
   * Any selection change made by the user deactivates the host's action; the buttons and
   * double-click then re-enable it through onActivate.
   */
  protected void bindListeners() {
    jvmTable.getSelectionModel().addListSelectionListener(e -> {
      if (!updatingTable) {
        getHost().setActive(false);
      }
    });
    jvmTable.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked( MouseEvent e ) {
        // A double-click on a terminated recording goes to the JFR handling. Any other row asks
        // the host to activate with the default TYPE_ATTACH.
        if ( e.getClickCount() == 2 && jvmTable.getSelectedRow() > -1 ) {
          if (getAttachInfo() instanceof TerminatedJfr ) {
            attachSelected();
          }
          else {
            getHost().onActivate();
          }
        }
      }
    } );
    heapDumpButton.addActionListener(e -> {
      requestedAttachType = ActionType.TYPE_ATTACH_HPROF;
      getHost().onActivate();
    });
    jfrButton.addActionListener(e -> {
      attachSelected();
    });
  }

  /**
   * There are three outcomes. An agent whose isLocal is true requests a JFR action directly. A
   * compressed AgentHandle is inspected through prepareAttach inside AttachRunner. Any other agent
   * does nothing.
   */
  private void attachSelected() {
    selectedRecording = null;
    AgentSettings agent = getAttachInfo();
    if ( agent != null ) {
      if ( agent.isLocal() ) {
        requestedAttachType = ActionType.TYPE_ATTACH_JFR;
        getHost().onActivate();
      }
      else if ( agent.isCompressed() && agent instanceof AgentHandle ) {
        AgentHandle handle = (AgentHandle)agent;
        AttachRunner.runAttach(() -> {
          JfrRecordingInfo info = callBlocking(() -> prepareAttach(handle));
          if (info == null) {
            return;
          }
          // No ZendeNo recording is present here, so the user may pick one of the other running
          // recordings. Picking one requests a JFR action for it; picking none starts a new
          // recording through attachWithOptions.
          if ( info.getZendenoRecording() == null ) {

            List<JfrRecording> otherRecordings = info.getOtherRecordings();
            JfrRecording credentials = null;
            if (!otherRecordings.isEmpty()) {
              ClientOptions dialog = new ClientOptions(otherRecordings, true, BaseFrame.getActiveWindow());
              dialog.setVisible(true);
              // When the dialog reports isReady, the method returns without attaching and without
              // requesting any action.
              if (dialog.isReady()) {
                return;
              }
              credentials = dialog.getCredentials();
            }
            if (credentials == null) {
              attachWithOptions(handle, info);
            }
            else {
              selectedRecording = credentials;
              requestedAttachType = ActionType.TYPE_ATTACH_JFR;
              getHost().onActivate();
            }
          }
          else {
            // A ZendeNo recording is already present, so no attach is made.
            DialogUtil.showMessage(
              this,
              FrontendMessages.getMessage("zendeno.recording.detected.alert"),
              FrontendMessages.getMessage("zendeno.recording.detected.message"),
              JOptionPane.WARNING_MESSAGE);
            // Marks the handle so that a ZendeNo recording already running is not offered again.
            handle.setRecordingDetected(true);
          }
      });
      }
    }
  }

  /**
   * When the dialog or wizard yields no options, nothing is attached. After a forced attach, the
   * table is re-filtered on the event queue so the row's new state shows, and focus goes back to
   * the table.
   */
  private void attachWithOptions(AgentHandle handle, JfrRecordingInfo info)
  throws IOException, AttachException, CommercialFeaturesLockedException, SshException,
      AgentAttachException, InterruptedException {
    JfrTemplateFile optionsChosen = chooseAttachOptions(info);

    if (optionsChosen != null) {
      attachAgent(handle, true, optionsChosen);
      EventQueue.invokeLater(() -> {
        tableModel.applyResults();
        jvmTable.requestFocusInWindow();
      });
    }
  }

  /**
   * The wizard is used when prepareAttach reported templates; an empty or null template map falls
   * back to the simple settings dialog. Either may yield null.
   */
  private JfrTemplateFile chooseAttachOptions(JfrRecordingInfo info) throws IOException, AttachException, 
    CommercialFeaturesLockedException, SshException, AgentAttachException, InterruptedException {
    Window parent = BaseFrame.getActiveWindow();

    JfrTemplateFile optionsChosen = null;
    
    Map<?, ?> templates = info.getTemplates();
    if ( templates != null && !templates.isEmpty() ) {
      RecordingWizard wizard = new RecordingWizard( info );
      wizard.setParent( parent );
      optionsChosen = wizard.getPlatformPadding();
    }
    else {
      FallbackSettingsDialog dlg = new FallbackSettingsDialog( parent );
      dlg.setVisible( true );
      optionsChosen = dlg.getCredentials();
    }
    return optionsChosen;
  }

  /**
   * Calls the attachment directly on the current thread. It is protected so subclasses can change
   * how the blocking prepare step runs.
   */
  protected <T> T callBlocking(AttachRunner.Attachment<T> attachment) throws IOException, AttachException, 
  CommercialFeaturesLockedException, SshException, AgentAttachException, InterruptedException {
    return attachment.call();
  }

  /**
   * Clearing first shows the searching overlay and cancels any running worker, so startSearch
   * always creates a fresh worker.
   */
  protected void refreshJvms() {
    clearJvms();
    tableModel.startSearch();
  }

  protected void clearJvms() {
    tableModel.clearList();
  }

  protected void cancelRefresh() {
    tableModel.cancelSearch();
  }

  /**
   * The dynamicAspectRatio client property goes with the wrapping flow layout, letting the entries
   * reflow when the width changes.
   */
  private JPanel createLegend() {
    JPanel panel = new JPanel(new WrapFlowLayout(FlowLayout.LEADING, 10, 6));
    panel.putClientProperty("migLayout.dynamicAspectRatio", true);
    addLegendEntry(AGENT_LOADED_COLOR, FrontendMessages.getMessage("profiling.agent.loaded.label"), panel);
    addLegendEntry(CONNECTED_COLOR, com.zendeno.frontend.FrontendMessages.getMessage("zendeno.gui.connected.label"), panel);
    addLegendEntry(OFFLINE_COLOR, com.zendeno.frontend.FrontendMessages.getMessage("offline.mode.label"), panel);
    addLegendEntry(JFR_RUNNING_COLOR, com.zendeno.frontend.FrontendMessages.getMessage("jfr.running.label"), panel);
    return panel;
  }

  private void addLegendEntry(Color color, String description, JPanel panel) {
    Box box = Box.createHorizontalBox();
    // The swatch draws a darker shade of the row colour. LazyColor computes that shade from the
    // supplier rather than at this point.
    box.add(new JLabel(new ColorSwatchIcon(new LazyColor(() -> color.darker()))));
    box.add(Box.createHorizontalStrut(6));
    box.add(new JLabel(description));
    panel.add(box);
  }

  /**
   * For example, after the heap dump button is pressed, the first call returns TYPE_ATTACH_HPROF
   * and every later call returns TYPE_ATTACH until another request is made.
   */
  @Override
  public ActionType getStatus() {
    if ( requestedAttachType != null ) {
      ActionType status = requestedAttachType;
      requestedAttachType = null;
      return status;
    }
    else {
      return ActionType.TYPE_ATTACH;
    }
  }

  @Override
  public void refresh() {
    requestedAttachType = null;
  }

  @Override
  public JfrRecording getAttachProfile() {
    return selectedRecording;
  }

  /**
   * The heap dump button needs a selected, non-terminated AgentHandle. The JFR button needs a
   * selected agent whose isCompressed is true. Its caption and help text come from the
   * RecordingState, and START is used when JFR attach is not possible.
   */
  @Override
  public void onActivate() {
    super.onActivate();
    AgentSettings agent = getAttachInfo();
    heapDumpButton.setEnabled(isReady() && agent instanceof AgentHandle);
    final boolean attachOk = agent != null && agent.isCompressed();
    jfrButton.setEnabled(attachOk);
    RecordingState state = attachOk ? attachStateFor(agent)
        : RecordingState.START;
    jfrButton.setText(state.getTitle());
    jfrButtonPanel.setDescription(state.getDescription());
  }

  /**
   * The order of checks matters: a TerminatedJfr gets TERMINATED even if isLocal is also true.
   */
  private RecordingState attachStateFor(AgentSettings agent) {
    if ( agent instanceof TerminatedJfr ) {
      return RecordingState.TERMINATED;
    }
    if ( agent.isLocal() ) {
      return RecordingState.STOP;
    }
    return RecordingState.START;
  }

  @Override
  public boolean isReady() {
    AgentSettings agent = getAttachInfo();
    return agent != null && !(agent instanceof TerminatedJfr);
  }

  /**
   * Runs only on activation. The session's four show flags become the filter panel selection
   * before the first search, so the initial list is already filtered.
   */
  @Override
  public void setActive( boolean active ) {
    super.setActive( active );
    if ( active ) {
      switchUserAction.switchUser();
      containerSwitcher.refreshLabel();
      SessionConfig2 selectedSession = getConfigSource().getSessionConf();
      if ( selectedSession != null ) {
        List<AgentFilter> selectedFilters = new ArrayList<AgentFilter>();
        if ( selectedSession.isShowNotProfiled() ) {
          selectedFilters.add( AgentFilter.FILTER_NOT_PROFILED );
        }
        if ( selectedSession.isShowProfiled() ) {
          selectedFilters.add( AgentFilter.FILTER_PROFILED );
        }
        if ( selectedSession.isShowJfrRunning() ) {
          selectedFilters.add( AgentFilter.FILTER_JFR_RUNNING );
        }
        if ( selectedSession.isShowBusy() ) {
          selectedFilters.add( AgentFilter.FILTER_BUSY );
        }
        filterPanel.setSelectedFilters( selectedFilters );
      }
      // The selection is captured before clearSelection so the first applyResults after the
      // refresh can select the same PID again.
      previousJvm = getAttachInfo();
      jvmTable.clearSelection();
      jvmTable.scrollRectToVisible( EMPTY_RECT );
      refreshJvms();
      // The timer runs only while the panel is active; deactivation stops it and closes any open
      // quick-search popup.
      refreshTimer.start();
    }
    else {
      refreshTimer.stop();
      jvmTable.hideSearchPopup();
    }
    super.setVisible( active );
  }

  /**
   * For a JFR or HPROF request, only the agent preparation step runs. For a plain GUI attach, the
   * offline, already-connected, version and class-sharing checks apply as well, and each
   * dereferences the selection, so a row must be selected.
   */
  @Override
  public boolean canAttach() {
    AgentSettings agent = getAttachInfo();
    boolean attach = requestedAttachType == ActionType.TYPE_ATTACH_JFR || requestedAttachType == ActionType.TYPE_ATTACH_HPROF;
    if (!attach) {
      if (agent.isSecure()) {
        DialogUtil.showMessage(
          this,
          FrontendMessages.getMessage("ssh.error.attach.not.supported"),
          FrontendMessages.getText("ssh.error.attach.not.supported.offline", "" +
              "It is not possible to attach a ZendeNo GUI to a JVM that is profiled in offline mode." +
              "" +
              "\n\nYou can use the command line executable \"jpcontroller\" to record data and save snapshots."),
          JOptionPane.ERROR_MESSAGE);
        return false;
      }
      if (agent.isDebug()) {
        DialogUtil.showMessage(
          this,
          FrontendMessages.getMessage("ssh.error.attach.not.supported"),
          FrontendMessages.getText("ssh.error.attach.not.supported.connected", "" +
              "Only one ZendeNo GUI can be connected to a JVM at the same time." +
              "" +
              "\n\nIf possible, please detach the other ZendeNo GUI first."),
          JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // an already loaded agent must report the version of this GUI
      boolean compatible = false;
      try {
        if (agent.getHost() != null) {
          compatible = Integer.parseInt(agent.getHost()) == 66;
        } else {
          compatible = true;
        }
      }
      catch (Throwable x) {
        x.printStackTrace();
      }
      if (!compatible) {
        DialogUtil.showMessage(
          this,
          FrontendMessages.getMessage("ssh.error.attach.not.supported"),
          FrontendMessages.getText("ssh.error.attach.not.supported.incompatible",
                      "A profiling agent of an incompatible version of ZendeNo is loaded in the " +
                      "selected JVM." +
                      "" +
                      "\n\nIf a profiling agent is already loaded, you can only attach with the same version" +
                      " of the ZendeNo GUI."),
          JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    if ( agent instanceof AgentHandle ) {
      AgentHandle handle = (AgentHandle)agent;
      // A wait cursor is shown on the panel's window, or on the panel when it has no window yet.
      // The finally block restores the cursor even when prepare throws.
      if ( handle.needsPrepare() ) {
        Component d = SwingUtilities.getWindowAncestor(this);
        if (d == null) {
          d = this;
        }
        d.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        try {
          handle.prepare();
        }
        finally {
          d.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }
      }
    }

    // This is asked only for a plain GUI attach. Cancel is the default choice, so dismissing the
    // dialog refuses the attach.
    if (!attach && agent.isRecordCpu()) {
      boolean enable = Resources.showConfirm(this, FrontendMessages.getMessage("danger.alert"),
        FrontendMessages.getText("ssh.class sharing.warning.message", ""
          + "The selected JVM uses class sharing\n\n"
          + "Under some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.\n"
          + "To avoid this problem, start the JVM with the VM parameter \"-Xshare:off\".\n\n"
          + "Do you wish to proceed with attaching anyway?"), ConfirmChoice.CANCEL, ConfirmChoice.CANCEL,
        JOptionPane.WARNING_MESSAGE).isProceed();
      if (!enable) {
        return false;
      }
    }

    return true;
  }

  @Override
  public AgentSettings getAttachInfo() {
    // The view row is mapped through the table's sort order first and then through the
    // quick-filter model. Only after both steps does it index the list held by tableModel.
    int row = jvmTable.getSelectedRow();
    if ( row > -1 ) {
      FilterableTableModel displayTableModel = (FilterableTableModel)filterField.getDisplayTableModel();
      row = displayTableModel.getActualRowAt( jvmTable.getActualRowAt( row ) );
      return tableModel.getJvms().get( row );
    }
    else {
      return null;
    }
  }

  /**
   * With no session, nothing is stored and the table is not re-filtered either. Otherwise the
   * current results are re-filtered right away, with no new search, and the config is saved
   * without waiting.
   */
  public void applySessionFilter( List<AgentFilter> selectedFilters ) {
    SessionConfig2 selectedSession = getConfigSource().getSessionConf();
    if ( selectedSession != null ) {
      selectedSession.setShowNotProfiled( selectedFilters.contains( AgentFilter.FILTER_NOT_PROFILED ) );
      selectedSession.setShowProfiled( selectedFilters.contains( AgentFilter.FILTER_PROFILED ) );
      selectedSession.setShowJfrRunning( selectedFilters.contains( AgentFilter.FILTER_JFR_RUNNING ) );
      selectedSession.setShowBusy( selectedFilters.contains( AgentFilter.FILTER_BUSY ) );
      tableModel.applyResults();
      ConfigManager.getInstance().saveAsync();
    }
  }

  /**
   * With no session, every category is shown. A null list yields an empty one. Entries whose
   * isEnabled is true are always skipped. The loop variable hides the settings field inside this
   * method.
   */
  private List<AgentSettings> filterJvms( List<AgentSettings> jvms ) {
    SessionConfig2 selectedSession = getConfigSource().getSessionConf();
    boolean filterNotProfiled = selectedSession == null || selectedSession.isShowNotProfiled();
    boolean filterProfiled = selectedSession == null || selectedSession.isShowProfiled();
    boolean filterJfrRunning = selectedSession == null || selectedSession.isShowJfrRunning();
    boolean filterBusy = selectedSession == null || selectedSession.isShowBusy();
    List<AgentSettings> filtered = new ArrayList<AgentSettings>();
    if ( jvms != null ) {
      for (AgentSettings settings : jvms) {
        if(settings.isEnabled())
          continue;

        boolean profiled = settings.isDebug() || settings.isSecure();
        boolean hotspot = settings.isAutoStart();
        boolean jfr = settings.isLocal();
        // An entry is kept once if any category it belongs to is shown. For example, an entry with
        // isDebug and isAutoStart both true counts only as busy, because the second test needs
        // !profiled; it survives only if busy is shown, or if it also has isLocal and JFR-running
        // is shown.
        if ( profiled && filterBusy
          || !profiled && hotspot && filterProfiled
          || jfr && filterJfrRunning
          || !hotspot && !jfr && filterNotProfiled )
        {
          filtered.add( settings );
        }
      }
    }
    return filtered;
  }

  /**
   * Resets the container switcher. It is scheduled from the container-not-running error path.
   */
  public void addFilterChangeListener() {
    containerSwitcher.reset();
  }

  /**
   * jvms is the filtered list the table shows, and pendingJvms is the last unfiltered search
   * result, so a filter change can be re-applied without searching again. One CellStyle instance
   * is reused for every cell, so a returned style is valid only until the next getCellStyleAt
   * call.
   */
  private class JvmTableModel extends AbstractTableModel implements CellPainter, StyleModel {

    private List<AgentSettings> jvms;
    private CellStyle style;
    private List<AgentSettings> pendingJvms;
    private SwingWorker loadWorker;
    private Color stripeColor;
    private AffineTransform stripeTransform;

    public JvmTableModel() {
      jvms = Collections.emptyList();
      style = new CellStyle();
    }

    public List<AgentSettings> getJvms() {
      return jvms;
    }

    /**
     * pendingJvms is dropped first, so a later applyResults finds nothing to display until a new
     * search completes. The change event fires only when rows actually disappear.
     */
    public void clearList() {
      pendingJvms = null;
      cancelSearch();
      boolean empty = jvms.isEmpty();
      jvms = Collections.emptyList();
      if ( !empty ) {
        fireTableDataChanged();
      }
      showSearching();
    }

    public void cancelSearch() {
      if ( loadWorker != null ) {
        loadWorker.cancel(true);
        loadWorker = null;
      }
    }

    /**
     * A timer tick that arrives while a worker is still running is ignored, so at most one search
     * runs at a time.
     */
    public void startSearch() {
      if ( !refreshing ) {
        if ( loadWorker == null || loadWorker.isDone() ) {
          loadWorker = new SwingWorker() {
  
            protected List<AgentSettings> searchJvms() {
              List<AgentSettings> list = loadJvms(this);
              if (isCancelled()){
                return null;
              }
              return list;
            }
  
            @Override
            protected void done() {
              if ( !isCancelled() ) {
                try {
                  List<AgentSettings> list;
                  try {
                    list = (List<AgentSettings>)get();
                  }
                  catch (ExecutionException x) {
                    list = null;
                  }
                  if ( list == null ) {
                    clearList();
                  }
                  else {
                    pendingJvms = list;
                    applyResults();
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            }
  
            @Override
            protected Object doInBackground() throws Exception {
              return searchJvms();
            }
          };
          loadWorker.execute();
        }
      }
    }

    /**
     * Also called after a filter change or an attach, reusing the last pendingJvms. When
     * pendingJvms is null, jvms becomes an empty list with no change event and none of the
     * selection or warning updates below run.
     */
    public void applyResults() {
      if ( pendingJvms != null ) {
        // A fresh result hides the searching overlay, or swaps in the JRE error overlay if one is
        // reported.
        updateJreErrorState();
      }
      List<AgentSettings> pendingJvms2 = filterJvms( pendingJvms );
      AgentSettings selectedJvm = findSelectedJvm(pendingJvms2);

      // The view position is saved before the data-changed event, which can scroll the table, and
      // is restored afterwards.
      Rectangle viewRect = tableScrollPane.getViewport().getViewRect();
      jvms = pendingJvms2;
      if ( pendingJvms != null ) {
        updatingTable = true;
        try {
          fireTableDataChanged();

          if ( selectedJvm != null ) {
            // indexOf gives a model index, which is converted to the sorted view row before it is
            // selected.
            int selectedRow = jvms.indexOf( selectedJvm );
            selectedRow = jvmTable.getSortedRowAt( selectedRow );
            jvmTable.getSelectionModel().setSelectionInterval( selectedRow, selectedRow );
          }
          else {
            jvmTable.clearSelection();
          }
          tableScrollPane.scrollRectToVisible( viewRect );
        }
        finally {
          updatingTable = false;
        }

        // The host is deactivated after every update because the selection may now point at a
        // different JVM; the next user action re-enables it.
        getHost().setActive(false);

        // The subclass's status text and help hint appear only when every filter is selected and
        // the unfiltered search found nothing. An empty list caused by filtering alone shows no
        // warning.
        if ( filterPanel.isAllSelected() && pendingJvms.isEmpty() ) {
          StatusMessage message = getStatusMessage();
          StyledLabelBuilder.setStyledText(warningLabel, message.text);
          warningLabel.setIcon( message.warning ? ERROR_ICON : WARNING_ICON);
          warningLabel.setVisible( true );
          hintLabel.showHint(getHelpKey(), 500);
          hintLabel.setVisible(true);
        }
        else {
          warningLabel.setVisible( false );
          hintLabel.setVisible(false);
        }
      }
    }

    /**
     * Uses the current selection, or else the JVM remembered at activation, which is consumed
     * here. Matching is by getPort, the PID column, because each search returns new objects.
     */
    private AgentSettings findSelectedJvm(List<AgentSettings> jvms2) {
      AgentSettings selectedJvm = getAttachInfo();
      if ( selectedJvm == null ) {
        selectedJvm = previousJvm;
        previousJvm = null;
      }
      if ( selectedJvm != null ) {
        for (AgentSettings jvm : jvms2) {
          if ( jvm.getPort() == selectedJvm.getPort() ) {
            return jvm;
          }
        }
      }
      return null;
    }

    @Override
    public int getRowCount() {
      return jvms.size();
    }

    @Override
    public int getColumnCount() {
      return COLUMN_COUNT;
    }

    @Override
    public String getColumnName( int column ) {
      switch ( column ) {
        case PID_COLUMN:
          return FrontendMessages.getMessage("pid.column");
        case NAME_COLUMN:
          return FrontendMessages.getMessage("process.name.column");
        default:
          throw new RuntimeException( String.valueOf(column) );
      }
    }

    @Override
    public Object getValueAt( int row, int column ) {
      // The PID column shows getPort and the name column shows getLogFile.
      AgentSettings settings = jvms.get( row );
      switch ( column ) {
        case PID_COLUMN:
          return settings.getPort();
        case NAME_COLUMN:
          return settings.getLogFile();
        default:
          throw new RuntimeException( String.valueOf(column) );
      }
    }

    /**
     * Colours are reset on each call because the style object is shared. The first matching check
     * sets the background, in this order: terminated, connected (isDebug), offline (isSecure),
     * agent loaded (isAutoStart), JFR running (isLocal).
     */
    public CellStyle getCellStyleAt( int row, int column ) {
      AgentSettings settings = jvms.get( row );
      style.setForeground( null );
      style.setBackground( null );
      if ( column == NAME_COLUMN && settings.getLogFile().equals( "<unknown>" ) ) {
        style.setForeground( SwingUtils.getUiColor("Label.disabledForeground") );
      }
      if ( settings instanceof TerminatedJfr ) {
        style.setBackground( TERMINATED_COLOR );
      }
      else if ( settings.isDebug() ) {
        style.setBackground( CONNECTED_COLOR );
      }
      else if ( settings.isSecure() ) {
        style.setBackground( OFFLINE_COLOR );
      }
      else if ( settings.isAutoStart() ) {
        style.setBackground( AGENT_LOADED_COLOR );
      }
      else if ( settings.isLocal() ) {
        style.setBackground( JFR_RUNNING_COLOR );
      }
      // When an entry has isLocal but its background already shows another state, JFR-running
      // stripes are painted underneath. For example, a row with isAutoStart and isLocal gets the
      // agent-loaded colour with stripes. The selected row gets no stripes.
      if ( jvmTable.getSelectedRow() != jvmTable.getSortedRowAt( row ) && settings.isLocal() &&
          !(settings instanceof TerminatedJfr) && style.getBackground() != JFR_RUNNING_COLOR )
      {
        // stripeColor is read by paint, which relies on each style lookup being followed by the
        // painting of that same cell.
        stripeColor = JFR_RUNNING_COLOR;
        style.setUnderlayCellPainter( this );
      }
      else {
        stripeColor = null;
        style.setUnderlayCellPainter( null );
      }
      return style;
    }

    public boolean isCellStyleOn() {
      return true;
    }

    /**
     * Fills the cell with stripes at -45 degrees: stripeColor on top of the cell's background
     * colour. It does nothing when the last style lookup chose no stripes.
     */
    @Override
    public void paint( Graphics g, final Component component, int row, int column, Rectangle cellRect, Object value ) {
      Graphics2D g2 = (Graphics2D)g;
      if ( stripeColor != null ) {
        StripePaint paint = new StripePaint( -45, 32, 8.0f ) {
  
          @Override
          public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints )
          {
            return super.createContext( cm, deviceBounds, userBounds, stripeTransformFor( xform, component ), hints );
          }

          // When the component is a HoverPainter, the transform last captured from normal table
          // painting is reused, so the hover stripes line up with the table's. Until one is
          // captured, the given transform is used.
          private AffineTransform stripeTransformFor(AffineTransform xform, Component component) {
            if (component instanceof HoverPainter) {
              if (stripeTransform != null) {
                return stripeTransform;
              }
            }
            else {
              stripeTransform = xform;
            }
            return xform;
          }
        };
        paint.setBackground( style.getBackground() );
        paint.setForeground( stripeColor );
        g2.setPaint( paint );
        g2.fill( cellRect );
      }
    }

  }

  /**
   * A null searchState means neither overlay is shown. The two values record which overlay
   * currently covers the table, so repeated calls do not rebuild it.
   */
  private enum SearchState {
    SEARCHING,
    JRE_ERROR;
  }

  private SearchState searchState;

  /**
   * This does nothing while the refreshing flag is set, so an active JRE error overlay is not
   * replaced by the searching label. The label is removed and then re-added so it is never listed
   * twice. The table stays disabled while the overlay shows.
   */
  protected void showSearching() {
    if ( searchState == SearchState.SEARCHING || refreshing ) {
      return;
    }
    DefaultOverlayable overlayable = getOverlayable();
    overlayable.removeOverlayComponent( jreErrorPanel );
    overlayable.removeOverlayComponent( getSearchingLabel() );
    overlayable.addOverlayComponent( getSearchingLabel(), 0 );
    overlayable.setOverlayVisible( false );
    overlayable.setOverlayVisible( true );
    searchState = SearchState.SEARCHING;
    jvmTable.setEnabled( false );
    overlayable.repaint();
  }

  /**
   * With no JRE error, this clears searchState, hides the whole overlay and re-enables the table.
   * This is how a completed search removes the searching label.
   */
  protected void updateJreErrorState() {
    if ( settings.isJreError() ) {
      if (searchState == SearchState.JRE_ERROR) {
        return;
      }
      DefaultOverlayable overlayable = getOverlayable();
      overlayable.removeOverlayComponent( getSearchingLabel() );
      overlayable.removeOverlayComponent( jreErrorPanel );
      overlayable.addOverlayComponent( jreErrorPanel, 0 );
      overlayable.setOverlayVisible( false );
      overlayable.setOverlayVisible( true );
      searchState = SearchState.JRE_ERROR;
      jvmTable.setEnabled( false );
      overlayable.repaint();
    }
    else {
      searchState = null;
      tableOverlay.setOverlayVisible(false);
      jvmTable.setEnabled( true );
    }
  }

  public DefaultOverlayable getOverlayable() {
    return tableOverlay;
  }

  protected JLabel getSearchingLabel() {
    return searchingLabel;
  }


  /**
   * A subclass supplies this for an empty search result; warning set to true selects ERROR_ICON in
   * applyResults.
   */
  public static class StatusMessage {
    
    public final String text;
    public final boolean warning;

    public StatusMessage(String text, boolean warning) {
      super();
      this.text = text;
      this.warning = warning;
    }
    
  }

  protected abstract StatusMessage getStatusMessage();

  protected abstract String getHelpKey();

  protected abstract boolean hasSidebar();

  protected SwitchUserAction getRemoteHelpPanel() {
    return switchUserAction;
  }

  protected abstract SwitchUserAction createSwitchUserAction();

  protected abstract boolean isSwitchUserEnabled();

  protected abstract String getSelectPrompt();

  protected abstract String getPanelTitle();

  public Component getTable() {
    return jvmTable;
  }

  /**
   * Data passes through a fixed chain: tableModel, then filterField's filtered display model, then
   * the sort model, then the table. The order is fixed, and getAttachInfo undoes the last two
   * mappings.
   */
  protected void createComponents() {
    tableModel = new JvmTableModel();
    filterField = new SortableTableModel2(tableModel, SEARCH_COLUMNS);
    // The filter field gets a new Color built from the text field's RGB value.
    filterField.setBackground( new Color( filterField.getTextField().getBackground().getRGB() ) );
    filterField.setHintText(Messages.getString("filter.hint.label"));
    jvmTable = new QuickSearchTable(new SortToggleTableModel(filterField.getDisplayTableModel()) {
      {
        setAlwaysUseComparators(true);
      }

      // compare PIDs numerically, values that are no number count as 0 and are then ordered by text
      @Override
      protected Comparator getComparator(int column) {
        // For example, "9" sorts before "12". A non-numeric value such as "abc" counts as 0, so it
        // sorts before "1", and ties are broken by the text.
        if (column == PID_COLUMN) {
          return Comparator.<Object>comparingInt(value -> {
            try {
              return Integer.parseInt(value.toString());
            }
            catch (NumberFormatException x) {
              return 0;
            }
          }).thenComparing(Object::toString);
        }
        return super.getComparator(column);
      }
    });
    TableUtils.installNavigationKeys(jvmTable);
    jvmTable.setSearchColumns( SEARCH_COLUMNS );
    jvmTable.setColumnAutoResizable( true );
    jvmTable.setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );
    jvmTable.setMultiColumnSortable( false );
    // The list is sorted by PID by default, and only one sort column is allowed at a time.
    jvmTable.sortColumn( PID_COLUMN );
    jvmTable.getTableHeader().setReorderingAllowed( false );
    TableColumnModel tableColumnModel = jvmTable.getColumnModel();
    TableColumn fixedColumn = tableColumnModel.getColumn( PID_COLUMN );
    fixedColumn.setPreferredWidth( 70 );
    fixedColumn.setMaxWidth( 200 );
    tableColumnModel.getColumn( NAME_COLUMN ).setPreferredWidth( 400 );
    jvmTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    filterField.setTable( jvmTable );
    tableScrollPane = new ScrollPane( jvmTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
    tableScrollPane.setPreferredSize( new Dimension( 250, 250 ) );
    tableScrollPane.setMinimumSize( new Dimension( 250, 100 ) );
    tableOverlay = new DefaultOverlayable( tableScrollPane );
    searchingLabel = new JLabel( FrontendMessages.getMessage("searching.for.jvms.progress.label") );
    searchingLabel.setEnabled( false );
    // The searching label is added up front; showSearching and updateJreErrorState later swap it
    // with the JRE error panel.
    tableOverlay.addOverlayComponent( searchingLabel, 0 );
    statusLabel = new StyledLabel();
    filterPanel = new FilterSelector( this );
    // The action only schedules a search, which startSearch skips while a worker is still running.
    // getDelay is overridden to return getRefreshDelay() instead of the fixed delay passed to the
    // constructor.
    refreshTimer = new Timer( FAST_REFRESH_DELAY, e -> {
      SwingUtilities.invokeLater( () -> {
        tableModel.startSearch();
      } );
    } ) {

      @Override
      public int getDelay() {
        return getRefreshDelay();
      }
    };
    warningLabel = new StyledLabel( WARNING_ICON );
    warningLabel.setVisible( false );
    hintLabel = new HelpLabel("");
    hintLabel.setVisible( false );

    heapDumpButton = new JButton( FrontendMessages.getMessage("heap.dump.only.action") );
    heapDumpButton.setName(HEAP_DUMP_ONLY_BUTTON_NAME);
    heapDumpButtonPanel = new HelpLabel(getHeapDumpDescription(), heapDumpButton);
    jfrButton = new JButton();
    // Each possible caption is measured, and the widest becomes the minimum width, so the button
    // keeps its size when onActivate changes its text. For example, captions measuring 80 and 95
    // pixels give a minimum width of 95.
    int width = 0;
    for (RecordingState state : RecordingState.values()) {
      jfrButton.setText(state.getTitle());
      width = Math.max(width, jfrButton.getPreferredSize().width);
    }
    Dimension size = jfrButton.getPreferredSize();
    size.width = width;
    jfrButton.setMinimumSize(size);
    jfrButton.setName(JFR_BUTTON_NAME);
    jfrButtonPanel = new HelpLabel("", jfrButton);
    switchUserAction = createSwitchUserAction();
    containerSwitcher = createContainerSwitcher();
    jreErrorPanel = new JPanel(new MigLayout( "insets 0, wrap", "[align 50%]"));
    jreErrorPanel.setOpaque(false);
    jreErrorPanel.add( new JLabel( FrontendMessages.getMessage("ssh.remote.jre.error.message")));
    // The list is searched again only if canSelectJre returns true. In that case the refreshing
    // flag is cleared first so the search is allowed to start.
    jreErrorPanel.add(new HyperlinkButton( FrontendMessages.getMessage("enter.path.to.jre.label"), event -> {
      if (settings.canSelectJre()) {
        setRemoteErrorShown(false);
        refreshJvms();
      }
    }));
  }

  /**
   * The switcher's titles are delegated to the subclass's getPanelTitle and getSelectPrompt.
   */
  private ContainerSwitcherPanel createContainerSwitcher() {
    return new ContainerSwitcherPanel(this, settings) {

      @Override
      protected String getTitle() {
        return AbstractAttachPanel.this.getPanelTitle();
      }

      @Override
      protected String getSelectTitle() {
        return AbstractAttachPanel.this.getSelectPrompt();
      }
      
    };
  }
  
}
