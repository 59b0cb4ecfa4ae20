/*
 * Tree view of the JavaScript call stacks that issued XHR calls, built from call tree data
 * delivered on the frontend data bus. Showing the view requests a reload, and the data arrives in
 * profilingDataAvailable. CallTreeData.build then calls back into addNode to create event, stack
 * frame and root nodes. The resulting root replaces the tree model inside an invokeLater. The
 * scope selector chooses which calls are built. Cards switch among the help notice, a hint to
 * start recording and the "enabled" card, and an overlay label stands in when the tree has no
 * children.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.TreeStateUtil;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkInvocation;
import com.welneria.framework.gui.hyperlink.HyperlinkSupport;
import com.welneria.framework.gui.hyperlink.NodeHyperlinkListener;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.protocol.events.BrowserEvent;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.data.CallTreeData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.DataBus;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.shared.view.DataSource;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.shared.view.support.ToggleHint;
import com.zendeno.frontend.shared.view.tree.AbstractView;
import com.zendeno.frontend.views.HotSpotIgnoreAction;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.ViewType;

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

public class JavaScriptXhrView extends AbstractView<FrontendContext> implements NodeHyperlinkListener, CallTreeData.CallTreeListener<Object>, DataListener, ViewKeys {
    /**
     * Card holding JavaScriptXhrNotice; onSuspend returns to it, and updateFromData leaves it when
     * data arrives.
     */
    private static final String HELP_KEY = "help";

    /**
     * Card holding the hint to start recording; a "record" property turning true leaves it for the
     * "enabled" card.
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    private static final Icon NOTE_ICON = FrontendUtil.getIcon("note_16.png");
    private static final String XHR_SETTING_KEY = "zendeno.advancedCpu.javaScriptXhr";

    /**
     * Root from the last build that was applied; while null, createTreeModel falls back to an
     * empty node.
     */
    private XhrNode rootNode;
    private DefaultOverlayable overlay;
    private JLabel placeholderLabel;
    private ScopeSelector scopeSelector;
    /**
     * Scope of the previous build, compared in updateFromData to tell the builder whether the
     * scope changed; null before the first build.
     */
    private ScopeFilter lastScope;

    public JavaScriptXhrView(HotSpotIgnoreAction hotSpotIgnoreAction) {
        super(hotSpotIgnoreAction);
        setViewType(ViewType.JAVA_SCRIPT_XHR);
        // Subscribes to CallTreeData responses, which arrive in profilingDataAvailable, and
        // registers this view's keys with the bus.
        DataBus dataBus = ((FrontendContext) getFrontend()).getDataBus();
        dataBus.addListener(CallTreeData.class, this);
        dataBus.addViewKeys(this);
    }

    @Override
    public String getConfigKey() {
        return XHR_SETTING_KEY;
    }

    public HotSpotIgnoreAction getSourceProvider() {
        return (HotSpotIgnoreAction) super.getDataSource();
    }

    @Override
    public void onShow() {
        super.onShow();
        setViewType(getViewType());
        // Asks the bus for fresh data, so the tree is rebuilt for the currently selected scope
        // each time the view is shown.
        reloadData();
    }

    @Override
    protected TreeModel createTreeModel() {
        // an empty tree shows a placeholder message for the selected scope
        if (rootNode == null || rootNode.getChildCount() == 0) {
            placeholderLabel.setText(scopeSelector.getSelectedScope().getLabel());
            overlay.setOverlayVisible(true);
        } else {
            overlay.setOverlayVisible(false);
        }
        // Always a DefaultTreeModel, which the cast in refreshNode relies on.
        return new DefaultTreeModel(rootNode != null ? rootNode : new DefaultMutableTreeNode());
    }

    @Override
    public ProfileScope getProfilingState() {
        return null;
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        return new XhrTreeCellRenderer();
    }

    @Override
    protected boolean isRootVisible() {
        return false;
    }

    @Override
    public boolean accepts(String key) {
        // True only for the "javaScript" key, and only while the view is showing and the session
        // is not a live session.
        return key.equals("javaScript")
                && isShowing()
                && !((FrontendContext) getFrontend()).getSessionConf().isLiveSession();
    }

    @Override
    protected void initComponents() {
        // Created before super.initComponents(), because createTreeModel and wrapWithOverlay
        // dereference these fields.
        overlay = new DefaultOverlayable();
        placeholderLabel = new JLabel(NOTE_ICON);
        overlay.setOverlayVisible(false);
        // ScopeSelector's constructor selects RECORDED with reloads suppressed, so creating it
        // here triggers no reload.
        scopeSelector = new ScopeSelector(this);
        super.initComponents();
    }

    @Override
    protected void addComponents() {
        super.addComponents();

        addCard(new JavaScriptXhrNotice(), HELP_KEY);
        // The hint watches the recorder; changes of that same recorder's properties reach
        // propertyChange through installListeners.
        addCard(new ToggleHint(this, getSourceProvider().getRecorder(), "Press", "to record CPU data"), RECORD_NOTICE_KEY);
        getHeaderPanel().add(scopeSelector, BorderLayout.NORTH);
        refreshHeader();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        // Hyperlink clicks on tree nodes are routed to hyperlinkInvoked.
        HyperlinkSupport.install(getTree(), this);
        getSourceProvider().getRecorder().addPropertyChangeListener(this);
    }

    @Override
    protected JComponent wrapWithOverlay(JScrollPane scrollPane) {
        // The scroll pane stays the actual component and the placeholder label is layered over it;
        // createTreeModel toggles that layer's visibility.
        overlay.setActualComponent(scrollPane);
        overlay.addOverlayComponent(placeholderLabel, 0);
        return overlay;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Leaves the record hint only when recording turns on with a new value of true. Everything
        // else, including recording turning off or any change on another card, goes to the base
        // handler.
        if (getCurrentCard().equals(RECORD_NOTICE_KEY) && evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            showCard("enabled");
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        ProfilingData response = event.getResponse();
        // Any other ProfilingData response is ignored.
        if (response instanceof CallTreeData) {
            CallTreeData callTreeData = (CallTreeData) response;
            updateFromData(callTreeData);
        }
    }

    private void updateFromData(CallTreeData callTreeData) {
        // A response without data leaves the current tree and cards untouched.
        if (!callTreeData.hasData()) {
            return;
        }

        ScopeFilter selectedScope = scopeSelector.getSelectedScope();
        // the last argument tells whether the scope changed since the previous build
        XhrNode rootNode = (XhrNode) callTreeData.build(this, selectedScope == ScopeFilter.ALL, selectedScope != lastScope);
        lastScope = selectedScope;
        // Read before invokeLater, so the card decision uses the card that was showing when the
        // data arrived.
        boolean helpShown = getCurrentCard().equals(HELP_KEY);
        // A null root is still applied while the help card shows, so the view can leave that card.
        // Otherwise a null build keeps the previous tree.
        if (rootNode != null || helpShown) {
            this.rootNode = rootNode;
            EditorUiUtils.invokeLater(() -> {
                if (helpShown) {
                    // If the recorder is recording or the bus has recording enabled, the view
                    // moves to the "enabled" card; otherwise it moves to the record hint.
                    if (getSourceProvider().getRecorder().isRecording() || getSourceProvider().getFrontend().getDataBus().isRecordingEnabled()) {
                        showCard("enabled");
                    } else {
                        showCard(RECORD_NOTICE_KEY);
                    }
                }
                refreshTree();
            });
        }
    }

    private void refreshTree() {
        JTree tree = getTree();
        // Expanded nodes are saved by user object and matched again after the model swap, so the
        // rebuilt tree reopens the nodes that still match.
        List userObjects = TreeStateUtil.saveExpandedState(tree);
        tree.setModel(createTreeModel());
        TreeStateUtil.restoreExpandedState(tree, userObjects, new TreeStateUtil.DefaultMatcher());
    }

    @Override
    public Object addNode(Object parent, Object userObject, boolean recorded, MethodDescriptor2 request) {
        XhrNode newNode = createNode(userObject, recorded, request);
        // A null parent means the builder is creating the root, which is returned without being
        // attached.
        if (parent != null) {
            ((XhrNode) parent).add(newNode);
        }
        return newNode;
    }

    private XhrNode createNode(Object userObject, boolean recorded, MethodDescriptor2 request) {
        // A BrowserEvent becomes an event node, any other non-null object becomes a stack frame
        // labelled by its toString(), and null becomes the root.
        if (userObject instanceof BrowserEvent) {
            return new BrowserEventNode((BrowserEvent) userObject, request, recorded, this);
        }
        if (userObject != null) {
            return new StackFrameNode(userObject.toString(), request, recorded, this);
        }
        return new RootNode(recorded, this);
    }

    /**
     * Called from XhrNode.invalidate so that the model repaints just that node.
     */
    public void refreshNode(XhrNode node) {
        ((DefaultTreeModel) getTree().getModel()).nodeChanged(node);
    }

    @Override
    public void hyperlinkInvoked(HyperlinkInvocation event) {
        Hyperlink hyperlink = event.getHyperlink();
        // Only jump-to-site links are handled; any other hyperlink does nothing.
        if (hyperlink instanceof JumpToExecutionSiteLink) {
            JumpToExecutionSiteLink link = (JumpToExecutionSiteLink) hyperlink;
            getSourceProvider().jumpToSite(link.getExecutionSite());
        }
    }

    @Override
    public void onDataReset() {
        super.onDataReset();
        // The scope returns to RECORDED without triggering a reload, and the tree is rebuilt from
        // whatever rootNode currently holds.
        scopeSelector.resetScope();
        refreshTree();
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        // After suspension the help notice shows until the next data with content, which
        // updateFromData turns into the "enabled" card or the record hint.
        showCard(HELP_KEY);
    }

    public void reloadData() {
        ((FrontendContext) getFrontend()).getDataBus().requestReload();
    }

    @Override
    protected void addInfoItems(List<SelectableItem> infoItems) {
        super.addInfoItems(infoItems);
        // Adds the selected scope's toString() as a "Scope" info entry after the base items.
        infoItems.add(new SelectableItem("Scope", scopeSelector.getSelectedScope().toString()));
    }

    @Override
    protected String getSectionTitle() {
        return "Scope";
    }

    @Override
    public DataSource getDataSource() {
        return getSourceProvider();
    }
}
