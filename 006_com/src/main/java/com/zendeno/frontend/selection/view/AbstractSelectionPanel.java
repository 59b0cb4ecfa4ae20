/*
 * Base Swing panel for a heap-walker selection view. It builds a header with the current object
 * set summary, a small spinner and the Use buttons, placed above a content panel that subclasses
 * supply. It also runs a staged wait indicator for long calculations. startWait arms two one-shot
 * timers: after 200 ms the spinner starts, and after 5 s a progress dialog opens, or opens 3 s
 * later if progress has already reached 80. Progress events arrive through handleResult and either
 * update the open dialog or wait in pendingResult until it opens. As ExportListener it can also
 * write the selection steps as XML next to an HTML report.
 */
package com.zendeno.frontend.selection.view;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.listedit.panels.StyledPanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.zendeno.session.ItemEvent;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.export.ExportListener;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.HtmlFormat;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.viewsettings.ViewKind;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.inspections.actions.UseSelectedInstancesAction;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;

public abstract class AbstractSelectionPanel extends JPanel implements ExportListener {

    /**
     * Used as both the preferred and the minimum size of the header panel, so the header never
     * shrinks below 100 x 90.
     */
    private static final Dimension PANEL_SIZE = new Dimension(100, 90);
    public static final int PANEL_SIZE_CONSTANT = 10;
    /**
     * Key under which the export checkbox state is read from and written to a report format's
     * settings.
     */
    private static final String SELECTION_STEPS_KEY = "selectionSteps";
    /**
     * Guards waiting, the timers, waitDialog and pendingResult, which are touched by the timer
     * callbacks, applyResult and ResetTask.
     */
    final Object lock = new Object();
    private ViewHost parent;
    private JButton useSelectedButton;
    private DropdownButton useMenuButton;
    private ObjectSetInfoPanel objectSetPanel;
    private JLabel titleLabel;
    private JPanel contentPanel;
    private JPanel bottomPanel;
    /**
     * Set by setSelectedAction and cleared by resetWait; fireUse does nothing while it is null,
     * and performUse falls back to createAction.
     */
    private ViewModel selectedAction;
    private UseSelectedInstancesAction useAction;
    private CompositeMenuItemProvider statusView;
    com.jidesoft.swing.InfiniteProgressPanel progressPanel;
    /**
     * True from startWait until ResetTask runs; the timer callbacks check it, so a tick that
     * arrives after a reset shows nothing.
     */
    boolean waiting;
    /**
     * Three one-shot timers created in createWidgets: waitTimer (200 ms) starts the spinner,
     * dialogTimer (5000 ms) asks for the dialog, and delayTimer (3000 ms) asks again when progress
     * was already high.
     */
    Timer waitTimer;
    Timer dialogTimer;
    Timer delayTimer;
    /**
     * Last progress reported through applyResult; showWaitDialogIfNeeded compares it with 80, and
     * ResetTask puts it back to 0.
     */
    int progressValue;
    com.welneria.framework.gui.ProgressDialog waitDialog;
    /**
     * Newest event received while no dialog existed; ShowWaitDialogTask passes it to showDialog,
     * which uses a generic text when it is null.
     */
    public ProgressAvailableEvent pendingResult;
    /**
     * Added to the export panel only for HTML formats; its state decides whether onExported writes
     * the XML file.
     */
    JCheckBox exportCheckBox;

    /**
     * When initComponents is false, the widget and timer fields stay null until a subclass calls
     * initComponents, and methods such as setActionsEnabled or startWait fail before that.
     */
    public AbstractSelectionPanel(ViewHost parent, boolean initComponents) {
        this.parent = parent;
        if (initComponents) {
            initComponents();
        }
    }

    public ViewHost getView() {
        return parent;
    }

    public String getClassName() {
        return getClass().getName();
    }

    /**
     * Switches the Use Selected action, both object set panel buttons and the Use menu together.
     */
    public void setActionsEnabled(boolean enabled) {
        useSelectedButton.getAction().setEnabled(enabled);
        objectSetPanel.setButtonsEnabled(enabled);
        useMenuButton.setEnabled(enabled);
    }

