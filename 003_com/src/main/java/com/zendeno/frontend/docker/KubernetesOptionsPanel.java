/*
 * Lets the user pick one Kubernetes container from a tree whose namespace nodes start with a
 * single placeholder child and fetch their pods in a background SwingWorker when first expanded.
 * It also holds the kubectl options string that every search uses. The options are read from the
 * config catalog when the components are created and shown in a link that opens an input dialog;
 * after an edit the whole item list is searched again and replaced. Saving stores the trimmed
 * options only while the remember checkbox is selected and stores an empty string otherwise, so
 * unchecking it clears what was saved. addListeners relies on createComponents having created the
 * checkbox.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.FormUtil;
import com.welneria.framework.gui.FrameworkIcons;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.ProgressRunner;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tree.GroupNode;
import com.welneria.framework.gui.tree.LeafNode;
import com.welneria.framework.gui.tree.RootNode;
import com.welneria.framework.gui.tree.SelectionNode;
import com.welneria.framework.gui.tree.SelectionTreeModel;
import com.welneria.framework.gui.tree.TreeSelectionPanel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.MessageBundle;
import com.zendeno.frontend.FrontendIcons;
import com.zendeno.frontend.ui.icons.NodeIcons;

import java.awt.Window;
import java.io.IOException;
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

/**
 * Kubernetes selection panel: a tree of namespaces, pods and containers plus an
 * editor for kubectl options. A checkbox controls whether the options are
 * remembered across restarts.
 */
public class KubernetesOptionsPanel extends TreeSelectionPanel<KubernetesItem> implements RemoteSelectionView {
    public static final String CHANGE_OPTIONS_BUTTON_NAME = "changeOptionsButton";

    private String title;
    private CommandLineFormatter searcher;
    private LinkLabel changeLink;
    private JCheckBox rememberCheckBox;
    private String currentOptions;

    public KubernetesOptionsPanel(String title, Window frame, CommandLineFormatter searcher) {
        super(frame);
        this.title = title;
        this.searcher = searcher;
        initPanel();
    }

    @Override
    protected String getPanelTitle() {
        return title;
    }

    @Override
    protected String getConfigKey() {
        return "container";
    }

    @Override
    protected SelectionTreeModel createTreeModel() {
        return new NamespaceTreeModel();
    }

    @Override
    public boolean accepts(DefaultMutableTreeNode s) {
        return false;
    }

    @Override
    protected boolean hasFilterField() {
        return false;
    }

    @Override
    protected String getInfoText() {
        return "";
    }

    @Override
    public void setItems(List<Container> items) {
        ((NamespaceTreeModel) getTreeModel()).replaceItems(items);
    }

    @Override
    public Container getSelection() {
        return getSelectedValue();
    }

    @Override
    public ContainerSearch.ContainerOptions getConnectionParams() {
        // The edited kubectl string is combined with two system properties:
        // zendeno.kubernetesAllNamespaces, which counts as true when unset, and
        // zendeno.kubernetesNamespace, which defaults to an empty string.
        return new ContainerSearch.ContainerOptions(
                currentOptions,
                Boolean.parseBoolean(System.getProperty("zendeno.kubernetesAllNamespaces", "true")),
                System.getProperty("zendeno.kubernetesNamespace", ""));
    }

    @Override
    public void reset() {
    }

    @Override
    protected TreeSelectionPanel.NodeRenderer createRenderer() {
        return new NamespaceTreeRenderer();
    }

