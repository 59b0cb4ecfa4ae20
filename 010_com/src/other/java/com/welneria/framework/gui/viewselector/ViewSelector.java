package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.ArrowScrollPane;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.FocusSupport;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.undo.NavigationHistory;
import com.welneria.framework.locale.Language;
import com.jidesoft.navigation.NavigationTree;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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

import javax.swing.JComponent;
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
 * A tree-based selector that shows the component of the selected view item in a card panel.
 */
public class ViewSelector extends JPanel
{
	/**
	 * Base width in unscaled pixels; the constructors take their own base width, so this is only a
	 * value callers may pass in.
	 */
	public static final int DEFAULT_WIDTH = 36;
	public static final String VIEW_SELECTOR_NAME = "viewSelector";

	private static final String NO_SELECTION_CARD = "noSelection";
	public static final String VIEW_PANEL_NAME = "viewPanel";

	/**
	 * Starts null and stays null until the first scale-change callback runs updateWidth, so the
	 * wrapper and scroll pane may get a null preferred size until then.
	 */
	private Dimension panelSize;	
	private ViewTree tree;
	private ViewSelector.Orientation orientation = ViewSelector.Orientation.HORIZONTAL;
	private DefaultTreeModel treeModel;
	private ViewNode rootNode;
	private CardLayout cardLayout;
	private JPanel cardPanel;
	/**
	 * Keyed by identity, so two items that are equal but distinct still get separate cards; the
	 * value is the card name used in cardPanel.
	 */
	private IdentityHashMap<ViewItem, String> itemKeys = new IdentityHashMap<ViewItem, String>();
	/**
	 * Keys whose item was inserted but whose component has not yet been added to the card panel;
	 * showItem adds the component on first display and removes the key.
	 */
	private Set<String> attachedKeys = new HashSet<String>();
	/**
	 * Never reset, not even by reset(), so card names stay unique for the life of the selector.
	 */
	private int keyCounter;
	private int baseWidth;
	private int width;
	private final boolean fontScaled;
	private Set<ChangeListener> changeListeners = new HashSet<ChangeListener>();
	/**
	 * True only while reselectCurrent clears and restores the selection, so listeners can ignore
	 * the transient empty selection.
	 */
	private boolean adjusting;
	private ViewItem currentItem;
	private ViewNavigationHandler navigationHandler = new ViewNavigationHandler(this);
	private JPanel wrapperPanel;
	private ArrowScrollPane scrollPane;

	/**
	 * Construct a new ViewSelector with the given base width.
	 * This is the width that the component will have relative
	 * to the default font size before any scaling is performed.
	 * 
	 * @param baseWidth the base width to use
	 */
	public ViewSelector(int baseWidth)
	{
		this(baseWidth, false);
	}

	/**
	 * Construct a new ViewSelector with the given base width and optional
	 * font scaling. If font scaling is enabled, this component will try to
	 * keep its width relative to its text.
	 * 
	 * @param baseWidth the base width to use
	 * @param fontScaled whether to scale by font size
	 */
	public ViewSelector(int baseWidth, boolean fontScaled)
	{
		this.baseWidth = baseWidth;
		this.fontScaled = fontScaled;
		// Registered before the tree and panels exist; updateWidth tolerates this because
		// applySize checks wrapperPanel and scrollPane for null.
		ComponentConfigurer.onScaleChange(this, ViewSelector::updateWidth);
		setName(VIEW_SELECTOR_NAME);
		setOpaque(false);
		
		initModel();
		tree = createTree(treeModel);
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		cardPanel.setName(VIEW_PANEL_NAME);
		cardPanel.setBackground(GuiUtils.getLazyTextColor());
		cardPanel.setMinimumSize(GuiUtils.ZERO_DIMENSION);
		
		tree.addTreeExpansionListener(new TreeExpansionListener()
		{
			@Override
			public void treeExpanded(TreeExpansionEvent event)
			{
				// The expanded path always ends in a ViewNode, because every node inserted into
				// this model is a ViewNode.
				ViewNode node = (ViewNode) event.getPath().getLastPathComponent();
				node.getItem().expanded();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event)
			{
				
			}
		});
		
		setLayout(new BorderLayout());
		add(createTreePanel(), BorderLayout.CENTER);
	}
	
