/*
 * Base Swing panel for one heap walker selection step: a header with the current object set
 * status, a spinner and the use buttons, above a content panel that the subclass supplies. It also
 * paces progress feedback for long queries. startShowTimer arms a 200 ms timer that shows the
 * spinner, and onStepEvent moves request events to the event thread. A wait dialog with cancel and
 * skip replaces the spinner once a step outlasts its reported progress, or an indeterminate step
 * outlasts a 2 s timer, and resetWait tears all of this down. Export hooks add the step history as
 * an HTML anchor or as a separate XML file.
 */
package com.zendeno.frontend.heapwalker.selection;

import com.sylanex.ui.util.Flags;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.heap.walker.views.actions.UseSelectedInstancesAction;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.window.views.ExportContext;
import com.zendeno.frontend.window.views.ExportParticipant;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.window.views.util.ScaleController;
import com.zendeno.frontend.window.views.model.DataModel;
import com.zendeno.frontend.settings.help.HelpView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.MainWindow;
import com.zendeno.settings.HelpTopic;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.comm.progress.CommEventKind;
import com.zendeno.core.comm.progress.RequestEvent;
import com.zendeno.core.comm.commands.heap.RetainedQuery;
import com.sylanex.widgets.ComponentBoxes;
import com.sylanex.ui.widgets.LayoutPanel;
import com.sylanex.ui.widgets.MenuButton;
import com.app.ui.ProgressDialog2;
import com.sylanex.ui.widgets.Sizes;
import com.sylanex.ui.widgets.results.ResultView;

