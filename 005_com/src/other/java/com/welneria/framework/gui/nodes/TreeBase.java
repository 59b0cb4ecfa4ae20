/*
 * Hosts a navigation tree of Node2 items beside a card panel that shows the selected item's
 * component, and keeps the two in step. Items enter through insertItemUnder, which wraps each in a
 * TreeNodeInfo, gives it a numeric card key and recursively adds its getChildItems; a component
 * joins the card panel only the first time showItem displays it. showItem also drives the onHide
 * and onShow callbacks, the selection history used by the mouse back and forward buttons, and the
 * change listeners. Most lookups walk the model in postorder from the hidden root, whose item is
 * an EmptyNode, so that root is visited as well.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.FocusHighlighter;
import com.welneria.framework.gui.FullSizeLayeredPane;
import com.welneria.framework.gui.SortIcons;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.laf.LafHelper;
import com.welneria.framework.gui.undo2.UndoRedoControls;
import com.welneria.framework.listener.Lazy;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class TreeBase extends JPanel {
    public static final String viewSelectorName = "viewSelector";
    private static final String noSelectionName = "noSelection";
    public static final String viewPanelName = "viewPanel";
    private Dimension size;
    private ViewSelectorTree tree;
    /**
     * Returns what an ItemHost's get() yields in place of the host; any other item is returned
     * unchanged.
     */
    public static Object unwrap(Node2 item) {
        return item instanceof ItemHost ? ((ItemHost) item).get() : item;
    }
    /**
     * Row label layout: HORIZONTAL places the text vertically centered after the icon with a
     * 10-pixel gap, VERTICAL places it below a centered icon with a 3-pixel gap;
     * ViewSelectorRenderer applies the gap only to group children.
     */
    public enum Orientation {
        HORIZONTAL(SwingConstants.CENTER, SwingConstants.TRAILING, SwingConstants.LEADING, 10),
        VERTICAL(SwingConstants.BOTTOM, SwingConstants.CENTER, SwingConstants.CENTER, 3);

        private final int textVerticalPosition;
        private final int textHorizontalPosition;
        private final int textAlignment;
        private final int iconGap;

        Orientation(int textVerticalPosition, int textHorizontalPosition, int textAlignment, int iconGap) {
            this.textVerticalPosition = textVerticalPosition;
            this.textHorizontalPosition = textHorizontalPosition;
            this.textAlignment = textAlignment;
            this.iconGap = iconGap;
        }

        public int getTextVerticalPosition() {
            return textVerticalPosition;
        }

        public int getTextHorizontalPosition() {
            return textHorizontalPosition;
        }

        public int getTextAlignment() {
            return textAlignment;
        }

        public int getIconGap() {
            return iconGap;
        }
    }

    private Orientation orientation = Orientation.HORIZONTAL;
    private DefaultTreeModel treeModel;
    private TreeNodeInfo rootNode;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Card key per item, compared by identity so two equal but distinct items get separate cards;
     * entries stay until clear().
     */
    private IdentityHashMap<Node2, String> itemKeys = new IdentityHashMap<>();
    // keys of items whose component has not been added to the card panel yet
    private Set<String> usedKeys = new HashSet<>();
    /**
     * Next key to hand out; clear() does not reset it, so keys stay unique across reloads.
     */
    private int keyCounter;
    private int width;
    private Set<ChangeListener> changeListeners = new HashSet<>();
    /**
     * True only while refreshSelection reselects the current node, exposed through
     * isUpdatingSelection.
     */
    private boolean updatingSelection;
    /**
     * Item last passed to showItem; it receives onHide when another item is shown.
     */
    private Node2 currentItem;
    private NavigationHistory navigationHistory = new NavigationHistory(this);

    /**
     * Selector width scaled to the current tree font, measured against a fixed reference label and
     * its expected width.
     */
    public static int scaledWidth(int scale) {
        return scaleForText(scale, "Application Settings", 106);
    }

    /**
     * Widens scale by how far text overflows referenceWidth in the Tree.font, never narrowing it:
     * a 159-pixel measurement against 106 gives a factor of 1.5, so scale 200 becomes 300, while a
     * 90-pixel measurement leaves 200 unchanged.
     */
    public static int scaleForText(int scale, String text, int referenceWidth) {
        // Measures in unscaled user space with antialiasing and fractional metrics enabled.
        FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);

        int width = (int)UIManager.getFont("Tree.font").getStringBounds(text, fontRenderContext).getWidth();
        return Math.round(scale * Math.max(1.0f, (1.0f * width) / referenceWidth));
    }

    /**
     * Order matters: size is set before createContent, which sizes the scroller and the layered
     * pane from it, initModel runs before createTree so the tree receives the new model, and the
     * tree exists before createScroller wraps it.
     */
    public TreeBase(int width, Icon watermark) {
        this.width = width;
        setName(viewSelectorName);
        size = new Dimension(width, 100);
        setOpaque(false);
        initModel();
        tree = createTree(treeModel);
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setName(viewPanelName);
        cardPanel.setBackground(SwingUtils.getControlBackgroundColor());
        cardPanel.setMinimumSize(SwingUtils.ZERO_SIZE);
        setLayout(new BorderLayout());
        add(createContent(watermark), BorderLayout.CENTER);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (hasPartialBorder()) {
            setBorder(new PartialLineBorder(new LazyUiManagerColor("Separator.foreground"), 1, LafHelper.isDarkLaf() ? 0 : 1));
        }
        if (itemKeys != null) {
            for (Iterator<Map.Entry<Node2, String>> iter = itemKeys.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<Node2, String> entry = iter.next();

                // Only items whose card is still pending are updated here, since their components
                // are not yet inside the card panel; Lazy items not yet created are skipped so no
                // component is requested from them.
                if (usedKeys.contains(entry.getValue())) {
                    Node2 item = entry.getKey();

                    if (!(item instanceof Lazy) || ((Lazy) item).isCreated()) {
                        SwingUtilities.updateComponentTreeUI(item.getComponent());
                    }
                }
            }
        }
    }

    protected boolean hasPartialBorder() {
        return false;
    }

    /**
     * Adds the component as the card shown when nothing is selected and shows it at once; clear()
     * removes it along with every other card.
     */
    public void setPlaceholder(JComponent component) {
        cardPanel.add(component, noSelectionName);
        cardLayout.show(cardPanel, noSelectionName);
    }

    /**
     * Subclasses may return their own tree; it receives the model built by initModel.
     */
    protected ViewSelectorTree createTree(DefaultTreeModel model) {
        return new ViewSelectorTree(model, this);
    }

    protected JComponent createContent(Icon watermark) {
        return wrapContent(createScroller(), watermark);
    }

    private SortIcons createScroller() {
        SortIcons scroller = new SortIcons(tree, 20, 31) {
            @Override
            protected void updateButtonState() {
                // When the view sits exactly one tree indent down, it snaps back to the top
                // instead of updating the buttons; any other position gets the normal update.
                if (viewport.getViewPosition().y == TreeBase.this.tree.getIndent()) {
                    viewport.setViewPosition(new Point(0, 0));
                } else {
                    super.updateButtonState();
                }
            }
        };

        scroller.setOpaque(false);
        scroller.setPreferredSize(size);
        scroller.setMinimumSize(size);
        return scroller;
    }

    /**
     * A fresh root holding an EmptyNode makes every top-level item a group child in TreeNodeInfo;
     * clear() also calls this.
     */
    private void initModel() {
        rootNode = new TreeNodeInfo(new EmptyNode());
        treeModel = new DefaultTreeModel(rootNode);
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public boolean isUpdatingSelection() {
        return updatingSelection;
    }

    /**
     * Reloading the model makes every row render again with the new text layout; expanding and
     * collapsing is allowed only in HORIZONTAL.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        ((DefaultTreeModel) tree.getModel()).reload();
        tree.setExpansionEnabled(orientation == Orientation.HORIZONTAL);
    }

    public int getViewWidth() {
        return width;
    }

    public Node2 getSelectedItem() {
        TreeNodeInfo selectedNode = getSelectedNode();
        return selectedNode != null ? selectedNode.getItem() : null;
    }

    /**
     * Neighbours follow TreeNodeInfo's selectable order, which skips group header rows; null when
     * nothing is selected or at either end.
     */
    public Node2 getPreviousItem() {
        TreeNodeInfo selectedNode = getSelectedNode();

        if (selectedNode != null) {
            TreeNodeInfo previous = selectedNode.getPreviousSelectable();
            return previous != null ? previous.getItem() : null;
        }

        return null;
    }

    public Node2 getNextItem() {
        TreeNodeInfo selectedNode = getSelectedNode();

        if (selectedNode != null) {
            TreeNodeInfo node = selectedNode.getNextSelectable();
            return node != null ? node.getItem() : null;
        }

        return null;
    }

    /**
     * Path index 0 is the root, so index 1 is the selected node's top-level ancestor: with root >
     * A > B and B selected, this returns A.
     */
    public TreeNodeInfo getTopLevelNode() {
        TreeNodeInfo selectedNode = getSelectedNode();
        return selectedNode != null ? (TreeNodeInfo) selectedNode.getPath()[1] : null;
    }

    /**
     * Clears and reselects the same node so the tree runs its selection handling again;
     * updatingSelection is set around it and reset in finally even if selecting throws, so
     * observers can tell the refresh from a user change.
     */
    public void refreshSelection() {
        TreeNodeInfo selectedNode = getSelectedNode();

        if (selectedNode != null) {
            updatingSelection = true;
            try {
                tree.clearSelection();
                tree.selectNode(selectedNode);
            } finally {
                updatingSelection = false;
            }
        }
    }

    /**
     * Selects the first top-level node; does nothing on an empty tree.
     */
    public void selectFirst() {
        if (rootNode.getChildCount() > 0) {
            TreeNodeInfo firstItem = (TreeNodeInfo) rootNode.getChildAt(0);
            tree.clearSelection();
            tree.selectNode(firstItem);
        }
    }

    public Iterable<Node2> getItems() {
        return itemsUnder(rootNode);
    }

    /**
     * Each iterator() call enumerates the subtree afresh in preorder and drops the first element,
     * startingNode itself, so only its descendants are produced.
     */
    public Iterable<Node2> itemsUnder(TreeNodeInfo startingNode) {
        return () -> {
            Enumeration nodes = startingNode.preorderEnumeration();
            nodes.nextElement();
            return Collections.list(nodes).stream().map(node -> ((TreeNodeInfo) node).getItem()).iterator();
        };
    }

    /**
     * Visits in postorder, children before their parents, with the root's EmptyNode item last.
     */
    public void forEachItem(NodeAction action) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            action.visit(info.getItem());
        }
    }

    /**
     * Stops at the first item the visitor rejects; true only if every item, the root's EmptyNode
     * included, is accepted.
     */
    public boolean allItemsMatch(NodeVisitor visitor) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (!visitor.visit(info.getItem())) {
                return false;
            }
        }

        return true;
    }

    public void selectNode(TreeNodeInfo node) {
        tree.selectNode(node);
    }

    /**
     * Exact, case-sensitive title comparison over every node, root included.
     */
    public boolean hasItemTitled(String title) {
        return anyItemMatches(item -> item.getTitle().equals(title));
    }

    public boolean anyItemMatches(ItemMatcher matcher) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (matcher.matches(info.getItem())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the identity rule of matchesNode, so an equal but distinct item is not found.
     */
    public boolean containsItem(Node2 item) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (matchesNode(item, info)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A node matches by identity of its item, or when its ItemHost has already created its object
     * and that object is the item; a host not yet created never matches, so a lookup by hosted
     * object does not force creation.
     */
    public boolean matchesNode(Node2 item, TreeNodeInfo node) {
        Node2 nodeItem = node.getItem();
        if (nodeItem == item) {
            return true;
        }

        if (nodeItem instanceof ItemHost) {
            ItemHost<?> itemHost = (ItemHost) nodeItem;
            return itemHost.isCreated() && itemHost.get() == item;
        }

        return false;
    }

    public void selectItem(Node2 item) {
        selectItem(item, false);
    }

    /**
     * Null is ignored and an item that matches no node throws. With doubleClick the node's own
     * item, which may be the ItemHost rather than the hosted object, is activated after it is
     * selected.
     */
    public void selectItem(Node2 item, boolean doubleClick) {
        if (item == null) {
            return;
        }

        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (matchesNode(item, info)) {
                tree.selectNode(info);
                if (doubleClick) {
                    info.getItem().activate();
                }
                return;
            }
        }

        throw new RuntimeException("Item " + item + " not found in view selector");
    }

    public void selectTitled(String title) {
        tree.selectNode(getNodeByTitle(title));
    }

    public void selectComponent(JComponent component) {
        tree.selectNode(getNodeForComponent(component));
    }

    public void selectClass(Class<? extends Node2> itemClass) {
        selectClass(itemClass, false);
    }

    /**
     * Shows the first exact getItemClass match in postorder; a class with no match throws.
     */
    public void selectClass(Class<? extends Node2> itemClass, boolean focus) {
        TreeNodeInfo item = getNodeForClass(itemClass);
        tree.showNode(item, focus);
    }

    /**
     * The cast applies to the unwrapped value, so for an ItemHost the hosted object must be a T.
     */
    public <T extends Node2> T getItem(Class<T> itemClass) {
        return itemClass.cast(unwrap(getNodeForClass(itemClass).getItem()));
    }

    /**
     * Collects every exact class match in postorder, each unwrapped and cast the same way; empty
     * when none match.
     */
    public <T extends Node2> Collection<T> getItems(Class<T> itemClass) {
        List<T> results = new ArrayList<>();

        List<TreeNodeInfo> info = getNodesForClass(itemClass);

        for (TreeNodeInfo info2 : info) {
            results.add(itemClass.cast(unwrap(info2.getItem())));
        }

        return results;
    }

    public TreeNodeInfo getNodeByTitle(String title) {
        return findNodeByTitle(title, rootNode);
    }

    /**
     * Searches the subtree in postorder, so descendants are checked before parent itself; the
     * first equal title wins and a miss throws, while hasTitleUnder returns false instead.
     */
    public TreeNodeInfo findNodeByTitle(String title, TreeNodeInfo parent) {
        Enumeration descendants = parent.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (info.getItem().getTitle().equals(title)) {
                return info;
            }
        }

        throw new RuntimeException("Item with title " + title + " not found for parent " + parent.getItem());
    }

    public boolean hasTitleUnder(String title, TreeNodeInfo parent) {
        Enumeration descendants = parent.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (info.getItem().getTitle().equals(title)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throwing wrapper around findNode for callers that require the item to be present.
     */
    public TreeNodeInfo getNode(Node2 item) {
        TreeNodeInfo nodeInfo = findNode(item);

        if (nodeInfo != null) {
            return nodeInfo;
        }

        throw new RuntimeException("Item " + item + " not found in view selector");
    }

    public TreeNodeInfo findNode(Node2 item) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (matchesNode(item, info)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Calls getComponent on each visited item until one returns this exact instance; a miss
     * throws.
     */
    public TreeNodeInfo getNodeForComponent(JComponent component) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (info.getItem().getComponent() == component) {
                return info;
            }
        }

        throw new RuntimeException("Item with component " + component + " not found in view selector");
    }

    public TreeNodeInfo getNodeForClass(Class<? extends Node2> itemClass) {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (info.getItem().getItemClass() == itemClass) {
                return info;
            }
        }

        throw new RuntimeException("Item of class " + itemClass.getName() + " not found in view selector");
    }

    public List<TreeNodeInfo> getNodesForClass(Class<? extends Node2> itemClass) {
        List<TreeNodeInfo> results = new ArrayList<>();
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (info.getItem().getItemClass() == itemClass) {
                results.add(info);
            }
        }

        return results;
    }

    public void refreshItem(Node2 item) {
        TreeNodeInfo node = getNode(item);
        refreshNode(node);
    }

    public void refreshNode(TreeNodeInfo node) {
        treeModel.nodeChanged(node);
    }

    public void removeItem(Node2 item) {
        TreeNodeInfo node = getNode(item);
        removeNode(node);
    }

    /**
     * The selection is read before the node leaves the model, because removing it changes the
     * tree's selection; a removed selected node is replaced by its parent.
     */
    public void removeNode(TreeNodeInfo node) {
        TreeNodeInfo selectAfterRemoval = null;
        if (getSelectedNode() == node) {
            selectAfterRemoval = node.getParentNode();
        }
        treeModel.removeNodeFromParent(node);
        tree.removeEntriesFor(node);
        // Container.remove does nothing for a component that was never added, as for an item never
        // shown.
        cardPanel.remove(node.getItem().getComponent());

        if (selectAfterRemoval != null) {
            tree.selectNode(selectAfterRemoval);
        }
    }

    public JPanel getCardPanel() {
        return cardPanel;
    }

    public NavigationTree getTree() {
        return tree;
    }

    /**
     * Appends at the end of the top level.
     */
    public void addItem(Node2 item) {
        insertItem(item, rootNode.getChildCount());
    }

    /**
     * The root is expanded afterwards so new top-level rows are visible.
     */
    public void insertItem(Node2 item, int pos) {
        insertItemUnder(item, rootNode, pos);
        tree.expandPath(new TreePath(rootNode.getPath()));
    }

    public void addItems(List<? extends Node2> items) {
        for (Node2 d : items) {
            addItem(d);
        }
    }

    public void addChildItem(Node2 item, TreeNodeInfo parent) {
        insertItemUnder(item, parent, parent.getChildCount());
    }

    /**
     * The model insert fires the tree's events; the item's card then stays pending in usedKeys
     * until its first showItem. Children from getChildItems are appended recursively in collection
     * order, and a null collection means no children.
     */
    public void insertItemUnder(Node2 item, TreeNodeInfo parent, int index) {
        TreeNodeInfo childNode = new TreeNodeInfo(item);
        treeModel.insertNodeInto(childNode, parent, index);
        String key = keyFor(item);
        usedKeys.add(key);
        Collection<? extends Node2> childItems = item.getChildItems();
        if (childItems != null) {
            for (Node2 child : childItems) {
                addChildItem(child, childNode);
            }
        }
    }

    /**
     * Reinserting the same instance, as reorderChildren does, reuses its key: the first item gets
     * "0", the next "1", and so on.
     */
    private String keyFor(Node2 item) {
        return itemKeys.computeIfAbsent(item, n -> String.valueOf(keyCounter++));
    }

    /**
     * Only items inserted since the last clear() have a key; any other item throws here.
     */
    void showItem(Node2 item) {
        String key = itemKeys.get(item);
        if (key == null) {
            throw new RuntimeException("Item " + item + " not found in view selector");
        }

        // The first display adds the component, made transparent, under the item's key; later
        // displays only switch cards.
        if (usedKeys.remove(key)) {
            JComponent c = item.getComponent();
            SwingUtils.makeTransparentRecursive(c);
            cardPanel.add(c, key);
        }
        cardLayout.show(cardPanel, key);

        if (currentItem != null) {
            currentItem.onHide();
        }
        item.onShow();
        // The previous item is hidden before the new one is shown, and the pair is recorded before
        // currentItem is replaced so the history gets the old value.
        navigationHistory.recordSelection(currentItem, item);
        currentItem = item;

        // Listeners are told only while the tree has a selection.
        if (getSelectedNode() != null) {
            ChangeEvent event = new ChangeEvent(this);

            for (ChangeListener changeListener : changeListeners) {
                changeListener.stateChanged(event);
            }
        }
    }

    public TreeNodeInfo getSelectedNode() {
        TreePath selectionPath = tree.getSelectionPath();
        return selectionPath != null ? (TreeNodeInfo) selectionPath.getLastPathComponent() : null;
    }

    /**
     * Keeps the watermark label flush with the panel's bottom but never higher than where the
     * first layout placed it.
     */
    private static class BottomAlignedPanel extends JPanel {
        private JLabel label;
        private int labelHeight;
        private int baseY = -1;
        private BottomAlignedPanel(Icon icon) {
            label = new JLabel(icon);
            labelHeight = label.getPreferredSize().height;
            setBackground(SwingUtils.getControlBackgroundColor());
            add(label);
        }

        @Override
        public void doLayout() {
            // The first layout fixes baseY: height 500 and a 100-pixel label give 400. Shrinking
            // to 300 keeps y at 400, so the label is clipped from below rather than moving up;
            // growing to 700 moves it down to 600.
            if (baseY == -1) {
                baseY = getHeight() - labelHeight;
            }
            int y = Math.max(baseY, getHeight() - labelHeight);

            label.setBounds(
                    0,
                    y,
                    getWidth(), labelHeight);
        }
    }

    /**
     * The watermark panel sits in the default layer behind the scroller in the palette layer, and
     * the scroller is non-opaque, so the watermark shows through it.
     */
    private JComponent wrapContent(Component scroller, Icon watermark) {
        JLayeredPane p = new FullSizeLayeredPane();

        p.setPreferredSize(size);
        p.setMinimumSize(size);

        p.add(new BottomAlignedPanel(watermark), JLayeredPane.DEFAULT_LAYER);
        p.add(scroller, JLayeredPane.PALETTE_LAYER);
        return p;
    }

    /**
     * Listeners live in a HashSet, so adding one twice has no effect and notification order is
     * unspecified.
     */
    public void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    public void removeChangeListener(ChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    public void resetSelection() {
        selectFirst();
        tree.clearCache();
    }

    public int getRowCount() {
        return tree.getTopLevelCount();
    }

    /**
     * History is dropped first, then a new empty model is swapped in; the card panel loses every
     * card, placeholder included, and all keys are forgotten, though keyCounter keeps counting.
     */
    public void clear() {
        navigationHistory.clearHistory();
        initModel();
        tree.setModel(treeModel);
        cardPanel.removeAll();
        itemKeys.clear();
        usedKeys.clear();
    }

    /**
     * Index of the selected node's top-level ancestor among the root's children, or -1 with no
     * selection.
     */
    public int getSelectedIndex() {
        TreeNodeInfo node = getTopLevelNode();

        return node != null ? rootNode.getIndex(node) : -1;
    }

    /**
     * An index outside the root's children makes getChildAt throw.
     */
    public void selectIndex(int index) {
        TreeNodeInfo node = (TreeNodeInfo) rootNode.getChildAt(index);

        tree.selectNode(node);
    }

    public ViewSelectorRenderer createRenderer() {
        return new ViewSelectorRenderer(this);
    }

    /**
     * With focus already in the tree, activates what the selected row displays, which for a
     * collapsed one-child group is that child; otherwise it only moves focus to the tree. The
     * highlight is deferred so it runs after pending focus events.
     */
    public void activate() {
        if (tree.hasFocus()) {
            getSelectedNode().getDisplayedItem().activate();
        } else {
            tree.requestFocusInWindow();
        }
        EventQueue.invokeLater(FocusHighlighter::highlightFocusOwner);
    }

    public Object getSelectedTarget() {
        Node2 item = getSelectedItem();
        return item != null ? unwrap(item) : null;
    }

    /**
     * Lays out this selector, a vertical separator and the card panel in one row with zero gaps,
     * the card panel taking the extra space, and a horizontal separator spanning below. The card
     * panel itself is reconfigured here, made transparent with a 5-pixel empty border.
     */
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[grow]0[]"));

        panel.add(this, "growy");
        panel.add(SwingUtils.verticalSeparator(), "growy");

        cardPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(cardPanel, "grow");
        panel.add(SwingUtils.horizontalSeparator(), "spanx, growx");

        cardPanel.setOpaque(false);
        cardPanel.setMinimumSize(SwingUtils.ZERO_SIZE);
        return panel;
    }

    /**
     * A back-button event inside the selector steps its own selection history; over the selected
     * item's component it goes to that item's history, if the item supplies one. Events elsewhere
     * are ignored.
     */
    public void handleMouseBack(MouseEvent e) {
        if (SwingUtils.isEventWithin(e, this)) {
            navigationHistory.undoIfPossible();
        } else if (isOverSelected(e)) {
            UndoRedoControls navigationHistory = getSelectedItem().getNavigationHistory(e);

            if (navigationHistory != null) {
                navigationHistory.undoIfPossible();
            }
        }
    }

    /**
     * Same routing as handleMouseBack, stepping forward instead.
     */
    public void handleMouseForward(MouseEvent e) {
        if (SwingUtils.isEventWithin(e, this)) {
            navigationHistory.redoIfPossible();
        } else if (isOverSelected(e)) {
            UndoRedoControls navigationHistory = getSelectedItem().getNavigationHistory(e);

            if (navigationHistory != null) {
                navigationHistory.redoIfPossible();
            }
        }
    }

    private boolean isOverSelected(MouseEvent event) {
        Node2 selectedItem = getSelectedItem();

        return selectedItem != null ? SwingUtils.isEventWithin(event, selectedItem.getComponent()) : false;
    }

    /**
     * Expands every node except group children, so items directly under an EmptyNode, such as the
     * top level, are left as they are.
     */
    public void expandAll() {
        Enumeration descendants = rootNode.depthFirstEnumeration();

        while (descendants.hasMoreElements()) {
            TreeNodeInfo info = (TreeNodeInfo) descendants.nextElement();
            if (!info.isGroupChild()) {
                tree.expandPath(new TreePath(info.getPath()));
            }
        }
    }

    /**
     * Rebuilds the node's direct children in the order given, then restores the selection if it
     * was one of them. Items missing from order get index -1 and move to the front in their old
     * order, since List.sort is stable: children A, B, C with order [C, A] become B, C, A.
     * addChildItem rebuilds each child's subtree from getChildItems.
     */
    public void reorderChildren(TreeNodeInfo node, List<Node2> order) {
        Node2 selectedItem = getSelectedItem();
        List<Node2> items = itemsOf(node);
        clearChildren(node);
        items.sort(Comparator.comparingInt(order::indexOf));
        items.forEach(item -> addChildItem(item, node));

        if (items.contains(selectedItem)) {
            selectItem(selectedItem);
        }
    }

    private static List<Node2> itemsOf(TreeNodeInfo node) {
        Enumeration children = node.children();
        List<Node2> items = new ArrayList<>();

        while (children.hasMoreElements()) {
            TreeNodeInfo child = (TreeNodeInfo) children.nextElement();
            items.add(child.getItem());
        }

        return items;
    }

    /**
     * Children and their indices are captured before removeAllChildren detaches them, because
     * nodesWereRemoved needs both to tell listeners what went away. The card panel and keys are
     * left untouched.
     */
    public void clearChildren(TreeNodeInfo node) {
        int childCount = node.getChildCount();
        int[] childIndices = new int[childCount];
        Object[] children = new Object[childCount];

        for (int i = 0; i < childCount; i++) {
            childIndices[i] = i;
            children[i] = node.getChildAt(i);
        }

        node.removeAllChildren();
        treeModel.nodesWereRemoved(node, childIndices, children);
    }
}
