/*
 * Shows the heap's biggest objects either as a lazily expanded tree of outgoing references or as a
 * sunburst/flame graph built from that same tree model. Expanding a placeholder node calls the
 * references helper for the node's object, then inserts objectData's items under that node in the
 * order compareNodes gives, plus a cut-off node that summarizes the rest. The fields currentNode,
 * pendingNodes and objectData carry that state between the helper's callbacks and the
 * node-building methods. In flame-graph mode the tree is converted ring by ring into
 * FlameGraphEntry layouts behind a cancellable wait dialog, and the smallest segments are trimmed
 * to keep the segment count under a limit. Export, selection, state saving and column handling all
 * branch on the current view mode.
 */
package com.zendeno.frontend.biggestobjects;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameGraphEntry;
import com.welneria.framework.gui.treetable.CellRendererHolder;
import com.welneria.framework.gui.treetable.TreeTableHeader;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.core.snapshot.ListWithCountResult;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.frontend.d.display.ExportDialog;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.SvgExporter;
import com.zendeno.frontend.view.display.actions.ZoomStepAction;
import com.zendeno.frontend.calltree.legend.TableTreeView;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.views.heapwalker.objects.BiggestObjectsView;
import com.zendeno.frontend.heapwalker.views.RefreshButton;
import com.zendeno.frontend.heapwalker.views.TreeViewMode;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.ExpectingDataNode;
import com.zendeno.frontend.references.view.SelectedNode;
import com.zendeno.frontend.heapwalker.tree.ObjectComparator;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;
import com.zendeno.frontend.heapwalker.tree.ObjectTreeNode;
import com.zendeno.frontend.heapwalker.tree.SizeSortedTreeView;
import com.zendeno.frontend.heapwalker.tree.TreeModelState;
import com.zendeno.frontend.heapwalker.tree.TreeResultModel;
import com.zendeno.frontend.graph.tree.ReferenceNode;
import com.zendeno.frontend.graph.tree.TextLeafNode;
import com.zendeno.frontend.graph.tree.TreeNodeBase;
import com.zendeno.frontend.table.bar.CountSizeRenderer;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.HeapWalkerBiggestObjectsSettings;
import com.zendeno.view.settings.SizeScaleSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.dom.AbstractDocument;
import org.w3c.dom.Element;

public class BiggestObjectsView2 extends ObjectSetTreeView {
	private static final String FLAME_GRAPH_KEY = "flameGraph";
	/**
	 * Upper bound on the number of segments counted across the flame-graph rings; layoutFlameNodes
	 * cuts the smallest segments once its running count goes above it.
	 */
	private static final int MAX_VISIBLE_SIZE = 10000;
	public static final Color ROOT_COLOR = new LightOrDarkColor(new Color(0xcc, 0x0, 0x88), new Color(0x99, 0x0, 0x66));
	public static final Color MUTED_COLOR = new LightOrDarkColor(new Color(0x8c, 0x8c, 0x8c), new Color(0x78, 0x78, 0x78));
	public static final Color OBJECT_ARRAY_COLOR = new LightOrDarkColor(new Color(0xe6, 0x50, 0x00), new Color(0xb3, 0x3e, 0x00));
	/**
	 * Two light/dark base colours that createPalette expands into the palette for class-grouped
	 * segments, indexed by ring level.
	 */
	public static final List<Color> GROUP_PALETTE = FlameComponentBase.createPalette(2,
			new LightOrDarkColor(new Color(0x00, 0xa9, 0xff), new Color(0x00, 0x83, 0xff)),
			new LightOrDarkColor(new Color(0x00, 0x97, 0xff), new Color(0x00, 0x6f, 0xff)));
	public static final Color CUTOFF_COLOR = new LightOrDarkColor(new Color(0x80, 0xa9, 0x80), new Color(0x64, 0x83, 0x64));
	/**
	 * Model index of the instance-count column; setColumnEnabled finds the matching sort action
	 * through this index.
	 */
	public static final int INSTANCE_COUNT_COLUMN = 2;
	/**
	 * Heap entries registered through registerNode, keyed by item; addObjectNode removes each
	 * entry when it builds that node, so an entry is used at most once, and the map is cleared at
	 * the start of every expansion.
	 */
	private Map<HeapItem, HeapEntry> pendingNodes = new HashMap<HeapItem, HeapEntry>();
	/**
	 * Node being expanded; set in onNodeExpanding and used by hasCopyableSelection as the parent
	 * for new children.
	 */
	private DefaultMutableTreeNode currentNode;
	/**
	 * Result whose items become child nodes and whose count decides whether a cut-off node is
	 * added; must be set through setObjectData before a node is built.
	 */
	private ListWithCountResult objectData;
	/**
	 * Export dialog for flame-graph mode, created on the first request and reused afterwards.
	 */
	private ExportDialog<?> pie;
	private SunburstView flameView;
	private TreePath pendingPath;
	private TableColumn instanceCountColumn;
	/**
	 * Set when the wait dialog is cancelled; layoutFlameNodes checks it once per ring, resets it
	 * and returns an empty list.
	 */
	private boolean cancelled;
	
