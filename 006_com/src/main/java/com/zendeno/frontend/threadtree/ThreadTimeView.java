/*
 * Abstract call-tree view for time data that adds a thread filter, a global filter panel, an
 * optional record notice card and a call-graph action to the base call-tree view. createActions
 * and createCards build these parts, and layoutPanel places them. onLayoutDone registers the view
 * as a listener on the record action, and a "record" property turning true swaps the notice for
 * the enabled card. The thread status lives in the ThreadFilter and in a ThreadTreeTimeMemento:
 * requestData, initThreadSelection and saveState copy it into the memento, and applyState copies
 * it back. Subclasses provide the metric, tree source, record action and node settings.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.session.Session;
import com.welneria.framework.gui.QueryHolder;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.ViewFilterPanel;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.threads.selector.ThreadCellRenderer;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threads.selector.ThreadStatusPainter;
import com.zendeno.frontend.tree.action.TreeActionTarget;
import com.zendeno.frontend.viewsettings.AbstractNodeSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.ui.GlobalFilterPanel;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.frontend.views.cpu.calltree2.InitialSelection;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.views.cpu.calltree2.ThreadFilter;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.CallTreeController;
import com.zendeno.frontend.hiddenelements.HiddenElementKey;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.frontend.filtermenu.ShowCallGraphAction;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.Metric;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;

public abstract class ThreadTimeView extends AbstractCallTreeView
{
  /**
   * Card key under which layoutPanel adds the record notice panel and onOpen selects it.
   */
  private static final String recordNoticeKey = "recordNotice";
  protected static Integer baseLevel = MenuBuilder.PRIORITY_FIRST.intValue() - 1;

  /**
   * Created lazily by getTimeView; stays null while settings are unavailable.
   */
  private AbstractNodeSettings timeView;
  private ViewFilterPanel bottomPanel;
  /**
   * Non-null only when getRecordAction gave an action in createCards; onOpen and layoutPanel test
   * it to decide on the notice card.
   */
  private TextButtonPanel cpuRecordButton;
  /**
   * Call-graph action built in createActions and shared with this view's menu and toolbar and with
   * the popup and sort menus; tree refreshes and session stop update its tree and enabled state.
   */
  private ShowCallGraphAction timeTreeRenderer;
  /**
   * Built in createCards; holds the thread status, thread and aggregation choices that many
   * methods here read and update.
   */
  private ThreadFilter threadFilter;


  public ThreadTimeView(BaseView frame)
  {
    super(frame);
  }


  /**
   * Returns the metric this view displays; onItemAdded checks it for null before use.
   */
  public abstract Metric scrollToSelection();


  protected abstract RecordingControl getTreeSource();


  protected abstract ThreadSelection getThreadSelection();


  protected abstract void reloadData(boolean expand, boolean partial);


  protected abstract AbstractRecordAction getRecordAction();


  @Override
  protected com.zendeno.frontend.d.b.panels.CallTree createFilter()
  {
    return com.zendeno.frontend.d.b.panels.CallTree.TIME;
  }


  public TreeActionTarget getTimeTreeRenderer()
  {
    return timeTreeRenderer;
  }


  @Override
  public void onTreeRefreshed(boolean on, JTree tree)
  {
    super.onTreeRefreshed(on, tree);

    timeTreeRenderer.setTree(tree);
    // Enabled only when the tree is on and the session can still record.
    timeTreeRenderer.setEnabled(on && ((FrontendFrame) getSession()).getSessionControl().isRecordable());
  }


  @Override
  public void onSessionStop()
  {
    super.onSessionStop();
    timeTreeRenderer.setEnabled(false);
  }


  @Override
  public void onOpen()
  {
    super.onOpen();
    final FrontendFrame window = (FrontendFrame) getSession();
    // The record notice appears only when a record action exists, CPU data is not recorded yet and
    // the session is not read-only.
    if (cpuRecordButton != null && !window.getSession2().isCpuRecording() && !window.getSessionControl().isReadOnly())
    {
      setCurrentCard(recordNoticeKey);
    }
    else
    {
      setCurrentCard("enabled");
    }
  }


  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Only a switch to true leaves the notice card; every other change goes to the base handler.
    if(evt.getPropertyName().equals("record") && (((Boolean) evt.getNewValue()).booleanValue()))
    {
      setCurrentCard("enabled");
      onRecordingStarted();
    }
    else
    {
      super.propertyChange(evt);
    }
  }


  @Override
  protected boolean hasHideButton()
  {
    return true;
  }


  @Override
  protected void refreshIfNeeded()
  {
    reloadData(false, false);
  }


  protected void onRecordingStarted()
  {
  }


  @Override
  protected HiddenElementKey createHiddenNodesModel()
  {
    // The key includes aggregation level and thread status, so hidden nodes are kept apart for
    // each combination.
    return new ThreadTreePathKey(getAggregationLevel(), getThreadFilter().getThreadStatus());
  }


  public AbstractNodeSettings getTimeView()
  {
    // Built once on the first request when settings are available; otherwise null is returned.
    if(timeView == null && isSettingsAvailable())
    {
      timeView = createTimeView();
    }
    return timeView;
  }


  @Override
  public synchronized void onItemAdded(ItemEvent event)
  {
    // only events for the displayed metric trigger a refresh
    final Metric metric = scrollToSelection();
    if(metric != null && event.getName().equals(metric.getKey()))
    {
      final CallTreeController treeView = getContainer().getCurrentView();
      // Without a current controller nothing is refreshed, not even the other trees.
      if(treeView == null)
      {
        return;
      }
      refreshAllTrees();
      // A controller with a root stack reloads data if the node settings changed, and otherwise
      // only refreshes the tree.
      if(treeView.getRootStack() != null)
      {
        if(getTimeView().isChanged())
        {
          refreshIfNeeded();
        }
        else
        {
          refreshTree();
        }
      }
    }
  }


  @Override
  public GroupingType getAggregationLevel()
  {
    return getTreeSource().getGroupingType();
  }


  @Override
  protected String getHeaderText()
  {
    return "Inherent time";
  }


  @Override
  protected String getColumnTitle()
  {
    // Uses the same instrumentation flag as getCountUnitAbbrev: flagged gives "Invocations",
    // anything else gives "Events".
    if(isInvocationMode())
    {
      return "Invocations";
    }
    return "Events";
  }


  protected boolean isInvocationMode()
  {
    // A frame without a session yet (views are built before a snapshot is opened) counts events.
    Session session = ((FrontendFrame) getSession()).getSession2();
    return session != null && session.getInstrumentationType().isFlag();
  }


  protected abstract AbstractNodeSettings createTimeView();


  @Override
  public int getPriority()
  {
    // Priority is taken from the frame's profiled class count.
    return ((FrontendFrame) getSession()).getProfiledClassCount();
  }


  @Override
  protected void createActions()
  {
    super.createActions();
    timeTreeRenderer = new ShowCallGraphAction(this);
  }


  @Override
  protected void createCards()
  {
    // The filter is made before the base cards from the tree source, the filter setting and the
    // initial selection, both of which are null by default.
    threadFilter = new ThreadFilter(getTreeSource(), createFilterSetting(), getInitialSelection());
    super.createCards();
    AbstractRecordAction recordAction = getRecordAction();
    if(recordAction != null)
    {
      // Without a record action no notice panel exists, so onOpen always shows the enabled card.
      cpuRecordButton = new TextButtonPanel(this, recordAction, "Press", "to record CPU data");
    }

    bottomPanel = createBottomPanel();
  }


  protected ViewFilterPanel createBottomPanel()
  {
    return new GlobalFilterPanel((FrontendFrame) getSession(), getContentPanel(), true);
  }


  @Override
  protected ViewFilterPanel getViewFilters()
  {
    return bottomPanel;
  }


  @Override
  protected void addFormatOption(List list)
  {
    super.addFormatOption(list);
    list.add(THREAD_GROUP_OPTION);
    list.add(THREAD_OPTION);
    list.add(THREAD_STATUS_OPTION);
  }


  @Override
  public boolean validateSettings(Properties p, ReportFormat rf)
  {
    if(!super.validateSettings(p, rf))
    {
      return false;
    }

    // The current tree gets an empty model before the new settings are parsed.
    CallTree emptyModel = new CallTree(this);
    // After a reset of the trees (another view's refresh) no view is current: there is nothing stale to clear.
    if (getContainer().getCurrentView() != null)
    {
      getContainer().getCurrentView().getTree().setModel(emptyModel);
    }

    // A missing property reaches the filter as null; the first parse that fails ends validation
    // and leaves the later properties unparsed.
    String propertyValue = p.getProperty("threadstatus", null);
    if(!threadFilter.parseThreadStatus(propertyValue))
    {
      return false;
    }

    String threadName = p.getProperty("thread", null);
    String threadGroupName = p.getProperty("threadgroup", null);
    if(!threadFilter.parseThread(threadGroupName, threadName))
    {
      return false;
    }

    String aggregationLevel = p.getProperty("aggregation", null);
    return threadFilter.parseAggregation(aggregationLevel);
  }


  public ThreadFilter getThreadFilter()
  {
    return threadFilter;
  }


  protected QueryHolder createFilterSetting()
  {
    // Null by default; subclasses may supply a query holder for the thread filter.
    return null;
  }


  @Override
  protected void layoutPanel()
  {
    super.layoutPanel();

    // The notice card exists only when the record panel was built, and onOpen will show it.
    if(cpuRecordButton != null)
    {
      addCard(cpuRecordButton, recordNoticeKey);
    }

    final JPanel panel = getContentPanel();
    // Subclasses can leave out the thread filter or the global filter panel by overriding the show
    // methods.
    if (showNorthPanel())
    {
      panel.add(threadFilter, BorderLayout.NORTH);
    }

    if (showSouthPanel())
    {
      panel.add(bottomPanel, BorderLayout.SOUTH);
    }
  }


  protected boolean showNorthPanel()
  {
    return true;
  }


  protected boolean showSouthPanel()
  {
    return true;
  }


  @Override
  protected void configureMenu(MenuBuilder menuBuilder)
  {
    super.configureMenu(menuBuilder);
    menuBuilder.addAction(timeTreeRenderer, MenuBuilder.PRIORITY_FIRST);
    // The separator goes at one above PRIORITY_HIGH, the same slot the thread-tree popup and sort
    // menus use.
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH.intValue() + 1);
  }


  @Override
  protected void configureToolbar(ButtonBarBuilder bar)
  {
    super.configureToolbar(bar);
    bar.addAction(timeTreeRenderer, ButtonBarBuilder.PRIORITY_NORMAL);
  }


  @Override
  protected void onLayoutDone()
  {
    super.onLayoutDone();
    AbstractRecordAction recordAction = getRecordAction();
    if(recordAction != null)
    {
      // This registration lets propertyChange see the record action's "record" property.
      recordAction.addPropertyChangeListener(this);
    }
  }


  @Override
  protected void addHtmlItems(List items)
  {
    super.addHtmlItems(items);

    // The report items gain the thread selection, the thread status drawn with a status painter as
    // its icon, and the aggregation level.
    Object selection = getTreeSource().getThreadSelection().getValue();
    ThreadState threadStatus = getThreadFilter().getThreadStatus();
    GroupingType groupingType = getTreeSource().getGroupingType();

    ThreadStatusPainter painter = new ThreadStatusPainter(null, Color.BLACK);
    painter.setStatus(threadStatus);

    items.add(new SelectableItem("Thread selection", ThreadCellRenderer.getLabel(selection), ThreadCellRenderer.getIcon(selection)));
    items.add(new SelectableItem("Thread status", threadStatus.getLabel(), painter));
    items.add(new SelectableItem("Aggregation level", groupingType.getLabel()));
  }


  public InitialSelection getInitialSelection()
  {
    return null;
  }


  @Override
  public TreeViewPanel createTreeComponent(JTree tree)
  {
    return new ThreadTreeStateFactory(this, tree);
  }


  protected ThreadTreeTimeMemento createMemento()
  {
    return new ThreadTreeTimeMemento(this);
  }


  public ThreadTreeTimeMemento getMemento()
  {
    // Assumes the base class's data handler is the one built by createDataHandler, which returns
    // createMemento's ThreadTreeTimeMemento.
    return (ThreadTreeTimeMemento) super.getDataHandler();
  }


  @Override
  protected void initThreadSelection(ThreadSelection selection)
  {
    super.initThreadSelection(selection);
    // After the base update the memento takes the filter's status; it changes only when
    // runIfChanged finds a difference.
    getMemento().applyThreadStatus(threadFilter.getThreadStatus());
  }


  @Override
  public void requestData()
  {
    super.requestData();
    getMemento().applyThreadStatus(getThreadFilter().getThreadStatus());
  }


  @Override
  protected void applyThreadSelection(ThreadSelection selection)
  {
    super.applyThreadSelection(selection);
    threadFilter.applyThreadSelection(selection);
  }


  @Override
  public void setGroupingType(GroupingType groupingType)
  {
    // The grouping goes only to the filter; the base method is not called.
    threadFilter.applyGroupingType(groupingType);
  }


  @Override
  protected void applyState(ThreadTreeMemento threadTreeMemento)
  {
    super.applyState(threadTreeMemento);
    // copy() returns the memento's stored status, which the filter then shows.
    threadFilter.applyThreadStatus(((ThreadTreeTimeMemento) threadTreeMemento).copy());
  }


  @Override
  protected void saveState(ThreadTreeMemento memento)
  {
    super.saveState(memento);
    // Captures the thread selection and the status, which applyState later puts back into the
    // filter.
    memento.setThreadSelection(getThreadSelection());
    ((ThreadTreeTimeMemento) memento).setThreadStatusSelection(getThreadFilter().getThreadStatus());
  }


  public String getCountUnitAbbrev()
  {
    // Unit abbreviation written after counts in node labels: "inv." for flagged instrumentation,
    // otherwise "evt.".
    if (((FrontendFrame) getSession()).getSession2().getInstrumentationType().isFlag())
    {
      return "inv.";
    }
    else
    {
      return "evt.";
    }
  }


  @Override
  public Metric getSnapshotStore()
  {
    // The snapshot store is the displayed metric.
    return scrollToSelection();
  }


  @Override
  public ThreadTreeMemento getDataHandler()
  {
    return getMemento();
  }


  @Override
  protected ThreadTreeMemento createDataHandler()
  {
    // The data handler is the time memento, so base saves and restores carry the thread status
    // with them.
    return createMemento();
  }


  @Override
  public ViewSettingsDialogBase createDataModel()
  {
    return getTimeView();
  }
}
