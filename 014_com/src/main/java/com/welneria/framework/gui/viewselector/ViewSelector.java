/*
 * Swing panel that pairs a navigation tree of ViewItems with a card panel showing the selected
 * item's component. The card panel is only handed out through getCardPanel and is not added to
 * this panel. Items are inserted into a DefaultTreeModel under a RootItem node, and each gets a
 * card name; its component joins the card panel the first time showItem displays it. showItem
 * switches the card, deactivates the previous item, activates the new one and notifies change
 * listeners. Lookups walk the tree depth-first and match a ValueItem against its value only once
 * that value has been created.
 */
package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.FillLayeredPane;
import com.welneria.framework.gui.FocusHighlighter;
import com.welneria.framework.gui.SwingLafUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ViewSelector extends JPanel {

    public static final String VIEW_NAME = "viewSelector";
    private static final String NO_SELECTION_CARD = "noSelection";

    /**
     * Returns the value of a ValueItem, forcing its creation, and returns any other item
     * unchanged.
     */
    public static Object unwrapItem(ViewItem item) {
        return item instanceof ValueItem ? ((ValueItem) item).get() : item;
    }

    /* Fields */
    private Dimension viewportSize;
    private ViewSelectorTree tree;

    private Orientation orientation = Orientation.HORIZONTAL;

    private DefaultTreeModel treeModel;
    private ViewNode root;

    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Keyed by identity, so distinct items that compare equal still get separate cards; names are
     * the decimal values of nextCardId.
     */
    private IdentityHashMap<ViewItem, String> cardNames = Maps.newIdentityHashMap();
    /**
     * Cards named here have no component in cardPanel yet; showItem adds it on first display,
     * which defers getComponent until then.
     */
    private Set<String> detachedCards = new HashSet<>();
    private int nextCardId;

    private int width;
    private Set<ChangeListener> changeListeners = Sets.newHashSet();
    /**
     * True only while reselectCurrent re-fires the selection.
     */
    private boolean selectionInProgress;

    /**
     * Item last shown by showItem; it receives onDeactivate when another item is shown.
     */
    private ViewItem activeItem;

    /* Constructors */

    public ViewSelector(int width, Icon icon) {
        // Order matters here: the model must exist before createTree, and the tree must exist
        // before createContentPane wraps it. Both factories are overridable and run from this
        // constructor, before any subclass fields are initialised.
        this.width = width;

        setName(VIEW_NAME);
        // The width comes from the caller; the 100 pixel height sets the preferred and minimum
        // size of the scroll and layered panes.
        viewportSize = new Dimension(width, 100);
        setOpaque(false);
        initModel();

        tree = createTree(treeModel);
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(Color.WHITE);
        // Allow the card panel to shrink to nothing
        cardPanel.setMinimumSize(SwingLafUtils.zeroDimension);
        setLayout(new BorderLayout());
        add(createContentPane(icon), BorderLayout.CENTER);
    }

    public void setPlaceholder(JComponent placeholder) {
        // The placeholder card stays visible until showItem shows an item's card.
        cardPanel.add(placeholder, NO_SELECTION_CARD);
        cardLayout.show(cardPanel, NO_SELECTION_CARD);
    }

    protected ViewSelectorTree createTree(DefaultTreeModel model) {
        return new ViewSelectorTree(model, this);
    }

    protected JComponent createContentPane(Icon icon) {
        JComponent contentPane = createLayeredPane(createScrollPane(), icon);
        return contentPane;
    }

    private SimpleScrollPane createScrollPane() {
        SimpleScrollPane scrollPane = new SimpleScrollPane(tree) {

            @Override
            protected void updateButtonState() {
                // When the view sits exactly at the tree's top offset, it is moved to the origin
                // instead of updating the scroll buttons.
                if (viewport.getViewPosition().y == tree.getTopOffset()) {
                    viewport.setViewPosition(new Point(0, 0));
                } else {
                    super.updateButtonState();
                }
            }

            protected AbstractButton createScrollButton(int orientation) {
                final SimpleScrollPane.ScrollButton scrollButton = this.new ScrollButton(orientation);
                scrollButton.setButtonStyle(1);
                return scrollButton;
            }
        };
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);
        scrollPane.setPreferredSize(viewportSize);
        scrollPane.setMinimumSize(viewportSize);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    private void initModel() {
        // Each call builds a fresh root, so reset discards every node of the previous model.
        root = new ViewNode(new RootItem());
        treeModel = new DefaultTreeModel(root);
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public boolean isSelectionInProgress() {
        return selectionInProgress;
    }

    public void setOrientation(Orientation orientation) {
        // Stored before the reload below, which re-renders all rows; the renderer reads the
        // orientation for each row.
        this.orientation = orientation;
        ((DefaultTreeModel) tree.getModel()).reload();
    }

    // width is a method name in awt component
    public int getWidth2() {
        return width;
    }

    public ViewItem getSelectedItem() {
        ViewNode node = getSelectedNode();
        return node != null ? node.getItem() : null;
    }

    public ViewItem getPreviousItem() {
        ViewItem item = null;
        ViewNode node = getSelectedNode();
        if (node != null) {
            // Delegates to ViewNode's traversal, which skips expanded group rows and the root; the
            // result is null at either end or when nothing is selected.
            ViewNode previousNode = node.getPreviousItemNode();
            if (previousNode != null) {
                item = previousNode.getItem();
            }
        }
        return item;
    }

    public ViewItem getNextItem() {
        ViewItem item = null;
        ViewNode node = getSelectedNode();
        if (node != null) {
            ViewNode nextNode = node.getNextItemNode();
            if (nextNode != null) {
                item = nextNode.getItem();
            }
        }
        return item;
    }

    public ViewNode getGroupNode() {
        ViewNode gn = null;
        ViewNode node = getSelectedNode();
        if (node != null) {
            // Path element 0 is the root and element 1 the top-level ancestor: selecting a2 under
            // A gives the path [root, A, a2] and returns A.
            gn = (ViewNode) node.getPath()[1];
        }
        return gn;
    }

    public void reselectCurrent() {
        ViewNode snode = getSelectedNode();
        if (snode != null) {
            // Clearing and reselecting the same node re-fires the tree's selection events.
            // Listeners can check isSelectionInProgress to tell this case apart, and the flag is
            // reset even if selection throws.
            selectionInProgress = true;
            try {
                tree.clearSelection();
                tree.selectNode(snode);
            } finally {
                selectionInProgress = false;
            }
        }
    }

    public void selectFirst() {
        // Does nothing when no items have been added.
        if (root.getChildCount() > 0) {
            ViewNode firstNode = (ViewNode) root.getChildAt(0);
            tree.selectNode(firstNode);
        }
    }

    public Iterable<ViewItem> getItems() {
        return getItems(root);
    }

    public Iterable<ViewItem> getItems(ViewNode parentNode) {
        // Each iterator call takes a fresh preorder snapshot, so the Iterable reflects later
        // changes to the tree.
        return () -> {
            Enumeration e = parentNode.preorderEnumeration();
            e.nextElement(); // skip the parent node itself
            return Collections.list(e).stream().map(n -> ((ViewNode) n).getItem()).iterator();
        };
    }

    public void selectItem(ViewItem item) {
        selectItem(item, false);
    }

    public void selectItem(ViewItem item, boolean select) {
        if (item == null) {
            return;
        }
        // Depth-first order here is postorder, so nested matches are found before their parents.
        // The first match wins, and a missing item throws.
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (isNodeFor(item, node)) {
                tree.selectNode(node);
                if (select) {
                    // Called on the node's own item, which may be the ValueItem wrapper rather
                    // than the argument.
                    node.getItem().onSelect();
                }
                return;
            }
        }
        throw new RuntimeException("Item " + item + " not found in view selector");
    }

    public boolean isNodeFor(ViewItem item, ViewNode node) {
        ViewItem nodeItem = node.getItem();
        if (nodeItem == item) {
            return true;
        } else if (nodeItem instanceof ValueItem) {
            ValueItem valueItem = (ValueItem) nodeItem;
            // An uncreated value never matches, so lookups never force a lazy item to load.
            if (valueItem.isCreated()) {
                if (valueItem.get() == item) {
                    return true;
                }
            }
        }
        return false;
    }

    public void visitItems(ItemVisitor visitor) {
        // The root comes last in this enumeration, so the visitor also receives the RootItem.
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            ViewItem item = node.getItem();
            visitor.visit(item);
        }
    }

    public void selectNode(ViewNode node) {
        tree.selectNode(node);
    }

    public boolean hasItemTitled(String title) {
        // The root's empty title counts, so hasItemTitled("") returns true even when no items have
        // been added.
        return anyMatch(item -> item.getTitle().equals(title));
    }

    public boolean anyMatch(ItemMatcher matcher) {
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            ViewItem item = node.getItem();
            if (matcher.matches(item)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsItem(ViewItem item) {
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (isNodeFor(item, node)) {
                return true;
            }
        }
        return false;
    }

    public void selectByTitle(String title) {
        ViewNode node = getNodeByTitle(title);
        tree.selectNode(node);
    }

    public void selectByComponent(JComponent component) {
        ViewNode node = getNode(component);
        tree.selectNode(node);
    }

    public void selectByClass(Class<? extends ViewItem> itemClass) {
        ViewNode node = getNode(itemClass);
        tree.selectNode(node);
    }

    public <T extends ViewItem> T getItem(Class<T> itemClass) {
        // Unwrapping forces a lazy item to load, so the cast sees the created value.
        return itemClass.cast(unwrapItem(getNode(itemClass).getItem()));
    }

    public <T extends ViewItem> Collection<T> getAllItems(Class<T> itemClass) {
        List<T> items = new ArrayList<>();
        for (ViewNode n : getNodes(itemClass)) {
            items.add(itemClass.cast(unwrapItem(n.getItem())));
        }
        return items;
    }

    public ViewNode getNodeByTitle(String title) {
        return findNodeByTitle(title, root);
    }

    public ViewNode findNodeByTitle(String title, ViewNode parentNode) {
        // The search includes parentNode itself, visited last; a missing title throws.
        Enumeration i = parentNode.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (node.getItem().getTitle().equals(title)) {
                return node;
            }
        }
        throw new RuntimeException("Item with title " + title + " not found for parent " + parentNode.getItem());
    }

    public boolean hasNodeTitled(String title, ViewNode parentNode) {
        Enumeration i = parentNode.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (node.getItem().getTitle().equals(title)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same matching as selectItem and throws when no node holds the item or its created
     * value.
     */
    public ViewNode getNode(ViewItem item) {
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (isNodeFor(item, node)) {
                return node;
            }
        }
        throw new RuntimeException("Item " + item + " not found in view selector");
    }

    public ViewNode getNode(JComponent component) {
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (node.getItem().getComponent() == component) {
                return node;
            }
        }
        throw new RuntimeException("Item with component " + component + " not found in view selector");
    }

    public ViewNode getNode(Class<? extends ViewItem> itemClass) {
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            // This is exact class equality, so an item of a subclass does not match.
            if (node.getItem().getItemClass() == itemClass) {
                return node;
            }
        }
        throw new RuntimeException("Item of class" + itemClass + " not found in view selector");
    }

    public Collection<ViewNode> getNodes(Class<? extends ViewItem> itemClass) {
        // Collects every exact match in postorder; the list is empty if none match.
        List<ViewNode> nodes = Lists.newArrayList();
        Enumeration i = root.depthFirstEnumeration();
        while (i.hasMoreElements()) {
            ViewNode node = (ViewNode) i.nextElement();
            if (node.getItem().getItemClass() == itemClass) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public void refreshItem(ViewItem item) {
        refreshNode(getNode(item));
    }

    public void refreshNode(ViewNode node) {
        // Tells the tree that this row's item changed, so the row is repainted and re-measured.
        treeModel.nodeChanged(node);
    }

    public void removeItem(ViewItem item) {
        removeNode(getNode(item));
    }

    public void removeNode(ViewNode node) {
        // If the removed node is selected, its parent gets selected afterwards
        ViewNode reselect = getSelectedNode() == node
                ? node.getParentNode() : null;

        // The selection test above must run first, because removing the node from the model drops
        // it from the tree's selection.
        treeModel.removeNodeFromParent(node);

        tree.forgetNode(node);

        // getComponent is called here, so a SupplierViewItem that has not loaded yet is loaded
        // during removal.
        cardPanel.remove(node.getItem().getComponent());

        if (reselect != null) {
            tree.selectNode(reselect);
        }
    }

    public JPanel getCardPanel() {
        return cardPanel;
    }

    public NavigationTree getTree() {
        return tree;
    }

    public void addItem(ViewItem item) {
        // Appends after the current last top-level row.
        addItemAt(item, root.getChildCount());
    }

    public void addItemAt(ViewItem item, int index) {
        insertItem(item, root, index);
        // Expanding the root keeps the top-level rows visible after insertion.
        tree.expandPath(new TreePath(root.getPath()));
    }

    public void addItems(List<? extends ViewItem> items) {
        for (ViewItem item : items) {
            addItem(item);
        }
    }

    public void addItemUnder(ViewItem item, ViewNode parentNode) {
        insertItem(item, parentNode, parentNode.getChildCount());
    }

    public void insertItem(ViewItem item, ViewNode parentNode, int insertAt) {
        ViewNode node = new ViewNode(item);

        treeModel.insertNodeInto(node, parentNode, insertAt);

        // Re-adding the same instance reuses its card name.
        String cardName = nextCardName(item);
        detachedCards.add(cardName);

        // Children are inserted recursively, each at the end of the new node.
        Collection<? extends ViewItem> children = item.getChildren();
        if (children != null) {
            for (ViewItem child : children) {
                addItemUnder(child, node);
            }
        }
    }

    private String nextCardName(ViewItem item) {
        // Names run 0, 1, 2 in order of first insertion and keep counting across reset, so they
        // stay unique.
        return cardNames.computeIfAbsent(item, t -> String.valueOf(nextCardId++));
    }

    void showItem(ViewItem item) {
        String cardName = cardNames.get(item);
        if (cardName == null) {
            throw new RuntimeException("Item " + item + " not found in view selector");
        }

        // True only on the first display after insertion, so the component is made transparent and
        // added just once.
        if (detachedCards.remove(cardName)) {
            // Make the component transparent before it is added as a card
            JComponent component = item.getComponent();
            SwingLafUtils.makeTransparentRecursive(component);
            cardPanel.add(component, cardName);
        }

        cardLayout.show(cardPanel, cardName);

        // Deactivation follows the card switch; showing the active item again gives it
        // onDeactivate and then onActivate.
        if (activeItem != null) {
            activeItem.onDeactivate();
        }
        item.onActivate();
        activeItem = item;

        // Listeners are notified only while the tree has a selection, and the set gives no
        // notification order.
        if (getSelectedNode() != null) {
            // Notify change listeners
            ChangeEvent changeEvent = new ChangeEvent(this);
            for (ChangeListener listener : changeListeners) {
                listener.stateChanged(changeEvent);
            }
        }
    }

    public ViewNode getSelectedNode() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            return (ViewNode) selectionPath.getLastPathComponent();
        }
        return null;
    }

    private JComponent createLayeredPane(Component scrollPane, Icon icon) {
        JLayeredPane pane = new FillLayeredPane();
        pane.setPreferredSize(viewportSize);
        pane.setMinimumSize(viewportSize);
        // The icon panel sits on the lower layer, so the tree's scroll pane paints over it.
        pane.add(new IconPanel(icon), JLayeredPane.DEFAULT_LAYER);
        pane.add(scrollPane, JLayeredPane.PALETTE_LAYER);
        return pane;
    }

    public void addChangeListener(ChangeListener listener) {
        // This is a HashSet, so adding the same listener twice registers it only once.
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void resetSelection() {
        selectFirst();
        tree.refreshTree();
    }

    public int getFirstVisibleRow() {
        return tree.getFirstVisibleRow();
    }

    public void reset() {
        initModel();
        tree.setModel(treeModel);
        // This also removes the placeholder card, so setPlaceholder must be called again to show
        // one.
        cardPanel.removeAll();
        cardNames.clear();
        detachedCards.clear();
    }

    public int getSelectedIndex() {
        ViewNode groupNode = getGroupNode();
        if (groupNode == null) {
            return -1;
        }
        // Index of the selected row's group among the top-level rows: selecting b1 under the
        // second group gives 1, and no selection gives -1.
        return root.getIndex(groupNode);
    }

    public void selectIndex(int i) {
        // An index outside the top-level range throws from getChildAt.
        ViewNode child = (ViewNode) root.getChildAt(i);
        tree.selectNode(child);
    }

    public ViewSelectorRenderer createRenderer() {
        // Returns a new renderer bound to this selector on every call.
        return new ViewSelectorRenderer(this);
    }

    public void focusOrActivate() {
        // With focus already on the tree, the selected entry is activated; otherwise the tree gets the focus
        if (tree.hasFocus()) {
            getSelectedNode().getEffectiveItem().onSelect();
        } else {
            tree.requestFocusInWindow();
        }
        // Deferred so the highlighter runs after the pending focus change has been processed.
        EventQueue.invokeLater(FocusHighlighter::highlightFocusOwner);
    }

    public Object getSelectedValue() {
        ViewItem item = getSelectedItem();
        if (item != null) {
            // Loads a lazy item's value if needed.
            return unwrapItem(item);
        }
        return null;
    }

    private class IconPanel extends JPanel {

        private JLabel iconLabel;
        private int iconHeight;
        /**
         * -1 marks that no layout has happened yet; after the first layout the field keeps the
         * first computed label position.
         */
        private int labelY = -1;

        private IconPanel(Icon icon) {
            iconLabel = new JLabel(icon);
            iconHeight = iconLabel.getPreferredSize().height;
            setBackground(Color.WHITE);
            add(iconLabel);
        }

        @Override
        public void doLayout() {
            if (labelY == -1) {
                labelY = getHeight() - iconHeight;
            }
            // The icon never rises above its first position but follows the bottom edge as the
            // panel grows. With an icon height of 40 and a first height of 300, labelY is 260; a
            // height of 400 gives 360, while a height of 200 stays at 260.
            int y = Math.max(labelY, getHeight() - iconHeight);
            iconLabel.setBounds(0, y, getWidth(), iconHeight);
        }
    }

    public enum Orientation {
        /**
         * Horizontal places the text trailing the icon, leading-aligned, with a 10 pixel gap;
         * vertical places it below the icon, centred, with a 3 pixel gap. The renderer applies the
         * gap only to group rows.
         */
        HORIZONTAL(SwingConstants.CENTER, SwingConstants.TRAILING, SwingConstants.LEADING, 10),
        VERTICAL(SwingConstants.BOTTOM, SwingConstants.CENTER, SwingConstants.CENTER, 3);

        private int verticalTextPosition;
        private int horizontalTextPosition;
        private int horizontalAlignment;
        private int iconTextGap;

        private Orientation(int verticalTextPosition, int horizontalTextPosition, int horizontalAlignment, int iconTextGap) {
            this.verticalTextPosition = verticalTextPosition;
            this.horizontalTextPosition = horizontalTextPosition;
            this.horizontalAlignment = horizontalAlignment;
            this.iconTextGap = iconTextGap;
        }

        public int getVerticalTextPosition() {
            return verticalTextPosition;
        }

        public int getHorizontalTextPosition() {
            return horizontalTextPosition;
        }

        public int getHorizontalAlignment() {
            return horizontalAlignment;
        }

        public int getIconTextGap() {
            return iconTextGap;
        }
    }
}
