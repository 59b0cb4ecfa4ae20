/*
 * Abstract base panel for a heap walker object set. It builds a header holding the title, a small
 * spinner, a SizePanel and boxes of "use" buttons, and leaves the content panel, actions and
 * chooser menus to subclasses. beginWaiting starts one-shot Swing timers, and a shared lock guards
 * the waiting state they read. After a short delay the spinner starts; after a longer one a
 * progress dialog opens, filled from the latest HeapProgress received by updateSnapshot. reset
 * stops every timer and closes the dialog. The class also serves as an export DetailLayout: an
 * options checkbox can write the selection steps to a separate XML file.
 */
package com.zendeno.frontend.objectset.panel;

import com.welneria.framework.gui.BackgroundPanel;
import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menu.PopupChooser;
import com.google.common.collect.Multimap;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.heap.progress.HeapProgress;
import com.zendeno.core.heap.progress.ProgressPhase;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.files.ConfigFileHelper;
import com.zendeno.frontend.heapwalker.HeapWalkerModel;
import com.zendeno.frontend.heapwalker.HeapSelection;
import com.zendeno.frontend.heapwalker.view.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.heapwalker.view.support.ComponentWrapper;
import com.zendeno.frontend.heapwalker.view.support.actions.UseObjectsAction;
import com.zendeno.frontend.viewsettings.HeapWalkerSettings;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.DetailLayout;
import com.zendeno.frontend.widgets.ExportTarget;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.view.detail.action.ExportViewAction;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.export.ExportOptions;
import com.zendeno.export.MessageFlag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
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
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Document;

public abstract class ObjectSetPanel extends JPanel implements DetailLayout {

    public static final String useObjectsMenuButtonName = "useObjectsMenuButton";
    /**
     * Divisor applied in appendTime to the incoming time before the frame registry's start time is
     * subtracted.
     */
    public static final int timeDivisor = 10;
    /**
     * Fixed preferred and minimum size for the header built in createHeader.
     */
    private static final Dimension panelSize = new Dimension(100, 90);

	/**
	 * Guards waiting, the timer starts, pendingStatus and waitDialog. It is shared between Swing
	 * timer callbacks and callers of beginWaiting and isWaiting, which may run on other threads.
	 */
	private final Object lock = new Object();

	private HeapWalkerContainer owner;
	private JButton useButton;
	private DropdownButton useMenuButton;
	private SizePanel sizePanel;
	private JLabel titleLabel;
	private JPanel contentPanel;
	private JPanel centerPanel;
	private ViewAction currentAction;
	private UseObjectsAction useAction;
	private PopupChooser primaryChooser;
	private PopupChooser secondaryChooser;
	private InfiniteProgressPanel progressPanel;
	/**
	 * Set by beginWaiting and cleared by reset. The timer callbacks check it, so a reset before
	 * they fire shows neither spinner nor dialog.
	 */
	private boolean waiting;
	private Timer startTimer;
	private Timer timeoutTimer;
	private Timer shortTimer;
	/**
	 * The last percent received by applySnapshot. showWaitDialog uses it to delay the dialog when
	 * work is nearly finished.
	 */
	private int percentComplete;
	private ProgressDialog waitDialog;
	/**
	 * The latest progress received while no dialog exists, used to fill the dialog when it is
	 * created.
	 */
	public HeapProgress pendingStatus;
	private JCheckBox exportCheckBox;
	private Box topBox;
	private Box bottomBox;

    /**
     * Abstract factory methods called from this constructor would run before subclass field
     * initializers. Passing false lets a subclass call initComponents itself afterwards.
     */
    public ObjectSetPanel(HeapWalkerContainer owner, boolean init) {
		this.owner = owner;
        if (init) {
            initComponents();
        }
	}

	public HeapWalkerContainer getOwner() {
		return owner;
	}

	public String getClassName() {
		return getClass().getName();
	}

	/**
	 * Disables or enables the use button's action, all SizePanel buttons and the menu button
	 * together. applyFilter passes false, and the progress dialog's cancel action passes true.
	 */
	public void setControlsEnabled(boolean enabled) {
		useButton.getAction().setEnabled(enabled);
        sizePanel.setActionsEnabled(enabled);
        useMenuButton.setEnabled(enabled);
	}

