/*
 * Shows MBeans as a tree on the left and the selected MBean's details on the right, driven by
 * asynchronous responses from the profiling session. The constructor registers the view for tree,
 * attribute, operation and setter responses. profilingDataAvailable moves each response to the UI
 * thread and dispatches it by type. updateTree rebuilds the tree model while keeping expansion and
 * selection, and the updating flag makes selection events from the rebuild send no requests.
 * cycleRefresh alternates full tree requests with requests for the selected MBean only, and the
 * view also serves as the node factory that the tree builder calls back into.
 */
package com.zendeno.frontend.views.mbeans;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EditableComboBox;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.SearchFields;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledScrollPane;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.UiConstants;
import com.install4j.runtime.util.CustomCardLayout;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;
import com.zendeno.agent.mbean.comm.InvokeOperationCommand;
import com.zendeno.agent.mbean.comm.SetAttributeCommand;
import com.zendeno.mbeanbrowser.MBeanNodeFactory;
import com.zendeno.mbeanbrowser.MBeanTreeBuilder;
import com.zendeno.mbeanbrowser.MBeanTreeEntry;
import com.zendeno.mbeanbrowser.OpenTypes;
import com.zendeno.core.config.responses.Response;
import com.zendeno.core.config.listeners.ContentElement;
import com.zendeno.core.config.listeners.ProfilingDataEvent;
import com.zendeno.core.config.mbean.MBeanAttributesRequest;
import com.zendeno.core.config.mbean.MBeanAttributesResponse;
import com.zendeno.core.config.mbean.MBeanOperationResponse;
import com.zendeno.core.config.mbean.MBeanSetterResponse;
import com.zendeno.core.config.mbean.MBeanTreeRequest;
import com.zendeno.core.config.mbean.MBeanTreeResponse;
import com.zendeno.frontend.display.base.AbstractDataView;
import com.zendeno.frontend.display.base.ViewOptions;
import com.zendeno.frontend.views.DefaultViewOptions;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.SessionView;
import com.zendeno.frontend.views.mbeans.details.MbeanPanel;
import com.zendeno.frontend.views.mbeans.details.dialogs.OperationResultDialog;
import com.zendeno.frontend.views.mbeans.tree.AbstractMbeanNode;
import com.zendeno.frontend.views.mbeans.tree.FolderNode;
import com.zendeno.frontend.views.mbeans.tree.MbeanNode;
import com.zendeno.frontend.views.mbeans.tree.MbeanTree;
import com.zendeno.frontend.views.mbeans.tree.MbeanTreeController;
import com.zendeno.frontend.views.mbeans.tree.RootNode;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class MBeanBrowserView
    extends AbstractDataView<MainWindow>
    implements MBeanNodeFactory, ContentElement, SessionView
{
    public static final String TITLE = FrontendMessages.getMessage("browser.view.title");

    /**
     * The only proportion of a two-pane split: the tree pane gets 30% of the width and the details
     * cards get the rest.
     */
    private static final double[] SPLIT_PROPORTIONS = {0.3};

    private static final String NO_SELECTION_CARD = "noSelection";
    private static final String MBEAN_CARD = "mbean";

    private static final int TREE_GAP = 5;

    private StyledScrollPane treeScroll;
    private MbeanTree tree;
    private MbeanTreeController treeController;

    private EditableComboBox searchBar;

    private JPanel cards;
    private CustomCardLayout cardLayout;

    private MbeanPanel mbeanPanel;

    /**
     * True while updateTree replaces the tree model, so onTreeSelectionChanged ignores the
     * selection events that restoring the selection fires.
     */
    private boolean updating;
    /**
     * Set by invokeOperation so that a later operation response can use its return type to choose
     * between a success message and a result dialog; only the latest operation is kept.
     */
    private MBeanOperationInfo lastOperation;

    /**
     * Number of cycleRefresh calls per cycle; updateTree sets it to 5 after an incremental tree
     * response and to 1 otherwise.
     */
    private int refreshLimit = 5;
    /**
     * Starts equal to the limit, so the first cycleRefresh call requests the whole tree.
     */
    private int refreshCount = refreshLimit;

    /**
     * Makes the next tree response apply even when it reports no change; set by refresh and
     * reloadTree and cleared once a tree is applied.
     */
    private boolean pendingRefresh;
    /**
     * Last tree response that was applied, kept so reloadTree can rebuild the tree without a new
     * request.
     */
    private MBeanTreeResponse pendingData;

    private static ViewOptions<MainWindow> createBrowserModel() {
        DefaultViewOptions browserModel = new DefaultViewOptions();
        browserModel.setToolbarVisible(false);
        return browserModel;
    }

    public MBeanBrowserView(ViewContext context) {
        super(context, createBrowserModel());

        if (hasTitle())
            setViewTitle(TITLE);
        
        // The four listeners match the four response types that profilingDataAvailable handles;
        // any other response is ignored there.
        ProfilingSession commandSender = getCommandSender();
        commandSender.registerView((SessionView)this);
        commandSender.addDataListener(MBeanTreeResponse.class, this);
        commandSender.addDataListener(MBeanAttributesResponse.class, this);
        commandSender.addDataListener(MBeanOperationResponse.class, this);
        commandSender.addDataListener(MBeanSetterResponse.class, this);
    }

    protected boolean hasTitle() {
        return true;
    }

    public MbeanTree getTree() {
        return tree;
    }

    public boolean isFloatable() {
        return true;
    }

    public String getSelectedName() {
        MbeanNode selectedNode = getSelectedNode();

        if (selectedNode != null)
            return selectedNode.getObjectName();

        return null;
    }

    @Override
    public int getRefreshLimit() {
        // Taken from the main window, not from the refreshLimit field that cycleRefresh uses.
        return ((MainWindow)getMainWindow()).getMbeanRefreshLimit();
    }

    @Override protected void buildUi() {
        super.buildUi();

        cardLayout = new CustomCardLayout();
        cards = new JPanel(cardLayout);
        configurePanel(cards);

        MessagePanel noSelection = createNoSelectionPanel();
        cards.add(NO_SELECTION_CARD,noSelection);

        mbeanPanel = createMbeanPanel();
        cards.add(MBEAN_CARD,mbeanPanel);

        treeController = new MbeanTreeController(this);

        // The controller supplies the search model for the combo box, and whenever the box fires
        // an action it applies the box text as a tree filter.
        searchBar = new EditableComboBox(treeController, treeController.getSearchModel());

        SearchFields.install(searchBar, null);

        searchBar.addActionListener(e -> {
            treeController.applyFilter(false);
        });

        tree = new MbeanTree();
        treeScroll = new StyledScrollPane(tree);

        configureScrollPane(treeScroll);
    }

    protected MbeanPanel getMbeanPanel() {
        return mbeanPanel;
    }

    protected MessagePanel createNoSelectionPanel() {
        MessagePanel noSelection = new MessagePanel(FrontendMessages.getMessage("choose.mbean.label"));
        return noSelection;
    }

    protected void configureScrollPane(JScrollPane scrollPane) {
        scrollPane.setBorder(null);

        GuiUtils.styleScrollViewport(treeScroll);
    }

    protected void configurePanel(JPanel panel) {
        panel.setBorder(GuiUtils.emptyBorder());
    }

    protected MbeanPanel createMbeanPanel() {
        return new MbeanPanel(this);
    }

    @Override protected void layoutContent() {
        super.layoutContent();

        JPanel panel = getContentPanel();

        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);

        splitPane.addPane(createTreePanel());
        splitPane.addPane(cards);

        // Divider 0 is the only divider, between the tree pane and the cards; its contents are
        // replaced with a vertical separator.
        JideSplitPaneDivider divider = splitPane.getDividerAt(0);
        configureDivider(divider);

        splitPane.setOpaque(true);
        splitPane.setBackground(SwingLafUtils.getPanelBackground());
        // Proportional layout keeps the 30/70 split when the view is resized.
        splitPane.setProportionalLayout(true);
        splitPane.setProportions(SPLIT_PROPORTIONS);

        panel.add(splitPane,BorderLayout.CENTER);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Hiding resets the tree, and showing requests fresh tree data, so the tree is rebuilt
        // each time the view appears.
        tree.reset();
        mbeanPanel.viewHidden();
    }

    @Override
    public void onShow() {
        super.onShow();

        mbeanPanel.viewShown();

        // Requests data only while the view is on screen, because profilingDataAvailable drops
        // responses while the view is not showing.
        if (isShowing())
            requestMbeanData();
    }

    @Override
    public void onClose() {
        super.onClose();
        mbeanPanel.viewClosed();
    }

    private JPanel createTreePanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[grow]"));

        panel.add(searchBar, "growx, gap " + getTreeInsets());
        panel.add(treeScroll, "grow, gap " + getTreeGapConstraint());

        return panel;
    }

    protected String getTreeInsets() {
        // With TREE_GAP at 5 this gives "5 5 8 5", the search bar's gap constraint, where only the
        // third value is three pixels larger.
        return TREE_GAP + " " + TREE_GAP + " " + (TREE_GAP + 3) + " " + TREE_GAP;
    }

    protected String getTreeGapConstraint() {
        return "0";
    }

    @Override protected void setupListeners() {
        super.setupListeners();

        tree.addTreeSelectionListener(event -> onTreeSelectionChanged());
    }

    /**
     * A selected MBean node shows the details card, clears old values and requests fresh
     * attributes; a folder, the root or an empty selection shows the placeholder card.
     */
    private void onTreeSelectionChanged() {
        if (updating)
            return;

        if (getSelectedNode() != null) {
            showCard(MBEAN_CARD);
            mbeanPanel.clear();
            requestSelectedData();
        }
        else
            showNoSelection();
    }

    /**
     * The reply arrives later through profilingDataAvailable and goes to updateTree.
     */
    private void requestMbeanData() {
        ((MainWindow)getMainWindow()).getProfilingSession().sendCommand(new MBeanTreeRequest(true));
    }

    private void requestSelectedData() {
        MbeanNode node = getSelectedNode();

        if (node != null) {
            ProfilingSession commandSender = getCommandSender();
            // The reply fills mbeanPanel through profilingDataAvailable.
            commandSender.sendCommand(new MBeanAttributesRequest(node.getObjectName(), true, true));
        }
    }

    /**
     * Null when nothing is selected or when the selected node is not an MbeanNode, for example a
     * folder.
     */
    private MbeanNode getSelectedNode() {
        TreePath treePath = tree.getSelectionPath();

        if (treePath != null) {
            Object node = treePath.getLastPathComponent();
            if (node instanceof MbeanNode)
                return (MbeanNode)node;
        }

        return null;
    }

    @Override public void refresh() {
        if (isRefreshable())
            super.refresh();
        
        if (getSelectedNode() != null)
            mbeanPanel.clear();

        ProfilingSession m = getCommandSender();
        // A new tree is requested only while connected and not suspended; pendingRefresh makes
        // sure that reply is applied even if it reports no change.
        if (m.isConnected() && !m.isSuspended()) {
            pendingRefresh = true;
            requestMbeanData();
        }
    }

    public boolean isRefreshable() {
        return true;
    }

    private void configureDivider(JideSplitPaneDivider divider) {
        divider.setLayout(new BorderLayout());
        divider.add(GuiUtils.createVerticalSeparator(),BorderLayout.CENTER);
    }

    @Override public boolean isInterestedIn(String eventName) {
        return eventName.equals("mbeanData") && isShowing();
    }

    /**
     * isShowing is checked twice: on the delivering thread to avoid queuing work, and again on the
     * UI thread because the view may be hidden in between.
     */
    @Override public void profilingDataAvailable(ProfilingDataEvent response) {
        if (!isShowing())
            return;

        Response r = response.getResponse();

        SwingUtils.runLater(() -> {
            if (!isShowing())
                return;

            if (r instanceof MBeanTreeResponse)
                updateTree((MBeanTreeResponse)r);
            else if (r instanceof MBeanAttributesResponse)
                mbeanPanel.update((MBeanAttributesResponse)r);
            else if (r instanceof MBeanOperationResponse)
                handleOperationResult((MBeanOperationResponse)r);
            else if (r instanceof MBeanSetterResponse)
                handleAttributeResult((MBeanSetterResponse)r);
        });
    }

    private void handleOperationResult(MBeanOperationResponse result) {
        // The response is read against the most recent invocation; a void return type gives only a
        // success message.
        OpenType attributeType = OpenTypes.getReturnType(lastOperation);

        if (result.getErrorMessage() != null)
            showErrorDialog(result.getErrorMessage(), result.getStackTrace(), FrontendMessages.getMessage("error.occurred.for.mbean.operation.message"));
        else {
            if (attributeType == SimpleType.VOID)
                DialogUtil.showMessage(this, FrontendMessages.getMessage("mbean.operation.successful.alert"), null, JOptionPane.INFORMATION_MESSAGE);
            else
                new OperationResultDialog(this, lastOperation, result.getReturnValue()).showDialog(true);
        }
    }

    private void handleAttributeResult(MBeanSetterResponse result) {
        if (result.getErrorMessage() != null)
            showErrorDialog(result.getErrorMessage(), result.getStackTrace(), FrontendMessages.getMessage("error.occurred.for.mbean.setter.message"));
    }

    private void showErrorDialog(String error, String stackTrace, String message) {
        String[] dialogOptions = { Messages.getString("ok.action"), FrontendMessages.getMessage("show.stack.trace.action") };

        int selection = DialogUtil.showOptionDialog(this, FrontendMessages.getMessage("mbean.invocation.error.alert"),
                                                    message + " " + FrontendMessages.getMessage("returned.error.message.was") + "\n\n" + error,
                                                    dialogOptions, JOptionPane.OK_OPTION);

        // Index 1 is the stack-trace option in dialogOptions; choosing OK or closing the dialog
        // shows nothing more.
        if (selection == 1) {
            ErrorDialog dialog = new ErrorDialog(SwingUtilities.getWindowAncestor(this));

            dialog.setMessage(error);
            dialog.setDetails(stackTrace);
            dialog.setVisible(true);
        }
    }

    public RootNode createNodeModel() {
        return new RootNode();
    }

    public AbstractMbeanNode createMbeanNode(String domain, String description) {
        return new MbeanNode(domain, description);
    }

    public AbstractMbeanNode createFolderNode(String name) {
        return new FolderNode(name);
    }

    /**
     * Escapes the label and then appends the description in gray brackets; label "Memory" with
     * description "x" gives Memory followed by a gray "[x]".
     */
    @Override
    public String formatLabel(String description, String label) {
        StringBuilder sb = new StringBuilder();

        StyledLabelUtil.appendEscaped(label, sb);
        if (description != null) {
            sb.append(' ');
            StyledLabelUtil.appendColored("[" + description + ']', UiConstants.grayColor, sb);
        }

        return sb.toString();
    }

    public void setAttribute(MBeanAttributeInfo attribute, Object value) {
        MbeanNode node = getSelectedNode();
        if (node != null) {
            ProfilingSession commandSender = getCommandSender();
            commandSender.sendCommand(new SetAttributeCommand(node.getObjectName(), attribute, value));
            // Running the selection handling again clears the panel and requests the attributes
            // once more, so the displayed values are reloaded.
            onTreeSelectionChanged();
        }
    }

    public void invokeOperation(MBeanOperationInfo operation, List<Object> arguments) {
        lastOperation = operation;

        MbeanNode node = getSelectedNode();
        if (node != null) {
            ProfilingSession commandSender = getCommandSender();
            commandSender.sendCommand(new InvokeOperationCommand(node.getObjectName(), operation, arguments.toArray()));
        }
    }

    private ProfilingSession getCommandSender() {
        return ((MainWindow)getMainWindow()).getProfilingSession();
    }

    /**
     * Applies the stored response again even if it is unchanged; before any response has arrived,
     * pendingData is null, only the selection handling runs, and pendingRefresh stays set.
     */
    public void reloadTree() {
        pendingRefresh = true;
        updateTree(pendingData);
    }

    private void updateTree(MBeanTreeResponse nodes) {
        // A null response is skipped, and an unchanged one is skipped unless a refresh was
        // requested; the selection handling at the end runs in every case.
        if (nodes != null && (nodes.isChanged() || pendingRefresh)) {
            pendingData = nodes;
            pendingRefresh = false;

            Set contents = nodes.getEntries();
            assert(contents != null);

            // After an incremental response, cycleRefresh requests the whole tree on every fifth
            // call; otherwise it requests it on every call.
            if (nodes.isIncremental())
                refreshLimit = 5;
            else
                refreshLimit = 1;

            // Expanded paths and the selection are saved before the model is replaced, because a
            // new model does not keep them.
            List expandedPaths = TreeUtils.getExpandedPaths(tree);

            TreePath selectedPath = tree.getSelectionPath();
            updating = true;
            try {
                String filterText = treeController.getFilterText();
                RootNode model = MBeanTreeBuilder.buildTree(contents, this, filterText, treeController.getFilterMode());

                tree.setModel(new DefaultTreeModel(model));

                TreeUtils.RestoreOptions options = new TreeUtils.RestoreOptions();

                // A non-empty filter expands every node so all matches are visible; without a
                // filter the saved expansion is restored.
                if (!filterText.isEmpty())
                    TreeUtils.expandAll(tree);
                else
                    TreeUtils.restoreExpandedPaths(tree, expandedPaths, options);

                TreeUtils.restoreSelectionPath(tree, selectedPath, options);
            }
            finally {
                // Reset in finally so that an exception from the builder cannot leave updating
                // true and block all later selection handling.
                updating = false;
            }
        }

        // Runs after the flag is cleared, so attributes are requested once for the final selection
        // rather than for each event during the rebuild.
        onTreeSelectionChanged();
    }

    protected void showNoSelection() {
        showCard(NO_SELECTION_CARD);
        
        if (isRefreshable())
            super.refresh();
    }

    private void showCard(String name) {
        cardLayout.show(cards, name);
    }

    // Requests the whole MBean tree once every refreshLimit calls, otherwise only the selected MBean.
    public void cycleRefresh() {
        // With refreshLimit 5, call 1 requests the tree and sets the count to 1, calls 2 to 5
        // request the selection and raise the count to 5, and call 6 requests the tree again; with
        // limit 1, every call requests the tree.
        if (refreshCount >= refreshLimit) {
            requestMbeanData();
            refreshCount = 1;
        }
        else {
            requestSelectedData();
            refreshCount++;
        }
    }

    @Override
    public JComponent getComponent() {
        return tree;
    }

    /**
     * The factory methods forward to the protected create methods, so a subclass can supply other
     * node types by overriding those.
     */
    @Override
    public MBeanTreeEntry createFolderNodeFor(String name) {
        return createFolderNode(name);
    }

    @Override
    public MBeanTreeEntry createMbeanNodeFor(String description, String objectName) {
        return createMbeanNode(description, objectName);
    }

    @Override
    public MBeanTreeEntry createRootNode() {
        return createNodeModel();
    }
}
