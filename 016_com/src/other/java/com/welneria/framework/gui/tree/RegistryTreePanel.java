/*
 * An abstract dialog that shows a RegistryTreeModel in a RegistryTree, with an optional filter
 * field and description pane, and returns the values of selected ValueNodes. initComponents
 * creates the model, the tree, the filter and the detail field. addListeners wires up selection,
 * double-click and window opening, and createContent arranges the parts in a vertical split pane.
 * selectSingle and selectMultiple set the selection mode, call setVisible(true), and read the
 * selection once that call returns, unless the dialog was cancelled. Subclasses supply the model,
 * the header text and the clipboard suffix, and may override the protected hooks.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HyperlinkTextPane;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.treeview.IconTreeCellRenderer;
import com.welneria.framework.gui.treeview.RegistryTree;
import com.welneria.framework.gui.treeview.TreeFilter;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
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

/**
 * The panel is itself the filter's NodeFilter through accept, and the tree's selection listener
 * through valueChanged.
 */
public abstract class RegistryTreePanel<T> extends BaseDialog implements TreeFilter.NodeFilter, TreeSelectionListener
{
    public static final String registryTreeName = "registryTree";

    protected static final EmptyBorder indentBorder = new EmptyBorder(0, 2, 0, 0);

    /**
     * Scrolling to this empty rectangle at the origin brings the detail field back to its top-left
     * corner.
     */
    private static final Rectangle emptyRect = new Rectangle(0, 0, 0, 0);

    private static final int defaultWidth = 500;
    private static final int defaultHeight = 550;

    private RegistryTree tree;
    private JTextComponent detailField;
    private JideSplitPane splitPane;
    private TreeFilter treeFilter;
    private RegistryTreeModel model;
    private ScrollPane scrollPane;

    protected RegistryTreePanel(Window parent)
    {
        super(parent);
    }

    protected abstract String getClipboardSuffix();

    protected abstract RegistryTreeModel createModel();

    @Override
    protected void onInit()
    {
        super.onInit();
    }

    protected RegistryTreeModel getModel()
    {
        return model;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
        // The OK button is updated first, then the subclass hook runs with the new item, and then
        // the description is shown.
        updateEnabledState();
        onItemSelected(getSelectedItem());

        detailField.setText(formatText(getSelectedDescription()));
        // The caret is reset and the view scrolled to the top, so a long description always starts
        // at its beginning and not where the last one was scrolled.
        detailField.setCaretPosition(0);
        detailField.scrollRectToVisible(emptyRect);
        final TreePath path = e.getPath();
        if (path != null)
        {
            // Scrolling the tree is deferred to a later event, after the current selection
            // handling has finished.
            SwingUtilities.invokeLater(() -> tree.scrollPathToVisible(path));
        }
    }

    private String getSelectedDescription()
    {
        RegistryNode node = getSelectedNode();
        // With nothing selected the detail text is empty.
        if (node == null)
        {
            return "";
        }
        return node.getDescription();
    }

    protected void updateEnabledState()
    {
        // OK is enabled only when the selection is a ValueNode, so selecting a folder keeps it
        // disabled.
        getOkButton().setEnabled(getSelectedItem() != null);
    }

    protected String formatText(String nodeDescription)
    {
        return nodeDescription;
    }

    protected boolean usesRichDetail()
    {
        return false;
    }

