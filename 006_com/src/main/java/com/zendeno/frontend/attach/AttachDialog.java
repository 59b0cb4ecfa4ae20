/*
 * Lets the user pick a local JVM from a filterable, sorted table and checks that choice.
 * createButtons builds the table over VmTableModel, the quick filter, the state combo box, the
 * refresh timer and the warning labels; createContent lays them out, and addListeners wires the
 * small listener classes, which call back through the package-private fields. Showing the dialog
 * copies the session's show flags into the combo box, reloads the rows and starts a one-second
 * timer that refreshes the model; hiding stops the timer. cancel stores the selected JVM and runs
 * the offline, connected, protocol and class sharing checks, confirm clears it, and getDialogTitle
 * returns it.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TooltipLabel;
import com.welneria.framework.gui.UrlImageIcon;
import com.welneria.framework.gui.quicksearch.SearchableTable;
import com.install4j.api.Util;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class AttachDialog extends OkCancelDialog {
    public static final String sessionKey = "zendeno.sessions.application.attach";
    /**
     * cancel casts this icon to UrlImageIcon to put its URL into HTML, so loadImage has to return
     * that type for it.
     */
    public static final Icon dangerIcon = FrontendUtil.loadImage("danger_64.png");
    private static final Icon warningIcon = FrontendUtil.loadImage("warning_triangle_16.png");
    private static final Icon shieldIcon = FrontendUtil.loadImage("shield_16.png");

    /**
     * Scrolling the table to this zero rectangle moves the view back to its top-left corner when
     * the dialog opens.
     */
    private static final Rectangle emptyRect = new Rectangle(0, 0, 0, 0);

    /**
     * Row backgrounds used by VmTableModel.getCellStyleAt; the legend shows deepened versions of
     * the same colors.
     */
    static final Color lightGreen = new Color(0xCCFFCC);
    static final Color lightRed = new Color(0xFFCCCC);
    static final Color lightGray = new Color(0xCCCCCC);

    private static final int notProfiledState = 0;
    private static final int profiledState = 1;
    private static final int busyState = 2;

    /**
     * Model columns 0 (ID) and 1 (Process Name) are matched by the quick filter and highlighted in
     * the table.
     */
    private static final int[] filterColumns = new int[]{0, 1};

    /**
     * Milliseconds between timer refreshes while the dialog is visible.
     */
    private static final int timerDelay = 1000;

    /**
     * These labels are both the combo box items and the summary text; PopupCloseListener compares
     * against the same literals, so both places must change together.
     */
    private static final String stateNotProfiled = "Not profiled";
    private static final String stateProfiled = "Profiled";
    private static final String stateBusy = "Busy";


    FrontendFrame session;

    JToggleButton showServicesToggle;

    private QuickTableFilterField filterField;
    SearchableTable table;
    VmTableModel tableModel;

    DefaultOverlayable overlayPane;
    JScrollPane tableScrollPane;

    private StyledLabel summaryLabel;
    CheckBoxListComboBox stateComboBox;

    private JvmAttachTarget selectedVm;
    private Timer refreshTimer;
    /**
     * VmTableModel.listVms uses lock and attaching on the executor thread to guard collecting
     * service JVMs and to skip a new collection while the wait dialog for one is running.
     */
    final Object lock = new Object();
    boolean attaching = false;

    /**
     * A single thread runs the list loads, so at most one ListLoadTask runs at a time.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    StyledLabel warningLabel;
    TooltipLabel hintPanel;

    public AttachDialog(FrontendFrame session) {
        super(session.getWindowHandle());
        this.session = session;

        buildDialog();
    }

    @Override
    protected String getHelpKey() {
        return sessionKey;
    }

    @Override
    protected String getDialogTitle2() {
        return "Select A Local JVM";
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        showServicesToggle = new JToggleButton("Show Services", shieldIcon, false);
        // listVms collects service JVMs only when this toggle is selected.
        showServicesToggle.setVisible(Util.isAtLeastWindowsXP());

        tableModel = new VmTableModel(this);
        filterField = new QuickTableFilterField(tableModel, filterColumns);

        // The table shows the filter field's display model, not tableModel, so view rows must be
        // mapped back through getActualRowAt and getSortedRowAt.
        table = new SearchableTable(filterField.getDisplayTableModel());
        table.setHighlightColumns(filterColumns);
        table.setColumnAutoResizable(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setMultiColumnSortable(false);
        table.sortColumn(0);

        TableColumnModel model = table.getColumnModel();
        model.getColumn(0).setPreferredWidth(50);
        model.getColumn(1).setPreferredWidth(400);

        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        filterField.setTable(table);

        tableScrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        overlayPane = new DefaultOverlayable(tableScrollPane);
        // Shown over the table after rows are cleared; VmTableModel hides it once a load has
        // delivered a list.
        JLabel overlayLabel = new JLabel("Searching for JVMs ...");
        overlayLabel.setEnabled(false);
        overlayPane.addOverlayComponent(overlayLabel, SwingConstants.CENTER);

        summaryLabel = new StyledLabel();
        // summaryLabel must exist before this call, because updateSummary writes into it.
        updateSummary();

        String[] states = {stateNotProfiled, stateProfiled, stateBusy};
        // The items are the three state labels; PopupCloseListener reads the checked ones when the
        // popup closes.
        stateComboBox = new ProfileStateComboBox(this, states, String[].class);
        stateComboBox.setEditable(false);
        stateComboBox.setButtonOnly(true);

        // Creating the timer does not start it; setVisible(true) does.
        refreshTimer = new Timer(timerDelay, new RefreshTimerListener(this));

        warningLabel = new StyledLabel(warningIcon);
        // The warning label and hint stay hidden until VmTableModel finds no JVMs while all states
        // are shown.
        warningLabel.setVisible(false);
        hintPanel = new TooltipLabel("");
        hintPanel.setVisible(false);
    }

    /**
     * Builds StyledLabelBuilder markup where {text:b} is bold. Example: with only unprofiled and
     * busy JVMs shown the text is "{Not profiled:b} and {Busy:b}"; with all three it is "{All
     * detected JVMs:b}"; with none it is empty.
     */
    final void updateSummary() {
        StringBuilder text = new StringBuilder();
        Session config = session.getSession2();

        if (allStatesShown()) {
            appendState("All detected JVMs", text);
        } else {
            if (config.isShowUnprofiledJvms()) {
                appendState(stateNotProfiled, text);
            }
            if (config.isShowProfiledJvms()) {
                appendState(stateProfiled, text);
            }
            if (config.isShowBusyJvms()) {
                appendState(stateBusy, text);
            }
        }

        StyledLabelBuilder.setStyledText(summaryLabel, text.toString());
    }

    /**
     * True only when all three session show flags are set; VmTableModel uses it to decide whether
     * an empty list deserves a warning.
     */
    final boolean allStatesShown() {
        Session config = session.getSession2();

        return config.isShowUnprofiledJvms() && config.isShowProfiledJvms() && config.isShowBusyJvms();
    }

    private void appendState(String state, StringBuilder builder) {
        // The separator goes before every state except the first.
        if (builder.length() > 0) {
            builder.append(" and ");
        }
        builder.append("{");
        builder.append(state);
        builder.append(":b}");
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();

        // No row is selected yet, so the primary button starts disabled; SelectionEnableListener
        // enables it when a row is picked.
        getPrimaryButton().setEnabled(false);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // enable ok button when selection changed
        table.getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));

        // handle double clicks in the table
        table.addMouseListener(new DoubleClickListener(this));

        // react to popup menu close
        stateComboBox.addPopupMenuListener(new PopupCloseListener(this));

        // reload when show services toggle changes
        showServicesToggle.addActionListener(new ServicesToggleListener(this));
    }

    @Override
    protected JComponent createContent() {
        // Two columns with the second growing; the five rows hold the header, the table (growing),
        // the legend, the filter and the warning, with unrelated gaps before the last two.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[][grow][]unrel[]unrel[]"));

        // spanx and split put the label, summary, combo box and toggle into one cell across both
        // columns, and gapleft push moves the toggle to the right edge.
        panel.add(new JLabel("Displayed JVMs: "), "spanx, split");
        panel.add(summaryLabel);
        panel.add(stateComboBox);
        panel.add(showServicesToggle, "gapleft push, wrap");

        panel.add(overlayPane, "grow, spanx");

        panel.add(new JLabel("Legend:"));
        panel.add(buildLegend());

        panel.add(new JLabel("Filter:"));
        panel.add(filterField, "growx");

        // hidemode 3 makes the hidden warning and hint take no space.
        panel.add(warningLabel, "hidemode 3, spanx, split");
        panel.add(hintPanel, "hidemode 3");

        return panel;
    }

    private JPanel buildLegend() {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(new JLabel(new ColorSwatchIcon(SwingUtils.deepenColor(lightGreen))));
        panel.add(new JLabel("Profiling agent loaded"), "gapright unrel");
        panel.add(new JLabel(new ColorSwatchIcon(SwingUtils.deepenColor(lightRed))));
        panel.add(new JLabel("ZendeNo GUI connected"), "gapright unrel");
        panel.add(new JLabel(new ColorSwatchIcon(SwingUtils.deepenColor(lightGray))));
        panel.add(new JLabel("Offline mode"), "gapright unrel");

        return panel;
    }

    @Override
    protected int getContentWidth() {
        return 600;
    }

    @Override
    protected int getContentHeight() {
        return 400;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Copies the session's show flags into the combo box so that its checks match what
            // filterByState applies.
            List active = new ArrayList();
            Session config = session.getSession2();

            if (config.isShowUnprofiledJvms()) {
                active.add(stateNotProfiled);
            }
            if (config.isShowProfiledJvms()) {
                active.add(stateProfiled);
            }

            if (config.isShowBusyJvms()) {
                active.add(stateBusy);
            }

            stateComboBox.setSelectedObjects(active.toArray());

            table.clearSelection();
            table.scrollRectToVisible(emptyRect);

            // Clearing first drops rows left from an earlier opening and shows the searching
            // overlay before the new load.
            tableModel.clearRows();
            tableModel.refresh();

            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }

        super.setVisible(b);
    }

    public JvmAttachTarget getDialogTitle() {
        return selectedVm;
    }

    @Override
    protected void cancel() {
        // selectedVm is assigned before the checks, so it holds the table's selection even when a
        // check below returns without reaching super.cancel.
        selectedVm = findSelectedVm();

        if (selectedVm.isOffline()) {
            String offlineMessage = "<html>It is not possible to attach a ZendeNo GUI to a JVM that is profiled in offline mode.<br><br>" +
                    "You can use the command line executable <b>jpcontroller</b> to record data and save snapshots.";
            FrontendUtil.showMessage(this, offlineMessage, JOptionPane.ERROR_MESSAGE);

            return;
        }

        if (selectedVm.isGuiConnected()) {
            String connectedMessage = "<html>Only one ZendeNo GUI can be connected to a JVM at the same time.<br><br>" +
                    "If possible, please detach the other ZendeNo GUI first.";
            FrontendUtil.showMessage(this, connectedMessage, JOptionPane.ERROR_MESSAGE);

            return;
        }

        // check compatibility
        boolean compatible = false;

        // A missing protocol counts as compatible, while a value below 38 or one that fails to
        // parse leaves compatible false. Example: "37" is rejected and "38" is accepted.
        try {
            if (selectedVm.getProtocol() != null) {
                int protocol = Integer.parseInt(selectedVm.getProtocol());

                compatible = protocol >= 38;
            } else {
                compatible = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (! compatible) {
            String incompatibleMessage = "<html>A profiling agent of an incompatible version of ZendeNo is loaded in the " +
                    "selected JVM.<br><br>If a profiling agent is already loaded, you can only attach with the same version " +
                    "of the ZendeNo GUI.";

            FrontendUtil.showMessage(this, incompatibleMessage, JOptionPane.ERROR_MESSAGE);

            return;
        }

        // check the selected jvm
        if (selectedVm.isSharingEnabled()) {
            // The danger icon's URL is embedded as an img tag so the icon appears inside the HTML
            // message.
            String message = "<html><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"top\"><img " +
                    "src=\"" + ((UrlImageIcon) dangerIcon).getUrl().toExternalForm() + "\"></td><td>&nbsp;&nbsp;&nbsp;</td><td>" +
                    "<h2>DANGER!</h2>" +
                    "The selected JVM is a <b>client JVM that uses class sharing</b>.<br>" +
                    "Under some circumstances, a bug in the JVM can cause the JVM to <b>crash</b> in attach mode.<br>" +
                    "To avoid this problem, start the JVM with the VM parameters <b>-server</b> or <b>-Xshare:off</b>.<br><br>" +
                    "Do you wish to proceed with attaching anyway?<br>" +
                    "</td></tr></table>";

            ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.askEnumOption(this, message, ProceedCancelChoice.CANCEL,
                    ProceedCancelChoice.CANCEL, -1);

            // Any answer other than proceed returns here without calling super.cancel.
            if (! choice.isProceed()) {
                return;
            }
        }

        super.cancel();
    }

    /**
     * Returns the model object for the selected view row, or null when nothing is selected.
     * getActualRowAt maps the sorted, filtered view index to an index in tableModel's rows; for
     * example, view row 0 may be row 3 of the rows list.
     */
    final JvmAttachTarget findSelectedVm() {
        JvmAttachTarget selectedVm = null;
        int viewRow = table.getSelectedRow();

        if (viewRow > -1) {
            List data = tableModel.getRows();
            int mappedRow = table.getActualRowAt(viewRow);
            selectedVm = (JvmAttachTarget) data.get(mappedRow);
        }

        return selectedVm;
    }

    @Override
    protected void confirm() {
        // Clearing selectedVm makes getDialogTitle return null after confirm.
        selectedVm = null;

        super.confirm();
    }
}