    public void resetState() {
        FrontendUtil.invokeSafely(new ResetTask(this));
    }

    /**
     * Timers start only when waitTimer is not already pending, so repeated calls within its 200 ms
     * do not restart the countdown.
     */
    public void startWait() {
        synchronized (lock) {
            waiting = true;
            if (!waitTimer.isRunning()) {
                waitTimer.start();
                dialogTimer.start();
            }
        }
    }

    /**
     * Runs from waitTimer; it starts the spinner only if the wait is still active and the spinner
     * is not yet visible.
     */
    void startProgress() {
        synchronized (lock) {
            if (waiting && !progressPanel.isVisible()) {
                progressPanel.start();
            }
        }
    }

    /**
     * Example: dialogTimer fires at 5 s with progressValue 40, so the dialog is queued on the EDT
     * at once. With 85, delayTimer starts instead, and its ShowDialogListener calls again 3 s
     * later with delayedCall false, which opens the dialog if the wait is still on and no dialog
     * exists.
     */
    void showWaitDialogIfNeeded(boolean delayedCall) {
        synchronized (lock) {
            if (waiting && (waitDialog == null)) {
                if (!delayedCall || (progressValue < 80)) {
                    SwingUtils.runOnEdt(new ShowWaitDialogTask(this));
                } else {
                    delayTimer.start();
                }
            }
        }
    }

    public void handleResult(ProgressAvailableEvent evt) {
        FrontendUtil.invokeSafely(new ApplyResultTask(this, evt));
    }

    /**
     * The event either feeds the open dialog or is kept for showDialog to start from; a later
     * event replaces an earlier pending one.
     */
    void applyResult(ProgressAvailableEvent evt) {
        progressValue = evt.getProgress();
        synchronized (lock) {
            if (waitDialog != null) {
                updateDialog(evt);
            } else {
                pendingResult = evt;
            }
        }
    }

    private void updateDialog(ProgressAvailableEvent evt) {
        ProgressState state = evt.getProgressState();
        // Skip mode follows whether the progress category reports itself as interactive.
        waitDialog.setSkipMode(state.getCategory().isInteractive());
        waitDialog.setMessage(state.getDescription());
        waitDialog.setProgress(evt.getProgress());
    }

    /**
     * Cancel runs FinishWaitTask and skip runs PerformSelectionTask. Because dispose on close is
     * off, the dialog instance lives on until ResetTask disposes it and nulls the field. The
     * spinner is stopped and hidden because the dialog now shows the progress.
     */
    void showDialog(ProgressAvailableEvent evt) {
        String description = (evt != null) ? evt.getProgressState().getDescription()
            : "Calculating ...";
        waitDialog = new com.welneria.framework.gui.ProgressDialog(getView().getHeapWalker().getHostWindow(), "Please wait", false,
            description, null, true, null, null);
        waitDialog.setDisposeOnClose(false);
        waitDialog.setOnCancel(new FinishWaitTask(this));
        waitDialog.setOnSkip(new PerformSelectionTask(this));
        progressPanel.stop();
        progressPanel.setVisible(false);
        if (evt != null) {
            updateDialog(evt);
        }
        waitDialog.setVisible(true);
    }

    protected void refreshView() {
        getView().getHeapWalker().resetSnapshot();
    }

    public void onShow() {
        // subclasses might override
    }

    /**
     * With selection steps checked, the row links to the "selection" anchor that
     * writeSelectionSteps emits, so both must keep the same name.
     */
    public void addSummaryRows(List rows) {
        HeapWalkerView heapView = parent.getHeapWalker();
        SelectionStep summary = heapView.getSummary();
        rows.add(new SelectableItem("Current object set", summary.getDescription()));
        String selectionMsg = heapView.isCheckSelected() ? "<a href=\"#selection\">See below</a>" : summary.getDetail();
        rows.add(new SelectableItem("Selection steps", selectionMsg));
    }

