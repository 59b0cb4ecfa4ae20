/*
 * Shows the MBeans of a connected agent as a tree, with a detail panel for the selected MBean.
 * List requests rebuild the tree through PathTreeBuilder, which calls back into this view as
 * TreeNodeSupplier to make root, folder and object nodes. Data requests for the selected object
 * node fill the content panel. Agent responses arrive in callbacks and are passed to the Swing
 * thread with invokeLater before any component is touched. Polling calls advancePoll, which
 * alternates between list and data requests using pageSize and pageIndex, while needsReload and
 * currentResult decide whether a list response actually rebuilds the tree.
 */
package com.zendeno.frontend.views.mbean;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.mbean.comm.OperationRequest;
import com.zendeno.agent.mbean.comm.SetAttributeRequest;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.mbeandata.MBeanData;
import com.zendeno.core.base.mbeandata.MBeanDataRequest;
import com.zendeno.core.mbeandata.MBeanList;
import com.zendeno.core.base.mbeandata.MBeanListRequest;
import com.zendeno.core.mbeandata.MBeanOperationData;
import com.zendeno.core.mbeandata.MBeanSetAttributeData;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.treeview.DetailLifecycle;
import com.zendeno.frontend.treeview.TreePage;
import com.zendeno.frontend.mbean.view.ContentPanelBase;
import com.zendeno.frontend.operations.OperationResultDialog;
import com.zendeno.frontend.views.mbean.nodes.MBeanGroupNode;
import com.zendeno.frontend.views.mbean.nodes.MBeanNode;
import com.zendeno.frontend.views.mbean.nodes.MBeanObjectNode;
import com.zendeno.frontend.views.mbean.nodes.MBeanRootNode;
import com.zendeno.telemetry2.OperationUtils;
import com.zendeno.telemetry2.PathTreeBuilder;
import com.zendeno.telemetry2.TreeNode2;
import com.zendeno.telemetry2.TreeNodeSupplier;

import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Swing component for the MBeans view.
 */
public class MBeanView extends TreePage implements TreeNodeSupplier, FeatureKeys {

    public static final String title = FrontendMessages.getMessage("browser.view.title");

    /**
     * Poll period for list reloads when the list reports non-notifiable servers; otherwise
     * applyResult drops pageSize to 1.
     */
    private static final int defaultPageSize = 5;

    /**
     * Operation most recently passed to invokeOperation; the response callback reads this field
     * when it runs to find the return type.
     */
    private MBeanOperationInfo pendingOperation;
    private int pageSize = defaultPageSize;
    /**
     * Starts equal to pageSize so the first advancePoll call requests the MBean list at once.
     */
    private int pageIndex = pageSize;
    /**
     * Forces the next applied list to rebuild the tree even when it reports no change; cleared
     * once a rebuild happens.
     */
    private boolean needsReload;

    /**
     * Last list that rebuilt the tree, reapplied by reload.
     */
    private MBeanList currentResult;

    private static DetailColumn<FrontendContext> createAvailability() {
        ViewAvailability va = new ViewAvailability();
        // Clears the live-only restriction on the availability handed to the page.
        va.setLiveOnlyRestricted(false);
        return va;
    }

    public MBeanView(AbstractSection section) {
        super(section, createAvailability());

        // Subclasses overriding suspendSection to return false skip setting the view title.
        if (suspendSection()) {
            setViewTitle(title);
        }

        // Registers this view as a listener on the frontend context's event bus.
        getMBeanContext().addListener(this);
    }

    @Override
    protected void onSelected() {
        // Selecting the page fetches data for the selected MBean without the poll view type.
        loadData(false);
    }

    protected boolean suspendSection() {
        return true;
    }

    public String getSelectedObjectName() {
        MBeanObjectNode selection = getSelectedNode();
        if (selection != null) {
            return selection.getObjectName();
        } else {
            return null;
        }
    }

    @Override
    public int getContextIndex() {
        return ((FrontendContext) getContext()).getIndex();
    }

    protected ContentPanelBase createContentPanel() {
        return new ContentPanelBase(this);
    }

