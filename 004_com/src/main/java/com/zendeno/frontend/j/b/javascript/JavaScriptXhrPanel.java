/*
 * Shows browser XHR activity as a tree that is rebuilt from each JavaScriptXhrResponse the session
 * delivers. requestData asks the session for data, and the reply arrives asynchronously in
 * profilingDataAvailable. applyXhrData then has the response build a tree through attachNode,
 * stores the root, and refreshes the JTree on the Swing thread while keeping expanded paths. The
 * scope selector above the tree decides whether stacks are included and triggers new requests.
 * Three cards exist: help, a record notice, and "enabled". An overlay label covers the tree
 * whenever the root is missing or has no children.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.hyperlink.TreeHyperlink;
import com.welneria.framework.gui.hyperlink.TreeHyperlinkEvent;
import com.welneria.framework.gui.hyperlink.TreeHyperlinkListener;
import com.welneria.framework.gui.hyperlink.TreeHyperlinks;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.comm.data.ContentElement;
import com.zendeno.core.comm.data.ProfilingDataEvent;
import com.zendeno.core.comm.model.BrowserEvent;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.response.JavaScriptXhrResponse;
import com.zendeno.core.comm.response.Response;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.notice.PressButtonPanel;
import com.zendeno.frontend.display.base.tree.TreeViewPanel;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.VisibilityCondition;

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

public class JavaScriptXhrPanel extends TreeViewPanel<MainWindow> implements TreeHyperlinkListener,
        JavaScriptXhrResponse.NodeFactory<Object>, ContentElement, VisibilityCondition {
    /**
     * Card names registered in layoutComponents and compared against getMode, so the strings must
     * match exactly.
     */
    private static final String helpCard = "help";
    private static final String recordNoticeCard = "recordNotice";

    private static final Icon noteIcon = FrontendUtil.loadImage("note_16.png");

    private static final String featureKey = "zendeno.advancedCpu.javaScriptXhr";

    /**
     * Root of the most recently built tree; it may be null, in which case buildTreeModel
     * substitutes an empty node.
     */
    private AbstractStackNode rootNode;
    private DefaultOverlayable overlayable;
    private JLabel overlayLabel;
    private ScopeSelectorPanel scopeSelector;

    /**
     * Scope used for the previous buildTree call; it starts as null, so the first build always
     * counts as a scope change.
     */
    private ScopeFilter lastScope;

    /**
     * Registering with the session routes JavaScriptXhrResponse data to profilingDataAvailable and
     * group visibility queries to isVisibleFor.
     */
    public JavaScriptXhrPanel(AnalysisViewHolder context) {
        super(context);
        setViewType(ViewType.JAVASCRIPT_XHR);

        ProfilingSession session = ((MainWindow) getMainWindow()).getSession();
        session.addDataListener(JavaScriptXhrResponse.class, this);
        session.addVisibilityCondition((VisibilityCondition) this);
    }

    @Override
    public String getFeatureKey() { return featureKey; }

    public AnalysisViewHolder getAnalysisView() {
        return (AnalysisViewHolder) super.getContext();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The view state is restored before new data is requested; the reply arrives later through
        // profilingDataAvailable.
        applyViewState(getViewState());

        requestData();
    }

    @Override
    protected TreeModel buildTreeModel() {
        // The overlay is shown when there is no root or the root has no children, and its text
        // comes from the currently selected scope; this needs initComponents to have created
        // overlayable, overlayLabel and scopeSelector.
        if ((rootNode != null) && (rootNode.getChildCount() != 0)) {
            overlayable.setOverlayVisible(false);
        } else {
            overlayLabel.setText(scopeSelector.getScope().getEmptyMessage());
            overlayable.setOverlayVisible(true);
        }

        return new DefaultTreeModel(rootNode != null ? rootNode : new DefaultMutableTreeNode());
    }

    @Override
    public AggregationLevel getEmptyFilter() {
        return null;
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        return new XhrTreeCellRenderer();
    }

    @Override
    protected boolean supportsSelection() {
        return false;
    }

    @Override
    public boolean isVisibleFor(String groupKey) {
        // True only for the "javaScript" group, while this panel is showing and the session
        // configuration is not restricted.
        return (groupKey.equals("javaScript") && isShowing()
                && !((MainWindow) getMainWindow()).getSessionConf().isRestricted());
    }

    @Override
    protected void initComponents() {
        // These fields are assigned before the base initialisation runs, so they are already set
        // once the base class continues with its own setup.
        overlayable = new DefaultOverlayable();
        overlayLabel = new JLabel(noteIcon);
        overlayable.setOverlayVisible(false);
        scopeSelector = new ScopeSelectorPanel(this);
        super.initComponents();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        addCard(new XhrInfoPanel(), helpCard);
        // The record notice embeds the analysis view's recording action as its button.
        addCard(new PressButtonPanel(this, getAnalysisView().getRecordingAction(),
                FrontendMessages.getMessage("press.button.prefix"),
                FrontendMessages.getMessage("press.record.cpu.suffix")), recordNoticeCard);
        getContentPanel().add(scopeSelector, BorderLayout.NORTH);
        completeLayout();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Tree hyperlink clicks go to hyperlinkInvoked, and recording-state changes go to
        // propertyChange.
        TreeHyperlinks.install(getTree(), this);
        getAnalysisView().getRecordingAction().addPropertyChangeListener(this);
    }

    @Override
    protected JComponent wrapWithOverlay(JScrollPane scrollPane) {
        // The overlay wraps the tree's scroll pane, and the empty-message label sits on overlay
        // layer 0.
        overlayable.setActualComponent(scrollPane);
        overlayable.addOverlayComponent(overlayLabel, 0);
        return overlayable;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // While the record notice is shown, a "record" change to true switches straight to the
        // tree card; all other events go to the base handler.
        if (getMode().equals(recordNoticeCard) && evt.getPropertyName().equals("record")
                && (Boolean) evt.getNewValue()) {
            setMode("enabled");
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void profilingDataAvailable(ProfilingDataEvent event) {
        Response data = event.getResponse();
        if (data instanceof JavaScriptXhrResponse) {
            applyXhrData((JavaScriptXhrResponse) data);
        }
    }

    private void applyXhrData(final JavaScriptXhrResponse xhrData) {
        // A response without data is ignored, so the previous tree stays in place.
        if (!xhrData.hasData()) {
            return;
        }

        ScopeFilter scope = scopeSelector.getScope();
        // Stacks are built only for ScopeFilter.ALL. For example, switching from RECORDED to ALL
        // gives containsStacks true and scopeChanged true.
        boolean containsStacks = scope == ScopeFilter.ALL;
        boolean scopeChanged = scope != lastScope;
        AbstractStackNode root = (AbstractStackNode) xhrData.buildTree(this, containsStacks, scopeChanged);
        // lastScope is updated even when the build yields no root.
        lastScope = scope;

        // while the help card is shown, an empty result still switches to the proper card
        final boolean help = getMode().equals(helpCard);
        // Outside the help card, a null root keeps the old tree. In help mode rootNode may become
        // null, and buildTreeModel then shows the overlay message.
        if ((root == null) && !help) {
            return;
        }

        rootNode = root;

        // The card switch and model swap run on the Swing thread; help is captured beforehand
        // because the mode can change before the task runs.
        SwingUtils.runLater(() -> {
            if (help) {
                // Leaving help goes to the tree card if recording is active or recorded data
                // exists; otherwise it shows the record notice.
                if (getAnalysisView().getRecordingAction().isRecording()
                        || getAnalysisView().getMainWindow().getSession().hasRecordedData()) {
                    setMode("enabled");
                } else {
                    setMode(recordNoticeCard);
                }
            }

            refreshTree();
        });
    }

    /**
     * Expanded paths are collected before the model is replaced and are restored afterwards by
     * path matching, so the user's expansion survives a rebuild.
     */
    private void refreshTree() {
        JTree tree = getTree();
        List expandedNodes = TreeUtils.getExpandedPaths(tree);
        tree.setModel(buildTreeModel());
        TreeUtils.restoreExpandedPaths(tree, expandedNodes, new TreeUtils.PathMatcher());
    }

    @Override
    public Object attachNode(Object parent, Object node, boolean approximate, FrameRef target) {
        AbstractStackNode stackNode = createNode(node, approximate, target);
        if (parent != null) {
            ((AbstractStackNode) parent).add(stackNode);
        }

        return stackNode;
    }

    private AbstractStackNode createNode(Object node, boolean approximate, FrameRef target) {
        // BrowserEvent payloads get their own node type, other non-null payloads become frames
        // labelled by toString, and a null payload makes a root node.
        if (node instanceof BrowserEvent) {
            return new BrowserEventFrameNode((BrowserEvent) node, target, approximate, this);
        } else if (node != null) {
            return new StackFrameNode(node.toString(), target, approximate, this);
        } else {
            return new RootFrameNode(approximate, this);
        }
    }

    /**
     * The cast holds because buildTreeModel always installs a DefaultTreeModel.
     */
    public void refreshNode(AbstractStackNode node) {
        ((DefaultTreeModel) getTree().getModel()).nodeChanged(node);
    }

    @Override
    public void hyperlinkInvoked(TreeHyperlinkEvent event) {
        TreeHyperlink object = event.getLink();
        // Only ExecutionSiteLink clicks are handled; they make the analysis view show the link's
        // target frame.
        if (object instanceof ExecutionSiteLink) {
            ExecutionSiteLink link = (ExecutionSiteLink) object;
            getAnalysisView().showExecutionSite(link.getTarget());
        }
    }

    @Override
    public void resetView() {
        super.resetView();

        // selectRecorded changes the combo without sending a request, and the tree is then rebuilt
        // from the current rootNode.
        scopeSelector.selectRecorded();
        refreshTree();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming returns to the help card, and the next applyXhrData call picks the proper card.
        setMode(helpCard);
    }

    public void requestData() {
        ((MainWindow) getMainWindow()).getSession().requestXhrData();
    }

    @Override
    protected void addParameters(List<ParameterEntry> targetList) {
        super.addParameters(targetList);
        // The scope is reported using its toString form.
        targetList.add(new ParameterEntry(FrontendMessages.getMessage("scope.parameter.label"), "scope",
                scopeSelector.getScope().toString()));
    }

    @Override
    protected String getLegendText() {
        return FrontendMessages.getMessage("scope.legend.label");
    }

    @Override
    public SectionViewFilterPanel getContext() { return getAnalysisView(); }
}
