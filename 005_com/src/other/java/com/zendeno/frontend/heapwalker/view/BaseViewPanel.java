/*
 * Builds the shared frame of a heap-walker view: a header with a title, a small busy indicator, a
 * size panel and a row of "use" buttons, above a content panel that each subclass supplies.
 * Subclasses provide the content, the menus, the default action and the object-set panel, and the
 * base class wires them in through updateView and onRefresh. Progress from other threads goes
 * through one lock: startProgress arms three one-shot Swing timers, setProgress records the latest
 * update, a modal-style wait dialog opens if work runs long, and stopProgress clears all of it.
 * The panel also adds a checkbox to the export options that writes the selection steps to a
 * separate XML file.
 */
package com.zendeno.frontend.heapwalker.view;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.LayoutPanel;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SplitButton;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.gui.menutoolbar.CombinedMenuItemSource;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.popup.ContextMenu;
import com.google.common.collect.Multimap;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.settings3.ExportOptions;
import com.zendeno.settings3.Feature;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.ExportOptionsHook;
import com.zendeno.frontend.d.display.ExportTarget;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.view.display.actions.ExportAction;
import com.zendeno.frontend.chart.TimeChart;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.heap.selection.views.ToolbarItem;
import com.zendeno.frontend.heap.selection.views.actions.UseAction;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.settings3.HeapWalkerSettingsPanel;
import com.zendeno.probe.SystemEnvironment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;

public abstract class BaseViewPanel extends JPanel implements ExportOptionsHook {
    public static final String USE_OBJECTS_MENU_BUTTON = "useObjectsMenuButton";

    /**
     * Guards waiting, pendingProgress and waitDialog, and the starting and stopping of the timers,
     * because startProgress may be called from any thread while the timer callbacks run on the
     * Swing event thread.
     */
    private final Object lock = new Object();
    private ClientOptions heapWalker;
    private JButton useButton;
    private SplitButton useMenuButton;
    private SizeLinksPanel sizePanel;
    private JLabel titleLabel;
    private JPanel contentPanel;
    private JPanel centerPanel;
    private ViewAction selectionHandler;
    private UseAction useAction;
    private CombinedMenuItemSource primaryBar;
    private CombinedMenuItemSource secondaryBar;
    private InfiniteProgressPanel progressPanel;

    //true if something is loading/setting on the heapwalker control
    //we wait for it to display the loading bar
    private boolean waiting;

    //amount of time before displaying something is busy
    private Timer progressTimer;

    //amount of time progress updates are expected, before a popup shows up
    private Timer expiryTimer;

    //delay before the popup shows up when progress is already far along
    private Timer retryTimer;

    //progress percent, used for expiry calculation
    private int progressPercent;

    /**
     * If any progress, dialog will be disposed once progress finishes, and
     * application will become active again
     */
    private WaitDialog waitDialog;

    /**
     * Last progress update received before the wait dialog exists; createDialog seeds the dialog
     * from it, and stopProgress resets it to null.
     */
    public ProgressInfo pendingProgress;

    private JCheckBox separateExportCheckBox;
    private Box leftBox;
    private Box rightBox;
    /**
     * Set by setUseEnabled; updateEnabled enables the use action only when both this flag and its
     * argument are true.
     */
    private boolean actionsEnabled;

    /**
     * When buildPanel is false no components are built, so useButton, sizePanel, progressPanel and
     * the timers stay null and most methods here fail until initComponents has been called.
     */
    public BaseViewPanel(ClientOptions dlg, boolean buildPanel) {
        this.heapWalker = dlg;
        if (buildPanel) {
            initComponents();
        }
    }

    public ClientOptions getHeapWalker() {
        return heapWalker;
    }

    public String className() {
        return getClass().getName();
    }

