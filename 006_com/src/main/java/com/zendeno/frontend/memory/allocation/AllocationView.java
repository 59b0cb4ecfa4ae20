/*
 * Hosts an allocation content view supplied by a subclass inside a card container with record
 * notice, wait and default cards, and forwards session start, stop, recording change and show
 * events to it. createCards builds the content view before the superclass's cards, and layoutPanel
 * adds the three cards. requestAllocations, requestAllocationsByName and isCalculable go through
 * the options dialog of the parent LiveMemoryView, and a successful choice calls beginRecording.
 * beginRecording sets the recording flag, starts a one-shot timer whose listener may show the wait
 * card, refreshes the memory views and asks the content view to reload.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.response.tree.BaseNode;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.HasFileChooser;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.d.b.panels.CardContainerView;
import com.zendeno.frontend.d.b.panels.MessagePanel;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.session.Session;

import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class AllocationView extends CardContainerView implements HasFileChooser, ViewKeys
{
	private static final String WAIT_STATE = "wait";
	private static final String RECORD_NOTICE_STATE = "recordNotice";
	private static final String DEFAULT_STATE = "default";
	/**
	 * Set by beginRecording and setRecording; RefreshTimerListener reads it under the content
	 * view's lock.
	 */
	boolean recording = false;
	private String viewName;
	private boolean liveMode;
	private TextButtonPanel recordButton;
	private MessagePanel preparingLabel;
	private CalculateAction recordToggle;
	/**
	 * Created in createCards by the subclass's createContentView; its monitor also guards the
	 * recording flag.
	 */
	AllocationViewBase contentView;
	/**
	 * One-shot timer started by beginRecording; when it fires, it shows the wait card if recording
	 * is still set.
	 */
	private Timer refreshTimer;

	/**
	 * Static because it runs inside the super call before this object exists; it marks call
	 * recording as required on the owner's data source and passes that same object to the
	 * superclass.
	 */
	private static IconResources createModel(LiveMemoryView owner)
	{
		ViewAvailability model = (ViewAvailability) owner.getDataSource();
		model.setCallRecordingRequired(true);
		return model;
	}

	public AllocationView(LiveMemoryView owner)
	{
		super(owner, createModel(owner));
		// resetPanel must run before setName, because contentView is created in createCards and
		// is still null until then.
		resetPanel();
		setName(contentView.getName());
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	@Override
	public ExportView getFileChooser()
	{
		return contentView;
	}

	protected abstract AllocationViewBase createContentView();

	@Override
	public boolean isViewEnabled(String viewName)
	{
		Session config = ((FrontendFrame) getSession()).getSession2();
		// True only for the "allocations" key while the view is showing and ready and the session
		// records allocations; the session is checked for null before it is asked.
		return (viewName.equals("allocations") && isShowing() && isReadyForAllocations() && config != null && config
				.isAllocRecording());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Only a change to true switches to the enabled card; a change to false and every other
		// property go to the superclass.
		if (event.getPropertyName().equals("record") && (Boolean) event.getNewValue())
		{
			setCurrentCard("enabled");
			recordToggle.setEnabled(true);
		}
		else
			super.propertyChange(event);
	}

	public CalculateAction getRecordToggle()
	{
		return recordToggle;
	}

	@Override
	public String getItemName()
	{
		return viewName;
	}

	@Override
	public boolean hasCalculatedData()
	{
		// Mirrors contentView.isGcEnabled as captured once in createCards, so later changes are
		// not seen.
		return liveMode;
	}

	public boolean requestAllocations(HeapItemClass[] clazz, LivenessMode liveness)
	{
		// The default card is shown before the dialog opens, and recording begins only if the
		// dialog reports a successful selection.
		prepareRequest();
		if (getDataModel().selectClasses(clazz, liveness, getHostWindow()))
		{
			beginRecording();
			return true;
		}
		return false;
	}

	public boolean requestAllocationsByName(String name, LivenessMode liveness)
	{
		prepareRequest();
		if (getDataModel().selectPackage(name, liveness, getHostWindow()))
		{
			beginRecording();
			return true;
		}
		return false;
	}

	@Override
	public boolean isCalculable()
	{
		FrontendFrame frame = (FrontendFrame) getSession();
		ProfilingSessionController sessionControl = frame.getSessionControl();
		// When getDefaultAction is true, a disableAllocationsMonitor flag on the session stops the
		// request with a message and returns false.
		if (sessionControl.getDefaultAction())
		{
			if (frame.getSession2().getAllocFlags().containsKey("disableAllocationsMonitor"))
			{
				FrontendUtil.showMessage(getHostWindow(),
						"This feature was disabled for the current snapshot.", 2);
				return false;
			}
		}
		sessionControl.requestHeapUsage();
		AllocationOptionsDialog model = getDataModel();
		if (!FrontendApplication.getInstance().isConsoleMode())
			model.setShown(true);
		// Recording begins only when wasCancelled is false, but the method returns true either
		// way.
		if (!model.wasCancelled())
			beginRecording();
		((FrontendFrame) getSession()).getStatusBar().setView(contentView);
		return true;
	}

	public void applyAllocationData()
	{
		AllocationOptionsDialog model = getDataModel();
		contentView.setLiveness(model.getLiveness());
		// Selecting all classes clears the filter; otherwise, a filter pattern that resolves to a
		// package node gets that package as its spec.
		if (model.isAllClassesSelected())
			contentView.setFilter(null);
		else
		{
			ClassFilter filter = model.getClassFilter();
			if (filter.hasPattern())
			{
				BaseNode baseNode = model.findClassInfo(filter.getPattern());
				if (baseNode != null && baseNode instanceof PackageNode)
					filter.setFilterSpec((PackageNode) baseNode);
			}
			contentView.setFilter(filter);
		}
		contentView.setOption(model.getSelectedClassName(), model.getLivenessName());
	}

	@Override
	public String getPanelTitle()
	{
		return contentView.getPanelTitle();
	}

	@Override
	public void onSessionStart()
	{
		super.onSessionStart();
		contentView.onSessionStart();
		FrontendFrame frame = (FrontendFrame) getSession();
		// Without allocation recording and with getDefaultAction false, the record notice card
		// shows with the toggle disabled; otherwise the enabled card shows. The content view stays
		// disabled in both cases until showDefaultState.
		if (!frame.getSession2().isAllocRecording()
				&& !frame.getSessionControl().getDefaultAction())
		{
			setCurrentCard(RECORD_NOTICE_STATE);
			recordToggle.setEnabled(false);
		}
		else
		{
			setCurrentCard("enabled");
			recordToggle.setEnabled(true);
		}
		contentView.setEnabled(false);
	}

	public boolean isReadyForAllocations()
	{
		// getCurrentCard and getCurrentCardName are separate: one is the enabled state, the other is the
		// card that is showing.
		return getCurrentCard().equals("enabled") && getCurrentCardName().equals(DEFAULT_STATE);
	}

	@Override
	public void onRecordingChange()
	{
		super.onRecordingChange();
		contentView.onRecordingChange();
	}

	@Override
	public void onSessionStop()
	{
		super.onSessionStop();
		contentView.onSessionStop();
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();
		if (((FrontendFrame) getSession()).getSession2().isAllocRecording())
			showDefaultState();
	}

	@Override
	public void onShow()
	{
		super.onShow();
		contentView.onShow();
	}

	public void showDefaultState()
	{
		// Does nothing when the default card is already showing, so repeated calls do not
		// re-enable the actions.
		if (!getCurrentCardName().equals(DEFAULT_STATE))
		{
			showCard(DEFAULT_STATE);
			contentView.setActionsEnabled(true);
			contentView.setEnabled(true);
		}
	}

	@Override
	protected void onInit()
	{
		super.onInit();
		recordToggle = new CalculateAction(this);
	}

	@Override
	protected void populateMenu(MenuBuilder fileMenu)
	{
		super.populateMenu(fileMenu);
		fileMenu.addAction(getMemoryView().getTable(), MenuBuilder.PRIORITY_NORMAL);
		fileMenu.addAction(getRecordToggle(), MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void configureToolbar(ButtonBarBuilder buttonBarBuilder)
	{
		super.configureToolbar(buttonBarBuilder);
		buttonBarBuilder.addAction(getMemoryView().getTable(), ButtonBarBuilder.PRIORITY_HIGH);
		buttonBarBuilder.addAction(getRecordToggle(), ButtonBarBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void createCards()
	{
		// The content view must exist first, because viewName, liveMode and the preparing text are
		// all derived from it before the superclass builds its cards.
		contentView = createContentView();
		viewName = contentView.getName().toLowerCase();
		liveMode = contentView.isGcEnabled();
		recordToggle.updateText();
		preparingLabel = new MessagePanel(this, " Preparing " + viewName);
		super.createCards();
		recordButton = new TextButtonPanel(this, getMemoryView().getTable(), "Press",
				"to record allocation data");
		// Fires once, 300 milliseconds after each start.
		refreshTimer = new Timer(300, new RefreshTimerListener(this));
		refreshTimer.setRepeats(false);
	}

	@Override
	protected void onLayoutDone()
	{
		super.onLayoutDone();
		getMemoryView().getTable().addPropertyChangeListener(this);
	}

	protected LiveMemoryView getMemoryView()
	{
		return (LiveMemoryView) getParentContainer();
	}

	@Override
	public void onSelected()
	{
		super.onSelected();
	}

	@Override
	protected void layoutPanel()
	{
		super.layoutPanel();
		// Three cards: the record notice, the wait message, and the default card that pairs this
		// view with the content view.
		addCard((JComponent) recordButton, RECORD_NOTICE_STATE);
		addCard(preparingLabel, WAIT_STATE);
		addCard(new AllocationPromptAction(this, this, contentView), DEFAULT_STATE);
	}

	private void beginRecording()
	{
		// Synchronizing on the content view uses the same monitor as RefreshTimerListener and any
		// synchronized method of the content view, such as those in AllocationHotSpotsView, so the
		// timer check cannot run between setting recording and sending the refresh.
		synchronized (contentView)
		{
			recording = true;
			refreshTimer.start();
			getMemoryView().refreshViews();
			requestRefresh();
		}
	}

	public void requestRefresh()
	{
		// Requests a reload (second argument true) with live mode and retained backtrace both
		// false.
		contentView.refreshContent(false, true, false);
	}

	/**
	 * Shows the data card first, so a request made from another view shows its allocations.
	 */
	private void prepareRequest()
	{
		showDefaultState();
	}

	private AllocationOptionsDialog getDataModel()
	{
		return getMemoryView().getDetailView();
	}

	@Override
	protected TextButtonPanel createEmptyPanel()
	{
		String viewName = getItemName();
		String text1;
		String text2;
		// The wording depends on hasCalculatedData: true gives "No <name> have been calculated",
		// and false gives the singular "has" with "a new".
		if (hasCalculatedData())
		{
			text1 = "No " + viewName + " have been calculated. Press";
			text2 = "to prepare new " + viewName;
		}
		else
		{
			text1 = "No " + viewName + " has been calculated. Press";
			text2 = "to prepare a new " + viewName;
		}
		return new TextButtonPanel(this, recordToggle, text1, text2);
	}
}