    /**
     * Runs on the event dispatch thread and returns the panel to idle: spinner stopped and hidden,
     * all three timers stopped, stored progress cleared, and any dialog disposed. A later
     * beginWaiting starts from scratch.
     */
    public void reset() {
        IconLoader.executeOnEdt(() -> {
            synchronized (lock) {
                waiting = false;
                progressPanel.stop();
                progressPanel.setVisible(false);
                startTimer.stop();
                timeoutTimer.stop();
                shortTimer.stop();
                pendingStatus = null;
                percentComplete = 0;

                if (waitDialog != null) {
                    waitDialog.setVisible(false);
                    waitDialog.dispose();
                    waitDialog = null;
                }
            }
        });
    }

	/**
	 * The timers are started only when startTimer is not already running. Repeated calls during
	 * the first 200 ms therefore do not restart the countdown.
	 */
	public void beginWaiting() {
        synchronized (lock) {
            waiting = true;
            if (!startTimer.isRunning()) {
                startTimer.start();
                timeoutTimer.start();
            }
        }
	}

    private void startProgress() {
        synchronized (lock) {
            // Does nothing if reset ran before the timer fired, or if the spinner is already
            // visible.
            if (waiting && !progressPanel.isVisible()) {
                progressPanel.start();
            }
        }
    }

    /**
     * Worked cases: when the 5 s timeout fires at 85 %, shortTimer waits another 3 s and then
     * calls this with false, which opens the dialog whatever the percent. At 40 % the dialog opens
     * right away. Nothing happens if waiting was cleared or a dialog already exists.
     */
    private void showWaitDialog(boolean timeout) {
        synchronized (lock) {
            if (!waiting || waitDialog != null) {
                return;
            }
            if (timeout && percentComplete >= 80) {
                // almost done - wait a little longer before showing the dialog
                shortTimer.start();
            } else {
                // show the dialog with the last known progress
                SwingLafUtils.runOnEdt(() -> createWaitDialog(pendingStatus));
            }
        }
    }

    public boolean isWaiting() {
        synchronized (lock) {
            return waiting;
        }
    }

	/**
	 * Callable from any thread; the update is applied on the event dispatch thread.
	 */
	public void updateSnapshot(HeapProgress newSnapshot) {
        IconLoader.executeOnEdt(() -> applySnapshot(newSnapshot));
	}

	/**
	 * Sends the progress to the open dialog, or stores it so that createWaitDialog can fill a
	 * dialog created later.
	 */
	private void applySnapshot(HeapProgress newSnapshot) {
		percentComplete = newSnapshot.getPercent();
        synchronized (lock) {
            if (waitDialog != null) {
                updateWaitDialog(newSnapshot);
            } else {
                pendingStatus = newSnapshot;
            }
        }
	}

    /**
     * Requires waitDialog to be non-null. The phase info text becomes the detail line, the phase
     * label the main line, and the percent the bar value.
     */
    private void updateWaitDialog(HeapProgress newSnapshot) {
        ProgressPhase phase = newSnapshot.getPhase();
        waitDialog.setDetailText(phase.getInfo().getText());
        waitDialog.setMainText(phase.getLabel());
        waitDialog.setProgress(newSnapshot.getPercent());
    }

    /**
     * With no stored progress, the generic "Calculating ..." text is shown. Cancel resets the
     * panel, re-enables the controls and refreshes the view. Stop asks the controller to stop the
     * agent. The spinner is stopped and hidden because the dialog takes its place.
     */
    private void createWaitDialog(HeapProgress newSnapshot) {
        String info = newSnapshot != null ? newSnapshot.getPhase().getLabel() : "Calculating ...";
        waitDialog = new ProgressDialog(getOwner().getView().getParentWindow(), "Please wait", false, info, null, true, null, null);
        waitDialog.setIndeterminate(false);
        waitDialog.setCancelAction(() -> {
            reset();
            setControlsEnabled(true);
            refresh();
        });
        waitDialog.setStopAction(() -> getViewModel().stopAgent());
        progressPanel.stop();
        progressPanel.setVisible(false);
        if (newSnapshot != null) {
            updateWaitDialog(newSnapshot);
        }
        waitDialog.setVisible(true);
    }