    /**
     * Adds the anchored selection steps HTML only when the heap walker's check is selected, which
     * matches the link written by addSummaryRows.
     */
    public void writeSelectionSteps(PrintWriter writer, File imageDir) {
        if (parent.getHeapWalker().isCheckSelected()) {
            writer.print("<br /><br />");
            writer.print("<a name=\"selection\">");
            parent.getSelectionStepsPanel().writeHtml(writer, imageDir);
            writer.print("</a>");
        }
    }

    public String describe(HeapItemDump hidump) {
        return describe(hidump, true);
    }

    public String describe(HeapItemDump hidump, boolean addALink) {
        return getView().getHeapWalker().formatAddress(hidump, addALink);
    }

    public Action getUseAction() {
        return useAction;
    }

    protected void onDeactivate() {
        // subclasses should override
    }

    /**
     * With a selection present, preview-only panels just refresh the detail pane, while other
     * panels reset the group panel with nulls; the object set summary and the status view are
     * refreshed in every case.
     */
    public void onSelectionChanged(HeapWalkerViewState viewInfo) {
        if (parent.getHeapWalker().getSelection() != null) {
            if (isPreviewOnly()) {
                parent.updateDetailPane();
            } else {
                parent.showGroupPanel((HeapDumpSetCollection) null, (ViewModel) null);
            }
        }
        updateObjectSetPanel();
        refresh();
    }

    public CompositeMenuItemProvider getStatusView() {
        return statusView;
    }

    /**
     * Does nothing while the heap walker is not showing. Otherwise it installs the subclass
     * descriptor, registers this panel as the export listener and runs the export action, which is
     * null when there is no export view.
     */
    public void refresh() {
        HeapWalkerView view = parent.getHeapWalker();
        if (view.isShowing()) {
            statusView.setSecond(createDescriptor());
            view.installBuilders();
            ExportView exportView = getSelectionStep();
            ExportViewAction exportAction = null;
            if (exportView != null) {
                exportView.setListener(this);
                exportAction = exportView.getExportPanel();
            }
            view.runAction(exportAction);
        }
    }

    /**
     * The base class has no view state to report and returns null.
     */
    public HeapWalkerViewState getInfo() {
        return null;
    }

    public void onInfoChanged(HeapWalkerViewState state) {
        // subclasses might override
    }

    public void updateObjectSetPanel() {
        HeapWalkerView parentView = parent.getHeapWalker();
        objectSetPanel.setInfo(parentView.getSummary());
    }

    public void showGeneralSettings() {
        parent.getHeapWalker().getActionModel().showTab(ViewKind.GENERAL);
    }

    public void onItemChanged(ItemEvent event) {
        // subclasses should override
    }

    /**
     * Always forgets the selected action; the spinner is stopped and hidden only when asked.
     */
    public void resetWait(boolean stopProgress) {
        selectedAction = null;
        if (stopProgress) {
            progressPanel.stop();
            progressPanel.setVisible(false);
        }
    }

    public abstract String getTitle();

    /**
     * Called from getUseActionName while the widgets are created and from performUse when no
     * action was selected. When the constructor runs initComponents, this executes before subclass
     * fields are initialized.
     */
    protected abstract ViewModel createAction();

    protected abstract JPanel createContentPanel();

    /**
     * Called by bindActions, where a null result keeps the action from createSelectAction, and
     * again by every performUse.
     */
    protected abstract Action createUseAction();

    /**
     * Its result becomes the second part of statusView on each refresh.
     */
    protected abstract MenuBuilder createDescriptor();

    /**
     * Null means there is nothing to export; refresh then passes null to runAction.
     */
    public abstract ExportView getSelectionStep();

    // Initialization
    //-----------------------------------------------------------------------------------------

    protected void initComponents() {
        // Order matters: the button is built from useAction, the layout adds the widgets created
        // before it, and bindActions rebinds the existing button and checkbox.
        createSelectAction();
        createWidgets();
        layoutPanel();
        bindActions();
    }

    protected void addButtons(Box buttonBox) {
        buttonBox.add(useSelectedButton);
        buttonBox.add(useMenuButton);
    }

