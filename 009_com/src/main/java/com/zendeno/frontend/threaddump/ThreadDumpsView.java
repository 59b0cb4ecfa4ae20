/*
 * Shows recorded thread dumps. Selecting a dump in the dump list calls onSelectionChanged, which
 * rebuilds the thread list model from that dump; selecting a thread then fills the stack list
 * beside it. The same model-building path turns dumps into HTML for export and into plain text for
 * the clipboard and the thread comparison dialog. A null record action makes this a root view
 * holding only the split pane; otherwise it adds a start card, the record controls and the dump
 * list. selectedDump is shared state: the stack list, selected-thread copying and stack formatting
 * all read the dump last passed to onSelectionChanged.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ListScrollPane;
import com.welneria.framework.gui.ResourceIcon;
import com.welneria.framework.gui.menu.StatusBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.html.HtmlUtil;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.model.Configuration;
import com.zendeno.core.calltree.events.CallTreeEvent;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ThreadDump;
import com.zendeno.core.heap.ThreadDumpEvent;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.session.SessionState;
import com.zendeno.frontend.Alerts;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.toplevel.common.DumpListPanel;
import com.zendeno.frontend.toplevel.common.StackList;
import com.zendeno.frontend.toplevel.common.StackListHelper;
import com.zendeno.frontend.sections.threads.actions.ThreadDumpAction;
import com.zendeno.frontend.ui.views.ExportDialog;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.TimeFormat;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.ui.views.actions.ExportButton;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.d.b.thread.ThreadGroup;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadListModel;
import com.zendeno.frontend.ui.views.threads.ThreadStatusIcon;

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

import net.miginfocom.swing.MigLayout;

public class ThreadDumpsView extends ExportableView<FrontendFrame>
             implements DumpListPanel.DumpListHost<ThreadDumpEvent>, ViewListener {
    /**
     * Card name of the start panel, which is shown until dumps are available; used by
     * showStartPanel, onShow and initializeOptions.
     */
    private static final String THREAD_DUMP_START_NAME = "threadDumpStart";

    /**
     * Record action. It is also what getRecordButton returns, and a null value makes this a root
     * view (see findRootView).
     */
    private ThreadDumpAction dump;

    private ThreadDumpListPanel threadsPanel;
    private ThreadList threadList;
    private ListScrollPane threadListPane;
    private StackList stackList;
    private ListScrollPane stackListPane;
    private DefaultOverlayable overlayPane;
    private JideSplitPane splitPane;
    /**
     * Dump last reported by the dump list; null until a selection arrives or after the selection
     * is cleared.
     */
    private ThreadDumpEvent selectedDump;
    /**
     * Created on the first comparison and reused afterwards.
     */
    private ThreadDumpDiffDialog compareDialog;
    /**
     * Snapshot session state whose saved dumps onShow loads; stays null unless setThreadHistory is
     * called.
     */
    private SessionState threadHistory;

    /**
     * Gets a fresh data provider from the parent view's support and clears its heap-dump flag; the
     * cast expects a ViewAvailability.
     */
    private static ViewDataProvider<FrontendFrame> createDataProvider(BaseView view) {
        ViewAvailability state = (ViewAvailability) view.getSupport().newDataProvider();
        state.setHeapDumpFlag(false);
        return state;
    }

    /**
     * The parent view is handed to the superclass and also used to build the data provider. A null
     * dump gives a view with a plain title; a non-null one gives the THREAD_DUMPS top-level type.
     */
    public ThreadDumpsView(BaseView createColorFilter, ThreadDumpAction dump, boolean spanColumns) {
        super(createColorFilter, createDataProvider(createColorFilter));

        this.dump = dump;
        if (dump == null) {
            initWithTitle(Messages.getString("thread.dump.view.title"), spanColumns);
        } else {
            initWithType(TopLevelViewType.THREAD_DUMPS, spanColumns);
        }
    }

    @Override
    public ViewPanel<FrontendFrame> getViewPanel() {
        return this;
    }

    @Override
    public ButtonSpec getRecordButton() {
        return dump;
    }

    @Override
    public void showStartPanel() {
        showCard(THREAD_DUMP_START_NAME);
    }

    @Override
    public void beforeNewDump() {
        ((FrontendFrame) getFrame()).getSessionSettings().prepareThreadDump();
    }

    /**
     * Returns the container cast to BaseView. getContainer delegates here, and buildModel reads
     * isJfr from it.
     */
    public BaseView createColorFilter() {
        return (BaseView) super.getContainer();
    }

    /**
     * True when no record action was given. This one test decides the layout, the start card, and
     * the toolbar and status-bar entries.
     */
    public boolean findRootView() {
        return dump == null;
    }

    /**
     * Passes false to the dump list's startDump; onShow calls this for every snapshot session.
     */
    public void stopRecording() {
        threadsPanel.startDump(false);
    }

    public void setThreadHistory(SessionState threadHistory) {
        this.threadHistory = threadHistory;
    }

    public void applyDumpsTo(SessionState threadHistory) {
        // Saves every dump in the list, not only the selected ones.
        threadHistory.setSavedThreadDumps(threadsPanel.getAllItems());
    }

    @Override
    public void attachListener() {
        super.attachListener();
        // Empties the dump list after the superclass has attached its listener.
        threadsPanel.setItems(Collections.emptyList());
    }

    @Override
    public void onShow() {
        super.onShow();

        // Only snapshot sessions load saved dumps; a live session goes to the start card.
        if (((FrontendFrame) getFrame()).getSessionSettings().isSnapshot()) {
            if (threadHistory != null) {
                List<ThreadDumpEvent> dumps = threadHistory.getSavedThreadDumps();
                // A missing saved list counts as empty: the start card is shown and the dump list
                // is cleared.
                if (dumps == null) {
                    dumps = Collections.emptyList();
                }
                if (!dumps.isEmpty()) {
                    showCard("enabled");
                } else {
                    showCard(THREAD_DUMP_START_NAME);
                }
                threadsPanel.setItems(dumps);
            }
            // Runs in every snapshot case, even without thread history.
            stopRecording();
        } else {
            showCard(THREAD_DUMP_START_NAME);
        }
    }

    @Override
    public void updateActionStates() {
        super.updateActionStates();
        // Also refreshes the export button, which onSelectionChanged enables only while a dump is
        // selected.
        updateButton(getExportButton());
    }

    @Override
    protected ExportDialog<? extends ExportableView> createExportDialog(Window parent) {
        return new ThreadDumpExportPanel(parent, this);
    }

    private boolean isShowingAllDumps() {
        return Configuration.getInstance().getSettings().getThreadDumpExportSettings().isExportAll();
    }

    /**
     * Exports every dump or only the selected ones, depending on the configured export-all flag. A
     * horizontal rule goes between consecutive dumps, so three dumps get two rules. The method
     * always reports success.
     */
    @Override
    protected boolean writeHtmlBody(PrintWriter writer, File dir) {
        boolean first = true;
        List<ThreadDumpEvent> dumps = isShowingAllDumps()? threadsPanel.getAllItems(): threadsPanel.getSelectedItems();
        for (ThreadDumpEvent dump: dumps) {
            if (!first) writer.println("<hr size=\"1\"/>");
            writeDumpHtml(writer, dir, dump);
            first = false;
        }

        return true;
    }

    /**
     * Writes one dump as nested HTML lists: each thread group opens an item holding a nested list,
     * and each thread gets a status icon and its frames. Grouping and statuses come from the
     * thread list model on screen, while frames come from the given dump.
     */
    private void writeDumpHtml(PrintWriter writer, File dir, ThreadDumpEvent dump) {
        String icon = ((ResourceIcon) ThreadCellRenderer.GROUP_ICON).getResourceName();
        // Copies the group icon into the export directory so the url written below resolves next
        // to the HTML.
        HtmlUtil.copyResource(icon, dir);

        writer.print("<p>Thread dump taken at ");
        writer.print("<b>");
        writer.print(formatDumpTime(dump));
        writer.print("</b>");
        writer.println(":</p>");

        writer.print("<ul style=\"list-style: none;\">");

        final String indent = "&nbsp;&nbsp;";
        // Each frame starts on a new indented line with "at ". The same string is passed to
        // formatFrames as the separator, so every frame gets it.
        final String lineStart = "<br/>\n" + indent + "at ";
        // One icon object is reused: its status is set for each thread before it is written to the
        // directory.
        final ThreadStatusIcon colorIcon = new ThreadStatusIcon(Color.BLACK, null);
        final ThreadListModel model = (ThreadListModel) threadList.getModel();
        model.visit(new ThreadListModel.ThreadVisitor() {
            // Records whether a group's nested list is open, so that finish can close it.
            boolean groupOpen;

            @Override
            public void accept(Object value) {
                if (value instanceof ThreadGroup group) {
                    // Closes the previous group's list before a new group opens; for the first
                    // group nothing is written.
                    finish();
                    groupOpen = true;

                    writer.print("<li style=\"background: url(");
                    HtmlUtil.writeEscaped(writer, icon);
                    writer.println(") left top no-repeat; padding-left: 24px\">Thread group <b>");
                    writer.print(group.getName());
                    writer.println("</b>:");
                    writer.print("<ul>");
                } else if (value instanceof ThreadRecord thread) {
                    writer.print("<li style=\"list-style-image: url(");
                    colorIcon.setStatus(model.getStatus(thread));
                    String icon = colorIcon.writeToDirectory(dir);
                    HtmlUtil.writeEscaped(writer, icon);
                    writer.println(");\">Thread <b>");
                    writer.print(thread.getThreadName());
                    writer.println("</b>:");

                    // The thread comes from the model on screen, which was built from
                    // selectedDump. When all dumps are exported, the thread may have no entry in
                    // this dump, and the lookup returns null.
                    ThreadDump threadDump = dump.getThreadDump(thread.getThreadId());
                    if (threadDump == null) {
                        writer.print("<br/>");
                        writer.println("Stack trace not found");
                    } else {
                        writer.print(lineStart);
                        writer.print(StackListHelper.formatFrames(((FrontendFrame) getFrame()).getSessionPanel(),
                                                            threadDump.getFrames(), lineStart, false));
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

        threadsPanel = new ThreadDumpListPanel(this);
        threadList = new ThreadList(this);
        threadListPane = new ListScrollPane(threadList);
        stackList = new StackList((FrontendFrame) getFrame());
        stackList.setModel(new DefaultListModel<>());
        stackListPane = new ListScrollPane(stackList);
        overlayPane = new DefaultOverlayable(stackListPane);
        JLabel overlayHint = new JLabel(Messages.getString("select.a.thread.label"));
        overlayHint.setEnabled(false);
        overlayPane.addOverlayComponent(overlayHint, SwingConstants.CENTER);
        splitPane = new JideSplitPane(SwingConstants.HORIZONTAL);
        splitPane.addPane(threadListPane);
        splitPane.addPane(overlayPane);
    }

    @Override
    protected void initializeOptions() {
        super.initializeOptions();

        // Only non-root views get the start card with the record prompt.
        if (!findRootView()) {
            addCard(new CalculatePanel(this, dump,
                    Messages.getString("press.record.thread.dump.label", new Object[]{"*"})), THREAD_DUMP_START_NAME);
        }

        JPanel panel = getContentPanel();
        // Root views show only the split pane. Other views put the dump-list toolbar top-left and
        // the dump list below it, and the split pane spans both rows on the right.
        if (findRootView()) {
            panel.setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
            panel.add(splitPane, "grow");
        } else {
            panel.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));
            panel.add(threadsPanel.createToolbar());
            panel.add(splitPane, "spany 2, grow");
            panel.add(threadsPanel, "newline, grow");
        }
        applyBorder();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Every selection change in the thread list refills the stack list.
        threadList.addListSelectionListener(e -> updateStackList());
    }

    @Override
    protected void buildPrimaryToolbar(MenuBuilder builder) {
        super.buildPrimaryToolbar(builder);

        // The record action and its separator appear only in non-root views; the export button is
        // always added, at priority PRIORITY_LOW + 10.
        if (!findRootView()) {
            builder.add(dump, MenuBuilder.PRIORITY_HIGH);
            builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        }
        builder.add(getExportButton(), MenuBuilder.PRIORITY_LOW + 10);
        builder.addSeparator(MenuBuilder.PRIORITY_LOW + 10);
    }

    @Override
    protected void buildStatusBar(StatusBarBuilder builder) {
        super.buildStatusBar(builder);

        if (!findRootView()) {
            builder.addButton(dump, StatusBarBuilder.ACTION_SECTION);
        }
    }

    @Override
    public void onSelectionChanged(ThreadDumpEvent selection) {
        selectedDump = selection;
        ExportButton button = getExportButton();
        button.setEnabled(selectedDump != null);
        updateButton(button);

        Object selectedThread = threadList.getSelectedValue();

        ThreadListModel model = buildModel(selection);
        // The renderer comes from the new model, so it is set together with that model.
        SwingLafUtils.setCellRenderer(threadList, model.getRenderer());
        threadList.setModel(model);
        threadList.setSelectedValue(selectedThread, true);
    }

    /**
     * Returns a fresh model, which stays empty when dump is null. Each thread dump is resolved to
     * its thread record through the session panel, and its status is stored. Threads that cannot
     * be resolved are logged to stderr and left out.
     */
    private ThreadListModel buildModel(ThreadDumpEvent dump) {
        ThreadListModel model = new ThreadListModel(false, createColorFilter().isJfr(),
                ((FrontendFrame) getFrame()).getSessionSettings());

        if (dump != null) {
            SessionPanel sessions = ((FrontendFrame) getFrame()).getSessionPanel();

            List<ThreadDump> dumps = dump.getThreadDumps();
            List<ThreadRecord> threads = new ArrayList<>(dumps.size());
            for (ThreadDump dmp: dumps) {
                ThreadRecord snapshot = dmp.resolveThread(sessions);
                if (snapshot == null) {
                    System.err.println("Thread " + dmp + " not found");
                } else {
                    threads.add(snapshot);
                    model.putStatus(snapshot, dmp.getStatus());

                    List<ObjectLocation> frames = dmp.getFrames();
                    if (frames != null && !frames.isEmpty()) {
                        MethodDescriptor2 callInfo = ((FrontendFrame) getFrame()).getSessionPanel()
                                .getCallInfo(frames.getFirst().getMethodId());
                        if (callInfo != null) {
                            ClassDescriptor2 clazz = callInfo.getClassDescriptor();
                            // The top frame (the first element) is checked: if it is the
                            // OutOfMemoryError constructor, that thread becomes the model's
                            // selected thread.
                            if (clazz != null && clazz.getClassName().equals(OutOfMemoryError.class.getName())
                                    && callInfo.getMethodName().equals("<init>")) {
                                model.setSelectedThread(snapshot);
                            }
                        }
                    }
                }
            }
            model.setThreads(threads);
        }

        return model;
    }

    /**
     * Clears the stack list, then refills it if a ThreadRecord is selected. Selecting a group or
     * nothing leaves the list empty and shows the hint overlay. A thread with no entry in
     * selectedDump is logged, and the list stays empty with no overlay.
     */
    private void updateStackList() {
        Object element = threadList.getSelectedValue();
        boolean stackAvailable = element instanceof ThreadRecord;
        DefaultListModel model = (DefaultListModel) stackList.getModel();
        model.clear();
        if (stackAvailable) {
            long threadId = ((ThreadRecord) element).getThreadId();
            ThreadDump threadDump = selectedDump.getThreadDump(threadId);
            if (threadDump != null) {
                StackListHelper.fillModel(((FrontendFrame) getFrame()).getSessionPanel(), model, threadDump.getFrames());
            } else {
                System.err.println("Thread ID " + threadId + " not found");
            }
        }
        overlayPane.setOverlayVisible(!stackAvailable);
    }

    /**
     * Copies the dumps selected in the dump list, each with a header and all its threads, with a
     * blank line between dumps. With nothing selected, the clipboard gets an empty string.
     */
    public void copyAllDumps() {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (ThreadDumpEvent dump: threadsPanel.getSelectedItems()) {
            if (first) {
                first = false;
            } else {
                buf.append("\n\n");
            }
            appendDump(dump, null, buf);
        }

        copyToClipboard(buf);
    }

    public void copySelectedDumps() {
        // Without a selected dump, nothing is copied.
        if (selectedDump == null) return;

        List<ThreadRecord> selectedThreads = new ArrayList<>();
        // Only thread entries are kept. A selected group is still printed by appendThreads when it
        // holds a kept thread; if only groups are selected, just the header is copied.
        for (Object value: threadList.getSelectedValuesList()) {
            if (value instanceof ThreadRecord) {
                selectedThreads.add((ThreadRecord) value);
            }
        }

        StringBuilder buf = new StringBuilder();
        appendDump(selectedDump, selectedThreads, buf);

        copyToClipboard(buf);
    }

    @Override
    public JComponent getFocusComponent() {
        return threadsPanel.getListComponent();
    }

    @Override
    public boolean acceptsFilterItem(CallTreeEvent.EventFilterItem object) {
        // Accepts only filter items that are not restricted.
        return !object.isRestricted();
    }

    @Override
    protected boolean isUndockable() {
        // Undocking is offered only once the view exists and holds at least one dump.
        return isViewCreated() && threadsPanel.getItemCount() > 0;
    }

    public void startRecording() {
        threadsPanel.startDump(true);
    }

    /**
     * Plain text of every thread in the dump, without the time header.
     */
    public String formatDump(ThreadDumpEvent dump) {
        StringBuilder buf = new StringBuilder();
        appendThreads(dump, null, buf);
        return buf.toString();
    }

    /**
     * Stack text of one thread from selectedDump; used for the comparison dialog.
     */
    public String formatStackTrace(ThreadRecord thread) {
        StringBuilder buf = new StringBuilder();
        buf.append("Stack trace:");
        appendStackTrace(selectedDump, thread, buf);
        return buf.toString();
    }

    private void appendDump(ThreadDumpEvent dumpEvent, List<ThreadRecord> threads, StringBuilder buf) {
        appendDumpHeader(dumpEvent, buf);
        appendThreads(dumpEvent, threads, buf);
    }

    private void appendDumpHeader(ThreadDumpEvent dumpEvent, StringBuilder buf) {
        buf.append("Thread dump at ");
        buf.append(formatDumpTime(dumpEvent));
        buf.append("\n\n");
    }

    /**
     * Walks a model built freshly for dumpEvent, so the grouping follows that dump rather than the
     * one on screen. With threads null, everything is printed. Otherwise a group header is printed
     * only if the group holds a listed thread, and a thread only if the list contains it. Example:
     * '* Thread group "main":' followed by a blank line and '  Thread "worker":' with its frames.
     */
    private void appendThreads(ThreadDumpEvent dumpEvent, final List<ThreadRecord> threads, final StringBuilder buf) {
        ThreadListModel model = buildModel(dumpEvent);
        model.visit(new ThreadListModel.ThreadVisitor() {
            @Override
            public void accept(Object value) {
                if (value instanceof ThreadGroup group) {
                    if (threads == null || groupHasThread(group, threads)) {
                        buf.append("* Thread group \"");
                        buf.append(group.getName());
                        buf.append("\":");
                    }
                } else if (value instanceof ThreadRecord thread) {
                    if (threads == null || threads.contains(thread)) {
                        buf.append("\n\n  Thread \"");
                        buf.append(thread.getThreadName());
                        buf.append("\":");

                        appendStackTrace(dumpEvent, thread, buf);
                    }
                }
            }

            @Override
            public void finish() {
            }
        });

        // Adds a trailing newline after the last thread.
        buf.append("\n");
    }

    private void appendStackTrace(ThreadDumpEvent dumpEvent, final ThreadRecord thread, final StringBuilder buf) {
        // Frames get a four-space indent and "at ". A thread with no entry in dumpEvent gets
        // "Stack trace not found" instead.
        final String indent = "    ";
        ThreadDump dump = dumpEvent.getThreadDump(thread.getThreadId());
        if (dump == null) {
            buf.append("\n");
            buf.append(indent);
            buf.append("Stack trace not found");
        } else {
            String lineStart = "\n" + indent + "at ";
            buf.append(lineStart);
            buf.append(StackListHelper.formatFrames(((FrontendFrame) getFrame()).getSessionPanel(), dump.getFrames(),
                                               lineStart, false));
        }
    }

    /**
     * Membership relies on the equals of ThreadRecord.
     */
    private boolean groupHasThread(ThreadGroup group, List<ThreadRecord> threads) {
        // Returns at the first listed thread found in the group; an empty list yields false.
        for (ThreadRecord thread: threads) {
            if (group.getThreads().contains(thread)) {
                return true;
            }
        }

        return false;
    }

    private void copyToClipboard(StringBuilder buf) {
        StringSelection selection = new StringSelection(buf.toString());
        // The selection object also serves as the clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    public String formatDumpTime(ThreadDumpEvent dump) {
        // Time is measured from the session start and handed to TimeFormat as microseconds.
        // Example: timestamp 5000000 and start 3000000 give 2000000 microseconds.
        long time = dump.getTimestamp() - ((FrontendFrame) getFrame()).getSessionInfo().getStartTime();
        return TimeFormat.format(time, true, TimeFormat.Unit.MICROSECONDS);
    }

    public void showCompare(String id1, String string1, String id2, String string2) {
        // The dialog is created lazily and reused; each call shows a new pair of labeled texts.
        if (compareDialog == null) {
            compareDialog = new ThreadDumpDiffDialog((FrontendFrame) getFrame());
        }

        compareDialog.showDiff(id1, string1, id2, string2);
    }

    public void compareSelectedThreads() {
        List<Object> list = threadList.getSelectedValuesList();
        ThreadRecord t1, t2;
        // Needs exactly two selected entries, both threads; anything else shows an alert and
        // nothing is compared.
        if (list.size() != 2 ||
            !((list.get(0) instanceof ThreadRecord) && (list.get(1) instanceof ThreadRecord))) {
            Alerts.showMessage(this, Messages.getString("select.two.threads.for.comparison.alert"), null, 2);
        } else {
            t1 = (ThreadRecord) list.get(0);
            t2 = (ThreadRecord) list.get(1);
            showCompare(formatThread(t1), formatStackTrace(t1),
                        formatThread(t2), formatStackTrace(t2));
        }
    }

    /**
     * Label for each side of the comparison; follows the session's thread-name mode.
     */
    private String formatThread(ThreadRecord thread) {
        return ThreadCellRenderer.threadText(thread, true,
                ((FrontendFrame) getFrame()).getSessionSettings().getThreadNameMode(), false);
    }

    @Override
    public ViewContext getContainer() {
        return createColorFilter();
    }
}