    protected ContentPanelBase getContentPanel() {
        return (ContentPanelBase) super.getDetail();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    protected void onActivated() {
        // Nothing is requested while the page is hidden.
        if (!isShowing()) {
            return;
        }

        ((FrontendContext) getContext()).getConnection().execute(CommandType.MBEAN_LIST, new MBeanListRequest(true),
                ViewType.MBEANS, MBeanList.class,
                list -> SwingLafUtils.invokeLater(() -> {
                    // The response arrives later, so visibility is checked again on the Swing
                    // thread before the list is applied.
                    if (isShowing()) {
                        applyResult(list);
                    }
                }));
    }

    private void loadData(boolean forPoll) {
        MBeanObjectNode selection = getSelectedNode();
        // Nothing is sent unless an MBean object node is selected; folders and the root yield null
        // from getSelectedNode.
        if (selection != null) {
            // Poll requests are tagged with the MBeans view type; requests from selection pass
            // null.
            ViewType type = forPoll ? ViewType.MBEANS : null;
            AgentConnection connection = getConnection();
            connection.execute(CommandType.MBEAN_DATA,
                    new MBeanDataRequest(selection.getObjectName(), true, true),
                    type, MBeanData.class,
                    data -> SwingLafUtils.invokeLater(() -> {
                        getContentPanel().setData(data);
                    }));
        }
    }

    private MBeanObjectNode getSelectedNode() {
        TreePath path = getJTree().getSelectionPath();
        if (path != null) {
            Object last = path.getLastPathComponent();
            // Folder and root nodes are not MBeanObjectNode instances, so selecting them counts as
            // no selection.
            if (last instanceof MBeanObjectNode) {
                return (MBeanObjectNode) last;
            }
        }

        return null;
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();

        EventBus context = getMBeanContext();
        // Only an active, unpaused bus triggers a reload; needsReload makes the returned list
        // rebuild the tree even if unchanged.
        if (context.isActive() &&
                !context.isPaused()) {
            needsReload = true;
            onActivated();
        }
    }

    @Override
    public boolean isFeatureEnabled(String featureKey) {
        // A null key throws NullPointerException; any key other than mbeanData returns false.
        return featureKey.equals("mbeanData") && isShowing();
    }

    private void showInvocationError(String message, final String stackTrace, String action) {
        // The result is compared with NO_OPTION, value 1, the index of the second button, the
        // stack trace action; choosing OK skips the ErrorDialog.
        if (DialogUtil.showOptionDialog(this, FrontendMessages.getMessage("mbean.invocation.error.alert"),
                action + " " + FrontendMessages.getMessage("returned.error.message.was") + "\n\n" + message,
                new String[]{Messages.getString("ok.action"), FrontendMessages.getMessage("show.stack.trace.action")},
                JOptionPane.YES_OPTION) == JOptionPane.NO_OPTION) {
            ErrorDialog errorDialog = new ErrorDialog(SwingUtilities.getWindowAncestor(this));
            errorDialog.setMessage(message);
            errorDialog.setNote(stackTrace);
            errorDialog.setVisible(true);
        }
    }

    @Override
    public String getRootLabel() {
        return "mbeanObjectNames";
    }

    /**
     * Creates the root node of the MBean tree.
     *
     * @return a node.
     */
    public MBeanRootNode createRootNode() {
        return new MBeanRootNode();
    }

    /**
     * Creates an object node for the MBean tree.
     *
     * @return a node.
     */
    public MBeanNode createObjectNode(String nodeLabel, String objectName) {
        return new MBeanObjectNode(nodeLabel, objectName);
    }

    public MBeanNode createFolderNode(String nodeLabel) {
        return new MBeanGroupNode(nodeLabel);
    }

    @Override
    public String keyFor(String packageName, String label) {
        // Builds a styled key, e.g. the escaped label "Memory", a space and "[java.lang]" in
        // default style; with a null package only the escaped label remains.
        StringBuilder key = new StringBuilder();
        StyledLabelUtil.appendEscaped(label, key);

        if (packageName != null) {
            key.append(' ');
            StyledLabelUtil.appendDefaultStyled("[" + packageName + "]", key);
        }

        return key.toString();
    }

    public void setAttribute(MBeanAttributeInfo attribute, Object value) {
        MBeanObjectNode selection = getSelectedNode();
        if (selection != null) {
            SetAttributeRequest request = new SetAttributeRequest(selection.getObjectName(),
                    attribute, value);
            AgentConnection connection = getConnection();
            connection.execute(CommandType.MBEAN_SET_ATTRIBUTE, request,
                    MBeanSetAttributeData.class,
                    data -> SwingLafUtils.invokeLater(() -> {
                        if (data.getErrorMessage() != null) {
                            showInvocationError(data.getErrorMessage(), data.getStackTrace(),
                                FrontendMessages.getMessage("error.occurred.for.mbean.setter.message"));
                        }
                    }));
            // Runs right after the request is sent, not after the response; a successful set shows
            // no message.
            reselect();
        }
    }

    public void invokeOperation(MBeanOperationInfo operation, List<Object> params) {
        // Stored before the selection check, so it changes even when no request is sent.
        pendingOperation = operation;
        MBeanObjectNode selection = getSelectedNode();
        if (selection != null) {
            OperationRequest request = new OperationRequest(selection.getObjectName(),
                    operation, params.toArray());
            AgentConnection connection = getConnection();
            connection.execute(CommandType.MBEAN_OPERATION, request,
                    MBeanOperationData.class,
                    data -> SwingLafUtils.invokeLater(() -> {
                        // An error message takes precedence; otherwise a void return shows a
                        // success note and any other type opens the result dialog with the
                        // returned value.
                        OpenType returnType = OperationUtils.getReturnType(pendingOperation);
                        if (data.getErrorMessage() != null) {
                            showInvocationError(data.getErrorMessage(), data.getStackTrace(),
                                FrontendMessages.getMessage("error.occurred.for.mbean.operation.message"));
                        } else if (returnType == SimpleType.VOID) {
                            DialogUtil.showMessage(this, FrontendMessages.getMessage(
                                    "mbean.operation.successful.alert"), null, JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            new OperationResultDialog(this, pendingOperation, data.getReturnValue()).showDialog(true);
                        }
                    }));
        }
    }

    private EventBus getMBeanContext() {
        return ((FrontendContext) getContext()).getEventBus();
    }

    private AgentConnection getConnection() {
        return getMBeanContext().getConnection();
    }

    @Override
    public void reload() {
        // With a null currentResult, applyResult only reselects and needsReload stays set for the
        // next list response.
        needsReload = true;
        applyResult(currentResult);
    }

    @Override
    protected boolean hasDetail() {
        return getSelectedNode() != null;
    }

    @Override
    protected String getTreeTitle() {
        return FrontendMessages.getMessage("choose.mbean.label");
    }

    private void applyResult(MBeanList result) {
        if (result != null) {
            // Rebuilds only if the agent flags a change or a reload was forced.
            boolean isChanged = result.isChanged() || needsReload;
            if (isChanged) {
                currentResult = result;

                needsReload = false;

                Set<String> set = result.getNames();
                assert set != null;
                // Non-notifiable servers restore the 5-poll period; otherwise every poll reloads
                // the list, because pageIndex, reset to 1, always reaches a pageSize of 1.
                if (result.isNonNotifiableServers()) {
                    pageSize = defaultPageSize;
                } else {
                    pageSize = 1;
                }
                // The builder filters the MBean names by the current filter text and search model
                // and asks this view for each node.
                rebuildTree(() -> PathTreeBuilder.buildFiltered(set, this,
                        getFilterText(), getSearchModel()));
            }
        }
        // Runs on every call, even with a null or unchanged result.
        reselect();
    }

    /**
     * Reloads the MBean list every {@code pageSize} polls, otherwise only the data of the selected MBean.
     */
    public void advancePoll() {
        // Trace with pageSize 5: poll 1 sees pageIndex 5, requests the list and resets to 1; polls
        // 2 to 5 load selected data and raise it to 5; poll 6 requests the list again.
        if (pageIndex >= pageSize) {
            onActivated();
            pageIndex = 1;
        } else {
            loadData(true);
            pageIndex++;
        }
    }

    @Override
    protected DetailLifecycle getDetail() {
        // getContentPanel calls super.getDetail, so this override does not recurse.
        return getContentPanel();
    }

    @Override
    public TreeNode createTreeRoot() {
        return createRootNode();
    }

    @Override
    protected DetailLifecycle createDetailHost() {
        return createContentPanel();
    }

    @Override
    public TreeNode2 createNode(String s) {
        // Path segments requested as plain nodes become MBeanGroupNode folders.
        return createFolderNode(s);
    }

    @Override
    public TreeNode2 createTypedNode(String label, String data) {
        // The data string becomes the node's object name, used for later MBean requests.
        return createObjectNode(label, data);
    }

    @Override
    public TreeNode2 createRoot() {
        // Same root type as createTreeRoot, a fresh MBeanRootNode on each call.
        return createRootNode();
    }
}