    protected void onItemSelected(ValueNode<T> item)
    {
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        // The model must exist before the TreeFilter is built, because the filter is given the
        // model.
        model = createModel();

        tree = new RegistryTree();
        tree.setName(registryTreeName);
        treeFilter = new TreeFilter(tree, model, this);

        // Ctrl+Shift+C copies the selected node name and the suffix to the clipboard
        KeyBindings.bindListener(JComponent.WHEN_FOCUSED, tree, tree, (e) -> {
            TreePath treePath = tree.getSelectionPath();
            if (treePath != null)
            {
                final StringBuilder sb = new StringBuilder();
                sb.append("\"");
                sb.append(treePath.getLastPathComponent());
                sb.append("\" ");
                sb.append(getClipboardSuffix());
                StringSelection stringSelection = new StringSelection(sb.toString());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // The StringSelection is also passed as its own clipboard owner.
                clipboard.setContents(stringSelection, stringSelection);
            }
        }, KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);

        // Single selection is the default; selectMultiple switches the mode before showing the
        // dialog.
        setMultiSelect(false);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(createRenderer());

        splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

        // The detail field is always created, even when hasDetailPanel later leaves it out of the
        // layout, because valueChanged writes to it on every selection.
        if (usesRichDetail())
        {
            detailField = new HyperlinkTextPane().setColumns(5).build();
        } else
        {
            detailField = new HelpLabel().setColumns(5);
        }
        detailField.setBorder(indentBorder);
        scrollPane = new ScrollPane(detailField);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        ComponentBinder.bind(scrollPane);

        // The filter starts inactive; subclasses turn it on through setFilterActive.
        treeFilter.setActive(false);
    }

