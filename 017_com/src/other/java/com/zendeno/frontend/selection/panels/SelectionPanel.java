/*
 * Base panel for a selection screen: a header shows the current object set, a spinner, an icon and
 * a Use button row, above a content panel that each subclass supplies. It also drives feedback for
 * long selections: startProgressTimer shows a spinner after 200 ms, onProgress decides when a
 * WaitDialog replaces the spinner, and resetProgress tears both down. The timers, lastUpdate,
 * waitDialog and pendingProgress are shared across these paths and guarded by lock. For exported
 * reports it adds the current object set and, when selection steps exist, an anchor that leads to
 * the selection history.
 */
package com.zendeno.frontend.selection.panels;

import com.uikit.core.components.Buttons;
import com.uikit.core.components.DropDownButton;
import com.uikit.core.components.table.SelectionMode;
import com.uikit.core.components.table.StepTable;
import com.uikit.core.components.Metrics;
import com.uikit.core.components.WaitDialog;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.zendeno.core.data.FilterCriterion;
import com.zendeno.core.comm.progress.ProgressInfo;
import com.zendeno.core.comm.results.SelectionResult;
import com.zendeno.frontend.ui.help.Help;
import com.zendeno.frontend.export.model.units.Viewport;
import com.zendeno.frontend.export.model.ColumnSpec;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SelectionSet;
import com.zendeno.frontend.heap.DumpContext;
import com.zendeno.frontend.heap.ScreenState;
import com.zendeno.frontend.heap.ViewDescriptor;
import com.zendeno.frontend.views.heap.fields.actions.SelectAction;
import com.zendeno.frontend.config.ProfileEvent;
import com.zendeno.frontend.views.heap.selection.actions.PanelAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public abstract class SelectionPanel extends JPanel
{
    public static final int SECTION_GAP = 10;
    public static final int ITEM_GAP    = 5;

    protected static final Icon MENU_ICON = FrontendApplication.getIcon("menu_12.png");

    private static final Dimension PANEL_SIZE = new Dimension(100, 87);

    /**
     * Guards the timers, lastUpdate, waitDialog and pendingProgress, which are touched both by
     * progress callbacks and by Swing timer callbacks.
     */
    private final Object lock = new Object();

    private ScreenController owner;
    private JButton useButton;
    private DropDownButton useMenuButton;
    private JPopupMenu useMenu;
    private SelectionInfoView objectSetView;
    private JLabel titleLabel;
    private JPanel contentPanel;
    private JPanel centerPanel;
    private PanelAction pendingAction;
    private SelectAction selectAction;
    private StepTable selectionSteps;

    private InfiniteProgressPanel progressPanel;
    private javax.swing.Timer progressTimer;
    private javax.swing.Timer popupTimer;
    /**
     * Zero means no selection is running, and onProgress ignores updates while it is zero.
     * startProgressTimer sets it to the start time, and each accepted update moves it forward.
     */
    private long lastUpdate;
    private WaitDialog waitDialog;
    public ProgressInfo pendingProgress;

    /**
     * With initialize false, the component fields stay null until a subclass calls initComponents,
     * and methods such as setActionsEnabled depend on those fields.
     */
    public SelectionPanel(ScreenController owner, boolean initialize)
    {
        this.owner = owner;
        if (initialize)
            initComponents();
    }

    public ScreenController getOwner()
    {
        return owner;
    }

    public String getClassName()
    {
        return getClass().getName();
    }

    public abstract String getTitle();

    public abstract Icon getIcon();

    protected abstract PanelAction getDefaultAction();

    protected abstract JPanel createContentPanel();

    protected abstract Action getUseAction();

    protected abstract SelectionMode getSelectionMode();

    public abstract Action createSelectAction();

    public void setActionsEnabled(boolean enabled)
    {
        useButton.getAction().setEnabled(enabled);
        objectSetView.setActionsEnabled(enabled);
        useMenuButton.setEnabled(enabled);
    }

    public void resetProgress()
    {
        // Both teardown steps are queued on the event thread. The dialog is checked again inside
        // its Runnable because a cancel or an earlier reset may already have disposed of it by the
        // time the Runnable runs.
        synchronized (lock)
        {
            FrontendApplication.runOnEventThread(new Runnable()
            {
                public void run()
                {
                    progressPanel.stop();
                    progressPanel.setVisible(false);
                    progressTimer.stop();
                    popupTimer.stop();
                    pendingProgress = null;
                    lastUpdate = 0;
                }
            });

            if (waitDialog != null)
            {
                FrontendApplication.runOnEventThread(new Runnable()
                {
                    public void run()
                    {
                        if (waitDialog != null)
                        {
                            waitDialog.setVisible(false);
                            waitDialog.dispose();
                            waitDialog = null;
                        }
                    }
                });
            }
        }
    }

    public void startProgressTimer()
    {
        synchronized (lock)
        {
            // Only the first call of a run records the start time, so repeated calls do not push
            // back the 200 ms spinner delay.
            if (!progressTimer.isRunning())
            {
                lastUpdate = System.currentTimeMillis();
                progressTimer.start();
            }
        }
    }

    private void showProgress()
    {
        synchronized (lock)
        {
            if (!progressPanel.isVisible())
                progressPanel.start();
        }
    }

    /**
     * Synchronized on the panel as well as on lock, so overlapping calls are handled one at a
     * time.
     */
    public synchronized void onProgress(ProgressInfo progress)
    {
        if (lastUpdate == 0)
            return;

        int i = progress.getProgress();
        synchronized (lock)
        {
            if (waitDialog == null)
            {
                // An unknown (negative) progress is parked, and the two-second popupTimer opens
                // the dialog for it later. A known value opens the dialog at once when the gap
                // since the previous update exceeds 200 ms plus the value. For example, at a
                // progress of 50 the limit is 250 ms, so a 300 ms gap opens the dialog.
                if (i < 0)
                {
                    pendingProgress = progress;
                    popupTimer.start();
                }
                else if (System.currentTimeMillis() - lastUpdate > 200 + i)
                    showWaitDialog(progress);
            }
            else
                updateWaitDialog(progress);
            // Updating the time on every call means the gap is measured between consecutive
            // updates, not from the start of the run.
            lastUpdate = System.currentTimeMillis();
        }
    }

    private void updateWaitDialog(ProgressInfo progress)
    {
        // The status must be non-null, because the dialog message comes from its text.
        waitDialog.setMessage(progress.getStatus().getText());
        waitDialog.setProgress(progress.getProgress());
    }

    private void showWaitDialog(ProgressInfo progress)
    {
        // The field is assigned before the dialog is shown, so later onProgress calls update this
        // dialog rather than open another.
        waitDialog =
            new WaitDialog(
                getOwner().getDumpContext().getWindow(), "Please wait", false, progress.getStatus().getText(), null, true,
                null, null);
        waitDialog.setCloseOnFinish(false);
        waitDialog.setCancelAction(
            new Runnable()
            {
                // Cancelling tears down progress, re-enables the actions that applyResult
                // disabled, and refreshes the dump context.
                public void run()
                {
                    resetProgress();
                    setActionsEnabled(true);
                    refreshView();
                }
            });
        // The spinner is hidden and the dialog shown on a later event-thread pass, after the
        // current caller has returned.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    progressPanel.stop();
                    progressPanel.setVisible(false);
                    waitDialog.setVisible(true);
                }
            });
        updateWaitDialog(progress);
    }

    protected void refreshView()
    {
        getOwner().getDumpContext().refresh();
    }

    public void onActivate()
    {
    }

    public void addSelectionInfo(List<ColumnSpec> list)
    {
        DumpContext context = owner.getDumpContext();
        ViewDescriptor view = context.getViewDescriptor();
        list.add(new ColumnSpec("Current object set", view.getDescription()));
        String steps;
        // The link points to the anchor that writeSelectionHtml writes, so both outputs must go
        // into the same HTML document.
        if (context.hasSelectionSteps())
            steps = "<a href=\"#selection\">See below</a>";
        else
            steps = view.getStepsText();
        list.add(new ColumnSpec("Selection steps", steps).asHtml());
    }

    public void writeSelectionHtml(PrintWriter writer, File file)
    {
        if (owner.getDumpContext().hasSelectionSteps())
        {
            writer.print("<br /><br />");
            writer.print("<a name=\"selection\">");
            owner.getSelectionHistory().writeHtml(writer, file);
            writer.print("</a>");
        }
    }

    /**
     * For example, 0x1000000ff prints as (0x1000000ff) when the pointer size is 8, and as (0xff)
     * otherwise, because the int cast keeps only the low 32 bits.
     */
    public String formatAddress(FilterCriterion address)
    {
        // 8-byte pointers are shown in full, others truncated to an int
        if (getOwner().getDumpContext().getSnapshot().getSelectionSet().getPointerSize() == 8)
            return "(0x" + Long.toHexString(address.getAddress()) + ")";
        else
            return "(0x" + Integer.toHexString((int) address.getAddress()) + ")";
    }

    public Action getSelectAction()
    {
        return selectAction;
    }

    protected void onCreate()
    {
    }

    public void onSelectionChanged(ScreenState state)
    {
        updateSelectionView();
        refreshSteps();
    }

    public StepTable getSelectionSteps()
    {
        return selectionSteps;
    }

    public void refreshSteps()
    {
        DumpContext context = owner.getDumpContext();
        // Nothing is updated while the context is not showing, although onSelectionChanged has
        // already refreshed the object-set view by this point.
        if (!context.isShowing())
            return;

        // The step table gets its selection mode first; then the context rebuilds its view actions
        // and installs a fresh select action from createSelectAction.
        selectionSteps.setSelectionMode(getSelectionMode());
        context.updateViewActions();
        context.setSelectAction(createSelectAction());
    }

    public ScreenState getSelection()
    {
        return null;
    }

    public void afterSelection(ScreenState state)
    {
    }

    public void updateSelectionView()
    {
        DumpContext context = owner.getDumpContext();
        objectSetView.setViewDescriptor(context.getViewDescriptor());
    }

    public void openGeneralHelp()
    {
        owner.getDumpContext().getHelpManager().showTopic(Help.Topic.GENERAL);
    }

    public void onObjectSelected(ProfileEvent event)
    {
    }

    public void finishPending(boolean pending)
    {
        pendingAction = null;

        // The pending action is cleared in every case, but the spinner is stopped only when the
        // pending flag is true.
        if (pending)
        {
            progressPanel.stop();
            progressPanel.setVisible(false);
        }
    }

    public void onHide()
    {
    }

    protected void initComponents()
    {
        // Order matters: useButton is built from selectAction, the header needs the spinner and
        // the object-set view, and restoreButtonAction must run last to rebind the finished
        // button.
        createActions();
        createComponents();
        layoutComponents();
        restoreButtonAction();
    }

    protected void addButtons(Box buttonBox)
    {
        buttonBox.add(Box.createVerticalStrut(Metrics.STRUT_SIZE.height));
        buttonBox.add(useButton);
        buttonBox.add(useMenuButton);
    }

    protected void addExtraButtons(Box buttonBox)
    {
    }

    protected void createActions()
    {
        selectAction = new SelectAction(this);
    }

    protected void createComponents()
    {
        // The action's name and icon are replaced by fixed text and no icon.
        useButton = new JButton(selectAction);
        useButton.setText("Use Selected");
        useButton.setIcon(null);
        Buttons.styleButton(useButton);

        useMenu = createUseMenu();

        useMenuButton = new DropDownButton("Use ...", MENU_ICON, useMenu);
        Buttons.styleButton(useMenuButton);
        useMenuButton.setHorizontalTextPosition(SwingConstants.LEFT);

        titleLabel = new JLabel(getDefaultName());
        Font font = titleLabel.getFont();
        titleLabel.setFont(font.deriveFont(Font.BOLD, 1.3f * font.getSize()));

        objectSetView = new SelectionInfoView(this);
        objectSetView.setBackground(owner.getBackground());

        selectionSteps = new StepTable(getOwner().getDumpContext().getHeapModel(), null);
        // The spinner is kept at 20 by 20 pixels so it fits under the header label. It starts
        // stopped and hidden until showProgress runs.
        progressPanel =
            new InfiniteProgressPanel()
            {
                public Dimension getPreferredSize()
                {
                    return new Dimension(20, 20);
                }
            };
        progressPanel.stop();
        progressPanel.setVisible(false);

        // A single-shot 200 ms delay before the spinner appears, so a selection that finishes
        // sooner shows no spinner.
        progressTimer =
            new javax.swing.Timer(
                200,
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        showProgress();
                    }
                });
        progressTimer.setRepeats(false);

        // A single-shot, two-second fallback that opens the wait dialog for a parked indeterminate
        // update, provided no dialog has opened in the meantime.
        popupTimer =
            new javax.swing.Timer(
                2000,
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        synchronized (lock)
                        {
                            if (waitDialog == null && pendingProgress != null)
                                showWaitDialog(pendingProgress);
                        }
                    }
                });
        popupTimer.setRepeats(false);
    }

    protected JPopupMenu createUseMenu()
    {
        return new JPopupMenu();
    }

    public InfiniteProgressPanel getProgressPanel()
    {
        return progressPanel;
    }

    protected void layoutComponents()
    {
        setBackground(owner.getBackground());
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // GridBagLayout keeps its own copy of the constraints when a component is added, so
        // changing gbc and its insets for the next row leaves the header's settings intact.
        add(createHeader(), gbc);

        contentPanel = createContentPanel();

        centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(getBackground());
        centerPanel.add(contentPanel, BorderLayout.CENTER);

        gbc.gridy = 1;
        // Only the content row takes extra height; the header keeps its fixed size.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        add(centerPanel, gbc);
    }

    private JPanel createButtonRow()
    {
        JPanel result = new JPanel(new GridBagLayout());
        result.setBackground(getBackground());
        result.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        Box buttonBox = Box.createHorizontalBox();
        addButtons(buttonBox);
        result.add(buttonBox, gbc);

        // The glue takes all the spare width, pushing the addButtons buttons to the left and the
        // addExtraButtons buttons to the right.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        result.add(Box.createHorizontalGlue(), gbc);

        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        Box extraButtonBox = Box.createHorizontalBox();
        addExtraButtons(extraButtonBox);
        result.add(extraButtonBox, gbc);

        return result;
    }

    private JPanel createHeader()
    {
        JPanel result =
            new JPanel(
                new MigLayout("insets 0 3 0 3", "[][grow][]", "[grow, align top]0[]"));
        result.setBackground(getBackground());

        JLabel selectionLabel = new JLabel("Current object set:");
        Font font = selectionLabel.getFont();
        float factor = com.uikit.core.util.Platform.useCompactFonts() ? 1.1F : 1.3F;
        selectionLabel.setFont(font.deriveFont(Font.BOLD, factor * font.getSize()));

        result.add(selectionLabel, "split 2, flowy, gaptop 2");
        result.add(progressPanel);
        JScrollPane scrollPane = new JScrollPane(objectSetView);
        objectSetView.setBackground(getBackground());
        scrollPane.getViewport().setBackground(getBackground());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        result.add(scrollPane, "grow");

        result.add(new JLabel(getIcon()), "gaptop 5, wrap");

        if (showsButtonRow())
            result.add(createButtonRow(), "spanx, growx");

        // A fixed preferred and minimum size keep the header at 100 by 87 pixels, whatever the
        // length of the object-set text.
        result.setPreferredSize(PANEL_SIZE);
        result.setMinimumSize(PANEL_SIZE);

        return result;
    }

    protected boolean showsButtonRow()
    {
        return true;
    }

    protected void restoreButtonAction()
    {
        // setAction reloads the button text from the action, so the current text is saved
        // beforehand and put back afterwards.
        if (getUseAction() != null)
        {
            String text = useButton.getText();
            useButton.setAction(selectAction);
            useButton.setText(text);
        }
    }

    protected Component createSpacer()
    {
        return Box.createHorizontalStrut(6);
    }

    public void setPendingAction(PanelAction action)
    {
        pendingAction = action;
    }

    public void updateUseEnabled(boolean hasObjects)
    {
        // useButton is null before initComponents runs. The action is enabled only when there are
        // objects and the current set is selectable.
        if (useButton != null)
            useButton.getAction().setEnabled(hasObjects && getCurrentSet().isSelectable());
    }

    public int getIntervalCount()
    {
        return owner.getDumpContext().getSettings().getIntervalCount();
    }

    public void applyResult(SelectionResult result, ViewDescriptor view)
    {
        // Actions stay disabled until something re-enables them, for example the wait dialog's
        // cancel action.
        setActionsEnabled(false);
        owner.getDumpContext().applySelectionResult(result, view);
    }

    public SelectionSet getCurrentSet()
    {
        return owner.getDumpContext().getSnapshot().getSelectionSet();
    }

    protected JButton getUseButton()
    {
        return useButton;
    }

    protected DropDownButton getUseMenuButton()
    {
        return useMenuButton;
    }

    public JPopupMenu getUseMenu()
    {
        return useMenu;
    }

    public String formatTime(int t)
    {
        // A value of zero means no time and is shown as N/A.
        if (t == 0)
            return "N/A";
        // The value is divided by 10 and made relative to the timeline start. The result is then
        // split into hours, minutes, seconds and a tenths digit using the Viewport units.
        int g = t / 10 - owner.getDumpContext().getTimeline().getStartTime();

        StringBuffer result = new StringBuffer();
        int h = (int) (g / Viewport.HOUR);
        int remainder = (int) (g - h * Viewport.HOUR);
        int min = (int) (remainder / Viewport.MINUTE);
        remainder = (int) (remainder - min * Viewport.MINUTE);
        int s = (int) (remainder / Viewport.SECOND);
        int d = (int) ((int) (remainder - s * Viewport.SECOND) / (Viewport.SECOND / 10.0));
        result.append(h);
        result.append(':');
        result.append(min);
        result.append(':');
        // Only seconds are padded to two digits; hours and minutes are not. So h=1, min=5, s=7 and
        // d=3 give "1:5:07.3 (h:m:s)".
        if (s < 10)
            result.append('0');
        result.append(s);
        result.append('.');
        result.append(d);
        result.append(" (h:m:s)");
        return result.toString();
    }

    public void triggerUseIfReady()
    {
        // The use action runs only when a pending action exists, the Use button is enabled, and
        // the subclass hook canTriggerUse agrees.
        if (pendingAction != null && useButton.isEnabled() && canTriggerUse())
            performUse();
    }

    protected boolean canTriggerUse()
    {
        return true;
    }

    public void performUse()
    {
        // Holding the dump context's monitor keeps running the use action and recording it
        // together, relative to other code synchronized on the context.
        synchronized (owner.getDumpContext())
        {
            // The pending action is recorded when one is set, and the default action otherwise. It
            // is not cleared here; finishPending clears it.
            PanelAction action =
                (pendingAction != null) ? pendingAction : getDefaultAction();
            ActionEvent ev = new ActionEvent(this, 0, null);
            getUseAction().actionPerformed(ev);
            owner.getDumpContext().recordAction(action);
        }
    }

    private String getDefaultName()
    {
        PanelAction action = getDefaultAction();
        // The title is empty when the subclass has no default action.
        if (action != null)
            return (String) action.getValue(Action.NAME);
        else
            return "";
    }
}
