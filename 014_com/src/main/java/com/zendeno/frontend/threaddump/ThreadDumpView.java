/*
 * Collects thread dumps, lists the threads of one chosen dump grouped by thread group, shows the
 * stack frames of a selected thread, and writes dumps out as HTML or as plain text for the
 * clipboard and the comparison dialog. Dumps reach the dump selector in two ways: live, as
 * ThreadTraceData events from the controller, or in bulk from a DataSet through showThreads.
 * selectDump stores the chosen dump in selectedDump and rebuilds the thread list model, and each
 * thread selection then refills the stack list through refreshStackTrace. selectedDump is the
 * state shared by the stack pane, copySelectedThreads, threadStackText and the comparison. With a
 * null take-dump action the view runs standalone, with no start card, no control panel and no menu
 * or toolbar entry for taking dumps.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.IconLoader2;
import com.welneria.framework.gui.ListRendererSupport;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.AgentRequest;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.HeapRecord;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ThreadDump;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.events.ProfilingEvent;
import com.zendeno.core.events.ProfilingListener;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.ThreadTraceData;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.stacktrace.StackTraceList;
import com.zendeno.frontend.selector.threads.ThreadChooserModel;
import com.zendeno.frontend.selector.threads.ThreadGroup;
import com.zendeno.frontend.selector.threads.ThreadListRenderer;
import com.zendeno.frontend.selector.threads.ThreadStateIcon;
import com.zendeno.frontend.threaddump.actions.TakeThreadDumpAction;
import com.zendeno.frontend.view.detail.action.ExportViewAction;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.widgets.ExportDialog;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.widgets.record.RecordButton;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Thread dump view where you can take and inspect thread dumps.
 */
public class ThreadDumpView extends ExportableView<SessionFrame> implements ProfilingListener, ProfilingDataListener {
  /**
   * Card key for the empty state, shown while no dump exists; it names the card in both setState
   * and addCard.
   */
  private static final String THREAD_DUMP_START_KEY = "threadDumpStart";

  /**
   * A null action marks the view as standalone, and isStandalone plus every layout, menu and
   * toolbar branch test that.
   */
  private TakeThreadDumpAction source;
  private ThreadDumpSelector threadDumpList;
  private ThreadList threadList;
  private JScrollPane threadScrollPane;
  private StackTraceList stackFrameList;
  private JScrollPane stackScrollPane;
  private JideSplitPane splitPane;
  private DefaultOverlayable overlayable;
  /**
   * Set by setThreadDumpActive and handed to the selector with each incoming batch of traces.
   */
  private boolean takingDump;
  /**
   * The dump whose threads are in threadList; it stays null until selectDump receives a dump, and
   * the stack, copy and compare code read it.
   */
  private ThreadDump selectedDump;

  /**
   * Created on the first comparison and reused for every later one.
   */
  private ThreadCompareDialog compareDialog;

  /**
   * Static because it runs inside the super(...) argument list, before the instance exists; it
   * takes the CPU view's availability column, casts it to ViewAvailability and keeps it attached.
   */
  private static ViewColumn<SessionFrame> availabilityFor(CpuViewBase cpuView) {
    ViewAvailability dialog = (ViewAvailability)cpuView.getAvailabilityProvider().create();
    dialog.setDetached(false);
    return dialog;
  }

  /**
   * The standalone path initializes with a title, while the other sets the thread-dump view type;
   * both then subscribe to ThreadTraceData and ProbeSettings so that profilingDataAvailable
   * receives them.
   */
  public ThreadDumpView(CpuViewBase cpuView, TakeThreadDumpAction source) {
    super(cpuView, availabilityFor(cpuView));
    this.source = source;
    if (source == null) {
      initialize("Thread Dump");
    }
    else {
      setViewType(ViewType.THREAD_DUMPS);
    }
    
    ProfilingController controller = getFrame().getController();
    controller.addCommandListener(ThreadTraceData.class, this);
    controller.addCommandListener(ProbeSettings.class, this);
  }

  public boolean isStandalone() {
    return source == null;
  }

  @Override
  public void profilingDataAvailable(ProfilingEvent event) {
    // Sends traces to the dump list and probe settings to the stop handler; any other data type is
    // ignored.
    ProfilingData profilingData = event.getData();
    if (profilingData instanceof ThreadTraceData) {
      showThreadDumps((ThreadTraceData)profilingData);
    }
    else if (profilingData instanceof ProbeSettings) {
      onDumpStopped((ProbeSettings)profilingData);
    }
  }

