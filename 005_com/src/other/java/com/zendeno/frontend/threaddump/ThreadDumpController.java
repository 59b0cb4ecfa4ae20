/*
 * Shows thread dumps taken from the profiled JVM: a dump list, the threads of the shown dump
 * grouped by thread group, and the stack trace of the selected thread, with threads above stacks
 * in a vertical split. Without a TakeThreadDumpAction the panel holds only the split pane; with
 * one it adds a button header, the dump list and a start card. requestThreadDump sends a
 * THREAD_DUMP command whose reply reaches onDumpReceived, which adds the dumps on the event
 * dispatch thread. showDump installs one dump as currentDump, which stack display, thread copying
 * and comparison then read; HTML export and clipboard text both walk the group-then-thread order.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ImageIconSource;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.TypedList;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.BooleanWriter;
import com.zendeno.core.snapshot.LockGroupData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.bookmarks.StackTraceList;
import com.zendeno.frontend.k.j.actions.TakeThreadDumpAction;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.display.ExportDialog;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.view.display.actions.ExportAction;
import com.zendeno.frontend.d.display.LabeledButtonPanel;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadColorLegend;
import com.zendeno.frontend.d.b.thread.ThreadGroup;
import com.zendeno.frontend.d.b.thread.ThreadListModel;
import com.zendeno.config.ConfigManager;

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

public class ThreadDumpController extends BasePanel<FrontendContext> implements CallTracerListener {

    /**
     * Card name for the prompt shown while no dumps are present; this card is only added when a
     * TakeThreadDumpAction exists.
     */
    private static final String THREAD_DUMP_START = "threadDumpStart";

    /**
     * Null selects the layout without dump list and header; isLiveView tests exactly this.
     */
    private TakeThreadDumpAction history;
    private ThreadDumpListPanel dumpList;
    private ThreadListView threadList;
    private ScrollPane threadsPane;
    private ScrollPane stackPane;
    private StackTraceList stackList;
    private JideSplitPane splitPane;
    private DefaultOverlayable overlay;
    /**
     * Flag from the most recent requestThreadDump call, passed on to the dump list when a reply
     * arrives.
     */
    private boolean recording;
    /**
     * Dump whose threads fill threadList; null until showDump receives one, and
     * copySelectedThreads returns early while it is null.
     */
    private ThreadStack currentDump;
    /**
     * Created on the first comparison and reused for later ones.
     */
    private ThreadDumpDiffDialog comparisonDialog;
    /**
     * Snapshot whose raw records are loaded into the dump list on activation; it may stay null.
     */
    private GcSnapshot session;

    /**
     * Static because it runs inside the super constructor call, where no instance method may be
     * used. The section's first column must be a ViewAvailability or the cast fails; its
     * snapshot-disabled flag is cleared before it becomes this panel's column.
     */
    private static DetailColumn<FrontendContext> createController(AbstractSection section) {
        ViewAvailability controller = (ViewAvailability) section.getColumns().getFirst();
        controller.setSnapshotDisabled(false);
        return controller;
    }

    /**
     * The history action also fixes the mode: without it the panel gets a fixed title, with it the
     * THREAD_DUMPS view type.
     */
    public ThreadDumpController(AbstractSection section, TakeThreadDumpAction history) {
        super(section, createController(section));
        this.history = history;
        if (history == null)
            setTitle(Messages2.getString("thread.dump.view.title"));
        else
            setViewType(ViewType.THREAD_DUMPS);
    }

    public AbstractSection getSection() {
        return (AbstractSection) super.getParentGroup();
    }

    public boolean isLiveView() {
        return history == null;
    }

    /**
     * Empty replies change nothing. The card switch and list update are deferred to the event
     * dispatch thread, as Swing requires, and recording is read when that task runs rather than
     * when the reply arrives.
     */
    private void onDumpReceived(LockGroupData dump) {
        if (!dump.getLockGroups().isEmpty())
            SwingUtilities.invokeLater(() -> {
                showCard("enabled");
                dumpList.addThreadDumps(dump.getLockGroups(), recording);
            });
    }

    public void takeThreadDump() {
        requestThreadDump(false);
    }

    public void setSession(GcSnapshot session) {
        this.session = session;
    }

    /**
     * Hands every dump in the list, selected or not, to the profile.
     */
    public void sendDumps(GcSnapshot profile) {
        profile.setRawRecords(dumpList.getAllThreadDumps());
    }

    @Override
    public void registerView() {
        super.registerView();
        dumpList.setThreadDumps(Collections.emptyList());
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // When connected, saved records from the session are shown first, with null counting as
        // empty and selecting the start card; then a fresh non-recording dump is requested.
        // Without a connection only the start card is shown and nothing is requested.
        if (getContext().getConnectionManager().isConnected()) {
            if (session != null) {
                List<ThreadStack> records = session.getRawRecords();
                if (records == null)
                    records = Collections.emptyList();
                if (!records.isEmpty())
                    showCard("enabled");
                else
                    showCard(THREAD_DUMP_START);
                dumpList.setThreadDumps(records);
            }
            takeThreadDump();
        } else {
            showCard(THREAD_DUMP_START);
        }
    }

    @Override
    public void updateToolbar() {
        super.updateToolbar();
        setExportAction(getExportAction());
    }

    @Override
    protected ExportDialog<? extends BasePanel> createExportDialog(Window owner) {
        return new ExportOptionsPanel(owner, this);
    }

    private boolean shouldShowAllDumps() {
        return ConfigManager.getInstance().getGlobalSettings().getExportOptions().isExportAllThreadDumps();
    }

    /**
     * Writes every dump when the global export option asks for all, otherwise only the selected
     * ones, with a thin rule between consecutive dumps; an empty selection writes nothing and
     * still returns true.
     */
    @Override
    protected boolean writeBody(PrintWriter writer, File imageDir) {
        boolean firstDump = true;
        for (ThreadStack dump :
                shouldShowAllDumps() ? dumpList.getAllThreadDumps() : dumpList.getSelectedThreadDumps()) {
            if (!firstDump)
                writer.println("<hr size=\"1\"/>");
            writeDumpHtml(writer, imageDir, dump);
            firstDump = false;
        }
        return true;
    }

    private void writeDumpHtml(PrintWriter writer, File imageDir, ThreadStack dump) {
        // The group icon is copied into the image directory for each dump so the HTML can refer to
        // it by name.
        String groupIconName = ((ImageIconSource) ThreadCellRenderer.groupIcon).getName();
        ExportUtils.copyImage(groupIconName, imageDir);
        writer.print("<p>Thread dump taken at ");
        writer.print("<b>");
        writer.print(formatTimestamp(dump));
        writer.print("</b>");
        writer.println(":</p>");
        String bullet = "&nbsp;&nbsp;";
        writer.print("<ul style=\"list-style: none;\">");
        String stackTracePrefix = "<br/>\n&nbsp;&nbsp;at ";
        ThreadColorLegend threadColorLegend = new ThreadColorLegend(Color.BLACK, null);
        // Grouping and order come from the model now shown in threadList, while each stack is
        // looked up by thread ID in the dump being written; a thread absent from that dump prints
        // Stack trace not found.
        ThreadListModel listModel = (ThreadListModel) threadList.getModel();
        listModel.visit(new ThreadListModel.ElementVisitor() {
            // True once the first group has opened; from then on exactly one nested group list is
            // open, so each new group first closes the previous one through visitEnd.
            boolean groupOpen;

            @Override
            public void visitElement(Object element) {
                if (element instanceof ThreadGroup) {
                    visitEnd();
                    groupOpen = true;
                    ThreadGroup group = (ThreadGroup) element;
                    writer.print("<li style=\"background: url(");
                    ExportUtils.writeImageSource(writer, groupIconName);
                    writer.println(") left top no-repeat; padding-left: 24px\">Thread group <b>");
                    writer.print(group.getName());
                    writer.println("</b>:");
                    writer.print("<ul>");
                } else if (element instanceof ThreadRecord) {
                    ThreadRecord thread = (ThreadRecord) element;
                    writer.print("<li style=\"list-style-image: url(");
                    // The shared legend is reset to this thread's status before its icon file name
                    // is taken.
                    threadColorLegend.setFromStatus(listModel.getStatus(thread));
                    String statusIconName = threadColorLegend.getImageUrl(imageDir);
                    ExportUtils.writeImageSource(writer, statusIconName);
                    writer.println(");\">Thread <b>");
                    writer.print(thread.getThreadName());
                    writer.println("</b>:");
                    ThreadDump stack = dump.findFrame(thread.getThreadId());
                    if (stack == null) {
                        writer.print("<br/>");
                        writer.println("Stack trace not found");
                    } else {
                        writer.print(stackTracePrefix);
                        writer.print(StackTraceFormatter.formatTrace(getContext().getSessionPanel(),
                                stack.getStacks(), stackTracePrefix, false));
                    }
                    writer.print("<br/><br/>");
                }
            }

            @Override
            public void visitEnd() {
                if (groupOpen)
                    writer.println("</ul></li>");
            }

        });
        writer.println("</ul>");
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        dumpList = new ThreadDumpListPanel(this);
        threadList = new ThreadListView(this);
        threadsPane = new ScrollPane(threadList);
        stackList = new StackTraceList((FrontendContext) getContext());
        // updateStackFrames casts this model to DefaultListModel and clears it, so the model type
        // must stay the same.
        stackList.setModel(new DefaultListModel());
        // will be populated later

        stackPane = new ScrollPane(stackList);
        // The overlay shows a disabled hint over the stack list until updateStackFrames hides it
        // for a selected thread.
        overlay = new DefaultOverlayable(stackPane);
        JLabel emptyLabel = new JLabel(Messages2.getString("select.a.thread.label"));
        emptyLabel.setEnabled(false);
        overlay.addOverlayComponent(emptyLabel, SwingConstants.CENTER);
        splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.addPane(threadsPane);
        splitPane.addPane(overlay);
    }

    @Override
    protected void initializeOptions() {
        super.initializeOptions();
        if (!isLiveView()) {
            // Only this mode gets the start card, a button panel for the history action.
            addCard(new LabeledButtonPanel(this, history, FrontendMessages.getMessage("press.button.prefix"),
                    Messages2.getString("press.record.thread.dump.suffix")), THREAD_DUMP_START);
        }
        JPanel content = getContentPanel();
        if (isLiveView()) {
            content.setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
            content.add(splitPane, "grow");
        } else {
            // Two columns: the header and, on the next row, the dump list fill the left column,
            // while the split pane spans both rows on the right.
            content.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));
            JPanel header = new JPanel(new MigLayout("insets 5, fillx", "[]push[]0[]0[]0", "[]"));
            header.add(new JLabel(Messages2.getString("thread.dumps.label")), "gapright 5");
            header.add(history.createButton(false));
            header.add(dumpList.getDeleteAction().createButton(false));
            header.add(dumpList.getListActions().createButton(false));
            header.add(dumpList.getExportOptions().createButton(false));
            content.add(header);
            content.add(splitPane, "spany 2, grow");
            content.add(dumpList, "newline, grow");
        }
        finishLayout();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Every selection change in the thread list refreshes the stack trace pane.
        threadList.addListSelectionListener(e -> updateStackFrames());
    }

    @Override
    protected void addActions(MenuBuilder menuBuilder) {
        super.addActions(menuBuilder);
        if (!isLiveView()) {
            menuBuilder.addAction(history, MenuBuilder.PRIORITY_LOW);
            menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
        }
        menuBuilder.addAction(getExportAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected void addPopupItems(ToolBarBuilder toolBarBuilder) {
        super.addPopupItems(toolBarBuilder);
        if (!isLiveView())
            toolBarBuilder.addPlainButton(history, ToolBarBuilder.PRIORITY_LOW);
    }

    /**
     * Connects first, then sends the command, and the reply arrives as LockGroupData at
     * onDumpReceived. The recording flag is stored after sending, and a recorded dump also places
     * a THREAD_DUMP marker at the session's current elapsed time.
     */
    public void requestThreadDump(boolean recording) {
        getContext().getConnectionManager().connect();
        getContext().getCommandExecutor().execute(CommandType.THREAD_DUMP, new BooleanWriter(recording),
                LockGroupData.class, this::onDumpReceived);
        this.recording = recording;
        if (recording) {
            SessionPanel sessionPanel = getContext().getSessionPanel();
            sessionPanel.addEvent(new TimelineMarker(BookmarkType.THREAD_DUMP,
                    sessionPanel.getElapsedTime()), this);
        }
    }

    public void showDump(ThreadStack stack) {
        // currentDump is set before the model is swapped, so the selection events fired by
        // setModel and setSelectedValue find the new dump in updateStackFrames.
        currentDump = stack;
        ExportAction action = getExportAction();
        // Export is enabled only while a dump is shown.
        action.setEnabled(stack != null);
        setExportAction(action);
        Object oldSelection = threadList.getSelectedValue();
        ThreadListModel model = buildTreeModel(stack);
        TypedList.applyRenderer(threadList, model.getRenderer());
        threadList.setModel(model);
        // The previous selection is restored and scrolled into view when an equal value exists in
        // the new model.
        threadList.setSelectedValue(oldSelection, true);
    }

    private ThreadListModel buildTreeModel(ThreadStack stack) {
        // Builds a fresh model; with a null dump it stays empty.
        ThreadListModel model = new ThreadListModel(false, getSection().isJfr());
        if (stack != null) {
            SessionPanel sessionPanel = getContext().getSessionPanel();
            List<ThreadDump> stacks = stack.getFrames();
            List<ThreadRecord> threads = new ArrayList<>(stacks.size());
            for (ThreadDump stackFrame : stacks) {
                // Frames whose thread can't be resolved through the session panel are logged to
                // standard error and left out of the model.
                ThreadRecord thread = stackFrame.resolveThread(sessionPanel);
                if (thread != null) {
                    threads.add(thread);
                    model.putStatus(thread, stackFrame.getStatus());
                    List<ObjectLocation> locations = stackFrame.getStacks();
                    if (locations != null && !locations.isEmpty()) {
                        // The top frame decides focus: a thread whose first location resolves to
                        // OutOfMemoryError.<init>, the thread constructing that error, is set as
                        // focused. Each such thread calls setFocusedThread again, in frame order.
                        MethodDescriptor2 method = getContext().getSessionPanel()
                                .findMethodDesc(locations.get(0).getAddress());
                        if (method != null) {
                            ClassInfo clazz = method.getClassRef();
                            if (clazz != null && clazz.getClassName().equals(OutOfMemoryError.class.getName())
                                    && method.getMethodName().equals("<init>"))
                                model.setFocusedThread(thread);
                        }
                    }
                } else {
                    System.err.println("Thread " + stackFrame + " not found");
                }
            }
            model.setThreads(threads);
        }
        return model;
    }

    private void updateStackFrames() {
        // Only a ThreadRecord selection shows frames; a group or an empty selection leaves the
        // list cleared and shows the hint overlay. currentDump must be non-null whenever a thread
        // is selected, since findFrame is called on it.
        Object selection = threadList.getSelectedValue();
        boolean hasThread = selection instanceof ThreadRecord;
        DefaultListModel model = (DefaultListModel) stackList.getModel();
        model.clear();
        if (hasThread) {
            long threadId = ((ThreadRecord) selection).getThreadId();
            ThreadDump stack = currentDump.findFrame(threadId);
            if (stack != null)
                StackTraceFormatter.populateModel(getContext().getSessionPanel(), model, stack.getStacks());
            else
                System.err.println("Thread ID " + threadId + " not found");
        }
        overlay.setOverlayVisible(!hasThread);
    }

    /**
     * Copies the dumps selected in the dump list, each with its timestamp header and separated by
     * an empty line; with no selection an empty string goes to the clipboard.
     */
    public void copyAllDumps() {
        StringBuilder builder = new StringBuilder();
        boolean firstDump = true;
        for (ThreadStack dump : dumpList.getSelectedThreadDumps()) {
            if (firstDump)
                firstDump = false;
            else
                builder.append("\n\n");
            appendDump(dump, null, builder);
        }
        copyToClipboard(builder);
    }

    /**
     * Copies the current dump's header and only the selected threads. Selected groups are skipped,
     * and a group header is written only if the group contains one of the chosen threads.
     */
    public void copySelectedThreads() {
        if (currentDump == null)
            return;
        List<ThreadRecord> selectedThreads = new ArrayList<>();
        for (Object value : threadList.getSelectedValuesList()) {
            if (value instanceof ThreadRecord)
                selectedThreads.add((ThreadRecord) value);
        }
        StringBuilder builder = new StringBuilder();
        appendDump(currentDump, selectedThreads, builder);
        copyToClipboard(builder);
    }

    /**
     * All threads of the dump, without the timestamp header.
     */
    public String formatDump(ThreadStack dump) {
        StringBuilder builder = new StringBuilder();
        appendThreads(dump, null, builder);
        return builder.toString();
    }

    /**
     * Looks the thread up in currentDump, so it should belong to the dump now shown; a thread not
     * found there yields the not-found line.
     */
    public String formatThread(ThreadRecord thread) {
        StringBuilder builder = new StringBuilder("Stack trace:");
        appendStackTrace(currentDump, thread, builder);
        return builder.toString();
    }

    private void appendDump(ThreadStack dump, List<ThreadRecord> selectedThreads, StringBuilder builder) {
        appendDumpHeader(dump, builder);
        appendThreads(dump, selectedThreads, builder);
    }

    private void appendDumpHeader(ThreadStack dump, StringBuilder builder) {
        builder.append("Thread dump at ");
        builder.append(formatTimestamp(dump));
        builder.append("\n\n");
    }

    private void appendThreads(ThreadStack dump, List<ThreadRecord> selectedThreads, StringBuilder builder) {
        // A fresh model per dump, so threads are resolved and grouped from this dump rather than
        // from the thread list's contents.
        ThreadListModel listModel = buildTreeModel(dump);
        listModel.visit(new ThreadListModel.ElementVisitor() {
            @Override
            public void visitElement(Object element) {
                if (element instanceof ThreadGroup) {
                    ThreadGroup group = (ThreadGroup) element;
                    // With a null selection every group is printed, otherwise only groups holding
                    // at least one chosen thread. The output looks like * Thread group "main":
                    // followed by a blank line and a two-space-indented Thread "main": line with
                    // its frames.
                    if (selectedThreads == null || groupContainsAny(group, selectedThreads)) {
                        builder.append("* Thread group \"");
                        builder.append(group.getName());
                        builder.append("\":");
                    }
                } else if (element instanceof ThreadRecord) {
                    ThreadRecord thread = (ThreadRecord) element;
                    if (selectedThreads == null || selectedThreads.contains(thread)) {
                        builder.append("\n\n  Thread \"");
                        builder.append(thread.getThreadName());
                        builder.append("\":");
                        appendStackTrace(dump, thread, builder);
                    }
                }
            }

            @Override
            public void visitEnd() {
                // nothing to do
            }
        });
        // Ends the text with a newline after the last thread.
        builder.append("\n");
    }

    private void appendStackTrace(ThreadStack dump, ThreadRecord thread, StringBuilder builder) {
        // Frames are indented four spaces under the two-space thread line, each on its own line
        // starting with at.
        String indent = "    ";
        ThreadDump stack = dump.findFrame(thread.getThreadId());
        if (stack == null) {
            builder.append("\n");
            builder.append(indent);
            builder.append("Stack trace not found");
        } else {
            String traceIndent = "\n" + indent + "at ";
            builder.append(traceIndent);
            builder.append(StackTraceFormatter.formatTrace(getContext().getSessionPanel(),
                    stack.getStacks(), traceIndent, false));
        }
    }

    /**
     * Linear scan; matching relies on ThreadRecord equality in the group's thread collection.
     */
    private boolean groupContainsAny(ThreadGroup group, List<ThreadRecord> threads) {
        for (ThreadRecord thread : threads) {
            if (group.getThreads().contains(thread))
                return true;
        }
        return false;
    }

    private void copyToClipboard(StringBuilder builder) {
        StringSelection contents = new StringSelection(builder.toString());
        // StringSelection also serves as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents);
    }

    public String formatTimestamp(ThreadStack dump) {
        // Times are shown as the elapsed duration since the command executor's start time, at
        // microsecond resolution, rather than as absolute time.
        return DurationFormat.formatDuration(dump.getTimestamp() - getContext().getCommandExecutor().getStartTime(),
                true, DurationFormat.Resolution.MICROSECONDS);
    }

    public void showComparison(String leftTitle, String leftDump, String rightTitle, String rightDump) {
        if (comparisonDialog == null) {
            comparisonDialog = new ThreadDumpDiffDialog(getContext());
        }
        comparisonDialog.showDiff(leftTitle, leftDump, rightTitle, rightDump);
    }

    public void compareSelectedThreads() {
        List<?> threads = threadList.getSelectedValuesList();
        // Exactly two selected items, both threads, are required. The list enables its compare
        // action for any multi-selection, so three threads, or a group among two items, end here
        // with the message.
        if (threads.size() != 2 || !(threads.get(0) instanceof ThreadRecord) || !(threads.get(1) instanceof ThreadRecord))
            DialogUtil.showMessage(this, Messages2.getString("select.two.threads.for.comparison.alert"), null, 2);
        else {
            // getSelectedValuesList returns items in list order, so the thread higher in the list
            // becomes the left side.
            ThreadRecord left = (ThreadRecord) threads.get(0);
            ThreadRecord right = (ThreadRecord) threads.get(1);
            showComparison(describeThread(left), formatThread(left),
                    describeThread(right), formatThread(right));
        }
    }

    private String describeThread(ThreadRecord thread) {
        // For example, a thread worker-1 in group main is described as worker-1 [main].
        return thread.getThreadName() + " [" + thread.getGroupName() + "]";
    }

    @Override
    public JComponent getMainComponent() {
        return dumpList.asComponent();
    }

    @Override
    public boolean supportsFormat(SnapshotReader.RecordedState state) {
        return !state.hasThreadDumps();
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        return getSection();
    }
}