    private void setMultiSelect(boolean multi)
    {
        tree.getSelectionModel().setSelectionMode(multi
                ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
                : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    protected boolean isDetailHidden()
    {
        return false;
    }

    @Override
    public boolean accept(DefaultMutableTreeNode node)
    {
        // Only folder nodes are passed to acceptsNode, and that hook returns false by default, so
        // no folder matches unless a subclass overrides it.
        return node instanceof RegistryItemNode && acceptsNode(node.toString());
    }

    protected RegistryTreeCellRenderer createRenderer()
    {
        return new RegistryTreeCellRenderer();
    }

    protected RegistryTree getTree()
    {
        return tree;
    }

    protected void setFilterActive(boolean filterActive)
    {
        treeFilter.setActive(filterActive);
    }

    protected boolean acceptsNode(String nodeText)
    {
        return false;
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        tree.addTreeSelectionListener(this);

        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only an exact double-click counts, and it is ignored while the application
                // context reports it is locked.
                if (e.getClickCount() != 2 || AppContext.get().isLocked())
                {
                    return;
                }

                TreePath pathForLocation = tree.getPathForLocation(e.getX(), e.getY());
                // Double-clicking a non-folder node selects it before confirm runs, so confirm
                // sees the clicked node; double-clicking a folder does nothing here.
                if (pathForLocation != null && !(pathForLocation.getLastPathComponent() instanceof RegistryItemNode))
                {
                    tree.setSelectionPath(pathForLocation);
                    confirm();
                }
            }
        });

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // When the dialog first opens, focus goes to the filter field if filtering is
                // shown, and otherwise to the tree.
                if (isFilterEnabled())
                {
                    treeFilter.getTextField().requestFocus();
                } else
                {
                    tree.requestFocus();
                }
            }
        });
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        // After a reset, OK stays disabled until a ValueNode is selected again.
        getOkButton().setEnabled(false);
    }

    protected JideSplitPane getSplitPane()
    {
        return splitPane;
    }

    @Override
    protected JComponent createContent()
    {
        JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        splitPane.add(createTreePanel(true), "vary");
        // Without a detail panel, the split pane holds only the tree; customizePanel is called
        // last so subclasses can add to the finished content.
        if (hasDetailPanel())
        {
            splitPane.add(createDetailPanel(), "flexible");
        }
        content.add(splitPane, "grow, push");
        customizePanel(content);
        return content;
    }

    protected boolean hasDetailPanel()
    {
        return true;
    }

    protected void customizePanel(JPanel content)
    {
    }

    protected JPanel createTreePanel(boolean toolTip)
    {
        JPanel treePanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        JPanel headerPanel = createHeaderPanel();
        // Subclasses may return null from createHeaderPanel to leave out the header row.
        if (headerPanel != null)
        {
            treePanel.add(headerPanel);
        }
        treePanel.add(new ScrollPane(tree), "push, grow");
        // The flag adds a disabled label holding the search hint below the tree.
        if (toolTip)
        {
            treePanel.add(createSearchLabel());
        }
        if (isFilterEnabled())
        {
            treePanel.add(new JLabel(Strings.get("filter.label")), "split 2");
            treePanel.add(treeFilter, "growx, wrap");
        }
        return treePanel;
    }

    protected JPanel createHeaderPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, fillx", "[]", "[nogrid]"));
        panel.add(new JLabel(getHeaderText()));
        return panel;
    }

    protected abstract String getHeaderText();

    protected boolean isFilterEnabled()
    {
        return true;
    }

    protected JLabel createSearchLabel()
    {
        JLabel label = new JLabel(Strings.get("tree.start.search.label"));
        label.setEnabled(false);
        return label;
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // The filter text is cleared each time the dialog is shown, so an earlier filter does
            // not carry over.
            treeFilter.setText("");
            EventQueue.invokeLater(() -> tree.requestFocus());
        }
        super.setVisible(visible);
    }

    protected JComponent createDetailPanel()
    {
        JPanel detailPanel = new JPanel(new BorderLayout(0, 0));
        wrapDetail(detailPanel, scrollPane);
        return detailPanel;
    }

    protected void wrapDetail(JPanel detailPanel, JScrollPane scrollPane)
    {
        detailPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(getDetailTitle()),
                        BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        detailPanel.add(scrollPane, BorderLayout.CENTER);
    }

    protected String getDetailTitle()
    {
        return Strings.get("description.title");
    }

    @Override
    protected int getDefaultWidth()
    {
        return defaultWidth;
    }

    @Override
    protected int getDefaultHeight()
    {
        return defaultHeight;
    }

    /**
     * Returns null when the dialog was cancelled or when the selection is not a ValueNode.
     */
    public T selectSingle()
    {
        setMultiSelect(false);
        setVisible(true);
        if (isCancelled())
        {
            return null;
        } else
        {
            return getSelectedValue();
        }
    }

    public Collection<T> selectMultiple()
    {
        setMultiSelect(true);
        setVisible(true);
        if (isCancelled())
        {
            // When cancelled, an empty list is returned instead of null.
            return Collections.emptyList();
        }
        return getSelectedValues();
    }

    private Collection<T> getSelectedValues()
    {
        return getSelectedItems().stream()
                .map(ValueNode::getValue)
                .collect(Collectors.toList());
    }

    private Collection<ValueNode<T>> getSelectedItems()
    {

        // Folder nodes in a multiple selection are dropped, so only ValueNode values reach the
        // result.
        return getSelectedNodes().stream()
                .filter(item -> item instanceof ValueNode)
                .map(this::toItem)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    protected T getSelectedValue()
    {
        ValueNode<T> item = getSelectedItem();
        if (item != null)
        {
            return item.getValue();
        }
        return null;
    }

    private ValueNode<T> getSelectedItem()
    {
        return toItem(getSelectedNode());
    }

    private ValueNode<T> toItem(RegistryNode selectedObject)
    {
        if (selectedObject instanceof ValueNode)
        {
            // The cast is unchecked; the value type is whatever the model's ValueNodes hold.
            return (ValueNode<T>) selectedObject;
        }
        return null;
    }

    private RegistryNode getSelectedNode()
    {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null)
        {
            Object selectedObject = selectionPath.getLastPathComponent();
            // Every node in the tree is taken to be a RegistryNode; any other node type would
            // throw a ClassCastException here.
            return (RegistryNode) selectedObject;
        }
        return null;
    }

    private Collection<RegistryNode> getSelectedNodes()
    {
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths != null)
        {
            return Arrays.stream(selectionPaths)
                    .map(treePath -> (RegistryNode) treePath.getLastPathComponent())
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * The default renderer shows open and closed folder icons for expanded and collapsed folders.
     */
    public static class RegistryTreeCellRenderer extends IconTreeCellRenderer
    {
        public RegistryTreeCellRenderer()
        {
            super();
            setOpenIcon(IconLoader.folderOpen);
            setClosedIcon(IconLoader.folderClosed);
        }
    }
}