  private void showThreadDumps(final ThreadTraceData threadTraceData) {
    // Empty batches are dropped, so a reply without traces never flips the card to "enabled";
    // invokeLater queues the update so the card and selector are changed only on the Swing event
    // thread.
    if (threadTraceData.getTraces().size() > 0) {
      SwingUtilities.invokeLater(() -> {
        setState("enabled");
        threadDumpList.addDumps(threadTraceData.getTraces(), takingDump);
      });
    }
  }

  private void onDumpStopped(ProbeSettings settings) {
    // Only settings with isGcTracked true switch dumping off, through setThreadDumpActive(false).
    if (settings.isGcTracked()) {
      setThreadDumpActive(false);
    }
  }

  /**
   * A null list from the data set counts as empty, which shows the start card; either way the
   * selector's contents are replaced.
   */
  public void showThreads(DataSet dataSet) {
    List<ThreadDump> threadDumps = dataSet.getThreadDumps();
    if (threadDumps == null) {
      threadDumps = Collections.emptyList();
    }

    if (threadDumps.size() > 0) {
      setState("enabled");
    }
    else {
      setState(THREAD_DUMP_START_KEY);
    }
    threadDumpList.setDumps(threadDumps);
  }

  public void writeThreadDumps(DataSet dataSet) {
    // Stores every dump the selector holds, not only the selected ones.
    dataSet.setThreadDumps(threadDumpList.getAllDumps());
  }

  @Override
  public void dispose() {
    super.dispose();
    getFrame().getController().removeAllCommandListeners(this);
  }

  @Override
  public void clearData() {
    super.clearData();
    // Emptying the selector also removes the dumps that writeThreadDumps would save.
    threadDumpList.setDumps(Collections.<ThreadDump>emptyList());
  }

  @Override
  public void sessionStarted() {
    super.sessionStarted();
    // A live session calls setThreadDumpActive(false), which still requests thread descriptions
    // but sends no agent request; any other session only shows the start card.
    if (getFrame().getController().isLive()) {
      setThreadDumpActive(false);
    }
    else {
      setState(THREAD_DUMP_START_KEY);
    }
  }

  @Override
  public void updateActions() {
    super.updateActions();
    updateAction(getExportAction());
  }

  @Override
  protected ExportDialog<? extends ExportableView> createExportDialog(Window owner) {
    return new ThreadDumpExportDialog(owner, this);
  }

  /**
   * Returns the export-all flag from the stored export settings, and writeBody uses it to choose
   * between all dumps and the selected ones.
   */
  private boolean showExportDialog() {
    return ProfilerConfig.getInstance().getSettingsStore().getExportSettings().isExportAll();
  }

  @Override
  protected boolean writeBody(final PrintWriter writer, final File directory) {
    // noLine is true only before the first dump, so three dumps get two <hr> separators and none
    // come before the first or after the last; the method reports success even when there is
    // nothing to write.
    boolean noLine = true;
    List<ThreadDump> dumps = showExportDialog() ? threadDumpList.getAllDumps() : threadDumpList.getSelectedDumps();
    for (ThreadDump dump : dumps) {
      if (!noLine) {
        writer.println("<hr size=\"1\"/>");
      }
      writeDumpHtml(writer, directory, dump);
      noLine = false;
    }
    return true;
  }