    public void updateEnabled(final boolean updateButtons) {
        // The use action needs both the caller's flag and actionsEnabled, while the size links and
        // the split menu button follow the caller's flag alone.
        useButton.getAction().setEnabled(updateButtons && actionsEnabled);
        sizePanel.setButtonsEnabled(updateButtons);
        useMenuButton.setEnabled(updateButtons);
    }

    public void stopProgress() {
        // All reset work is queued on the event thread, so a call from a worker thread returns
        // before the indicator, timers and dialog are actually cleared.
        SwingUtils.runLater(() -> {
            synchronized (lock) {
                waiting = false;
                progressPanel.stop();
                progressPanel.setVisible(false);
                progressTimer.stop();
                expiryTimer.stop();
                retryTimer.stop();
                pendingProgress = null;
                progressPercent = 0;
                if (waitDialog != null) {
                    waitDialog.setVisible(false);
                    // The dialog is hidden, disposed and dropped so that a later long operation
                    // builds a fresh one in onProgressTick.
                    waitDialog.dispose();
                    waitDialog = null;
                }
            }
        });
    }

    public void startProgress() {
        //could be invoked from different threads, it is important that
        //once we decide there is progress activity going on, we start the timer
        synchronized (lock) {
            waiting = true;
            // Only progressTimer's state is checked; both timers are one-shot, so once the 200 ms
            // delay has passed and waiting is still true, another call starts both again.
            if (!progressTimer.isRunning()) {
                progressTimer.start();
                expiryTimer.start();
            }
        }
    }

    //shows the progress once we are waiting
    private void showProgress() {
        synchronized (lock) {
            // If stopProgress has already run, waiting is false and the spinner is not started
            // even though the timer fired.
            if (waiting && !progressPanel.isVisible()) {
                progressPanel.start();
            }
        }
    }

    //opens the wait dialog, or waits a bit longer if progress is already far along
    private void onProgressTick(boolean calculate) {
        synchronized (lock) {
            //already removed, or already showing
            if (!waiting || waitDialog != null) {
                return;
            }
            // Fired by expiryTimer after 5 s with calculate true: at 80 % or more the dialog is
            // put off by a further 3 s through retryTimer; at, for example, 45 % it opens at once.
            // The retry tick passes false, so the dialog then opens whatever the percentage.
            if (calculate && progressPercent >= 80) {
                retryTimer.start();
            } else {
                // pendingProgress may still be null if no update has arrived yet; createDialog
                // then falls back to a generic calculating label.
                SwingLafUtils.runAndWait(() -> createDialog(pendingProgress));
            }
        }
    }

    public boolean isWaiting() {
        synchronized (lock) {
            // Read under the lock so that a caller on any thread sees the value last written by
            // startProgress or stopProgress.
            return waiting;
        }
    }

    //stores the last progress update, to be used when creating a popup window
    public void setProgress(final ProgressInfo progress) {
        // Queued on the event thread so that the dialog and pendingProgress are only touched
        // there.
        SwingUtils.runLater(() -> applyProgress(progress));
    }

    private void applyProgress(ProgressInfo progress) {
        progressPercent = progress.getPercent();
        synchronized (lock) {
            // Once the dialog exists, updates go straight into it; before that only the newest one
            // is kept for createDialog.
            if (waitDialog != null) {
                updateDialog(progress);
            } else {
                pendingProgress = progress;
            }
        }
    }

    private void updateDialog(ProgressInfo progress) {
        ProgressState state = progress.getPhase();
        // The detail line comes from the phase's option text and the status line from its message
        // key, and the bar is set to the same percentage that is stored in progressPercent.
        waitDialog.setDetailText(state.getOption().getText());
        waitDialog.setStatusText(state.getMessageKey());
        waitDialog.setProgress(progress.getPercent());
    }

