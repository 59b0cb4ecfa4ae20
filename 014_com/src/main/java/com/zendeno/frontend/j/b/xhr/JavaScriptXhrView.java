/*
 * Shows an XHR call tree for JavaScript profiling inside the CPU view, with a scope combo above it
 * and a text overlay when the tree is empty. requestRefresh asks the controller for the JavaScript
 * tree, and the reply arrives in profilingDataAvailable as an AllocationFilter snapshot. That
 * snapshot is applied with this view passed as its reducer, and the resulting XhrTreeNode root is
 * stored in rootNode. Swing work is deferred with SwingLafUtils.runLater, where the card state is
 * chosen and refreshTree swaps in a model from createTreeModel while keeping expansion. Cards move
 * between help, record notice and "enabled" as recording starts or the view is reset.
 */
package com.zendeno.frontend.j.b.xhr;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TreeExpansion;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkEvent;
import com.welneria.framework.gui.hyperlink.HyperlinkListener;
import com.welneria.framework.gui.hyperlink.HyperlinkSupport;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.model.events.ProfilingEvent;
import com.zendeno.core.model.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.sites.ExecutionSite;
import com.zendeno.core.snapshot.AllocationFilter;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.ui.views.notice.RecordButton;
import com.zendeno.frontend.ui.views.tree.CallTreeView;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