  private void writeDumpHtml(final PrintWriter writer, final File directory, final ThreadDump dump) {
    // The group icon is copied into the export directory so the relative URL written below
    // resolves next to the HTML file.
    final String iconPath = ((IconLoader2)ThreadListRenderer.groupIcon).getPath();
    HtmlExport.copyResource(iconPath, directory);

    writer.print("<p>Thread dump taken at ");
    writer.print("<b>");
    writer.print(formatDumpTime(dump));
    writer.print("</b>");
    writer.println(":</p>");
    writer.print("<ul style=\"list-style: none;\">");
    final String indent = "&nbsp;&nbsp;";
    final String lineBreak = "<br/>\n" + indent + "at ";
    final ThreadStateIcon threadStateIcon = new ThreadStateIcon(Color.BLACK, null);
    // The thread tree comes from threadList's current model, not from dump, so each listed
    // thread's trace is looked up by id in dump and printed as "Stack trace not found" when dump
    // has no entry for it.
    final ThreadChooserModel chooserModel = (ThreadChooserModel)threadList.getModel();
    chooserModel.visitAll(new ThreadChooserModel.ElementVisitor() {
      // Once true, every finish call writes the closing tags of a group's nested list; visit calls
      // finish before opening each new group, so groups do not nest inside each other.
      boolean groupOpen;

      @Override
      public void visit(Object element) {
        if (element instanceof ThreadGroup) {
          finish();
          groupOpen = true;

          ThreadGroup group = (ThreadGroup)element;
          writer.print("<li style=\"background: url(");
          HtmlExport.printUrl(writer, iconPath);
          writer.println(") left top no-repeat; padding-left: 24px\">Thread group <b>");
          writer.print(group.getName());
          writer.println("</b>:");
          writer.print("<ul>");
        }
        else if (element instanceof ThreadInfo2) {
          ThreadInfo2 thread = (ThreadInfo2)element;
          writer.print("<li style=\"list-style-image: url(");
          // Each thread gets its own state icon image written into the export directory; this
          // local iconPath hides the group icon path of the enclosing method.
          threadStateIcon.applyState(chooserModel.getThreadState(thread));
          String iconPath = threadStateIcon.writeImage(directory);
          HtmlExport.printUrl(writer, iconPath);
          writer.println(");\">Thread <b>");
          writer.print(thread.getThreadName());
          writer.println("</b>:");

          HeapRecord threadRecord = dump.getEntry(thread.getThreadId());
          if (threadRecord == null) {
            writer.print("<br/>");
            writer.println("Stack trace not found");
          }
          else {
            // The first frame gets the same break-and-"at" prefix that formatTrace receives as its
            // separator, so every frame line starts the same way.
            writer.print(lineBreak);
            writer.print(StackTraceFormatter.formatTrace(getFrame().getMainPanel(), threadRecord.getEntries(), lineBreak, false));
          }
          writer.print("<br/><br/>");
        }
      }

      @Override
      public void finish() {
        if (groupOpen) {
          writer.println("</ul></li>");
        }
      }
    });
    writer.println("</ul>");
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // Later parts of the view rely on these components: the layout code adds them to panels,
    // selectDump replaces threadList's model, and refreshStackTrace refills stackFrameList.
    threadDumpList = new ThreadDumpSelector(this);

    threadList = new ThreadList(this);
    threadScrollPane = new JScrollPane(threadList);

    stackFrameList = new StackTraceList(getFrame());
    stackFrameList.setModel(new DefaultListModel<>());
    stackScrollPane = new JScrollPane(stackFrameList);
    overlayable = new DefaultOverlayable(stackScrollPane);
    // A disabled hint label lies over the stack pane; refreshStackTrace hides it only while a
    // thread row is selected.
    JLabel label = new JLabel("Please select a thread");
    label.setEnabled(false);
    overlayable.addOverlayComponent(label, 0);

    splitPane = new JideSplitPane(0);
    splitPane.addPane(threadScrollPane);
    splitPane.addPane(overlayable);
  }

