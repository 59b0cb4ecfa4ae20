/*
 * Shows a dialog that lists local JVMs found through the attach API, lets the user pick one and
 * checks it before handing the attach on to the base dialog. The inner table model scans on one
 * background thread and publishes its result through a shared field. A one-second Swing timer
 * reads that field while the dialog is visible, so the list stays current and the event thread
 * blocks for at most 200 ms per tick. Which JVMs appear depends on three state flags kept in the
 * main window's filter settings. The checkbox combo writes those flags, while the summary label
 * and the state filter read them, and every change clears and rescans the table. Selection and
 * scroll position carry across each refresh by matching process ids.
 */
package com.zendeno.frontend.attach;

import com.sylanex.widgets.StartupBaseDialog;
import com.sylanex.widgets.ColorSwatch;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.widgets.BusyDialogRunner;
import com.sylanex.ui.widgets.table.SortedTable;
import com.sylanex.ui.widgets.HtmlLabel;
import com.sylanex.ui.widgets.ResourceIcon;
import com.sylanex.ui.widgets.CheckBoxComboButton;
import com.sylanex.ui.widgets.DialogResult;
import com.install4j.api.Util;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.FilterSettings;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.elevation.ElevationCancelledException;
import com.zendeno.frontend.elevation.ElevationHelper;
import com.zendeno.frontend.elevation.HelperStartException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class AttachPanel extends StartupBaseDialog {

    /**
     * Key under which the base dialog stores this dialog's session data, returned by
     * getSessionKey.
     */
    public static final String SESSION_KEY = "zendeno.sessions.application.attach";
    public static final Icon DANGER_ICON = GuiHelper.loadIcon("danger_64.png");
    private static final Icon WARNING_ICON = GuiHelper.loadIcon("warning_triangle_16.png");
    private static final Icon SHIELD_ICON = GuiHelper.loadIcon("shield_16.png");

    /**
     * Zero-size rectangle at the origin; scrolling to it in setVisible moves the table back to its
     * top.
     */
    private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);

    private static final Color LOADED_COLOR = new Color(204, 255, 204);
    private static final Color GUI_CONNECTED_COLOR = new Color(255, 204, 204);
    private static final Color OFFLINE_COLOR = new Color(204, 204, 204);
    /**
     * Row states used by filterJvms: a JVM with a GUI connected or in offline mode counts as
     * profiled, and any other counts as not profiled.
     */
    private static final int STATE_NOT_PROFILED = 0;
    private static final int STATE_PROFILED = 1;
    private static final int STATE_BUSY = 2;
    /**
     * Model columns (ID and process name) that both the quick filter field and the table may
     * filter on.
     */
    private static final int[] VISIBLE_COLUMNS = new int[] {0, 1};
    private static final int REFRESH_INTERVAL_MS = 1000;
    /**
     * These labels are the combo's items and also the values compared when its selection is read
     * back, so the two uses must stay identical.
     */
    private static final String NOT_PROFILED_LABEL = "Not profiled";
    private static final String PROFILED_LABEL = "Profiled";
    private static final String BUSY_LABEL = "Busy";

    private MainWindow frame;
    private JToggleButton showServicesButton;
    private QuickTableFilterField filterField;
    private SortedTable jvmTable;
    private DefaultOverlayable overlay;
    private JvmTableModel tableModel;
    private JScrollPane scrollPane;
    private StyledLabel summaryLabel;
    private CheckBoxListComboBox stateFilterCombo;
    /**
     * Set by attach from the selected row and cleared by reset; callers read it through
     * getSelectedJvm after the dialog closes.
     */
    private JvmProcess selectedJvm;
    private Timer refreshTimer;
    /**
     * Held by scanJvms around the services step, so the elevating flag is checked and set by one
     * scan at a time.
     */
    private final Object listLock = new Object();
    /**
     * True while the service helper is being started under a busy dialog; a scan that finds it set
     * skips the service listing instead of starting a second elevation.
     */
    private boolean elevating = false;
    /**
     * One worker thread, so scans never overlap; refresh also submits a new scan only when the
     * previous future is done.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private StyledLabel warningLabel;
    private HtmlLabel troubleshootLabel;

    public AttachPanel(MainWindow frame) {
        super(frame.getFrame());
        this.frame = frame;
        initDialog();
    }

    @Override protected String getSessionKey() {
        return SESSION_KEY;
    }

    @Override protected String getDialogTitle() {
        return "Select A Local JVM";
    }

    /**
     * The table sits on the filter field's display model, so row indexes seen in the table are
     * view indexes and must be mapped back to the model's list.
     */
    @Override protected void initComponents() {
        super.initComponents();
        showServicesButton = new JToggleButton("Show Services", SHIELD_ICON, false);
        // The services toggle is shown only on Windows XP or later; elsewhere it stays unselected
        // and scanJvms never lists services.
        showServicesButton.setVisible(Util.isAtLeastWindowsXP());
        tableModel = new JvmTableModel();
        filterField = new QuickTableFilterField(tableModel, VISIBLE_COLUMNS);
        jvmTable = new SortedTable(filterField.getDisplayTableModel());
        jvmTable.setFilterableColumns(VISIBLE_COLUMNS);
        jvmTable.setColumnAutoResizable(true);
        jvmTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        jvmTable.setMultiColumnSortable(false);
        jvmTable.sortColumn(0);
        final TableColumnModel columnModel = jvmTable.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(50);
        columnModel.getColumn(1).setPreferredWidth(400);
        jvmTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        filterField.setTable(jvmTable);
        scrollPane = new JScrollPane(jvmTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        overlay = new DefaultOverlayable(scrollPane);
        // Overlay text shown over the empty table until a scan result arrives; clear shows it
        // again and refresh hides it once a result is present.
        final JLabel label = new JLabel("Searching for JVMs ...");
        label.setEnabled(false);
        overlay.addOverlayComponent(label, SwingConstants.CENTER);
        summaryLabel = new StyledLabel();
        updateSummary();
        final String[] ss = {
                NOT_PROFILED_LABEL, PROFILED_LABEL, BUSY_LABEL};
        // The item order here matches the order used in setVisible and updateSummary; the
        // button-only combo shows its checkbox list in a popup.
        stateFilterCombo = new CheckBoxListComboBox(ss, String[].class) {
            @Override public AbstractButton createButtonComponent() {
                return new CheckBoxComboButton(this);
            }
        };
        stateFilterCombo.setEditable(false);
        stateFilterCombo.setButtonOnly(true);
        // The timer fires on the event thread every second, but only while the dialog is visible,
        // because setVisible starts and stops it.
        refreshTimer = new Timer(REFRESH_INTERVAL_MS, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                tableModel.refresh();
            }
        });
        // The warning and troubleshooting labels stay hidden until refresh finds no JVM while all
        // three states are shown.
        warningLabel = new StyledLabel(WARNING_ICON);
        warningLabel.setVisible(false);
        troubleshootLabel = new HtmlLabel("");
        troubleshootLabel.setVisible(false);
    }

    /**
     * Builds StyledLabel markup in which "{text:b}" is bold. With only Not profiled and Busy
     * selected the text is "{Not profiled:b} and {Busy:b}". With all three selected it is just
     * "{All detected JVMs:b}", and with none it is empty.
     */
    private void updateSummary() {
        final StringBuilder builder = new StringBuilder();
        final FilterSettings settings = frame.getFilterSettings();
        if (allStatesSelected()) {
            appendState("All detected JVMs", builder);
        } else {
            if (settings.isShowNotProfiled()) {
                appendState(NOT_PROFILED_LABEL, builder);
            }
            if (settings.isShowProfiled()) {
                appendState(PROFILED_LABEL, builder);
            }
            if (settings.isShowBusy()) {
                appendState(BUSY_LABEL, builder);
            }
        }
        StyledLabelBuilder.setStyledText(summaryLabel, builder.toString());
    }

    private boolean allStatesSelected() {
        final FilterSettings settings = frame.getFilterSettings();
        return settings.isShowNotProfiled() && settings.isShowProfiled()
                && settings.isShowBusy();
    }

    /**
     * Puts " and " before every part but the first, then wraps the part in bold markup.
     */
    private void appendState(String s, StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append(" and ");
        }
        builder.append("{");
        builder.append(s);
        builder.append(":b}");
    }

    /**
     * Disables OK whenever the base dialog clears selection state, since attach needs a selected
     * row.
     */
    @Override protected void clearSelectionState() {
        super.clearSelectionState();
        getOkButton().setEnabled(false);
    }

    @Override protected void addListeners() {
        super.addListeners();
        // Keeps OK enabled only while a row is selected, which attach relies on when it reads the
        // selected JVM.
        jvmTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                getOkButton().setEnabled(jvmTable.getSelectedRow() != -1);
            }
        });
        jvmTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A double click on a selected row calls attach directly, so it passes through the
                // same checks.
                if (e.getClickCount() == 2
                        && jvmTable.getSelectedRow() > -1) {
                    attach();
                }
            }
        });
        stateFilterCombo.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // do nothing
            }

            // Settings change only when the popup closes, not on each checkbox click. Each close
            // writes all three flags from the checked labels, rescans from an empty table and
            // flushes the analysis cache.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                final FilterSettings settings = frame.getFilterSettings();
                final List list = Arrays.asList(stateFilterCombo
                        .getSelectedObjects());
                settings.setShowNotProfiled(list
                        .contains(NOT_PROFILED_LABEL));
                settings.setShowProfiled(list.contains(PROFILED_LABEL));
                settings.setShowBusy(list.contains(BUSY_LABEL));
                updateSummary();
                tableModel.clear();
                tableModel.refresh();
                AnalysisCache.getInstance().flush();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                // do nothing
            }
        });
        // Toggling services forces an immediate rescan, so service JVMs are added or dropped at
        // once.
        showServicesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableModel.clear();
                tableModel.refresh();
            }
        });
    }

    @Override protected JComponent createContentPanel() {
        // The first column takes its natural width and the second grows. The rows are the header,
        // the growing table, the legend, the filter and the warning, with unrelated gaps between
        // the last three.
        JPanel panel = new JPanel(new MigLayout(
                "insets 0, wrap", "[][grow]",
                "[][grow][]unrel[]unrel[]"));
        panel.add(new JLabel("Displayed JVMs: "), "spanx, split");
        panel.add(summaryLabel);
        panel.add(stateFilterCombo);
        // "gapleft push" moves the services toggle to the right edge of the header row.
        panel.add(showServicesButton, "gapleft push, wrap");
        panel.add(overlay, "grow, spanx");
        panel.add(new JLabel("Legend:"));
        panel.add(createLegendPanel());
        panel.add(new JLabel("Filter:"));
        panel.add(filterField, "growx");
        // "hidemode 3" makes the hidden warning labels take no space, so their row collapses while
        // they are invisible.
        panel.add(warningLabel, "hidemode 3, spanx, split");
        panel.add(troubleshootLabel, "hidemode 3");
        return panel;
    }

    /**
     * The swatches use the same three colors that getCellStyleAt paints as row backgrounds.
     */
    private JPanel createLegendPanel() {
        JPanel legendPanel = new JPanel(new MigLayout("insets 0"));
        legendPanel.add(new JLabel(new ColorSwatch(ScreenUtils.adjustColor(LOADED_COLOR))));
        legendPanel.add(new JLabel("Profiling agent loaded"), "gapright unrel");
        legendPanel.add(new JLabel(new ColorSwatch(ScreenUtils.adjustColor(GUI_CONNECTED_COLOR))));
        legendPanel.add(new JLabel("ZendeNo GUI connected"), "gapright unrel");
        legendPanel.add(new JLabel(new ColorSwatch(ScreenUtils.adjustColor(OFFLINE_COLOR))));
        legendPanel.add(new JLabel("Offline mode"), "gapright unrel");
        return legendPanel;
    }

    @Override protected int getDefaultWidth() {
        return 600;
    }

    @Override protected int getDefaultHeight() {
        return 400;
    }

    /**
     * Showing the dialog syncs the combo from the stored settings, drops any old selection,
     * scrolls to the top, rescans and starts the timer. Hiding it stops the timer before the base
     * class hides the window, so no scans run while it is closed.
     */
    @Override public void setVisible(boolean b)
    {
        if (b) {
            final List<String> list = new ArrayList<String>();
            final FilterSettings settings = frame.getFilterSettings();
            if (settings.isShowNotProfiled()) {
                list.add(NOT_PROFILED_LABEL);
            }
            if (settings.isShowProfiled()) {
                list.add(PROFILED_LABEL);
            }
            if (settings.isShowBusy()) {
                list.add(BUSY_LABEL);
            }
            stateFilterCombo.setSelectedObjects(list.toArray());
            jvmTable.clearSelection();
            jvmTable.scrollRectToVisible(EMPTY_RECT);
            tableModel.clear();
            tableModel.refresh();
            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }
        super.setVisible(b);
    }

    public JvmProcess getSelectedJvm() {
        return selectedJvm;
    }

    /**
     * Needs a selected row. Shows an error and returns for a JVM in offline mode, one that already
     * has a GUI connected, or one whose agent reports a version other than "34". A client JVM with
     * class sharing needs explicit confirmation; only then does the base attach run.
     */
    @Override protected void attach() {
        selectedJvm = findSelectedJvm();
        if (selectedJvm.isOfflineMode()) {
            GuiHelper.showMessage(this,
                    "<html>It is not possible to attach a ZendeNo GUI to a JVM that is profiled in " +
                            "offline mode.<br><br>You can use the command line executable <b>jpcontroller</b> " +
                            "to record data and save snapshots.", JOptionPane.ERROR_MESSAGE);
            return;
        } else if (selectedJvm.isGuiConnected()) {
            GuiHelper.showMessage(this,
                    "<html>Only one ZendeNo GUI can be connected to a JVM at the same time.<br><br>" +
                            "If possible, please detach the other ZendeNo GUI first.",
                    JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            final String controllerType = selectedJvm.getAgentVersion();
            // A null agent version passes this check; only a non-null value other than "34" is
            // rejected.
            if (controllerType != null && !controllerType.equals("34")) {
                GuiHelper.showMessage(this,
                        "<html>A profiling agent of a different version of ZendeNo is loaded in the selected JVM.<br><br>" +
                                "If a profiling agent is already loaded, you can only attach with the same version " +
                                "of the ZendeNo GUI.",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // The confirmation offers Cancel as the default choice, and any result that is not
        // confirmed stops the attach.
        if (selectedJvm.isClientWithClassSharing()) {
            final DialogResult result = (DialogResult) GuiHelper.selectEnum(this, "<html><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"top\"><img src=\""
                    + ((ResourceIcon) DANGER_ICON).getResourceUrl().toExternalForm() + "\"></td><td>&nbsp;&nbsp;&nbsp;</td><td>"
                    + "<h2>DANGER!</h2>"
                    + "The selected JVM is a <b>client JVM that uses class sharing</b>.<br>"
                    + "Under some circumstances, a bug in the JVM can cause the JVM to <b>crash</b> in attach mode.<br>"
                    + "To avoid this problem, start the JVM with the VM parameters <b>-server</b> or <b>-Xshare:off</b>.<br><br>"
                    + "Do you wish to proceed with attaching anyway?<br>"
                    + "</td></tr></table>", DialogResult.CANCEL,
                    DialogResult.CANCEL, -1);
            if (!result.isConfirmed()) {
                return;
            }
        }
        super.attach();
    }

    /**
     * Returns null when nothing is selected. The selected row is a view index in the sorted,
     * filtered table, and getActualRowAt maps it back to an index in the model's current list.
     */
    private JvmProcess findSelectedJvm() {
        final int selectedRow = jvmTable.getSelectedRow();
        if (selectedRow > -1) {
            final JvmProcess jvmDescriptor = (JvmProcess) tableModel
                    .getJvms().get(jvmTable.getActualRowAt(selectedRow));
            return jvmDescriptor;
        } else {
            return null;
        }
    }

    /**
     * Forgets the last chosen JVM before the base dialog resets.
     */
    @Override protected void reset() {
        selectedJvm = null;
        super.reset();
    }

    /**
     * Combines table model and scanner: jvms is the list the table shows, while scannedJvms is
     * written by the worker thread and copied into jvms on the event thread during refresh.
     */
    private class JvmTableModel extends AbstractTableModel implements
            StyleModel {

        /**
         * Starts empty so the row count is zero before any scan.
         */
        private List<JvmProcess> jvms = Collections.emptyList();
        private CellStyle cellStyle = new CellStyle();
        /**
         * Null means no scan has finished since the last clear; refresh treats null as still
         * searching.
         */
        private List<JvmProcess> scannedJvms;
        /**
         * Future of the latest scan; a new scan is submitted only when it is null or done.
         */
        private Future loadFuture;

        public List<JvmProcess> getJvms() {
            return jvms;
        }

        /**
         * Empties the table and shows the searching overlay; the next refresh that sees a finished
         * scan replaces both.
         */
        public void clear() {
            scannedJvms = null;
            jvms = Collections.emptyList();
            fireTableDataChanged();
            overlay.setOverlayVisible(true);
        }

        /**
         * Starts a scan if none is running and waits up to 200 ms for it. It then looks up the
         * selected JVM in the new list before replacing the old one, saves the viewport and
         * publishes the list. Last, it restores the selection through the sorted row index and
         * scrolls back.
         */
        public void refresh() {
            if (loadFuture == null || loadFuture.isDone()) {
                loadFuture = executor.submit(new Runnable() {
                    public void run() {
                        scannedJvms = scanJvms();
                    }
                });
                // A timeout or failure is ignored; a scan still running is picked up from
                // scannedJvms by a later timer tick.
                try {
                    // wait briefly so that a quick scan is shown right away
                    loadFuture.get(200, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    // ignore
                }
            }
            // While scannedJvms is null the table stays empty and the overlay stays up.
            List<JvmProcess> jvms = scannedJvms;
            if (jvms == null) {
                jvms = Collections.emptyList();
            } else {
                overlay.setOverlayVisible(false);
            }
            // Must run before this.jvms is replaced, because findSelectedJvm maps the current
            // selection into the list the table still shows.
            final JvmProcess jvmDescriptor = findMatchingJvm(jvms);
            final Rectangle viewRect = scrollPane.getViewport()
                    .getViewRect();
            this.jvms = jvms;
            if (scannedJvms != null) {
                fireTableDataChanged();
                if (jvmDescriptor != null) {
                    // Example: a JVM at index 3 of the new list that the table sorts into row 0
                    // gets row 0 selected, since getSortedRowAt converts the model index to the
                    // view row.
                    final int index1 = jvms.indexOf(jvmDescriptor);
                    final int index = jvmTable.getSortedRowAt(index1);
                    jvmTable.getSelectionModel().setSelectionInterval(index,
                            index);
                } else {
                    jvmTable.clearSelection();
                }
                // Scrolls the viewport rectangle saved before the data change back into view,
                // keeping the user's scroll position across refreshes.
                scrollPane.scrollRectToVisible(viewRect);
                // The warning appears only when no state is filtered out, so an empty list means
                // the attach API itself reported no JVM.
                if (allStatesSelected() && scannedJvms.size() == 0) {
                    StyledLabelBuilder.setStyledText(warningLabel,
                            "{Warning\\::b} attach functionality may be broken on your system");
                    warningLabel.setVisible(true);
                    troubleshootLabel.setHtml(ScreenUtils.htmlPrefix(600)
                            + "No running JVMs have been detected that are running as the current user. If you think that this is incorrect, please perform the following trouble-shooting steps:"
                            + "<ol><li>Close ZendeNo</li>"
                            + "<li>Open the folder <b>" + getHsperfdataPath() + "</li>"
                            + "<li>Check if the folder is empty. If yes, its file rights may be incorrect. In that case delete the folder "
                            + "and restart the JVM that you would like to profile, then restart ZendeNo and try again.</li>"
                            + "</ol><div></html>");
                    troubleshootLabel.setVisible(true);
                } else {
                    warningLabel.setVisible(false);
                    troubleshootLabel.setVisible(false);
                }
            }
        }

        /**
         * Joins TEMP, the file separator, "hsperfdata_" and USERNAME into the folder path shown in
         * the troubleshooting steps.
         */
        private String getHsperfdataPath() {
            final StringBuilder builder = new StringBuilder();
            builder.append(System.getenv("TEMP"));
            builder.append(File.separator);
            builder.append("hsperfdata_");
            builder.append(System.getenv("USERNAME"));
            return builder.toString();
        }

        /**
         * Runs on the executor thread. Each descriptor from the attach API becomes a JvmProcess,
         * and one that throws IOException is skipped. Service JVMs are added when the toggle is
         * on, then the whole list is filtered by state.
         */
        private List<JvmProcess> scanJvms() {
            final List<VirtualMachineDescriptor> vms = VirtualMachine.list();
            final List<JvmProcess> found = new ArrayList<JvmProcess>();
            for (VirtualMachineDescriptor vm : vms) {
                try {
                    found.add(JvmProcess.create(vm));
                } catch (IOException ex) {
                    // ignore
                }
            }
            synchronized (listLock) {
                if (showServicesButton.isSelected()) {
                    if (!elevating) {
                        // Wraps the service listing so it can run under a busy dialog while the
                        // helper starts, or directly when the helper already runs.
                        Callable callable = new Callable() {
                            public Object call() throws Exception {
                                found.addAll(ServiceJvmLister.listJvms());
                                return null;
                            }
                        };
                        try {
                            if (!ElevationHelper.isHelperRunning()) {
                                elevating = true;
                                BusyDialogRunner.runWithWait(callable, "Please wait ...", AttachPanel.this);
                            } else {
                                callable.call();
                            }
                        } catch (ElevationCancelledException ex) {
                            showServicesButton.setSelected(false);
                        } catch (HelperStartException ex) {
                            GuiHelper.showMessage(AttachPanel.this, "Could not start service helper. You would have to run ZendeNo as Administrator.", JOptionPane.ERROR_MESSAGE);
                            showServicesButton.setSelected(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            GuiHelper.showMessage(AttachPanel.this, "An error occurred while connecting to the service helper", JOptionPane.ERROR_MESSAGE);
                            showServicesButton.setSelected(false);
                        } finally {
                            elevating = false;
                        }
                    }
                }
            }
            return filterJvms(found);
        }

        /**
         * Keeps JVMs that are not hidden and match a checked state. An agent-loaded JVM with no
         * GUI that is not offline is kept when Profiled is checked. One with a GUI connected is
         * kept when Busy is checked. One with no agent loaded is kept whenever Not profiled is
         * checked.
         */
        private List<JvmProcess> filterJvms(List<JvmProcess> vms) {
            final FilterSettings settings = frame.getFilterSettings();
            final boolean notProfiled = settings.isShowNotProfiled();
            final boolean profiled = settings.isShowProfiled();
            final boolean busy = settings.isShowBusy();
            final List<JvmProcess> found = new ArrayList<JvmProcess>();
            for (JvmProcess vm : vms) {
                if (vm.isHidden()) {
                    continue;
                }
                final int state = (vm.isGuiConnected() || vm.isOfflineMode()) ? STATE_PROFILED
                        : STATE_NOT_PROFILED;
                final boolean loadedByJp = vm.isAgentLoaded();
                if ((state == STATE_PROFILED && busy)
                        || (state == STATE_NOT_PROFILED
                        && loadedByJp && profiled)
                        || (!loadedByJp && notProfiled)) {
                    found.add(vm);
                }
            }
            return found;
        }

        /**
         * Matches by process id rather than by object, because the selected object comes from the
         * previous list.
         */
        private JvmProcess findMatchingJvm(List<JvmProcess> jvms) {
            final JvmProcess jvmDescriptor = findSelectedJvm();
            if (jvmDescriptor != null) {
                for (final Iterator it = jvms.iterator(); it.hasNext();) {
                    final JvmProcess candidate = (JvmProcess) it.next();
                    if (candidate.getId().equals(
                            jvmDescriptor.getId())) {
                        return candidate;
                    }
                }
            }
            return null;
        }

        public int getRowCount() {
            return jvms.size();
        }

        public int getColumnCount() {
            return 2;
        }

        /**
         * Any index other than 0 or 1 throws, matching the column count of 2.
         */
        @Override public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return "ID";
                case 1:
                    return "Process Name";
                default:
                    throw new RuntimeException(String.valueOf(columnIndex));
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            final JvmProcess descriptor = (JvmProcess) jvms
                    .get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return descriptor.getId();
                case 1:
                    return descriptor.getProcessName();
                default:
                    throw new RuntimeException(String.valueOf(columnIndex));
            }
        }

        /**
         * One CellStyle object is reused for every cell, so both colors are reset first; otherwise
         * a previous cell's colors would carry into this one.
         */
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            final JvmProcess descriptor = (JvmProcess) jvms
                    .get(rowIndex);
            cellStyle.setForeground(null);
            cellStyle.setBackground(null);
            // A process name of "<unknown>" is greyed with the look and feel's disabled label
            // color.
            if (columnIndex == 1 && descriptor.getProcessName().equals("<unknown>")) {
                cellStyle.setForeground(UIManager
                        .getColor("Label.disabledForeground"));
            }
            // Background precedence: GUI connected, then offline, then agent loaded; any other row
            // keeps the default background.
            if (descriptor.isGuiConnected()) {
                cellStyle.setBackground(GUI_CONNECTED_COLOR);
            } else if (descriptor.isOfflineMode()) {
                cellStyle.setBackground(OFFLINE_COLOR);
            } else if (descriptor.isAgentLoaded()) {
                cellStyle.setBackground(LOADED_COLOR);
            }
            return cellStyle;
        }

        /**
         * Always on, so the table consults getCellStyleAt for every cell.
         */
        public boolean isCellStyleOn() {
            return true;
        }

    }
}