    @Override
    protected boolean isMultiSelection() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The link must exist before refreshOptionsLabel runs, because that method writes the
        // link's text.
        changeLink = LinkLabel.create(null, com.zendeno.frontend.FrontendMessages.getMessage("change.link.label"), CHANGE_OPTIONS_BUTTON_NAME, e -> editOptions());
        currentOptions = ConfigManager.getInstance().getCatalog().getKubectlOptions();
        refreshOptionsLabel();
        // Starts selected only when non-blank options were loaded, since options are stored only
        // while remembering is on.
        rememberCheckBox = new JCheckBox(com.zendeno.frontend.FrontendMessages.getMessage("remember.across.restarts.checkbox"), !currentOptions.isBlank());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Expanding a namespace starts the lazy pod load. loadPods ignores nodes that have no
        // placeholder, so a namespace that is already loaded is not fetched again.
        getTree().addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                Object lastComponent = event.getPath().getLastPathComponent();
                if (lastComponent instanceof GroupNode) {
                    loadPods((GroupNode) lastComponent);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }
        });
        // Toggling the checkbox saves at once, so deselecting it immediately overwrites the stored
        // options with an empty string.
        rememberCheckBox.addActionListener(e -> saveOptions());
    }

    private void refreshOptionsLabel() {
        // A blank string is shown as a gray placeholder written in the style syntax. Real options
        // go through setPlainText instead.
        if (currentOptions.isBlank()) {
            changeLink.setStyledText(styledGray(MessageBundle.getMessage("selection.none.radio")));
        } else {
            changeLink.setPlainText(currentOptions);
        }
    }

    private String styledGray(String text) {
        // Builds styled-label markup for gray foreground text: for example, "Default" becomes
        // "{Default:f:(128,128,128)}".
        return "{" + text + ":f:(128,128,128)}";
    }

    private void editOptions() {
        String newOptions = new InputDialogBuilder(this)
                .withTitle(com.zendeno.frontend.FrontendMessages.getMessage("kubectl.options.title"))
                .withHeader(com.zendeno.frontend.FrontendMessages.getMessage("enter.kubectl.options.header.label"))
                .withFooter(com.zendeno.frontend.FrontendMessages.getMessage("enter.kubectl.options.footer.label"))
                .withValue(currentOptions)
                .show();
        // A null result or unchanged text leaves the state, the label and the stored config
        // untouched, and no reload happens.
        if (newOptions == null || Objects.equals(currentOptions, newOptions)) {
            return;
        }
        currentOptions = newOptions;
        refreshOptionsLabel();
        // The options are saved before the search, so they persist even if the search fails. The
        // search then runs with getConnectionParams, which now carries the new string, and its
        // result replaces the whole tree.
        saveOptions();
        try {
            List<Container> reloaded = ProgressRunner.run(() -> searcher.findContainers(getConnectionParams()),
                    com.zendeno.frontend.FrontendMessages.getMessage("searching.containers.label"), this);
            setItems(reloaded);
        } catch (AttachFailure e) {
            ErrorReporter.report(e);
        } catch (IOException e) {
            ErrorReporter.report(e);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    private void saveOptions() {
        ConfigManager configManager = ConfigManager.getInstance();
        // Options are trimmed only for storage: " --context dev " is stored as "--context dev",
        // while currentOptions keeps the spaces.
        configManager.getCatalog().setKubectlOptions(rememberCheckBox.isSelected() ? currentOptions.trim() : "");
        configManager.saveAsync();
    }

    @Override
    protected JPanel createBottomPanel() {
        // Two wrapping columns: the label and the link fill the first row, and the "skip"
        // constraint places the checkbox in the second column, under the link.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new JLabel(com.zendeno.frontend.FrontendMessages.getMessage("kubectl.options.label")));
        panel.add(changeLink, "growx");
        FormUtil.addWithNotice(rememberCheckBox, "skip", panel,
                com.zendeno.frontend.FrontendMessages.getText("kubectl.options.remember.notice",
                        "If selected, the kubectl options will be saved to disk in plain text."
                                + " When deselected, previously saved options will be deleted from disk immediately."));
        return panel;
    }

    /** Load the children of the given namespace node in the background. */
    private void loadPods(GroupNode node) {
        // Only an unloaded namespace qualifies, meaning exactly one child that is a LoadingNode.
        // Once the placeholder has been removed, later expansions return here.
        if (node.getChildCount() != 1) {
            return;
        }
        final LoadingNode loadingNode = node.getChildAt(0) instanceof LoadingNode ? (LoadingNode) node.getChildAt(0) : null;
        if (loadingNode == null) {
            return;
        }
        new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                return fetch();
            }

            protected List<Container> fetch() throws Exception {
                // The placeholder carries the namespace item that the search is narrowed to.
                return searcher.findContainersIn(getConnectionParams(), loadingNode.getItem());
            }

            @Override
            protected void done() {
                // done runs on the event thread. The placeholder is removed before get(), so it
                // disappears even when the fetch failed; the namespace is then left empty and the
                // renderer marks it with the empty-node icon.
                NamespaceTreeModel treeModel = (NamespaceTreeModel) getTreeModel();
                treeModel.removeNodeFromParent(loadingNode);
                try {
                    List<Container> pods = (List<Container>) get();
                    if (!pods.isEmpty()) {
                        treeModel.addItems(pods, true);
                        // Pods are inserted with notify set so the model fires events for the
                        // visible tree, and the namespace path is then expanded to show them.
                        getTree().expandPath(new TreePath(node.getPath()));
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        }.execute();
    }

    /** Tree model with namespace nodes, loaded lazily, and container leaves. */
    private static class NamespaceTreeModel extends SelectionTreeModel {
        /**
         * With notify false, pod nodes are attached without per-node events; the single reload
         * afterwards refreshes the whole tree.
         */
        public void replaceItems(List<Container> items) {
            ((RootNode) root).removeAllChildren();
            addItems(items, false);
            reload();
        }

        public void addItems(List<Container> items, boolean notify) {
            RootNode rootNode = (RootNode) this.root;
            for (Container container : items) {
                KubernetesItem item = (KubernetesItem) container;
                if (item.isNamespace()) {
                    // children are loaded when the namespace node is expanded
                    GroupNode namespaceNode = new GroupNode(item.getNamespace());
                    // The placeholder keeps the namespace item, so loadPods knows what to fetch.
                    namespaceNode.add(new LoadingNode(item));
                    insertNodeInto(namespaceNode, rootNode, rootNode.getChildCount());
                    continue;
                }
                // Every other item goes under the node path for its namespace and pod.
                // findOrCreatePath receives the same notify flag as the new PodNode, so both
                // either fire events or stay silent.
                SelectionNode parent = findOrCreatePath(pathOf(item), notify);
                PodNode podNode = new PodNode(item);
                if (notify) {
                    insertNodeInto(podNode, parent, parent.getChildCount());
                    continue;
                }
                parent.add(podNode);
            }
        }

        private String[] pathOf(KubernetesItem item) {
            // For example, namespace "default" and pod "web-1" give {"default", "web-1", ""}.
            return new String[]{item.getNamespace(), item.getPodName(), ""};
        }
    }

    /** Renders namespace nodes, pod nodes and loading placeholders. */
    private static class NamespaceTreeRenderer extends TreeSelectionPanel.NodeRenderer {
        @Override
        protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            SelectionNode node = (SelectionNode) value;
            // LoadingNode is tested first because it is also a GroupNode and would otherwise be
            // drawn as a namespace.
            if (node instanceof LoadingNode) {
                clearStyleRanges();
                setText(com.zendeno.frontend.FrontendMessages.getMessage("expecting.data.label"));
                setIcon(FrontendIcons.LOADING_ICON);
            } else if (node instanceof GroupNode) {
                GroupNode namespaceNode = (GroupNode) node;
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, StyledLabelUtil.escape(namespaceNode.toString())
                        + " {[" + nodeKindLabel(namespaceNode) + "]:f:(128,128,128)}");
                // A group with no children, such as a namespace whose fetch returned nothing or
                // failed, gets the empty-node icon.
                if (node.getChildCount() == 0) {
                    setIcon(FrameworkIcons.EMPTY_NODE_ICON);
                }
            } else {
                super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
                if (node instanceof PodNode) {
                    setIcon(NodeIcons.POD_ICON);
                }
            }
        }

        private String nodeKindLabel(GroupNode node) {
            // A group whose grandparent is null sits directly under the root and is labeled a
            // namespace; any deeper group is labeled a pod.
            return node.getParent().getParent() == null ? "namespace" : "pod";
        }
    }

    private static class PodNode extends LeafNode {
        private KubernetesItem item;

        public PodNode(KubernetesItem item) {
            super();
            this.item = item;
        }

        public KubernetesItem getItem() {
            return item;
        }

        @Override
        public String toString() {
            // Pod leaves show only the container name; the namespace and pod come from the
            // enclosing nodes.
            return item.getContainerName();
        }

        @Override
        public Object getValue() {
            // The leaf's value is the whole KubernetesItem, not its label.
            return getItem();
        }
    }

    private static class LoadingNode extends GroupNode {
        private final KubernetesItem item;

        public LoadingNode(KubernetesItem item) {
            // The name is empty because the renderer replaces the text with the loading message.
            super("");
            this.item = item;
        }

        public KubernetesItem getItem() {
            return item;
        }
    }
}
