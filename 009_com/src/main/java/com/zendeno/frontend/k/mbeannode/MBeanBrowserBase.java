/*
 * Shows the MBeans reported by the profiled session as a tree and lets the user set attributes on
 * the selected MBean and invoke its operations. It also serves as the node factory for
 * PathTreeBuilder, which turns the object names of a list result into root, group and object
 * nodes. activate calls onActivated, which the subclasses override to obtain a list result and
 * pass it to loadNodes; loadNodes keeps that result for refresh. Attribute and operation requests
 * go through the session's profile source, and their replies are handled on the event dispatch
 * thread.
 */
package com.zendeno.frontend.k.mbeannode;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.mbean.comm.InvokeOperationRequest;
import com.zendeno.agent.mbean.comm.AttributeRequest;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.mbean.MBeanListResult;
import com.zendeno.core.source.mbean.MBeanOperationResult;
import com.zendeno.core.source.mbean.MBeanSetResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.sections.common.objecttree.TreeDataStore;
import com.zendeno.frontend.objecttree.TreeViewDelegate;
import com.zendeno.frontend.k.e.editactions.TakeMBeanSnapshotAction;
import com.zendeno.frontend.k.e.mbeanview.MBeanCardPanel;
import com.zendeno.frontend.sections.mbeannode.mbeanview.result.OperationResultPanel;
import com.zendeno.frontend.views.mbean.nodes.MBeanObjectNode;
import com.zendeno.frontend.views.mbean.nodes.MBeanGroupNode;
import com.zendeno.frontend.views.mbean.nodes.MBeanNode;
import com.zendeno.frontend.views.mbean.nodes.MBeanRootNode;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.mbean.model.NodeFactory;
import com.zendeno.mbean.model.OperationDescriber;
import com.zendeno.mbeantree.PathNode;
import com.zendeno.mbean.model.PathTreeBuilder;