  @Override
  protected void initCliOptions() {
    super.initCliOptions();

    // Only a view with a take-dump action gets the start card with a record button for that
    // action.
    if (!isStandalone()) {
      addCard(new RecordButton(this, source, "Press", "to take a thread dump"), THREAD_DUMP_START_KEY);
    }

    JPanel bodyPanel = getBodyPanel();
    if (isStandalone()) {
      bodyPanel.setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
      bodyPanel.add(splitPane, "grow");
    }
    else {
      // Two columns and two rows: the control panel sits top left, the split pane spans both rows
      // on the right, and the dump selector fills the lower left cell; under the Windows look and
      // feel the split pane gets a 1-pixel bottom gap.
      bodyPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));
      JPanel controlPanel = new JPanel(new MigLayout("insets 5, fillx", "[]push[]0[]0[]0", "[]"));
      controlPanel.add(new JLabel("Thread dumps:"), "gapright 5");
      controlPanel.add(source.createButton(false));
      controlPanel.add(threadDumpList.getRemoveAction().createButton(false));
      controlPanel.add(threadDumpList.getPreviousAction().createButton(false));
      controlPanel.add(threadDumpList.getNextAction().createButton(false));
      bodyPanel.add(controlPanel);
      bodyPanel.add(splitPane, "spany 2, grow" + (SwingLafUtils.isWindowsLaf() ? ", gapbottom 1" : ""));
      bodyPanel.add(threadDumpList, "newline, grow");
    }
    finishLayout();
  }

  @Override
  protected void onInitialized() {
    super.onInitialized();
    // Registered once initialization is done, so every change of thread selection refills the
    // stack pane.
    threadList.addListSelectionListener(event -> refreshStackTrace());
  }

  @Override
  protected void addMenus(MenuBuilder menuBuilder) {
    super.addMenus(menuBuilder);
    // The take-dump action goes in the high-priority section only when one exists, while export is
    // always added.
    if (!isStandalone()) {
      menuBuilder.add(source, MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
    menuBuilder.add(getExportAction(), MenuBuilder.PRIORITY_LOW + 30);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW + 30);
  }

  @Override
  protected void configureToolbar(ToolBarBuilder buttonList) {
    super.configureToolbar(buttonList);

    if (!isStandalone()) {
      buttonList.addButton(source, ToolBarBuilder.PRIORITY_NORMAL + 10);
    }
  }

  public void setThreadDumpActive(boolean active) {
    // Thread descriptions are requested whether active is true or false; only true also sends a
    // THREAD_DUMP agent request stamped with the session's current time, with this view as the
    // receiver.
    ProfilingController controller = getFrame().getController();
    controller.requestThreadDescriptions();
    controller.requestThreadDump(active);
    takingDump = active;
    if (active) {
      SessionView sessionView = getFrame().getMainPanel();
      sessionView.sendRequest(new AgentRequest(CommandType.THREAD_DUMP, sessionView.getCurrentTime()), this);
    }
  }
  
  public void selectDump(ThreadDump dump) {
    selectedDump = dump;
    ExportViewAction exportViewAction = getExportAction();
    // Export is enabled only while a dump is selected.
    exportViewAction.setEnabled(dump != null);
    updateAction(exportViewAction);
    
    // setModel clears the list selection, so the value selected before is captured first and
    // selected again in the new model when an equal element exists.
    Object selectedValue = threadList.getSelectedValue();
    ThreadChooserModel threadListModel = buildTreeModel(dump);
    ListRendererSupport.setRenderer(threadList, threadListModel.getRenderer());
    threadList.setModel(threadListModel);
    threadList.setSelectedValue(selectedValue, true);
  }
  
  private ThreadChooserModel buildTreeModel(ThreadDump dump) {
    // A null dump yields an empty model, and that clears the thread list.
    ThreadChooserModel threadListModel = new ThreadChooserModel(false);
    if (dump != null) {
      ClassLookup classLookup = getFrame().getMainPanel().getSettingsCache();
      List<HeapRecord> records = dump.getRecords();
      List<ThreadInfo2> threads = new ArrayList<ThreadInfo2>(records.size());
      for (HeapRecord record : records) {
        final long threadId = record.getId();
        // Record ids are resolved to ThreadInfo2 through the session's lookup; unknown ids are
        // logged to stderr and left out of the model.
        ThreadInfo2 threadInfo = (ThreadInfo2)classLookup.lookup(threadId);
        if (threadInfo != null) {
          threads.add(threadInfo);
          threadListModel.setThreadState(threadInfo, record.getType());
          ArrayList<ObjectLocation> stackFrames = record.getEntries();
          // Only the first frame of a record is examined, and empty or null frame lists are
          // skipped.
          if (stackFrames != null && stackFrames.size() > 0) {
            MethodInfo2 methodInfo = getFrame().getMainPanel().getMethodById(stackFrames.get(0).getMethodId());
            // marks the thread that was creating an OutOfMemoryError
            if (methodInfo.getClassInfo().getName().equals(OutOfMemoryError.class.getName()) &&
                methodInfo.getMethodName().equals("<init>")) {
              threadListModel.setCurrentThread(threadInfo);
            }
          }
        }
        else {
          System.err.println("Thread ID " + threadId + " not found");
        }
      }
      threadListModel.updateThreads(threads);
    }
    return threadListModel;
  }

  private void refreshStackTrace() {
    Object threadObject = threadList.getSelectedValue();
    // True only when a thread row is selected, and the overlay is then hidden; a group row or an
    // empty selection leaves the stack list cleared and the hint visible.
    boolean overlayVisible = threadObject instanceof ThreadInfo2;

    DefaultListModel stackListModel = (DefaultListModel)stackFrameList.getModel();
    stackListModel.clear();
    if (overlayVisible) {
      ThreadInfo2 thread = (ThreadInfo2)threadObject;
      final long threadId = thread.getThreadId();
      HeapRecord threadRecord = selectedDump.getEntry(threadId);
      if (threadRecord != null) {
        StackTraceFormatter.fillModel(getFrame().getMainPanel(), stackListModel, threadRecord.getEntries());
      }
      else {
        System.err.println("Thread ID " + threadId + " not found");
      }
    }
    overlayable.setOverlayVisible(!overlayVisible);
  }
  
  public void copyAllDumps() {
    StringBuilder stringBuilder = new StringBuilder();
    boolean firstDump = true;
    // Copies the dumps selected in the selector, not all of them, each with its time header and
    // separated by a blank line.
    for (ThreadDump dump : threadDumpList.getSelectedDumps()) {
      if (firstDump) {
        firstDump = false;
      }
      else {
        stringBuilder.append("\n\n");
      }
      appendDump(dump, null, stringBuilder);
    }
    copyToClipboard(stringBuilder);
  }
  
  public void copySelectedThreads() {
    // With no dump selected the clipboard is left as it was.
    if (selectedDump == null) {
      return;
    }
    List<ThreadInfo2> selectedThreads = new ArrayList<ThreadInfo2>();
    for (Object selectedValue : threadList.getSelectedValuesList()) {
      // Group rows in the selection are dropped, and appendDumpBody prints a group header only
      // when the group holds a selected thread.
      if (selectedValue instanceof ThreadInfo2) {
        selectedThreads.add((ThreadInfo2)selectedValue);
      }
    }
    StringBuilder stringBuilder = new StringBuilder();
    appendDump(selectedDump, selectedThreads, stringBuilder);
    copyToClipboard(stringBuilder);
  }

  /**
   * Body only, without the time header, and with every thread of the dump.
   */
  public String dumpAsText(ThreadDump dump) {
    StringBuilder stringBuilder = new StringBuilder();
    appendDumpBody(dump, null, stringBuilder);
    return stringBuilder.toString();
  }

  /**
   * Looks the thread up in selectedDump, the dump currently shown in the thread list.
   */
  public String threadStackText(ThreadInfo2 thread) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Stack trace:");
    appendStackTrace(selectedDump, thread, stringBuilder);
    return stringBuilder.toString();
  }

  private void appendDump(ThreadDump dump, List<ThreadInfo2> threads, StringBuilder stringBuilder) {
    appendDumpHeader(dump, stringBuilder);
    appendDumpBody(dump, threads, stringBuilder);
  }

  private void appendDumpHeader(ThreadDump dump, StringBuilder stringBuilder) {
    stringBuilder.append("Thread dump at ");
    stringBuilder.append(formatDumpTime(dump));
    stringBuilder.append("\n\n");
  }

  private void appendDumpBody(final ThreadDump dump, final List<ThreadInfo2> threads, final StringBuilder stringBuilder) {
    // Unlike the HTML export, this builds a fresh model from dump itself. A null threads list
    // prints everything; with threads = [t1], where t1 sits in group A, the text has A's header
    // and t1's trace, and a group B without selected threads is skipped completely.
    buildTreeModel(dump).visitAll(new ThreadChooserModel.ElementVisitor() {
      @Override
      public void visit(Object element) {
        if (element instanceof ThreadGroup) {
          ThreadGroup threadGroup = (ThreadGroup)element;
          if (threads == null || groupContainsSelected(threadGroup, threads)) {
            stringBuilder.append("* Thread group \"");
            stringBuilder.append(threadGroup.getName());
            stringBuilder.append("\":");
          }
        }
        else if (element instanceof ThreadInfo2) {
          ThreadInfo2 thread = (ThreadInfo2)element;
          if (threads == null || threads.contains(thread)) {
            stringBuilder.append("\n\n  Thread \"");
            stringBuilder.append(thread.getThreadName());
            stringBuilder.append("\":");
            appendStackTrace(dump, thread, stringBuilder);
          }
        }
      }

      @Override
      public void finish() { }
    });
    stringBuilder.append("\n");
  }

  private void appendStackTrace(ThreadDump dump, ThreadInfo2 thread, StringBuilder stringBuilder) {
    // Four-space indent; a thread missing from the dump gets one "Stack trace not found" line in
    // place of frames.
    final String indent = "    ";
    HeapRecord threadRecord = dump.getEntry(thread.getThreadId());
    if (threadRecord == null) {
      stringBuilder.append("\n");
      stringBuilder.append(indent);
      stringBuilder.append("Stack trace not found");
    }
    else {
      String beforeAt = "\n" + indent + "at ";
      stringBuilder.append(beforeAt);
      stringBuilder.append(StackTraceFormatter.formatTrace(getFrame().getMainPanel(), threadRecord.getEntries(), beforeAt, false));
    }
  }

  /**
   * Linear scan that stops at the first selected thread found in the group.
   */
  private boolean groupContainsSelected(ThreadGroup threadGroup, List<ThreadInfo2> threads) {
    for (ThreadInfo2 thread : threads) {
      if (threadGroup.getThreads().contains(thread)) {
        return true;
      }
    }
    return false;
  }

  private void copyToClipboard(StringBuilder stringBuilder) {
    StringSelection stringSelection = new StringSelection(stringBuilder.toString());
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Clipboard clipboard = toolkit.getSystemClipboard();
    // The StringSelection is also registered as clipboard owner.
    clipboard.setContents(stringSelection, stringSelection);
  }

  public String formatDumpTime(ThreadDump dump) {
    // Dump times are shown relative to the controller's total count, in microseconds: a dump time
    // of 5,000,000 with a count of 1,000,000 gives 4,000,000 µs, which is formatted as four
    // seconds.
    long microSeconds = dump.getTime() - getFrame().getController().getTotalCount();
    return DurationFormatter.formatDuration(microSeconds, true, DurationFormatter.DurationUnit.MICROSECONDS);
  }

  public void openComparison(String name1, String stack1, String name2, String stack2) {
    if (compareDialog == null) {
      compareDialog = new ThreadCompareDialog(getFrame());
    }
    compareDialog.showComparison(name1, stack1, name2, stack2);
  }

  public void compareSelectedThreads() {
    List snapshotList = threadList.getSelectedValuesList();
    // Requires exactly two selected rows, both threads; getSelectedValuesList returns them in list
    // order, so the upper thread becomes the first side of the comparison.
    if (snapshotList.size() != 2 ||
        !(snapshotList.get(0) instanceof ThreadInfo2) ||
        !(snapshotList.get(1) instanceof ThreadInfo2)) {
      MessageDialogs.show(this, "Please select two threads for comparison.", null, 2);
      return;
    }
    
    ThreadInfo2 thread1 = (ThreadInfo2)snapshotList.get(0);
    ThreadInfo2 thread2 = (ThreadInfo2)snapshotList.get(1);
    openComparison(threadLabel(thread1), threadStackText(thread1),
        threadLabel(thread2), threadStackText(thread2));
  }

  private String threadLabel(ThreadInfo2 thread) {
    // Produces "name [group]", for example "main [system]".
    return thread.getThreadName() + " [" + thread.getGroupName() + "]";
  }

  @Override
  public JComponent getComponent() {
    return threadDumpList.getFocusComponent();
  }

  /**
   * Reads only the first dump in the selector and returns a view of that thread's frames from
   * startIndex to the end, backed by the record's list; with 5 frames and startIndex 2 it yields
   * frames 2 to 4, and with no dumps it yields null.
   */
  public List<ObjectLocation> getStackFrames(long threadId, int startIndex) {
    List<ThreadDump> threadDumps = threadDumpList.getAllDumps();
    if (threadDumps.size() > 0) {
      ThreadDump dump = threadDumps.get(0);
      ArrayList<ObjectLocation> filterItems = dump.getEntry(threadId).getEntries();
      return filterItems.subList(startIndex, filterItems.size());
    }
    return null;
  }

  @Override
  public boolean isNotRecorded(SnapshotData.RecordedState recording) {
    // True when the snapshot holds no thread dump data.
    return !recording.isThreadDumpData();
  }
}