public class JavaScriptXhrView extends CallTreeView<SessionFrame>
	implements
		HyperlinkListener,
		AllocationFilter.Reducer<Object>,
		ProfilingListener,
		FeatureSupport
{
	private static final String HELP_KEY = "help";
	private static final String RECORD_NOTICE_KEY = "recordNotice";
	private static final Icon noteIcon = IconLoader.loadIcon("note_16.png");

	private static final String CONF_KEY = "zendeno.advancedCpu.javaScriptXhr";

	/**
	 * Root produced by the last applied snapshot; it may be null, and createTreeModel treats a
	 * null root and a childless root alike.
	 */
	private XhrTreeNode rootNode;
	private DefaultOverlayable overlayable;
	private JLabel overlayLabel;
	private ScopeSelector scopeSelector;
	/**
	 * Scope used for the previous snapshot, compared with the selector's current value so that a
	 * changed scope is passed to the snapshot as changeModel.
	 */
	private ScopeType scopeType;

	public JavaScriptXhrView(CpuView cpuView) {
		super(cpuView);
		setViewType(ViewType.JAVA_SCRIPT_XHR);

		// Registers with the controller for AllocationFilter commands and as a trigger listener,
		// before any Swing component of the view exists.
		ProfilingController controller = getFrame().getController();
		controller.addCommandListener(AllocationFilter.class, this);
		controller.addTriggerListener(this);
	}

	@Override
	public String getConfKey() {
		return CONF_KEY;
	}

	public CpuView getCpuView() {
		// Calls super.getSectionPanel because getSectionPanel is overridden to return getCpuView;
		// calling the override here would recurse without end.
		return (CpuView) super.getSectionPanel();
	}

	@Override
	public void onAttach() {
		super.onAttach();
		// Reapplies the current view type and asks for fresh data each time the view is attached.
		setViewType(getViewType());
		requestRefresh();
	}

	@Override
	protected TreeModel createTreeModel() {
		// An absent or childless root shows the overlay with the selected scope's label, and a
		// placeholder DefaultMutableTreeNode stands in for a null root so the model always has
		// one; both branches return a DefaultTreeModel, which nodeChanged2 casts to.
		if (rootNode == null || rootNode.getChildCount() == 0) {
			overlayLabel.setText(scopeSelector.getScopeType().getLabel());
			overlayable.setOverlayVisible(true);
			return new DefaultTreeModel(rootNode != null ? rootNode : new DefaultMutableTreeNode());
		} else {
			overlayable.setOverlayVisible(false);
			return new DefaultTreeModel(rootNode);
		}
	}

	@Override
	public AggregationLevel getAggregationLevel() {
		return null;
	}

	@Override
	protected TreeCellRenderer createCellRenderer() {
		return new XhrCellRenderer();
	}

	@Override
	protected boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isSupported(String s) {
		// Reports the "javaScript" feature only while the view is on screen and the session has
		// not disabled JavaScript; any other name yields false.
		return s.equals("javaScript") && isShowing() && !getFrame().getSessionConf().isJavaScriptDisabled();
	}

	@Override
	protected void createComponents() {
		// wrapScrollPane, createTreeModel and initPanels dereference overlayable, overlayLabel and
		// scopeSelector, so these are built before super.createComponents().
		overlayable = new DefaultOverlayable();
		overlayLabel = new JLabel(noteIcon);
		overlayable.setOverlayVisible(false);
		scopeSelector = new ScopeSelector(this);
		super.createComponents();
	}

	@Override
	protected void initPanels() {
		super.initPanels();
		addCard(new XhrHelpPanel(), HELP_KEY);
		// The record notice card carries a RecordButton bound to the CPU view's recorder.
		addCard(new RecordButton(this, getCpuView().getRecorder(), "Press", "to record CPU data"), RECORD_NOTICE_KEY);
		getBodyPanel().add(scopeSelector, BorderLayout.NORTH);
		updateNoticeVisibility();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		HyperlinkSupport.addHyperlinkListener(getTree(), this);
		// Recorder property changes reach propertyChange below.
		getCpuView().getRecorder().addPropertyChangeListener(this);
	}

	@Override
	protected JComponent wrapScrollPane(JScrollPane scrollPane) {
		// Wraps the tree's scroll pane in the overlay so the empty-state label floats over it.
		overlayable.setActualComponent(scrollPane);
		overlayable.addOverlayComponent(overlayLabel, 0);
		return overlayable;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// While the record notice card is up, a "record" property turning true switches to the
		// "enabled" card; every other change goes to the superclass handling.
		if (getCurrentState().equals(RECORD_NOTICE_KEY) && evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue())
			setState("enabled");
		else
			super.propertyChange(evt);
	}

	@Override
	public void profilingDataAvailable(ProfilingEvent profilingEvent) {
		ProfilingData profilingData = profilingEvent.getData();
		// Only AllocationFilter data is handled; other profiling data is ignored.
		if (profilingData instanceof AllocationFilter) {
			handleSnapshot((AllocationFilter) profilingData);
		}
	}

	private void handleSnapshot(AllocationFilter snapshot) {
		if (snapshot.isEnabled()) {
			ScopeType scopeType = scopeSelector.getScopeType();
			// ALL scope asks the snapshot to reset, and a scope different from the last applied
			// one asks for a model change; switching from RECORDED to ALL passes reset true and
			// changeModel true.
			boolean reset = (scopeType == ScopeType.ALL);
			boolean changeModel = (scopeType != this.scopeType);
			XhrTreeNode newRoot = (XhrTreeNode) snapshot.apply(this, reset, changeModel);
			this.scopeType = scopeType;
			// Captured before runLater so the deferred code acts on the card that was shown when
			// the snapshot arrived.
			boolean showHelp = getCurrentState().equals(HELP_KEY);
			// an empty result keeps the previous tree unless the help card is still showing
			if (newRoot != null || showHelp) {
				rootNode = newRoot;
				SwingLafUtils.runLater(() -> {
					if (showHelp)
						setState(getCpuView().getRecorder().isRecording() || getCpuView().getSessionFrame().getController().isSnapshotOpen()
								? "enabled" : RECORD_NOTICE_KEY);
					refreshTree();
				});
			}
		}
	}

	private void refreshTree() {
		JTree tree = getTree();
		// Expansion is saved before the model swap and restored after it, so the user's open paths
		// are reapplied to the new model.
		List expansionState = TreeExpansion.saveExpansion(tree);

		tree.setModel(createTreeModel());
		TreeExpansion.restoreExpansion(tree, expansionState, new TreeExpansion.Restorer());
	}

	@Override
	public Object reduce(Object intermediateData, Object executionSite, boolean isRootTree, MethodInfo2 threadInfo) {
		// Each call creates one node for the given site and, when intermediateData holds a parent
		// node, appends it there; the new node is returned as the reduced value.
		XhrTreeNode n = buildNode(executionSite, isRootTree, threadInfo);
		if (intermediateData != null) {
			XhrTreeNode parentNode = (XhrTreeNode) intermediateData;
			parentNode.add(n);
		}
		return n;
	}

	private XhrTreeNode buildNode(Object executionSite, boolean isRootTree, MethodInfo2 threadInfo) {
		// An ExecutionSite gives an execution node, any other non-null object a node labelled with
		// its toString(), and null an empty node.
		if (executionSite instanceof ExecutionSite)
			return new XhrExecutionNode((ExecutionSite) executionSite, threadInfo, isRootTree, this);
		else if (executionSite != null)
			return new XhrStringNode(executionSite.toString(), threadInfo, isRootTree, this);
		else
			return new XhrEmptyNode(isRootTree, this);
	}

	/**
	 * Fires a change event for one node on the current model so it repaints after its content
	 * changes.
	 */
	public void nodeChanged2(XhrTreeNode node) {
		((DefaultTreeModel) getTree().getModel()).nodeChanged(node);
	}

	@Override
	public void hyperlinkInvoked(HyperlinkEvent e) {
		Hyperlink link = e.getLink();
		// Only JumpToSourceLink is acted on, by selecting its site in the CPU call tree; other
		// links do nothing.
		if (link instanceof JumpToSourceLink) {
			JumpToSourceLink st = (JumpToSourceLink) link;
			CpuView view = getCpuView();
			view.selectCallTreeNode(st.getExecSite());
		}
	}

	@Override
	public void onRefreshed() {
		super.onRefreshed();
		// reset() sets the scope back to RECORDED without sending another refresh request, then
		// the tree is rebuilt from the current root.
		scopeSelector.reset();
		refreshTree();
	}

	@Override
	public void onReset() {
		super.onReset();
		// A reset returns to the help card; the next snapshot then picks "enabled" or the record
		// notice.
		setState(HELP_KEY);
	}

	public void requestRefresh() {
		ProfilingController controller = getFrame().getController();
		controller.requestJavaScriptTree();
	}

	@Override
	protected void collectHeaders(List<ActionDescriptor> result) {
		super.collectHeaders(result);
		// Adds the selected scope as a header entry.
		result.add(new ActionDescriptor("Scope", scopeSelector.getScopeType().toString()));
	}

	@Override
	protected String getScopeTitle() {
		return "Scope";
	}

	@Override
	public SectionPanel getSectionPanel() {
		return getCpuView();
	}
}