import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class MBeanBrowserBase extends TreeViewDelegate implements NodeFactory
{
    public static final String TITLE = FrontendMessages.getMessage("browser.view.title");

    private TakeMBeanSnapshotAction action;

    /**
     * The last list result that loadNodes accepted; refresh rebuilds the tree from it.
     */
    private MBeanListResult listResult;
    /**
     * Set by activate and refresh so that the next loadNodes call rebuilds even when the result
     * reports no update; loadNodes clears it after one rebuild.
     */
    private boolean forceLoad;
    /**
     * The operation awaiting its reply; the reply callback reads this field to get the return type
     * and to build the result panel.
     */
    private MBeanOperationInfo operationInfo;

    public MBeanBrowserBase(BaseView baseView, TakeMBeanSnapshotAction action, ViewAvailability options,
            boolean fromSamplers)
    {
        super(baseView, options);
        this.action = action;

        if (shouldShowTitle()) {
            setTitle(TITLE, fromSamplers);
        }
    }

    public BaseView getOwnerFrame()
    {
        return (BaseView) super.getMainFrame();
    }

    protected boolean shouldShowTitle()
    {
        return true;
    }

    public String getSelectedObjectName()
    {
        MBeanObjectNode node = getSelectedNode();
        if (node != null) {
            return node.getObjectName();
        }
        return null;
    }

    protected MBeanCardPanel createDataStore()
    {
        return new MBeanCardPanel(this);
    }

    protected MBeanCardPanel getDataStore()
    {
        return (MBeanCardPanel) super.getSelectionPanel();
    }

    /**
     * Returns the selected node only when it is an MBean object node. A group, the root or an
     * empty selection gives null, which turns set and invoke into no-ops and reports no selection
     * view.
     */
    protected MBeanObjectNode getSelectedNode()
    {
        TreePath path = getJTree().getSelectionPath();
        if (path != null) {
            Object node = path.getLastPathComponent();
            if (node instanceof MBeanObjectNode) {
                return (MBeanObjectNode) node;
            }
        }
        return null;
    }

    @Override
    public void activate()
    {
        super.activate();

        SessionController dataSession = getDataSession();
        // Nothing is loaded while disconnected or while a snapshot is being opened; otherwise
        // forcing the load makes the tree rebuild even from an unchanged list.
        if (dataSession.isConnected() && !dataSession.isOpeningSnapshot()) {
            forceLoad = true;
            onActivated();
        }
    }

    private void showError(String errorMessage, String stackTrace, String infoMessage)
    {
        // Option index 1 is the stack trace button, so choice 1 opens an error reporter with the
        // message and the trace; any other choice just closes the dialog.
        String[] options = { ActionLabels.getLabel("ok.action"), FrontendMessages.getMessage("show.stack.trace.action") };
        String message = FrontendMessages.getMessage("mbean.invocation.error.alert");
        // The info message says whether a setter or an operation failed, and the returned error
        // text follows after a blank line.
        String fullMessage = infoMessage + " " + FrontendMessages.getMessage("returned.error.message.was") +
            "\n\n" + errorMessage;
        int choice = Resources.showOptionDialog(this, message, fullMessage, options, 0);
        if (choice == 1) {
            ErrorReporter dlg = new ErrorReporter(SwingUtilities.getWindowAncestor(this));
            dlg.setMessage(errorMessage);
            dlg.setStackTrace(stackTrace);
            dlg.setVisible(true);
        }
    }

    @Override
    public String getTitle()
    {
        return "mbeanObjectNames";
    }

    public MBeanRootNode createRootNode()
    {
        return new MBeanRootNode();
    }

    public MBeanNode createObjectNode(String objectName, String nodeName)
    {
        return new MBeanObjectNode(objectName, nodeName);
    }

    public MBeanNode createGroupNode(String nodeName)
    {
        return new MBeanGroupNode(nodeName);
    }

    @Override
    public String labelFor(String objectName, String nodeName)
    {
        // Example: node "Memory" with object name "java.lang:type=Memory" gives the escaped name,
        // a space and the gray text "[java.lang:type=Memory]"; a null object name gives just the
        // name.
        StringBuilder sb = new StringBuilder();
        StyledLabelUtil.appendEscaped(nodeName, sb);
        if (objectName != null) {
            sb.append(' ');
            StyledLabelUtil.appendGray("[" + objectName + "]", sb);
        }
        return sb.toString();
    }

    public void setAttribute(MBeanAttributeInfo attributeInfo, Object value)
    {
        // Without a selected object node the call does nothing.
        MBeanObjectNode mbeanNode = getSelectedNode();
        if (mbeanNode != null) {
            AttributeRequest payload = new AttributeRequest(mbeanNode.getObjectName(),
                attributeInfo, value);
            getInvoker().execute(CommandType.MBEAN_SET_ATTRIBUTE, payload, MBeanSetResult.class,
                setResult -> EdtRunner.invokeLater(() -> {
                    if (setResult.getErrorMessage() != null) {
                        String message = FrontendMessages.getMessage("error.occurred.for.mbean.setter.message");
                        showError(setResult.getErrorMessage(), setResult.getStackTrace(), message);
                    }
            }));
            // The selection view is refreshed right after the request is sent, without waiting for
            // the reply.
            onTreeSelectionChanged();
        }
    }

    public void invokeOperation(MBeanOperationInfo operationInfo, List<Object> parameters)
    {
        // Stored for the reply callback, which reads the field rather than the parameter.
        this.operationInfo = operationInfo;

        MBeanObjectNode mbeanNode = getSelectedNode();
        if (mbeanNode != null) {
            InvokeOperationRequest payload = new InvokeOperationRequest(mbeanNode.getObjectName(),
                operationInfo, parameters.toArray());
            getInvoker().execute(CommandType.MBEAN_OPERATION, payload, MBeanOperationResult.class,
                operationResult -> EdtRunner.invokeLater(() -> {
                    // There are three outcomes: a returned error opens the error dialog, a VOID
                    // return type only confirms success, and any other type shows the return value
                    // in a result panel.
                    OpenType returnType = OperationDescriber.returnOpenType(this.operationInfo);
                    if (operationResult.getErrorMessage() != null) {
                        String message = FrontendMessages.getMessage("error.occurred.for.mbean.operation.message");
                        showError(operationResult.getErrorMessage(), operationResult.getStackTrace(), message);
                    } else if (returnType == SimpleType.VOID) {
                        Resources.showMessage(this, FrontendMessages.getMessage("mbean.operation.successful.alert"),
                            null, 1);
                    } else {
                        OperationResultPanel resultPanel = new OperationResultPanel(this, this.operationInfo,
                            operationResult.getReturnValue());
                        resultPanel.showResult(true);
                    }
            }));
        }
    }

    protected SessionController getDataSession()
    {
        // The container must be a FrontendFrame; the cast fails otherwise.
        return ((FrontendFrame) getContainer()).getSessionController();
    }

    protected ProfileSource getInvoker()
    {
        // Commands go to the session's current profile source, which is looked up again on each
        // call.
        return getDataSession().getSession();
    }

    @Override
    public void refresh()
    {
        // Re-applies the cached list result with forceLoad, so the tree is rebuilt with the
        // current filter text and options. Before any list has arrived, only the selection view is
        // refreshed.
        forceLoad = true;
        loadNodes(listResult);
    }

    @Override
    protected boolean hasSelectionView()
    {
        return getSelectedNode() != null;
    }

    @Override
    protected String getCardTitle()
    {
        return FrontendMessages.getMessage("choose.mbean.label");
    }

    protected void loadNodes(MBeanListResult listResult)
    {
        // Rebuilds only for a non-null result that is either updated or forced. For example, an
        // unchanged result from a periodic poll keeps the current tree and only refreshes the
        // selection view.
        if (listResult != null && (listResult.isUpdated() || forceLoad)) {
            this.listResult = listResult;
            forceLoad = false;
            Set set = listResult.getObjectNames();
            assert set != null;

            // Runs before the rebuild, so subclasses see every accepted result.
            onNodeLoaded(listResult);

            // The supplier builds a filtered tree from the object names, with this view creating
            // each node.
            rebuildTree(() ->
                PathTreeBuilder.buildTreeFiltered(set, this, getFilterText(), getFilterOptions()));
        }
        // Runs even when nothing was rebuilt, so the selection view keeps up with the current
        // selection.
        onTreeSelectionChanged();
    }

    protected void onNodeLoaded(MBeanListResult listResult)
    {
    }

    @Override
    public void configureDisplay(MenuBuilder builder)
    {
        super.configureDisplay(builder);

        // The snapshot action is optional; without one, the menu and the toolbar get no snapshot
        // entry and no separator.
        if (action != null) {
            builder.addItem(action, MenuBuilder.BASE_ORDER);
            builder.setOrder(MenuBuilder.BASE_ORDER + 10);
        }
    }

    @Override
    public void configureLayout(ToolBarBuilder builder)
    {
        super.configureLayout(builder);

        if (action != null) {
            builder.addAction(action, ToolBarBuilder.DEFAULT_POSITION);
            builder.addSeparator(ToolBarBuilder.END_POSITION);
        }
    }

    protected TakeMBeanSnapshotAction getAction()
    {
        return action;
    }

    @Override
    protected TreeDataStore getSelectionPanel()
    {
        return getDataStore();
    }

    @Override
    public TreeNode getRoot()
    {
        // Each call returns a new root node, not the root of the tree already shown.
        return createRootNode();
    }

    @Override
    protected TreeDataStore findRootView()
    {
        return createDataStore();
    }

    @Override
    public ViewContext getMainFrame()
    {
        return getOwnerFrame();
    }

    @Override
    public PathNode createLeaf(String text)
    {
        // Nodes the builder creates from text alone become group nodes, while nodes that carry an
        // object name become selectable object nodes.
        return createGroupNode(text);
    }

    @Override
    public PathNode createNode(String objectName, String shortName)
    {
        return createObjectNode(objectName, shortName);
    }

    @Override
    public PathNode createRoot()
    {
        return createRootNode();
    }
}