    protected void refresh() {
		getOwner().getView().handleRefresh();
	}

	public void onSelected() {
	}

    /**
     * Adds two rows. When a filter is selected, the steps row becomes a link to the "selection"
     * anchor that writeSelectionHtml writes.
     */
    public void addSummaryRows(List<ActionDescriptor> rows) {
        HeapWalkerView model = owner.getView();
        SelectionStep selection = model.getSelectionState();
        rows.add(new ActionDescriptor("Current object set", selection.getDescription()).select());

        String selectionText;
        if (model.isFilterSelected()) {
            selectionText = "<a href=\"#selection\">See below</a>";
        } else {
            selectionText = selection.getNote();
        }
        rows.add(new ActionDescriptor("Selection steps", selectionText).select());
    }

    /**
     * Writes the anchor only under the same isFilterSelected condition that addSummaryRows uses to
     * emit the link, so the link always has a target.
     */
    public void writeSelectionHtml(PrintWriter writer, File toc) {
	    if (owner.getView().isFilterSelected()) {
	        writer.print("<br /><br />");
	        writer.print("<a name=\"selection\">");
            owner.getSelectionStepsView().writeHtml(writer, toc);
	        writer.print("</a>");
        }
    }

	public String formatObjectSet(BaseTreeModel selected) {
		return formatObjectSetOptions(selected, true);
	}
	
	public String formatObjectSetOptions(BaseTreeModel selected, boolean plainText) {
		return getOwner().getView().formatAddress(selected, plainText);
	}

	public ToolbarAction getUseAction() {
		return useAction;
	}
	
	protected void initListeners() {
	}

	/**
	 * When the view has current groups, subclasses that support pending selections keep the
	 * selection, and the others clear it. The size panel and the choosers are then refreshed in
	 * either case.
	 */
	public void refreshState(HeapSelection selection) {
		if (owner.getView().getCurrentGroups() != null) {
			if (supportsPending()) {
                owner.retainSelection();
			} else {
				owner.setSelection(null, null);
			}
		}
		updateSizes();
		updateChoosers();
	}

	public abstract ExportableView getSelectionSteps();

	public PopupChooser getPrimaryChooser() {
		return primaryChooser;
	}

	public PopupChooser getSecondaryChooser() {
		return secondaryChooser;
	}

	/**
	 * Returns early while the view is not showing. Otherwise it rebuilds both chooser menus and
	 * wires the export. If the subclass has a selection steps view, that view gets this panel as
	 * export callback and supplies the export action. If not, the export view is cleared and a
	 * null action is set.
	 */
	public void updateChoosers() {
		HeapWalkerView model = owner.getView();
		if (!model.isShowing()) {
		    return;
        }
		primaryChooser.setMenuBuilder(createPrimaryModel());
		secondaryChooser.setMenuBuilder(createSecondaryModel());

		model.prepareExport();

		ExportableView selectionSteps = getSelectionSteps();
		ExportViewAction exportAction = null;
		if (selectionSteps != null) {
			selectionSteps.setExportCallback(this);
			exportAction = selectionSteps.getExportAction();
			selectionSteps.activateExport();
		} else {
			model.clearExportView();
		}
        model.setExportAction(exportAction);
	}

	public HeapSelection getDetail() {
		return null;
	}

	public void onDetailChanged(HeapSelection selection) {
		// do nothing by default
	}

	/**
	 * The controller's agent mode is passed on as the HeapActionType that SizePanel uses in its
	 * "since the last ..." text.
	 */
	public void updateSizes() {
		HeapWalkerView view = owner.getView();
		sizePanel.updateInfo(view.getSelectionState(), ((SessionFrame) view.getFrame()).getController().getAgentMode());
	}
	
	public void showGeneralPage() {
		owner.getView().getHelpPanel().showSection(HeapWalkerSettings.Section.GENERAL);
	}

	public void onUpdate(FilterEvent event) {
	}
	
	/**
	 * Forgets the stored action, so performIfEnabled does nothing until setAction is called again.
	 */
	public void resetAction(boolean clearProgress) {
		currentAction = null;
		if (clearProgress) {
			progressPanel.stop();
			progressPanel.setVisible(false);
		}
	}


