/*
 * Tab that takes thread dumps from the profiling session, lists them and shows the threads and
 * stack traces of the selected one. Responses reach onResponse: a non-empty dumps response is
 * posted to the event thread as a ThreadDumpUpdateTask that fills threadDumpList, and a thread
 * update with changes triggers a new dump request. Selecting a dump calls showDump, which stores
 * selectedDump and rebuilds the thread list model, and a thread selection then reaches
 * refreshStack through DumpSelectionListener. That model and selectedDump are shared by the stack
 * pane, the clipboard copy through TextDumpWriter and the HTML export through HtmlDumpWriter.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.UrlImageIcon;
import com.welneria.framework.gui.listedit.actions.RemoveAction;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ThreadDumpsResponse;
import com.zendeno.core.comm.response.ThreadUpdateResponse;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.threads.selector.ThreadCellRenderer;
import com.zendeno.frontend.threads.selector.ThreadSelectorModel;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.threaddumps.actions.TakeThreadDumpAction;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ThreadDumpTab extends ExportView implements ResponseListener {

  /**
   * Returned as the panel title.
   */
  private static final String VIEW_ID = "zendeno.views.threads.dumps";

  /**
   * Card keys; the start card holds the take-dump prompt until ThreadDumpUpdateTask switches to
   * the "enabled" card.
   */
  private static final String THREAD_DUMP_START = "threadDumpStart";
  private static final String ALL_THREAD_DUMPS = "allThreadDumps";

  private TextButtonPanel dumpAction;
  private TakeThreadDumpAction dumpButton;
  ThreadDumpList threadDumpList;
  private JButton dumpToolButton;
  private ThreadList threadList;
  private JScrollPane threadListScroll;
  private StackTraceList stackList;
  private JScrollPane stackScroll;
  private JideSplitPane splitPane;
  private DefaultOverlayable stackOverlay;
  private JComboBox exportModeBox;

  /**
   * Set by requestDump from its repeated flag and read by ThreadDumpUpdateTask to decide whether
   * the top dump gets selected.
   */
  boolean dumpRequested;
  /**
   * Dump whose threads the thread list shows; written only by showDump and null while no dump is
   * selected.
   */
  ThreadStack selectedDump;

  /**
   * Casts the view's data source to ViewAvailability, which must hold for this tab, and clears one
   * of its flags before it goes to the superclass constructor.
   */
  private static IconResources createAvailability(ThreadsView threadsView) {
    ViewAvailability icons = (ViewAvailability) threadsView.getDataSource();
    icons.setPerfinoChecksDisabled(false);
    return icons;
  }

  public ThreadDumpTab(ThreadsView threadsView) {
    super(threadsView, createAvailability(threadsView));
    setPanelName("Thread Dumps");

    ProfilingSessionController controller = ((FrontendFrame) getSession())
        .getSessionControl();
    // Both response types come back to onResponse, which tells them apart by type.
    controller.addMessageHandler(ThreadDumpsResponse.class, this);
    controller.addMessageHandler(ThreadUpdateResponse.class, this);
  }

  public String getPanelTitle() {
    return VIEW_ID;
  }

  public TakeThreadDumpAction getDumpButton() {
    return dumpButton;
  }

  public void onResponse(ResponseEvent responseEvent) {
    ProfilingData data = responseEvent.getResponse();
    if (data instanceof ThreadDumpsResponse) {
      onDumpsReceived((ThreadDumpsResponse) data);
    } else if (data instanceof ThreadUpdateResponse) {
      onDumpFinished((ThreadUpdateResponse) data);
    }
  }

  private void onDumpsReceived(ThreadDumpsResponse message) {
    if (message.getDumps().size() > 0) {
      // UI changes are posted to the Swing event thread; an empty dumps response changes nothing.
      SwingUtilities.invokeLater(new ThreadDumpUpdateTask(this, message));
    }
  }

  private void onDumpFinished(ThreadUpdateResponse message) {
    if (message.hasUpdates()) {
      // Asks with repeated false, which also resets dumpRequested and adds no bookmark.
      requestDump(false);
    }
  }

  public void resetView() {
    threadDumpList.setItems(Collections.emptyList());
  }

  public void onSessionStarted() {
    // When the session's default-action flag is set, the manual button is disabled and a dump is
    // requested at once.
    boolean defaultAction = ((FrontendFrame) getSession()).getSessionControl()
        .getDefaultAction();
    dumpButton.setEnabled(!defaultAction);
    // The prompt card stays until the first dumps arrive.
    setCurrentCard(THREAD_DUMP_START);

    if (defaultAction)
      requestDump(false);
  }

  public void onSessionStopped() {
    dumpButton.setEnabled(false);
  }

  public void onSelected() {
    super.onSelected();
    addAction(getExportPanel());
  }

  protected void configurePanel(JPanel panel, ReportFormat reportFormat) {
    super.configurePanel(panel, reportFormat);
    // Drops whatever the superclass added, keeping only the export-mode box and the open-file
    // checkbox.
    panel.removeAll();
    JLabel comp = new JLabel("Export: ");
    panel.add(comp);
    // Pinning minimum and maximum to the preferred size keeps the combo box from stretching.
    exportModeBox.setMinimumSize(exportModeBox.getPreferredSize());
    exportModeBox.setMaximumSize(exportModeBox.getPreferredSize());
    panel.add(exportModeBox);
    panel.add(Box.createHorizontalStrut(5));
    panel.add(getOpenFileCheckBox());
    // Index 1 means all dumps and index 0 the selected ones; with no stored value only the
    // selected dumps are exported.
    boolean exportAll = readBoolean(reportFormat, ALL_THREAD_DUMPS,
        false);
    exportModeBox.setSelectedIndex(exportAll ? 1 : 0);
  }

  protected void storeOptions(ReportFormat reportFormat) {
    super.storeOptions(reportFormat);
    // Stored as the string "true" or "false" under the same key configurePanel reads.
    reportFormat.getTranslations().put(ALL_THREAD_DUMPS,
        Boolean.toString(isExportAll()));
  }

  private boolean isExportAll() {
    return exportModeBox.getSelectedIndex() == 1;
  }

  protected boolean writeContent(PrintWriter writer, File file) {
    boolean first = true;
    List dumps = isExportAll() ? threadDumpList.getItems() : threadDumpList
        .getSelectedThreads();
    for (Iterator iterator = dumps.iterator(); iterator.hasNext();) {
      ThreadStack dump = (ThreadStack) iterator.next();
      // A rule separates consecutive dumps and none precedes the first; three dumps give two
      // rules.
      if (!first) {
        writer.println("<hr size=\"1\"/>");
      }
      writeDumpHtml(writer, file, dump);
      first = false;
    }
    // Reports success in every case.
    return true;
  }

  private void writeDumpHtml(PrintWriter writer, File file, ThreadStack dump) {
    // The icon descriptions hold resource paths, and the casts require both icons to be
    // UrlImageIcon.
    String groupUrl = ((UrlImageIcon) ThreadCellRenderer.GROUP_ICON)
        .getDescription();
    String threadUrl = ((UrlImageIcon) ThreadCellRenderer.THREAD_ICON)
        .getDescription();
    ExportUtils.exportResource(groupUrl, file);
    ExportUtils.exportResource(threadUrl, file);
    writer.print("<p>Thread dump taken at ");
    writer.print("<b>");
    writer.print(formatDumpTime(dump));
    writer.print("</b>");
    writer.println(":</p>");
    // The outer list uses the group icon; HtmlDumpWriter opens a nested list per group that uses
    // the thread icon.
    writer.print("<ul style=\"list-style-image: url(");
    writer.print(new File(groupUrl).getName());
    writer.println(");\">");
    ((ThreadSelectorModel) threadList.getModel()).visit(new HtmlDumpWriter(this, writer, threadUrl,
        dump));
    writer.println("</ul>");
  }

  protected void onInit() {
    super.onInit();
    // createCards wraps this action in the start panel and a tool button, so it has to exist
    // before createCards runs.
    dumpButton = new TakeThreadDumpAction(this);
  }

  protected void createCards() {
    super.createCards();
    dumpAction = new TextButtonPanel(this, dumpButton, "Press",
        "to take a thread dump");
    threadDumpList = new ThreadDumpList(this);
    dumpToolButton = dumpButton.createButton(false);

    threadList = new ThreadList(this);
    threadListScroll = new JScrollPane(threadList);

    stackList = new StackTraceList((FrontendFrame) getSession());
    stackList.setModel(new DefaultListModel());
    stackScroll = new JScrollPane(stackList);
    stackOverlay = new DefaultOverlayable(stackScroll);
    JLabel startMessage = new JLabel("Please select a thread");
    startMessage.setEnabled(false);
    // This text shows while no thread is selected; refreshStack toggles the overlay.
    stackOverlay.addOverlayComponent(startMessage, 0);

    splitPane = new JideSplitPane(0);
    splitPane.addPane(threadListScroll);
    splitPane.addPane(stackOverlay);

    // Entry order matters, since isExportAll and configurePanel treat index 1 as all dumps.
    exportModeBox = new JComboBox(new String[] {"Selected thread dump",
        "All thread dumps"});
  }

  protected void layoutPanel() {
    super.layoutPanel();
    addCard(dumpAction, THREAD_DUMP_START);

    JPanel panel = getContentPanel();
    // The toolbar and dump list share the first column, and the split pane fills the growing
    // second column across both rows.
    panel.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));
    JPanel toolBar = new JPanel(new MigLayout("insets 5, fillx",
        "[]push[]0[]0[]0", "[]"));
    toolBar.add(new JLabel("Thread dumps:"), "gapright 5");
    toolBar.add(dumpToolButton);
    RemoveAction deleteSection = threadDumpList.getDeleteSection();
    toolBar.add(deleteSection.createButton(false));
    toolBar.add(threadDumpList.getClearButton().createButton(false));
    panel.add(toolBar);
    panel
        .add(
            splitPane,
            "spany 2, grow"
                + (SwingUtils.isWindows() ? ", gapbottom 1" : ""));
    panel.add(threadDumpList, "newline, grow");
  }

  protected void onLayoutDone() {
    super.onLayoutDone();
    // Each thread selection change from here on rebuilds the stack pane.
    threadList.addListSelectionListener(new DumpSelectionListener(this));
  }

  protected void configureMenu(MenuBuilder menuBuilder) {
    super.configureMenu(menuBuilder);
    menuBuilder.addAction(dumpButton, MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addAction(getExportPanel(), MenuBuilder.PRIORITY_LOW);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
  }

  protected void configureToolbar(ButtonBarBuilder toolbarBuilder) {
    super.configureToolbar(toolbarBuilder);
    toolbarBuilder.addAction(dumpButton, ButtonBarBuilder.PRIORITY_HIGH);
  }

  public void requestDump(boolean repeated) {
    ProfilingSessionController controller = ((FrontendFrame) getSession())
        .getSessionControl();
    controller.requestThreadDescriptions();
    controller.requestThreadDump(repeated);
    // Remembered so the next dumps response selects the top entry only after a repeated request.
    this.dumpRequested = repeated;

    // Only repeated requests add a thread-dump bookmark at the session view's current time.
    if (repeated) {
      SnapshotView sessionView = ((FrontendFrame) getSession()).getSessionView();
      sessionView.addRecord(new Bookmark(BookmarkType.THREAD_DUMP, sessionView
          .getCurrentTime()), this);
    }
  }

  public void showDump(ThreadStack dump) {
    this.selectedDump = dump;
    ExportViewAction exportPanel = getExportPanel();
    exportPanel.setEnabled(dump != null);
    addAction(exportPanel);
    // Kept so the same entry can be reselected in the rebuilt model.
    Object selection = threadList.getSelectedValue();
    ThreadSelectorModel model = new ThreadSelectorModel(false);
    ThreadInfo2 thread;
    if (dump != null) {
      FrontendFrame frame = (FrontendFrame) getSession();
      Map threads = frame.getSessionView()
          .getPropertyMap();
      List traces = dump.getFrames();
      // This local list shadows the threadList field within the if block; the field is used again
      // after it.
      List threadList = new ArrayList(traces.size());
      for (Iterator iterator = traces.iterator(); iterator.hasNext();) {
        ThreadDump trace = (ThreadDump) iterator.next();
        Long threadId = trace.getThreadId();
        // Threads are looked up by id in the session view's property map; ids missing there are
        // skipped and reported on stderr, so the list can hold fewer threads than the dump has
        // traces.
        thread = (ThreadInfo2) threads.get(threadId);
        if (thread != null) {
          threadList.add(thread);
        } else {
          System.err.println((new StringBuilder()).append("Thread ID ").append(
              threadId).append(" not found").toString());
        }
      }

      model.setThreads(threadList);
    }
    threadList.setCellRenderer(model.getRenderer());
    threadList.setModel(model);
    // Any resulting selection change reaches refreshStack through DumpSelectionListener.
    threadList.setSelectedValue(selection, true);
  }

  final void refreshStack() {
    Object value = threadList.getSelectedValue();
    boolean threadSelected = value instanceof ThreadInfo2;
    // The cast relies on the DefaultListModel set in createCards.
    DefaultListModel model = (DefaultListModel) stackList.getModel();
    model.clear();
    if (threadSelected) {
      ThreadInfo2 thread = (ThreadInfo2) value;
      long id = thread.getThreadId();
      // Thread entries exist only in a model built from a non-null dump, and showDump sets
      // selectedDump before that model.
      ThreadDump trace = selectedDump.findFrame(id);
      if (trace != null) {
        StackTraceFormatter.fillFromFrames(((FrontendFrame) getSession())
            .getSessionView(), model, trace.getFrames());
      } else {
        System.err.println((new StringBuilder()).append("Thread ID ").append(id)
            .append(" not found").toString());
      }
    }
    // The prompt overlay hides only for a thread; a group node or no selection shows it.
    stackOverlay.setOverlayVisible(!threadSelected);
  }

  public void copyDump(boolean selectedThreadOnly) {
    if (selectedDump == null) {
      return;
    }
    Object selectedObject = threadList.getSelectedValue();
    ThreadInfo2 selectedThread = null;
    if (selectedThreadOnly) {
      // When only the selected thread is wanted but a group or nothing is selected, nothing is
      // copied.
      if (!(selectedObject instanceof ThreadInfo2)) {
        return;
      } else {
        selectedThread = (ThreadInfo2) selectedObject;
      }
    }
    StringBuffer output = new StringBuffer();
    output.append("Thread dump at ");
    output.append(formatDumpTime(selectedDump));
    output.append("\n\n");
    ((ThreadSelectorModel) threadList.getModel()).visit(new TextDumpWriter(this,
        selectedThreadOnly, selectedThread, output));
    output.append("\n");
    StringSelection selection = new StringSelection(output.toString());
    // The selection object serves as both the contents and the clipboard owner.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection,
        selection);
  }

  private String formatDumpTime(ThreadStack dump) {
    long sessionStartTime = ((FrontendFrame) getSession()).getSessionControl()
        .getStartTime();
    // The dump's getThreadId value serves as its timestamp and is shown relative to the session
    // start.
    String formatted = DurationFormatter.formatDuration(dump.getThreadId()
        - sessionStartTime, true, TimePrecision.MICROSECONDS);
    return formatted;
  }

}
