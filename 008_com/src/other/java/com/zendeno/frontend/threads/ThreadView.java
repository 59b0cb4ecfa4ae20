/*
 * The thread dump view. It listens on the session controller for dump responses and refresh
 * results, and adds incoming dumps to its ThreadActionIcons list on the Swing event thread.
 * Selecting a dump sets selectedDump and rebuilds the thread tree from the session's thread
 * records. Selecting a thread then fills the stack-trace list from that dump. Copy puts plain text
 * on the clipboard, and export writes HTML for the selected dumps or for all of them.
 * dumpInProgress decides whether newly arrived dumps are selected. createActions must run before
 * createComponents, which uses takeDumpAction.
 */
package com.zendeno.frontend.threads;

import com.sylanex.widgets.ScreenUtils;
import com.sylanex.widgets.ResourceIcon;
import com.sylanex.base.widgets.menus.ToolbarLayout;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideSplitPane;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.IdEntryList;
import com.zendeno.core.model.TimeSlice;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.StyledLabel;
import com.zendeno.core.model.DataType;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ThreadDumpResponse;
import com.zendeno.core.comm.message.Message;
import com.zendeno.core.comm.message.MessageListener;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.ui.views.TimeFormatter;
import com.zendeno.frontend.ui.views.actions.DataModel;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.ui.views.tree.ThreadDisplayUtil;
import com.zendeno.frontend.ui.views.tree.ThreadGroupNode;
import com.zendeno.frontend.ui.views.tree.ThreadTreeModel;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.filter.StackTraceList;
import com.zendeno.frontend.filter.StackTraceFormatter;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.MainWindow;
import com.sylanex.base.html.HtmlEscaper;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ThreadView extends SelectionView<MainWindow> implements MessageListener {

    private static final String DUMPS_VIEW_ID = "zendeno.views.threads.dumps";
    /**
     * Used both as the card name of the empty prompt panel and as the action state set when a
     * session starts.
     */
    private static final String THREAD_DUMP_START_KEY = "threadDumpStart";
    /**
     * Export option key that stores whether every dump is exported, as "true" or "false".
     */
    private static final String ALL_DUMPS_KEY = "allThreadDumps";

    /**
     * Prompt card with the take-dump action, shown under THREAD_DUMP_START_KEY.
     */
    private EmptyPanel takeDumpButton;
    private TakeThreadDumpAction takeDumpAction;

    private ThreadActionIcons dumpList;
    private JButton toolbarButton;

    private ThreadList threadList;
    private JScrollPane threadListScroll;
    private StackTraceList stackTraceList;
    private JScrollPane stackTraceScroll;
    private JideSplitPane splitPane;
    private DefaultOverlayable stackOverlay;
    private JComboBox exportChoice;

    /**
     * Passed to addDumps as its select flag, so dumps that arrive while this is true become
     * selected.
     */
    private boolean dumpInProgress;
    /**
     * Set only by selectDump. Read by updateStackTrace, copyDump and the dump list's callbacks.
     */
    private TimeSlice selectedDump;

    public ThreadView(ThreadsView parent) {
        super(parent);
        setTitle("Thread Dumps");

        SessionController sessionController = getMainWindow().getSessionController();
        // Both result types arrive through onMessage, which dispatches on the result's class.
        sessionController.registerHandler(ThreadDumpResponse.class, this);
        sessionController.registerHandler(RefreshResult.class, this);
    }

    @Override
    public String getViewId() {
        return DUMPS_VIEW_ID;
    }

    public TakeThreadDumpAction getTakeDumpAction() {
        return takeDumpAction;
    }

    @Override
    public void onMessage(Message message) {
        CommResult response = message.getResult();
        if (response instanceof ThreadDumpResponse) {
            handleDumpsMessage((ThreadDumpResponse) response);
        } else if (response instanceof RefreshResult) {
            handleDumpStateMessage((RefreshResult) response);
        }
    }

    private void handleDumpsMessage(final ThreadDumpResponse response) {
        // An empty response changes nothing.
        if (response.getDumps().size() > 0) {
            // Swing components are only changed on the event thread. The response is read again
            // when the task runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setActionState("enabled");
                    dumpList.addDumps(response.getDumps(), dumpInProgress);
                }
            });
        }
    }

    private void handleDumpStateMessage(RefreshResult response) {
        // A refresh result that reports progress leads to setDumpInProgress(false), which also
        // sends new thread description and dump requests.
        if (response.isInProgress()) setDumpInProgress(false);
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();

        // A session reset empties the dump list.
        dumpList.setItems(Collections.<TimeSlice>emptyList());
    }

    @Override
    public void onSessionStarted() {
        super.onSessionStarted();

        SessionController sessionController = getMainWindow().getSessionController();
        boolean loadingSnapshot = sessionController.isLoadingSnapshot();
        // While a snapshot is loading, new dumps cannot be taken.
        takeDumpAction.setEnabled(!loadingSnapshot);
        setActionState(THREAD_DUMP_START_KEY);
        // For a snapshot, dumps are requested with the flag false. No session marker is added, and
        // arriving dumps keep the current selection.
        if (loadingSnapshot) setDumpInProgress(false);
    }

    @Override
    public void onSessionStopped() {
        super.onSessionStopped();

        takeDumpAction.setEnabled(false);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Export state is refreshed from the current settings after every refresh.
        updateExport(getSettings());
    }

    @Override
    protected void updateOptionsPanel(JPanel optionsPanel, ExportContext.ExportSettings settings) {
        super.updateOptionsPanel(optionsPanel, settings);

        // The panel is rebuilt on every call, so repeated calls do not add the controls twice.
        optionsPanel.removeAll();
        optionsPanel.add(new JLabel("Export: "));
        // Minimum and maximum are pinned to the preferred size, so the combo box keeps a fixed
        // width in the row.
        exportChoice.setMinimumSize(exportChoice.getPreferredSize());
        exportChoice.setMaximumSize(exportChoice.getPreferredSize());
        optionsPanel.add(exportChoice);
        optionsPanel.add(Box.createHorizontalStrut(5));
        optionsPanel.add(getOpenFileCheckBox());

        // Defaults to false when the option is absent. false selects index 0, "Selected thread
        // dump", and true selects index 1, "All thread dumps".
        boolean allDumps = getBooleanOption(settings, ALL_DUMPS_KEY, false);
        exportChoice.setSelectedIndex(allDumps ? 1 : 0);
    }

    @Override
    protected void saveOpenFileOption(ExportContext.ExportSettings settings) {
        super.saveOpenFileOption(settings);

        settings.getOptions().put(ALL_DUMPS_KEY, Boolean.toString(isAllDumpsSelected()));
    }

    private boolean isAllDumpsSelected() {
        // Index 1 is the second entry, "All thread dumps", as created in createComponents.
        return exportChoice.getSelectedIndex() == 1;
    }

    @Override
    protected boolean writeBody(final PrintWriter out, final File targetFile) {

        // A rule is written before each dump except the first, so 3 dumps get 2 rules. An empty
        // selection writes nothing and still reports success.
        boolean isFirst = true;
        for (final TimeSlice group : isAllDumpsSelected() ? dumpList.getAllItems() : dumpList.getSelectedDumps()) {
            if (!isFirst) out.println("<hr size=\"1\"/>");
            isFirst = false;
            writeDumpHtml(out, targetFile, group);
        }

        return true;
    }

    private void writeDumpHtml(final PrintWriter out, final File targetFile, final TimeSlice group) {
        // Both icons are cast to ResourceIcon to get their resource paths, which the bullet styles
        // below refer to.
        String dumpIconPath = ((ResourceIcon) ThreadDisplayUtil.DUMP_ICON).getPath();
        String groupIconPath = ((ResourceIcon) ThreadDisplayUtil.GROUP_ICON).getPath();
        // Copies both icon resources for the target file, since the written list styles point at
        // them.
        HtmlEscaper.copyResource(dumpIconPath, targetFile);
        HtmlEscaper.copyResource(groupIconPath, targetFile);

        out.print("<p>Thread dump taken at ");
        out.print("<b>");
        out.print(formatDumpTime(group));
        out.print("</b>");
        out.println(":</p>");

        out.print("<ul style=\"list-style-image: url(");
        HtmlEscaper.writeUrl(out, dumpIconPath);
        out.println(");\">");
        // The thread structure comes from the tree now shown, which selectDump built for the
        // selected dump. The exported dump supplies only the stack traces, so a thread missing
        // from it prints "Stacktrace not found".
        ThreadTreeModel threadTree = (ThreadTreeModel) threadList.getModel();
        threadTree.traverse(new ThreadTreeModel.Visitor() {
            // Tracks whether a nested group list has been opened. endGroup closes that list only
            // when this is set.
            boolean groupOpened;

            @Override
            public void visit(Object node) {
                if (node instanceof ThreadGroupNode) {
                    // A new group first closes the previous group's nested list.
                    endGroup();

                    groupOpened = true;
                    ThreadGroupNode groupRecord = (ThreadGroupNode) node;
                    out.print("<li>Thread group <b>");
                    out.print(groupRecord.getName());
                    out.println("</b>:");
                    out.print("<ul style=\"list-style-image: url(");
                    HtmlEscaper.writeUrl(out, groupIconPath);
                    out.println(");\">");
                }
                else if (node instanceof ThreadRecord) {
                    ThreadRecord threadRecord = (ThreadRecord) node;
                    out.print("<li>Thread <b>");
                    out.print(threadRecord.getThreadName());
                    out.println("</b>:");

                    IdEntryList entry = group.findEntry(threadRecord.getThreadId());
                    if (entry == null) {
                        out.print("<br/>");
                        out.println("Stacktrace not found");
                    } else {
                        // The first frame gets its "at" prefix here. formatStackTrace gets the
                        // same separator, so each frame line begins with an indented "at".
                        out.print("<br/>\n&nbsp;&nbsp;at ");
                        out.print(StackTraceFormatter.formatStackTrace(getMainWindow().getSessionPanel(), entry.getEntries(), "<br/>\n&nbsp;&nbsp;at ", false));
                    }

                    out.print("<br/><br/>");
                }
            }

            @Override
            public void endGroup() {
                if (groupOpened) out.println("</ul></li>");
            }
        });
        // Closes the outer list that was opened with the dump icon.
        out.println("</ul>");
    }

    @Override
    protected void createActions() {
        super.createActions();

        // Created here because createComponents passes it to the prompt panel and to the toolbar
        // button.
        takeDumpAction = new TakeThreadDumpAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The prompt reads "Press", then the action's control, then "to take a thread dump".
        takeDumpButton = new EmptyPanel(this, takeDumpAction, "Press", "to take a thread dump");
        dumpList = new ThreadActionIcons(this);
        toolbarButton = takeDumpAction.createToolbarButton(false);
        threadList = new ThreadList(this);
        threadListScroll = new JScrollPane(threadList);
        stackTraceList = new StackTraceList(getMainWindow());
        // updateStackTrace casts this model to DefaultListModel, so it must stay one.
        stackTraceList.setModel(new DefaultListModel());
        stackTraceScroll = new JScrollPane(stackTraceList);
        stackOverlay = new DefaultOverlayable(stackTraceScroll);
        JLabel pleaseSelectLabel = new JLabel("Please select a thread");
        pleaseSelectLabel.setEnabled(false);
        // Shown over the stack trace whenever no thread is selected. updateStackTrace toggles it.
        stackOverlay.addOverlayComponent(pleaseSelectLabel, 0);
        splitPane = new JideSplitPane(0);
        splitPane.addPane(threadListScroll);
        splitPane.addPane(stackOverlay);
        // updateOptionsPanel and isAllDumpsSelected depend on the order of these entries.
        exportChoice = new JComboBox(new String[] {
                "Selected thread dump",
                "All thread dumps"
        });
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // The prompt is registered under the key that onSessionStarted passes to setActionState.
        addCard(takeDumpButton, THREAD_DUMP_START_KEY);

        JPanel contentPanel = getContentPanel();
        // Two columns with no gap between rows. The button row sits top left, the split pane fills
        // the second column across both rows, and the dump list grows under the buttons.
        contentPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[]0[grow]"));
        // "push" keeps the label at the left and packs the three buttons to the right with zero
        // gaps.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 5, fillx", "[]push[]0[]0[]0", "[]"));
        buttonPanel.add(new JLabel("Thread dumps:"), "gapright 5");
        buttonPanel.add(toolbarButton);
        buttonPanel.add(dumpList.getAddButton());
        buttonPanel.add(dumpList.getCopyButton());
        contentPanel.add(buttonPanel);
        // Small screens get an extra 1-pixel bottom gap under the split pane.
        contentPanel.add(splitPane, "spany 2, grow" + (ScreenUtils.isSmallScreen() ? ", gapbottom 1" : ""));
        contentPanel.add(dumpList, "newline, grow");
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Every change of thread selection rebuilds the stack trace pane.
        threadList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateStackTrace();
            }
        });
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);

        builder.addAction(takeDumpAction, MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // The settings action and its separator share a low priority, offset by 30.
        builder.addAction(getSettings(), MenuBuilder.PRIORITY_LOW + 30);
        builder.addSeparator(MenuBuilder.PRIORITY_LOW + 30);
    }

    @Override
    protected void buildToolbar(ToolbarLayout layout) {
        super.buildToolbar(layout);

        layout.addAction(takeDumpAction, ToolbarLayout.GROUP_TOOLBAR);
    }

    /**
     * Requests thread descriptions and then a thread dump with the given flag, and keeps the flag
     * for addDumps. Only when the flag is true is a THREAD_DUMP marker added to the session panel
     * at its current time.
     */
    public void setDumpInProgress(boolean dumpInProgress) {
        SessionController sessionController = getMainWindow().getSessionController();
        sessionController.requestThreadDescriptions();
        sessionController.requestThreadDump(dumpInProgress);
        this.dumpInProgress = dumpInProgress;
        if (dumpInProgress) {
            SessionViewPanel sessionPanel = getMainWindow().getSessionPanel();
            sessionPanel.addItem(new StyledLabel(DataType.THREAD_DUMP, sessionPanel.getCurrentTime()), this);
        }
    }

    public void selectDump(TimeSlice dump) {
        // Stored for updateStackTrace and copyDump. With null, the settings action and export are
        // disabled.
        selectedDump = dump;
        DataModel settings = getSettings();
        settings.setEnabled(dump != null);
        updateExport(settings);

        // Remembered before the model is replaced, and restored afterwards, so the same thread
        // stays selected when it is in the new dump.
        Object selectedValue = threadList.getSelectedValue();
        ThreadTreeModel model = new ThreadTreeModel(false);
        // A null dump leaves the new model empty.
        if (dump != null) {
            Map<Long, ThreadRecord> threadsById = getMainWindow().getSessionPanel().getThreadsById();
            List<IdEntryList> entries = dump.getEntries();
            List<ThreadRecord> threads = new ArrayList<ThreadRecord>(entries.size());
            for (IdEntryList entry : entries) {
                Long threadId = entry.getId();
                ThreadRecord record = threadsById.get(threadId);
                // Ids with no record in the session's map are logged and left out of the tree.
                if (record != null) threads.add(record);
                else System.err.println("Thread ID " + threadId + " not found");
            }
            model.setThreads(threads);
        }

        // The renderer comes from the new model, so it is set together with the model.
        threadList.setCellRenderer(model.getRenderer());
        threadList.setModel(model);
        threadList.setSelectedValue(selectedValue, true);
    }

    private void updateStackTrace() {
        Object selectedObject = threadList.getSelectedValue();
        boolean threadSelected = selectedObject instanceof ThreadRecord;
        DefaultListModel stackTraceModel = (DefaultListModel) stackTraceList.getModel();
        // Always cleared first, so a group node or an empty selection leaves the list empty.
        stackTraceModel.clear();
        if (threadSelected) {
            long threadId = ((ThreadRecord) selectedObject).getThreadId();
            // Assumes selectedDump is not null whenever a thread is selected, which holds because
            // the tree only has threads after selectDump was given a dump.
            IdEntryList entry = selectedDump.findEntry(threadId);
            if (entry == null) System.err.println("Thread ID " + threadId + " not found");
            else StackTraceFormatter.fillModelFromFrames(getMainWindow().getSessionPanel(), stackTraceModel, entry.getEntries());
        }

        // The "Please select a thread" overlay shows whenever the selection is not a ThreadRecord,
        // for example a group node.
        stackOverlay.setOverlayVisible(!threadSelected);
    }

    public void copyDump(final boolean selectedOnly) {
        // Without a selected dump nothing is copied.
        if (selectedDump == null) return;

        Object selectedObject = threadList.getSelectedValue();
        final ThreadRecord selectedRecord;
        if (selectedOnly) {
            // In selectedOnly mode a group or an empty selection copies nothing.
            if (!(selectedObject instanceof ThreadRecord)) return;
            selectedRecord = (ThreadRecord) selectedObject;
        } else {
            selectedRecord = null;
        }

        final StringBuffer buf = new StringBuffer();
        buf.append("Thread dump at ");
        buf.append(formatDumpTime(selectedDump));
        buf.append("\n\n");

        ThreadTreeModel threadTree = (ThreadTreeModel) threadList.getModel();
        threadTree.traverse(new ThreadTreeModel.Visitor() {
            @Override
            public void visit(Object node) {
                if (node instanceof ThreadGroupNode) {
                    ThreadGroupNode groupRecord = (ThreadGroupNode) node;
                    // In selectedOnly mode only the group that contains the chosen thread gets a
                    // header, written as * Thread group "name":.
                    if (!selectedOnly || groupRecord.getThreads().contains(selectedRecord)) {
                        buf.append("* Thread group \"");
                        buf.append(groupRecord.getName());
                        buf.append("\":");
                    }
                }
                else if (node instanceof ThreadRecord) {
                    ThreadRecord threadRecord = (ThreadRecord) node;
                    // Each matching thread adds a blank line, the thread name and its frames
                    // indented by four spaces after "at".
                    if (!selectedOnly || threadRecord.equals(selectedRecord)) {
                        buf.append("\n\n  Thread \"");
                        buf.append(threadRecord.getThreadName());
                        buf.append("\":");

                        IdEntryList entry = selectedDump.findEntry(threadRecord.getThreadId());
                        if (entry == null) {
                            buf.append("\n");
                            buf.append("    ");
                            buf.append("Stacktrace not found");
                        } else {
                            buf.append("\n    at ");
                            buf.append(StackTraceFormatter.formatStackTrace(getMainWindow().getSessionPanel(), entry.getEntries(), "\n    at ", false));
                        }
                    }
                }
            }

            @Override
            public void endGroup() {}
        });
        buf.append("\n");

        StringSelection contents = new StringSelection(buf.toString());
        // The selection object is also the clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents);
    }

    /**
     * Subtracts the session controller's getBytesReceived value from the dump timestamp and
     * formats the result in microsecond precision, as the dump list renderer does. This keeps the
     * list, the copies and the exports showing the same time.
     */
    private String formatDumpTime(TimeSlice group) {
        MainWindow mainWindow = getMainWindow();
        SessionController sessionController = mainWindow.getSessionController();
        String formattedTime = TimeFormatter.format(group.getTimestamp() - sessionController.getBytesReceived(),
                true, TimeFormatter.Precision.MICROSECONDS);
        return formattedTime;
    }
}
