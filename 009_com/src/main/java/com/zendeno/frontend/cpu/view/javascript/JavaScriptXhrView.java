/*
 * Shows a tree of JavaScript activity fetched with a GET_JAVA_SCRIPT_TREE command and filtered by
 * the scope chosen in ScopePanel. The view acts as the node factory for
 * JavaScriptTreeResponse.buildTree, turning each user object into an event, stack frame or root
 * node. A card layout switches between a help card, a record notice and the tree. An overlay label
 * covers the tree when there is nothing to show. refreshTree builds the tree, stores the root in
 * rootNode, and swaps in a new model on the event thread while keeping expanded paths.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.TreeUtil;
import com.welneria.framework.gui.hyperlink.HyperlinkEvent;
import com.welneria.framework.gui.hyperlink.HyperlinkListener;
import com.welneria.framework.gui.hyperlink.HyperlinkSupport;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.browser.HostManifest;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.response.CallTreeEvent;
import com.zendeno.core.comm.response.JavaScriptTreeResponse;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.advancedcpu.javascript.JumpToSiteLink;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.result.view.tree.BaseTreeView;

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
import javax.swing.tree.TreeNode;

public class JavaScriptXhrView extends BaseTreeView<FrontendFrame>
    implements HyperlinkListener, JavaScriptTreeResponse.NodeFactory<Object>, ViewListener, TelemetryKeys {

    private static final String HELP_KEY = "help";
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private static final Icon NOTE_ICON = Resources.getIcon("note_16.png");
    private static final String HELP_ID = "zendeno.advancedCpu.javaScriptXhr";

    /**
     * Root of the most recently accepted tree. It stays null until a response is accepted and can
     * be set back to null while the help card is showing.
     */
    private JavascriptTreeNode rootNode;
    private DefaultOverlayable overlay;
    private JLabel noDataLabel;
    private ScopePanel scopePanel;
    /**
     * Scope used for the previous build; refreshTree compares it with the current scope to tell
     * buildTree whether the scope changed.
     */
    private JavascriptScope lastScope;

    public JavaScriptXhrView(CpuView session, boolean restoreState) {
        super(session);
        initView(TopLevelViewType.JAVASCRIPT_XHR, restoreState);
    }

    @Override
    public String getHelpId() {
        return HELP_ID;
    }

    public CpuView getSession() {
        return (CpuView)super.getContainer();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        refreshNode(getResult());
        refreshTree();
    }

    @Override
    protected TreeModel createTreeModel() {
        // With no root or an empty root, the overlay shows the current scope's empty text and the
        // actions are disabled. The model still gets a placeholder DefaultMutableTreeNode, so the
        // tree never receives a null root.
        if (rootNode == null || rootNode.getChildCount() == 0) {
            noDataLabel.setText(scopePanel.getScope().getEmptyLabel());
            overlay.setOverlayVisible(true);
            updateActions(false);
        } else {
            overlay.setOverlayVisible(false);
            updateActions(true);
        }
        TreeNode root = rootNode != null? rootNode: new DefaultMutableTreeNode();
        return new DefaultTreeModel(root);
    }

    @Override
    public AggregationLevel getNameFormat() {
        return null;
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        return new JavascriptLegendRenderer();
    }

    @Override
    protected boolean shouldExpandRoot() {
        return false;
    }

    /**
     * The view supports only the "javaScript" key, and only while it is showing and JavaScript is
     * not disabled in the session config.
     */
    @Override
    public boolean supportsKey(String key) {
        return key.equals("javaScript")
            && isShowing()
            && !getMainFrame().getSessionConf().isJavaScriptDisabled();
    }

    @Override
    protected void createComponents() {
        // The overlay, label and scope panel are built before super.createComponents(), because
        // wrapTree and createTreeModel dereference them.
        overlay = new DefaultOverlayable();
        noDataLabel = new JLabel(NOTE_ICON);
        overlay.setOverlayVisible(false);
        scopePanel = new ScopePanel(this);
        super.createComponents();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The help card and the record notice card are added alongside the base cards; the scope
        // selector sits above the tree.
        addView(new JavascriptTrackingPanel(), HELP_KEY);
        addView(
            new CalculatePanel(
                this,
                getSession().getRecordingPanel(),
                FrontendMessages.getMessage("press.record.cpu.label", new Object[]{"*"})),
            RECORD_NOTICE_KEY);
        getContentPanel().add(scopePanel, BorderLayout.NORTH);
        applyBorder();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        HyperlinkSupport.install(getTree(), this);
        // The view listens to the recording panel so that propertyChange can leave the record
        // notice once recording starts.
        getSession().getRecordingPanel().addPropertyChangeListener(this);
        getMainFrame().getSessionController().addListener(this);
    }

    @Override
    protected JComponent wrapTree(JScrollPane scrollPane) {
        // The scroll pane becomes the overlay's main component, and the no-data label is placed on
        // it at index 0.
        overlay.setActualComponent(scrollPane);
        overlay.addOverlayComponent(noDataLabel, 0);
        return overlay;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Switches to the tree only when the record notice is showing and "record" turns true;
        // every other event is handled by the base class.
        if (
            getCurrentKey().equals(RECORD_NOTICE_KEY)
            && event.getPropertyName().equals("record")
            && (Boolean)event.getNewValue()
        ) {
            showCard("enabled");
        } else {
            super.propertyChange(event);
        }
    }

    /**
     * Sends the command with no argument. A failed response is ignored, which leaves the current
     * tree and card unchanged.
     */
    public void refreshTree() {
        getMainFrame().getRequestExecutor().execute(
            CommandType.GET_JAVA_SCRIPT_TREE,
            null,
            TopLevelViewType.JAVASCRIPT_XHR,
            JavaScriptTreeResponse.class,
            response -> {
                if (!response.isSuccessful()) {
                    return;
                }

                JavascriptScope scope = scopePanel.getScope();
                // Uses this view as the node factory. The second argument is true only for the ALL
                // scope, and the third is true when the scope differs from the previous build.
                JavascriptTreeNode rootNode = response.buildTree(
                    this,
                    scope == JavascriptScope.ALL,
                    scope != lastScope);
                // This is updated even when the new root is discarded below, so the next build
                // compares against this scope.
                lastScope = scope;

                boolean selectHelp = getCurrentKey().equals(HELP_KEY);
                // A null root is accepted only while the help card is showing, which clears the
                // tree. For example, a help-card refresh with no data stores null, and the overlay
                // then shows the empty label.
                if (rootNode != null || selectHelp) {
                    JavaScriptXhrView.this.rootNode = rootNode;
                    EdtRunner.invokeLater(() -> {
                        // Leaving the help card shows the tree during a recording or while a
                        // snapshot is opening, and the record notice otherwise.
                        if (selectHelp) {
                            if (
                                getSession().getRecordingPanel().isRecording()
                                || getSession().getMainFrame().getSessionController().isOpeningSnapshot()
                            ) {
                                showCard("enabled");
                            } else {
                                showCard(RECORD_NOTICE_KEY);
                            }
                        }
                        updateTreeView();
                    });
                }
            });
    }

    /**
     * Expanded paths are captured before the model is replaced and restored afterwards with the
     * default matcher, so a rebuild does not collapse what the user had opened.
     */
    private void updateTreeView() {
        JTree tree = getTree();
        List treePathStates = TreeUtil.getExpandedPaths(tree);
        tree.setModel(createTreeModel());
        TreeUtil.restoreExpandedPaths(tree, treePathStates, new TreeUtil.DefaultPathMatcher());
    }

    /**
     * Called back by buildTree for each node. The node is attached to its parent when one is given
     * and returned, so the builder can pass it back as the parent of its children.
     */
    @Override
    public Object createNode(
        Object parent,
        Object userObject,
        boolean leaf,
        MethodDescriptor2 methodInfo
    ) {
        JavascriptTreeNode node = buildNode(userObject, leaf, methodInfo);
        if (parent != null) {
            ((JavascriptTreeNode)parent).add(node);
        }
        return node;
    }

    private JavascriptTreeNode buildNode(
        Object userObject,
        boolean leaf,
        MethodDescriptor2 callInfo
    ) {
        // A HostManifest becomes an event node, any other non-null object becomes a stack frame
        // labelled by toString(), and null becomes the root.
        if (userObject instanceof HostManifest) {
            return new EventNode((HostManifest)userObject, callInfo, leaf, this);
        } else if (userObject != null) {
            return new StackFrameNode(userObject.toString(), callInfo, leaf, this);
        } else {
            return new RootNode(leaf, this);
        }
    }

    public void refreshNode(JavascriptTreeNode node) {
        // The cast holds because createTreeModel always returns a DefaultTreeModel.
        DefaultTreeModel model = (DefaultTreeModel)getTree().getModel();
        model.nodeChanged(node);
    }

    @Override
    public void hyperlinkInvoked(HyperlinkEvent event) {
        Object hyperlinkComponent = event.getComponent();
        // Only JumpToSiteLink components react. They ask the session to refresh its call tree at
        // the link's site.
        if (hyperlinkComponent instanceof JumpToSiteLink) {
            JumpToSiteLink executionSiteLink = (JumpToSiteLink)hyperlinkComponent;
            getSession().refreshCallTree(executionSiteLink.getSite());
        }
    }

    @Override
    public void attachListener() {
        super.attachListener();
        // The scope is reset without firing a refresh, and the current root is then re-wrapped in
        // a new model.
        scopePanel.resetScope();
        updateTreeView();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Each showing starts on the help card; a later refreshTree moves off it.
        showCard(HELP_KEY);
    }

    @Override
    protected void addParameters(List<ItemDescriptor> parameters) {
        super.addParameters(parameters);
        parameters.add(
            new ItemDescriptor(
                CpuMessages.getString("scope.parameter.label"),
                "scope",
                scopePanel.getScope().toString()));
    }

    @Override
    protected String getLegendTitle() {
        return CpuMessages.getString("scope.legend.label");
    }

    @Override
    public boolean accepts(CallTreeEvent.EventFilterItem item) {
        // Hidden event filter items are rejected.
        return !item.isHidden();
    }

    @Override
    protected boolean isUndockable() {
        // The view can be undocked only while the session is active.
        return getMainFrame().getSessionController().getSession().isActive();
    }

    @Override
    public ViewContext getContainer() {
        return getSession();
    }
}