    protected abstract ViewAction createAction() ;

    protected abstract JPanel createContentPanel();
    protected abstract Action createUseAction();
    protected abstract MenuBuilder createPrimaryModel();
    protected abstract MenuBuilder createSecondaryModel();

    /**
     * createButtons must run before buildLayout, because createHeader adds the spinner, size panel
     * and buttons it creates. updateButtonAction comes last because it rewires the use button.
     */
    protected void initComponents() {
		createActionHandler();
		createButtons();
		buildLayout();
		updateButtonAction();
	}

    protected void addBoxButtons(Box box) {
        box.add(useButton);
        box.add(useMenuButton);
    }

    protected void addBoxExtras(Box box) {

    }

	protected void createActionHandler() {
		useAction = new UseObjectsAction(this);
	}

	/**
	 * Each timer fires once per start: after 200 ms the spinner starts, after 5 s the dialog check
	 * runs, and the 3 s timer gives nearly finished work more time before the dialog appears.
	 */
	protected void createButtons() {
		useButton = useAction.createButton();
        useButton.setText("Use Selected");

        SwingLafUtils.resetButtonStyle(useButton);
        ButtonUtils.makeToolbarButton((AbstractButton) useButton);

        useMenuButton = new DropdownButton("Use ...", DropdownButton.MENU_ICON, createMenu());
        ButtonUtils.makeToolbarButton((AbstractButton) useMenuButton);
        useMenuButton.setHorizontalTextPosition(SwingConstants.LEFT);
        useMenuButton.setName(useObjectsMenuButtonName);

        titleLabel = new JLabel(getActionName());
		Font font = titleLabel.getFont();
		titleLabel.setFont(font.deriveFont(Font.BOLD, font.getSize() * 1.3f));

		sizePanel = new SizePanel(this);
		sizePanel.setBackground(owner.getBackground());
		primaryChooser = new PopupChooser(getOwner().getView().getPrimaryChooserSource(), null);
		secondaryChooser = new PopupChooser(getOwner().getView().getSecondaryChooserSource(), null);
		// A fixed 20×20 preferred size keeps the spinner small inside the header.
		progressPanel = new InfiniteProgressPanel() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(20, 20);
			}
		};
		progressPanel.stop();
		progressPanel.setVisible(false);
		startTimer = new Timer(200, event -> startProgress());
		startTimer.setRepeats(false);
		timeoutTimer = new Timer(5000, event -> showWaitDialog(true));
		timeoutTimer.setRepeats(false);
		shortTimer = new Timer(3000, event -> showWaitDialog(false));
		shortTimer.setRepeats(false);
	}

    protected JPopupMenu createMenu() {
        return new JPopupMenu();
    }

	public InfiniteProgressPanel getProgressPanel() {
		return progressPanel;
	}

	/**
	 * Single column with wrapping: the header row keeps its size and the content row takes the
	 * remaining height.
	 */
	protected void buildLayout() {
		setBackground(owner.getBackground());
		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
		add(createHeader(), "growx");

		contentPanel = createContentPanel();
		centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBackground(getBackground());
		centerPanel.add(contentPanel, BorderLayout.CENTER);
		add(centerPanel, "grow");
	}

	/**
	 * "[]push[]" pushes the bottom box to the right edge of the header.
	 */
	private JPanel createBoxPanel() {
		JPanel boxPanel = new JPanel(new MigLayout("insets 0", "[]push[]"));
		boxPanel.setBackground(getBackground());

        topBox = createBox();
        bottomBox = createBox();

        refreshBoxes();
        boxPanel.add(topBox);
        boxPanel.add(bottomBox);
		return boxPanel;
	}

    /**
     * Both boxes are emptied before the hooks refill them, so calling this again after a subclass
     * changes what addBoxButtons or addBoxExtras add does not duplicate components.
     */
    protected void refreshBoxes() {
        topBox.removeAll();
        bottomBox.removeAll();

        addBoxButtons(topBox);
        addBoxExtras(bottomBox);
    }

    /**
     * Every button added to the box is marked with the "noVisibilityChange" client property.
     * Buttons and combo boxes are placed inside a ComponentWrapper, so callers of add do not have
     * to wrap them.
     */
    private Box createBox() {
        Box box = new Box(BoxLayout.X_AXIS) {

            @Override
            public Component add(Component comp) {
                if (comp instanceof AbstractButton) {
                    ((AbstractButton) comp).putClientProperty("noVisibilityChange", Boolean.TRUE);
                }
                if (comp instanceof AbstractButton || comp instanceof JComboBox) {
                    // buttons and combo boxes are added inside a wrapper
                    comp = new ComponentWrapper((JComponent) comp);
                }
                return super.add(comp);
            }
        };
        int height = ToolbarAction.SMALL_SIZE.height;
        box.add(new Box.Filler(new Dimension(0, height), new Dimension(0, height), new Dimension(0, height)));
        return box;
    }

	/**
	 * The extra "0[]" row, with no gap before it, holds the box panel when hasSelectionBoxes is
	 * true. On AIX the title is 1.1 times the base size; elsewhere it is 1.3 times.
	 */
	private JPanel createHeader() {
		JPanel header = new BackgroundPanel(new MigLayout("insets 2 0 0 3", getHeaderColumns(), getHeaderRows() + "0[]"));
		header.setBackground(getBackground());

		JLabel title = new JLabel(getTitle());
		Font font = title.getFont();
		title.setFont(font.deriveFont(Font.BOLD, font.getSize() * (PlatformUtils.current.isAix() ? 1.1f : 1.3f)));

		addHeader(header, title);
		if (hasSelectionBoxes()) {
			header.add(createBoxPanel(), "newline, spanx, growx");
		}

		header.setPreferredSize(panelSize);
		header.setMinimumSize(panelSize);
		return header;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(200, 200);
	}

	protected String getHeaderColumns() {
		return "[][grow]";
	}

	protected String getHeaderRows() {
	    return "[grow, align top]";
    }

	/**
	 * "split 2, flowy" stacks the title above the spinner in the first cell, and the size panel
	 * grows in the second column.
	 */
	protected void addHeader(JPanel header, JLabel title) {
		header.add(title, "split 2, flowy");
		header.add(progressPanel);
		header.add(sizePanel, "grow");
	}

	protected String getTitle() {
		return "Current object set:";
	}

	protected boolean hasSelectionBoxes() {
		return true;
	}

	/**
	 * setAction replaces the button text with the action's name, so the "Use Selected" text is
	 * saved and restored. createUseAction is only checked for null here; useAction is what gets
	 * installed.
	 */
	protected void updateButtonAction() {
		if (createUseAction() != null) {
			String text = useButton.getText();
			useButton.setAction(useAction);
			useButton.setText(text);
		}
	}

	public void setAction(ViewAction action) {
		currentAction = action;
	}

	/**
	 * The use action is enabled only if the caller allows it and the controller is connected.
	 */
	public void setEnabledState(boolean enabled) {
		if (useButton != null) {
			useButton.getAction().setEnabled(enabled && getViewModel().isConnected());
		}
	}

	public int getSelectionCount() {
		return owner.getView().getCurrentObjectSet().getSetNumber();
	}

	/**
	 * Controls are disabled before the request is sent, unless a subclass overrides
	 * shouldDisableOnApply.
	 */
	public void applyFilter(BaseRequest request, SelectionStep step) {
		if (shouldDisableOnApply()) {
			setControlsEnabled(false);
		}
		owner.getView().requestHeapObjects(request, step);
	}

	protected boolean shouldDisableOnApply() {
		return true;
	}

	public ProfilingController getViewModel() {
		return ((SessionFrame) owner.getView().getFrame()).getController();
	}

	protected JButton getUseButton() {
		return useButton;
	}

	protected DropdownButton getMenuButton() {
		return useMenuButton;
	}
	
	// appends the time relative to the start as h:m:ss.t
	public void appendTime(int time10th, StringBuilder builder) {
		// The time is divided by timeDivisor, the start time is subtracted, and the remainder is
		// split into hours, minutes and seconds using the timeline constants. Only seconds are
		// zero-padded, so a split of 1 h, 5 min, 7 s and a remainder of 3 is written as
		// "1:5:07.3".
		long loadTime = owner.getView().getFrameRegistry().getStartTime();
		int relativeTime10th = (int) (time10th / ObjectSetPanel.timeDivisor - loadTime);
		int hours = (int) (relativeTime10th / AbstractTimelinePanel.HOUR);
		relativeTime10th -= AbstractTimelinePanel.HOUR * hours;
		int minutes = (int) (relativeTime10th / AbstractTimelinePanel.MINUTE);
		relativeTime10th -= AbstractTimelinePanel.MINUTE * minutes;
		int seconds = (int) (relativeTime10th / AbstractTimelinePanel.SECOND);
		relativeTime10th -= AbstractTimelinePanel.SECOND * seconds;
		int hundredths = (int) (relativeTime10th / (AbstractTimelinePanel.SECOND / 10d));
		builder.append(hours);
		builder.append(':');
		builder.append(minutes);
		builder.append(':');
		if (seconds < 10) {
			builder.append('0');
		}
		builder.append(seconds);
		builder.append('.');
		builder.append(hundredths);
	}

	/**
	 * Performs the last action unless it is currently disabled.
	 */
	public void performIfEnabled() {
		// Also requires the use button to be enabled and the subclass hook isActionEnabled to
		// return true.
		if (currentAction != null && useButton.isEnabled() && isActionEnabled()) {
			performAction();
		}
	}

	protected boolean isActionEnabled() {
		return true;
	}

	/**
	 * Holds the view's monitor throughout. Without a stored action it falls back to a new one from
	 * createAction. It then fires a fresh use action with this panel as the event source, and
	 * finally applies the view action.
	 */
	public void performAction() {
		synchronized (owner.getView()) {
			ViewAction action = currentAction != null ? currentAction : createAction();
			ActionEvent event = new ActionEvent(this, 0, null);
			createUseAction().actionPerformed(event);
			owner.getView().applyAction(action);
		}
	}

	/**
	 * The title text is the NAME value of a newly created action, or empty when the subclass
	 * returns none.
	 */
	private String getActionName() {
		ViewAction action = createAction();
		if (action != null) {
			return (String) action.getValue(ViewAction.NAME);
		} else {
			return "";
		}
	}

	public void onHide() {
		// do nothing
	}

	public void onClose() {
	}

	@Override
	public void setHandler(ExportTarget target) {
		if (exportCheckBox.isSelected()) {
			ConfigFileHelper.writeDocument(getSeparateFile(target.getFile()), new Document(owner.getSelectionStepsView().createElement()), this);
			IconLoader.showMessage(this, "Separate export of selection steps", "The selection steps will be exported in XML format to a file\n" +
				"with the same name and the suffix \"_selection_steps.xml\".", JOptionPane.INFORMATION_MESSAGE, MessageFlag.SELECTION_STEPS_EXPORT);
		}
	}

	/**
	 * Cuts the path at its last dot. "/tmp/heap.html" becomes "/tmp/heap_selection_steps.xml". A
	 * path with no dot makes substring throw a StringIndexOutOfBoundsException.
	 */
	private File getSeparateFile(File file) {
		String path = file.getPath();
		return new File(path.substring(0, path.lastIndexOf('.')) + "_selection_steps.xml");
	}

	@Override
	public void build(JPanel optionsPanel, Multimap<JComponent, ExportFormat> elements) {
		exportCheckBox = new JCheckBox("Export selection steps separately");
		optionsPanel.add(exportCheckBox);
		ExportFormat[] formats = ExportFormat.values();
		for (ExportFormat format : formats) {
			if (format.isOpensAfterExport()) {
				elements.put(exportCheckBox, format);
			}
		}
	}

	@Override
	public void uninstall() {
		exportCheckBox.setSelected(getSettings().isExportHeapWalkerSelectionSteps());
	}

	@Override
	public void install() {
		getSettings().setExportHeapWalkerSelectionSteps(exportCheckBox.isSelected());
	}

	private ExportOptions getSettings() {
		return ProfilerConfig.getInstance().getSettingsStore().getExportOptions();
	}

	protected HeapWalkerModel getObjectSetModel() {
		return owner.getView().getOwnerModel();
	}

	/**
	 * With the default false, refreshState clears the selection rather than keeping it.
	 */
	protected boolean supportsPending() {
		return false;
	}

	public void onOpen() {
	}
}