    private void createDialog(ProgressInfo progress) {
        // Takes the opening text from the phase of the pending update, or from the calculating
        // label when nothing has been reported yet.
        String op = (progress != null)
                    ? progress.getPhase().getMessageKey()
                    : HeapWalkerMessages.getString("calculating.label");

        waitDialog = new WaitDialog(
                getHeapWalker().getDescription().getOwnerWindow(),
                Messages2.getString("please.wait.title"),
                false,
                op,
                null,
                true,
                null,
                null
        );

        waitDialog.setCancelEnabled(false);
        // When the dialog finishes, progress is reset, the buttons are enabled again and the
        // current view is reloaded, in that order, so the reload sees enabled controls and no
        // waiting state.
        waitDialog.setFinishAction(() -> {
            stopProgress();
            updateEnabled(true);
            reload();
        });
        waitDialog.setCancelAction(() -> getAgentConnection().cancel());
        // The small spinner in the header is hidden while the dialog shows, so both indicators are
        // never shown at once.
        progressPanel.stop();
        progressPanel.setVisible(false);
        if (progress != null) {
            updateDialog(progress);
        }
        waitDialog.setVisible(true);
    }

    //default method to reload the current view
    protected void reload() {
        // Subclasses override this to reload only their own view; the default refreshes the
        // selection of the whole description context.
        getHeapWalker().getDescription().refreshSelection();
    }

    public void onLoad2() {
    }

    public void addParameters(List<ItemDescriptor> parameters) {
        DescriptionContext ctx = getHeapWalker().getDescription();
        SelectionStep sel = ctx.getSelectionStep();
        parameters.add(new ItemDescriptor(HeapWalkerMessages.getString("current.object.set.parameter.label"),
                                          "currentObjectSet", sel.getSummaryText()).select());
        // With selection steps present the hint is a link to the "selection" anchor that
        // writeSelection writes into the same HTML output; otherwise the selection's plain hint is
        // used.
        String selectionHint = (ctx.hasSelectionSteps())
                               ? "<a href=\"#selection\">See below</a>"
                               : sel.getHint();
        parameters.add(new ItemDescriptor(HeapWalkerMessages.getString("selection.steps.parameter.label"),
                                          "selectionSteps", selectionHint).select());
    }

    public void writeSelection(PrintWriter w, File m2h) {
        // Writes the named anchor and the selection-step HTML only when steps exist, the same
        // condition addParameters uses to decide whether to emit the link to it.
        if (getHeapWalker().getDescription().hasSelectionSteps()) {
            w.print("<br /><br />");
            w.print("<a name=\"selection\">");
            getHeapWalker().getSelectionExport().writeHtml(w, m2h);
            w.print("</a>");
        }
    }

    public String describeObject(HeapItem item) {
        // Delegates with addIdHint set to true, so the description includes an id hint by default.
        return describeObject(item, true);
    }

    public String describeObject(HeapItem item, boolean addIdHint) {
        return getHeapWalker().getDescription().describeItem(item, addIdHint);
    }

    public ToolbarAction getUseAction() {
        return useAction;
    }

    protected void onInit() {
    }

    public void onRefresh(StepMarker position) {
        // A primary-selection view resets the selection, and any other view clears it by applying
        // null data and a null action; after that the size panel and the view are rebuilt from the
        // new state.
        if (getHeapWalker().getDescription().getSelection() != null) {
            if (isPrimarySelection()) {
                getHeapWalker().resetSelection();
            } else {
                getHeapWalker().applySelection((HeapDumpSetCollection) null, (ViewAction) null);
            }
        }
        updateSettings();
        updateView();
    }

    public CombinedMenuItemSource getPrimaryBar() {
        return primaryBar;
    }

    public CombinedMenuItemSource getSecondaryBar() {
        return secondaryBar;
    }

