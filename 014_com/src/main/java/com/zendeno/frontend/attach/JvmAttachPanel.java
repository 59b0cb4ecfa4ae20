/*
 * Abstract panel that lists attachable HotSpot JVMs in a sortable, quick-filterable table and
 * validates the chosen one before an attach. While shown, a one-second timer reloads the list
 * through the subclass's loadJvms on a SwingWorker. Each result is kept unfiltered, filtered by
 * the busy, profiled and unprofiled flags stored in the host's SessionConfig, and pushed into the
 * table, which keeps the previous selection by ID and keeps the scroll position. Row colors mark
 * agent state, and a heap-dump button turns the next attach into an HPROF request that
 * getSourceType hands out once. Subclasses supply the loader and the empty-list texts, and they
 * call initComponents themselves.
 */
package com.zendeno.frontend.attach;

import com.app.ui.ColorSwatchIcon;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchTable;
import com.install4j.api.Util;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.SourceType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public abstract class JvmAttachPanel extends AttachModePanel
{
    public static final String HEAP_DUMP_ONLY_BUTTON_NAME = "heapDumpOnlyButton";

    private static final Icon WARNING_ICON = IconLoader.getIcon("warning_triangle_16.png");

    /**
     * Scrolling to this empty rectangle moves the viewport back to the top-left corner.
     */
    private static final Rectangle EMPTY_BOUNDS = new Rectangle(0, 0, 0, 0);
    private static final Color OK_COLOR = new Color(0xccffcc);
    private static final Color ERROR_COLOR = new Color(0xffcccc);
    private static final Color OFFLINE_COLOR = new Color(0xcccccc);
    private static final int ID_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    private static final int EXTRA_COLUMN = 2;
    /**
     * Only the ID and process-name columns take part in filtering and quick search.
     */
    private static final int[] FILTER_COLUMNS = new int[]{ID_COLUMN, NAME_COLUMN};
    private static final int REFRESH_DELAY_MS = 1000;

    private QuickTableFilterField filterField;
    private QuickSearchTable table;

    private DefaultOverlayable overlay;
    private JvmTableModel tableModel;
    private JScrollPane scrollPane;
    private StyledLabel descriptionLabel;
    private JvmFilterSelector filterPanel;

    private ComponentGroup heapDumpPanel;
    private JButton heapDumpButton;
    private Timer refreshTimer;
    private StyledLabel warningLabel;
    private ComponentGroup noJvmsPanel;
    /**
     * True while applyJvms rebuilds the rows and reselects, so the selection listener does not
     * call the host for these programmatic changes.
     */
    private boolean updating;
    /**
     * One-shot request set by the heap-dump button; getSourceType consumes it and prepare clears
     * it.
     */
    private SourceType requestedAttachType;
    /**
     * Target remembered when the panel is shown; findMatchingJvm uses it once to reselect that JVM
     * after the next load.
     */
    private JvmDescriptor preselectedJvm;
    /**
     * While true, reloadJvms starts no load, so the refresh timer does nothing.
     */
    private boolean loadingSuppressed;

    public JvmAttachPanel(AttachHost attachHost)
    {
        super(attachHost);
    }

    /**
     * The constructor builds no components, so subclasses call this once their own fields are set.
     */
    protected void initComponents()
    {
        createComponents();
        layoutComponents();
        addListeners();
    }

    protected abstract List<JvmDescriptor> loadJvms();

    protected abstract String getWarningText();

    protected abstract String getNoJvmsMessage();

    protected void createComponents()
    {
        tableModel = new JvmTableModel();
        // The filter field wraps the model, and the table shows the filter field's display model.
        // Table rows are therefore view rows and must be mapped back to the model with
        // getActualRowAt.
        filterField = new QuickTableFilterField(tableModel, FILTER_COLUMNS);
        filterField.setBackground(new Color(filterField.getTextField().getBackground().getRGB()));
        filterField.setHintText("Filter");

        table = new QuickSearchTable(filterField.getDisplayTableModel());
        table.setSearchColumns(FILTER_COLUMNS);
        table.setColumnAutoResizable(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setMultiColumnSortable(false);
        table.sortColumn(ID_COLUMN);

        JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setReorderingAllowed(false);

        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(ID_COLUMN).setPreferredWidth(50);
        columnModel.getColumn(NAME_COLUMN).setPreferredWidth(400);

        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        filterField.setTable(table);

        scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(100, 250));

        overlay = new DefaultOverlayable(scrollPane);
        JLabel overlayLabel = new JLabel("Searching for JVMs ...");
        overlayLabel.setEnabled(false);
        overlay.addOverlayComponent(overlayLabel, SwingConstants.CENTER);

        descriptionLabel = new StyledLabel();

        filterPanel = new JvmFilterSelector(this);
        // Fires every second while the panel is shown; reloadJvms ignores ticks while a load is
        // still running, so loads never overlap.
        refreshTimer = new Timer(REFRESH_DELAY_MS, e -> SwingUtilities.invokeLater(() -> tableModel.reloadJvms()));
        warningLabel = new StyledLabel(WARNING_ICON);
        warningLabel.setVisible(false);

        noJvmsPanel = new ComponentGroup("");
        noJvmsPanel.setVisible(false);

        heapDumpButton = new JButton("Heap Dump Only");
        heapDumpButton.setName(HEAP_DUMP_ONLY_BUTTON_NAME);
        heapDumpPanel = new ComponentGroup(getDescriptionHtml(), new JComponent[]{heapDumpButton});
    }

    protected String getDescriptionHtml()
    {
        return "If you only need to analyze the heap with minimum overhead, you can take an <b>HPROF heap " +
                "dump</b>.<p>Not all features are available, but " +
                "the <b>overhead is minimal</b>. The snapshot is saved to a file and displayed in the heap walker.</p>";
    }

    protected void layoutComponents()
    {
        // On non-Windows platforms an extra unrelated gap is placed before the first row.
        setLayout(new MigLayout("wrap, insets 0", "[grow]", (Util.isWindows() ? "" : "unrel") + "[][grow][]unrel[]unrel[]"));

        add(new JLabel("Displayed HotSpot JVMs: "), "split, sgx header");
        add(descriptionLabel);
        add(filterPanel);
        addExtraComponents();

        add(overlay, "newline, grow");

        add(new JLabel("Legend: "), "split");
        add(createLegendPanel(), "wrap");
        add(filterField, "growx");

        // With hidemode 3 the hidden warning and no-JVMs panel take no space until applyJvms shows
        // them.
        add(warningLabel, "hidemode 3, split, gapbottom unrel");
        add(noJvmsPanel, "hidemode 3, gapbottom unrel");
    }

    public void setLoadingSuppressed(boolean loadingSuppressed)
    {
        this.loadingSuppressed = loadingSuppressed;
        // Hides the searching overlay, which would otherwise stay up because no load will run to
        // hide it.
        if (loadingSuppressed) {
            overlay.setOverlayVisible(false);
        }
    }

    protected void addExtraComponents()
    {
    }

    @Override
    public void setContainer(JPanel container)
    {
        super.setContainer(container);
        // The heap-dump description and button go into the dialog's button row, not into this
        // panel.
        container.add(heapDumpPanel, "tag ok, w pref!");
        container.add(heapDumpButton, "tag ok, sgy buttons");
    }

    @Override
    public void setActive(boolean active)
    {
        super.setActive(active);
        heapDumpButton.setVisible(active);
        heapDumpPanel.setVisible(active);
    }

    @Override
    public SessionConfig createSettings()
    {
        // A fresh config for a local attach, separate from the holder's config that stores the
        // filter flags.
        SessionConfig sc = new SessionConfig();
        sc.updateSessionId(true);
        sc.setSessionName("Local attach");
        sc.setType(SessionType.LOCAL_ATTACH);
        return sc;
    }

    protected void addListeners()
    {
        // Lets the host re-evaluate its Open button when the user changes the selection; skipped
        // while applyJvms is updating.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!updating)
                getHost().setBusy(false);
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on a selected row acts like Open.
                if (e.getClickCount() == 2 && table.getSelectedRow() > -1)
                    getHost().onSettingsChanged();
            }
        });

        // Marks the next attach as an HPROF heap dump and runs the host's validation at once.
        heapDumpButton.addActionListener(e -> {
            requestedAttachType = SourceType.TYPE_ATTACH_HPROF;
            getHost().onSettingsChanged();
        });
    }

    protected void refreshJvmList()
    {
        // clearJvms cancels any running load and nulls the loader first, so reloadJvms is not
        // blocked and starts a fresh load.
        tableModel.clearJvms();
        tableModel.reloadJvms();
    }

    private JPanel createLegendPanel()
    {
        JPanel legendPanel = new JPanel(new MigLayout("insets 0"));

        // These colors match the row backgrounds set in getCellStyleAt.
        legendPanel.add(new JLabel(new ColorSwatchIcon(SwingLafUtils.getShadedColor(OK_COLOR))));
        legendPanel.add(new JLabel("Profiling agent loaded"), "gapright unrel");

        legendPanel.add(new JLabel(new ColorSwatchIcon(SwingLafUtils.getShadedColor(ERROR_COLOR))));
        legendPanel.add(new JLabel("ZendeNo GUI connected"), "gapright unrel");

        legendPanel.add(new JLabel(new ColorSwatchIcon(SwingLafUtils.getShadedColor(OFFLINE_COLOR))));
        legendPanel.add(new JLabel("Offline mode"), "gapright unrel");

        return legendPanel;
    }

    @Override
    public SourceType getSourceType()
    {
        // Example: after the heap-dump button, the first call returns TYPE_ATTACH_HPROF and clears
        // the request, so later calls return TYPE_ATTACH.
        if (requestedAttachType != null) {
            SourceType result = requestedAttachType;
            requestedAttachType = null;
            return result;
        }
        return SourceType.TYPE_ATTACH;
    }

    protected SourceType getRequestedAttachType()
    {
        return requestedAttachType;
    }

    @Override
    public void prepare() {
        requestedAttachType = null;
    }

    @Override
    public void refresh() {
        super.refresh();
        // The heap-dump button follows the same rule as Open: a row must be selected.
        heapDumpButton.setEnabled(isAvailable());
    }

    @Override
    public boolean isAvailable()
    {
        return table.getSelectedRow() != -1;
    }

    @Override
    public void setShowing(boolean show)
    {
        super.setShowing(show);
        if (show) {
            // The filter checkboxes are synced from the stored flags; with no config the selector
            // keeps its state.
            SessionConfig sc = getSettings().getSessionConf();
            if (sc != null) {
                List<JvmFilter> filterList = new ArrayList<>();
                if (sc.isShowUnprofiledJvms())
                    filterList.add(JvmFilter.FILTER_NOT_PROFILED);
                if (sc.isShowProfiledJvms())
                    filterList.add(JvmFilter.FILTER_PROFILED);
                if (sc.isShowBusyJvms())
                    filterList.add(JvmFilter.FILTER_BUSY);
                filterPanel.setSelectedFilters(filterList);
            }
            // The current target is saved before the selection is cleared, so the next applyJvms
            // can reselect it by ID.
            preselectedJvm = getAttachTarget();
            table.clearSelection();
            table.scrollRectToVisible(EMPTY_BOUNDS);
            refreshJvmList();
            // The timer runs only while the panel is shown; hiding stops it.
            refreshTimer.start();
        } else refreshTimer.stop();
        super.setVisible(show);
    }

    @Override
    public boolean isSelectionValid()
    {
        // Expects a selected row, because getAttachTarget returns null when none is selected. The
        // checks run in this order: offline, already connected, protocol version, class sharing.
        // The first failure shows a message and returns false.
        JvmDescriptor selectedJvm = getAttachTarget();
        if (selectedJvm.isOffline()) {
            IconLoader.showMessage(this, "Attach not supported",
                    "It is not possible to attach a ZendeNo GUI to a JVM that is profiled in offline mode.\n\n" +
                    "You can use the command line executable \"jpcontroller\" to record data and save snapshots.", 0);
            return false;
        }
        if (selectedJvm.isConnectedToGui()) {
            IconLoader.showMessage(this, "Attach not supported",
                    "Only one ZendeNo GUI can be connected to a JVM at the same time.\n\n" +
                    "If possible, please detach the other ZendeNo GUI first.", 0);
            return false;
        }
        // an already loaded agent must use the same protocol version as this GUI
        boolean validVersion = false;
        // A null protocol version is accepted. A value that does not parse as an integer lands in
        // the catch and leaves validVersion false, so it is rejected, as is any number other than
        // 59, such as "58".
        try {
            if (selectedJvm.getProtocolVersion() != null) {
                validVersion = Integer.parseInt(selectedJvm.getProtocolVersion()) == 59;
            } else validVersion = true;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        if (!validVersion) {
            IconLoader.showMessage(this, "Attach not supported",
                    "A profiling agent of an incompatible version of ZendeNo is loaded in the selected JVM.\n\n" +
                    "If a profiling agent is already loaded, you can only attach with the same version of the ZendeNo GUI.", 0);
            return false;
        }

        // The class-sharing warning is skipped for heap dumps; otherwise only an explicit proceed
        // in the dialog lets the attach continue.
        if (requestedAttachType != SourceType.TYPE_ATTACH_HPROF && selectedJvm.isClassDataSharing() &&
                !IconLoader.showConfirmDialog(this, "DANGER!",
                        "The selected JVM is a client JVM that uses class sharing\n" +
                        "Under some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.\n" +
                        "To avoid this problem, start the JVM with the VM parameters \"-server\" or \"-Xshare:off\".\n\n" +
                        "Do you wish to proceed with attaching anyway?", ProceedOption.CANCEL, ProceedOption.CANCEL, 2).isProceed())
        {
            return false;
        }

        return true;
    }

    @Override
    public JvmDescriptor getAttachTarget()
    {
        int row = table.getSelectedRow();
        if (row > -1) {
            // The table is sorted and filtered, so the view row is mapped to the model row; view
            // row 0 after sorting by ID may be model row 3, for example.
            return tableModel.getJvms().get(table.getActualRowAt(row));
        }
        return null;
    }

    public void applyTypeFilter(List<JvmFilter> filterList) {
        // Stores the flags in the config, re-filters the last loaded list without a new load, and
        // saves the settings in the background; with no config nothing happens.
        SessionConfig sc = getSettings().getSessionConf();
        if (sc != null) {
            sc.setShowUnprofiledJvms(filterList.contains(JvmFilter.FILTER_NOT_PROFILED));
            sc.setShowProfiledJvms(filterList.contains(JvmFilter.FILTER_PROFILED));
            sc.setShowBusyJvms(filterList.contains(JvmFilter.FILTER_BUSY));
            tableModel.applyJvms();
            ProfilerConfig.getInstance().saveAsync();
        }
    }

    private List<JvmDescriptor> filterJvms(List<JvmDescriptor> jvms)
    {
        SessionConfig sc = getSettings().getSessionConf();
        // With no config every category is shown.
        boolean showUnprofiled = sc == null || sc.isShowUnprofiledJvms();
        boolean showProfiled = sc == null || sc.isShowProfiledJvms();
        boolean showBusy = sc == null || sc.isShowBusyJvms();

        List<JvmDescriptor> result = new ArrayList<>();
        // A null list, as after a failed load, gives an empty result.
        if (jvms != null) {
            for (JvmDescriptor jvmDescriptor : jvms) {
                if (jvmDescriptor.matchesLauncherBitness())
                    continue;
                boolean busy = jvmDescriptor.isConnectedToGui() || jvmDescriptor.isOffline();
                boolean profiled = jvmDescriptor.isProfiled();
                // A JVM passes if any clause matches, so a busy, unprofiled JVM still shows with
                // busy hidden as long as unprofiled JVMs are shown.
                if (busy && showBusy || (!busy && profiled && showProfiled) || (!profiled && showUnprofiled)) {
                    result.add(jvmDescriptor);
                }
            }
        }
        return result;
    }

    /**
     * Holds two lists: pendingJvms is the last unfiltered load result and jvms holds the filtered
     * rows shown. Keeping pendingJvms lets a filter change re-run without loading again.
     */
    private class JvmTableModel extends AbstractTableModel implements StyleModel
    {
        private List<JvmDescriptor> jvms;
        private CellStyle cellStyle;
        private List<JvmDescriptor> pendingJvms;
        private SwingWorker loader;

        private JvmTableModel()
        {
            jvms = Collections.emptyList();
            cellStyle = new CellStyle();
        }

        public List<JvmDescriptor> getJvms()
        {
            return jvms;
        }

        public void clearJvms()
        {
            // Dropping the pending list makes a later applyJvms, such as from a filter change,
            // yield no rows until the next load completes.
            pendingJvms = null;
            if (loader != null) {
                // cancel(true) interrupts the worker, and its done method checks isCancelled and
                // discards the result.
                loader.cancel(true);
                loader = null;
            }
            this.jvms = Collections.emptyList();
            fireTableDataChanged();
            overlay.setOverlayVisible(true);
        }

        public void reloadJvms()
        {
            // No load starts while loading is suppressed or while the previous worker is still
            // running.
            if (!loadingSuppressed &&(loader == null || loader.isDone())) {
                loader = new SwingWorker()
                {
                    protected List<JvmDescriptor> fetchJvms()
                    {
                        // Runs on the worker's background thread, not on the event thread.
                        return loadJvms();
                    }

                    @Override
                    protected void done()
                    {
                        // done runs on the event dispatch thread, so the table can be updated
                        // here.
                        if (!isCancelled()) {
                            try {
                                // A null result from loadJvms, as after a handled failure, leaves
                                // pendingJvms null, and applyJvms then skips the table update.
                                pendingJvms = (List<JvmDescriptor>) get();
                                applyJvms();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    protected Object doInBackground() throws Exception
                    {
                        return fetchJvms();
                    }
                };
                loader.execute();
            }
        }

        public void applyJvms()
        {
            // Only an actual load result hides the searching overlay.
            if (pendingJvms != null)
                overlay.setOverlayVisible(false);

            List<JvmDescriptor> filteredJvms = filterJvms(pendingJvms);
            // The match must be found before jvms is replaced, because getAttachTarget reads the
            // selected row from the current list.
            JvmDescriptor previousJvm = findMatchingJvm(filteredJvms);

            // The view position is taken before the data change and restored afterwards, so each
            // timer reload keeps the scroll position.
            Rectangle viewPosition = scrollPane.getViewport().getViewRect();
            jvms = filteredJvms;
            if (pendingJvms != null) {
                updating = true;
                try {
                    fireTableDataChanged();
                    if (previousJvm != null) {
                        // jvms.indexOf gives the model index, and getSortedRowAt turns it into the
                        // view row to select.
                        int row = table.getSortedRowAt(jvms.indexOf(previousJvm));
                        table.getSelectionModel().setSelectionInterval(row, row);
                    } else table.clearSelection();
                    scrollPane.scrollRectToVisible(viewPosition);
                } finally {
                    updating = false;
                }
                // One host update after the batch replaces the listener calls that updating
                // suppressed.
                getHost().setBusy(false);
                // The warning appears only when all filters are on and the load found no JVM at
                // all, not when rows are merely filtered out.
                if (filterPanel.isAllSelected() && pendingJvms.size() == 0) {
                    StyledLabelBuilder.setStyledText(warningLabel, getWarningText());
                    warningLabel.setVisible(true);
                    noJvmsPanel.setWrappedText(getNoJvmsMessage(), 500);
                    noJvmsPanel.setVisible(true);
                } else {
                    warningLabel.setVisible(false);
                    noJvmsPanel.setVisible(false);
                }
            }
        }

        private JvmDescriptor findMatchingJvm(List<JvmDescriptor> filteredJvms)
        {
            // The current selection wins; the remembered preselection is used, and then cleared,
            // only when nothing is selected.
            JvmDescriptor actualJvm = getAttachTarget();
            if (actualJvm == null) {
                actualJvm = preselectedJvm;
                preselectedJvm = null;
            }
            if (actualJvm != null) {
                for (JvmDescriptor jvmDescriptor : filteredJvms) {
                    // Compares IDs, so a descriptor from a new load matches the earlier selection.
                    if (jvmDescriptor.getId().equals(actualJvm.getId())) {
                        return jvmDescriptor;
                    }
                }
            }
            return null;
        }

        @Override
        public int getRowCount()
        {
            return jvms.size();
        }

        @Override
        public int getColumnCount()
        {
            // Only the ID and name columns are shown.
            return 2;
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            switch (columnIndex) {
                case ID_COLUMN:
                    return "ID";
                case NAME_COLUMN:
                    return "Process Name";
                case EXTRA_COLUMN:
                    break;
            }
            throw new RuntimeException(String.valueOf(columnIndex));
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            JvmDescriptor jvmDescriptor = jvms.get(rowIndex);
            switch (columnIndex) {
                case ID_COLUMN:
                    return jvmDescriptor.getId();
                case NAME_COLUMN:
                    return jvmDescriptor.getDisplayName();
                default:
                    break;
            }
            throw new RuntimeException(String.valueOf(columnIndex));
        }

        public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
        {
            JvmDescriptor jvmDescriptor = jvms.get(rowIndex);
            // One CellStyle is shared by all cells, so both colors are reset before each use.
            cellStyle.setForeground(null);
            cellStyle.setBackground(null);

            if (columnIndex == NAME_COLUMN && jvmDescriptor.getDisplayName().equals("<unknown>"))
                cellStyle.setForeground(UIManager.getColor("Label.disabledForeground"));
            // Background priority is GUI connected, then offline, then profiled; all other rows
            // keep the default background.
            if (jvmDescriptor.isConnectedToGui())
                cellStyle.setBackground(ERROR_COLOR);
            else if (jvmDescriptor.isOffline())
                cellStyle.setBackground(OFFLINE_COLOR);
            else if (jvmDescriptor.isProfiled())
                cellStyle.setBackground(OK_COLOR);

            return cellStyle;
        }

        public boolean isCellStyleOn()
        {
            return true;
        }
    }
}
