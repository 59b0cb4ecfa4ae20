/*
 * Tree chooser for Kubernetes containers. Namespace entries become top-level nodes with a single
 * placeholder child, and their containers are fetched in a SwingWorker the first time such a node
 * is expanded. Other entries are placed as pod nodes under a path built from their namespace and
 * name. A header shows the current kubectl options: a link opens an edit dialog, after which the
 * options are saved or cleared according to the remember box and the tree is reloaded through the
 * ContainerLister behind a wait dialog. getQuery combines the current options with two system
 * properties read on each call.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.HyperLink;
import com.welneria.framework.gui.FormHelper;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TextInputDialog;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.RootNode;
import com.welneria.framework.gui.tree2.TreeChooser;
import com.welneria.framework.gui.tree2.TreeNodeBase;
import com.welneria.framework.gui.tree2.ValueNode;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.attach.containers.ContainerSwitcherPanel;
import com.zendeno.backend.MessageBundle;
import com.zendeno.config.ConfigManager;

import java.io.IOException;
import java.awt.Window;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class KubernetesNamespacePanel extends TreeChooser<KubernetesContainer> implements ContainerSource {
    public static final String CHANGE_BUTTON_NAME = "changeOptionsButton";

    /**
     * Holds the constructor's namespace argument, and it is used only as the root name.
     */
    private String options;
    private ContainerLister lister;

    private HyperLink optionsLink;
    private JCheckBox rememberCheckBox;

    /**
     * The kubectl options in effect; loaded from global settings in initComponents and replaced by
     * the dialog. isBlank is called on it, so it must not be null.
     */
    private String currentOptions;

    public KubernetesNamespacePanel(String namespace, Window ownerWindow, ContainerLister lister) {
        super(ownerWindow);

        this.options = namespace;
        this.lister = lister;

        // The fields are assigned before initialize2, so overridden hooks such as getRootName
        // already see them when it runs.
        initialize2();
    }

    @Override
    protected String getRootName() {
        return options;
    }

    @Override
    protected String getNodeKind() {
        return "container";
    }

    @Override
    protected NodeRenderer createRenderer() {
        return new NodeCellRenderer();
    }

    @Override
    protected PathTreeModel createModel() {
        return new NamespaceTreeModel();
    }

    @Override
    public boolean isNodeSelectable(DefaultMutableTreeNode node) {
        return false;
    }

    @Override
    protected boolean hasFilter() {
        return false;
    }

    @Override
    protected String getHeaderText() {
        return "";
    }

    /**
     * Replaces the whole tree content: the model clears the root, adds the entries without
     * animation and reloads once.
     */
    @Override
    public void setContainers(List<ContainerEntry> containers) {
        ((NamespaceTreeModel)getModel()).setContainers(containers);
    }

    @Override
    public ContainerEntry getSelected() {
        return getSelectedValue();
    }

    @Override
    public ContainerConnection.TargetSpec getQuery() {
        // Both system properties are read on every call, defaulting to all namespaces true and
        // namespace empty; for example, -Dzendeno.kubernetesAllNamespaces=false and
        // -Dzendeno.kubernetesNamespace=dev give a spec with the current options, false and dev.
        return new ContainerConnection.TargetSpec(currentOptions,
                Boolean.parseBoolean(System.getProperty("zendeno.kubernetesAllNamespaces", "true")),
                System.getProperty("zendeno.kubernetesNamespace", ""));
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    protected boolean hasDetailPane() {
        return false;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // The link's action opens the options dialog; it is created before updateOptionsLabel,
        // which writes into it.
        optionsLink = HyperLink.create(null, FrontendMessages.getMessage("change.link.label"), CHANGE_BUTTON_NAME, e -> showOptionsDialog());
        // initialized from the config
        currentOptions = ConfigManager.getInstance().getGlobalSettings().getKubectlOptions();
        // Must follow the assignment above, because the label is chosen from currentOptions.
        updateOptionsLabel();

        // The box starts ticked only when non-blank options were saved earlier, that is, when they
        // were remembered before.
        rememberCheckBox = new JCheckBox(FrontendMessages.getMessage("remember.across.restarts.checkbox"), !currentOptions.isBlank());
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // The listener runs before a node expands; loadChildren acts only while a lone placeholder
        // is present, so later expansions do not fetch again.
        getTree2().addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                Object lastPathComponent = event.getPath().getLastPathComponent();
                if (lastPathComponent instanceof ItemNode) {
                    loadChildren((ItemNode) lastPathComponent);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }
        });

        // Toggling the box saves at once: ticked writes the trimmed options, unticked writes an
        // empty string and so clears any saved value.
        rememberCheckBox.addActionListener(e -> saveOptions());
    }

    private void updateOptionsLabel() {
        // Blank options show a grey none text; otherwise the options are shown as plain text.
        if (currentOptions.isBlank()) {
            optionsLink.setStyledLabel(styleLabel(MessageBundle.getMessage("selection.none")));
        } else {
            optionsLink.setPlainLabel(currentOptions);
        }
    }

    private String styleLabel(String label) {
        // Wraps the text in styled-label markup for a grey foreground, e.g. none becomes
        // {none:f:(128,128,128)}.
        return "{" + label + ":f:(128,128,128)}";
    }

    private void showOptionsDialog() {
        String options = new TextInputDialog(this)
                .setTitle(FrontendMessages.getMessage("kubectl.options.title"))
                .setHeader(FrontendMessages.getMessage("enter.kubectl.options.header.label"))
                .setFooter(FrontendMessages.getMessage("enter.kubectl.options.footer.label"))
                .setInitialValue(currentOptions)
                .show();
        // null from the dialog means it was cancelled; unchanged text also does nothing, so no
        // save and no reload happen.
        if (options != null && !Objects.equals(currentOptions, options)) {
            currentOptions = options;
            updateOptionsLabel();
            saveOptions();

            try {
                // The listing runs behind a wait dialog, and failures are reported by type: SSH
                // errors, IO errors, then anything else.
                setContainers(WaitDialogs.runWaiting(() -> lister.listContainers(getQuery()), FrontendMessages.getMessage("searching.containers.label"), this));
            } catch (SshException e) {
                SshErrorHandler.showSshError(e);
            } catch (IOException e1) {
                SshErrorHandler.showIoError(e1);
            } catch (Exception e1) {
                SshErrorHandler.showException(e1);
            }
        }
    }

    private void saveOptions() {
        ConfigManager config = ConfigManager.getInstance();
        // Remembered options are trimmed on disk, while currentOptions keeps the text exactly as
        // entered.
        config.getGlobalSettings().setKubectlOptions(rememberCheckBox.isSelected() ? currentOptions.trim() : "");
        config.saveAsync();
    }

    @Override
    protected JPanel createHeaderPanel() {
        // Two columns with a wrap after each row: the label sits in the first column and the link
        // in the growing second one.
        JPanel headerPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

        headerPanel.add(new JLabel(FrontendMessages.getMessage("kubectl.options.label")));
        headerPanel.add(optionsLink, "growx");

        FormHelper.addCheckBoxRow(rememberCheckBox, "skip", headerPanel, FrontendMessages.getText("kubectl.options.remember.notice", "If selected, the kubectl options will be saved to disk in plain text. When deselected, previously saved options will be deleted from disk immediately."));

        return headerPanel;
    }

    private void loadChildren(ItemNode namespaceNode) {
        // Fetches only while the node's sole child is the placeholder, which marks namespace
        // contents as not yet loaded.
        if (namespaceNode.getChildCount() == 1 && namespaceNode.getChildAt(0) instanceof PlaceholderNode) {
            PlaceholderNode placeholder = (PlaceholderNode) namespaceNode.getChildAt(0);

            new SwingWorker<List<ContainerEntry>, Object>() {

                @Override
                protected List<ContainerEntry> doInBackground() throws Exception {
                    // Runs off the event thread and lists the namespace's containers with the
                    // current query and the namespace entry held by the placeholder.
                    return fetch();
                }

                private List<ContainerEntry> fetch() throws Exception {
                    return lister.listChildContainers(getQuery(), placeholder.getContainer());
                }

                @Override
                protected void done() {
                    // done runs on the event thread. The placeholder is removed before the result
                    // is read, so after a failure the namespace node stays empty and is never
                    // fetched again.
                    NamespaceTreeModel model = (NamespaceTreeModel) getModel();
                    model.removeNodeFromParent(placeholder);
                    try {
                        List<ContainerEntry> containers = get();
                        if (!containers.isEmpty()) {
                            // Children are inserted with animation, and the path is expanded again
                            // so the new children become visible; an empty result leaves the node
                            // without children.
                            model.addContainers(containers, true);
                            getTree2().expandPath(new TreePath(namespaceNode.getPath()));
                        }
                    } catch (Exception e) {
                        SshErrorHandler.showException(e);
                    }
                }

            }.execute();
        }
    }

    private static class NamespaceTreeModel extends PathTreeModel {
        /**
         * Non-animated adds fire no per-node events, so one reload afterwards refreshes the whole
         * tree.
         */
        public void setContainers(List<ContainerEntry> containers) {
            ((RootNode)root).removeAllChildren();
            addContainers(containers, false);

            reload();
        }

        public void addContainers(List<ContainerEntry> containers, boolean animatedInsertion) {
            RootNode rootNode = (RootNode)root;
            for (ContainerEntry containerEntry : containers) {
                KubernetesContainer container = (KubernetesContainer)containerEntry;
                // Namespace entries get a placeholder child carrying the entry, which loadChildren
                // later uses for the lazy fetch.
                if (container.isNamespaceEntry()) {
                    ItemNode nsNode = new ItemNode(container.getNamespace());
                    nsNode.add(new PlaceholderNode(container));
                    insertNodeInto(nsNode, rootNode, rootNode.getChildCount());
                } else {
                    // Other entries go under the path from rowValues; with animation, intermediate
                    // nodes and the pod node are inserted through the model so each insertion is
                    // announced.
                    TreeNodeBase parent = getOrCreatePath(rowValues(container), animatedInsertion);
                    PodNode podNode = new PodNode(container);
                    // parent.add sends no model events, which is why setContainers calls reload
                    // after a non-animated add.
                    if (animatedInsertion) {
                        insertNodeInto(podNode, parent, parent.getChildCount());
                    } else {
                        parent.add(podNode);
                    }
                }
            }
        }

        /**
         * For namespace dev and name web this gives dev, web and an empty string.
         */
        private String[] rowValues(KubernetesContainer container) {
            return new String[] {container.getNamespace(), container.getName(), ""};
        }
    }

    /**
     * Leaf node for one container; getValue returns that container, so a selected pod yields its
     * container.
     */
    private static class PodNode extends ValueNode {

        private KubernetesContainer container;

        public PodNode(KubernetesContainer container) {
            this.container = container;
        }

        public KubernetesContainer getContainer() {
            return container;
        }

        @Override
        public String toString() {
            return container.getDisplayName();
        }

        @Override
        public Object getValue() {
            return getContainer();
        }
    }

    private static class PlaceholderNode extends ItemNode {
        private final KubernetesContainer container;

        public PlaceholderNode(KubernetesContainer container) {
            super("");
            this.container = container;
        }

        public KubernetesContainer getContainer() {
            return container;
        }
    }

    private static class NodeCellRenderer extends TreeChooser.NodeRenderer {
        @Override
        protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            TreeNodeBase node = (TreeNodeBase) value;
            // A placeholder shows the expecting-data text and icon while its namespace is loading.
            if (node instanceof PlaceholderNode) {
                clearStyleRanges();
                setText(FrontendMessages.getMessage("expecting.data.label"));
                setIcon(SessionPanel.expectingViewIcon);
            } else if (node instanceof ItemNode) {
                ItemNode namespaceNode = (ItemNode) node;
                clearStyleRanges();
                // The escaped node text is followed by its kind in grey brackets, e.g. dev
                // [namespace].
                StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(namespaceNode.toString()) + " {[" + nodeKind(namespaceNode) + "]:f:(128,128,128)}");
                // A node left without children, such as a namespace whose fetch returned nothing
                // or failed, gets the open-folder icon.
                if (node.getChildCount() == 0) {
                    setIcon(CommonIcons.folderOpenIcon);
                }
            } else {
                // Pod nodes use the default rendering and only swap in the container icon.
                super.customizeStyledLabel(tree, value, sel, expanded, leaf, row, hasFocus);
                if (node instanceof PodNode) {
                    setIcon(ContainerSwitcherPanel.CONTAINER_ICON);
                }
            }
        }

        private String nodeKind(ItemNode namespaceNode) {
            // A node whose parent has no parent sits directly under the root and counts as a
            // namespace. For root, dev, web: dev's parent is the root, so dev is a namespace;
            // web's parent dev has a parent, so web is a pod.
            if (namespaceNode.getParent().getParent() == null) {
                return "namespace";
            } else {
                return "pod";
            }
        }
    }
}