    public void updateView() {
        final DescriptionContext ctx = getHeapWalker().getDescription();
        // Skipped while the description context is not showing, so hidden views do not rebuild
        // their menus or refresh data.
        if (!ctx.isShowing()) {
            return;
        }
        // The view's own menu models are set as the second source of each combined bar; the first
        // source, the context's shared items, was fixed in initButtons.
        primaryBar.setSecondSource(createPrimaryModel());
        secondaryBar.setSecondSource(createSecondaryModel());
        ctx.updateSelectionView();

        BasePanel list = getObjectSet();
        ExportAction a = null;
        // With an object-set panel the view attaches itself and refreshes it, and the panel's
        // export action is used; without one the context refreshes its data and the export action
        // is cleared to null.
        if (list != null) {
            list.attach(this);
            a = list.getExportAction();
            list.refresh();
        } else {
            ctx.refreshData();
        }
        ctx.setExportAction(a);
    }

    public StepMarker getCurrentSelection() {
        return null;
    }

    public void onSelectionChanged(StepMarker mark) {
    }

    public void updateSettings() {
        final DescriptionContext ctx = getHeapWalker().getDescription();

        FrontendContext frontend = (FrontendContext) ctx.getFrontend();
        // Passes the current selection step and the size display mode from the frontend settings,
        // so a change to either setting shows up on the next call.
        sizePanel.updateSizes(ctx.getSelectionStep(), frontend.getSettings().getSizeDisplay());
    }

    public void showGeneralSettings() {
        getHeapWalker().showSettingsTab(HeapWalkerSettingsPanel.SettingsTab.GENERAL);
    }

    public void onEvent(SettingsChangeEvent settingsChangeEvent) {
    }

    public void onDataChanged(boolean resetProgress) {
        // Drops any stored callback, so the next performUse falls back to a fresh action from
        // createAction.
        selectionHandler = null;
        if (resetProgress) {
            progressPanel.stop();
            progressPanel.setVisible(false);
        }
    }

    protected abstract ViewAction createAction();

    protected abstract JPanel createContentPanel();

    protected abstract Action getDefaultAction();

    protected abstract MenuBuilder createPrimaryModel();

    protected abstract MenuBuilder createSecondaryModel();

    public abstract BasePanel getObjectSet();

    /**
     * The order matters: the buttons are built from useAction, the header built in initLayout adds
     * the progress panel and size panel created in initButtons, and initListeners re-binds the use
     * button to the action.
     */
    protected void initComponents() {
        createUseAction();
        initButtons();
        initLayout();
        initListeners();
        onBuilt();
    }

    protected void addButtons(Box box) {
        box.add(useButton);
        box.add(useMenuButton);
    }

    protected void addExtraButtons(Box box) {
    }

    protected void createUseAction() {
        useAction = new UseAction(this);
    }

    protected void initButtons() {
        // The use button starts as a plain button from the action with its own label;
        // initListeners binds the full action only when a default action exists.
        useButton = useAction.createPlainButton();
        useButton.setText(HeapWalkerMessages.getString("use.selected.action"));
        SwingLafUtils.resetButtonStyle(useButton);
        ButtonBars.normalizeButton(useButton);

        useMenuButton = new SplitButton(HeapWalkerMessages.getString("use.menu"),
                                        SplitButton.ARROW_STYLE, createMenuModel());
        ButtonBars.normalizeButton(useMenuButton);
        useMenuButton.setHorizontalTextPosition(SwingConstants.LEFT);
        useMenuButton.setName(USE_OBJECTS_MENU_BUTTON);
        titleLabel = new JLabel(getActionName());
        Font f = titleLabel.getFont();
        // The stored title label is 1.3 times the base font size and bold, and uses the action
        // name from getActionName.
        titleLabel.setFont(f.deriveFont(Font.BOLD, 1.3f * f.getSize()));
        sizePanel = new SizeLinksPanel(this);
        sizePanel.setBackground(heapWalker.getBackground());
        // Each bar combines the description context's shared item source with a second source,
        // left null here until updateView fills it in.
        primaryBar = new CombinedMenuItemSource(getHeapWalker().getDescription().getPrimaryItemSource(), null);
        secondaryBar = new CombinedMenuItemSource(getHeapWalker().getDescription().getSecondaryItemSource(), null);
        progressPanel = new InfiniteProgressPanel() {
            @Override
            public Dimension getPreferredSize() {
                // A fixed 20×20 preferred size keeps the spinner small inside the header row.
                return new Dimension(20, 20);
            }
        };
        progressPanel.stop();
        progressPanel.setVisible(false);
        // Spinner delay 200 ms; wait-dialog delay 5000 ms; retry delay 3000 ms when progress was
        // already at 80 % or more. All three fire once per start.
        progressTimer = new Timer(200, event -> showProgress());
        progressTimer.setRepeats(false);
        expiryTimer = new Timer(5000, e -> onProgressTick(true));
        expiryTimer.setRepeats(false);
        retryTimer = new Timer(3000, e -> onProgressTick(false));
        retryTimer.setRepeats(false);
    }