	public BiggestObjectsView2(BiggestObjectsView view) {
		super(view);
		setTitle(HeapWalkerMessages.getString("heap.walker.biggest.objects.view.title"));
	}

	@Override
	protected ObjectComparator createComparator() {
		return new BiggestObjectsComparator(this);
	}
	
	protected BiggestObjectsReferences createNodeModel() {
		return new BiggestObjectsReferences(this);
	}

	/**
	 * Returns the host cast to BiggestObjectsView, so a host of any other type raises
	 * ClassCastException.
	 */
	public BiggestObjectsView createColumnActions() {
		return (BiggestObjectsView) super.getHost();
	}

	public BiggestObjectsReferences getTreeModel() {
		return (BiggestObjectsReferences) super.getHelper();
	}
	
	/**
	 * Duplicate ids collapse, so the set can be smaller than the item list; an empty list gives an
	 * empty set, which makes buildFromObject skip addPaths.
	 */
	private Set<Long> collectObjectIds() {
		List<HeapItem> items = objectData.getItems();
		Set<Long> ids = new HashSet<Long>(items.size());
		for (HeapItem item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	protected BiggestObjectsTreeModel createFlameHelper() {
		return new BiggestObjectsTreeModel(this);
	}

	@Override
	public TreeCellRenderer getTreeRenderer() {
		return new DominatorTreeView(this, getTreeModel());
	}
	
	public TreeViewMode getViewType() {
		return getViewSettings().getMode();
	}

	protected RefreshButton getViewSettings() {
		return createColumnActions().showProgress();
	}

	@Override
	public String getSortTitle() {
		return HeapWalkerMessages.getString("biggest.objects.menu");
	}
	
	@Override
	protected int getValueWidth() {
		return 250;
	}

	@Override
	protected int getNameWidth() {
		return 250;
	}

	public HeapWalkerBiggestObjectsSettings getSnapshotSettings() {
		return getSettingsSource().getBiggestObjectsSettings();
	}

	@Override
	protected ReferenceDirection getQueryRequest() {
		return ReferenceDirection.OUTGOING;
	}

	/**
	 * Loads children only when the node holds nothing but a placeholder: it removes the
	 * placeholder, makes the node currentNode, clears pendingNodes and builds the children from
	 * the node's object. Returns true when it did this and false for nodes that are already
	 * loaded. The flag we wraps the work in beginUpdate/endUpdate, with endUpdate in finally so it
	 * runs even if building throws; findPath and layoutLevel pass false and a null event.
	 */
	@Override
	protected boolean onNodeExpanding(TreeNodeBase node, boolean we, TreeExpansionEvent event) throws ExpandVetoException {
		if (node.hasOnlyPlaceholder()) {
			node.removeAllChildren();
			HeapItem item = node.getObject();
			// A node without an object is left empty but is still reported as handled.
			if (item != null) {
				try {
					if (we) {
						beginUpdate();
					}
					currentNode = node;
					pendingNodes.clear();
					buildFromObject(item);
				} finally {
					if (we) {
						endUpdate();
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A later call for the same item replaces the earlier entry.
	 */
	public void registerNode(HeapEntry entry, HeapItem item) {
		pendingNodes.put(item, entry);
	}

	public void setObjectData(ListWithCountResult objectData) {
		this.objectData = objectData;
	}

	/**
	 * Adds objectData's items under currentNode, then adds a CutoffNode built from the result's
	 * count, end and start; a count of zero or less adds no cut-off node.
	 */
	private void addCutoffNode() {
		DefaultMutableTreeNode mutableTreeNode = hasCopyableSelection(objectData.getItems());
		if (objectData.getCount() > 0) {
			mutableTreeNode.add(new CutoffNode(objectData.getCount(), objectData.getEnd(), objectData.getStart()));
		}
	}

	/**
	 * Sorts a copy, largest size first, so the caller's list is left unchanged. The parent is
	 * always currentNode, and the final position of each node still comes from insertSorted.
	 */
	private DefaultMutableTreeNode hasCopyableSelection(List<HeapItem> objects) {
		List<HeapItem> sorted = new ArrayList<HeapItem>(objects);
		sorted.sort(Comparator.comparingLong(HeapItem::getSize).reversed());
		DefaultMutableTreeNode node = currentNode;
		for (HeapItem item : sorted) {
			addObjectNode(node, item);
		}
		return node;
	}

	/**
	 * An item that was never registered gets an entry with a null referent, UNKNOWN type and 0.
	 */
	private void addObjectNode(DefaultMutableTreeNode node, HeapItem item) {
		HeapEntry blockEntry = pendingNodes.remove(item);
		if (blockEntry == null) {
			blockEntry = new HeapEntry(null, ReferenceType.UNKNOWN, 0);
		}
		insertSorted(blockEntry, item, node);
	}

	/**
	 * Inserts a highlighted node after the last child it does not compare below, so equal nodes
	 * keep their arrival order. Example: with children A, B, C where the new node compares below C
	 * but not below B, top goes from 3 to 2 and the node lands at index 2.
	 */
	private void insertSorted(HeapEntry blockEntry, HeapItem item,
			DefaultMutableTreeNode node) {
		ReferenceNode referenceNode = new GroupedObjectNode(item, blockEntry, createColumnActions());
		referenceNode.setHighlighted(true);
		clearPlaceholder(node);
		int top = node.getChildCount();
		// The cast assumes every existing child is a ReferenceNode; a lone placeholder has already
		// been removed by clearPlaceholder.
		while (top > 0 && referenceNode.compareNodes((ReferenceNode)node.getChildAt(top - 1)) < 0) {
			top--;
		}
		node.insert(referenceNode, top);
	}

	/**
	 * Removes children only when the single child is an ExpectingDataNode placeholder; any other
	 * lone child stays.
	 */
	private void clearPlaceholder(DefaultMutableTreeNode node) {
		boolean expectsData = node.getChildCount() == 1 && node.getChildAt(0) instanceof ExpectingDataNode;
		if (expectsData) {
			node.removeAllChildren();
		}
	}

	@Override
	public JComponent getMainComponent() {
		// In flame-graph mode the sunburst component takes the place of the tree table.
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			return flameView.getComponent();
		}
		return super.getMainComponent();
	}

	@Override
	protected void initTableState() {
		super.initTableState();

		// flameView has to exist before initSort builds the flame-graph card, because
		// createFlameGraphPanel dereferences it.
		flameView = new SunburstView(this);
		updateInstanceColumn();
	}

	@Override
	protected void initSort() {
		super.initSort();

		// Registered under FLAME_GRAPH_KEY so refreshView can switch to it through getViewKey.
		addCard(createFlameGraphPanel(), FLAME_GRAPH_KEY);
	}
	
	private JPanel createFlameGraphPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(flameView.getComponent(), BorderLayout.CENTER);
		panel.setBackground(SwingUtils.getControlBackgroundColor());
		return panel;
	}

	@Override
	protected synchronized boolean exportToFile(PrintWriter writer, File file) {
		// Flame-graph mode ignores the file argument, writes the diagram as SVG and always reports
		// success.
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			writeFlameGraphSvg(writer);
			return true;
		}
		return super.exportToFile(writer, file);
	}

	@Override
	protected ExportDialog<?> createDataModel() {
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			if (pie == null) {
				pie = createExportDialog(getExportSource());
			}
			return pie;
		}
		return super.createDataModel();
	}

	@Override
	protected boolean isExportable(ExportFormat format) {
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			// In flame-graph mode HTML is the only format offered.
			return format == ExportFormat.HTML; 
		}
		return super.isExportable(format);
	}

	private void writeFlameGraphSvg(PrintWriter writer) {
		// Overrides element creation so that each SVG path element gets a title child holding the
		// text flameView.updateContext() returns at that moment; SVG viewers show a title as a
		// tooltip. A null text adds no title.
		final SVGDOMImplementation svgDomImpl = new SVGDOMImplementation() {
			@Override
			public Element createElementNS(AbstractDocument doc, String namespaceURI, final String qualifiedName) {
				Element element = super.createElementNS(doc, namespaceURI, qualifiedName);
				if ("path".equals(qualifiedName)) {
					String title = flameView.updateContext();
					if (title != null) {
						Element titleElement = super.createElementNS(doc, namespaceURI, "title");
						titleElement.setTextContent(title);
						element.appendChild(titleElement);
					}
				}
				return element;
			}
		};
		SvgExporter.writeSvg(flameView.getDiagram(), svgDomImpl, writer);
	}

	@Override
	protected void addExportParameters(List<ItemDescriptor> list) {
		super.addExportParameters(list);
		GroupMode groupMode = createColumnActions().createButtonPanel();
		// One visible parameter holds the grouping label, and two hidden ones hold the class and
		// class-loader grouping flags as "true" or "false".
		list.add(new ItemDescriptor(HeapWalkerMessages.getString("grouping.parameter.label"), "grouping", groupMode.getDisplayName()).asVisible());
		list.add(new ItemDescriptor("classGrouping", "classGrouping", String.valueOf(groupMode.isGroupByClass())).asHidden());
		list.add(new ItemDescriptor("classLoaderGrouping", "classLoaderGrouping", String.valueOf(groupMode.isGroupByClassLoader())).asHidden());
	}

	@Override
	public CellRendererHolder createHeaderUi(TreeTableHeader header, TreeCellRenderer treeRenderer) {
		return new BiggestObjectsRenderer(this, header, treeRenderer);
	}
	
	@Override
	public boolean isVisibleNode(HeapItem item) {
		GroupMode groupMode = createColumnActions().createButtonPanel();
		// False only when grouping by class without also grouping by class loader.
		return !groupMode.isGroupByClass() || groupMode.isGroupByClassLoader();
	}

	public void refreshView() {
		createColumnActions().applySettings();
		// Switches to the card for the current mode before updating, so the update lands in the
		// card that is visible.
		showCard(getViewKey());
		updateView();
	}

	public SunburstView getFlameView() {
		return flameView;
	}
	
	private String getViewKey() {
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			return FLAME_GRAPH_KEY;
		}
		
		// Card key used for every mode other than flame graph.
		return "enabled";
	}
	
	@Override
	protected void setModel(final DefaultTreeModel treeModel) {
		// In flame-graph mode, outside a restore, the tree model is not handed to the superclass;
		// it is turned into ring layouts instead.
		if (getViewType() == TreeViewMode.FLAME_GRAPH && !isRestoring()) {
			final TreeNodeBase root = (TreeNodeBase) treeModel.getRoot();
			Runnable runnable = () -> {
				final List<FlameGraphEntry<SunburstItem>> flameItems = layoutFlameNodes(root, true);
				// Entries are set on the event thread through runLater once the layout is
				// finished.
				SwingUtils.runLater(() -> flameView.setEntries(flameItems));
			};
			// A root with no children is laid out directly; otherwise the graph is cleared first
			// and the layout runs inside a modal, cancellable wait dialog that is posted to the
			// event thread.
			if (root.getChildCount() == 0) {
				runnable.run();
			} else {
				flameView.setEntries(Collections.<FlameGraphEntry<SunburstItem>> emptyList());
				SwingUtilities.invokeLater(() -> {
					// The flag is reset before the dialog so an earlier cancel cannot abort this
					// run; a cancel of this dialog is recorded afterwards.
					cancelled = false;
					WaitDialog waitDialog = new WaitDialog(
							getContext().getWindow(),
							Messages2.getString("please.wait.title"),
							false,
							HeapWalkerMessages.getString("calculating.data.for.sunburst.diagram.label"),
							null, true,
							null,
							runnable);
					waitDialog.setVisible(true);
					waitDialog.dispose();
					if (waitDialog.wasCancelled()) {
						cancelled = true;
					}
				});
			}
		} else {
			super.setModel(treeModel);
		}
	}

	/**
	 * Converts the tree under rootNode into rings of sunburst items. The root is a full circle
	 * (start 0, extent 1), and each layoutLevel pass lays out the children of the previous ring. A
	 * ring is appended on the pass after it was built, so at most ten rings (levels 1 to 10) are
	 * returned and the root ring itself is never among them. buildSubTrees is passed on to
	 * layoutLevel and also decides whether a cut-off segment is appended.
	 */
	public List<FlameGraphEntry<SunburstItem>> layoutFlameNodes(TreeNodeBase rootNode, boolean buildSubTrees) {
		List<FlameGraphEntry<SunburstItem>> layouts = new ArrayList<FlameGraphEntry<SunburstItem>>();
		// Size of the whole circle; a root without an object falls back to the snapshot total or
		// to the sum of its children.
		long rootTotalSize = getTotalSize(rootNode, rootNode.getObject());
		int level = 0;
		long visibleCount = 0;
		// Angles are fractions of the circle from 0 to 1; in later rings, children that would
		// start at or beyond cutoffPoint are not laid out.
		float cutoffPoint = 1;
		List<SunburstItem> cutoffItems = new ArrayList<SunburstItem>();
		long cutoffObjectCount = 0;
		long maxCutoffSize = 0;
		float visibleExtent = 0;
		boolean cutoffReached = false;
		FlameGraphEntry<SunburstItem> previousLayout = new FlameGraphEntry<SunburstItem>(List.of(
				new SunburstItem(rootNode, rootTotalSize, rootTotalSize, this, 0, 1, FlameComponentBase.getLevelColor(0))));
		while (level <= 10 && !previousLayout.getItems().isEmpty()) {
			if (cancelled) {
				cancelled = false;
				return Collections.emptyList();
			}
			// Rings added at levels 1 to 9 count toward visibleCount; the ring added at level 10
			// does not.
			if (level > 0) {
				layouts.add(previousLayout);
				// When cutting could not bring the count under the limit, the ring just added is
				// marked truncated and layout stops.
				if (cutoffReached) {
					previousLayout.setTruncated(true);
					break;
				}
				if (level <= 9) {
					visibleCount += previousLayout.getItems().size();
				}
			}
			FlameGraphEntry<SunburstItem> layout = layoutLevel(previousLayout, level++, buildSubTrees, cutoffPoint);
			// cut off the smallest segments until the number of visible segments is within the limit
			while (visibleCount > MAX_VISIBLE_SIZE) {
				FlameGraphEntry.Split split = layouts.get(0).cutSmallest(layouts.subList(1, layouts.size()), layout);
				// Each split reports an amount that is subtracted from visibleCount and the item
				// whose start angle may lower cutoffPoint; its size and extent are added to the
				// cut-off totals. A null split or a zero amount ends the cutting for this pass.
				if (split != null && split.amount != 0) {
					visibleCount -= split.amount;
					SunburstItem cutoffStart = (SunburstItem) split.item;
					// Example: cutting a segment that starts at 0.92 while cutoffPoint is 1 sets
					// it to 0.92, so later rings skip children starting at 0.92 or beyond.
					cutoffPoint = Math.min(cutoffPoint, cutoffStart.getStartAngle());
					cutoffItems.add(cutoffStart);
					cutoffObjectCount += cutoffStart.getSize();
					maxCutoffSize = Math.max(maxCutoffSize, cutoffStart.getSize());
					visibleExtent += cutoffStart.getExtent();
				} else {
					break;
				}
			}
			if (visibleCount > MAX_VISIBLE_SIZE) {
				cutoffReached = true;
			}
			previousLayout = layout;
		}
		// The cut items become a single cut-off segment in the first ring, starting at cutoffPoint
		// and spanning their summed extents, with their summed sizes and a parent size of 0. It is
		// added only when buildSubTrees is false or grouping is by class loader.
		if (!cutoffItems.isEmpty() && (!buildSubTrees || createColumnActions().createButtonPanel().isGroupByClassLoader())) {
			CutoffNode cutoffNode = new CutoffNode(cutoffItems.size(), cutoffObjectCount, maxCutoffSize);
			layouts.get(0).getItems().add(new SunburstItem(cutoffNode, cutoffObjectCount, 0, this, cutoffPoint, visibleExtent, CUTOFF_COLOR));
		}
		return layouts;
	}

	/**
	 * A null item, such as the root of the whole result, uses the snapshot total when a snapshot
	 * is loaded and unfiltered; otherwise it sums the root's direct children.
	 */
	private long getTotalSize(TreeNodeBase rootNode, HeapItem item) {
		long rootTotalSize;
		if (item == null) {
			DescriptionContext context = getContext();
			if (context.isSnapshotLoaded() && !context.isFiltered()) {
				rootTotalSize = context.getSnapshotInfo().getTotalSize();
			} else {
				rootTotalSize = sumChildSizes(rootNode);
			}
		} else {
			rootTotalSize = item.getSize();
		}
		return rootTotalSize;
	}

	/**
	 * Only direct TreeNodeBase children with an object count, so cut-off and text leaves add 0; a
	 * childless node gives 0.
	 */
	private long sumChildSizes(TreeNodeBase rootNode) {
		long sum = 0;
		for (Enumeration<TreeNode> e = rootNode.children(); e.hasMoreElements(); ) {
			TreeNode child = e.nextElement();
			if (child instanceof TreeNodeBase) {
				HeapItem item = ((TreeNodeBase) child).getObject();
				if (item != null) {
					sum += item.getSize();
				}
			}
		}
		return sum;
	}

	@Override
	public void saveState(TreeModelState treeModelState) {
		super.saveState(treeModelState);

		TreeResultModel model = (TreeResultModel) treeModelState;
		// The mode is saved with the tree state so restoreState can switch back to it.
		model.setSelected(getViewType());
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			flameView.saveState(model);
		}
	}

