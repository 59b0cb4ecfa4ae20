/*
 * Holds the per-session profiling configuration: the bound template id, a filter document, trigger
 * settings and a set of view-setting components for call, heap, thread, GC and statistics views.
 * generateId fills a fresh configuration from the JVM registry's selected filter template, session
 * template and trigger item, falling back to the default-excludes file for filters. writeToElement
 * and readFromElement persist the same parts in the same order under fixed child element names,
 * and readFromElement also appends exclude or include filters parsed from the element. copyTo and
 * copyViewSettings move settings onto another ProfileSettings, and registered ConfigListeners are
 * called back in registration order by notifyStart and notifyEnd.
 */
package com.zendeno.frontend.classpath;

import com.zendeno.core.data.graph.GraphViewType;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.frontend.config.registry.JvmRegistry;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.config.integration.IntegrationFiles;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.filters.model.Filter;
import com.zendeno.frontend.filters.model.FilterDocument;
import com.zendeno.frontend.filters.model.FilterGroup;
import com.zendeno.frontend.filters.model.FilterTemplate;
import com.zendeno.frontend.filters.ui.FilterType;
import com.zendeno.frontend.settings.ClassTrackerSettings;
import com.zendeno.frontend.config.settings.GcSettings;
import com.zendeno.frontend.config.settings.HeapWalkerSettings;
import com.zendeno.frontend.settings.HotspotSettings;
import com.zendeno.frontend.config.settings.InvocationViewSettings;
import com.zendeno.frontend.settings.MethodGraphSettings;
import com.zendeno.frontend.config.settings.ObjectViewSettings;
import com.zendeno.frontend.settings.RecordedData;
import com.zendeno.frontend.settings.SelectionState;
import com.zendeno.frontend.config.settings.SessionSettings;
import com.zendeno.frontend.config.settings.StatisticsSettings;
import com.zendeno.frontend.settings.ThreadsHistoryModel;
import com.zendeno.frontend.settings.ViewSettings;
import com.zendeno.frontend.settings.ViewSettings2;
import com.zendeno.frontend.triggers.IdentifiedItem;
import com.zendeno.frontend.triggers.SessionTriggerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class ProfileSettings extends SessionConfig {
  /**
   * An empty id means no session template is bound, and getTemplate then returns null; it is set
   * by bindTemplate, setTemplateId, readFromElement and copyTo.
   */
  private String templateId = "";

  /**
   * Duplicates are allowed, so a listener added twice is notified twice, and removeListener drops
   * only its first occurrence.
   */
  private LinkedList<ConfigListener> listeners = new LinkedList<>();
  private InvocationViewSettings invocationView = new InvocationViewSettings("invocationView");
  private InvocationViewSettings hotspotsView = new InvocationViewSettings("hotspotsView");

  private RecordedData heapSettings = new RecordedData();
  private ThreadsHistoryModel threadSettings = new ThreadsHistoryModel();
  private GcSettings gcSettings = new GcSettings();
  private MethodGraphSettings classSettings = new MethodGraphSettings();
  private SelectionState objectSettings = new SelectionState();
  private ObjectViewSettings allocationsMonitor = new ObjectViewSettings("allocationsMonitor");
  private HotspotSettings cpuSettings = new HotspotSettings();
  private SessionSettings sessionSettings = new SessionSettings();
  private ViewSettings heapWalkerClassesView = new ViewSettings("heapWalkerClassesView");
  private ObjectViewSettings heapWalkerAllocationsView = new ObjectViewSettings("heapWalkerAllocationsView");
  private HeapWalkerSettings heapWalkerSettings = new HeapWalkerSettings();
  private ViewSettings2 heapWalkerChronoView = new ViewSettings2("heapWalkerChronoView");
  private ClassTrackerSettings cpuView = new ClassTrackerSettings();
  private StatisticsSettings objectStatistics = new StatisticsSettings("objectStatistics");
  private StatisticsSettings classStatistics = new StatisticsSettings("classStatistics");
  private ViewSettings2 recordedThroughput = new ViewSettings2("recordedThroughput");
  private StatisticsSettings heapStatistics = new StatisticsSettings("heapStatistics");
  private StatisticsSettings threadsStatistics = new StatisticsSettings("threadsStatistics");
  private StatisticsSettings gcActivity = new StatisticsSettings("gcActivity");
  private StatisticsSettings cpuLoad = new StatisticsSettings("cpuLoad");

  /**
   * Filled from the selected template or the default excludes in generateId, replaced by
   * readFilters, then appended to by readExcludes.
   */
  private FilterDocument filters = new FilterDocument();
  private SessionTriggerSettings triggers = new SessionTriggerSettings();
  /**
   * Parses the filter name list out of a persisted element in readExcludes and is locked once it
   * has reported filtering.
   */
  private FilterSettings excludeReader = new FilterSettings();

  private static final String TEMPLATE_ID_KEY = "templateId";

  public static final int DEFAULT_PORT = 8090;
  public static final int DEFAULT_MAX_ENTRIES = 20;

  private static final String VIEW_SETTINGS_KEY = "viewSettings";

  /**
   * Each of these names equals the string passed to the matching component's constructor above.
   */
  private static final String OBJECT_STATISTICS_KEY = "objectStatistics";
  private static final String CLASS_STATISTICS_KEY = "classStatistics";
  private static final String RECORDED_THROUGHPUT_KEY = "recordedThroughput";
  private static final String HEAP_STATISTICS_KEY = "heapStatistics";
  private static final String THREADS_STATISTICS_KEY = "threadsStatistics";
  private static final String GC_ACTIVITY_KEY = "gcActivity";
  private static final String CPU_LOAD_KEY = "cpuLoad";
  private static final String HEAP_WALKER_ALLOCATIONS_VIEW_KEY = "heapWalkerAllocationsView";
  private static final String HEAP_WALKER_CLASSES_VIEW_KEY = "heapWalkerClassesView";
  private static final String HEAP_WALKER_CHRONO_VIEW_KEY = "heapWalkerChronoView";
  private static final String ALLOCATIONS_MONITOR_KEY = "allocationsMonitor";
  private static final String INVOCATION_VIEW_KEY = "invocationView";
  private static final String HOTSPOTS_VIEW_KEY = "hotspotsView";
  private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";

  /**
   * Static cache shared by every instance; null means either not loaded yet or the loader returned
   * null, and in both cases the next call reads the file again.
   */
  private static List<String> defaultExcludes;

  /**
   * Builds a new group from the cached names on each call, so callers may modify the result
   * without touching the cache; if the file yields null, the group has no filters.
   */
  public static FilterGroup getDefaultExcludes() {
    loadDefaultExcludes();
    return createExcludeGroup(defaultExcludes);
  }

  private static void loadDefaultExcludes() {
    if (defaultExcludes == null) {
      File file = new File(AppServices.getInstance().getPlatformDir(), DEFAULT_EXCLUDES_FILE);
      defaultExcludes = IntegrationFiles.loadExcludes(file, FrontendApplication.getActiveFrame());
    }
  }

  /**
   * Turns names into one exclusive group; for example [" java.* ", "sun.*"] gives a group "Default
   * excludes" holding two EXCLUSIVE filters named "java.*" and "sun.*". A null list gives an empty
   * group rather than null.
   */
  private static FilterGroup createExcludeGroup(List<String> list) {
    List filters = new ArrayList();
    if (list != null) {
      for (Iterator iter = list.iterator(); iter.hasNext();) {
        String filterName = (String)iter.next();
        Filter filter = new Filter();
        filter.setName(filterName.trim());
        filter.setType(FilterType.EXCLUSIVE);
        filters.add(filter);
      }
    }
    FilterGroup group = new FilterGroup();
    group.setType(FilterType.EXCLUSIVE);
    group.setName("Default excludes");
    group.setFilters(filters);
    return group;
  }

  /**
   * The order matters: the base id comes first, then filters, then the session template, then
   * triggers; because bindTemplate calls copyTo on this object after loadFilters, anything the
   * template copies in lands on top of the filters just loaded.
   */
  public void generateId() {
    super.generateId();
    loadFilters();
    bindTemplate();
    loadTriggers();
  }

  /**
   * A registered filter template wins; when the selected id has no template, the filters fall back
   * to the default excludes file.
   */
  private void loadFilters() {
    JvmRegistry registry = AppServices.getInstance().getJvmRegistry();
    FilterTemplate template = registry.findTemplate(registry.getSelectedTemplateId());
    if (template != null) {
      template.exportTo(filters);
      return;
    }

    resetDefaultExcludes();
  }

  /**
   * Clears the document's list in place, so anyone holding that list sees it emptied. If the
   * defaults cannot be loaded, the filters stay empty, and an empty defaults list also adds
   * nothing.
   */
  public void resetDefaultExcludes() {
    List filterList = filters.getFilters();
    filterList.clear();
    loadDefaultExcludes();
    if (defaultExcludes == null) {
      return;
    }
    addExcludeGroup(defaultExcludes);
  }

  /**
   * Uses the selected session as the template, or the first known session when the selection does
   * not resolve; with no sessions at all, templateId and the current settings are left unchanged.
   */
  private void bindTemplate() {
    AppServices services = AppServices.getInstance();
    SessionInfoSettings template = services.findSession(services.getJvmRegistry().getSelectedSessionId());
    if (template == null) {
      final List sessions = services.getSessions();
      if (sessions.size() > 0) {
        template = (SessionInfoSettings)sessions.get(0);
      }
    }
    if (template != null) {
      templateId = template.getId();
      template.copyTo(this);
    }
  }

  /**
   * With no trigger item for the selected id, the trigger list is emptied so none carry over from
   * earlier state.
   */
  private void loadTriggers() {
    JvmRegistry registry = AppServices.getInstance().getJvmRegistry();
    IdentifiedItem item = registry.findTriggerItem(registry.getSelectedTriggerId());
    if (item != null) {
      item.exportTo(triggers);
    } else {
      triggers.getTriggerList().clear();
    }
  }

  /**
   * The list must be non-null, since size() is called on it; an empty list adds no group, which
   * avoids an empty "Default excludes" entry.
   */
  private void addExcludeGroup(List<String> list) {
    if (list.size() == 0) {
      return;
    }
    FilterGroup group = createExcludeGroup(list);
    List filterList = filters.getFilters();
    filterList.add(group);
  }

  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(final String templateId) {
    this.templateId = templateId;
  }

  /**
   * Returns null for an unbound template, and otherwise whatever the session lookup finds, which
   * may also be null if that session no longer exists.
   */
  public SessionInfoSettings getTemplate() {
    if (templateId.length() == 0) {
      return null;
    }
    return AppServices.getInstance().findSession(templateId);
  }

  public FilterDocument getFilters() {
    return filters;
  }

  public SessionTriggerSettings getTriggers() {
    return triggers;
  }

  public void addListener(ConfigListener listener) {
    listeners.addLast(listener);
  }

  public void removeListener(ConfigListener listener) {
    listeners.remove(listener);
  }

  /**
   * Fires onConfigLoaded on each listener in registration order; a listener that adds or removes
   * listeners during the callback makes the LinkedList iterator throw
   * ConcurrentModificationException.
   */
  public void notifyStart(String name) {
    NamedEvent event = new NamedEvent(this, name);
    Iterator iter = listeners.iterator();
    while (iter.hasNext()) {
      final ConfigListener listener = (ConfigListener)iter.next();
      listener.onConfigLoaded(event);
    }
  }

  /**
   * Same loop as notifyStart, but it calls onConfigSaved.
   */
  public void notifyEnd(String name) {
    NamedEvent event = new NamedEvent(this, name);
    Iterator iter = listeners.iterator();
    while (iter.hasNext()) {
      final ConfigListener listener = (ConfigListener)iter.next();
      listener.onConfigSaved(event);
    }
  }

  public InvocationViewSettings getInvocationView() {
    return invocationView;
  }

  public InvocationViewSettings getHotspotsView() {
    return hotspotsView;
  }

  public RecordedData getHeapSettings() {
    return heapSettings;
  }

  public ThreadsHistoryModel getThreadSettings() {
    return threadSettings;
  }

  public GcSettings getGcSettings() {
    return gcSettings;
  }

  public MethodGraphSettings getClassSettings() {
    return classSettings;
  }

  public SelectionState getObjectSettings() {
    return objectSettings;
  }

  public ObjectViewSettings getAllocationsMonitor() {
    return allocationsMonitor;
  }

  public HotspotSettings getCpuSettings() {
    return cpuSettings;
  }

  public SessionSettings getSessionSettings() {
    return sessionSettings;
  }

  public ViewSettings getHeapWalkerClassesView() {
    return heapWalkerClassesView;
  }

  public ObjectViewSettings getHeapWalkerAllocationsView() {
    return heapWalkerAllocationsView;
  }

  public HeapWalkerSettings getHeapWalkerSettings() {
    return heapWalkerSettings;
  }

  /**
   * Maps each statistics graph type to its own settings object; any other GraphViewType constant,
   * such as one added without a case here, throws AssertionError instead of returning null.
   */
  public ViewSettings2 getGraphView(GraphViewType viewType) {
    switch (viewType) {
      case OBJECT_STATISTICS:
        return objectStatistics;

      case CLASS_STATISTICS:
        return classStatistics;

      case RECORDED_THROUGHPUT:
        return recordedThroughput;

      case HEAP_STATISTICS:
        return heapStatistics;

      case THREADS_STATISTICS:
        return threadsStatistics;

      case GC_ACTIVITY:
        return gcActivity;

      case CPU_LOAD:
        return cpuLoad;

      default:
        throw new AssertionError("Invalid graph view type: " + viewType);
    }
  }

  public ViewSettings2 getHeapWalkerChronoView() {
    return heapWalkerChronoView;
  }

  public ClassTrackerSettings getCpuView() {
    return cpuView;
  }

  /**
   * Base attributes are written first, then the template id and the "filters" and "triggers"
   * children, then a single viewSettings child; readFromElement looks up these same names, so
   * renaming one breaks loading of existing data.
   */
  public void writeToElement(Element out) {
    super.writeToElement(out);
    writeString(out, TEMPLATE_ID_KEY, templateId);
    writeFilters(out);
    writeTriggers(out);
    // All components write into this one element, some through writeTo and others through
    // writeXml, and readFromElement pairs each with the matching readFrom or readXml.
    Element viewSettings = new Element(VIEW_SETTINGS_KEY);
    invocationView.writeTo(viewSettings);
    hotspotsView.writeTo(viewSettings);
    heapSettings.writeTo(viewSettings);
    threadSettings.writeTo(viewSettings);
    gcSettings.writeTo(viewSettings);
    classSettings.writeXml(viewSettings);
    objectSettings.writeTo(viewSettings);
    allocationsMonitor.writeTo(viewSettings);
    cpuSettings.writeXml(viewSettings);
    sessionSettings.writeTo(viewSettings);
    heapWalkerClassesView.writeXml(viewSettings);
    heapWalkerAllocationsView.writeTo(viewSettings);
    heapWalkerSettings.writeTo(viewSettings);
    heapWalkerChronoView.writeTo(viewSettings);
    cpuView.writeTo(viewSettings);
    objectStatistics.writeTo(viewSettings);
    classStatistics.writeTo(viewSettings);
    recordedThroughput.writeTo(viewSettings);
    heapStatistics.writeTo(viewSettings);
    threadsStatistics.writeTo(viewSettings);
    gcActivity.writeTo(viewSettings);
    cpuLoad.writeTo(viewSettings);
    out.addContent(viewSettings);
  }

  private void writeFilters(Element out) {
    Element filterSettings = new Element("filters");
    filters.saveXml(filterSettings);
    out.addContent(filterSettings);
  }

  private void writeTriggers(Element out) {
    Element triggerSettings = new Element("triggers");
    triggers.writeTo(triggerSettings);
    out.addContent(triggerSettings);
  }

  /**
   * Each missing child leaves the current value in place: no "filters" or "triggers" child skips
   * that part, and no viewSettings child keeps every view component as it was.
   */
  public void readFromElement(Element in) {
    super.readFromElement(in);
    // The current template id is passed as the fallback when the key is absent.
    templateId = readString(in, TEMPLATE_ID_KEY, templateId);
    readFilters(in);
    readTriggers(in);
    Element viewSettings = in.getChild(VIEW_SETTINGS_KEY);
    if (viewSettings != null) {
      invocationView.readFrom(viewSettings);
      hotspotsView.readFrom(viewSettings);
      heapSettings.readFrom(viewSettings);
      threadSettings.readFrom(viewSettings);
      gcSettings.readFrom(viewSettings);
      classSettings.readXml(viewSettings);
      objectSettings.readFrom(viewSettings);
      allocationsMonitor.readFrom(viewSettings);
      cpuSettings.readXml(viewSettings);
      sessionSettings.readFrom(viewSettings);
      heapWalkerClassesView.readXml(viewSettings);
      heapWalkerAllocationsView.readFrom(viewSettings);
      heapWalkerSettings.readFrom(viewSettings);
      heapWalkerChronoView.readFrom(viewSettings);
      cpuView.readFrom(viewSettings);
      objectStatistics.readFrom(viewSettings);
      classStatistics.readFrom(viewSettings);
      recordedThroughput.readFrom(viewSettings);
      heapStatistics.readFrom(viewSettings);
      threadsStatistics.readFrom(viewSettings);
      gcActivity.readFrom(viewSettings);
      cpuLoad.readFrom(viewSettings);
    }

    // Runs last so that its filters are appended after readFilters has loaded the document, rather
    // than being replaced by it.
    readExcludes(in);
  }

  // Moves the filter names parsed by excludeReader into the filter document
  private void readExcludes(Element in) {
    excludeReader.parse(in);
    if (excludeReader.isFiltering()) {
      // Inclusive names become separate INCLUSIVE filters, added one by one with no trimming,
      // while exclusive names go through addExcludeGroup into one trimmed "Default excludes"
      // group.
      if (excludeReader.isInclusive()) {
        for (Iterator iter = excludeReader.getFilters().iterator(); iter.hasNext();) {
          String filterName = (String)iter.next();
          Filter filter = new Filter();
          filter.setName(filterName);
          filter.setType(FilterType.INCLUSIVE);
          List filterList = filters.getFilters();
          filterList.add(filter);
        }
      } else {
        addExcludeGroup(excludeReader.getFilters());
      }
      // Locking happens only when the reader reported filtering; if nothing was filtered, no
      // filters are added and the reader is not locked.
      excludeReader.lock();
    }
  }

  private void readFilters(Element in) {
    Element filterSettings = in.getChild("filters");
    if (filterSettings == null) {
      return;
    }
    filters.loadXml(filterSettings);
  }

  private void readTriggers(Element in) {
    Element triggerSettings = in.getChild("triggers");
    if (triggerSettings == null) {
      return;
    }
    triggers.readFrom(triggerSettings);
  }

  /**
   * The base class copies its part first; the rest runs only when the target is also a
   * ProfileSettings. Only the sample interval and timeout of the profiler config are copied here,
   * and the template id is set directly on the target's field.
   */
  public void copyTo(SessionConfig configToCopyTo) {
    super.copyTo(configToCopyTo);
    if (configToCopyTo instanceof ProfileSettings) {
      ProfileSettings target = (ProfileSettings)configToCopyTo;
      ProfilingSettings targetConfig = target.getProfilerConfig();
      ProfilingSettings sourceConfig = this.getProfilerConfig();

      targetConfig.setSampleInterval(sourceConfig.getSampleInterval());
      targetConfig.setTimeout(sourceConfig.getTimeout());

      target.templateId = templateId;

      copyViewSettings(target);
      copyComponent(filters, target.getFilters());
      copyComponent(triggers, target.getTriggers());
    }
  }

  /**
   * Public so callers can transfer view state alone, without filters, triggers or the template id;
   * each pair goes through copyComponent.
   */
  public void copyViewSettings(ProfileSettings target) {
    copyComponent(invocationView, target.invocationView);
    copyComponent(hotspotsView, target.hotspotsView);
    copyComponent(heapSettings, target.heapSettings);
    copyComponent(threadSettings, target.threadSettings);
    copyComponent(classSettings, target.classSettings);
    copyComponent(objectSettings, target.objectSettings);
    copyComponent(allocationsMonitor, target.allocationsMonitor);
    copyComponent(cpuSettings, target.cpuSettings);
    copyComponent(sessionSettings, target.sessionSettings);
    copyComponent(heapWalkerClassesView, target.heapWalkerClassesView);
    copyComponent(heapWalkerAllocationsView, target.heapWalkerAllocationsView);
    copyComponent(heapWalkerSettings, target.heapWalkerSettings);
    copyComponent(heapWalkerChronoView, target.heapWalkerChronoView);
    copyComponent(cpuView, target.cpuView);
    copyComponent(objectStatistics, target.objectStatistics);
    copyComponent(classStatistics, target.classStatistics);
    copyComponent(recordedThroughput, target.recordedThroughput);
    copyComponent(heapStatistics, target.heapStatistics);
    copyComponent(threadsStatistics, target.threadsStatistics);
    copyComponent(gcActivity, target.gcActivity);
    copyComponent(cpuLoad, target.cpuLoad);
  }

  /**
   * Only the node id moves from source to target; no other state of the component is copied by
   * this method.
   */
  private void copyComponent(ConfigNode source, ConfigNode target) {
    target.setId(source.getId());
  }
}
