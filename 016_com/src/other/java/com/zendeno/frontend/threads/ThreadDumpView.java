/*
 * Shows, records, exports and compares thread dumps of a profiled session. takeThreadDump sends a
 * THREAD_DUMP request; onDumpResult adds each non-empty result to dumpList on the Swing event
 * thread. setCurrentDump turns a dump into a grouped thread list, and selecting a thread fills the
 * stack frame pane through updateStackFrames. buildThreadTreeModel is shared by the list, the
 * clipboard text and the comparison text, while HTML export walks threadList's current model. The
 * savedDump selector decides the layout: when it is null, isSaved is true and only the split pane
 * is shown. Otherwise a start card, a header with toggles and the dump list are added.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.IconResource;
import com.welneria.framework.gui.ListSupport;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.toolbar.MenuModel;
import com.welneria.framework.gui.toolbar.ToolbarModel;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.core.connection.RequestType;
import com.zendeno.core.connection.data.DumpResult;
import com.zendeno.core.connection.data.ThreadFilter;
import com.zendeno.core.connection.requests.ThreadDumpRequest;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.DumpKind;
import com.zendeno.core.dump.DumpRequest;
import com.zendeno.core.dump.MethodInfo;
import com.zendeno.core.dump.Record;
import com.zendeno.core.dump.SingleThreadDump;
import com.zendeno.core.dump.StackFrame;
import com.zendeno.core.dump.ThreadEntry;
import com.zendeno.core.series.DumpRecorder;
import com.zendeno.frontend.Alerts;
import com.zendeno.frontend.AppResources;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ui.filter.AvailabilityModel;
import com.zendeno.frontend.filter.FilterListener;
import com.zendeno.frontend.ui.filter.FrontendView;
import com.zendeno.frontend.ui.filter.TimeFormat;
import com.zendeno.frontend.ui.filter.WindowFactory;
import com.zendeno.frontend.ui.filter.actions.RecordButton;
import com.zendeno.frontend.ui.filter.panels.PressButtonPanel;
import com.zendeno.frontend.ui.filter.threadlist.ThreadGroupEntry;
import com.zendeno.frontend.ui.filter.threadlist.ThreadGroupModel;
import com.zendeno.frontend.ui.filter.threadlist.ThreadIconRenderer;
import com.zendeno.frontend.ui.filter.threadlist.ThreadIcons;
import com.zendeno.frontend.view.ViewAvailability;
import com.zendeno.frontend.view.ViewCategory;
import com.zendeno.frontend.view.ViewContent;
import com.zendeno.frontend.view.ViewHost;
import com.zendeno.frontend.view.common.StackFrameList;
import com.zendeno.frontend.view.common.StackTraceFormatter;
import com.zendeno.frontend.view.threads.selector.DumpSelector;
import com.zendeno.session.SessionManager;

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

public class ThreadDumpView extends FilterListener<MainFrame> implements ViewContent {
    /**
     * Key of the card that prompts the user to take a dump; it is shown until dumps exist or while
     * the registry is inactive.
     */
    private static final String THREAD_DUMP_START_KEY = "threadDumpStart";
    /**
     * When null, isSaved is true, and the start card, the header, and the toolbar and menu entries
     * for this selector are all left out.
     */
    private DumpSelector savedDump;
    private ThreadDumpList dumpList;
    private ThreadList threadList;
    private ScrollPane threadListScroll;
    private StackFrameList stackFrameList;
    private ScrollPane stackFrameScroll;
    private JideSplitPane splitPane;
    private DefaultOverlayable overlayable;
    /**
     * lockInfo from the latest takeThreadDump; the result handler reads it later when adding dumps
     * to the list.
     */
    private boolean recording;
    /**
     * Dump whose threads are listed; updateStackFrames and threadToText read it, and a null value
     * disables the record button.
     */
    private ThreadEntry currentDump;
    private ThreadCompareDialog compareDialog;
    /**
     * Optional store of earlier dumps; updateContent loads from it when it is set.
     */
    private DumpRecorder dumpRecorder;

    /**
     * Static so it can be called in the super(...) argument list, before the instance exists.
     */
    private static AvailabilityModel<MainFrame> createAvailability(ViewHost host) {
        ViewAvailability availability = (ViewAvailability)host.getAvailabilityFactory().create();
        availability.setHeapHidden(false);
        return availability;
    }

    /**
     * Only a view without a selector gets a title; one with a selector gets the THREAD_DUMPS
     * category instead.
     */
    public ThreadDumpView(ViewHost host, DumpSelector dumpSelector) {
        super(host, createAvailability(host));
        savedDump = dumpSelector;
        if(savedDump == null) {
            setTitle(Messages.getString("thread.dump.view.title"));
        }
        else {
            setCategory(ViewCategory.THREAD_DUMPS);
        }
    }

    /**
     * Calls the superclass method because getParentView is overridden below to return this value,
     * so calling it here would recurse.
     */
    public ViewHost getHost() {
        return (ViewHost)super.getParentView();
    }

    /**
     * True exactly when no dump selector was given.
     */
    public boolean isSaved() {
        return savedDump == null;
    }

    /**
     * A result with no dumps changes nothing; otherwise the card switch and the list update run on
     * the Swing event thread.
     */
    private void onDumpResult(DumpResult result) {
        if(result.getDumps().size() > 0) {
            SwingUtilities.invokeLater(() -> {
                showCard("enabled");
                dumpList.addDumps(result.getDumps(), recording);
            });
        }
    }

    /**
     * Uses lockInfo false, so the recording flag is cleared and no bookmark is added.
     */
    public void refreshDumps() {
        takeThreadDump(false);
    }

    public void setDumpRecorder(DumpRecorder dumpRecorder) {
        this.dumpRecorder = dumpRecorder;
    }

    public void exportDumps(DumpRecorder dumpRecorder) {
        dumpRecorder.storeDumps(dumpList.getDumps());
    }

    @Override
    public void clearData() {
        super.clearData();
        dumpList.setDumps(Collections.emptyList());
    }

    /**
     * While the registry is active, stored dumps are loaded first, with null treated as empty, and
     * a fresh dump is then requested. For example, a recorder holding 3 dumps shows the "enabled"
     * card and lists those 3; the new dump is appended when its result arrives. An empty recorder
     * shows the start card until then.
     */
    @Override
    public void updateContent() {
        super.updateContent();
        if(((MainFrame)getFrame()).getViewRegistry().isActive()) {
            if(dumpRecorder != null) {
                List<ThreadEntry> dumps = dumpRecorder.getDumps();
                if(dumps == null) {
                    dumps = Collections.emptyList();
                }
                if(dumps.size() > 0) {
                    showCard("enabled");
                }
                else {
                    showCard(THREAD_DUMP_START_KEY);
                }
                dumpList.setDumps(dumps);
            }
            refreshDumps();
        }
        else {
            showCard(THREAD_DUMP_START_KEY);
        }
    }

    @Override
    public void updateActions() {
        super.updateActions();
        updateAction(getRecordButton());
    }

    @Override
    protected WindowFactory<? extends FilterListener> createWindowFactory(Window owner) {
        return new ThreadDumpViewFactory(owner, this);
    }

    /**
     * Export setting choosing between every listed dump and only the selected ones.
     */
    private boolean useAllDumps() {
        return SessionManager.getInstance().getSettings().getExportSettings().isExportAllDumps();
    }

    /**
     * A rule goes between dumps but not before the first one, so 3 dumps produce 2 rules. The
     * method returns true whatever is written.
     */
    @Override
    protected boolean exportHtml(final PrintWriter writer, final File baseDirectory) {
        boolean needSeparator = false;
        for(final ThreadEntry dump : useAllDumps() ? dumpList.getDumps() : dumpList.getSelectedDumps()) {
            if(needSeparator) {
                writer.println("<hr size=\"1\"/>");
            }
            writeDump(writer, baseDirectory, dump);
            needSeparator = true;
        }

        return true;
    }

    /**
     * Writes one dump as nested HTML lists: a heading with the dump time, then one entry per
     * thread group with its threads. Thread names and groups come from threadList's current model,
     * while each stack trace is looked up by thread id in the given dump.
     */
    private void writeDump(final PrintWriter writer, final File baseDirectory, final ThreadEntry dump) {
        final String label;
        {
            // The thread group icon is copied into the export directory so the page can reference
            // it by a relative url.
            label = ((IconResource)ThreadIcons.THREAD_GROUP).getPath();
            HtmlExport.copyResource(label, baseDirectory);
        }

        // write summary info
        {
            writer.print("<p>Thread dump taken at ");
            writer.print("<b>");
            writer.print(formatDumpTime(dump));
            writer.print("</b>");
            writer.println(":</p>");
        }

        writer.print("<ul style=\"list-style: none;\">");

        // write threads
        {
            final String prefix = "&nbsp;&nbsp;";
            final String separator = "<br/>\n&nbsp;&nbsp;at ";
            // Reused for every thread: set to that thread's icon, it writes an image file under
            // baseDirectory and returns its path.
            final ThreadIconRenderer depictionManager = new ThreadIconRenderer(Color.BLACK, null);
            final ThreadGroupModel model = (ThreadGroupModel)threadList.getModel();
            model.visit(new ThreadGroupModel.Visitor() {
                // Set once a group's list has been opened, so endGroup knows there is markup to
                // close.
                boolean groupOpen;

                @Override
                public void visit(Object value) {
                    if(value instanceof ThreadGroupEntry) {
                        // Closes the previous group's nested list before this group's item is
                        // written.
                        endGroup();
                        groupOpen = true;

                        ThreadGroupEntry group = (ThreadGroupEntry)value;
                        writer.print("<li style=\"background: url(");
                        HtmlExport.writeUrl(writer, label);
                        writer.println(") left top no-repeat; padding-left: 24px\">Thread group <b>");
                        writer.print(group.getName());
                        writer.println("</b>:");

                        writer.print("<ul>");
                    }
                    else if(value instanceof Record) {
                        Record thread = (Record)value;
                        writer.print("<li style=\"list-style-image: url(");
                        depictionManager.setIcon(model.getIcon(thread));
                        String icon = depictionManager.export(baseDirectory);
                        HtmlExport.writeUrl(writer, icon);
                        writer.println(");\">Thread <b>");
                        writer.print(thread.getThreadName());
                        writer.println("</b>:");

                        SingleThreadDump singleThread = dump.getThreadDump(thread.getThreadId());
                        // A thread listed in the model but missing from this dump gets a note
                        // instead of frames.
                        if(singleThread == null) {
                            writer.print("<br/>");
                            writer.println("Stack trace not found");
                        }
                        else {
                            // The separator is printed before the formatter output as well as
                            // passed to it.
                            writer.print(separator);
                            writer.print(StackTraceFormatter.format(((MainFrame)getFrame()).getSessionController(), singleThread.getStackFrames(),
                                    separator,
                                    false));
                        }
                        writer.print("<br/><br/>");
                    }
                }

                // Writes closing tags only after at least one group has been opened.
                @Override
                public void endGroup() {
                    if(groupOpen) {
                        writer.println("</ul></li>");
                    }
                }
            });
        }

        writer.println("</ul>");
    }

    /**
     * The stack frame pane is wrapped in an overlay whose disabled label asks for a thread
     * selection; the split pane puts the thread list above the frames.
     */
    @Override
    protected void createComponents() {
        super.createComponents();

        dumpList = new ThreadDumpList(this);

        threadList = new ThreadList(this);
        threadListScroll = new ScrollPane(threadList);

        stackFrameList = new StackFrameList((MainFrame)getFrame());
        stackFrameList.setModel(new DefaultListModel());
        stackFrameScroll = new ScrollPane(stackFrameList);
        overlayable = new DefaultOverlayable(stackFrameScroll);

        JLabel selectThread = new JLabel(Messages.getString("select.a.thread.label"));
        selectThread.setEnabled(false);
        overlayable.addOverlayComponent(selectThread, SwingConstants.CENTER);

        splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.addPane(threadListScroll);
        splitPane.addPane(overlayable);
    }

    /**
     * Two layouts. Without a selector, the split pane fills the panel. With one, "[][grow]" gives
     * two columns: the header goes in cell (0,0), the split pane spans both rows of column 1, and
     * dumpList starts a new row in column 0. The right column takes the extra width.
     */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        if(!isSaved()) {
            // The start card is added only when a selector exists, since it needs savedDump.
            addCard(new PressButtonPanel(this, savedDump, AppResources.getString("press.button.prefix"), Messages.getString("press.record.thread.dump.suffix")),
              THREAD_DUMP_START_KEY);
        }

        JPanel content = getMainPanel();
        if(isSaved()) {
            content.setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
            content.add(splitPane, "grow");
        }
        else {
            content.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));

            JPanel headerPanel = new JPanel(new MigLayout("insets 5, fillx",
                                                          "[]push[]0[]0[]0",
                                                          "[]"));
            headerPanel.add(new JLabel(Messages.getString("thread.dumps.label")), "gapright 5");
            // Reached only when savedDump is non-null, because isSaved is false here.
            headerPanel.add(savedDump.createComponent(false));
            headerPanel.add(dumpList.getCpuToggle().createComponent(false));
            headerPanel.add(dumpList.getMonitorToggle().createComponent(false));
            headerPanel.add(dumpList.getLockToggle().createComponent(false));
            content.add(headerPanel);
            content.add(splitPane, "spany 2, grow");
            content.add(dumpList, "newline, grow");
        }

        finishLayout();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Each change of thread selection rebuilds the stack frame pane.
        threadList.addListSelectionListener(e -> updateStackFrames());
    }

    @Override
    protected void registerComponents(ToolbarModel registry) {
        super.registerComponents(registry);
        // The selector is registered only when one exists; the record button is registered in both
        // cases.
        if(!isSaved()) {
            registry.addAction(savedDump, ToolbarModel.DATA_GROUP);
            registry.addSeparator(ToolbarModel.DATA_GROUP);
        }
        registry.addAction(getRecordButton(), ToolbarModel.RECORD_GROUP);
        registry.addSeparator(ToolbarModel.RECORD_GROUP);
    }

    @Override
    protected void addComponents(MenuModel builder) {
        super.addComponents(builder);
        if(!isSaved()) {
            builder.addItem(savedDump, MenuModel.DATA_SECTION);
        }
    }

    /**
     * Sends the dump request, then stores lockInfo; the handler reads the flag later on the event
     * thread. With lockInfo true, a bookmark is also added at the session's current time.
     */
    public void takeThreadDump(boolean lockInfo) {
        ((MainFrame)getFrame()).getViewRegistry().beginUpdate();
        ((MainFrame)getFrame()).getRequestSender().execute(RequestType.THREAD_DUMP, new ThreadDumpRequest(lockInfo), DumpResult.class,
                                     this::onDumpResult);
        recording = lockInfo;

        if(lockInfo) {
            SessionController sessionController = ((MainFrame)getFrame()).getSessionController();
            sessionController.addBookmark(new DumpRequest(DumpKind.THREAD_DUMP, sessionController.getCurrentTime()), this);
        }
    }

    /**
     * The record button is enabled only for a non-null dump. The selected value is saved before
     * the model is replaced and selected again afterwards, so it is restored only if the new model
     * contains an equal entry.
     */
    public void setCurrentDump(ThreadEntry currentDump) {
        this.currentDump = currentDump;

        RecordButton recordButton = getRecordButton();
        recordButton.setEnabled(currentDump != null);
        updateAction(recordButton);

        // Save selection.
        Object selection = threadList.getSelectedValue();

        // Build thread model.
        ThreadGroupModel threadListModel = buildThreadTreeModel(currentDump);

        // The list is configured with the new model's prototype entry before the model is set.
        ListSupport.configure(threadList, threadListModel.getPrototypeEntry());
        threadList.setModel(threadListModel);

        // Restore selection.
        threadList.setSelectedValue(selection, true);
    }

    /**
     * Builds a grouped thread model; a null dump yields an empty one. Snapshots whose thread
     * cannot be resolved are logged and skipped. A thread is marked out-of-memory when its top
     * frame is the OutOfMemoryError constructor: a top frame OutOfMemoryError.<init> is marked,
     * while OutOfMemoryError.getMessage is not.
     */
    private ThreadGroupModel buildThreadTreeModel(ThreadEntry dump) {
        // Build thread model.
        ThreadGroupModel model = new ThreadGroupModel(false, getHost().getGroupingSettings());
        if(dump == null) {
            return model;
        }

        SessionController sessionController = ((MainFrame)getFrame()).getSessionController();
        List<SingleThreadDump> snapshots = dump.getThreadDumps();
        List<Record> activeThreads = new ArrayList<>(snapshots.size());
        for(SingleThreadDump snapshot : snapshots) {
            Record thread = snapshot.resolveThread(sessionController);
            if(thread != null) {
                activeThreads.add(thread);

                model.addThread(thread, snapshot.getState());

                List<StackFrame> frames = snapshot.getStackFrames();
                if(frames != null && frames.size() > 0) {
                    MethodInfo topFrameInfo = ((MainFrame)getFrame()).getSessionController().getMethodInfo(frames.get(0).getMethodId());
                    ClassDesc topClassDesc = topFrameInfo.getClassDesc();
                    if(topClassDesc != null && topClassDesc.getClassName().equals(OutOfMemoryError.class.getName())) {
                        if(topFrameInfo.getMethodName().equals("<init>")) {
                            model.markOutOfMemory(thread);
                        }
                    }
                }
            }
            else {
                System.err.println("Thread " + snapshot + " not found");
            }
        }
        // The full list is set only after every thread has been added.
        model.setThreads(activeThreads);
        return model;
    }

    /**
     * The frame list is cleared on every call. Only a Record selection fills it, so group rows,
     * multiple-choice gaps and an empty selection leave it empty and show the hint. A selection is
     * only possible after setCurrentDump has built a model, so currentDump is non-null on this
     * path.
     */
    private void updateStackFrames() {
        Object selectedValue = threadList.getSelectedValue();
        boolean validSelection = selectedValue instanceof Record;

        DefaultListModel stackFrameListModel = (DefaultListModel)stackFrameList.getModel();
        stackFrameListModel.clear();
        if(validSelection) {
            long threadId = ((Record)selectedValue).getThreadId();
            SingleThreadDump snapshot = currentDump.getThreadDump(threadId);
            if(snapshot != null) {
                StackTraceFormatter.fillModel(((MainFrame)getFrame()).getSessionController(), stackFrameListModel, snapshot.getStackFrames());
            }
            else {
                System.err.println("Thread ID " + threadId + " not found");
            }
        }

        // Show hint if no thread is selected.
        overlayable.setOverlayVisible(!validSelection);
    }

    /**
     * Copies the selected dumps, each with a time header and all of its threads; a blank line goes
     * between dumps, so two dumps give header, threads, blank line, header, threads.
     */
    public void copyAllDumps() {
        StringBuilder builder = new StringBuilder();
        boolean firstDump = true;
        for(final ThreadEntry dump : dumpList.getSelectedDumps()) {
            if(firstDump) {
                firstDump = false;
            }
            else {
                builder.append("\n\n");
            }
            appendDump(dump, (List<Record>)null, builder);
        }
        copyToClipboard(builder);
    }

    /**
     * Does nothing without a current dump. Group rows in the selection are dropped, so only
     * selected threads and the groups that hold them are copied.
     */
    public void copySelectedThreads() {
        if(currentDump == null) {
            return;
        }

        List<Record> threads = new ArrayList<>();
        for(Object value : threadList.getSelectedValuesList()) {
            if(value instanceof Record) {
                threads.add((Record)value);
            }
        }

        StringBuilder builder = new StringBuilder();
        appendDump(currentDump, threads, builder);
        copyToClipboard(builder);
    }

    /**
     * Text of every thread in the dump, without the time header.
     */
    public String dumpToText(ThreadEntry dump) {
        StringBuilder builder = new StringBuilder();
        appendThreads(dump, (List<Record>)null, builder);
        return builder.toString();
    }

    /**
     * Always looks the thread up in currentDump, whatever dump it came from.
     */
    public String threadToText(Record thread) {
        StringBuilder builder = new StringBuilder("Stack trace:");
        appendStackTrace(currentDump, thread, builder);
        return builder.toString();
    }

    private void appendDump(ThreadEntry dump, List<Record> activeThreads, StringBuilder builder) {
        appendDumpHeader(dump, builder);
        appendThreads(dump, activeThreads, builder);
    }

    private void appendDumpHeader(ThreadEntry dump, StringBuilder builder) {
        builder.append("Thread dump at ");
        builder.append(formatDumpTime(dump));
        builder.append("\n\n");
    }

    /**
     * Builds a fresh model for the given dump instead of reading threadList. A null filter prints
     * every group and thread; otherwise a group header appears only if it holds a filtered thread.
     * Threads are indented two spaces, and frames four spaces after "at".
     */
    private void appendThreads(ThreadEntry dump, final List<Record> threadFilter, final StringBuilder builder) {
        ThreadGroupModel model = buildThreadTreeModel(dump);
        model.visit(new ThreadGroupModel.Visitor() {
            @Override
            public void visit(Object value) {
                if(value instanceof ThreadGroupEntry) {
                    ThreadGroupEntry group = (ThreadGroupEntry)value;
                    if(threadFilter == null || groupHasThreads(group, threadFilter)) {
                        builder.append("* Thread group \"");
                        builder.append(group.getName());
                        builder.append("\":");
                    }
                }
                else if(value instanceof Record) {
                    Record thread = (Record)value;
                    if(threadFilter == null || threadFilter.contains(thread)) {
                        builder.append("\n\n  Thread \"");
                        builder.append(thread.getThreadName());
                        builder.append("\":");

                        appendStackTrace(dump, thread, builder);
                    }
                }
            }

            @Override
            public void endGroup() {
            }
        });
        builder.append("\n");
    }

    /**
     * A thread missing from the dump gets an indented note; otherwise the separator is written,
     * then the formatter output built with that same separator.
     */
    private void appendStackTrace(ThreadEntry dump, Record thread, StringBuilder builder) {
        final String prefix = "    ";
        SingleThreadDump snapshot = dump.getThreadDump(thread.getThreadId());
        if(snapshot == null) {
            builder.append("\n");
            builder.append(prefix);
            builder.append("Stack trace not found");
        }
        else {
            final String separator = "\n    at ";

            builder.append(separator);
            builder.append(StackTraceFormatter.format(((MainFrame)getFrame()).getSessionController(), snapshot.getStackFrames(),
                                                 separator, false));
        }
    }

    /**
     * Linear scan that stops at the first thread found in the group; an empty list gives false.
     */
    private boolean groupHasThreads(ThreadGroupEntry group, List<Record> threads) {
        for(Record thread : threads) {
            if(group.getThreads().contains(thread)) {
                return true;
            }
        }
        return false;
    }

    private void copyToClipboard(StringBuilder builder) {
        // The selection object serves as both the clipboard contents and its owner.
        StringSelection sel = new StringSelection(builder.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /**
     * Formats the dump time relative to the sender's start time. For example, timestamp 5,000,000
     * and start 2,000,000 pass 3,000,000 to TimeFormat with the MICROSECONDS unit.
     */
    public String formatDumpTime(ThreadEntry dump) {
        return TimeFormat.format(dump.getTimestamp() - ((MainFrame)getFrame()).getRequestSender().getStartTime(),
                                             true, TimeFormat.Unit.MICROSECONDS);
    }

    /**
     * The dialog is created on first use and reused for later comparisons.
     */
    public void showComparison(String label1, String content1, String label2, String content2) {
        if(compareDialog == null) {
            compareDialog = new ThreadCompareDialog((MainFrame)getFrame());
        }
        compareDialog.compare(label1, content1, label2, content2);
    }

    /**
     * Requires exactly two selected entries that are both threads; otherwise an alert is shown and
     * nothing is compared. Each side is labelled "name [group]".
     */
    public void compareSelectedThreads() {
        List<Object> selection = threadList.getSelectedValuesList();
        if(selection.size() != 2 || !(selection.get(0) instanceof Record) || !(selection.get(1) instanceof Record)) {
            Alerts.show(this, Messages.getString("select.two.threads.for.comparison.alert"), null,
                                       2);
            return;
        }

        Record thread1 = (Record)selection.get(0);
        Record thread2 = (Record)selection.get(1);

        showComparison(threadLabel(thread1),
                       threadToText(thread1),
                       threadLabel(thread2),
                       threadToText(thread2));
    }

    private String threadLabel(Record thread) {
        return thread.getThreadName() + " [" + thread.getGroupName() + "]";
    }

    @Override
    public JComponent getStatusComponent() {
        return dumpList.getDumpPanel();
    }

    /**
     * Reads the first listed dump and returns a subList view of the thread's frames from
     * startIndex to the end. For example, 10 frames and startIndex 3 give frames 3 to 9, seven in
     * all. Returns null when no dumps are listed.
     */
    public List<StackFrame> getFramesFrom(long threadId, int startIndex) {
        List<ThreadEntry> dumps = dumpList.getDumps();
        if(dumps.size() > 0) {
            ThreadEntry dump = dumps.get(0);
            SingleThreadDump threadDump = dump.getThreadDump(threadId);
            List<StackFrame> frames = threadDump.getStackFrames();
            return frames.subList(startIndex, frames.size());
        }
        return null;
    }

    /**
     * Every thread entry that is not hidden is accepted.
     */
    @Override
    public boolean isThreadAccepted(ThreadFilter.Entry entry) {
        return !entry.isHidden();
    }

    @Override
    public FrontendView getParentView() {
        return getHost();
    }
}
