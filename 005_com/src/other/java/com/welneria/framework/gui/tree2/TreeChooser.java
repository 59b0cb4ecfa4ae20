/*
 * Dialog for choosing one or several typed values from a tree filled by a subclass's
 * PathTreeModel. It adds a quick-search filter and a detail pane that shows the selected node's
 * description. createButtons builds the model, tree, filter panel and detail text, and must run
 * before addListeners and getScaledSavedBounds, which use those fields. Selection changes update
 * the OK button, call onNodeSelected and refresh the detail text. selectOne and selectMany set the
 * selection mode, show the dialog, and then read values from the selected ValueNodes.
 */
package com.welneria.framework.gui.tree2;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.gui.quicksearch.SearchFilterPanel;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public abstract class TreeChooser<T> extends AbstractDialog implements SearchFilterPanel.NodeFilter, TreeSelectionListener {

    // +------------+
    // + Constants +
    // +------------+

    public static final String TREE_NAME = "registryTree";

    /**
     * Adds two pixels of left padding to the detail text.
     */
    protected static final EmptyBorder EMPTY_BORDER = new EmptyBorder(0, 2, 0, 0);
    /**
     * Scrolling to this zero-size rectangle at the origin brings the top of the detail text into
     * view.
     */
    private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);

    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 550;

    // +--------+
    // + Fields +
    // +--------+

    private QuickSearchJTree tree;
    private JTextComponent detailText;
    private JideSplitPane splitPane;
    private SearchFilterPanel filterBox;
    private PathTreeModel model;

    private ScrollPane treeScroll;

    private static final int DETAIL_ROWS = 5;

    // +--------------+
    // + Constructor +
    // +--------------+

    protected TreeChooser(Window parent) {
        super(parent);
    }

    /**
     * Text appended after the quoted node name when Ctrl+Shift+C copies the selection to the
     * clipboard.
     */
    protected abstract String getCredentials();
    /**
     * Called once in createButtons. The result is handed to the SearchFilterPanel together with
     * the tree.
     */
    protected abstract PathTreeModel createModel();

    // +------------------+
    // + Superclass API: +
    // +------------------+

    @Override
    protected void initialize2() {
        super.initialize2();
    }

    protected PathTreeModel getModel() {
        return model;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        updateButtons();

        // getSelectedItem is null when nothing is selected or the lead node is not a ValueNode, so
        // the hook must accept null.
        onNodeSelected(getSelectedItem());

        // With no selection getSelectedText returns empty text, so the detail area is cleared
        // rather than left showing the old text.
        String detail = formatDetail(getSelectedText());
        detailText.setText(detail);
        // Resetting the caret and scrolling to the origin show new text from its start, not at the
        // old scroll position.
        detailText.setCaretPosition(0);
        detailText.scrollRectToVisible(EMPTY_RECT);

        final TreePath path = e.getPath();
        if (path != null) {
            // The scroll is queued with invokeLater so it runs after the current selection event
            // has been handled.
            SwingUtilities.invokeLater(() -> tree.scrollPathToVisible(path));
        }
    }

    private String getSelectedText() {
        TreeNodeBase node = getSelectedNode();
        if (node == null) {
            return "";
        }

        return node.getDescription();
    }

    protected void updateButtons() {
        // OK is enabled only when the lead selection is a ValueNode; plain folder nodes leave it
        // disabled.
        getOkButton().setEnabled(getSelectedItem() != null);
    }

    protected String formatDetail(String detail) {
        return detail;
    }

    protected boolean useRichDetail() {
        return false;
    }

    protected void onNodeSelected(ValueNode<T> item) {
        // by default no-op
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // The model must exist before the SearchFilterPanel below, which takes it as an argument.
        model = createModel();

        tree = new QuickSearchJTree();
        tree.setName(TREE_NAME);

        filterBox = new SearchFilterPanel(tree, model, this);

        // Copies the selected node's name to the clipboard.
        KeyBindings.bind(0, tree, tree, e -> {
            TreePath path = tree.getSelectionPath();
            if (path == null) {
                return;
            }

            // The clipboard text is the lead node's name in double quotes, then a space, then
            // getCredentials(). For node Foo and credentials x it gives "Foo" x. Only the lead
            // path is copied, even in multi-selection mode.
            StringBuilder sb = new StringBuilder();
            sb.append("\"").append(path.getLastPathComponent())
                .append("\" ").append(getCredentials());

            StringSelection selection = new StringSelection(sb.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

        // Single selection is the starting mode; selectMany switches to discontiguous selection.
        setActive(false);
        // The root is hidden and top-level rows keep expand handles, so the first visible level is
        // the root's children.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        tree.setCellRenderer(createRenderer());

        splitPane = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);

        // useRichDetail is read only here, so changing it later has no effect on the component
        // already built.
        if (useRichDetail()) {
            detailText = new HtmlLabel().withPadding(5).build();
        } else {
            detailText = new MessageLabel().withPadding(5);
        }

        detailText.setBorder(EMPTY_BORDER);

        // Despite the field name, this scroll pane holds the detail text. It is later placed in
        // the detail panel.
        treeScroll = new ScrollPane(detailText);
        treeScroll.setBorder(BorderFactory.createEmptyBorder());
        treeScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        treeScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        SwingUtils.makeScrollPaneTransparent(treeScroll);

        filterBox.expandNodes(false);
    }

    private void setActive(boolean active) {
        // Active mode allows several disjoint selections, which selectMany uses; inactive mode
        // allows one path.
        tree.getSelectionModel().setSelectionMode(active
            ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
            : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    protected boolean isTreeCheckable() {
        return false;
    }

    @Override
    public boolean accept(DefaultMutableTreeNode node) {
        // Only ItemNodes whose name passes isLeafSelectable are accepted. Since the default
        // isLeafSelectable returns false, subclasses override it to accept nodes.
        return node instanceof ItemNode && isLeafSelectable(node.toString());
    }

    protected NodeRenderer createRenderer() {
        return new NodeRenderer();
    }

    protected QuickSearchJTree getTree2() {
        return tree;
    }

    protected boolean isLeafSelectable(String path) {
        return false;
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        tree.addTreeSelectionListener(this);

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Single clicks, and double clicks while Dialogs reports busy, are ignored.
                if (e.getClickCount() != 2 || Dialogs.getInstance().isBusy()) {
                    return;
                }

                TreePath path = tree.getPathForLocation(e.getX(), e.getY());

                // Clicks on empty space or on ItemNode rows stop here. Other rows are selected and
                // then applySize runs.
                if (path == null || path.getLastPathComponent() instanceof ItemNode) {
                    return;
                }

                tree.setSelectionPath(path);

                applySize();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Initial focus goes to the filter text field when the filter row is shown,
                // otherwise to the tree.
                if (hasFilter()) {
                    filterBox.getTextField().requestFocus();
                } else {
                    tree.requestFocus();
                }
            }
        });
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();

        // OK starts disabled; valueChanged enables it once a ValueNode is selected.
        getOkButton().setEnabled(false);
    }

    protected JideSplitPane getSplitPane() {
        return splitPane;
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel docPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        // The tree panel goes into the shared split pane, with the detail panel below it when
        // hasDetailPane is true. Each call adds both to that same pane.
        splitPane.add(createMainPanel(true), "vary");
        if (hasDetailPane()) {
            splitPane.add(createDetailPanel(), "flexible");
        }
        docPanel.add(splitPane, "grow, push");

        // Hook that lets subclasses add a toolbar; the default leaves the panel unchanged.
        wrapWithToolBar(docPanel);

        return docPanel;
    }

    protected boolean hasDetailPane() {
        return true;
    }

    protected void wrapWithToolBar(JPanel docPanel) {
    }

    protected JPanel createMainPanel(boolean createSearchLabel) {
        // Rows are stacked top to bottom: optional header, tree, optional search hint, and
        // optional filter row. In the filter row the label and field share one line through "split
        // 2".
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));

        JPanel headerPanel = createHeaderPanel();
        if (headerPanel != null) {
            mainPanel.add(headerPanel);
        }

        mainPanel.add(new ScrollPane(tree), "push, grow");

        if (createSearchLabel) {
            mainPanel.add(createSearchLabel());
        }

        if (hasFilter()) {
            mainPanel.add(new JLabel(Messages2.getString("filter.label")), "split 2");
            mainPanel.add(filterBox, "growx, wrap");
        }

        return mainPanel;
    }

    protected JPanel createHeaderPanel() {
        // The default header is never null. Subclasses may return null to drop the header row.
        JPanel panel = new JPanel(new MigLayout("insets 0, fillx", "[]", "[nogrid]"));
        panel.add(new JLabel(getHeaderText()));
        return panel;
    }

    protected abstract String getHeaderText();

    protected boolean hasFilter() {
        return true;
    }

    protected JLabel createSearchLabel() {
        JLabel searchLabel = new JLabel(Messages2.getString("tree.start.search.label"));
        // Disabling the label makes it render as grey hint text.
        searchLabel.setEnabled(false);
        return searchLabel;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The filter is cleared each time the dialog is shown, so an earlier search does not
            // carry over. Tree focus is queued so it runs after showing.
            filterBox.setText("");
            EventQueue.invokeLater(() -> tree.requestFocus());
        }

        super.setVisible(visible);
    }

    protected JComponent createDetailPanel() {
        JPanel descriptionPanel = new JPanel(new BorderLayout(0, 0));
        // The single treeScroll built in createButtons is reused here, so the detail panel wraps
        // the same component each time.
        wrapDetailPanel(descriptionPanel, treeScroll);
        return descriptionPanel;
    }

    protected void wrapDetailPanel(JPanel descriptionPanel, JScrollPane details) {
        // A titled border with an inner three-pixel empty border pads the details away from the
        // title frame.
        descriptionPanel.setBorder(
            BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(getDetailTitle()),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)
            )
        );

        descriptionPanel.add(details, BorderLayout.CENTER);
    }

    protected String getDetailTitle() {
        return Messages2.getString("description.title");
    }

    @Override
    protected int getPreferredWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return PREFERRED_HEIGHT;
    }

    public T selectOne() {
        setActive(false);
        setVisible(true);
        // Selection mode is set to single before showing. After setVisible returns, the result is
        // null when isReady() is true and getSelectedValue() otherwise.
        return isReady() ? null : getSelectedValue();
    }

    public Collection<T> selectMany() {
        setActive(true);
        setVisible(true);
        // Works like selectOne but in multi-selection mode, giving an empty list when isReady() is
        // true.
        return isReady() ? Collections.emptyList() : getSelectedValues();
    }

    private Collection<T> getSelectedValues() {
        return getSelectedItems().stream()
            .map(ValueNode::getValue)
            .collect(Collectors.toList());
    }

    private Collection<ValueNode<T>> getSelectedItems() {
        // Selected nodes that are not ValueNodes, such as plain folders, are dropped before their
        // values are read.
        return getSelectedNodes().stream()
            .filter(n -> n instanceof ValueNode)
            .map(this::toItem)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    protected T getSelectedValue() {
        ValueNode item = getSelectedItem();
        if (item != null) {
            // Unchecked cast from the raw ValueNode; it relies on the model holding only
            // ValueNode<T> value nodes.
            return (T) item.getValue();
        }

        return null;
    }

    private ValueNode<T> getSelectedItem() {
        return toItem(getSelectedNode());
    }

    private ValueNode<T> toItem(TreeNodeBase node) {
        if (node instanceof ValueNode) {
            return (ValueNode<T>) node;
        }

        return null;
    }

    private TreeNodeBase getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            // Only the lead selection path is used, so in multi-selection mode this is one of the
            // selected nodes.
            return (TreeNodeBase) path.getLastPathComponent();
        }

        return null;
    }

    private Collection<TreeNodeBase> getSelectedNodes() {
        // JTree returns null rather than an empty array when nothing is selected, which is mapped
        // to an empty list.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            return Arrays.stream(paths)
                    .map(p -> (TreeNodeBase) p.getLastPathComponent())
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    public static class NodeRenderer extends SearchTreeCellRenderer {

        public NodeRenderer() {
            // Sets the icons that the renderer shows for expanded and collapsed folder rows.
            setOpenIcon(CommonIcons.folderOpenIcon);
            setClosedIcon(CommonIcons.folderClosedIcon);
        }
    }
}