import com.jidesoft.swing.InfiniteProgressPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class AbstractSelectionPanel extends JPanel implements ExportParticipant
{
    public static final int MAX_VISIBLE_ROWS = 10;
    public static final int MIN_VISIBLE_ROWS = 5;
    private static final Dimension PANEL_MIN_SIZE = new Dimension(100, 90);
    private static final String SELECTION_STEPS_KEY = "selectionSteps";


    /**
     * Guards the wait state (timers, pendingEvent, startTime, firstEventTime, waitDialog) that the
     * timer callbacks, event handling and resetWait share.
     */
    private final Object lock = new Object();


    private ProfileViewPanel host;

    private JButton useSelectedButton;
    private MenuButton useMenuButton;
    private ObjectSetStatusPanel objectSetPanel;
    private JLabel titleLabel;
    private JPanel contentPanel;
    private JPanel centerPanel;
    /**
     * Step chosen for the next use. When set, it takes priority over getStep() in useSelectedStep
     * and allows auto-use in useIfAvailable; clearPending drops it.
     */
    private HeapAction pendingStep;
    private UseSelectedInstancesAction defaultAction;
    private ResultView resultView;
    private InfiniteProgressPanel progressPanel;
    private Timer showProgressTimer;
    private Timer longWaitTimer;
    /**
     * Zero means no wait is in progress. processStepEvent drops every event while it is zero, and
     * startShowTimer sets it.
     */
    private long startTime;
    /**
     * Time of the first event in the current wait, zero until one arrives. The wait dialog
     * threshold is measured from this time, not from startTime.
     */
    private long firstEventTime;
    /**
     * Null while no wait dialog is shown; processStepEvent and the long wait timer create one only
     * while it is null.
     */
    private ProgressDialog2 waitDialog;
    /**
     * Latest event without a progress estimate, kept so the long wait timer can open the dialog
     * with it after 2 s.
     */
    public RequestEvent pendingEvent;
    private JCheckBox exportStepsCheckBox;


    /**
     * With initialize false nothing is built, and every component field stays null until the
     * subclass calls initialize() itself. initialize calls abstract hooks such as getStep,
     * createContentPanel and createAction, and these may need subclass fields that are not yet
     * assigned while this constructor runs.
     */
    public AbstractSelectionPanel(ProfileViewPanel host, boolean initialize)
    {
        this.host = host;
        if (initialize)
        {
            initialize();
        }
    }

    public ProfileViewPanel getHost()
    {
        return host;
    }

    public String getTypeName()
    {
        return getClass().getName();
    }


    /**
     * Only callable after initialize(), which creates these three controls.
     */
    public void setActionsEnabled(boolean enabled)
    {
        useSelectedButton.getAction().setEnabled(enabled);
        objectSetPanel.setCalculateEnabled(enabled);
        useMenuButton.setEnabled(enabled);
    }

    /**
     * Posted to the event thread, so it can be called from any thread. Zeroing startTime makes
     * processStepEvent ignore every later event until startShowTimer begins a new wait.
     */
    public void resetWait()
    {
        GuiHelper.runOnEventThread(new Runnable()
        {
            public void run()
            {
                synchronized (lock)
                {
                    progressPanel.stop();
                    progressPanel.setVisible(false);
                    showProgressTimer.stop();
                    longWaitTimer.stop();
                    pendingEvent = null;
                    startTime = 0;
                    firstEventTime = 0;

                    if (waitDialog != null)
                    {
                        waitDialog.setVisible(false);
                        waitDialog.dispose();
                        waitDialog = null;
                    }
                }
            }
        });
    }

    public void startShowTimer()
    {
        synchronized (lock)
        {
            // A call while the timer already runs keeps the original start time, so repeated calls
            // during one wait do not restart the 200 ms delay.
            if (!showProgressTimer.isRunning())
            {
                startTime = System.currentTimeMillis();
                showProgressTimer.start();
            }
        }
    }

    private void showProgressPanel()
    {
        synchronized (lock)
        {
            // Starts the spinner only when it is not already visible.
            if (!progressPanel.isVisible())
            {
                progressPanel.start();
            }
        }
    }

    /**
     * May be called from any thread; the event is handled on the event thread, so Swing components
     * are only touched there.
     */
    public void onStepEvent(final RequestEvent event)
    {
        GuiHelper.runOnEventThread(new Runnable()
        {
            public void run()
            {
                processStepEvent(event);
            }
        });
    }

    private void processStepEvent(RequestEvent e)
    {
        // No wait has started, or resetWait has ended it.
        if (startTime == 0)
        {
            return;
        }

        int progress = e.getProgress();

        // The first event only records the time; dialog decisions begin with the second event.
        if (firstEventTime == 0)
        {
            firstEventTime = System.currentTimeMillis();
        }
        else
        {
            synchronized (lock)
            {
                if (waitDialog == null)
                {
                    // The allowed time grows by 100 ms per progress point. At progress 4 the
                    // dialog opens once more than 500 ms have passed since the first event; at
                    // progress 0 it opens after 100 ms.
                    if (progress >= 0)
                    {
                        // the dialog appears once the step runs longer than its progress suggests
                        if (System.currentTimeMillis() - firstEventTime > 100 * (progress + 1))
                        {
                            showWaitDialog(e);
                        }
                    }
                    else
                    {
                        // A negative progress gives no estimate, so the decision is left to the 2
                        // s long wait timer, which uses the latest event stored here.
                        pendingEvent = e;
                        longWaitTimer.start();
                    }
                }
                else
                {
                    // Once open, the dialog follows every further event.
                    updateWaitDialog(e);
                }
            }
        }
    }

    /**
     * Skip is enabled only when the event kind's skip reason allows it.
     */
    private void updateWaitDialog(RequestEvent e)
    {
        CommEventKind a = e.getKind();
        waitDialog.setSkipEnabled(a.getSkipReason().isSkippable());
        waitDialog.setMessage(a.getDescription());
        waitDialog.setProgress(e.getProgress());
    }

    /**
     * Called with the lock held, either from processStepEvent or from the long wait timer.
     */
    private void showWaitDialog(RequestEvent e)
    {
        waitDialog = new ProgressDialog2(getHost().getHeapWalker().getWindow(),
                "Please wait",
                false,
                e.getKind().getDescription(),
                null,
                true,
                null,
                null);

        // The dialog cannot be closed directly, only left through cancel or skip.
        waitDialog.setClosable(false);
        waitDialog.setCancelAction(new Runnable()
        {
            public void run()
            {
                // Cancel ends the wait, re-enables the actions that onUse disabled and reloads the
                // heap walker.
                resetWait();
                setActionsEnabled(true);
                reloadView();
            }
        });

        waitDialog.setSkipAction(new Runnable()
        {
            public void run()
            {
                // Skip only asks the session controller to skip its current step.
                getFrontendState().skipCurrentStep();
            }
        });

        // The dialog replaces the spinner, so the spinner is stopped and hidden first.
        progressPanel.stop();
        progressPanel.setVisible(false);
        updateWaitDialog(e);
        waitDialog.setVisible(true);
    }

    protected void reloadView()
    {
        getHost().getHeapWalker().reload();
    }

    public void onActivate()
    {
    }

    /**
     * When steps exist, the second entry links to the "selection" anchor that writeSelectionSteps
     * emits. Without steps, it holds the current step's description instead.
     */
    public void addSummaryEntries(List<SelectableItem> properties)
    {
        HeapWalkerView k = host.getHeapWalker();
        SelectionStep step = k.getCurrentStep();
        properties.add(new SelectableItem("Current object set", step.getTitle()).select());

        String summary;
        if (k.hasSelectionSteps())
        {
            summary = "<a href=\"#selection\">See below</a>";
        }
        else
        {
            summary = step.getDescription();
        }
        properties.add(new SelectableItem("Selection steps", summary).select());
    }

    /**
     * Writes nothing when there are no selection steps, which is the same condition under which
     * addSummaryEntries leaves out the link to this anchor.
     */
    public void writeSelectionSteps(PrintWriter writer, File exportPath)
    {
        if (host.getHeapWalker().hasSelectionSteps())
        {
            writer.print("<br /><br />");
            writer.print("<a name=\"selection\">");
            host.getStepHistory().writeHtml(writer, exportPath);
            writer.print("</a>");
        }
    }

    public String describeObject(HeapItemDump item)
    {
        return formatObject(item, true);
    }

    public String formatObject(HeapItemDump item, boolean withAddress)
    {
        return getHost().getHeapWalker().formatObject(item, withAddress);
    }

    public Action getDefaultAction()
    {
        return defaultAction;
    }

    protected void beforeShow()
    {
    }

    /**
     * When the walker has a selection context, subclasses that use it restore the host's selection
     * and all others clear it. The status panel and the result view are refreshed in every case.
     */
    public void onSelectionChanged(SelectionContext filter)
    {
        if (host.getHeapWalker().getSelectionContext() != null)
        {
            if (usesSelectionContext())
            {
                host.restoreSelection();
            }
            else
            {
                host.setSelection(null, null);
            }
        }
        refreshObjectSetPanel();
        updateResultView();
    }

    public ResultView getResultView()
    {
        return resultView;
    }

    /**
     * Does nothing while the heap walker is not showing. When getView returns null, the walker's
     * data model is set to null.
     */
    public void updateResultView()
    {
        HeapWalkerView k = host.getHeapWalker();
        if (k.isShowing())
        {
            resultView.setModel(createModel());
            k.prepareUpdate();

            SelectionView view = getView();
            DataModel usageModel = null;
            if (view != null)
            {
                view.setSelectionPanel(this);
                usageModel = view.getDataModel();
            }
            k.setDataModel(usageModel);
        }
    }

    public SelectionContext getSelectionFilter()
    {
        return null;
    }

    public void applyFilter(SelectionContext filter)
    {
    }

    public void refreshObjectSetPanel()
    {
        HeapWalkerView k = host.getHeapWalker();
        objectSetPanel.updateInfo(k.getCurrentStep());
    }

    public void showSelectionHelp()
    {
        host.getHeapWalker().getHelpController().showHelp(HelpView.Topic.GENERAL);
    }

    public void onOptionsChanged(SnapshotEvent event)
    {
    }

    public void onClose()
    {
    }

    /**
     * Pass true to also stop and hide the spinner.
     */
    public void clearPending(boolean updateProgress)
    {
        pendingStep = null;
        if (updateProgress)
        {
            progressPanel.stop();
            progressPanel.setVisible(false);
        }
    }

    public void onReset()
    {
    }

    public abstract String getTitle();

    public abstract Icon getIcon();

    protected abstract HeapAction getStep();

    protected abstract JPanel createContentPanel();

    protected abstract Action createAction();

    protected abstract MenuBuilder createModel();

    public abstract SelectionView getView();

    /**
     * Order matters: the button is built from the action made in initAction, the layout places
     * components made in initButtons, and initListeners uses the button and the checkbox.
     */
    protected void initialize()
    {
        initAction();
        initButtons();
        initLayout();
        initListeners();
    }

    protected void addButtons(Box buttonBox)
    {
        buttonBox.add(useSelectedButton);
        buttonBox.add(useMenuButton);
    }

    protected void initAction()
    {
        defaultAction = new UseSelectedInstancesAction(this);
    }

    protected void initButtons()
    {
        // Building the button from the action copies the action's name and icon, so both are
        // replaced right after.
        useSelectedButton = new JButton(defaultAction);
        useSelectedButton.setText("Use Selected");
        useSelectedButton.setIcon(null);
        ComponentBoxes.styleButton(useSelectedButton);

        useMenuButton = new MenuButton("Use ...", MenuButton.DROP_DOWN, createUseMenu());
        ComponentBoxes.styleButton(useMenuButton);
        useMenuButton.setHorizontalTextPosition(JButton.LEFT);

        titleLabel = new JLabel(getActionName());
        Font labelFont = titleLabel.getFont();
        // Bold, at 1.3 times the default size.
        titleLabel.setFont(labelFont.deriveFont(Font.BOLD, 1.3f * labelFont.getSize()));

        objectSetPanel = new ObjectSetStatusPanel(this);
        objectSetPanel.setBackground(host.getBackground());

        resultView = new ResultView(getHost().getHeapWalker().getViewContext(), null);

        // Fixed 20 by 20 preferred size; it starts stopped and hidden until the show timer fires.
        progressPanel = new InfiniteProgressPanel()
        {
            public Dimension getPreferredSize()
            {
                return new Dimension(20, 20);
            }
        };
        progressPanel.stop();
        progressPanel.setVisible(false);

        // One-shot 200 ms delay, so a wait that resetWait ends within 200 ms never shows the
        // spinner.
        showProgressTimer = new Timer(200, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showProgressPanel();
            }
        });
        showProgressTimer.setRepeats(false);

        // One-shot 2 s timer for steps without a progress estimate. It opens the dialog only if
        // none exists yet and an event is pending; resetWait clears the pending event and stops
        // the timer.
        longWaitTimer = new Timer(2000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                synchronized (lock)
                {
                    if (waitDialog == null && pendingEvent != null)
                    {
                        showWaitDialog(pendingEvent);
                    }
                }
            }
        });
        longWaitTimer.setRepeats(false);

        exportStepsCheckBox = new JCheckBox("Export selection steps");
    }

    /**
     * Empty by default; subclasses override it to fill the "Use ..." drop-down.
     */
    protected JPopupMenu createUseMenu()
    {
        return new JPopupMenu();
    }

    public InfiniteProgressPanel getProgressPanel()
    {
        return progressPanel;
    }

    protected void initLayout()
    {
        setBackground(host.getBackground());
        // A single growing column with wrap: the header panel sits on the first row and the
        // content on the second row, which takes the extra height.
        setLayout(new MigLayout("insets 2 5 2 5, wrap", "[grow]", "[][grow]"));

        add(createLeftPanel(), "growx");

        contentPanel = createContentPanel();

        // The content is wrapped in a BorderLayout panel so that it fills the growing cell.
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(getBackground());
        centerPanel.add(contentPanel, BorderLayout.CENTER);

        add(centerPanel, "grow");
    }

    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.setBackground(getBackground());

        Box buttonBox = Box.createHorizontalBox();
        addButtons(buttonBox);
        // The strut keeps the box at least one button high, even when addButtons adds nothing.
        buttonBox.add(Box.createVerticalStrut(Sizes.BUTTON.height));
        buttonPanel.add(buttonBox);

        return buttonPanel;
    }

    private JPanel createLeftPanel()
    {
        // The appended "0[]" adds a row for the button panel with no gap before it; with the
        // default constraints the rows become "[grow, align top]0[]".
        LayoutPanel leftPanel = new LayoutPanel(
                new MigLayout("insets 0 0 0 3", getColumnConstraints(), getRowConstraints() + "0[]"));
        leftPanel.setBackground(getBackground());

        JLabel titleLabel = new JLabel(getHeaderText());
        Font labelFont = titleLabel.getFont();
        // Compact fonts give 1.1 times the default size, otherwise 1.3 times.
        titleLabel.setFont(labelFont.deriveFont(Font.BOLD, (Flags.useCompactFonts() ? 1.1f : 1.3f) * labelFont.getSize()));

        addLeftContents(leftPanel, titleLabel);

        if (hasButtonRow())
        {
            leftPanel.add(createButtonPanel(), "newline, spanx, growx");
        }

        leftPanel.setPreferredSize(PANEL_MIN_SIZE);
        leftPanel.setMinimumSize(PANEL_MIN_SIZE);

        return leftPanel;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(200, 200);
    }

    protected String getColumnConstraints()
    {
        return "[][grow][]";
    }

    protected String getRowConstraints()
    {
        return "[grow, align top]";
    }

    protected void addLeftContents(JPanel leftPanel, JLabel titleLabel)
    {
        // Title and spinner are stacked in the first column. The status panel scrolls in the
        // growing middle column, and the icon takes the last column, matching the default
        // "[][grow][]".
        leftPanel.add(titleLabel, "split 2, flowy, gaptop 2");
        leftPanel.add(progressPanel);

        JScrollPane scrollPane = new JScrollPane(objectSetPanel);
        scrollPane.getViewport().setBackground(getBackground());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        leftPanel.add(scrollPane, "grow");

        leftPanel.add(new JLabel(getIcon()), "gaptop 5");
    }

    protected String getHeaderText()
    {
        return "Current object set:";
    }

    protected boolean hasButtonRow()
    {
        return true;
    }

    protected void initListeners()
    {
        Action action = createAction();
        if (action != null)
        {
            // setAction replaces the button's text with the action's name, so the current text is
            // saved and put back.
            String text = useSelectedButton.getText();
            useSelectedButton.setAction(defaultAction);
            useSelectedButton.setText(text);
        }

        exportStepsCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only checking the box shows the note about the _selection_steps.xml file;
                // unchecking it shows nothing.
                if (exportStepsCheckBox.isSelected())
                {
                    GuiHelper.showMessageWithSettings(AbstractSelectionPanel.this,
                            "<html>The selection steps will be exported in XML format to a file<br>" +
                            "with the same name and the suffix <b>_selection_steps.xml</b>.",
                            JOptionPane.INFORMATION_MESSAGE,
                            HelpTopic.SELECTION_STEPS_EXPORT);
                }
            }
        });
    }

    protected Component createSpacer()
    {
        return Box.createHorizontalStrut(6);
    }

    public void setPendingStep(HeapAction step)
    {
        pendingStep = step;
    }

    public void setUseEnabled(boolean enabled)
    {
        if (useSelectedButton != null)
        {
            // Stays disabled while the session controller is not ready, whatever is passed. The
            // null check allows calls made before initialize.
            useSelectedButton.getAction().setEnabled(enabled && getFrontendState().isReady());
        }
    }

    public int getObjectCount()
    {
        return host.getHeapWalker().getCurrentSet().getSize();
    }

    public void onUse(RetainedQuery command, SelectionStep step)
    {
        // The actions stay disabled until something re-enables them, such as cancel in the wait
        // dialog.
        setActionsEnabled(false);
        host.getHeapWalker().executeQuery(command, step);
    }

    public SessionController getFrontendState()
    {
        return host.getHeapWalker().getSession().getController();
    }

    protected JButton getUseButton()
    {
        return useSelectedButton;
    }

    protected MenuButton getUseMenuButton()
    {
        return useMenuButton;
    }

    /**
     * Zero renders as "n/a" instead of a time.
     */
    public String formatDuration(int duration)
    {
        if (duration == 0)
        {
            return "n/a";
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            appendDuration(duration, builder);
            builder.append(" (h:m:s)");
            return builder.toString();
        }
    }

    public void appendDuration(int duration, StringBuilder builder)
    {
        // The duration is divided by ten, dropping the remainder, and the time offset is
        // subtracted. The result is then split into hours, minutes, seconds and one tenth digit
        // using the ScaleController units.
        int rSeconds = duration / 10 - host.getHeapWalker().getTimeInfo().getTimeOffset();

        int hours    = (int)(rSeconds / ScaleController.HOUR);
        rSeconds    -= hours * ScaleController.HOUR;
        int minutes  = (int)(rSeconds / ScaleController.MINUTE);
        rSeconds    -= minutes * ScaleController.MINUTE;
        int sec      = (int)(rSeconds / ScaleController.SECOND);
        rSeconds    -= sec * ScaleController.SECOND;
        int tenth    = (int)(rSeconds / (ScaleController.SECOND / 10.0));

        builder.append(hours);
        builder.append(':');
        builder.append(minutes);
        builder.append(':');
        // Only the seconds are padded to two digits, so the output looks like 1:5:07.3, with hours
        // and minutes unpadded.
        if (sec < 10)
        {
            builder.append('0');
        }
        builder.append(sec);
        builder.append('.');
        builder.append(tenth);
    }

    public void useIfAvailable()
    {
        // Auto-use needs a pending step, an enabled button and isAutoUseEnabled(), which
        // subclasses can override to return false.
        if (pendingStep != null && useSelectedButton.isEnabled() && isAutoUseEnabled())
        {
            useSelectedStep();
        }
    }

    protected boolean isAutoUseEnabled()
    {
        return true;
    }

    public void useSelectedStep()
    {
        // Locks on the heap walker object, so the action and recordStep run as one unit for any
        // other code that locks on the same walker.
        synchronized (host.getHeapWalker())
        {
            // The pending step is recorded when one is set; otherwise the subclass default from
            // getStep() is recorded.
            HeapAction step = pendingStep != null ? pendingStep : getStep();

            ActionEvent event = new ActionEvent(this, 0, null);
            // A fresh action from createAction is fired with a synthetic event, and the step is
            // recorded only after the action returns.
            createAction().actionPerformed(event);
            host.getHeapWalker().recordStep(step);
        }
    }

    private String getActionName()
    {
        HeapAction step = getStep();
        if (step != null)
        {
            return (String)step.getValue(Action.NAME);
        }
        // Empty when the subclass has no step.
        return "";
    }

    public void onClosed()
    {
    }

    @Override
    public void onExport(ExportContext exportContext)
    {
        // Nothing is written unless the checkbox is selected, and addExportOption clears it for
        // formats other than HTML.
        if (exportStepsCheckBox.isSelected())
        {
            File exportFile = getExportFile(exportContext.getFile());

            Document document = new Document(host.getStepHistory().toXml());
            XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(exportFile);
                // On success the stream is closed here and again in finally; closing an already
                // closed FileOutputStream has no effect.
                xmlOut.output(document, stream);
                stream.close();
            }
            catch (IOException e)
            {
                // A write failure is shown as an error message and not rethrown.
                GuiHelper.showMessage(this, "Error while writing " + exportFile.toString(), JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        // ignore
                    }
                }
            }
        }
    }

    private File getExportFile(File exportPath)
    {
        String path = exportPath.getPath();
        // Replaces the extension, so "report.html" becomes "report_selection_steps.xml". The path
        // must contain a dot: without one, lastIndexOf returns -1 and substring throws.
        return new File(path.substring(0, path.lastIndexOf('.')) + "_selection_steps.xml");
    }


    @Override
    public void addExportOption(JPanel optionsPanel, ExportContext.ExportSettings settings)
    {
        // Only HTML exports offer the checkbox. Its state comes from the saved "selectionSteps"
        // property and defaults to false.
        if (settings.getFormat().isHtml())
        {
            optionsPanel.add(exportStepsCheckBox);
            exportStepsCheckBox.setSelected(SelectionView.getBooleanOption(settings, SELECTION_STEPS_KEY, false));
        }
        else
        {
            exportStepsCheckBox.setSelected(false);
        }
    }

    @Override
    public void saveExportOptions(ExportContext.ExportSettings settings)
    {
        // Stored as "true" or "false", the form that addExportOption reads back.
        settings.getProperties().put(SELECTION_STEPS_KEY, Boolean.toString(exportStepsCheckBox.isSelected()));
    }

    protected MainWindow getWalkerHost()
    {
        return (MainWindow)host.getHeapWalker().getParentView();
    }

    /**
     * Tells onSelectionChanged whether to restore the host selection (true) or clear it (false,
     * the default).
     */
    protected boolean usesSelectionContext()
    {
        return false;
    }

    public void onDetach()
    {
    }

    public void onDisposed()
    {
    }

}
