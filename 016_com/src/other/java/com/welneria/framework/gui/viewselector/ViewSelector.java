/*
 * Builds a selector panel from a navigation tree of SelectorItem nodes held in a DefaultTreeModel,
 * plus a separate CardLayout panel that holds one view per item. insertItem puts an item's node
 * (and, recursively, its child items) into the model and gives the item a string id that is marked
 * pending. showItem adds the item's component to the card panel only on its first showing. It then
 * flips to that card, calls onHidden and onShown, records the move in the selector history and
 * notifies change listeners. Most lookups walk the tree depth-first and match a node either by its
 * own item or by the object a WrappingItem wraps. The card panel is placed beside the selector
 * only by createPanel.
 */
package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.ItemRefresher;
import com.welneria.framework.gui.LayeredViewPane;
import com.welneria.framework.gui.NavigationScrollPane;
import com.welneria.framework.gui.laf.LookAndFeelUtil;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.items.ViewComponentItem;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.BorderFactory;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * On the left is the selector, and on the right is all the views. Clients add an item to the selector, and when they are
 * ready, they can "show" specific items. The views aren't displayed until then.
 */
public class ViewSelector extends JPanel {
    public static final String NAME = "viewSelector";
    /**
     * Card key for the empty view; generated ids are decimal digits, so they can never collide
     * with it.
     */
    private static final String NO_SELECTION_CARD = "noSelection";

    /**
     * Unwraps any WrappingItem without checking isWrapped, unlike matchesNode; every other item is
     * returned as is.
     */
    public static Object unwrap(SelectorItem item) {
        if (item instanceof WrappingItem) {
            return ((WrappingItem) item).getWrapped();
        } else {
            return item;
        }
    }

    /**
     * Shared preferred and minimum size of the scroll pane and the layered pane: the requested
     * width by a height of 100.
     */
    private Dimension size;
    private Orientation orientation = Orientation.HORIZONTAL;

    private ItemTree tree;
    private DefaultTreeModel treeModel;
    private ItemNode rootNode;

    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Identity map, so two distinct but equal items get separate ids. Entries stay after
     * removeNode, so re-adding the same instance reuses its id.
     */
    private IdentityHashMap<SelectorItem, String> itemIds = new IdentityHashMap<>();
    /**
     * Ids whose component has not yet been added to the card panel. insertItem adds an id here and
     * showItem takes it out when it adds the component.
     */
    private Set<String> attachedIds = new HashSet<>();
    /**
     * Ids are handed out as "0", "1", ... and the counter is not reset by clear().
     */
    private int nextId;
    /**
     * The preferred selector width from the constructor, read through getWidth2.
     */
    private int width;

    private Set<ChangeListener> changeListeners = new HashSet<>();
    /**
     * True only while refreshSelection clears and reselects, so selection handlers can tell that
     * pass apart.
     */
    private boolean selectionAdjusting;

    /**
     * Item last passed to showItem, or null before the first one. clear() keeps it, so the next
     * showItem still calls onHidden on it.
     */
    private SelectorItem currentItem;

    /**
     * Built during field initialisation, before the constructor body has created the tree or card
     * panel.
     */
    private ItemHistory history = new ItemHistory(this);

    public static int computeWidth(int padding) {
        // Scales the padding by how much wider this sample label renders in the tree font than the
        // reference width of 106.
        return scaleToText(padding, "Application Settings", 106);
    }

    public static int scaleToText(int pad, String s, int swingDefaultWidth) {
        // Measures s in the UIManager "Tree.font" with an identity transform, antialiasing and
        // fractional metrics on.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        Font font = UIManager.getFont("Tree.font");
        int width = (int) font.getStringBounds(s, frc).getWidth();
        // The ratio is clamped to at least 1, so the result never drops below pad. For example,
        // pad 200 with text measuring 159 gives 1.5 and returns 300, while text measuring 90 keeps
        // the ratio at 1 and returns 200.
        return Math.round(pad * Math.max(1, width * 1f / swingDefaultWidth));
    }

