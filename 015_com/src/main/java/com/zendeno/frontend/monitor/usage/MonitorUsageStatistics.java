/*
 * Page showing monitor usage statistics grouped by monitor, thread or monitor class, each grouping
 * in its own card with its own tab. A grouping is picked through the options panel or the export
 * "type" property. switchGrouping then clears the matching tab, shows its card, makes it current
 * and sends a MonitorUsageRequest whose id is kept. Responses arrive through
 * profilingDataAvailable; only the one matching that id is used, routed to the tab named by the
 * options' grouping. For live sessions not recording monitor events, a notice card asks the user
 * to start recording.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.comm.message.ClientState;
import com.zendeno.core.comm.message.MonitorUsageResponse;
import com.zendeno.core.comm.message.MonitorType;
import com.zendeno.core.comm.request.MonitorUsageRequest;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.analysis.stats.MonitorStatistics;
import com.zendeno.core.stats.Statistics;
import com.zendeno.frontend.framework.view.DataSource;
import com.zendeno.frontend.framework.view.ExportRequest;
import com.zendeno.frontend.framework.view.ExportSettings;
import com.zendeno.frontend.framework.view.ViewSettings;
import com.zendeno.frontend.framework.view.page.CardPage;
import com.zendeno.frontend.framework.view.page.NoticePanel;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ProfilerViewSettings;
import com.zendeno.frontend.views.ProfilerViews;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.statistics.TitledPanel;
import com.zendeno.frontend.monitor.tab.MonitorsPanel;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.shared.export.Variables;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

public class MonitorUsageStatistics extends CardPage<FrontendContext> implements 
        DataListener, ExportSettings.Owner<FrontendContext>, MonitorPageListener
{
  public final static String TYPE_KEY = ViewType.MONITOR_USAGE_STATISTICS.getAnchor();
  
  private final static String RECORD_NOTICE = "recordNotice";
  private final static String MONITOR_KEY = "monitor usage by monitor";
  private final static String THREAD_KEY = "monitor usage by thread";
  private final static String CLASS_KEY = "monitor usage by class";
  
  private MonitorUsageOptions options;
  
  private MonitorUsageTab monitorTab;
  private MonitorUsageTab threadTab;
  private MonitorUsageTab classTab;

  private TitledPanel monitorPanel;
  private TitledPanel threadPanel;
  private TitledPanel classPanel;
  
  /**
   * Id of the last request sent by switchGrouping, or -1 when none has been sent; responses with
   * any other id are dropped.
   */
  private int recordingId = -1;
  /**
   * Set to the monitor tab in createComponents and changed only by switchGrouping. Export and
   * profiling events are delegated to it.
   */
  private MonitorUsageTab currentTab;
  private MonitorUsageSettings exportSettings;
  private NoticePanel<FrontendContext> recordNoticePanel;
  private MonitorStatistics statistics;

  private static ViewSettings<FrontendContext> createOptions(ProfilerViews frontend) {
    ProfilerViewSettings options = (ProfilerViewSettings)frontend.getSettingsProvider().createSettings();
    options.setCompact(true);

    return options;
  }

  public MonitorUsageStatistics(ProfilerViews profiler) {
    super(profiler, createOptions(profiler));
    setTitle(ViewType.MONITOR_USAGE_STATISTICS.getTitle());
  }

  @Override
  public Statistics getStatistics() {
    // Created lazily and only while the page is available; otherwise null is returned.
    if (statistics == null && isAvailable()) {
      statistics = new MonitorStatistics((FrontendContext)getContext());
    }
    
    return statistics;
  }

  @Override
  public void handleEvent(ProfilingEvent e) {
    super.handleEvent(e);
    
    // currentTab stays null until createComponents runs.
    if (currentTab != null) {
      currentTab.handleEvent(e);
    }
  }

  @Override
  public ExportSettings<FrontendContext> getSettings() {
    return exportSettings;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // A true "record" value switches the shown card directly. Any other change, including
    // recording turned off, goes to the superclass.
    if (event.getPropertyName().equals("record") && (Boolean)event.getNewValue()) {
      showCard("enabled");
    }
    else {
      super.propertyChange(event);
    }
  }

  @Override
  public boolean isRecordable() {
    // Opens the options panel and, unless it was canceled, switches to the chosen grouping, which
    // also sends a fresh request. Always reports true.
    ensureOptions();

    options.open(true);
    if (!options.isCanceled()) {
      switchGrouping(options.getGrouping());
    }
    return true;
  }

  private void ensureOptions() {
    if (options == null) {
      options = new MonitorUsageOptions((FrontendContext)getContext());
    }
  }

  @Override
  public synchronized void profilingDataAvailable(DataEvent e) {
    // Synchronized like switchGrouping, so recordingId and the tab choice cannot change
    // mid-dispatch.
    if (e.getRequestId() != recordingId) {
      // Data for another request is ignored.
      return;
    }
    
    MonitorUsageResponse response = (MonitorUsageResponse)e.getData();

    // Routing follows the options' grouping, not currentTab; configure sets the options before
    // switching so both agree. For example, THREADS rows reach threadTab through the final else.
    if (options.getGrouping() == MonitorType.MONITORS) {
      monitorTab.setData(response.getRows());
    }
    else if (options.getGrouping() == MonitorType.MONITOR_CLASSES) {
      classTab.setData(response.getRows());
    }
    else {
      threadTab.setData(response.getRows());
    }
  }

  @Override
  public void onDisconnect() {
    super.clearView();
    // Resets the pending request id, so responses tied to the earlier id are ignored.
    recordingId = -1;
  }

  @Override
  public void onConnect() {
    super.onConnect();
    
    // Snapshots never show the notice; a live session shows it until monitor recording is on.
    if (!((FrontendContext)getContext()).getSession().isSnapshot() && !getProfiler().getMonitorsPanel().isRecording()) {
      showCard(RECORD_NOTICE);
    }
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    if (statistics != null) {
      statistics.refresh();
    }
  }

  public ProfilerViews getProfiler() {
    return (ProfilerViews)super.getDataSource();
  }

  @Override
  protected void buildMenu(MenuBuilder menuBuilder) {
    super.buildMenu(menuBuilder);

    menuBuilder.add(getProfiler().getMonitorsPanel(), MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
  }
  
  @Override
  protected void buildToolbar(LayoutLevels levels) {
    super.buildToolbar(levels);
    
    levels.addAction(getProfiler().getMonitorsPanel(), LayoutLevels.PRIORITY_NORMAL);
  }
  
  @Override
  protected void createComponents() {
    super.createComponents();
    
    // Each tab is bound to one MonitorType, which also supplies its title and its key pattern.
    monitorTab = new MonitorUsageTab(this, getViewConfig(), MonitorType.MONITORS);
    threadTab = new MonitorUsageTab(this, getViewConfig(), MonitorType.THREADS);
    classTab = new MonitorUsageTab(this, getViewConfig(), MonitorType.MONITOR_CLASSES);
    
    // JFR sessions identify monitors by address, so that card's title says so.
    monitorPanel = new TitledPanel<>(this, monitorTab,
                        "Monitor Usage Statistics Grouped by " +
                        (getProfiler().isJfrSession() ? "Monitor Addresses" : "Monitors"));
    threadPanel = new TitledPanel<>(this, threadTab,
                        "Monitor Usage Statistics Grouped by Threads");
    classPanel = new TitledPanel<>(this, classTab,
                        "Monitor Usage Statistics Grouped by Classes of Monitors");
    
    // The monitor grouping is the default, matching the "monitors" default of the export type
    // option.
    currentTab = monitorTab;

    exportSettings = new MonitorUsageSettings(getProfiler());
    
    MonitorsPanel monitorsPanel = getProfiler().getMonitorsPanel();
    recordNoticePanel = new NoticePanel<>(this, monitorsPanel, "Press", "to record monitor events");
  }
  
  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    
    addCard(monitorPanel, MONITOR_KEY);
    addCard(threadPanel, THREAD_KEY);
    addCard(classPanel, CLASS_KEY);
    
    // The notice card offers the monitors panel's control between "Press" and "to record monitor
    // events".
    addCard((JComponent) recordNoticePanel, RECORD_NOTICE);
    
    finishCards();
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    
    ((FrontendContext)getContext()).getSession().addDataListener(MonitorUsageResponse.class, this);
    
    // Lets propertyChange react to the recording state of the monitors panel.
    getProfiler().getMonitorsPanel().addPropertyChangeListener(this);
  }

  private synchronized void switchGrouping(MonitorType grouping) {
    // Each branch clears old rows and starts an update on the target tab before showing its card,
    // so stale data is not shown while the new response is pending. MONITOR_CLASSES and any other
    // value fall through to the class tab.
    if (grouping == MonitorType.MONITORS) {
      monitorTab.clearData();
      monitorTab.startUpdate();
      switchCard(MONITOR_KEY);
      
      currentTab = monitorTab;
    }
    else if (grouping == MonitorType.THREADS) {
      threadTab.clearData();
      threadTab.startUpdate();
      switchCard(THREAD_KEY);
      
      currentTab = threadTab;
    }
    else {
      classTab.clearData();
      classTab.startUpdate();
      switchCard(CLASS_KEY);
      
      currentTab = classTab;
    }
    
    MonitorUsageRequest request = new MonitorUsageRequest(grouping);
    // profilingDataAvailable compares incoming data against the returned id.
    recordingId = ((FrontendContext)getContext()).getSession().sendRequest(request);
  }
  
  private void startRecording() {
    ((FrontendContext)getContext()).getSession().requestData();
    GuiUtils.invokeAndWait(() -> {});
  }

  @Override
  public boolean supports(ClientState.Capabilities capabilities) {
    return !capabilities.isRestricted();
  }

  @Override
  public DataSource getDataSource() {
    return getProfiler();
  }
  
  private class MonitorUsageSettings extends ExportSettings<FrontendContext> {
    private static final String TYPE_PROPERTY = "type";

    public MonitorUsageSettings(DataSource<FrontendContext> profiler) {
      super(profiler);
      
      initialize();
    }

    @Override
    public String getName() {
      return TYPE_KEY;
    }

    @Override
    protected void addOptionHelp(List<CliOption> options) {
      // Tab-specific options are listed first, then the grouping type option.
      currentTab.addOptionHelp(options);
      
      options.add(new CliOption(
              TYPE_PROPERTY, "monitors|threads|classes", 
              "Selects the entity for which the monitor statistics should be calculated. " +
              "The default value is \"monitors\"."));
    }

    @Override
    protected boolean export(PrintWriter writer, File headerTemplate) {
      return currentTab.export(writer, headerTemplate);
    }

    @Override
    public boolean configure(Properties properties, Variables variables) {
      final String type = properties.getProperty(TYPE_PROPERTY, null);
      MonitorType grouping;
      
      // Matching ignores case, and a missing property means monitors, so "Threads" selects
      // THREADS. An unknown name prints an error and returns false without switching.
      if (type == null || type.equalsIgnoreCase("monitors")) {
        grouping = MonitorType.MONITORS;
      }
      else if (type.equalsIgnoreCase("threads")) {
        grouping = MonitorType.THREADS;
      }
      else if (type.equalsIgnoreCase("classes")) {
        grouping = MonitorType.MONITOR_CLASSES;
      }
      else {
        System.err.println("Could not find statistics type with name \"" + type + "\".");
        return false;
      }
      
      // Options must exist and be set before switching, since profilingDataAvailable routes by
      // options.getGrouping().
      ensureOptions();
      options.setGrouping(grouping);
      switchGrouping(grouping);
      
      // The data request is queued on the GUI thread and runs after configure has sent the
      // grouping request.
      GuiUtils.invokeLater(MonitorUsageStatistics.this::startRecording);
      
      // currentTab is now the tab selected above, so it reads the remaining properties.
      return currentTab.configure(properties, variables);
    }

    @Override
    public File getExportFile(ExportRequest request) {
      return currentTab.getExportFile(request);
    }
  }
}