    protected DefaultPopupMenu createMenuModel() {
        return new DefaultPopupMenu();
    }

    public InfiniteProgressPanel getProgressPanel() {
        return progressPanel;
    }

    protected void initLayout() {
        setBackground(heapWalker.getBackground());
        // A single column that grows; the first row holds the header at its natural height and the
        // second row, which grows, holds the content.
        setLayout(new MigLayout(
                "insets 0, wrap",
                "[grow]",
                "[][grow]"));

        add(createHeader(), "growx");
        contentPanel = createContentPanel();
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(getBackground());
        centerPanel.add(contentPanel, BorderLayout.CENTER);
        add(centerPanel, "grow");
    }

    protected JPanel getCenterPanel() {
        return centerPanel;
    }

    private JPanel createButtonPanel() {
        JPanel result = new JPanel(new MigLayout("insets 0", "[]push[]"));
        result.setBackground(getBackground());
        leftBox = createButtonBox();
        rightBox = createButtonBox();
        // The boxes must exist before refreshButtons runs, because it empties and refills both of
        // them.
        refreshButtons();
        result.add(leftBox);
        result.add(rightBox);
        return result;
    }

    protected void refreshButtons() {
        // Callable again later by subclasses to rebuild the button rows; it needs
        // createButtonPanel to have run, which happens only when showButtons returns true.
        leftBox.removeAll();
        rightBox.removeAll();
        addButtons(leftBox);
        addExtraButtons(rightBox);
    }

    private Box createButtonBox() {
        Box buttonBox = new Box(BoxLayout.X_AXIS) {
            @Override
            public Component add(Component comp) {
                if (comp instanceof AbstractButton) {
                    ((AbstractButton) comp).putClientProperty("noVisibilityChange", Boolean.TRUE);
                }

                if (comp instanceof AbstractButton || (comp instanceof JComboBox)) {
                    comp = new ToolbarItem((JComponent) comp, getComponentCount() <= 1);
                }

                return super.add(comp);
            }
        };
        int btnHeight = ThemeColors.buttonSize.height;
        // A zero-width filler with the theme's button height keeps the row at button height even
        // when no buttons are added.
        buttonBox.add(new Box.Filler(new Dimension(0, btnHeight), new Dimension(0, btnHeight), new Dimension(0, btnHeight)));

        return buttonBox;
    }

    private JPanel createHeader() {
        JPanel header = new LayoutPanel(new MigLayout("insets 2 0 0 3",
                                                      getHeaderColumns(),
                                                      getHeaderRows() + "0[]"));
        header.setBackground(getBackground());

        JLabel titleLabel = new JLabel(getHeaderText());
        Font f = titleLabel.getFont();
        // The header title is bold and scaled by 1.1 on Mac and by 1.3 elsewhere, so a 12-point
        // font becomes about 13.2 or 15.6 points.
        titleLabel.setFont(f.deriveFont(Font.BOLD, 1.0f * f.getSize() * (SystemEnvironment.isMac() ? 1.1f : 1.3f)));
        addHeaderComponents(header, titleLabel);

        if (showButtons()) {
            JPanel buttonPanel = createButtonPanel();
            header.add(buttonPanel, "newline, spanx, growx");
        }
        return header;
    }