	/**
	 * Recomputes the width of this component, scaled by the UI scale or,
	 * if font scaling is enabled, by the width of the reference text.
	 */
	private void updateWidth()
	{
		// With font scaling the width comes from the tree font and language, not from the UI scale
		// factor.
		width = fontScaled ? defaultWidth(baseWidth) : GuiUtils.scaleInt(baseWidth);
		applySize();
	}

	/**
	 * Initializes the size of this component and its child components.
	 * Called initially and when the width needs to be updated.
	 */
	private void applySize()
	{
		// Only the width matters; the height of 100 is a nominal value, and BorderLayout stretches
		// the panel vertically.
		panelSize = new Dimension(width, 100);
		
		if(wrapperPanel != null)
		{
			wrapperPanel.setPreferredSize(panelSize);
			wrapperPanel.setMinimumSize(panelSize);
		}
		
		if(scrollPane != null)
		{
			scrollPane.setPreferredSize(panelSize);
			scrollPane.setMinimumSize(panelSize);
		}
	}

	/**
	 * A convenience method to return the standard default width of the
	 * ViewSelector adjusted for font scale and size in the application's
	 * default locale.
	 * 
	 * @param baseWidth The base width to scale from
	 * @return The resulting width
	 */
	public static int defaultWidth(int baseWidth)
	{
		// Example: if "Application Settings" measures 106 px in the tree font, the factor is 1 and
		// baseWidth is returned unchanged; at 159 px the factor is 1.5, so 36 becomes 54.
		return scaleForText(baseWidth, "Application Settings", 106);
	}
	
	/**
	 * A convenience method to return a width by scaling a base width relative
	 * to a reference width for the given text. The base width is increased by
	 * the ratio of the width of the provided text in the tree font over the
	 * given reference width.
	 * 
	 * @param baseWidth The base width to scale from
	 * @param text The text to use to calculate the scale
	 * @param referenceWidth The reference width for scaling purposes
	 * @return The resulting width
	 */
	public static int scaleForText(int baseWidth, String text, int referenceWidth)
	{
		// Get the width of the given text at the initial font size.
		FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);
		// Measured with an identity transform, so the UI scale is ignored and only the font's own
		// size and the text decide the width.
		int textWidth = (int) UIManager.getFont("Tree.font").getStringBounds(text, context).getWidth();
		