    protected void addExtraButtons(Box extraBox) {
        // subclasses should override
    }

    protected void createSelectAction() {
        useAction = new UseSelectedInstancesAction(this);
    }

    /**
     * The text and icon are overridden after the button is built from the action, so the button
     * shows "Use Selected" without an icon.
     */
    protected void createWidgets() {
        useSelectedButton = new JButton(useAction);
        useSelectedButton.setText("Use Selected");
        useSelectedButton.setIcon(null);
        ButtonUtils.applyDefaultStyle(useSelectedButton);
        useMenuButton = new DropdownButton("Use ...", DropdownButton.MENU_ICON, createUseMenu());
        ButtonUtils.applyDefaultStyle(useMenuButton);
        useMenuButton.setHorizontalTextPosition(SwingConstants.LEFT);
        titleLabel = new JLabel(getUseActionName());
        Font font = titleLabel.getFont();
        // Title font is bold and 1.3 times the default size.
        titleLabel.setFont(font.deriveFont(Font.BOLD, 1.3f * font.getSize()));
        objectSetPanel = new ObjectSetInfoPanel(this);
        objectSetPanel.setBackground(parent.getBackground());
        statusView = new CompositeMenuItemProvider(getView().getHeapWalker().getMenuModel(), null);
        // The spinner starts stopped and hidden; startProgress starts it and showDialog or
        // ResetTask hides it again.
        progressPanel = new SmallProgressPanel(this);
        progressPanel.stop();
        progressPanel.setVisible(false);
        // Non-repeating, so each wait period gets at most one tick per timer.
        waitTimer = new Timer(200, new ShowProgressListener(this));
        waitTimer.setRepeats(false);
        dialogTimer = new Timer(5000, new DelayedWaitListener(this));
        dialogTimer.setRepeats(false);
        delayTimer = new Timer(3000, new ShowDialogListener(this));
        delayTimer.setRepeats(false);
        exportCheckBox = new JCheckBox("Export selection steps");
    }

    protected JPopupMenu createUseMenu() {
        return new JPopupMenu();
    }

    public InfiniteProgressPanel getProgressPanel() {
        return progressPanel;
    }

    protected void layoutPanel() {
        setBackground(parent.getBackground());
        // One growing column, with a fixed header row above a growing content row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        add(getValueType(), "growx");
        contentPanel = createContentPanel();
        bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(getBackground());
        bottomPanel.add(contentPanel, BorderLayout.CENTER);
        add(bottomPanel, "grow");
    }

    private JPanel createButtonPanel() {
        // "push" between the two boxes keeps the main buttons on the left and the extra buttons on
        // the right.
        JPanel result = new JPanel(new MigLayout("insets 0", "[]push[]"));
        result.setBackground(getBackground());
        // Main button box
        Box buttonBox = createSpacerBox();
        addButtons(buttonBox);
        result.add(buttonBox);
        // extra button box
        Box extraBox = createSpacerBox();
        addExtraButtons(extraBox);
        result.add(extraBox);
        return result;
    }

    private Box createSpacerBox() {
        Box result = Box.createHorizontalBox();
        int height = ThemeColors.smallButtonSize.height;
        // A zero-width filler of small-button height keeps each box at button height even when no
        // buttons are added, as with the default addExtraButtons.
        result.add(new Box.Filler(new Dimension(0, height), new Dimension(0, height), new Dimension(0, height)));
        return result;
    }

    private JPanel getValueType() {
        JPanel panel = new StyledPanel();
        // The appended "0[]" adds a second row with no gap, used for the button panel.
        panel.setLayout(new MigLayout("insets 2 0 0 3", getColumnConstraints(), getRowConstraints()
            + "0[]"));
        panel.setBackground(getBackground());
        JLabel valueTypeLabel = new JLabel(getHeaderText());
        Font font = valueTypeLabel.getFont();
        // Header font is 1.1 times larger on macOS and 1.3 times larger elsewhere, always bold.
        valueTypeLabel.setFont(font.deriveFont(Font.BOLD, (SystemUtil.isMacOs() ? 1.1f : 1.3f) * font.getSize()));
        layoutHeader(panel, valueTypeLabel);
        if (hasButtonPanel()) {
            panel.add(createButtonPanel(), "newline, spanx, growx");
        }
        panel.setPreferredSize(PANEL_SIZE);
        panel.setMinimumSize(PANEL_SIZE);
        return panel;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(200, 200);
    }

