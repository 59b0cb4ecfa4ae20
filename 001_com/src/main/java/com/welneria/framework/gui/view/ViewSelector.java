package com.welneria.framework.gui.view;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.FocusHighlighter;
import com.welneria.framework.gui.FullSizeLayeredPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ArrowScrollPane;
import com.welneria.framework.gui.laf.LafUtil;
import com.welneria.framework.gui.lazy.LazyItem;
import com.welneria.framework.gui.undo.UndoRedoActions;
import com.welneria.framework.listener.Lazy;
import com.welneria.framework.locale.Language;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with a tree of items on the left; selecting a node shows that item's component as a card
 * in the card panel.
 */
@SuppressWarnings("serial") public class ViewSelector extends JPanel {
	public static final String SELECTOR_COMPONENT_NAME = "viewSelector";
	private static final String CARD_NO_SELECTION = "noSelection";
	public static final String VIEW_PANEL_NAME = "viewPanel";
	private static final Color CONTROL_BACKGROUND =
			new LazyUiManagerColor("control", new Color(250, 250, 250), null);
	private Dimension size;
	private ItemTree tree;
	private Orientation orientation = Orientation.HORIZONTAL;
	private DefaultTreeModel treeModel;
	private ItemNode rootNode;
	private CardLayout cardLayout;
	private JPanel cardPanel;
	/**
	 * Keyed by identity, so two items that are equal but distinct get separate cards.
	 */
	private IdentityHashMap<Item, String> idByItem = new IdentityHashMap<>();
	/**
	 * IDs whose component has not yet been added to the card panel; showItem adds it on first
	 * display and removes the ID.
	 */
	private Set<String> dirtyIds = new HashSet<>();
	private int nextId = 0;
	private int width;
	private Set<ChangeListener> changeListeners = new HashSet<>();
	private boolean selectionUpdating;
	private Item currentItem;
	private ViewNavigationHistory history = new ViewNavigationHistory(this);
	private IconLayerPanel iconItem;

	/**
	 * Create a new view selector.
	 * @param width the width of the view selector
	 */
	public ViewSelector(int width) {
		this(width, null);
	}