		// Scale the actual width proportionally to the provided base width and reference width.
		// NOTE: Never make the tree narrower than the default width even if the text is small.
		return Math.round(baseWidth * Math.max(1f, (getLanguageScale() * textWidth / referenceWidth)));
	}

	/**
	 * Get the app's preferred width multiplier based on its language.
	 * 
	 * @return The language width multiplier (e.g. 1.1 == 110%)
	 */
	private static float getLanguageScale()
	{
		return Language.current() == Language.GERMAN ? 1.1f : 1;
	}

	// -------------------------------------------------------------------------
	// VIEW METHODS
	// -------------------------------------------------------------------------


	@Override
	public void updateUI()
	{
		super.updateUI();

		// updateUI runs from the JPanel constructor before the field initializers, so itemKeys can
		// still be null here.
		if(itemKeys != null)
		{
			for(Map.Entry<ViewItem, String> entry : itemKeys.entrySet())
			{
				// Attached keys belong to components never added to the card panel, which
				// updateComponentTreeUI does not reach; added components are refreshed through the
				// panel itself.
				if(attachedKeys.contains(entry.getValue()))
				{
					ViewItem item = entry.getKey();
					// Skipping uninitialized lazy items prevents getComponent from forcing their
					// creation just to update the look and feel.
					if(item instanceof com.welneria.framework.lazy.LazyValue && !((com.welneria.framework.lazy.LazyValue) item).isInitialized()) // not initialized
						continue;
					
					JComponent component = item.getComponent();
					SwingUtilities.updateComponentTreeUI(component);
				}
			}
		}
	}

	/**
	 * Shows an arbitrary component to the right of the tree.
	 * This can be used to show an empty panel or one that is
	 * selected in the tree, for example.
	 * 
	 * @param component The component to show
	 */
	public void showComponent(JComponent component)
	{
		// Every call adds under the same card name, and CardLayout keeps the last component added
		// for that name, so this replaces the previous no-selection component.
		cardPanel.add(component,  NO_SELECTION_CARD);
		cardLayout.show(cardPanel, NO_SELECTION_CARD);
	}

	/**
	 * Creates the tree to use for this selector.
	 * 
	 * @param model The model to use
	 * @return The tree created
	 */
	protected ViewTree createTree(DefaultTreeModel model)
	{
		return new ViewTree(model, this);
	}

	/**
	 * Creates and returns the component to show the navigation tree. This
	 * implementation wraps the tree in a scroll pane inside a wrapper panel.
	 * 
	 * @return The component to show the tree in
	 */
	protected JComponent createTreePanel()
	{
		return wrapComponent(createScrollPane());
	}

	/**
	 * Returns a scroll pane containing the selector's tree.
	 * 
	 * @return The scroll pane
	 */
	private ArrowScrollPane createScrollPane()
	{
		scrollPane = new ArrowScrollPane(tree, 20, 31)
		{
			@Override
			protected void updateButtonState()
			{
				// If the viewport stops exactly at the header offset, it snaps back to the top so
				// the header is not left partly hidden.
				if(viewport.getViewPosition().y == ViewSelector.this.tree.getHeaderOffset())
					viewport.setViewPosition(new Point(0, 0));
				else
					super.updateButtonState();
			}
		};

		scrollPane.setOpaque(false);
		scrollPane.setPreferredSize(panelSize);
		scrollPane.setMinimumSize(panelSize);
		return scrollPane;
	}

	/**
	 * Initializes the data model for the tree. Creates the root node and
	 * model object and resets these variables.
	 */
	private void initModel()
	{
		// The root item is never shown as a card; top-level items are the root's children.
		rootNode = new ViewNode(new RootItem());
		treeModel = new DefaultTreeModel(rootNode);
	}
	
	/**
	 * @return the orientation
	 */
	public ViewSelector.Orientation getOrientation()
	{
		return orientation;
	}
	
	/**
	 * Returns whether the current selection is being re-applied.
	 * During this time the selection is temporarily cleared and set again.
	 * 
	 * @return <code>true</code> if the selection is being re-applied, else <code>false</code>
	 */
	public boolean isAdjusting()
	{
		return adjusting;
	}

	/**
	 * @param orientation the orientation to set
	 */
	public void setOrientation(ViewSelector.Orientation orientation)
	{
		this.orientation = orientation;
		((DefaultTreeModel) tree.getModel()).reload();
		tree.setHorizontal(orientation == ViewSelector.Orientation.HORIZONTAL);
	}
	
	/**
	 * Get the width of this selector's panel.
	 * 
	 * @return the width
	 */
	public int getPanelWidth()
	{
		return width;
	}

	/**
	 * Returns the currently selected item, or <code>null</code> if
	 * none is selected.
	 * 
	 * @return the selected item
	 */
	public ViewItem getSelectedItem()
	{
		ViewNode selectedNode = getSelectedNode();
		return selectedNode != null ? selectedNode.getItem() : null;
	}

	/**
	 * Returns the parent of the currently selected item, or
	 * <code>null</code> if nothing is selected or the selected item
	 * has no parent item.
	 * 
	 * @return the parent item
	 */
	public ViewItem getParentItem()
	{
		ViewNode selectedNode = getSelectedNode();
		if(selectedNode != null)
		{
			ViewNode parentNode = selectedNode.getParentItemNode();
			return parentNode != null ? parentNode.getItem() : null;
		}
		
		return null;
	}

	/**
	 * Returns the sibling of the currently selected item directly after it,
	 * or <code>null</code> if nothing is selected or the selected item
	 * has no next sibling.
	 * 
	 * @return the next sibling item
	 */
	public ViewItem getNextSiblingItem()
	{
		ViewNode selectedNode = getSelectedNode();
		if(selectedNode != null)
		{
			ViewNode nextNode = selectedNode.getNextSiblingNode();
			return nextNode != null ? nextNode.getItem() : null;
		}
		
		return null;
	}
	
	/**
	 * Get the top-level ancestor of the currently selected item or
	 * null if nothing is selected.
	 * 
	 * @return The ancestor
	 */
	public ViewNode getTopLevelNode()
	{
		ViewNode selectedNode = getSelectedNode();
		if(selectedNode != null)
		{
			Object[] path = selectedNode.getPath();
			// path[0] is the root, so path[1] is the top-level ancestor. This assumes the
			// selection is never the root itself.
			return (ViewNode)path[1];
		}
		
		return null;
	}

	/**
	 * Select the current item again to force an update.
	 * If nothing is selected, this method does nothing.
	 */
	public void reselectCurrent()
	{
		ViewNode selectedNode = getSelectedNode();
		if(selectedNode != null)
		{
			// Clearing and setting the selection again fires selection events even though the node
			// is unchanged; the flag marks these events as a re-apply.
			adjusting = true;
			try
			{
				tree.clearSelection();
				tree.selectNode(selectedNode);
			}
			finally
			{
				adjusting = false;
			}
		}
	}
	
	/**
	 * Select the first top-level item in the view selector.
	 */
	public void selectFirst()
	{
		if(rootNode.getChildCount() > 0)
		{
			ViewNode firstNode = (ViewNode)rootNode.getChildAt(0);
			
			// Clearing first makes sure the selection events fire even if the first node is
			// already selected.
			tree.clearSelection();
			tree.selectNode(firstNode);
		}
	}

	/**
	 * Returns an iterable over all items in this view selector, including sub-items.
	 * 
	 * @return The items
	 */
	public Iterable<ViewItem> allItems()
	{
		return descendantItems(rootNode);
	}

	/**
	 * Returns an iterable over all top-level items in this view selector.
	 * 
	 * @return The items
	 */
	public Iterable<ViewItem> topLevelItems()
	{
		return () ->
			Collections.list(rootNode.children()).stream().map(c -> ((ViewNode) c).getItem()).iterator();
	}

	/**
	 * Returns an iterable over all descendants of the given node.
	 * 
	 * @param parent The ancestor
	 * @return The items
	 */
	public Iterable<ViewItem> descendantItems(ViewNode parent)
	{
		return () ->
		{
			Enumeration<?> nodes = parent.preorderEnumeration();
			// The preorder enumeration starts with parent itself, so it is skipped to return only
			// descendants.
			nodes.nextElement(); // throw away
			return Collections.list(nodes).stream().map(n -> ((ViewNode) n).getItem()).iterator();
		};
	}

	/**
	 * Selects the given item.
	 * If not found, an exception is thrown.
	 * 
	 * @param item The item to select
	 */
	public void selectItem(ViewItem item)
	{
		selectItem(item, false);
	}

	/**
	 * Selects the given item.
	 * If not found, an exception is thrown.
	 * If activate is true, the item is activated after it is selected.
	 * 
	 * @param item The item to select
	 * @param activate Whether to activate the item
	 */
	public void selectItem(ViewItem item, boolean activate)
	{
		// A null item is ignored silently rather than raising the not-found exception.
		if(item != null)
		{
			// Depth-first order visits children before their parents and the root last, so a match
			// deeper in the tree wins over one at a shallower level.
			Enumeration<?> nodes = rootNode.depthFirstEnumeration();
			while(nodes.hasMoreElements())
			{
				ViewNode node = (ViewNode) nodes.nextElement();
				if(matchesItem(item, node))
				{
					tree.selectNode(node);
					
					if(activate)
						node.getItem().activate();
					
					return;
				}
			}
			
			throw new RuntimeException("Item " + item + " not found in view selector");
		}
	}
	
	/**
	 * Returns whether the given item matches the given node's item or
	 * is equal to its delegate. The delegate will match equality if
	 * the delegate is initialized, as indicated by isInitialized().
	 * 
	 * @param item The item to test
	 * @param node The node to test
	 * @return Whether the item matches
	 */
	@SuppressWarnings("resource")
	public boolean matchesItem(ViewItem item, ViewNode node)
	{
		ViewItem matchItem = node.getItem();
		
		// A delegate matches its wrapped value only once it is initialized, so looking up an item
		// never creates a lazy value.
		return
			matchItem == item ||
			matchItem instanceof ViewDelegate && ((ViewDelegate<?>) matchItem).isInitialized() &&
				((ViewDelegate<?>) matchItem).getValue() == item;
	}
	
	/**
	 * Visits all items in the tree using the given visitor.
	 * 
	 * @param visitor The visitor
	 */
	public void forEachItem(ItemVisitor visitor)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
			visitor.visit(((ViewNode) nodes.nextElement()).getItem());
	}
	
	public boolean allMatch(ItemPredicate predicate)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			if(!predicate.visit(((ViewNode) nodes.nextElement()).getItem()))
				return false;
		}
		
		return true;
	}
	
	public void selectNode(ViewNode node)
	{
		tree.selectNode(node);
	}
	
	public boolean anyMatch(ItemMatcher matcher)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			if(matcher.matches(((ViewNode)nodes.nextElement()).getItem()))
				return true;
		}
		
		return false;
	}

	public boolean hasItemWithTitle(String title)
	{
		return anyMatch(item -> item.getTitle().equals(title));
	}

	public boolean containsItem(ViewItem item)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			if(matchesItem(item, (ViewNode) nodes.nextElement()))
				return true;
		}

		return false;
	}
	
	public void selectByTitle(String title)
	{
		tree.selectNode(findNodeByTitle(title));
	}
	
	public void selectByComponent(JComponent component)
	{
		tree.selectNode(nodeOfComponent(component));
	}
	
	public void selectByClass(Class<? extends ViewItem> cls)
	{
		selectByClass(cls, false);
	}
	
	public void selectByClass(Class<? extends ViewItem> cls, boolean activate)
	{
		tree.selectNode(nodeOfClass(cls), activate);
	}

	@SuppressWarnings("unchecked")
	public <T extends ViewItem> T getItemOfClass(Class<T> cls)
	{
		// Items are matched by getItemClass but the cast is applied to the resolved delegate, so a
		// delegate must report the class of the value it wraps.
		return (T) cls.cast(nodeOfClass(cls).getItem().resolveDelegate());
	}

	public <T extends ViewItem> Collection<T> getItemsOfClass(Class<T> cls)
	{
		Collection<T> items = new ArrayList<T>();
		for(ViewNode node : nodesOfClass(cls))
			items.add(cls.cast(node.getItem().resolveDelegate()));

		return items;
	}

	public ViewNode findNodeByTitle(String title)
	{
		return findNodeByTitle(title, rootNode);
	}
	
	public ViewNode findNodeByTitle(String title, ViewNode parent)
	{
		Enumeration<?> nodes = parent.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) nodes.nextElement();
			// Returns the first match in depth-first order; titles must not be null, or equals
			// throws.
			if(node.getItem().getTitle().equals(title))
				return node;
		}
		
		throw new RuntimeException("Item with title " + title + " not found for parent " + parent.getItem());
	}

	public boolean hasTitleIn(String title, ViewNode parent)
	{
		Enumeration<?> nodes = parent.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) nodes.nextElement();
			if(node.getItem().getTitle().equals(title))
				return true;
		}

		return false;
	}

	public ViewNode nodeOf(ViewItem item)
	{
		ViewNode node = findNode(item);
		if(node != null)
			return node;
		
		throw new RuntimeException("Item " + item + " not found in view selector");
	}

	/**
	 * Gets the view node of the item if present or null if not found.
	 * 
	 * @param item The item to find
	 * @return The node or null
	 */
	public ViewNode findNode(ViewItem item)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) nodes.nextElement();
			if(matchesItem(item, node))
				return node;
		}
		
		return null;
	}
	
	public ViewNode nodeOfComponent(JComponent component)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) nodes.nextElement();
			if(node.getItem().getComponent() == component)
				return node;
		}
		
		throw new RuntimeException("Item with component " + component + " not found in view selector");
	}
	
	public ViewNode nodeOfClass(Class<? extends ViewItem> cls)
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) nodes.nextElement();
			if(node.getItem().getItemClass() == cls)
				return node;
		}
		
		throw new RuntimeException("Item of class " + cls.getName() + " not found in view selector");
	}
	
	public List<ViewNode> nodesOfClass(Class<? extends ViewItem> cls)
	{
		List<ViewNode> nodes = new ArrayList<ViewNode>();

		Enumeration<?> allNodes = rootNode.depthFirstEnumeration();
		while(allNodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) allNodes.nextElement();
			if(node.getItem().getItemClass() == cls)
				nodes.add(node);
		}

		return nodes;
	}

	public void refreshItem(ViewItem item)
	{
		fireNodeChanged(nodeOf(item));
	}

	public void fireNodeChanged(ViewNode node)
	{
		treeModel.nodeChanged(node);
	}

	public void fireStructureChanged(ViewNode node)
	{
		treeModel.nodeStructureChanged(node);
	}
	
	/**
	 * Removes the node of the given item from the view selector and returns its item.
	 */
	public ViewItem removeItem(ViewItem item)
	{
		ViewNode node = nodeOf(item);
		removeNode(node);
		return node.getItem();
	}

	/**
	 * Removes the given node from the view selector.
	 */
	public void removeNode(ViewNode node)
	{
		// If the node is currently selected, get the node that should be selected
		// after it is removed, based on the type of node being removed.
		ViewNode nextNode = null;
		if(getSelectedNode() == node)
		{
			// The successor is chosen before removal because parent and sibling links are gone
			// once the node is detached.
			nextNode = switch(node.getItem().getRemovalSelectionStrategy())
				{
					case PARENT -> node.getParentNode();
					case PREVIOUS_SIBLING -> node.getPreviousSiblingNode();
				};
		}

		// Remove the node, it's component, and if one was recorded, go to the next node.
		treeModel.removeNodeFromParent(node);
		tree.nodeRemoved(node);
		ViewItem item = node.getItem();
		
		// An uninitialized lazy item was never added to the card panel, and calling getComponent
		// would create its component.
		if(isDetachable(item))
			cardPanel.remove(item.getComponent());
		
		if(nextNode != null)
			tree.selectNode(nextNode);
	}
	
	/**
	 * Returns whether the component of the given item should be removed from
	 * the card panel. This is the case unless the item is a lazy item that
	 * has not been initialized.
	 * 
	 * @param item The item to test
	 * @return whether the item is detachable
	 */
	@SuppressWarnings("resource")
	private boolean isDetachable(ViewItem item)
	{
		return !(item instanceof com.welneria.framework.gui.lazy.LazyViewItem) ||
			((com.welneria.framework.gui.lazy.LazyViewItem) item).isInitialized();
	}
	
	/**
	 * A convenience method to access this selector's card panel.
	 */
	public JPanel getCardPanel()
	{
		return cardPanel;
	}
	
	/**
	 * Returns the tree used by this selector.
	 */
	public NavigationTree getTree()
	{
		return tree;
	}

	/**
	 * Adds the given item at the lowest level of the navigation.
	 * 
	 * @param item The item to add
	 */
	public void addItem(ViewItem item)
	{
		insertItem(item, rootNode.getChildCount());
	}
	
	/**
	 * Inserts the given item at the lowest level of navigation at the given index.
	 * The root node is automatically expanded to show the top-level leaf items.
	 * 
	 * @param item The item to add
	 * @param index The index to insert at
	 */
	public void insertItem(ViewItem item, int index)
	{
		insertChildItem(item, rootNode, index);
		// Expanding the root is required for the top-level items to be visible, since the root row
		// itself is hidden.
		tree.expandPath(new TreePath(rootNode.getPath()));
	}
	
	public void addItems(List<? extends ViewItem> items)
	{
		for(ViewItem item : items)
			addItem(item);
	}
	
	public void addChildItem(ViewItem item, ViewNode parent)
	{
		insertChildItem(item, parent, parent.getChildCount());
	}

	/**
	 * Inserts the given item as a child of the given parent at the given index,
	 * together with the item's child items.
	 * 
	 * @param item The item to add
	 * @param parent The parent node
	 * @param index The index to insert at
	 */
	public void insertChildItem(ViewItem item, ViewNode parent, int index)
	{
		ViewNode newNode = new ViewNode(item);
		treeModel.insertNodeInto(newNode, parent, index);
		
		// The item's key is marked as attached so its component is added lazily on first show, not
		// at insertion.
		String id = keyFor(item);
		attachedKeys.add(id);
		
		Collection<? extends ViewItem> childItems = item.getChildItems();
		if(childItems != null)
		{
			for(ViewItem childItem : childItems)
				addChildItem(childItem, newNode);
		}		
	}

	/**
	 * Returns a unique string key for the given item.
	 * 
	 * @param item The item to get a key for
	 * @return The key
	 */
	private String keyFor(ViewItem item)
	{
		return itemKeys.computeIfAbsent(item, k -> String.valueOf(keyCounter++));
	}
	
	/**
	 * Shows the given item.
	 *
	 * If the item is not found in the tree, an exception is thrown.
	 * 
	 * @param item The item to show
	 */
	void showItem(ViewItem item)
	{
		// Items that were inserted but later removed keep their key, so this check does not prove
		// the item is still in the tree.
		String key = itemKeys.get(item);
		if(key == null)
			throw new RuntimeException("Item " + item + " not found in view selector");
		
		if(currentItem != null)
			currentItem.onHide();

		// Add the item's component, if needed.
		if(attachedKeys.remove(key))
		{
			JComponent component = item.getComponent();
			GuiUtils.makeTransparentRecursive(component);
			cardPanel.add(component, key);
		}
		
		cardLayout.show(cardPanel, key);
		item.onShow();
		
		// The previous item is passed before currentItem is overwritten, so the navigation history
		// can record the transition.
		navigationHandler.itemShown(currentItem, item);
		currentItem = item;

		// Listeners are notified only while a tree selection exists, so a show with no selection
		// stays silent.
		if(getSelectedNode() != null)
		{
			ChangeEvent event = new ChangeEvent(this);
			for(ChangeListener listener : changeListeners)
				listener.stateChanged(event);
		}
	}

	public ViewNode getSelectedNode()
	{
		TreePath path = tree.getSelectionPath();
		return path != null ? (ViewNode) path.getLastPathComponent() : null;
	}

	/**
	 * Returns the given component inside a styled wrapper panel.
	 * 
	 * @param child The component to wrap
	 * @return The wrapper panel
	 */
	private JComponent wrapComponent(JComponent child)
	{
		wrapperPanel = new JPanel(new BorderLayout());
		wrapperPanel.setPreferredSize(panelSize);
		wrapperPanel.setMinimumSize(panelSize);
		wrapperPanel.add(child, BorderLayout.CENTER);
		return wrapperPanel;
	}

	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		changeListeners.remove(listener);
	}

	public void refresh()
	{
		selectFirst();
		tree.refreshLayout();
	}

	public int getRowCount()
	{
		return tree.getItemCount();
	}

	public void reset()
	{
		navigationHandler.clear();
		// A new model and root replace the old ones. keyCounter is not reset, so new keys never
		// clash with names of cards that were removed.
		initModel();
		tree.setModel(treeModel);
		cardPanel.removeAll();
		itemKeys.clear();
		attachedKeys.clear();
	}

	public int getSelectedIndex()
	{
		ViewNode node = getSelectedNode();
		if(node == null)
			return -1;
		
		// Index among the top-level children; it is -1 if the selected node is nested deeper.
		return rootNode.getIndex(node);
	}

	public void selectIndex(int index)
	{
		ViewNode child = (ViewNode) rootNode.getChildAt(index);
		tree.selectNode(child);
	}

	public ViewCellRenderer createCellRenderer()
	{
		return new ViewCellRenderer(this);
	}

	public void activateSelected()
	{
		// The first call only moves focus to the tree; activation needs a second call while the
		// tree has focus. A null selection while focused throws.
		if(tree.hasFocus())
			getSelectedNode().getActivationItem().activate();
		else
			tree.requestFocusInWindow();
		// Deferred so the focus owner is read after the focus change requested above has been
		// processed.
		EventQueue.invokeLater(FocusSupport::updateFocusOwner);
	}
	
	public Object getSelectedDelegate()
	{
		ViewItem item = getSelectedItem();
		return item != null ? item.resolveDelegate() : null;
	}
	
	public JPanel createWrappedPanel()
	{
		updateWrapperBackground();
		
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]8[grow]", "[grow]"));
		// Adding this selector and the card panel to the new panel removes them from any previous
		// parent.
		panel.add(this, "growy");
		panel.setBorder(GuiUtils.createEmptyBorder(8));
		panel.add(cardPanel, "grow");
		cardPanel.setOpaque(false);
		cardPanel.setMinimumSize(GuiUtils.ZERO_DIMENSION);

		return panel; 
	}

	public void navigateBack(MouseEvent e)
	{
		if(GuiUtils.isEventInside(e, this))
			navigationHandler.goBack();
		else if(isEventOnSelectedItem(e))
		{
			NavigationHistory history = getSelectedItem().getNavigationHistory(e);
			if(history != null)
				history.goBack();
		}
	}

	public void navigateForward(MouseEvent e)
	{
		if(GuiUtils.isEventInside(e, this))
			navigationHandler.goForward();
		else if(isEventOnSelectedItem(e))
		{
			NavigationHistory history = getSelectedItem().getNavigationHistory(e);
			if(history != null)
				history.goForward();
		}
	}
	
	private boolean isEventOnSelectedItem(MouseEvent e)
	{
		ViewItem item = getSelectedItem();
		if(item != null)
			return GuiUtils.isEventInside(e, item.getComponent());

		return false;
	}

	public void expandAll()
	{
		Enumeration<?> nodes = rootNode.depthFirstEnumeration();
		while(nodes.hasMoreElements())
		{
			ViewNode node = (ViewNode) nodes.nextElement();
			// Top-level nodes are skipped; only nested nodes are expanded.
			if(!node.isTopLevel())
				expandNode(node);
		}
	}

	public void expandNode(ViewNode node)
	{
		tree.expandPath(new TreePath(node.getPath()));
	}

	public void reorderChildren(ViewNode parent, List<ViewItem> order)
	{
		ViewItem selected = getSelectedItem();
		List<ViewItem> children = childItems(parent);
		
		removeAllChildNodes(parent);
		// Items that are not in the order list get index -1 and sort to the front; the sort is
		// stable, so those keep their current relative order.
		children.sort(Comparator.comparingInt(order::indexOf));

		for(ViewItem item : children)
			addChildItem(item, parent);

		// The old nodes were discarded, so the previous selection is restored on the new node for
		// the same item.
		if(children.contains(selected))
			selectItem(selected);
	}

	private static List<ViewItem> childItems(ViewNode parent)
	{
		@SuppressWarnings("unchecked")
		Enumeration<ViewNode> children = (Enumeration<ViewNode>) parent.children();

		List<ViewItem> items = new ArrayList<ViewItem>();
		while(children.hasMoreElements())
			items.add(children.nextElement().getItem());

		return items;
	}

	public void removeAllChildNodes(ViewNode parent)
	{
		int count = parent.getChildCount();
		int[] indices = new int[count];
		Object[] nodes = new Object[count];
		
		for(int i = 0; i < count; ++i)
		{
			indices[i] = i;
			nodes[i] = parent.getChildAt(i);
		}
		
		// Children are captured with their indices before removal, because the model event needs
		// both.
		parent.removeAllChildren();
		treeModel.nodesWereRemoved(parent, indices, nodes);
	}

	public void refreshStyle()
	{
		updateWrapperBackground();
		cardPanel.setOpaque(false);
	}

	private void updateWrapperBackground()
	{
		if(wrapperPanel != null)
		{
			wrapperPanel.setBackground(GuiUtils.getLazyTextColor());
			GuiUtils.applyRoundedStyle(wrapperPanel);
		}
	}
	
	/**
	 * Returns whether the cell renderer may show disabled nodes in the
	 * disabled style.
	 * 
	 * @return <code>true</code>
	 */
	public boolean isSupportedStyle()
	{
		return true;
	}
	
	public enum Orientation
	{
		/**
		 * The values are (top, left, bottom, right). The renderer uses them as text position,
		 * alignment constants and the icon gap, not as pixel insets.
		 */
		HORIZONTAL(0, 11, 10, 10),
		VERTICAL(3, 0, 0, 3);
		
		private final int topInset;
		private final int leftInset;
		private final int bottomInset;
		private final int rightInset;

		private Orientation(int top, int left, int bottom, int right)
		{
			this.topInset = top;
			this.leftInset = left;
			this.bottomInset = bottom;
			this.rightInset = right;
		}

		public int getTopInset()
		{
			return topInset;
		}
		
		public int getLeftInset()
		{
			return leftInset;
		}
		
		public int getBottomInset()
		{
			return bottomInset;
		}
		
		public int getRightInset()
		{
			return rightInset;
		}
	}
}