    protected String getColumnConstraints() {
        return "[][grow]";
    }

    protected String getRowConstraints() {
        return "[grow, align top]";
    }

    protected void layoutHeader(JPanel panel, JLabel valueLabel) {
        // The label and the spinner are stacked in the first cell; the scrolled summary takes the
        // growing second column.
        panel.add(valueLabel, "split 2, flowy");
        panel.add(progressPanel);
        JScrollPane scroller = new JScrollPane(objectSetPanel);
        scroller.getViewport().setBackground(getBackground());
        scroller.setBorder(BorderFactory.createEmptyBorder());
        panel.add(scroller, "grow");
    }

    protected String getHeaderText() {
        return "Current object set:";
    }

    protected boolean hasButtonPanel() {
        return true;
    }

    /**
     * setAction would replace the button text with the action's name, so the previous text is
     * saved and restored.
     */
    protected void bindActions() {
        Action useAction = createUseAction();
        if (useAction != null) {
            String useName = useSelectedButton.getText();
            useSelectedButton.setAction(this.useAction);
            useSelectedButton.setText(useName);
        }
        exportCheckBox.addActionListener(new ExportHintListener(this));
    }

    /**
     * Creates a horizontal spacer.
     *
     * @return a spacer component.
     */
    protected Component createSpacer() {
        return Box.createHorizontalStrut(6);
    }

    public void setSelectedAction(ViewModel action) {
        selectedAction = action;
    }

    public void setUseEnabled(boolean enabled) {
        if (useSelectedButton != null) {
            // The action is enabled only if the caller asks for it and the profiling session is
            // running.
            useSelectedButton.getAction().setEnabled(enabled && getSessionController().isRunning());
        }
    }

    public int getObjectSetCount() {
        return parent.getHeapWalker().getCurrentObjectSet().getSetNumber();
    }

    /**
     * Actions are disabled before the heap walker shows the selection; FinishWaitTask re-enables
     * them when the wait is cancelled.
     */
    public void setObjectSet(BaseMessage currentMessage, SelectionStep info) {
        setActionsEnabled(false);
        parent.getHeapWalker().showSelectionFromSet(currentMessage, info);
    }

    public ProfilingSessionController getSessionController() {
        // Assumes the heap walker's session is a FrontendFrame; any other type throws
        // ClassCastException.
        return ((FrontendFrame) parent.getHeapWalker().getSession()).getSessionControl();
    }

    public JButton getUseButton() {
        return useSelectedButton;
    }

    protected DropdownButton getUseMenu() {
        return useMenuButton;
    }

    /**
     * Zero means no value and prints n/a; any other value gets the form from appendTime plus a
     * unit suffix, for example 1:2:05.3 (h:m:s).
     */
    public String formatTime(int value) {
        if (value == 0) {
            return "n/a";
        }
        StringBuilder builder = new StringBuilder();
        appendTime(value, builder);
        builder.append(" (h:m:s)");
        return builder.toString();
    }