    /** Defaults to horizontal orientation */
    public ViewSelector(int prefSelectorWidth, Icon icon) {
        this.width = prefSelectorWidth;
        setName(NAME);

        // size must be set before createTreeSection, which sizes both panes from it.
        size = new Dimension(prefSelectorWidth, 100);
        setOpaque(false);
        // The model must exist before createTree, which receives it.
        initModel();

        // createTree is called from the constructor, so an override runs before cardLayout and
        // cardPanel are set.
        tree = createTree(treeModel);
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(ComponentBinder.getPanelBackground());
        cardPanel.setMinimumSize(ComponentBinder.MINIMUM_SIZE);

        setLayout(new BorderLayout());
        add(createTreeSection(icon), BorderLayout.CENTER);
    }

    @Override
    public void updateUI() {
        // JPanel's own constructor calls updateUI before this class's field initialisers run,
        // which is why itemIds can be null below.
        super.updateUI();
        if (usesPartialBorder()) {
            // Subclasses that opt in get a one-pixel line in the separator colour; its last
            // argument depends on compact mode.
            setBorder(new PartialLineBorder(
                new LazyUiManagerColor("Separator.foreground"), 1,
                LookAndFeelUtil.isCompact() ? 0 : 1));
        }
        if (itemIds != null) {
            for (Map.Entry<SelectorItem, String> entry : itemIds.entrySet()) {
                // Only items whose components are still pending, that is not yet in the card
                // panel, are refreshed here.
                if (attachedIds.contains(entry.getValue())) {
                    SelectorItem item = entry.getKey();
                    // Unwrapped ViewComponentItem instances are skipped, while all other items and
                    // wrapped ones get their component tree updated.
                    if (!(item instanceof ViewComponentItem) || ((ViewComponentItem) item).isWrapped()) {
                        SwingUtilities.updateComponentTreeUI(item.getComponent());
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses; the default adds no border in updateUI.
     */
    protected boolean usesPartialBorder() {
        return false;
    }

    public void setEmptyComponent(JComponent component) {
        // The empty view gets its own card key and is shown at once; clear() removes it along with
        // all other cards.
        cardPanel.add(component, NO_SELECTION_CARD);
        cardLayout.show(cardPanel, NO_SELECTION_CARD);
    }

    protected ItemTree createTree(DefaultTreeModel treeModel) {
        return new ItemTree(treeModel, this);
    }

    /**
     * Hook that builds the left-hand section; the default wraps the scroll pane together with the
     * icon panel.
     */
    protected JComponent createTreeSection(Icon icon) {
        NavigationScrollPane scrollPane = createScrollPane();
        return wrapWithIcon(scrollPane, icon);
    }

    private NavigationScrollPane createScrollPane() {
        NavigationScrollPane scrollPane = new NavigationScrollPane(tree,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            protected void updateButtonState() {
                // Once the view has scrolled exactly to the tree's scroll limit, it snaps back to
                // the top instead of updating the navigation buttons.
                if (viewport.getViewPosition().y == ViewSelector.this.tree.getScrollLimit()) {
                    viewport.setViewPosition(new Point(0, 0));
                } else {
                    super.updateButtonState();
                }
            }
        };
        scrollPane.setOpaque(false);
        scrollPane.setPreferredSize(size);
        scrollPane.setMinimumSize(size);
        return scrollPane;
    }

    private void initModel() {
        // Used by the constructor and by clear(); after clear() the tree must be given the new
        // model, which clear() does.
        rootNode = new ItemNode(new RootItem());
        treeModel = new DefaultTreeModel(rootNode);
    }

    public Orientation getOrientation() {
        return orientation;
    }
    public boolean isSelectionAdjusting() {
        return selectionAdjusting;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        // reload reports a full structure change, so every row is laid out again for the new
        // orientation.
        model.reload();
        tree.setHorizontal(orientation == Orientation.HORIZONTAL);
    }

    public int getWidth2() {
        return width;
    }

    public SelectorItem getSelectedItem() {
        ItemNode node = getSelectedNode();
        return node != null ? node.getItem() : null;
    }

    public SelectorItem getParentItem() {
        ItemNode node = getSelectedNode();
        if (node != null) {
            ItemNode parentNode = node.getParentNode();
            if (parentNode != null) {
                return parentNode.getItem();
            }
        }
        return null;
    }

    public SelectorItem getGrandparentItem() {
        ItemNode node = getSelectedNode();
        if (node != null) {
            ItemNode grandParentNode = node.getGrandparentNode();
            if (grandParentNode != null) {
                return grandParentNode.getItem();
            }
        }
        return null;
    }

    /**
     * Returns the top-level ancestor of the selection. Index 0 of the path is the root, so for
     * root→A→B the result is A.
     */
    public ItemNode getTopLevelNode() {
        ItemNode node = getSelectedNode();
        //If nothing is selected, and this is requested we expect null to be returned
        if (node != null) {
            return (ItemNode) node.getPath()[1];
        }
        return null;
    }

    public void refreshSelection() {
        ItemNode node = getSelectedNode();
        if (node != null) {
            // The flag is reset in finally, so it cannot stay set if selection handling throws.
            selectionAdjusting = true;
            try {
                tree.clearSelection();
                tree.selectNode(node);
            } finally {
                selectionAdjusting = false;
            }
        }
    }

    /** Selects the first top-level node */
    public void selectFirstChild() {
        // Does nothing when there are no top-level items.
        if (rootNode.getChildCount() > 0) {
            ItemNode node = (ItemNode) rootNode.getChildAt(0);
            tree.clearSelection();
            tree.selectNode(node);
        }
    }

    public Iterable<SelectorItem> getAllItems() {
        return getDescendantItems(rootNode);
    }

    public Iterable<SelectorItem> getDescendantItems(ItemNode ancestorNode) {
        // Each call to iterator() enumerates afresh, so it reflects the current tree.
        // Collections.list copies the nodes first, so later tree changes do not disturb an
        // iteration already under way.
        return () -> {
            Enumeration enumeration = ancestorNode.preorderEnumeration();
            //Must advance over topmost node, since descendants only
            enumeration.nextElement();
            return Collections.list(enumeration).stream()
                .map(o -> ((ItemNode) o).getItem()).iterator();
        };
    }

    public void selectItem(SelectorItem item) {
        selectItem(item, false);
    }

    /**
     * A null item is ignored, and an absent item throws. The search runs in post-order, so a
     * matching descendant is found before its ancestor. When scrollToTop is set, activate is
     * called on the node's own item, which may be the wrapper.
     */
    public void selectItem(SelectorItem item, boolean scrollToTop) {
        if (item == null) {
            return;
        }
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            SelectorItem nodeItem = node.getItem();
            if (matchesNode(item, node)) {
                tree.selectNode(node);
                if (scrollToTop) {
                    nodeItem.activate();
                }
                return;
            }
        }
        throw new RuntimeException("Item " + item + " not found in view selector");
    }

    /**
     * Matches by identity, either on the node's item or on the object its wrapper wraps while
     * isWrapped is true. A wrapper around X therefore matches X but not an equal copy of X.
     */
    public boolean matchesNode(SelectorItem item, ItemNode node) {
        SelectorItem nodeItem = node.getItem();
        if (nodeItem == item) {
            return true;
        }
        if (nodeItem instanceof WrappingItem) {
            WrappingItem wrapper = (WrappingItem) nodeItem;
            if (wrapper.isWrapped() && wrapper.getWrapped() == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * depthFirstEnumeration ends with the root, so the visitor also receives the RootItem, unlike
     * getAllItems.
     */
    public void forEachItem(ItemVisitor visitor) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            visitor.visit(node.getItem());
        }
    }

    /**
     * The root's RootItem is tested too; an empty tree still has the root, so the result depends
     * on the predicate's answer for it.
     */
    public boolean allMatch(ItemPredicate predicate) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (!predicate.visit(node.getItem())) {
                return false;
            }
        }
        return true;
    }

    public void selectNode(ItemNode node) {
        tree.selectNode(node);
    }

    public boolean hasItemWithTitle(String title) {
        // Compares titles with equals and includes the root item's title.
        return anyItemMatches(item -> item.getTitle().equals(title));
    }

    public boolean anyItemMatches(ItemMatcher matchPredicate) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (matchPredicate.matches(node.getItem())) {
                return true;
            }
        }
        return false;
    }

    public boolean containsItem(SelectorItem item) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (matchesNode(item, node)) {
                return true;
            }
        }
        return false;
    }

    public void selectByTitle(String title) {
        // findNodeByTitle throws when nothing matches, so the selection is left unchanged in that
        // case.
        ItemNode node = findNodeByTitle(title);
        tree.selectNode(node);
    }
    public void selectByComponent(JComponent component) {
        ItemNode node = findNodeByComponent(component);
        tree.selectNode(node);
    }

    public void selectItemOfClass(Class<? extends SelectorItem> selectedItemClass) {
        selectItemOfClass(selectedItemClass, false);
    }
    /**
     * Matches getItemClass exactly with ==, so subclasses do not count, and throws if no node
     * matches.
     */
    public void selectItemOfClass(Class<? extends SelectorItem> selectedItemClass, boolean scrollToTop) {
        ItemNode node = findNodeOfClass(selectedItemClass);
        tree.selectNode(node, scrollToTop);
    }
    /**
     * The first matching node in post-order is unwrapped before the cast; the cast throws
     * ClassCastException if the unwrapped object is not a T.
     */
    public <T extends SelectorItem> T getItemOfClass(Class<T> selectedItemClass) {
        ItemNode node = findNodeOfClass(selectedItemClass);
        Object selectedItem = unwrap(node.getItem());
        return selectedItemClass.cast(selectedItem);
    }
    /**
     * Returns an empty list rather than throwing when nothing matches; results come in post-order.
     */
    public <T extends SelectorItem> Collection<T> getItemsOfClass(Class<T> selectedItemClass) {
        List<T> list = new ArrayList<>();
        for (ItemNode node : findNodesOfClass(selectedItemClass)) {
            Object selectedItem = unwrap(node.getItem());
            list.add(selectedItemClass.cast(selectedItem));
        }
        return list;
    }

    public ItemNode findNodeByTitle(String title) {
        return findNodeByTitle(title, rootNode);
    }
    /**
     * The search includes parentNode itself. The exception names the parent's item, not the tree
     * root.
     */
    public ItemNode findNodeByTitle(String title, ItemNode parentNode) {
        Enumeration enumeration = parentNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (node.getItem().getTitle().equals(title)) {
                return node;
            }
        }
        throw new RuntimeException("Item with title " + title + " not found for parent " + parentNode.getItem());
    }

    /**
     * Same walk as findNodeByTitle, including parentNode itself, but it reports a boolean instead
     * of throwing.
     */
    public boolean hasTitleUnder(String title, ItemNode parentNode) {
        Enumeration enumeration = parentNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (node.getItem().getTitle().equals(title)) {
                return true;
            }
        }
        return false;
    }

    public ItemNode getNode(SelectorItem item) {
        ItemNode node = findNode(item);
        if (node != null) {
            return node;
        }
        throw new RuntimeException("Item " + item + " not found in view selector");
    }
    /**
     * Returns null when absent, while getNode throws instead.
     */
    public ItemNode findNode(SelectorItem item) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (matchesNode(item, node)) {
                return node;
            }
        }
        return null;
    }
    public ItemNode findNodeByComponent(JComponent component) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            // Compares components by identity and asks every node, the root included, for its
            // component.
            if (node.getItem().getComponent() == component) {
                return node;
            }
        }
        throw new RuntimeException("Item with component " + component + " not found in view selector");
    }

    public ItemNode findNodeOfClass(Class<? extends SelectorItem> selectedItemClass) {
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            SelectorItem nodeItem = node.getItem();
            // Uses the same exact-class rule as selectItemOfClass.
            if (nodeItem.getItemClass() == selectedItemClass) {
                return node;
            }
        }
        throw new RuntimeException("Item of class " + selectedItemClass.getName() + " not found in view selector");
    }

    public List<ItemNode> findNodesOfClass(Class<? extends SelectorItem> selectedItemClass) {
        List<ItemNode> list = new ArrayList<>();
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            SelectorItem nodeItem = node.getItem();
            if (nodeItem.getItemClass() == selectedItemClass) {
                list.add(node);
            }
        }
        return list;
    }

    public void refreshItem(SelectorItem item) {
        ItemNode node = getNode(item);
        nodeChanged(node);
    }

    public void removeItem(SelectorItem item) {
        ItemNode node = getNode(item);
        removeNode(node);
    }

    public void nodeChanged(ItemNode node) {
        // Tells the model the node's display changed, so the tree repaints its row.
        treeModel.nodeChanged(node);
    }

    public void removeNode(ItemNode node) {
        ItemNode siblingToSelect;
        // The sibling must be picked before removal, while the node still has its parent. This is
        // only done when the removed node is the current selection.
        boolean shouldReselectSibling = (getSelectedNode() == node);
        if (shouldReselectSibling) {
            siblingToSelect = node.getSiblingAfterRemoval();
        } else {
            siblingToSelect = null;
        }

        treeModel.removeNodeFromParent(node);
        tree.forgetNode(node);
        // Only this node's own component leaves the card panel; Container.remove does nothing if
        // it was never added. itemIds keeps the item's id.
        cardPanel.remove(node.getItem().getComponent());

        if (siblingToSelect != null) {
            tree.selectNode(siblingToSelect);
        }
    }

    public JPanel getCardPanel() {
        return cardPanel;
    }
    public NavigationTree getTree() {
        return tree;
    }

    public void addItem(SelectorItem item) {
        // Appends at the end of the top level.
        addItem(item, rootNode.getChildCount());
    }
    public void addItem(SelectorItem item, int index) {
        insertItem(item, rootNode, index);
        // Expands the root so that new top-level items are visible; addItemUnder does not expand
        // anything.
        tree.expandPath(new TreePath(rootNode.getPath()));
    }
    public void addItems(List<? extends SelectorItem> items) {
        for(SelectorItem i : items) {
            addItem(i);
        }
    }
    public void addItemUnder(SelectorItem item, ItemNode parentNode) {
        insertItem(item, parentNode, parentNode.getChildCount());
    }
    public void insertItem(SelectorItem item, ItemNode parentNode, int index) {
        // A fresh node is created on every call, so inserting the same item twice gives two nodes
        // that share one id.
        ItemNode node = new ItemNode(item);
        treeModel.insertNodeInto(node, parentNode, index);
        String id = getItemId(item);
        // Marks the id pending, so the next showItem adds the component to the card panel again,
        // even for an item that was shown before.
        attachedIds.add(id);
        Collection<? extends SelectorItem> childItems = item.getChildItems();
        // A null child collection means the item has no children.
        if (childItems != null) {
            for (SelectorItem childItem : childItems) {
                addItemUnder(childItem, node);
            }
        }
    }

    private String getItemId(SelectorItem item) {
        // The first item gets "0" and the next new one "1", while the same instance always gets
        // back its first id.
        return itemIds.computeIfAbsent(item, k -> String.valueOf(nextId++));
    }

    void showItem(SelectorItem item) {
        // Only items that went through insertItem have an id; anything else throws here.
        String id = itemIds.get(item);
        if (id == null) {
            throw new RuntimeException("Item " + item + " not found in view selector");
        }
        // remove returns true only while the id is pending, so prepare and add run once per
        // pending period.
        if (attachedIds.remove(id)) {
            JComponent component = item.getComponent();
            ComponentBinder.prepare(component);
            cardPanel.add(component, id);
        }
        cardLayout.show(cardPanel, id);

        // The old item is hidden before the new one is shown; showing the same item again calls
        // onHidden then onShown on it.
        if (currentItem != null) {
            currentItem.onHidden();
        }
        item.onShown();
        // Records the move from the previous item, which is null on the first showing.
        history.recordTransition(currentItem, item);

        currentItem = item;
        // Listeners are notified only while the tree has a selection, and the HashSet gives them
        // in no fixed order.
        if (getSelectedNode() != null) {
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener l : changeListeners) {
                l.stateChanged(e);
            }
        }
    }

    /** Returns the currently selected node */
    public ItemNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        return path != null ? (ItemNode) path.getLastPathComponent() : null;
    }

    private JComponent wrapWithIcon(Component child, Icon icon) {
        JLayeredPane pane = new LayeredViewPane();
        pane.setPreferredSize(size);
        pane.setMinimumSize(size);
        // The icon panel sits in the lower default layer and the scroll pane in the higher palette
        // layer, so the tree is painted over the icon.
        pane.add(new BottomAlignedPanel(icon),
            JLayeredPane.DEFAULT_LAYER);
        pane.add(child, JLayeredPane.PALETTE_LAYER);
        return pane;
    }

    public void addChangeListener(ChangeListener childLayeredPane) {
        // Kept in a HashSet, so adding the same listener twice registers it once.
        changeListeners.add(childLayeredPane);
    }
    public void removeChangeListener(ChangeListener childLayeredPane) {
        changeListeners.remove(childLayeredPane);
    }

    public void resetSelection() {
        selectFirstChild();
        tree.refreshLayout();
    }

    public int getRowCount() {
        return tree.countRows();
    }

    public void clear() {
        // Resets the history, the model, the cards and the ids, but not nextId or currentItem.
        history.clear();
        initModel();
        tree.setModel(treeModel);
        cardPanel.removeAll();
        itemIds.clear();
        attachedIds.clear();
    }

    /**
     * Index of the selection's top-level ancestor among the root's children, or -1 with no
     * selection. A grandchild under the second top-level item gives 1.
     */
    public int getSelectedIndex() {
        ItemNode selectedNode = getTopLevelNode();
        if (selectedNode == null) {
            return -1;
        }
        return rootNode.getIndex(selectedNode);
    }

    public void selectIndex(int i) {
        // An index out of range throws from getChildAt.
        ItemNode node = (ItemNode) rootNode.getChildAt(i);
        tree.selectNode(node);
    }

    public ItemNavigator createNavigator() {
        return new ItemNavigator(this);
    }

    public void activate() {
        // With focus already on the tree, it activates the selected node's last child node;
        // otherwise it only requests focus.
        if (tree.hasFocus()) {
            getSelectedNode().getLastChildNode().activate();
        } else {
            tree.requestFocusInWindow();
        }
        // Queues ItemRefresher.refresh to run after the current events in both cases.
        EventQueue.invokeLater(ItemRefresher::refresh);
    }

    public Object getSelectedValue() {
        SelectorItem item = getSelectedItem();
        if (item != null) {
            return unwrap(item);
        } else {
            return null;
        }
    }

    public JPanel createPanel() {
        // Three columns with no gaps: selector, spacer and a growing card panel. The first row
        // grows, and "wrap" starts a new row after the third cell.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[grow]0[]"));
        // Adding this panel moves it out of any earlier parent, so calling createPanel again moves
        // the selector into the new panel.
        panel.add(this, "growy");
        panel.add(ComponentBinder.createLeftSpacer(), "growy");
        cardPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(cardPanel, "grow");
        // The bottom bar spans every column of the second row.
        panel.add(ComponentBinder.createBottomBar(), "spanx, growx");
        cardPanel.setOpaque(false);
        cardPanel.setMinimumSize(ComponentBinder.MINIMUM_SIZE);
        return panel;
    }

    public void navigateBack(MouseEvent e) {
        // Over the selector, this steps the selector's own history. Over the selected item's
        // component, it steps the item's history if it has one; anywhere else it does nothing.
        if (ComponentBinder.isEventOver(e, this)) {
            history.goBack();
        } else if (isOverSelectedComponent(e)) {
            NavigationHistory itemHistory = getSelectedItem().getNavigationHistory(e);
            if (itemHistory != null) {
                itemHistory.goBack();
            }
        }
    }

    public void navigateForward(MouseEvent e) {
        if (ComponentBinder.isEventOver(e, this)) {
            history.goForward();
        } else if (isOverSelectedComponent(e)) {
            NavigationHistory itemHistory = getSelectedItem().getNavigationHistory(e);
            if (itemHistory != null) {
                itemHistory.goForward();
            }
        }
    }

    private boolean isOverSelectedComponent(MouseEvent e) {
        SelectorItem selectorItem = getSelectedItem();
        if (selectorItem != null) {
            return ComponentBinder.isEventOver(e, selectorItem.getComponent());
        }
        return false;
    }

    public void expandAll() {
        // Post-order, so deeper nodes are expanded before their ancestors.
        Enumeration enumeration = rootNode.depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            ItemNode node = (ItemNode) enumeration.nextElement();
            if (!node.isExpanded()) {
                tree.expandPath(new TreePath(node.getPath()));
            }
        }
    }

    /** Re-inserts the children under the given parent in the order provided. The provided list
     * must contain an item for all the children under this node. The selection is not affected
     * unless it is one of these children. */
    public void reorderChildren(ItemNode parentNode, List<SelectorItem> ordering) {
        SelectorItem initialSelection = getSelectedItem();
        // Only direct children are collected, so a selection deeper in the subtree is not
        // reselected below.
        List<SelectorItem> items = getChildItems(parentNode);
        clearChildren(parentNode);
        // Items missing from ordering get index -1 and sort first. List.sort is stable, so they
        // keep their old relative order. Children [A,B,C] with ordering [C,A,B] get keys 1,2,0 and
        // come out C,A,B.
        items.sort(Comparator.comparingInt(ordering::indexOf));
        for (SelectorItem item : items) {
            // New nodes are built, and their subtrees come from each item's getChildItems rather
            // than from the old nodes.
            addItemUnder(item, parentNode);
        }
        if (items.contains(initialSelection)) {
            selectItem(initialSelection);
        }
    }

    private static List<SelectorItem> getChildItems(ItemNode parentNode) {
        Enumeration nodes = parentNode.children();
        List<SelectorItem> items = new ArrayList<>();
        while (nodes.hasMoreElements()) {
            ItemNode node = (ItemNode) nodes.nextElement();
            items.add(node.getItem());
        }
        return items;
    }

    public void clearChildren(ItemNode parentNode) {
        // Indices and nodes are recorded before removeAllChildren, because nodesWereRemoved needs
        // the original ascending indices and the removed objects to send a single event.
        int count = parentNode.getChildCount();
        int[] indicies = new int[count];
        Object[] children = new Object[count];
        for (int i = 0; i < count; i++) {
            indicies[i] = i;
            children[i] = parentNode.getChildAt(i);
        }
        // Unlike removeNode, this neither calls tree.forgetNode nor removes components from the
        // card panel.
        parentNode.removeAllChildren();
        treeModel.nodesWereRemoved(parentNode, indicies, children);
    }

    /**
     * Per-orientation gaps in top, left, bottom, right order: horizontal uses 0, 11, 10, 10 and
     * vertical uses 3, 0, 0, 3.
     */
    public enum Orientation {
        HORIZONTAL(0, 11, 10, 10),
        VERTICAL(3, 0, 0, 3);

        private final int topGap;
        private final int leftGap;
        private final int bottomGap;
        private final int rightGap;

        Orientation(int topGap, int leftGap, int bottomGap, int rightGap) {
            this.topGap = topGap;
            this.leftGap = leftGap;
            this.bottomGap = bottomGap;
            this.rightGap = rightGap;
        }

        public int getTopGap() {
            return topGap;
        }
        public int getLeftGap() {
            return leftGap;
        }
        public int getBottomGap() {
            return bottomGap;
        }
        public int getRightGap() {
            return rightGap;
        }
    }

    /** Shows an icon along the bottom edge of the panel. The icon never moves above the position
     * it had at the first layout. */
    private static class BottomAlignedPanel extends JPanel {
        private JLabel iconLabel;
        private int labelHeight;
        /**
         * -1 marks that no layout has happened yet.
         */
        private int baseY = -1;

        private BottomAlignedPanel(Icon icon) {
            iconLabel = new JLabel(icon);
            labelHeight = iconLabel.getPreferredSize().height;
            setBackground(ComponentBinder.getPanelBackground());
            add(iconLabel);
        }

        @Override
        public void doLayout() {
            if (baseY == -1) {
                // The first layout fixes the highest y the label may take.
                baseY = getHeight() - labelHeight;
            }
            // The label follows the bottom edge down as the panel grows but stays at baseY when it
            // shrinks. With a first height of 300 and a label 40 high, baseY is 260; a height of
            // 200 keeps y at 260, while 400 moves it to 360.
            int labelY = Math.max(baseY, getHeight() - labelHeight);
            iconLabel.setBounds(0, labelY, getWidth(), labelHeight);
        }
    }
}
