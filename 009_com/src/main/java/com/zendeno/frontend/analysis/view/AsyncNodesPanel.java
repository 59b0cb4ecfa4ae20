/*
 * Options panel for async analysis views. It shows a header icon and a description that gains a
 * sampling warning when some async calls went untracked. It also shows a status line, a Kotlin
 * coroutine warning until the user closes one, and two check boxes. Add-async makes async
 * execution nodes count toward the tree's totals; show-suspended shows suspended-time nodes.
 * Results arrive through setResult and showResult and are cast to R. updateView then checks
 * whether the tree has suspended nodes, and updateCheckBoxState shows that box only when
 * applicable and not hidden by subclass rules. Views read the outcome through isAddAsyncAllowed
 * and isShowSuspendedChecked.
 */
package com.zendeno.frontend.analysis.view;

import com.welneria.framework.gui.ClosableMessage;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.LayoutHelper;
import com.welneria.framework.text.TextJoin;
import com.zendeno.core.analysis.async.AsyncCallTree;
import com.zendeno.core.config.recording.RecordingMode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.SyntheticNodeType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.sections.analysis.view.actions.AsyncResultSource;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.ui.shared.icons.Icons;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class AsyncNodesPanel<R extends AsyncCallTree.Result> extends AnalysisOptionsPanel {

	/**
	 * Saved choices reached through overridable accessors, so a new panel starts from the last
	 * toggled value and subclasses can keep their own.
	 */
	private static boolean addAsyncSelected = false;
	private static boolean showSuspendedSelected = true;
	/**
	 * Set only when the user closes the coroutine message; until then each result with coroutines
	 * leads to the message being added.
	 */
	private static boolean coroutineWarningShown;
	
	private JCheckBox showSuspendedCheckBox;
	private JCheckBox addAsyncCheckBox;

	/**
	 * True only when the view is highlighted and the current tree holds a suspended-time node; set
	 * in updateView and read by updateCheckBoxState.
	 */
	private boolean suspendedApplicable;

	public AsyncNodesPanel(FrontendFrame mainFrame, ProfileModel model, AsyncViewBase owner) {
		super(mainFrame, model, owner);
	}
	
	public void updateWarning(R r) {
		// The base gets the result first, and the warning is docked north above the other
		// components.
		super.setResult(r);
		if(r.hasKotlinCoroutines() && !coroutineWarningShown)
			add(new ClosableMessage(CommonViewsMessages.getString("kotlin.coroutine.and.tracking.line.number.warning")) {
				@Override
				protected void closed() {
					super.closed();
					coroutineWarningShown = true;
				}
			}, "dock north, gapbottom rel");
	}

	protected String getInlinedText(AsyncCallTree.Result r) {
		return  CommonViewsMessages.getBoldArgumentsHtml("0.execution.sites.were.inlined", r.getInlinedExecutionCount());
	}

	@Override
	protected String getDescription() {
		String s = CommonViewsMessages.getHtml("inline.async.description", 
				"Local request tracking connects related call sites with execution sites on different threads. When execution sites are inlined, they are merged directly below the call sites so you can follow the execution flow in a single tree.");
		// getInlinedCount is the untracked percentage, so any value above zero appends a hint
		// listing instrumentation, plus async sampling when it is enabled, joined with "or".
		if(getInlinedCount() > 0) {
			List<String> l = new ArrayList<>();
			l.add(RecordingMode.INSTRUMENTATION.toString().toLowerCase());
			if(getMainFrame().getProfilingSettings().getAsyncSettings().isAsyncSamplingEnabled())
				l.add(RecordingMode.ASYNC_SAMPLING.toString().toLowerCase());
			
			s += CommonViewsMessages.buildHtml("inline.async.sampling.warning", 
				"<p>In your recording, <b>some async calls were not tracked</b> due to sampling. To capture all async calls, switch to {0}.</p>")
				.format(TextJoin.join(l, TextJoin.Conjunction.OR));
		}
		return s;
	}
	
	protected String getStatusText(R r) {
		StringBuilder sb = new StringBuilder();
		
		// Example: 12 gives a bold "12%" message; a split chain note follows after a space, and
		// with neither the result is null, meaning no status.
		int perc = getInlinedCount();
		if(perc > 0)
			sb.append(CommonViewsMessages.getBoldArgumentsHtml("0.percent.of.async.calls.not.tracked", perc + "%"));
		
		if(r.isChainSplit()) {
			String s = SwingLafUtils.wrapHtml(CommonViewsMessages.getString("long.tracking.chains.were.split"));
			if(!sb.isEmpty())
				sb.append(" ");
			sb.append(s);
		}
		
		if(!sb.isEmpty())
			return sb.toString();
		else 
			return null;
	}

	// percentage of async calls that were not tracked
	private int getInlinedCount() {
		HotspotBase view = getHotspot();
		// Only AsyncResultSource hotspots report an untracked percentage; any other source gives
		// zero.
		if(view instanceof AsyncResultSource)
			return ((AsyncResultSource)view).getUntrackedPercent();
		return 0;
	}

	@Override
	protected void layoutComponents() {
		// Added before the base layout with "split", so the icon leads the first row.
		add(new JLabel(Icons.ASYNC_INFO), "spanx, split");
		super.layoutComponents();
		
		// Both boxes go on their own lines after the base components, each with its help text.
		LayoutHelper.addWithHelp(addAsyncCheckBox,  "newline, spanx", this, getAddTimeText());
		LayoutHelper.addWithHelp(showSuspendedCheckBox,  "newline, spanx", this, getShowSuspendedText());
	}

	protected String getAddTimeText() {
		return CommonViewsMessages.buildHtml("inline.async.add.time", "Async executions are performed on different threads, so parent nodes do not contain their total {0,choice,0#counts|1#allocations|2#time}. " +
			"Sometimes it is useful to see the aggregate of invoking code and executing code, so this check box is provided to make " + 
			"the \"async execution\" nodes regular contributors to the total {0,choice,0#counts|1#allocations|2#time} of the tree."
			+ "<p>If deselected, percentages below an async execution node are calculated with respect to the nearest \"async execution\" parent node.</p>")
			.format(getValueKind());
	}

	protected String getShowSuspendedText() {
		return CommonViewsMessages.getHtml("inline.async.show.suspended.time", "If selected, the total time while the async execution was suspended is shown with a separate node right below " +
			"the \"async execution\" node. This happens for Kotlin Coroutines, for example."
			+ "<p>Depending on whether you are interested in the CPU time or in the wall clock time of async executions, you can add or remove those nodes on the fly.</p>");
	}
	
	@Override
	protected void addListeners() {
		super.addListeners();
		
		showSuspendedCheckBox.addActionListener(e -> {
			// The static state is stored before the refresh; the rebuilt tree reads the check box
			// itself, and the stored value seeds later panels.
			setShowSuspendedSelected(showSuspendedCheckBox.isSelected());
			getView().refresh(false);
		});
		addAsyncCheckBox.addActionListener(e -> {
			setAddAsyncSelected(addAsyncCheckBox.isSelected());
			getView().refresh(false);
		});
	}

	protected boolean isShowSuspendedSelected() {
		return showSuspendedSelected;
	}

	protected void setShowSuspendedSelected(boolean showSuspendedSelected) {
		AsyncNodesPanel.showSuspendedSelected = showSuspendedSelected;
	}

	protected boolean isAddAsyncSelected() {
		return addAsyncSelected;
	}

	protected void setAddAsyncSelected(boolean addAsyncSelected) {
		AsyncNodesPanel.addAsyncSelected = addAsyncSelected;
	}

	@Override
	protected void createComponents() {
		// Created before super.createComponents so they exist for base steps run from it;
		// add-async gets its text later in updateAddText.
		showSuspendedCheckBox = new JCheckBox(getShowSuspendedLabel(), isShowSuspendedSelected());
		addAsyncCheckBox = new JCheckBox("", isAddAsyncSelected());
		
		super.createComponents();
	}
	
	protected String getShowSuspendedLabel() {
		return CommonViewsMessages.getString("show.suspended.time.checkbox");
	}
	
	protected JCheckBox getShowSuspendedCheckBox() {
		return showSuspendedCheckBox;
	}

	protected JCheckBox getAddAsyncCheckBox() {
		return addAsyncCheckBox;
	}
	
	public void updateView(HotspotBase view, R hotspotResult, boolean beforeSorting) {
		// suspendedApplicable and the add-async visibility are set before the base call and layout
		// update, so checkbox state computed later sees current values; add-async shows only for
		// auto-expanding views.
		suspendedApplicable = view.isHighlighted() && hasSuspendedChild(hotspotResult.getRootNode());
		addAsyncCheckBox.setVisible(view.isAutoExpand());
		super.showResult(view, hotspotResult, beforeSorting);
		updateAddText();
		updateLayout();
	}

	protected void updateAddText() {
		addAsyncCheckBox.setText(getAddText());
	}
	
	@Override
	public void updateCheckBoxState() {
		super.updateCheckBoxState();
		// Example: suspended nodes present and hideAddAsync false gives enable true, and the box
		// shows unless hideShowSuspended; the client property records the opposite of enable.
		boolean enable = suspendedApplicable && !hideAddAsync();
		showSuspendedCheckBox.putClientProperty("overrideInvisible", !enable);
		showSuspendedCheckBox.setVisible(enable && !hideShowSuspended());
	}

	protected boolean hideShowSuspended() {
		return false;
	}
	
	protected boolean hideAddAsync() {
		return false;
	}

	public String getAddText() {
		return CommonViewsMessages.getString("add.async.execution.0.to.tree", getValueKind());
	}

	private boolean hasSuspendedChild(CallTreeNode node) {
		return node.containsMatch(n -> {
			// A node matches only if its method info and class descriptor both exist, the class is
			// a SYNTHETIC_NODE entry, and its line number decodes to SUSPENDED_TIME.
			MethodDescriptor2 info = getMainFrame().getSession().getCallInfo(n.getMethodId());
			if(info == null)
				return false;
			
			ClassDescriptor2 d = info.getDescriptor();
			if(d == null)
				return false;
			
			if(d.getKind() != EntryKind.SYNTHETIC_NODE)
				return false;
			
			return SyntheticNodeType.fromCode(n.getLineNumber()) == SyntheticNodeType.SUSPENDED_TIME;
		});
	}

	// index for the {0,choice,...} message formats
	protected int getValueKind() {
		StatisticsUnit kind = getView().getSource().getMeasureKind();
		// Indices follow the choice order counts, allocations, time: COUNT is 0, SIZE 1, TIME 2;
		// any other kind throws with its name.
		switch(kind) {
		case SIZE:
			return 1;
		case TIME:
			return 2;
		case COUNT:
			return 0;
		default:
			throw new RuntimeException(kind.name());
		}
	}

	public boolean isAddAsyncAllowed() {
		// A hidden box counts as allowed, so add-async then acts as on; a visible box answers with
		// its checked state.
		return addAsyncCheckBox.isVisible() ? addAsyncCheckBox.isSelected() : true;
	}
	
	public boolean isShowSuspendedChecked() {
		// Unlike add-async, a hidden show-suspended box counts as off.
		return showSuspendedCheckBox.isVisible() ? showSuspendedCheckBox.isSelected() : false;
	}

	@Override
	protected List<ObjectLocation> getSelectedMethods(HotspotBase hotspotBase) {
		return null;
	}

	@Override
	public void showResult(HotspotBase hotspotBase, Object object, boolean async) {
		// The async argument is passed on as beforeSorting.
		updateView(hotspotBase, (R) object, async);
	}

	@Override
	protected String getStatus(Object object) {
		return getStatusText((R) object);
	}

	@Override
	protected String getInfoText(Object object) {
		return getInlinedText((AsyncCallTree.Result) object);
	}

	@Override
	public void setResult(Object object) {
		updateWarning((R) object);
	}

}