    @Override
    public Dimension getPreferredSize() {
        // A fixed 200×200 preferred size, so the panel's own preferred size does not grow with its
        // content.
        return new Dimension(200, 200);
    }

    protected String getHeaderColumns() {
        return "[][grow]";
    }

    protected String getHeaderRows() {
        return "[grow, align top]";
    }

    protected void addHeaderComponents(JPanel header, JLabel titleLabel) {
        // The title and the spinner share the first cell stacked vertically, and the size panel
        // fills the growing second column.
        header.add(titleLabel, "split 2, flowy");
        header.add(progressPanel);
        header.add(sizePanel, "grow");
    }

    protected String getHeaderText() {
        return HeapWalkerMessages.getString("current.object.set.label");
    }

    protected boolean showButtons() {
        return true;
    }

    protected void initListeners() {
        if (getDefaultAction() != null) {
            // setAction replaces the button's text with the action's name, so the label set in
            // initButtons is saved and put back.
            String origName = useButton.getText();
            useButton.setAction(useAction);
            useButton.setText(origName);
        }
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                onShown();
            }
        });
    }

    protected void onShown() {
    }

    public void setCallback(ViewAction handler) {
        selectionHandler = handler;
    }

    public void setUseEnabled(boolean b) {
        actionsEnabled = b;
        if (useButton != null) {
            // The use action is enabled only when both the flag is true and the frontend reports
            // itself available; before initButtons the flag is just stored.
            useButton.getAction().setEnabled(b && getFrontend().isAvailable());
        }
    }

    public int getObjectCount() {
        return getHeapWalker().getDescription().getDataSet().getSetNumber();
    }

    public void setSelection(Query query, SelectionStep selection) {
        // Subclasses that keep shouldClearSelection true have their buttons disabled until a later
        // updateEnabled(true), for example from the wait dialog's finish action.
        if (shouldClearSelection()) {
            updateEnabled(false);
        }
        getHeapWalker().getDescription().applySelection(query, selection);
    }

    protected boolean shouldClearSelection() {
        return true;
    }

    public EventBus getFrontend() {
        return ((FrontendContext) getHeapWalker().getDescription().getFrontend()).getEventBus();
    }

    public AgentConnection getAgentConnection() {
        return getFrontend().getConnection();
    }

    protected JButton getUseButton() {
        return useButton;
    }

    protected SplitButton getMenuButton() {
        return useMenuButton;
    }

    public void formatTime(int dt, StringBuilder sb) {
        // dt is divided by 10 and shifted by the time model's start offset, then split into hours,
        // minutes, seconds and a tenth-of-a-second digit, each taken from the remainder of the one
        // before; for hour 1, minute 5, second 7 and part 3 the output is "1:5:07.3".
        int time = dt / 10 - getHeapWalker().getDescription().getTimeModel().getStartOffset();

        int hour = (int) (time / TimeChart.HOUR_UNIT);
        time -= hour * TimeChart.HOUR_UNIT;
        int minute = (int) (time / TimeChart.MINUTE_UNIT);
        time -= minute * TimeChart.MINUTE_UNIT;
        int second = (int) (time / TimeChart.HUNDRED);
        time -= second * TimeChart.HUNDRED;
        // Divides what is left after whole seconds by a tenth of HUNDRED, which gives a single
        // digit for the tenths.
        int part = (int) ((double) time / ((double) TimeChart.HUNDRED / 10.0));

        sb.append(hour);
        sb.append(':');
        sb.append(minute);
        sb.append(':');
        // Only the seconds get a leading zero; hours and minutes are written without padding.
        if (second < 10) {
            sb.append('0');
        }
        sb.append(second);
        sb.append('.');
        sb.append(part);
    }

    public void triggerUse() {
        // Runs only with a stored callback, an enabled use button and canUse true, so a request
        // made before setCallback does nothing.
        if (selectionHandler != null && useButton.isEnabled() && canUse()) {
            performUse();
        }
    }

    protected boolean canUse() {
        return true;
    }

    public void performUse() {
        // Holds the description context's monitor while the default action runs and the handler is
        // installed, so the two happen together for code that locks the same object;
        // getDefaultAction must not return null here.
        synchronized (getHeapWalker().getDescription()) {
            ViewAction handler = (selectionHandler != null)
                                 ? selectionHandler
                                 : createAction();
            ActionEvent e = new ActionEvent(this, 0, null);
            getDefaultAction().actionPerformed(e);
            getHeapWalker().getDescription().setAction(handler);
        }
    }

    private String getActionName() {
        // Creates an action only to read its name for the title; a null action gives an empty
        // title.
        ViewAction a = createAction();
        if (a != null) {
            return (String) a.getValue(Action.NAME);
        } else {
            return "";
        }
    }

    public void onDetach() {
    }

    @Override
    public void setTarget(ExportTarget target) {
        // separateExportCheckBox is created in addOptions, so setTarget, onLoad and onSave depend
        // on that having run first.
        if (separateExportCheckBox.isSelected()) {
            // The XML path comes from the export file by replacing everything from its last dot,
            // e.g. "/out/report.html" becomes "/out/report_selection_steps.xml".
            File file = getSelectionStepsFile(target.getFile());
            FileHelper.writeXml(file, new Document(getHeapWalker().getSelectionExport().toXml()), this);
            DialogUtil.showAlert(this,
                              HeapWalkerMessages.getString("separate.export.of.selection.steps.alert"),
                              HeapWalkerMessages.getText("separate.export.of.selection.steps.message",
                                                         "The selection steps will be exported in XML format to a file\n" +
                                                         "with the same name and the suffix \"_selection_steps.xml\"."),
                              JOptionPane.INFORMATION_MESSAGE,
                              Feature.SELECTION_STEPS_EXPORT);
        }
    }

    private File getSelectionStepsFile(File file) {
        String fileName = file.getPath();
        int lastDot = fileName.lastIndexOf('.');
        fileName = fileName.substring(0, lastDot) + "_selection_steps.xml";
        return new File(fileName);
    }

    @Override
    public void addOptions(JPanel panel, Multimap<JComponent, ExportFormat> formats) {
        separateExportCheckBox = new JCheckBox(HeapWalkerMessages.getString("export.selection.steps.separately.checkbox"));
        panel.add(separateExportCheckBox);
        // The checkbox is registered against every export format whose isOpenAfterExport is true.
        for (ExportFormat f : ExportFormat.values()) {
            if (f.isOpenAfterExport()) {
                formats.put(separateExportCheckBox, f);
            }
        }
    }

    @Override
    public void onLoad() {
        // The checkbox state is loaded from and saved to the global export options, so it carries
        // over between exports.
        separateExportCheckBox.setSelected(getExportSettings().isExportHeapWalkerSelectionSteps());
    }

    @Override
    public void onSave() {
        getExportSettings().setExportHeapWalkerSelectionSteps(separateExportCheckBox.isSelected());
    }

    private ExportOptions getExportSettings() {
        return ConfigManager.getInstance().getGlobalSettings().getExportOptions();
    }

    protected HeapWalkerSection getHeapWalkerModel() {
        return getHeapWalker().getDescription().getSection();
    }

    protected boolean isPrimarySelection() {
        return false;
    }

    public void onClose() {
    }

    public void onOpen() {
    }

    public void onBuilt() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public ContextMenu createPopup(MouseEvent event) {
        return null;
    }

    public void onInitialized() {
    }
}