    public void appendTime(int value, StringBuilder builder) {
        // Subtracts the snapshot session's time in seconds from value / 10. The rest is split into
        // hours, minutes, seconds and tenths by repeated division with TimelinePanel's constants,
        // keeping each remainder. Seconds are padded to two digits, hours and minutes are not: 1
        // h, 2 min, 5 s and 3 tenths print 1:2:05.3.
        int millis = value / 10 - parent.getHeapWalker().getSnapshotSession().getTimeInSeconds();
        int hours = (int) (millis / TimelinePanel.THREE_HUNDRED_SIXTY_THOUSAND);
        int remaining = (int) (millis - hours * TimelinePanel.THREE_HUNDRED_SIXTY_THOUSAND);
        int min = (int) (remaining / TimelinePanel.SIX_THOUSAND);
        remaining -= min * TimelinePanel.SIX_THOUSAND;
        int sec = (int) (remaining / TimelinePanel.HUNDRED);
        remaining -= sec * TimelinePanel.HUNDRED;
        int tenthSec = (int) (remaining / (TimelinePanel.HUNDRED / 10.0d));
        builder.append(hours);
        builder.append(':');
        builder.append(min);
        builder.append(':');
        if (sec < 10) {
            builder.append('0');
        }
        builder.append(sec);
        builder.append('.');
        builder.append(tenthSec);
    }

    public void fireUse() {
        // Does nothing unless an action was selected, the Use Selected button is enabled and the
        // canUse hook agrees.
        if ((selectedAction != null) && useSelectedButton.isEnabled() && canUse()) {
            performUse();
        }
    }

    protected boolean canUse() {
        return true;
    }

    public void performUse() {
        // Holds the heap walker view's monitor while it chooses the action, fires a newly created
        // use action with a synthetic event, and then records the chosen action as pending on the
        // heap walker.
        synchronized (parent.getHeapWalker()) {
            ViewModel action = (selectedAction != null) ? selectedAction : createAction();
            ActionEvent evt = new ActionEvent(this, 0, null);
            createUseAction().actionPerformed(evt);
            parent.getHeapWalker().setPendingAction(action);
        }
    }

    /**
     * Helper method to retrieve the action name for the current view.
     *
     * @return name of the view's action.
     */
    private String getUseActionName() {
        // Returns an empty title when the subclass has no action.
        ViewModel action = createAction();
        if (action != null) {
            return (String) action.getValue(Action.NAME);
        }
        return "";
    }

    public void onPrepare() {
        // Subclasses override
    }

    // ExportListener Implementation
    //-----------------------------------------------------------------------------------------
    @Override
    public void onExported(ExportTarget target) {
        if (exportCheckBox.isSelected()) {
            // Find name of XML export file
            File exportFile = getExportFile(target.getFile());
            // The XML holds the selection steps panel's tree, written through FileHelper with this
            // panel as the owner.
            FileHelper.writeXml(exportFile, new Document(parent.getSelectionStepsPanel().toXml()), this);
        }
    }

    private File getExportFile(File reportFile) {
        String path = reportFile.getPath();
        // Replaces everything from the last '.' with the suffix: /tmp/report.html becomes
        // /tmp/report_selection_steps.xml. The path must contain a '.'; otherwise lastIndexOf
        // returns -1 and substring throws.
        return new File(path.substring(0, path.lastIndexOf('.')) + "_selection_steps.xml");
    }

    @Override
    public void onPanelConfigured(JPanel panel, ReportFormat format) {
        // Only HTML formats offer the checkbox, with its state loaded from the format (false by
        // default). Other formats force it off, so onExported writes nothing for them.
        if (format instanceof HtmlFormat) {
            panel.add(exportCheckBox);
            exportCheckBox.setSelected(ExportView.readBoolean(format, SELECTION_STEPS_KEY, false));
        } else {
            exportCheckBox.setSelected(false);
        }
    }

    @Override
    public void onFormatStored(ReportFormat format) {
        // Saves the checkbox under the same key that onPanelConfigured reads.
        format.getTranslations().put(SELECTION_STEPS_KEY, Boolean.toString(exportCheckBox.isSelected()));
    }

    protected com.zendeno.frontend.views.HeapWalkerView getHeapWalkerView() {
        // Assumes the heap walker's parent container is this HeapWalkerView type; any other type
        // throws ClassCastException.
        return (com.zendeno.frontend.views.HeapWalkerView) parent.getHeapWalker().getParentContainer();
    }

    protected boolean isPreviewOnly() {
        return false;
    }

    public void onAttach() {
        // subclasses should override if required
    }

    public void onDetach() {
        // subclasses should override if required
    }
}