	/**
	 * Create a new view selector.
	 * @param width the width of the view selector
	 * @param icon the icon to display at the bottom of the background as a decoration
	 */
	public ViewSelector(int width, Icon icon) {
		this.width = width;
		setName(SELECTOR_COMPONENT_NAME);
		size = new Dimension(width, 100);
		setOpaque(false);
		initTreeModel();
		tree = createTree(treeModel);
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		cardPanel.setName(VIEW_PANEL_NAME);
		cardPanel.setBackground(CommonIcons.getPanelBackground());
		cardPanel.setMinimumSize(CommonIcons.MINIMUM_SIZE);
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				((ItemNode)event.getPath().getLastPathComponent()).getItem().expanded();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
			}
		});
		setLayout(new BorderLayout());
		add(buildTreePane(icon), BorderLayout.CENTER);
	}

	/**
	 * Returns the scaled view width.
	 * @param width the reference view width
	 * @return the scaled view width
	 */
	public static int scaleWidth(int width) {
		// Scales relative to the reference width of this label, so wider fonts widen the selector.
		return scaleForText(width, "Application Settings", 106);
	}

	/**
	 * Returns a scaled view width that is suitable for the given label.
	 * @param width the reference view width
	 * @param item the string to use for calculating the scaling factor
	 * @param itemWidth the reference width of the string
	 * @return the scaled view width
	 */
	public static int scaleForText(int width, String item, int itemWidth) {
		// scale according to the Tree.font UI property
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		int length = (int) UIManager.getFont("Tree.font").getStringBounds(item, frc).getWidth();
		// The factor is never below 1: for width 200 and a label 212 pixels wide against 106, the
		// result is 400.
		return Math.round(width * Math.max(1f, fontScaleFactor() * length / itemWidth));
	}

	private static float fontScaleFactor() {
		if (Language.current() == Language.GERMAN) {
			return 1.1f;
		} else {
			return 1f;
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (hasPartialBorder()) {
			setBorder(new PartialLineBorder(new LazyUiManagerColor("Separator.foreground"), 1, LafUtil.isModernLaf() ? 0 : 1));
		}
		// updateUI runs from the JPanel constructor before field initializers, so idByItem can
		// still be null here.
		if (idByItem != null) {
			for (Map.Entry<Item, String> entry : idByItem.entrySet()) {
				// Only components not yet added to the card panel are updated here; cards already
				// in the panel are reached through the normal component tree.
				if (dirtyIds.contains(entry.getValue())) {
					Item item = entry.getKey();
					// Uninitialized lazy items are skipped so that updating the look and feel does
					// not force their components to be created.
					if (!(item instanceof Lazy) || ((Lazy)item).isCreated()) {
						SwingUtilities.updateComponentTreeUI(item.getComponent());
					}
				}
			}
		}
	}

	protected boolean hasPartialBorder() {
		return false;
	}

	public void setEmptyComponent(JComponent component) {
		cardPanel.add(component, CARD_NO_SELECTION);
		cardLayout.show(cardPanel, CARD_NO_SELECTION);
	}

	/** Creates the tree component for this view selector. */
	protected ItemTree createTree(DefaultTreeModel treeModel) {
		return new ItemTree(treeModel, this);
	}

	protected JComponent buildTreePane(Icon icon) {
		return createLayeredPane(createScrollPane(), icon);
	}

	private ArrowScrollPane createScrollPane() {
		ArrowScrollPane scrollPane = new ArrowScrollPane(tree, 20, 31) {
			@Override
			protected void updateButtonState() {
				// When scrolled exactly to the tree's top offset, the view is snapped back to the
				// origin instead of updating the scroll buttons.
				if (viewport.getViewPosition().y == ViewSelector.this.tree.getTopOffset()) {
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

	private void initTreeModel() {
		// The root holds a placeholder item and is not meant to be shown as a view.
		rootNode = new ItemNode(new PlaceholderItem());
		treeModel = new DefaultTreeModel(rootNode);
	}

	public Orientation getOrientation() {
		return orientation;
	}

	/** Returns {@code true} if the view selection is currently being updated. */
	public boolean isUpdatingSelection() {
		return selectionUpdating;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		((DefaultTreeModel)tree.getModel()).reload();
		tree.setAutoExpandEnabled(orientation == Orientation.HORIZONTAL);
	}

	public int getViewWidth() {
		return width;
	}

	/** Returns the selected item in the selector. */
	public Item getSelectedItem() {
		ItemNode node = getSelectionNode();
		if (node != null) {
			return node.getItem();
		} else {
			return null;
		}
	}

	/** Returns the parent item of the selected item. */
	public Item getParentItem() {
		ItemNode node = getSelectionNode();
		if (node != null) {
			ItemNode parentNode = node.getParentNode();
			if (parentNode != null) {
				return parentNode.getItem();
			}
		}
		return null;
	}

	/** Returns the next sibling item of the selected item. */
	public Item getNextSiblingItem() {
		ItemNode node = getSelectionNode();
		if (node != null) {
			ItemNode nextNode = (ItemNode) node.getNextSibling();
			if (nextNode != null) {
				return nextNode.getItem();
			}
		}
		return null;
	}

	/** Returns the top-level node for the selected item. */
	public ItemNode getTopLevelNode() {
		ItemNode node = getSelectionNode();
		if (node != null) {
			// Path index 0 is the root, so index 1 is the top-level ancestor; if the root itself
			// were selected this would fail.
			return (ItemNode) node.getPath()[1];
		}
		return null;
	}

	/** Refreshes the selected item. */
	public void refreshSelection() {
		ItemNode node = getSelectionNode();
		if (node != null) {
			// The flag lets listeners tell this re-selection apart from a user-driven change;
			// clearing first forces the tree to fire a new selection.
			selectionUpdating = true;
			try {
				tree.clearSelection();
				tree.selectItem(node);
			} finally {
				selectionUpdating = false;
			}
		}
	}

	/**
	 * Selects the first item of the item tree.
	 */
	public void selectFirst() {
		if (rootNode.getChildCount() > 0) {
			ItemNode firstNode = (ItemNode) rootNode.getChildAt(0);
			tree.clearSelection();
			tree.selectItem(firstNode);
		}
	}

	/** Returns an iterator that iterates over all items in the tree. */
	public Iterable<Item> getAllItems() {
		return getItemsUnder(rootNode);
	}

	/** Returns an iterator that iterates over all items in a subtree of the tree. */
	public Iterable<Item> getItemsUnder(ItemNode node) {
		return () -> {
			Enumeration treeIterator = node.preorderEnumeration();
			// The enumeration always starts with the node itself, so one element is dropped before
			// collecting.
			treeIterator.nextElement();  // skip the node itself
			return Collections.list(treeIterator).stream().map(itemNode -> ((ItemNode)itemNode).getItem()).iterator();
		};
	}

	/** Selects the given item in the selector. */
	public void selectItem(Item item) {
		selectItem(item, false);
	}

	/**
	 * Selects the given item in the selector.
	 * @param focus true to send the {@link Item#onFocus()} event after selecting the item
	 */
	public void selectItem(Item item, boolean focus) {
		if (item == null) {
			return;
		}

		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			// Matches by identity or through an initialized delegating item's target; depth-first
			// order means descendants are checked before their parents.
			if (matchesNode(item, node)) {
				tree.selectItem(node);
				if (focus) {
					node.getItem().onFocus();
				}
				return;
			}
		}
		// Unknown non-null items are an error, while a null item is silently ignored.
		throw new RuntimeException("Item " + item + " not found in view selector");
	}

	/** Returns {@code true} if the item of the given node matches the given item. */
	public boolean matchesNode(Item item, ItemNode node) {
		Item nodeItem = node.getItem();
		if (nodeItem == item) {
			return true;
		}

		// An uninitialized delegate never matches, so its target is not forced into being.
		return (nodeItem instanceof DelegatingItem && ((DelegatingItem)nodeItem).isContentLoaded() &&
				((DelegatingItem)nodeItem).getDelegate() == item);
	}

	/**
	 * Executes the given action for all items currently loaded to the tree.
	 */
	public void forEachItem(ItemAction action) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			action.visit(nodes.nextElement().getItem());
		}
	}

	/**
	 * Check if each item in the selector's item tree returns true when passed to the given predicate.
	 * @param filter the {@link ItemVisitor} to apply to each item
	 * @return {@code true} if the given filter returned {@code true} for each item in the tree,
	 * or {@code false} if the predicate returned false for at least one item
	 */
	public boolean allItemsMatch(ItemVisitor filter) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			Item item = nodes.nextElement().getItem();
			if (!filter.visit(item)) {
				return false;
			}
		}
		return true;
	}

	/** Selects the given node in the selector. */
	public void selectNode(ItemNode node) {
		tree.selectItem(node);
	}

	public boolean hasItemWithTitle(final String title) {
		return hasMatchingItem(item -> item.getLabel().equals(title));
	}

	/** Returns {@code true} if the tree contains an item matching the given predicate. */
	public boolean hasMatchingItem(ItemMatcher predicate) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			if (predicate.matches(node.getItem())) {
				return true;
			}
		}
		return false;
	}

	/** Returns {@code true} if an item is present in the tree. */
	public boolean isItemPresent(Item item) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			if (matchesNode(item, node)) {
				return true;
			}
		}
		return false;
	}

	/** Selects the Item with the given title showing it in the item's card panel. */
	public void selectItemByTitle(String title) {
		tree.selectItem(findNodeByTitle(title));
	}

	/** Selects the Item with the given component showing it in the item's card panel. */
	public void selectItemByComponent(JComponent component) {
		tree.selectItem(findNodeByComponent(component));
	}

	/** Selects the Item with the given class showing it in the item's card panel. */
	public void selectItemOfClass(Class<? extends Item> itemClass) {
		selectItemOfClass(itemClass, false);
	}

	/**
	 * Selects the Item with the given class showing it in the item's card panel.
	 * @param itemClass the class of item to select
	 * @param notify passed on to the tree when selecting the node
	 */
	public void selectItemOfClass(Class<? extends Item> itemClass, boolean notify) {
		tree.selectItem(findNodeOfClass(itemClass), notify);
	}

	/** Returns the delegate Item of the given class, or the Item itself if it has no delegate. */
	public <T extends Item> T getItem(Class<T> itemClass) {
		ItemNode node = findNodeOfClass(itemClass);
		// Throws if no node has this item class, and a ClassCastException if the resolved delegate
		// is not of that class.
		return itemClass.cast(node.getItem().resolveDelegate());
	}

	/** Returns a collection with the delegate Items of the given class, or the Items themselves if they have no delegates. */
	public <T extends Item> Collection<T> getItems(Class<T> itemClass) {
		List<T> delegateItems = new ArrayList<>();
		for (ItemNode node : findNodesOfClass(itemClass)) {
			delegateItems.add(itemClass.cast(node.getItem().resolveDelegate()));
		}
		return delegateItems;
	}

	/** Returns the node for the Item with the given title in the root. */
	public ItemNode findNodeByTitle(String title) {
		return findNodeByTitle(title, rootNode);
	}

	/** Returns the node for the Item with the given title. */
	public ItemNode findNodeByTitle(String title, ItemNode parentNode) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) parentNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			// The search includes the parent node itself, and the placeholder root has an empty
			// title.
			if (node.getItem().getLabel().equals(title)) {
				return node;
			}
		}
		throw new RuntimeException("Item with title " + title + " not found for parent " + parentNode.getItem());
	}

	/** Returns {@code true} if there is a node for an Item with the given title. */
	public boolean hasNodeWithTitle(String title, ItemNode parentNode) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) parentNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			if (node.getItem().getLabel().equals(title)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the node for the given item, or throws a RuntimeException if not found. */
	public ItemNode getNode(Item item) {
		ItemNode node = findNode(item);
		if (node != null) {
			return node;
		} else {
			throw new RuntimeException("Item " + item + " not found in view selector");
		}
	}

	/** Returns the node for the given item, or {@code null} if not found. */
	public ItemNode findNode(Item item) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			if (matchesNode(item, node)) {
				return node;
			}
		}
		return null;
	}

	/** Returns the node for the Item with the given component. */
	public ItemNode findNodeByComponent(JComponent component) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			if (node.getItem().getComponent() == component) {
				return node;
			}
		}
		throw new RuntimeException("Item with component " + component + " not found in view selector");
	}

	/** Returns the first node for an Item of the given class. */
	public ItemNode findNodeOfClass(Class<? extends Item> itemClass) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			// Compares the class each item reports, not its runtime class, and requires an exact
			// match.
			if (node.getItem().getItemClass() == itemClass) {
				return node;
			}
		}
		throw new RuntimeException("Item of class " + itemClass.getName() + " not found in view selector");
	}

	/** Returns the nodes of every Item of the given class. */
	public List<ItemNode> findNodesOfClass(Class<? extends Item> itemClass) {
		List<ItemNode> nodes = new ArrayList<>();
		@SuppressWarnings("unchecked") Enumeration<ItemNode> rootNodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (rootNodes.hasMoreElements()) {
			ItemNode node = rootNodes.nextElement();
			if (node.getItem().getItemClass() == itemClass) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/** Removes the given item from the view. */
	public void removeItem(Item item) {
		removeNode(getNode(item));
	}

	/** Notifies that the given node was changed. */
	public void fireNodeChanged(ItemNode node) {
		treeModel.nodeChanged(node);
	}

	/** Notifies that the structure of the given node has changed. */
	public void fireStructureChanged(ItemNode node) {
		treeModel.nodeStructureChanged(node);
	}

	/** Removes the given item and returns it. */
	public Item detachItem(Item item) {
		ItemNode node = getNode(item);
		removeNode(node);
		return node.getItem();
	}

	/** Removes the given node from the view. */
	public void removeNode(ItemNode node) {
		// select a selection node to replace the deleted node if it is selected
		ItemNode selectionNode = null;
		// The replacement is chosen before removal, while the node is still linked to its parent
		// and siblings.
		if (getSelectionNode() == node) {
			selectionNode = switch (node.getItem().getRemovalSelectionStrategy()) {
				case PARENT -> node.getParentNode();
				case PREVIOUS_SIBLING -> (ItemNode) node.getPreviousSibling();
			};
		}

		treeModel.removeNodeFromParent(node);
		tree.removeExpandedEntry(node);
		// only remove components for explicit card components, not for uninitialized lazy items
		Item item = node.getItem();
		// Lazy items that were never initialized have no component in the card panel, so asking
		// for one would only create it.
		if (ownsComponent(item)) {
			cardPanel.remove(item.getComponent());
		}

		if (selectionNode != null) {
			tree.selectItem(selectionNode);
		}
	}

	private boolean ownsComponent(Item item) {
		// Every item that is not an uninitialized lazy item counts as owning a card component.
		return !(item instanceof LazyItem && !((LazyItem)item).isLoaded());
	}

	/** Returns the card panel where the Items' components are shown. */
	public JPanel getCardPanel()
	{
		return cardPanel;
	}

	/** Returns the main tree of the view selector. */
	public NavigationTree getTree() {
		return tree;
	}

	/** Adds a top-level item to the view. */
	public void addItem(Item item) {
		addItem(item, rootNode.getChildCount());
	}

	/** Adds a top-level item to the view at the given position. */
	public void addItem(Item item, int index) {
		insertItem(item, rootNode, index);
		// The root path is expanded so that new top-level items become visible.
		tree.expandPath(new TreePath(rootNode.getPath()));
	}

	/** Adds top-level items to the view. */
	public void addItems(List<? extends Item> items) {
		for (Item item : items) {
			addItem(item);
		}
	}

	/** Adds a child item to the view. */
	public void addChildItem(Item item, ItemNode parent) {
		insertItem(item, parent, parent.getChildCount());
	}

	/** Inserts the item as a child of the given parent node at the given index. */
	public void insertItem(Item item, ItemNode parentNode, int index) {
		ItemNode node = new ItemNode(item);
		treeModel.insertNodeInto(node, parentNode, index);
		// The same item keeps its ID when added again, so its card key stays stable across
		// reorders.
		String key = idFor(item);
		// Marked as not yet added, so its component is added to the card panel the next time it is
		// shown.
		dirtyIds.add(key);
		Collection<? extends Item> childItems = item.getChildren();
		if (childItems != null) {
			for (Item childItem : childItems) {
				addChildItem(childItem, node);
			}
		}
	}

	/** Returns a unique ID for the given item. */
	private String idFor(Item item) {
		// IDs are sequential numbers as strings, reset only by creating a new selector; clear does
		// not reset nextId.
		return idByItem.computeIfAbsent(item, i -> String.valueOf(nextId++));
	}

	/** Shows the card panel associated with the given Item. */
	void showItem(Item item) {
		String key = idByItem.get(item);
		if (key == null) {
			throw new RuntimeException("Item " + item + " not found in view selector");
		}
		// remove returns true only the first time, so each component is added to the card panel at
		// most once.
		if (dirtyIds.remove(key)) {
			// the component is added to the card panel when it is shown for the first time
			JComponent component = item.getComponent();
			SwingUtils.makeTransparentRecursive(component);
			cardPanel.add(component, key);
		}
		cardLayout.show(cardPanel, key);
		// Deselection of the old item happens before history recording and before currentItem
		// changes.
		if (currentItem != null) {
			currentItem.onDeselected();
		}
		item.onSelected();
		history.recordNavigation(currentItem, item);
		currentItem = item;

		// Listeners are notified only when the tree has a selection, not when an item is shown
		// without one.
		if (getSelectionNode() != null) {
			ChangeEvent changeEvent = new ChangeEvent(this);
			for (ChangeListener changeListener : changeListeners) {
				changeListener.stateChanged(changeEvent);
			}
		}
	}

	public ItemNode getSelectionNode() {
		TreePath treePath = tree.getSelectionPath();
		if (treePath != null) {
			return (ItemNode) treePath.getLastPathComponent();
		} else {
			return null;
		}
	}

	/**
	 * Creates the layered pane stacking the tree scroll pane over the icon background panel.
	 * @see FullSizeLayeredPane
	 */
	private JComponent createLayeredPane(JComponent scrollPane, Icon icon) {
		JLayeredPane layeredPane = new FullSizeLayeredPane();
		layeredPane.setPreferredSize(size);
		layeredPane.setMinimumSize(size);
		iconItem = new IconLayerPanel(icon);
		layeredPane.add(iconItem, JLayeredPane.DEFAULT_LAYER);
		layeredPane.add(scrollPane, JLayeredPane.PALETTE_LAYER);
		return layeredPane;
	}

	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}

	public void resetView() {
		selectFirst();
		tree.clearExpandedPaths();
	}

	public int getVisibleRowCount() {
		return tree.getChildCount2();
	}

	/**
	 * A fresh root and model replace the old ones; card components and item IDs are dropped, so
	 * items added later get new cards.
	 */
	public void clear() {
		history.clear();
		initTreeModel();
		tree.setModel(treeModel);
		cardPanel.removeAll();
		idByItem.clear();
		dirtyIds.clear();
	}

	/** Returns the index of the top-level node for the selected item. */
	public int getSelectedIndex() {
		ItemNode node = getTopLevelNode();
		if (node != null) {
			return rootNode.getIndex(node);
		} else {
			return -1;
		}
	}

	/** Selects the top-level node at the given index. */
	public void selectTopLevel(int index) {
		ItemNode node = (ItemNode) rootNode.getChildAt(index);
		tree.selectItem(node);
	}

	public NavigationHelper getNavigationHelper() {
		return new NavigationHelper(this);
	}

	public void focusView() {
		if (tree.hasFocus()) {
			// Assumes a node is selected while the tree has focus; otherwise focus is requested
			// first and the item is not notified.
			getSelectionNode().getEffectiveItem().onFocus();
		} else {
			tree.requestFocusInWindow();
		}
		EventQueue.invokeLater(FocusHighlighter::highlightFocusOwner);
	}

	public Object getSelectedDelegate() {
		Item item = getSelectedItem();
		if (item != null) {
			return item.resolveDelegate();
		} else {
			return null;
		}
	}

	/** Returns a panel containing the view selector and the card panel with the selected item's contents. */
	public JPanel createLayoutPanel() {
		JPanel layoutPanel = new JPanel(new MigLayout("insets 0, wrap", "[]0[]0[grow]", "[grow]0[]"));
		layoutPanel.add(this, "growy");
		layoutPanel.add(SwingUtils.verticalSeparator(), "growy");
		cardPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		layoutPanel.add(cardPanel, "grow");
		layoutPanel.add(SwingUtils.horizontalSeparator(), "spanx, growx");
		cardPanel.setOpaque(false);
		cardPanel.setMinimumSize(CommonIcons.MINIMUM_SIZE);
		return layoutPanel;
	}

	/**
	 * Performs back navigation in the view navigation history or the navigation history of the selected item.
	 */
	public void handleBackButton(MouseEvent e) {
		// Back inside the selector walks the view history; inside the selected item's component it
		// uses that item's own history, if any.
		if (CommonIcons.isEventInside(e, this)) {
			history.undo();
		} else if (isInSelectedComponent(e)) {
			UndoRedoActions undoRedoActions = getSelectedItem().getNavigationHistory(e);
			if (undoRedoActions != null) {
				undoRedoActions.undo();
			}
		}
	}

	/**
	 * Performs forward navigation in the view navigation history or the navigation history of the selected item.
	 */
	public void handleForwardButton(MouseEvent e) {
		if (CommonIcons.isEventInside(e, this)) {
			history.redo();
		} else if (isInSelectedComponent(e)) {
			UndoRedoActions undoRedoActions = getSelectedItem().getNavigationHistory(e);
			if (undoRedoActions != null) {
				undoRedoActions.redo();
			}
		}
	}

	private boolean isInSelectedComponent(MouseEvent e) {
		Item item = getSelectedItem();
		if (item != null) {
			return CommonIcons.isEventInside(e, item.getComponent());
		} else {
			return false;
		}
	}

	public void expandAll() {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			ItemNode node = nodes.nextElement();
			if (!node.isInGroup()) {
				expandNode(node);
			}
		}
	}

	/** Expands the given node in the tree. */
	public void expandNode(ItemNode node) {
		tree.expandPath(new TreePath(node.getPath()));
	}

	/** Reorders the children of the given node based on the given order. */
	public void reorderChildren(ItemNode node, List<Item> order) {
		Item selectedItem = getSelectedItem();
		List<Item> childItems = childItems(node);
		clearChildren(node);
		// Children missing from the order get index -1 and sort before all listed ones; the sort
		// is stable among them.
		childItems.sort(Comparator.comparingInt(order::indexOf));
		for (Item item : childItems) {
			addChildItem(item, node);
		}
		// Re-adding the nodes drops the selection, so the previously selected item is selected
		// again if it was among the children.
		if (childItems.contains(selectedItem)) {
			selectItem(selectedItem);
		}
	}

	private static List<Item> childItems(ItemNode parent) {
		@SuppressWarnings("unchecked") Enumeration<ItemNode> nodes = (Enumeration) parent.children();
		List<Item> result = new ArrayList<>();
		while (nodes.hasMoreElements()) {
			result.add(nodes.nextElement().getItem());
		}
		return result;
	}

	/** Removes all children of the given parent node. */
	public void clearChildren(ItemNode parent) {
		int count = parent.getChildCount();
		int[] childIndices = new int[count];
		Object[] removedChildren = new Object[count];
		for (int i = 0; i < count; i++) {
			childIndices[i] = i;
			removedChildren[i] = parent.getChildAt(i);
		}
		parent.removeAllChildren();
		// Children are detached directly, so the model must be told; indices are the original
		// positions 0 to count - 1.
		treeModel.nodesWereRemoved(parent, childIndices, removedChildren);
	}

	public void applyBackground() {
		if (iconItem != null) {
			iconItem.setBackground(CONTROL_BACKGROUND);
		}
	}

	public boolean isSelectionAllowed() {
		return true;
	}

	/**
	 * A layout panel for the view selector background icon.
	 * Uses a custom layout that places the icon at the bottom.
	 */
	private static class IconLayerPanel extends JPanel {
		private JLabel iconLabel;
		private int componentHeight;
		private int centerY = -1;

		private IconLayerPanel(Icon icon) {
			iconLabel = new JLabel(icon);
			componentHeight = iconLabel.getPreferredSize().height;
			setBackground(CommonIcons.getPanelBackground());
			add(iconLabel);
		}

		@Override
		public void doLayout() {
			// The first layout fixes the icon position; later the icon stays there unless the
			// panel shrinks, then it sticks to the bottom edge.
			if (centerY == -1) {
				centerY = getHeight() - componentHeight;
			}
			int y = Math.max(centerY, getHeight() - componentHeight);
			iconLabel.setBounds(0, y, getWidth(), componentHeight);
		}
	}

	/** Horizontal or vertical orientation. */
	public enum Orientation {
		/**
		 * Insets in top, right, bottom, left order.
		 */
		HORIZONTAL(0, 11, 10, 10),
		VERTICAL(3, 0, 0, 3);

		private final int top;
		private final int right;
		private final int bottom;
		private final int left;

		Orientation(int top, int right, int bottom, int left) {
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.left = left;
		}

		public int getTop() {
			return top;
		}

		public int getRight() {
			return right;
		}

		public int getBottom() {
			return bottom;
		}

		public int getLeft() {
			return left;
		}
	}
}
