/*
 * Hosts an allocation content panel, built by the subclass's createView, and switches between
 * three cards: a recording notice, a wait panel and the default card that holds the content.
 * Calculation requests go through the memory section's allocation options panel. When one is
 * accepted, startWaiting sets pending, starts a one-shot 300 ms timer that shows the wait card if
 * the request is still pending, and refreshes the section's views. Both startWaiting and the timer
 * callback synchronize on contentView while touching pending. buildComponents calls
 * recordToggle.refresh(), so it relies on preBuild having created the toggle first.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.response.tree.ClassRootNode;
import com.zendeno.core.response.tree.SortableTreeNode;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.statistics.ui.AbstractStatisticsView;
import com.zendeno.frontend.statistics.ui.ToolbarPanel;
import com.zendeno.frontend.statistics.ui.WaitPanel;
import com.zendeno.frontend.d.b.calculation.CalculateAction;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.allocation2.AdvancedRecordingOptionsPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation2.RecordingOptionsPanel;
import com.zendeno.frontend.actions2.MemoryRecordAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.table.bar.ObjectViewPanel;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class AbstractAllocationView extends AbstractStatisticsView<FrontendContext> implements BasePanel.Provider<FrontendContext>, CallTracerListener, FeatureKeys
	{
	/**
	 * Clearing pending before the 300 ms wait timer fires keeps the wait card from being shown for
	 * that request.
	 */
	public void setPending(boolean b)
		{
		pending = b;
		}

	@Override
	public BasePanel<FrontendContext> getBasePanel()
		{
		return contentView;
		}

	protected abstract AllocationViewBase createView();

	protected AllocationViewBase getView()
		{
		return contentView;
		}

	@Override
	public boolean isFeatureEnabled(String feature)
		{
		FrontendContext p = getOwner();
		SessionConfig2 sc = p.getSessionConf();
		// Any feature name other than "allocations" gives false. Even that one needs the view to
		// be showing, isActive to be true, a session config to exist and allocation tracking to be
		// on.
		return feature.equals("allocations") && isShowing() && isActive() && sc != null && sc.isAllocationTrackingEnabled();
		}

	/**
	 * Static because it runs inside the super(...) call, before the instance exists; the cast
	 * requires the section policy to produce a ViewAvailability.
	 */
	private static DetailColumn<FrontendContext> createSettings(MemorySection parent)
		{
		ViewAvailability va = (ViewAvailability) parent.getPolicy().createViewSettings();
		va.setMethodCallsEnabled(true);
		return va;
		}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
		{
		// Only a "record" change whose new value is true switches to recording; a false value and
		// every other property go to the superclass handler.
		if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue())
			{
			enableRecording();
			}
		else
			{
			super.propertyChange(evt);
			}
		}

	private void enableRecording()
		{
		// Together with the default card name, this "enabled" card is what isActive checks.
		setCurrentCard("enabled");
		recordToggle.setEnabled(true);
		}

	public CalculateAction getRecordToggle()
		{
		return recordToggle;
		}

	public boolean calculateFromNodes(ClassOrArrayKey[] keys, LivenessMode l)
		{
		// A declined class selection returns false without starting the wait, so the wait card
		// never shows.
		prepareCalculation();
		if (getCalculation().confirmClassSelection(keys, l, getDockWindow()))
			{
			startWaiting();
			return true;
			}
		else
			{
			return false;
			}
		}

	public boolean calculateFromPath(String packagePrefix, LivenessMode l)
		{
		// Same flow as calculateFromNodes, but the selection is a package prefix rather than class
		// keys.
		prepareCalculation();
		if (getCalculation().confirmPackageSelection(packagePrefix, l, getDockWindow()))
			{
			startWaiting();
			return true;
			}
		else
			{
			return false;
			}
		}

	@Override
	public boolean isCalculationEnabled()
		{
		FrontendContext p = getOwner();
		EventBus eventBus = p.getEventBus();
		// For snapshots, a "disableAllocationsMonitor" session property blocks calculation with a
		// message and returns false before beforeCalculation runs.
		if (eventBus.isSnapshot())
			{
			SessionConfig2 lc = p.getSessionConf();
			if (lc.getProperties().containsKey("disableAllocationsMonitor"))
				{
				DialogUtil.showMessage(getDockWindow(), FrontendMessages.getMessage("feature.disabled.for.snapshot.alert"),
						null, 2);
				return false;
				}
			}
		eventBus.beforeCalculation();
		AllocationViewOptionsPanel options = getCalculation();
		// In silent mode the dialog is not requested, so the options stay as they are.
		if (!FrontendApplication.getInstance().isSilent())
			{
			options.setShowDialog(true);
			}
		// A cancelled dialog skips the wait, but the content view is still registered and the
		// method still returns true.
		if (!options.isCancelled())
			{
			startWaiting();
			}
		((FrontendContext) getOwner()).getCalculationRegistry().register(contentView);
		return true;
		}

	public void refreshData()
		{
		AllocationViewOptionsPanel options = getCalculation();
		// While the options panel is busy, the filter and liveness stay as they were.
		if (options.isBusy())
			{
			return;
			}
		contentView.setLivenessMode(options.getLiveness());
		if (options.isAllCumulated())
			{
			contentView.setNodeFilter(null);
			}
		else
			{
			ClassFilter classFilter = options.getSelectedClasses();
			// A prefix that resolves to a ClassRootNode attaches that node's class set; otherwise
			// the filter is applied with only its prefix.
			if (classFilter.hasClassPrefix())
				{
				SortableTreeNode b = options.findClass(classFilter.getClassPrefix());
				if (b instanceof ClassRootNode)
					{
					classFilter.setClassSet((ClassRootNode) b);
					}
				}
			contentView.setNodeFilter(classFilter);
			}
		// The lambda keeps a reference to options, so the selection spec and liveness are read
		// when it runs, not when it is scheduled.
		SwingUtils.runLater(
				() ->
					{
					contentView.applyFilter(options.getSelectionSpec(), options.getLiveness());
					});
		}

	@Override
	public String getTitle()
		{
		return contentView.getTitle();
		}

	public String getTitle2()
		{
		return contentView.getSearchText();
		}

	@Override
	public void onActivate()
		{
		super.onActivate();
		contentView.onActivate();
		FrontendContext owner = getOwner();
		// Recording is offered when startup recording is configured, when viewing a snapshot, or
		// when the record action is already recording; otherwise the notice card is shown and the
		// toggle is disabled.
		if (owner.getSessionConf().isRecordAllocationsAtStartup() || owner.getEventBus().isSnapshot() || getRecordAction().isRecording())
			{
			enableRecording();
			}
		else
			{
			setCurrentCard(RECORD_NOTICE_KEY);
			recordToggle.setEnabled(false);
			}
		// The content stays disabled in both branches until resetToDefault re-enables it.
		contentView.setEnabled(false);
		}

	public boolean isActive()
		{
		return getCurrentCard().equals("enabled") && getCurrentCardName().equals(DEFAULT_KEY);
		}

	@Override
	public void registerView()
		{
		super.registerView();
		contentView.registerView();
		}

	@Override
	public void resetCursor()
		{
		super.resetCursor();
		contentView.resetCursor();
		}

	@Override
	public void onViewHidden()
		{
		super.onViewHidden();
		// Only with tracking on and the section not busy: the data is re-filtered, the content
		// reloads and the default card returns.
		if (getOwner().getSessionConf().isAllocationTrackingEnabled() && !getContext().isPanelBusy())
			{
			refreshData();
			setRefreshing(true);
			resetToDefault();
			}
		}

	@Override
	public void detachView()
		{
		super.detachView();
		contentView.detachView();
		}

	public void resetToDefault()
		{
		// Does nothing when the default card is already current.
		if (!getCurrentCardName().equals(DEFAULT_KEY))
			{
			showCard(DEFAULT_KEY);
			contentView.setControlsEnabled(true);
			contentView.setEnabled(true);
			}
		}

	/**
	 * Built by createView in buildComponents; it is also the lock that guards pending.
	 */
	private AllocationViewBase contentView;
	private boolean pending = false;
	private CalculateAction recordToggle;
	/**
	 * Lower-cased content name that is inserted into the wait panel's "preparing" message.
	 */
	private String lowerCaseName;
	private boolean canCalculate;
	private RecordingOptionsPanel noticePanel;
	private WaitPanel waitPanel;
	/**
	 * One-shot timer that shows the wait card 300 ms after startWaiting if pending is still set.
	 */
	private Timer waitTimer;

	private static final String WAIT_KEY = "wait";
	private static final String RECORD_NOTICE_KEY = "recordNotice";

	public AbstractAllocationView(MemorySection parent)
		{
		super(parent, createSettings(parent));
		init();
		// contentView is assigned only in buildComponents, so this name lookup depends on init()
		// having built the components.
		setName(contentView.getName());
		}

	@Override
	protected ToolbarPanel createCalculatorPanel()
		{
		// Uses recordToggle, which preBuild creates.
		return createToolbarPanel(recordToggle);
		}

	public void setNodes(List<ObjectLocation> locations)
		{
		contentView.populateList(locations);
		}

	public void applyRemovalPlan(RemovalPlan removalPlan)
		{
		contentView.applyRemovalPlan(removalPlan);
		}

	public void setSearchText(String searchText)
		{
		contentView.applySearch(searchText);
		}

	@Override
	public boolean supportsState(SnapshotReader.RecordedState search)
		{
		return contentView.supportsState(search);
		}

	@Override
	protected void preBuild()
		{
		super.preBuild();
		recordToggle = new CalculateAction(this);
		}

	@Override
	protected void buildMenu(MenuBuilder m)
		{
		super.buildMenu(m);
		m.addAction(getRecordAction(), MenuBuilder.PRIORITY_MEDIUM);
		m.addAction(getRecordToggle(), MenuBuilder.PRIORITY_MEDIUM);
		}

	@Override
	protected void buildToolBar(ToolBarBuilder tb)
		{
		super.buildToolBar(tb);
		tb.appendSpacer(ToolBarBuilder.PRIORITY_MEDIUM);
		tb.addPlainButton(getRecordAction(), ToolBarBuilder.PRIORITY_MEDIUM);
		tb.addPlainButton(getRecordToggle(), ToolBarBuilder.PRIORITY_MEDIUM);
		}

	public MemoryRecordAction getRecordAction()
		{
		// The record action comes from the owning section; bindListeners registers this view on it
		// so that its "record" changes reach propertyChange.
		return getContext().getObjectTree();
		}

	@Override
	protected void buildComponents()
		{
		// The content view is created before super.buildComponents, and the notice panel after it.
		contentView = createView();
		lowerCaseName = contentView.getName().toLowerCase();
		canCalculate = contentView.hasPendingData();
		recordToggle.refresh();
		waitPanel = new WaitPanel<>(this, FrontendMessages.getMessage("preparing.0", new Object[]{lowerCaseName}));
		super.buildComponents();
		noticePanel = new AdvancedRecordingOptionsPanel(this);
		// The wait card only appears if the calculation is still pending after a short delay
		waitTimer = new Timer(300, e ->
			{
			synchronized (contentView)
				{
				if (pending)
					{
					showCard(WAIT_KEY);
					}
				}
			});
		// Fires once per start instead of repeating every 300 ms.
		waitTimer.setRepeats(false);
		}

	@Override
	protected void bindListeners()
		{
		super.bindListeners();
		getRecordAction().addPropertyChangeListener(this);
		getOwner().getEventBus().addListener(this);
		}

	protected MemorySection getContext()
		{
		// The cast requires the parent group to be the MemorySection passed to the constructor.
		return (MemorySection) getParentGroup();
		}

	@Override
	public void refresh()
		{
		super.refresh();
		noticePanel.refreshLabel();
		}

	@Override
	protected void layoutComponents()
		{
		super.layoutComponents();
		// Card keys here must match those used by showCard and setCurrentCard elsewhere in this
		// class.
		addCard((JComponent) noticePanel, RECORD_NOTICE_KEY);
		addCard(waitPanel, WAIT_KEY);
		// Default card: the content without a header, refreshed before each view update.
		addCard(new ObjectViewPanel<FrontendContext>(this, contentView)
			{
			@Override
			protected boolean isHeaderVisible()
				{
				return false;
				}

			@Override
			public void updateView()
				{
				contentView.refresh();
				super.updateView();
				}
			}, DEFAULT_KEY);
		applyBorder();
		}

	private void startWaiting()
		{
		synchronized (contentView)
			{
			pending = true;
			waitTimer.start();
			getContext().refreshViews(true);
			}
		}

	public void setRefreshing(boolean flag)
		{
		// The flag goes in as reload's first argument with false as the second; in
		// AllocationHotSpotsTree these are fullRefresh and remote.
		contentView.reload(flag, false);
		}

	private AllocationViewOptionsPanel getCalculation()
		{
		return getContext().getAllocationPanel();
		}

	/**
	 * Name of the card that holds the content; isActive and resetToDefault compare against it.
	 */
	private static final String DEFAULT_KEY = "default";
	}