	@Override
	public void restoreState(TreeModelState treeModelState) {
		TreeResultModel model = (TreeResultModel) treeModelState;
		// The mode is applied before the superclass restore runs, so any getViewType check made
		// during that restore already sees the saved mode.
		getViewSettings().setMode(model.getSelected());
		super.restoreState(treeModelState);
		updateSelection();
		if (model.getSelected() == TreeViewMode.FLAME_GRAPH) {
			flameView.restoreState(model);
		}
	}

	@Override
	public void afterRefresh() {
		// pendingPath is cleared in finally, so a failing selection is not retried on the next
		// refresh.
		if (pendingPath != null) {
			try {
				selectPath(pendingPath);
			} finally {
				pendingPath = null;
			}
		}
	}
	
	@Override
	public List<SelectedNode> getSelectedItems() {
		// Flame-graph mode yields at most one selected item, taken from flameView.
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			SelectedNode selected = flameView.getListItems();
			if (selected != null) {
				return Collections.singletonList(selected);
			} else {
				return Collections.emptyList();
			}
		} else {
			return super.getSelectedItems();
		}
	}
	
	/**
	 * First tries to match the path among nodes that are already loaded. If that fails, it repeats
	 * the search inside a wait dialog with lazy expansion allowed and applies the selection on the
	 * event thread. Does nothing while the display is disabled.
	 */
	private void selectPath(final TreePath path) {
		if (!isDisplayEnabled()) {
			return;
		}
		final TableTreeView treeView = getTree3();
		final TreePath matchingTreePath = findPath(path, true);
		if (matchingTreePath != null) {
			treeView.setSelectionPath(matchingTreePath);
			treeView.scrollPathToVisible(matchingTreePath);
			return;
		}
		Runnable runnable = () -> {
			final TreePath lazyPath = findPath(path, false);
			SwingUtilities.invokeLater(() -> {
				if (lazyPath != null) {
					treeView.setSelectionPath(lazyPath);
					treeView.scrollPathToVisible(lazyPath);
				}
			});
		};
		WaitDialog waitDialog = new WaitDialog(
				getContext().getWindow(),
				Messages2.getString("please.wait.title"),
				false,
				HeapWalkerMessages.getString("calculating.data.for.tree.label"),
				null, true,
				null,
				runnable);
		waitDialog.setVisible(true);
		waitDialog.dispose();
	}

	/**
	 * Matches path in the current model by heap item, one level at a time below the root. Elements
	 * are pushed from last down to index 1, so pops run top-down; index 0 is skipped because the
	 * search starts at the model root. An element that is not an ObjectTreeNode matches the first
	 * TextLeafNode child. A matched placeholder-only node makes bool true return null; otherwise
	 * the node is expanded in place. Returns null when a level has no match or the match is the
	 * root.
	 */
	private TreePath findPath(TreePath path, boolean bool) {
		Object[] pathElements = path.getPath();
		Stack<DefaultMutableTreeNode> stack = new Stack<DefaultMutableTreeNode>();
		for (int i = pathElements.length - 1; i >= 1; i--) {
			stack.add((DefaultMutableTreeNode) pathElements[i]);
		}
		DefaultMutableTreeNode match = (DefaultMutableTreeNode) getTree3().getModel().getRoot();
		while (match instanceof TreeNodeBase && !stack.isEmpty()) {
			DefaultMutableTreeNode[] childElements = new DefaultMutableTreeNode[]{stack.pop()};
			HeapItem item = null;
			if (childElements[0] instanceof ObjectTreeNode) {
				item = ((ObjectTreeNode) childElements[0]).getHeapItem();
			}
			match = findChildNode((TreeNodeBase) match, item);
			if (match instanceof TreeNodeBase && ((TreeNodeBase) match).hasOnlyPlaceholder()) {
				if (bool) {
					return null;
				} else {
					try {
						onNodeExpanding((TreeNodeBase) match, false, null);
					} catch (ExpandVetoException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (match != null && match.getParent() != null) {
			return new TreePath(match.getPath());
		} else {
			return null;
		}
	}

	/**
	 * Lays out one ring. For each item of the previous ring, its children are placed side by side
	 * from the parent's start angle, each with extent parentExtent × childSize / parentSize.
	 * Example: a parent at 0.25 with extent 0.5 and size 1000 gives children of 600 and 400
	 * extents 0.3 and 0.2, starting at 0.25 and 0.55. parentLevel is the index of the previous
	 * ring, 0 for the root.
	 */
	private FlameGraphEntry<SunburstItem> layoutLevel(FlameGraphEntry<SunburstItem> previousGraph, int parentLevel, boolean buildSubTrees, float cutoffPoint) {
		List<SunburstItem> layoutItems = new ArrayList<SunburstItem>();
		for (SunburstItem sunburstItem : previousGraph.getItems()) {
			TreeNode node = sunburstItem.getNode();
			long parentSize = sunburstItem.getSize();
			float extent = sunburstItem.getExtent();
			float startAngle = sunburstItem.getStartAngle();
			Enumeration<? extends TreeNode> children = node.children();
			// A parent's remaining children are dropped once the running start angle reaches
			// cutoffPoint.
			while (children.hasMoreElements() && startAngle < cutoffPoint) {
				TreeNode child = children.nextElement();
				long childSize = 0;
				GroupMode buttonPanel = createColumnActions().createButtonPanel();
				// With class-loader grouping and subtrees, children of the root become
				// AggregateNode segments in ROOT_COLOR, and the class palette index is shifted
				// down by one level.
				boolean aggregate = buttonPanel.isGroupByClassLoader() && buildSubTrees;
				boolean addRoot = aggregate && parentLevel == 0;
				Color color;
				if (child instanceof TreeNodeBase) {
					try {
						// Expanding the child loads its own children, so the next ring has nodes
						// to lay out.
						onNodeExpanding((TreeNodeBase) child, false, null);
					} catch (ExpandVetoException e) {
						e.printStackTrace();
					}
					HeapItem item = ((TreeNodeBase) child).getObject();
					childSize = item.getSize();
					// Colour precedence: root aggregate, then dimmed class, then object array,
					// then the class-grouping palette by level, then the plain level colour.
					if (addRoot) {
						color = ROOT_COLOR;
					} else if (item.getClassInfo().isDimmed()) {
						color = MUTED_COLOR;
					} else if (item.getClassInfo().getTypeInfo().getKind() == HeapObjectType.OBJECT_ARRAY) {
						color = OBJECT_ARRAY_COLOR;
					} else if (buttonPanel.isGroupByClass()) {
						color = FlameComponentBase.getPaletteColor(parentLevel - (aggregate ? 1 : 0), GROUP_PALETTE);
					} else {
						color = FlameComponentBase.getLevelColor(parentLevel);
					}
				} else if (child instanceof CutoffNode) {
					CutoffNode cutoffNode = (CutoffNode) child;
					// A cut-off child uses its summed size; an unknown node type keeps size 0 and
					// so gets zero extent.
					childSize = cutoffNode.getTotalSize();
					color = CUTOFF_COLOR;
				} else {
					color = FlameComponentBase.getLevelColor(parentLevel);
					System.err.println("Unknown node type" + child);
				}
				float renderSize = extent * childSize / parentSize;
				layoutItems.add(addRoot ?
						new AggregateNode(child, childSize, sunburstItem.getSize(), this, startAngle, renderSize, color) :
						new SunburstItem(child, childSize, sunburstItem.getSize(), this, startAngle, renderSize, color));
				startAngle += renderSize;
			}
		}
		return new FlameGraphEntry<SunburstItem>(layoutItems);
	}

	/**
	 * Returns the first child whose object equals item, or the first TextLeafNode when item is
	 * null, or null if nothing matches.
	 */
	private DefaultMutableTreeNode findChildNode(TreeNodeBase base, HeapItem item) {
		int count = base.getChildCount();
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) base.getChildAt(i);
			if (item == null && childNode instanceof TextLeafNode) {
				return childNode;
			} else if (childNode instanceof TreeNodeBase) {
				TreeNodeBase childTreeNode = (TreeNodeBase) childNode;
				if (childTreeNode.getObject().equals(item)) {
					return childTreeNode;
				}
			}
		}
		return null;
	}

	/**
	 * Calls findPathToRoot on the helper, then addPaths with the ids from objectData when there
	 * are any, then adds the child nodes and the cut-off node under currentNode.
	 */
	private void buildFromObject(HeapItem item) {
		BiggestObjectsReferences serviceLoaderController = getTreeModel();
		serviceLoaderController.findPathToRoot(item);
		if (collectObjectIds().size() > 0) {
			serviceLoaderController.addPaths(item, collectObjectIds(), 0, 0);
		}
		addCutoffNode();
	}

	@Override
	public DefaultTableColumnModel buildColumnModel(final TableTreeView tree) {
		// Created before delegating so the field is set when getVisibleColumns and
		// updateInstanceColumn read it; it is 150 wide by default, held between 50 and 200.
		instanceCountColumn = new TableColumn(INSTANCE_COUNT_COLUMN);
		instanceCountColumn.setHeaderValue("Instance Count");
		instanceCountColumn.setPreferredWidth(150);
		instanceCountColumn.setMinWidth(50);
		instanceCountColumn.setMaxWidth(200);
		instanceCountColumn.setCellRenderer(new CountSizeRenderer());
		return super.buildColumnModel(tree);
	}

	public void updateInstanceColumn() {
		// The column is shown, and its sort action enabled, unless the group mode reports isNone.
		boolean enabled = !createColumnActions().createButtonPanel().isNone();
		getTree3().setColumnVisible(instanceCountColumn, enabled);
		setColumnEnabled(enabled);
	}

	private void setColumnEnabled(boolean enabled) {
		for (ZoomStepAction action : getSortOptions()) {
			// Only the first sort action whose level equals the column's model index is changed.
			if (action.getLevel() == instanceCountColumn.getModelIndex()) {
				action.setEnabled(enabled);
				break;
			}
		}
	}

	@Override
	protected List<TableColumn> getVisibleColumns() {
		List<TableColumn> columns = super.getVisibleColumns();
		columns.add(instanceCountColumn);
		return columns;
	}

	public void refreshFlameGraph() {
		// The sunburst is redrawn only in flame-graph mode.
		if (getViewType() == TreeViewMode.FLAME_GRAPH) {
			flameView.updateGraph();
		}
	}
	
	@Override
	public AbstractReferencesView getHelper() {
		return getTreeModel();
	}

	@Override
	public BaseViewPanel getHost() {
		return createColumnActions();
	}

	@Override
	protected AbstractReferencesView createHelper() {
		return createNodeModel();
	}

	@Override
	protected SizeSortedTreeView createTreeModel() {
		return createFlameHelper();
	}

	@Override
	public SizeScaleSettings getDataSource() {
		return getSnapshotSettings();
	}
}
