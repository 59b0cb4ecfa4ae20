/*
 * Shows the attachable HotSpot JVMs in a sortable, filterable, single-selection table and turns
 * the chosen row into an attach or HPROF heap dump request for its AttachHost. Subclasses supply
 * the JVM list through loadJvms, which JvmTableModel calls on a SwingWorker. The result is kept in
 * pendingJvms, reduced by filterJvms using the show flags of the session config, and then replaces
 * the table rows, with the previous selection restored by JVM id. While the panel is shown, a
 * timer asks for a reload every second, but a new load only starts when no worker is running and
 * the panel is not paused. Selection changes, double-clicks and the heap dump button all report to
 * the host, which calls back into canStart, isReady and getResult. pendingType carries a heap dump
 * request through that round trip and is cleared once it is read.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.ColorIcon;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.TableFilterField;
import com.welneria.framework.gui.TableScrollPane;
import com.welneria.framework.gui.sort.SortTableModel;
import com.welneria.framework.gui.table.GridTable;
import com.install4j.api.Util;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.attach.Attachable;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.startcenter.ActionType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractAttachPanel
extends AttachPanel {
    public static final String HEAP_DUMP_BUTTON_NAME = "heapDumpOnlyButton";
    private static final Icon WARNING_ICON = DialogUtil.loadIcon("warning_triangle_16.png");
    private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);
    private static final Color AGENT_LOADED_COLOR = SizeConstants.PROFILED_BACKGROUND;
    private static final Color CONNECTED_COLOR = SizeConstants.CONNECTED_BACKGROUND;
    private static final Color OFFLINE_COLOR = SizeConstants.OFFLINE_BACKGROUND;
    private static final int COLUMN_PID = 0;
    private static final int COLUMN_NAME = 1;
    private static final int COLUMN_EXTRA = 2;
    /**
     * The text filter matches only the PID and process name columns.
     */
    private static final int[] FILTER_COLUMNS = new int[]{0, 1};
    private static final int REFRESH_DELAY_MS = 1000;
    private TableFilterField filterField;
    private GridTable jvmTable;
    private DefaultOverlayable overlay;
    private JvmTableModel tableModel;
    private TableScrollPane tableScrollPane;
    private StyledLabel headerLabel;
    private JvmSelectionModel filterPanel;
    private HintLabel heapDumpPanel;
    private JButton heapDumpButton;
    private Timer refreshTimer;
    private StyledLabel warningLabel;
    private HintLabel noJvmsLabel;
    /**
     * True while applyJvms replaces the rows and restores the selection, so the selection listener
     * does not notify the host for each intermediate change.
     */
    private boolean updating;
    /**
     * Null means a normal attach. The heap dump button sets it to TYPE_ATTACH_HPROF; getResult and
     * reset clear it.
     */
    private ActionType pendingType;
    /**
     * Selection captured in setShown before the table is cleared, so the first reload can select
     * the same JVM again. findMatching uses it once.
     */
    private Attachable savedJvm;
    /**
     * While true, reloadAsync returns at once, so timer ticks start no loads.
     */
    private boolean paused;

    public AbstractAttachPanel(AttachHost attachHost) {
        super(attachHost);
    }

    /**
     * The constructor does not call this, so a subclass must call it once, after its own fields
     * are set. createComponents must run first because layoutComponents and addListeners use the
     * components it makes.
     */
    protected void buildUi() {
        this.createComponents();
        this.layoutComponents();
        this.addListeners();
    }

    /**
     * Runs on a SwingWorker background thread for every reload, so it must not touch Swing
     * components directly. filterJvms treats a null result as an empty list.
     */
    protected abstract List<Attachable> loadJvms();

    /**
     * Shown with getNoJvmsText only when all filters are selected and a load returned no JVMs at
     * all.
     */
    protected abstract String getWarningText();

    protected abstract String getNoJvmsText();

    protected void createComponents() {
        this.tableModel = new JvmTableModel();
        this.filterField = new TableFilterField(this.tableModel, FILTER_COLUMNS);
        this.filterField.setBackground(new Color(this.filterField.getTextField().getBackground().getRGB()));
        this.filterField.setHintText("Filter");
        // The table sorts the filter field's display model, so a view row passes through two
        // mappings, sort and then filter, before it reaches the model (see getAttachTarget).
        this.jvmTable = new GridTable(new SortTableModel(this.filterField.getDisplayTableModel()){

            {
                // Makes sorting go through getComparator, so the PID column gets the numeric order
                // below.
                this.setAlwaysUseComparators(true);
            }

            @Override
            protected Comparator getComparator(int column) {
                // the PID column sorts numerically, falling back to text order
                if (column == 0) {
                    // For "9" and "10" the int keys 9 and 10 put "9" first, where text order would
                    // put "10" first. Values that do not parse get key 0 and are then ordered by
                    // their text.
                    return Comparator.comparingInt(value -> {
                        try {
                            return Integer.parseInt(value.toString());
                        }
                        catch (NumberFormatException numberFormatException) {
                            return 0;
                        }
                    }).thenComparing(Object::toString);
                }
                return super.getComparator(column);
            }
        });
        this.jvmTable.setFilterColumns(FILTER_COLUMNS);
        this.jvmTable.setColumnAutoResizable(true);
        // 3 is JTable.AUTO_RESIZE_LAST_COLUMN.
        this.jvmTable.setAutoResizeMode(3);
        this.jvmTable.setMultiColumnSortable(false);
        this.jvmTable.sortColumn(0);
        this.jvmTable.getTableHeader().setReorderingAllowed(false);
        TableColumnModel tableColumnModel = this.jvmTable.getColumnModel();
        tableColumnModel.getColumn(0).setPreferredWidth(50);
        tableColumnModel.getColumn(1).setPreferredWidth(400);
        // 0 is ListSelectionModel.SINGLE_SELECTION. canStart and getAttachTarget read a single
        // selected row.
        this.jvmTable.getSelectionModel().setSelectionMode(0);
        this.filterField.setTable(this.jvmTable);
        this.tableScrollPane = new TableScrollPane(this.jvmTable, 22, 31);
        this.tableScrollPane.setPreferredSize(new Dimension(100, 250));
        // The "Searching" label covers the table. clearJvms shows it; applyJvms hides it once a
        // load result has arrived, and setPaused(true) also hides it.
        this.overlay = new DefaultOverlayable(this.tableScrollPane);
        JLabel label = new JLabel("Searching for JVMs ...");
        label.setEnabled(false);
        this.overlay.addOverlayComponent(label, 0);
        this.headerLabel = new StyledLabel();
        this.filterPanel = new JvmSelectionModel(this);
        // Each tick only schedules a reload. reloadAsync skips it while paused or while a previous
        // worker is still running, so slow loads never pile up.
        this.refreshTimer = new Timer(1000, actionEvent -> SwingUtilities.invokeLater(() -> this.tableModel.reloadAsync()));
        this.warningLabel = new StyledLabel(WARNING_ICON);
        this.warningLabel.setVisible(false);
        this.noJvmsLabel = new HintLabel("");
        this.noJvmsLabel.setVisible(false);
        this.heapDumpButton = new JButton("Heap Dump Only");
        this.heapDumpButton.setName(HEAP_DUMP_BUTTON_NAME);
        this.heapDumpPanel = new HintLabel(this.getHeapDumpHint(), new JComponent[]{this.heapDumpButton});
    }

    protected String getHeapDumpHint() {
        return "If you only need to analyze the heap with minimum overhead, you can take an <b>HPROF heap dump</b>.<p>Not all features are available, but the <b>overhead is minimal</b>. The snapshot is saved to a file and displayed in the heap walker.</p>";
    }

    protected void layoutComponents() {
        // There are five rows: the header, the growing table overlay, the legend, the filter field
        // and the warning line. On platforms other than Windows an unrelated gap is added above
        // the first row.
        this.setLayout(new MigLayout("wrap, insets 0", "[grow]", (Util.isWindows() ? "" : "unrel") + "[][grow][]unrel[]unrel[]"));
        // With split, the header label, filter panel and any components from addExtraComponents
        // all share the first row; the newline on the overlay starts the table row.
        this.add(new JLabel("Displayed HotSpot JVMs: "), "split, sgx header");
        this.add(this.headerLabel);
        this.add(this.filterPanel);
        this.addExtraComponents();
        this.add(this.overlay, "newline, grow");
        this.add(new JLabel("Legend: "), "split");
        this.add(this.createLegendPanel(), "wrap");
        this.add(this.filterField, "growx");
        // hidemode 3 makes hidden labels take no space, so the warning line collapses when nothing
        // is shown.
        this.add(this.warningLabel, "hidemode 3, split, gapbottom unrel");
        this.add(this.noJvmsLabel, "hidemode 3, gapbottom unrel");
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Pausing hides the search overlay, because no load will finish to hide it. Unpausing does
        // not reload by itself.
        if (paused) {
            this.overlay.setOverlayVisible(false);
        }
    }

    /**
     * Hook for components on the header row; by default it adds nothing.
     */
    protected void addExtraComponents() {
    }

    @Override
    public void addButtons(JPanel jPanel) {
        super.addButtons(jPanel);
        jPanel.add(this.heapDumpPanel, "tag ok, w pref!");
        jPanel.add(this.heapDumpButton, "tag ok, sgy buttons");
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // The heap dump controls are visible only while the panel is active.
        this.heapDumpButton.setVisible(active);
        this.heapDumpPanel.setVisible(active);
    }

    @Override
    public SessionConfig getSessionConfig() {
        // Builds a new config on each call, with only the attach flag, name and session type set.
        SessionConfig sessionConfig = new SessionConfig();
        sessionConfig.setAttached(true);
        sessionConfig.setName("Local attach");
        sessionConfig.setSessionType(SessionType.LOCAL_ATTACH);
        return sessionConfig;
    }

    protected void addListeners() {
        // Each selection change made by the user notifies the host. While applyJvms restores a
        // selection the call is skipped, and applyJvms makes it once afterwards.
        this.jvmTable.getSelectionModel().addListSelectionListener(listSelectionEvent -> {
            if (!this.updating) {
                this.getHost().setOpenEnabled(false);
            }
        });
        this.jvmTable.addMouseListener(new MouseAdapter(){

            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // A double-click on a selected row acts like Open, through the host.
                if (mouseEvent.getClickCount() == 2 && AbstractAttachPanel.this.jvmTable.getSelectedRow() > -1) {
                    AbstractAttachPanel.this.getHost().initComponents();
                }
            }
        });
        this.heapDumpButton.addActionListener(actionEvent -> {
            // pendingType is set before the host is called, so isReady and getResult in that round
            // trip see the heap dump request.
            this.pendingType = ActionType.TYPE_ATTACH_HPROF;
            this.getHost().initComponents();
        });
    }

    protected void refreshJvms() {
        // Clearing first cancels any running worker. Otherwise reloadAsync would skip the new load
        // while the old worker is still busy.
        this.tableModel.clearJvms();
        this.tableModel.reloadAsync();
    }

    private JPanel createLegendPanel() {
        JPanel jPanel = new JPanel(new MigLayout("insets 0"));
        jPanel.add(new JLabel(new ColorIcon(EditorUiUtils.adjustColor(AGENT_LOADED_COLOR))));
        jPanel.add(new JLabel("Profiling agent loaded"), "gapright unrel");
        jPanel.add(new JLabel(new ColorIcon(EditorUiUtils.adjustColor(CONNECTED_COLOR))));
        jPanel.add(new JLabel("ZendeNo GUI connected"), "gapright unrel");
        jPanel.add(new JLabel(new ColorIcon(EditorUiUtils.adjustColor(OFFLINE_COLOR))));
        jPanel.add(new JLabel("Offline mode"), "gapright unrel");
        return jPanel;
    }

    @Override
    public ActionType getResult() {
        // The request is returned once and then cleared, so the next call yields TYPE_ATTACH
        // unless the button is pressed again.
        if (this.pendingType != null) {
            ActionType startCenterResult = this.pendingType;
            this.pendingType = null;
            return startCenterResult;
        }
        return ActionType.TYPE_ATTACH;
    }

    protected ActionType getPendingType() {
        return this.pendingType;
    }

    @Override
    public void reset() {
        this.pendingType = null;
    }

    @Override
    public void updateState() {
        super.updateState();
        // The heap dump button is enabled only while a row is selected.
        this.heapDumpButton.setEnabled(this.canStart());
    }

    @Override
    public boolean canStart() {
        return this.jvmTable.getSelectedRow() != -1;
    }

    @Override
    public void setShown(boolean shown) {
        super.setShown(shown);
        if (shown) {
            // The filter selection is restored from the saved show flags each time the panel is
            // shown.
            SessionConfig sessionConfig = this.getConfigProvider().getSessionConf();
            if (sessionConfig != null) {
                ArrayList<JvmLocation> arrayList = new ArrayList<JvmLocation>();
                if (sessionConfig.isShowUnprofiledJvms()) {
                    arrayList.add(JvmLocation.FILTER_NOT_PROFILED);
                }
                if (sessionConfig.isShowProfiledJvms()) {
                    arrayList.add(JvmLocation.FILTER_PROFILED);
                }
                if (sessionConfig.isShowBusyJvms()) {
                    arrayList.add(JvmLocation.FILTER_BUSY);
                }
                this.filterPanel.setSelectedFilters(arrayList);
            }
            // The target must be captured before clearSelection, which would make getAttachTarget
            // return null.
            this.savedJvm = this.getAttachTarget();
            this.jvmTable.clearSelection();
            // Scrolling the zero-size rectangle at the origin into view returns the table to its
            // top.
            this.jvmTable.scrollRectToVisible(EMPTY_RECT);
            this.refreshJvms();
            this.refreshTimer.start();
        } else {
            // When hidden, the timer stops so no reloads run in the background.
            this.refreshTimer.stop();
            this.jvmTable.cleanUp();
        }
        super.setVisible(shown);
    }

    @Override
    public boolean isReady() {
        Attachable javaProcess = this.getAttachTarget();
        // Checks run in order: offline JVMs, JVMs already connected to a GUI, agent protocol
        // compatibility, and then a confirmation for older JVMs that already have an agent loaded.
        // Any failure shows a dialog and returns false.
        if (javaProcess.isOffline()) {
            DialogUtil.showMessage(this, "Attach not supported", "It is not possible to attach a ZendeNo GUI to a JVM that is profiled in offline mode.\n\nYou can use the command line executable \"jpcontroller\" to record data and save snapshots.", 0);
            return false;
        }
        if (javaProcess.isConnectedToGui()) {
            DialogUtil.showMessage(this, "Attach not supported", "Only one ZendeNo GUI can be connected to a JVM at the same time.\n\nIf possible, please detach the other ZendeNo GUI first.", 0);
            return false;
        }
        // A missing protocol version counts as compatible, and a version string parsing to 63
        // counts as compatible. A string such as "abc" throws and leaves compatible false, so the
        // incompatibility dialog is shown.
        boolean compatible = false;
        try {
            if (javaProcess.getProtocolVersion() != null) {
                compatible = Integer.parseInt(javaProcess.getProtocolVersion()) == 63;
            } else {
                compatible = true;
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (!compatible) {
            DialogUtil.showMessage(this, "Attach not supported", "A profiling agent of an incompatible version of ZendeNo is loaded in the selected JVM.\n\nIf a profiling agent is already loaded, you can only attach with the same version of the ZendeNo GUI.", 0);
            return false;
        }
        // Not asked for heap dump requests. For a normal attach to a JVM with an agent loaded and
        // major version below 12, only an explicit confirmation proceeds.
        if (this.pendingType != ActionType.TYPE_ATTACH_HPROF && javaProcess.isAgentLoaded() && javaProcess.getMajorVersion() < 12 && !DialogUtil.showConfirmDialog(this, "DANGER!", "The selected JVM uses class sharing\n\nUnder some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.\nTo avoid this problem, start the JVM with the VM parameter \"-Xshare:off\".\n\nDo you wish to proceed with attaching anyway?", DialogOption.CANCEL, DialogOption.CANCEL, 2).isConfirmed()) {
            return false;
        }
        return true;
    }

    @Override
    public Attachable getAttachTarget() {
        // The selected view row is mapped through the table's sort order and then through the
        // filter model to an index into the rows. For example, view row 0 may be sorted row 3,
        // which may be filter row 5, which is jvms index 5.
        int selectedRow = this.jvmTable.getSelectedRow();
        if (selectedRow > -1) {
            FilterableTableModel filterableTableModel = (FilterableTableModel)this.filterField.getDisplayTableModel();
            int actualRow = filterableTableModel.getActualRowAt(this.jvmTable.getActualRowAt(selectedRow));
            return (Attachable)this.tableModel.getJvms().get(actualRow);
        }
        return null;
    }

    /**
     * Persists the three show flags, then filters the last loaded list again without a new load.
     * Nothing happens when there is no session config.
     */
    public void applyFilters(List<JvmLocation> list) {
        SessionConfig sessionConfig = this.getConfigProvider().getSessionConf();
        if (sessionConfig != null) {
            sessionConfig.setShowUnprofiledJvms(list.contains(JvmLocation.FILTER_NOT_PROFILED));
            sessionConfig.setShowProfiledJvms(list.contains(JvmLocation.FILTER_PROFILED));
            sessionConfig.setShowBusyJvms(list.contains(JvmLocation.FILTER_BUSY));
            this.tableModel.applyJvms();
            ConfigManager.getInstance().saveAsync();
        }
    }

    /**
     * A null session config shows every category. JVMs whose isFilteredOut is true never appear.
     */
    private List<Attachable> filterJvms(List<Attachable> list) {
        SessionConfig sessionConfig = this.getConfigProvider().getSessionConf();
        boolean showUnprofiled = sessionConfig == null || sessionConfig.isShowUnprofiledJvms();
        boolean showProfiled = sessionConfig == null || sessionConfig.isShowProfiledJvms();
        boolean showBusy = sessionConfig == null || sessionConfig.isShowBusyJvms();
        if (list == null) {
            list = Collections.emptyList();
        }
        ArrayList<Attachable> arrayList = new ArrayList<Attachable>();
        for (Attachable javaProcess : list) {
            if (javaProcess.isFilteredOut()) continue;
            // A JVM is busy when a GUI is connected or it runs in offline mode. A busy JVM is
            // listed when busy JVMs are shown, and an idle profiled JVM when profiled JVMs are
            // shown.
            boolean busy = javaProcess.isConnectedToGui() || javaProcess.isOffline();
            boolean profiled = javaProcess.isProfiled();
            if (busy && showBusy) {
                arrayList.add(javaProcess);
                continue;
            }
            if (!busy && profiled && showProfiled) {
                arrayList.add(javaProcess);
                continue;
            }
            // A JVM that has not been kept yet is still listed if it is unprofiled and unprofiled
            // JVMs are shown. So a busy, unprofiled JVM with showBusy false and showUnprofiled
            // true still appears, while a busy, profiled one is dropped.
            if (profiled || !showUnprofiled) continue;
            arrayList.add(javaProcess);
        }
        return arrayList;
    }

    private class JvmTableModel
    extends AbstractTableModel
    implements StyleModel {
        /**
         * The filtered rows currently shown. The list is replaced as a whole, never modified.
         */
        private List<Attachable> jvms = Collections.emptyList();
        /**
         * A single instance is reused for every cell, so getCellStyleAt resets it on each call.
         */
        private CellStyle cellStyle = new CellStyle();
        /**
         * The last unfiltered load result, kept so that filter changes can be applied without
         * reloading. It is null until a load finishes and again after clearJvms.
         */
        private List<Attachable> pendingJvms;
        private SwingWorker worker;

        public List<Attachable> getJvms() {
            return this.jvms;
        }

        public void clearJvms() {
            this.pendingJvms = null;
            if (this.worker != null) {
                // cancel(true) interrupts the load. done() then sees isCancelled and drops the
                // stale result.
                this.worker.cancel(true);
                this.worker = null;
            }
            this.jvms = Collections.emptyList();
            this.fireTableDataChanged();
            AbstractAttachPanel.this.overlay.setOverlayVisible(true);
        }

        public void reloadAsync() {
            if (AbstractAttachPanel.this.paused) {
                return;
            }
            // At most one worker runs at a time. A request made while one is busy is dropped, not
            // queued.
            if (this.worker == null || this.worker.isDone()) {
                this.worker = new SwingWorker<List<Attachable>, Void>(){

                    protected List<Attachable> loadInBackground() {
                        return AbstractAttachPanel.this.loadJvms();
                    }

                    @Override
                    protected void done() {
                        if (this.isCancelled()) {
                            return;
                        }
                        try {
                            // done() runs on the event dispatch thread, so the rows and the
                            // selection are updated there.
                            JvmTableModel.this.pendingJvms = (List)this.get();
                            JvmTableModel.this.applyJvms();
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    protected List<Attachable> doInBackground() throws Exception {
                        return this.loadInBackground();
                    }
                };
                this.worker.execute();
            }
        }

        public void applyJvms() {
            if (this.pendingJvms != null) {
                // Only a real load result hides the search overlay. A call with no load result yet
                // leaves it showing.
                AbstractAttachPanel.this.overlay.setOverlayVisible(false);
            }
            List<Attachable> list = AbstractAttachPanel.this.filterJvms(this.pendingJvms);
            // The match must be found before jvms is replaced, because getAttachTarget maps the
            // selected row through the current rows.
            Attachable javaProcess = this.findMatching(list);
            // The viewport position is captured before the rows change and restored below, so
            // periodic reloads do not make the view jump.
            Rectangle rectangle = AbstractAttachPanel.this.tableScrollPane.getViewport().getViewRect();
            this.jvms = list;
            if (this.pendingJvms == null) {
                return;
            }
            AbstractAttachPanel.this.updating = true;
            try {
                this.fireTableDataChanged();
                if (javaProcess != null) {
                    // indexOf gives a model index in the filtered list; getSortedRowAt turns it
                    // into the view row to select.
                    int sortedRow = AbstractAttachPanel.this.jvmTable.getSortedRowAt(this.jvms.indexOf(javaProcess));
                    AbstractAttachPanel.this.jvmTable.getSelectionModel().setSelectionInterval(sortedRow, sortedRow);
                } else {
                    AbstractAttachPanel.this.jvmTable.clearSelection();
                }
                AbstractAttachPanel.this.tableScrollPane.scrollRectToVisible(rectangle);
            }
            finally {
                AbstractAttachPanel.this.updating = false;
            }
            // One notification after the rows are replaced, in place of those skipped while
            // updating was set.
            AbstractAttachPanel.this.getHost().setOpenEnabled(false);
            // The size check uses the unfiltered load result, so the warning appears only when no
            // JVM was found at all, not when the filters hide every JVM.
            if (AbstractAttachPanel.this.filterPanel.isAllSelected() && this.pendingJvms.size() == 0) {
                StyledLabelBuilder.setStyledText(AbstractAttachPanel.this.warningLabel, AbstractAttachPanel.this.getWarningText());
                AbstractAttachPanel.this.warningLabel.setVisible(true);
                AbstractAttachPanel.this.noJvmsLabel.setHtml(AbstractAttachPanel.this.getNoJvmsText(), 500);
                AbstractAttachPanel.this.noJvmsLabel.setVisible(true);
            } else {
                AbstractAttachPanel.this.warningLabel.setVisible(false);
                AbstractAttachPanel.this.noJvmsLabel.setVisible(false);
            }
        }

        private Attachable findMatching(List<Attachable> list) {
            // The current selection wins. Only when nothing is selected is the saved JVM used, and
            // it is cleared so it applies to one reload only.
            Attachable javaProcess = AbstractAttachPanel.this.getAttachTarget();
            if (javaProcess == null) {
                javaProcess = AbstractAttachPanel.this.savedJvm;
                AbstractAttachPanel.this.savedJvm = null;
            }
            if (javaProcess != null) {
                for (Attachable javaProcess2 : list) {
                    // Matched by id, since each reload brings new Attachable objects.
                    if (javaProcess2.getId() != javaProcess.getId()) continue;
                    return javaProcess2;
                }
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return this.jvms.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0: {
                    return "PID";
                }
                case 1: {
                    return "Process Name";
                }
            }
            // Only columns 0 and 1 exist; any other index throws.
            throw new RuntimeException(String.valueOf(column));
        }

        @Override
        public Object getValueAt(int row, int column) {
            Attachable javaProcess = this.jvms.get(row);
            switch (column) {
                case 0: {
                    return javaProcess.getId();
                }
                case 1: {
                    return javaProcess.getDisplayName();
                }
            }
            throw new RuntimeException(String.valueOf(column));
        }

        @Override
        public CellStyle getCellStyleAt(int row, int column) {
            Attachable javaProcess = this.jvms.get(row);
            // Both colors are reset first because the style object is shared between cells.
            this.cellStyle.setForeground(null);
            this.cellStyle.setBackground(null);
            if (column == 1 && javaProcess.getDisplayName().equals("<unknown>")) {
                this.cellStyle.setForeground(UIManager.getColor("Label.disabledForeground"));
            }
            // When several states apply, background color follows this priority: GUI connected,
            // then offline, then agent loaded.
            if (javaProcess.isConnectedToGui()) {
                this.cellStyle.setBackground(CONNECTED_COLOR);
            } else if (javaProcess.isOffline()) {
                this.cellStyle.setBackground(OFFLINE_COLOR);
            } else if (javaProcess.isProfiled()) {
                this.cellStyle.setBackground(AGENT_LOADED_COLOR);
            }
            return this.cellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }
    }
}
