/*
 * Shows the thread dumps of a profiling session: a list of dumps, the threads of the chosen dump
 * and the stack of the chosen thread, and exports them as HTML or copies them as text. With no
 * TakeThreadDumpAction it is a live view holding only the split pane; with one it adds a record
 * card, an action row and the dump list. Dumps arrive as RecordingHandle responses and are added
 * on the event thread, setDump stores the dump that the thread list, stack view and copy methods
 * read, and the HTML export and text copies walk a ThreadListModel of groups and threads, looking
 * up each thread's frames in the dump.
 */
package com.zendeno.frontend.threaddump;

import static com.zendeno.frontend.FrontendMessages.getMessage;

import com.welneria.framework.gui.ThemedIcon;
import com.welneria.framework.gui.ThemedScrollPane;
import com.welneria.framework.gui.TypedList;
import com.welneria.framework.gui.menu.ActionBarBuilder;
import com.welneria.framework.gui.menu.MenuLayoutBuilder;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.app.Application;
import com.zendeno.core.comm.config.DataRequest;
import com.zendeno.core.comm.config.RecordingHandle;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.listener.ContentElement;
import com.zendeno.core.comm.listener.ProfilingDataEvent;
import com.zendeno.core.data.ProgressMonitor;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.ThreadDump;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ThreadDump2;
import com.zendeno.core.util.collections.primitive.LongKeyMap;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.display.base.ViewDialog;
import com.zendeno.frontend.display.base.actions.ViewAction;
import com.zendeno.frontend.display.base.buttons.ThreadDumpButton;
import com.zendeno.frontend.threadselector.ThreadGroup;
import com.zendeno.frontend.display.base.threadselector.ThreadIcons;
import com.zendeno.frontend.threadselector.ThreadInfoIcon;
import com.zendeno.frontend.threadselector.ThreadListModel;
import com.zendeno.frontend.views.AnalysisPage;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;
import com.zendeno.frontend.views.toolbar.CallTreeList;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ThreadsPanel extends ExportView<MainWindow> implements ContentElement, AnalysisPage {
    /**
     * Card that invites the user to record a dump; the other card used here is "enabled", shown
     * once dumps exist.
     */
    private static final String THREAD_DUMP_START = "threadDumpStart";

    private TakeThreadDumpAction history;
    private ThreadDumpListPanel dumpList;
    private ThreadList threadList;
    private ThemedScrollPane threadListScroll;
    private CallTreeList historyList;
    private ThemedScrollPane historyScroll;
    private JideSplitPane splitPane;
    private DefaultOverlayable overlayPane;
    private boolean recording;
    /**
     * Dump last passed to setDump; onSelectionChanged, showExportDialog and threadToString read
     * stacks from it.
     */
    private ThreadDump lastDump;
    /**
     * Created on the first showDiff and reused afterwards.
     */
    private ThreadDumpDiffDialog diffDialog;

    /**
     * Runs before the superclass constructor receives the descriptor, so it uses only the context
     * argument; it hides thread groups on the display and returns that display.
     */
    private static ViewDescriptor<MainWindow> createViewDescriptor(ViewContext viewContext) {
        ThreadsView display = (ThreadsView)viewContext.getDisplayHolder().getDisplay();
        display.setGroupsVisible(false);
        return display;
    }

    /**
     * A null history marks the live view and gets a fixed title; a non-null one sets the
     * THREAD_DUMPS view type and later adds the record card, menu entry and action bar button.
     */
    public ThreadsPanel(ViewContext viewContext, TakeThreadDumpAction history) {
        super(viewContext, createViewDescriptor(viewContext));

        this.history = history;

        if (history == null) {
            setTitle(getMessage("thread.dump.view.title"));
        }
        else {
            setViewType(ViewType.THREAD_DUMPS);
        }

        // This registration routes RecordingHandle responses, and with them recorded dumps, into
        // profilingDataAvailable.
        ProfilingSession session = getFrame().getProfilingSession();
        session.registerListener(RecordingHandle.class, this);
    }

    public ViewContext getView() {
        return (ViewContext)super.getParentView();
    }

    public boolean isLive() {
        return history == null;
    }

    @Override
    public void profilingDataAvailable(ProfilingDataEvent e) {
        ProfilingData response = e.getResponse();
        if (response instanceof RecordingHandle) {
            RecordingHandle rh = (RecordingHandle)response;
            updateDumps(rh);
        }
    }

    /**
     * Handles without dumps are skipped, so the card stays as it is; otherwise the card switch and
     * append run later on the Swing event thread, reading the recording flag as it stands when the
     * task runs.
     */
    private void updateDumps(final RecordingHandle rh) {
        if (rh.getDumps().size() > 0) {
            SwingUtilities.invokeLater(() -> {
                setMode("enabled");
                dumpList.addDumps(rh.getDumps(), recording);
            });
        }
    }

    public void stopRecording() {
        setRecording(false);
    }

    /**
     * A null dump list is treated as empty, which shows the record card; any dump switches to the
     * "enabled" card before the list is replaced.
     */
    public void showDumps(ProgressMonitor pm) {
        List<ThreadDump> dumps = pm.getDumps();
        if (dumps == null) dumps = Collections.emptyList();
        if (dumps.size() > 0) {
            setMode("enabled");
        } else {
            setMode(THREAD_DUMP_START);
        }
        dumpList.setDumps(dumps);
    }

    /**
     * Hands the dumps the list holds back to the monitor, the reverse of showDumps.
     */
    public void fillDumps(ProgressMonitor pm) {
        pm.setDumps(dumpList.getDumps());
    }

    @Override
    public void onAttach() {
        super.onAttach();

        ProfilingSession session = getFrame().getProfilingSession();
        // Adds this panel as a general session listener, while the constructor registered it for
        // RecordingHandle only.
        session.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Detaching drops every dump from the list.
        dumpList.setDumps(Collections.emptyList());
    }

    @Override
    public void onRecordingStopped() {
        super.onRecordingStopped();

        ProfilingSession session = getFrame().getProfilingSession();
        // While a snapshot is opening, recording is turned off through setRecording(false);
        // otherwise the record card is shown again.
        if (session.isSnapshotOpening()) {
            stopRecording();
        }
        else {
            setMode(THREAD_DUMP_START);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Re-applies the export action on each refresh, as setDump does after changing its enabled
        // state.
        applyAction(getExportAction());
    }

    @Override
    protected ViewDialog<? extends ExportView> createDialog(Window parent) {
        return new ThreadDumpExportPanel(parent, this);
    }

    private boolean isShowingAll() {
        return Application.getInstance().getSettings().getExportSettings().isExportAll();
    }

    @Override
    protected boolean writeContent(PrintWriter writer, File baseUrl) {
        // Writes every dump when the export settings ask for all, otherwise only the selected
        // ones, with a thin rule between dumps and none before the first; it always reports
        // success.
        boolean first = true;
        for (ThreadDump threadDump : (isShowingAll() ? dumpList.getDumps() : dumpList.getSelectedDumps())) {
            if (!first) {
                writer.println("<hr size=\"1\"/>");
            }
            writeDump(writer, baseUrl, threadDump);
            first = false;
        }
        return true;
    }

    private void writeDump(PrintWriter writer, File baseUrl, ThreadDump threadDump) {
        // The group icon is copied to baseUrl so the group items can reference it by URL.
        final String iconPath = ((ThemedIcon)ThreadIcons.GROUP_ICON).getPath();
        HtmlExport.copyImage(iconPath, baseUrl);

        writer.print("<p>Thread dump taken at ");
        writer.print("<b>");
        writer.print(formatTime(threadDump));
        writer.print("</b>");
        writer.println(":</p>");
        writer.print("<ul style=\"list-style: none;\">");
        final String prefix = "&nbsp;&nbsp;";
        final String separator = "<br/>\n&nbsp;&nbsp;at ";
        final ThreadInfoIcon threadInfoIcon = new ThreadInfoIcon(Color.BLACK, null);
        // Groups and threads come from the model the thread list shows, not from threadDump, so a
        // listed thread missing from this dump is written with "Stack trace not found".
        ThreadListModel threadListModel = (ThreadListModel)threadList.getModel();
        threadListModel.visitAll(new ThreadListModel.ItemVisitor() {
            // Set once the first group is written; end() then closes the previous group's nested
            // list before each new group opens.
            boolean groupOpen;

            @Override
            public void visit(Object item) {
                if (item instanceof ThreadGroup) {
                    end();
                    groupOpen = true;
                    ThreadGroup group = (ThreadGroup)item;
                    writer.print("<li style=\"background: url(");
                    HtmlExport.writeUrl(writer, iconPath);
                    writer.println(") left top no-repeat; padding-left: 24px\">Thread group <b>");
                    writer.print(group.getName());
                    writer.println("</b>:");
                    writer.print("<ul>");
                } else if (item instanceof ThreadInfo2) {
                    ThreadInfo2 threadInfo2 = (ThreadInfo2)item;
                    writer.print("<li style=\"list-style-image: url(");
                    // Each thread gets its own state icon, saved under baseUrl and used as the
                    // list bullet.
                    threadInfoIcon.setThreadInfo(threadListModel.getThreadInfo(threadInfo2));
                    String imageUrl = threadInfoIcon.saveIcon(baseUrl);
                    HtmlExport.writeUrl(writer, imageUrl);
                    writer.println(");\">Thread <b>");
                    writer.print(threadInfo2.getThreadName());
                    writer.println("</b>:");
                    ThreadDump2 snapshot = threadDump.findThread(threadInfo2.getThreadId());
                    if (snapshot == null) {
                        writer.print("<br/>");
                        writer.println("Stack trace not found");
                    }
                    else {
                        // The separator opens the frame text and is also passed to formatFrames as
                        // its separator, so frames follow on indented "at" lines.
                        writer.print(separator);
                        writer.print(CallTreeModelBuilder.formatFrames(getFrame().getFrameContext(), snapshot.getFrames(), separator, false));
                    }
                    writer.print("<br/><br/>");
                }
            }

            @Override
            public void end() {
                if (groupOpen) {
                    writer.println("</ul></li>");
                }
            }
        });
        writer.println("</ul>");
    }

    @Override
    protected void initComponents() {
        super.initComponents();
    
        // The dump list gets this panel as owner, as do the thread list's copy and difference
        // actions.
        dumpList = new ThreadDumpListPanel(this);

        threadList = new ThreadList(this);
        threadListScroll = new ThemedScrollPane(threadList);

        historyList = new CallTreeList(getFrame());
        historyList.setModel(new DefaultListModel<>());
        historyScroll = new ThemedScrollPane(historyList);

        // The label covers the stack list while no thread row is selected; onSelectionChanged
        // toggles it.
        overlayPane = new DefaultOverlayable(historyScroll);
        JLabel selectThreadLabel = new JLabel(getMessage("select.a.thread.label"));
        selectThreadLabel.setEnabled(false);
        overlayPane.addOverlayComponent(selectThreadLabel, SwingConstants.CENTER);

        // Thread list first, stack list second, in one split pane used by both layouts.
        splitPane = new JideSplitPane(0);
        splitPane.addPane(threadListScroll);
        splitPane.addPane(overlayPane);
    }

    @Override
    protected void initialize() {
        super.initialize();

        if (!isLive()) {
            String formatWithOptions = getMessage("press.record.thread.dump.suffix");
            addCard(new ThreadDumpButton(this, history, getMessage("press.button.prefix"), formatWithOptions), THREAD_DUMP_START);
        }

        JPanel contentPanel = getContentPanel();
        // The live view lets the split pane fill the panel. Otherwise the dumps label and action
        // buttons sit above the dump list in the first column, and the split pane spans both rows
        // of the growing second column.
        if (isLive()) {
            contentPanel.setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
            contentPanel.add(splitPane, "grow");
        }
        else {
            contentPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));
            JPanel actionPanel = new JPanel(new MigLayout("insets 5, fillx", "[]push[]0[]0[]0", "[]"));
            actionPanel.add(new JLabel(getMessage("thread.dumps.label")), "gapright 5");
            actionPanel.add(history.createButton(false));
            actionPanel.add(dumpList.getRemoveAction().createButton(false));
            actionPanel.add(dumpList.getEditAction().createButton(false));
            actionPanel.add(dumpList.getAddAction().createButton(false));
            contentPanel.add(actionPanel);
            contentPanel.add(splitPane, "spany 2, grow");
            contentPanel.add(dumpList, "newline, grow");
        }

        applyDefaultBorder();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Each selection change in the thread list refills the stack list and updates the overlay.
        threadList.addListSelectionListener(e -> onSelectionChanged());
    }

    @Override
    protected void populateMenu(MenuLayoutBuilder builder) {
        super.populateMenu(builder);

        // The record action appears in the menu and action bar only in the recording variant;
        // export is offered in both.
        if (!isLive()) {
            builder.add(history, MenuLayoutBuilder.PRIORITY_HIGH);
            builder.addSection(MenuLayoutBuilder.PRIORITY_HIGH);
        }

        builder.add(getExportAction(), MenuLayoutBuilder.PRIORITY_LOW);
        builder.addSection(MenuLayoutBuilder.PRIORITY_LOW);
    }

    @Override
    protected void populateActionBar(ActionBarBuilder builder) {
        super.populateActionBar(builder);

        if (!isLive()) {
            builder.add(history, ActionBarBuilder.ACTION_BAR);
        }
    }

    public void setRecording(boolean record) {
        ProfilingSession session = getFrame().getProfilingSession();
        // Thread descriptions are requested before recording is toggled, and starting a recording
        // also adds a THREAD_DUMP bookmark tied to this panel.
        session.requestThreadDescriptions();
        session.setThreadDumpRecording(record);
        recording = record;
        if (record) {
            FrameContext frameContext = getFrame().getFrameContext();
            frameContext.addBookmark(new Bookmark(BookmarkType.THREAD_DUMP, frameContext.getSession()), this);
        }
    }

    public void setDump(ThreadDump dump) {
        lastDump = dump;

        ViewAction exportAction = getExportAction();
        // Export is enabled only while a dump is shown; a null dump yields an empty thread model.
        exportAction.setEnabled(dump != null);
        applyAction(exportAction);

        // The selected row is remembered by value and selected again in the new model with
        // scrolling, so switching dumps keeps the same thread selected when the new model holds an
        // equal item.
        Object selectedThread = threadList.getSelectedValue();
        ThreadListModel model = buildModel(dump);
        TypedList.setListRenderer(threadList, model.getRenderer());
        threadList.setModel(model);
        threadList.setSelectedValue(selectedThread, true);
    }

    /**
     * Each ThreadDump2 is resolved to a ThreadInfo2 through the frame context's thread map and
     * stored with its status; unresolved entries are printed to stderr and left out. A null dump
     * gives an empty model on which setThreads is never called.
     */
    private ThreadListModel buildModel(ThreadDump dump) {
        ThreadListModel threadListModel = new ThreadListModel(false, getView().getSettings());
        if (dump != null) {
            LongKeyMap<ThreadInfo2> threadInfoMap = getFrame().getFrameContext().getThreadInfoMap();
            List<ThreadDump2> snapshots = dump.getThreads();
            List<ThreadInfo2> threadInfos = new ArrayList<ThreadInfo2>(snapshots.size());
            for (ThreadDump2 ss : snapshots) {
                ThreadInfo2 threadInfo2 = ss.getThread(threadInfoMap);
                if (threadInfo2 != null) {
                    threadInfos.add(threadInfo2);
                    threadListModel.putThreadInfo(threadInfo2, ss.getStatus());

                    // a thread whose top frame constructs an OutOfMemoryError is preselected
                    List<FrameLocation> frames = ss.getFrames();
                    if (frames != null && frames.size() > 0) {
                        FrameLocation key = frames.get(0);
                        FrameRef methodDesc = getFrame().getFrameContext().getMethodDesc(key.getMethodId());
                        ClassRecord classDesc = methodDesc.getClassDesc();
                        // For example a top frame in method <init> of class
                        // java.lang.OutOfMemoryError matches; a method without a class record is
                        // passed over.
                        if (classDesc != null && classDesc.getClassName().equals(OutOfMemoryError.class.getName())
                                && methodDesc.getMethodName().equals("<init>")) {
                            threadListModel.setSelectedThread(threadInfo2);
                        }
                    }
                }
                else {
                    System.err.println("Thread " + ss + " not found");
                }
            }
            threadListModel.setThreads(threadInfos);
        }

        return threadListModel;
    }

    private void onSelectionChanged() {
        Object item = threadList.getSelectedValue();
        boolean isThread = item instanceof ThreadInfo2;

        // The stack list keeps the DefaultListModel set in initComponents, so it is cleared and
        // refilled on every change.
        DefaultListModel listModel = (DefaultListModel)historyList.getModel();
        listModel.clear();
        if (isThread) {
            long threadId = ((ThreadInfo2)item).getThreadId();
            // Stacks come from lastDump by thread id; an id missing from that dump is reported on
            // stderr and leaves the list empty.
            ThreadDump2 snapshot = lastDump.findThread(threadId);
            if (snapshot != null) {
                CallTreeModelBuilder.fillModel(getFrame().getFrameContext(), listModel, snapshot.getFrames());
            }
            else {
                System.err.println("Thread ID " + threadId + " not found");
            }
        }
        // The overlay shows for group rows and when nothing is selected.
        overlayPane.setOverlayVisible(!isThread);
    }

    /**
     * Each selected dump is copied with its header and all its threads, with blank lines between
     * dumps.
     */
    public void copyAllToClipboard() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ThreadDump dump : dumpList.getSelectedDumps()) {
            if (first) {
                first = false;
            }
            else {
                sb.append("\n\n");
            }
            appendDump(dump, null, sb);
        }
        copyToClipboard(sb);
    }

    public void showExportDialog() {
        // Despite the name it copies text to the clipboard: lastDump limited to the selected
        // thread rows, dropping group rows. Selecting only group rows gives an empty list, so just
        // the header and a newline are copied; with no dump nothing happens.
        if (lastDump == null) return;
        List<ThreadInfo2> selectedThreads = new ArrayList<ThreadInfo2>();
        List<Object> threads = threadList.getSelectedValuesList();
        for (Object obj : threads) {
            if (obj instanceof ThreadInfo2) {
                selectedThreads.add((ThreadInfo2)obj);
            }
        }
        StringBuilder sb = new StringBuilder();
        appendDump(lastDump, selectedThreads, sb);
        copyToClipboard(sb);
    }

    /**
     * Text of every group and thread with no "Thread dump at" header.
     */
    public String dumpToString(ThreadDump dump) {
        StringBuilder sb = new StringBuilder();
        appendThreadGroups(dump, null, sb);
        return sb.toString();
    }

    /**
     * Reads the stack from lastDump rather than from an argument; the text starts with "Stack
     * trace:" followed by the indented frames or the not-found line.
     */
    public String threadToString(ThreadInfo2 threadInfo2) {
        StringBuilder sb = new StringBuilder("Stack trace:");
        appendStackTrace(lastDump, threadInfo2, sb);
        return sb.toString();
    }

    private void appendDump(ThreadDump dump, List<ThreadInfo2> selected, StringBuilder sb) {
        appendDumpHeader(dump, sb);
        appendThreadGroups(dump, selected, sb);
    }

    private void appendDumpHeader(ThreadDump dump, StringBuilder sb) {
        sb.append("Thread dump at ");
        sb.append(formatTime(dump));
        sb.append("\n\n");
    }

    /**
     * Builds its own model for the given dump, so it does not depend on what the thread list
     * shows. With selected null every group and thread is written; otherwise a group header
     * appears only if it holds a selected thread, and only selected threads follow, matched with
     * equals.
     */
    private void appendThreadGroups(final ThreadDump dump, final List<ThreadInfo2> selected, final StringBuilder sb) {
        ThreadListModel threadListModel = buildModel(dump);
        threadListModel.visitAll(new ThreadListModel.ItemVisitor() {
            @Override
            public void visit(Object item) {
                if (item instanceof ThreadGroup) {
                    ThreadGroup threadGroup = (ThreadGroup)item;
                    if (selected == null || groupContainsAny(threadGroup, selected)) {
                        sb.append("* Thread group \"");
                        sb.append(threadGroup.getName());
                        sb.append("\":");
                    }
                } else if (item instanceof ThreadInfo2) {
                    ThreadInfo2 threadInfo2 = (ThreadInfo2)item;
                    if (selected == null || selected.contains(threadInfo2)) {
                        sb.append("\n\n  Thread \"");
                        sb.append(threadInfo2.getThreadName());
                        sb.append("\":");
                        appendStackTrace(dump, threadInfo2, sb);
                    }
                }
            }

            @Override
            public void end() {
            }
        });
        sb.append("\n");
    }

    private void appendStackTrace(ThreadDump dump, ThreadInfo2 threadInfo2, StringBuilder sb) {
        final String prefix = "    ";
        // A thread absent from the dump yields an indented "Stack trace not found" line instead of
        // frames.
        ThreadDump2 snapshot = dump.findThread(threadInfo2.getThreadId());
        if (snapshot == null) {
            sb.append("\n");
            sb.append(prefix);
            sb.append("Stack trace not found");
        }
        else {
            final String separator = "\n    at ";
            sb.append(separator);
            sb.append(CallTreeModelBuilder.formatFrames(getFrame().getFrameContext(), snapshot.getFrames(), separator, false));
        }
    }

    /**
     * Linear scan that returns true at the first selected thread found in the group, and false for
     * an empty selection.
     */
    private boolean groupContainsAny(ThreadGroup threadGroup, List<ThreadInfo2> selected) {
        for (ThreadInfo2 threadInfo2 : selected) {
            if (threadGroup.getThreads().contains(threadInfo2)) {
                return true;
            }
        }
        return false;
    }

    private void copyToClipboard(StringBuilder sb) {
        StringSelection selection = new StringSelection(sb.toString());
        // The StringSelection is also passed as the clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * The dump timestamp minus the session's getReadBytes value, formatted by DurationFormat with
     * the MICROSECONDS unit.
     */
    public String formatTime(ThreadDump threadDump) {
        return DurationFormat.formatDuration(threadDump.getTimestamp() - getFrame().getProfilingSession().getReadBytes(),
                true, DurationFormat.Unit.MICROSECONDS);
    }

    public void showDiff(String leftName, String leftText, String rightName, String rightText) {
        if (diffDialog == null) {
            diffDialog = new ThreadDumpDiffDialog(getFrame());
        }
        diffDialog.showDiff(leftName, leftText, rightName, rightText);
    }

    public void compareSelected() {
        // Needs exactly two selected rows, both threads; otherwise an alert is shown and nothing
        // is compared. The two are labelled "name [group]", for example "main [system]", and their
        // stack texts from lastDump are diffed.
        List<Object> selectedValues = threadList.getSelectedValuesList();
        if (selectedValues.size() != 2 || !(selectedValues.get(0) instanceof ThreadInfo2)
                || !(selectedValues.get(1) instanceof ThreadInfo2)) {
            DialogUtil.showMessage(this, getMessage("select.two.threads.for.comparison.alert"), null, 2);
            return;
        }
        ThreadInfo2 th1 = (ThreadInfo2)selectedValues.get(0);
        ThreadInfo2 th2 = (ThreadInfo2)selectedValues.get(1);
        showDiff(threadLabel(th1), threadToString(th1), threadLabel(th2), threadToString(th2));
    }

    private String threadLabel(ThreadInfo2 threadInfo2) {
        return threadInfo2.getThreadName() + " [" + threadInfo2.getGroupName() + "]";
    }

    @Override
    public JComponent getComponent() {
        return dumpList.getPanel();
    }

    public List<FrameLocation> getStackFrames(long threadId, int startFrame) {
        // Frames come from the first dump in the list only, as a subList view from startFrame to
        // the end; a startFrame beyond the frame count throws IndexOutOfBoundsException, and an
        // empty dump list returns null.
        List<ThreadDump> dumps = dumpList.getDumps();
        if (dumps.size() > 0) {
            ThreadDump dump = dumps.get(0);
            List<FrameLocation> frames = dump.findThread(threadId).getFrames();
            return frames.subList(startFrame, frames.size());
        }
        return null;
    }

    @Override
    public boolean acceptFilter(DataRequest.FilterRule filterRule) {
        // Accepts every filter rule that is not disabled.
        return !filterRule.isDisabled();
    }

    @Override
    public SectionViewFilterPanel getParentView() {
        // The parent view is the ViewContext that getView casts.
        return getView();
    }
}
