/*
 * Swing panel that shows a graph on a canvas and handles selection highlighting, zoom, centring,
 * status-bar tooltips, export and layout switching. Subclasses supply the title, per-node layout
 * work and the hook methods. Selection lives in selectionList, and each entry keeps the node's
 * original fill colors for restoreNode. Background actions call runLayoutAction on a worker
 * thread, which starts LayoutTask or SelectionLayoutTask; those tasks queue repaints on the event
 * thread.
 */
package com.zendeno.frontend.view.graph;

import app.algo.Paths;
import app.linked.Edge;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.layout.GraphLayout;
import app.layout.LayoutAlgorithm;
import app.layout.align2.HierarchicLayouter;
import app.graph.layout2.ForceLayouter;
import graph.layout.directed.OrthogonalLayouter;
import app.layout.BufferedLayouter;
import app.layout3.AnchorType;
import app.layout3.Graph;
import app.layout3.Canvas;
import app.layout3.Hit;
import app.layout3.LayoutMorpher;
import app.layout3.EdgeRealizer;
import app.layout3.NodeRealizer;

import com.welneria.framework.gui.TooltipLabel;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportListener;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.frontend.d.b.panels.BasePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public abstract class GraphView extends BasePanel implements MouseWheelListener {

	/* ICONS */
	static ImageIcon nextIcon = FrontendUtil.loadImage("element_next_16.png");	
	static ImageIcon previousIcon = FrontendUtil.loadImage("element_previous_16.png");	
	static ImageIcon zoomInIcon = FrontendUtil.loadImage("plus_9.png");
	static ImageIcon zoomOutIcon = FrontendUtil.loadImage("minus_9.png");

	public Canvas canvas = new Canvas();

	private static final Color selectionColor = new Color(100, 100, 100);
	
	protected Node3 selectedNode;
	private boolean frozen = false;
	boolean ignoreWheel = false;
	/**
	 * Holds FilteredTree entries in selection order; each entry holds the node and the two fill
	 * colors it had before it was highlighted.
	 */
	List selectionList = new ArrayList();
	private GraphExporter exporter;
	
	public static final double ZOOM_OUT_FACTOR = 0.75;
	/**
	 * 1 / 0.75 ≈ 1.333, so one zoom-in step undoes one zoom-out step: 1.0 × 0.75 × 1.333 = 1.0.
	 */
	public static final double ZOOM_IN_FACTOR = 1 / ZOOM_OUT_FACTOR;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_MULTIPLE = 2;

	int mode;

	private CompositeMenuItemProvider horizontalScroller;
	private CompositeButtonProvider verticalScroller;
	private MenuBuilder horizontalModel;
	private ButtonBarBuilder verticalModel;
	
	public static final int LAYOUT_DEFAULT = 1;
	public static final int LAYOUT_ORGANIC = 2;
	public static final int LAYOUT_ORTHOGONAL = 3;
	public static final int LAYOUT_HIERARCHIC_TOP_BOTTOM = 4;
	
	private LayoutAlgorithm layoutAlgorithm = createLayoutAlgorithm(LAYOUT_DEFAULT);
	private GraphMouseHandler popupHelper;
	
	protected GraphView(BaseViewPanel controller, int mode) {
		super(controller);
		this.mode = mode;
		
		setLayout(new BorderLayout());
		
		add(canvas, BorderLayout.CENTER);
		canvas.setBorder(UIManager.getBorder("ScrollPane.border"));

		canvas.addMouseWheelListener(this);
		canvas.setAntialiased(true);

		// use the custom tooltip manager instead of the default one
		JComponent c = canvas.getComponent();
		ToolTipManager.sharedInstance().unregisterComponent(c);
		TooltipLabel.getToolTipManager().registerComponent(c);

		// getTitle is called during construction, before subclass fields are initialised, so
		// overrides must not rely on those fields.
		exporter = new GraphExporter(controller.getParentContainer(), this, getTitle());
		if (mode != MODE_NONE) {
			canvas.getGraph().addNodeListener(new Feature(this));
		}
		
		horizontalModel = new MenuBuilder();
		verticalModel = new ButtonBarBuilder(true);
		// Each composite pairs the controller's shared menu or toolbar model with this view's own
		// builder, which subclasses fill through the protected getters.
		horizontalScroller = new CompositeMenuItemProvider(getController().getMenuModel(), horizontalModel);
		verticalScroller = new CompositeButtonProvider(getController().getToolbarModel(), verticalModel);
	}

	public int getMode() {
		return mode;
	}

	public ExportViewAction getExportAction() {
		return exporter.getExportPanel();
	}

	public void setExportFormat(ExportListener format) {
		exporter.setListener(format);
	}

	protected final MenuBuilder getHorizontalModel() {
		return horizontalModel;
	}
	
	protected final ButtonBarBuilder getVerticalModel() {
		return verticalModel;
	}
	
	public MenuItemProvider getMenu() {
		return horizontalScroller;
	}
	
	public ButtonProvider getToolBar() {
		return verticalScroller;
	}
	
	/**
	 * Cuts HTML messages down to their first line before showing them in the status bar of the
	 * session, which is cast to FrontendFrame; plain text and null are passed on unchanged. For
	 * example "<html>A<br>B<br>C" becomes "<html>A B<br>C" after the replace and then "<html>A
	 * B</html>".
	 */
	void setTooltip(String msg) {
		if (msg != null && msg.startsWith("<html>")) {
			// remove possible newline directly after start tag
			msg = msg.replaceFirst("<br>", " ");
			
			// keep only the first line
			int index = msg.indexOf("<br>");
			if (index > -1) {
				String part = msg.substring(0, index);
				msg = part + "</html>";
			}
		}
		
		((FrontendFrame) getController().getSession()).getStatusBar().setMessage(msg);
	}
	
	/*
	 * methods for subclasses
	 */
	protected abstract void layoutNodes(Node3 n);
	
	protected abstract String getTitle();
	
	public void onNodesLoaded(List n) {}

	public void writeExtra(PrintWriter out, File targetFile) {}

	/**
	 * Renders the graph through a separate canvas, sized to the world rect plus a 10-pixel margin
	 * on each side. A 300 by 200 world rect gives a 320 by 220 image with the viewpoint at -10,
	 * -10, and that size is also returned.
	 */
	public Dimension renderToFile(File file) throws IOException {
		PngImageWriter renderer = new PngImageWriter();
		renderer.setAntialiased(true);
		Graph target = canvas.getGraph();
		Canvas canv = renderer.createCanvas(target);
		target.addLabel(canv);

		canv.setSize(0, 0);
		canv.setZoom(1.0);
		canv.setWorldRect(0, 0, 0, 0);
		
		canv.updateWorldRect();
		
		Dimension size = canv.getWorldRect().getSize();
		size.setSize(size.width + 20, size.height + 20);
		canv.setSize(size);
		canv.setViewPoint(-10, -10);
		renderer.write(target, file.getAbsolutePath());
		
		// Swaps the export canvas back out for the view's canvas once the file has been written.
		target.removeLabel(canv);
		target.addLabel(canvas);
		
		return size;
	}

	public Node3 getSelectedNode() {
		return selectedNode;
	}
	
	/**
	 * The handler is installed as a canvas view mode and kept so that clearTooltip can read its
	 * hovered edge.
	 */
	protected void installPopupMenu(JPopupMenu popup) {
		popupHelper = new GraphMouseHandler(this, popup);
		canvas.addViewMode(popupHelper);
	}
	
	/* 
	 * util methods for subclasses
	 */
	protected static void adjustNodeHeight(NodeRealizer node) {
		// Zeroes the node's size, lets expandBounds fill an empty rectangle, and pads the result
		// by 16 left and right and 4 top and bottom, keeping at least the old height. Bounds of 60
		// by 12 with an old height of 30 become 92 by 30.
		double height = node.getHeight();
		Rectangle bounds = new Rectangle();
		node.setWidth(0.0);
		node.setHeight(0.0);
		node.expandBounds(bounds);
		bounds.grow(16, 4);

		if (bounds.getHeight() < height) {
			bounds.height = (int) height;
		}
		node.setBoundsFromRect(bounds);
	}

	void setSelectedNode(Node3 n) {
		selectedNode = n;
		// Only tells subclasses whether a node is selected; selectionList and the colors are left
		// alone.
		onSelectionStateChanged(n != null);
	}
	
	protected void clearSelection() {
		selectionList.clear();
		onSelectionStateChanged(false);
	}
	
	public void resetSelection(boolean callback) {
		// setSelectedNode always reports false. Unless frozen, updateSelection with colorize false
		// then restores every highlighted node and empties the list, and it reports and repaints
		// only when callback is true.
		setSelectedNode(null);
		updateSelection(null, callback, false, false);
	}
	
	public LinkedHashSet getSelectedNodes() {
		LinkedHashSet result = new LinkedHashSet(selectionList.size());
		for (Iterator it = selectionList.iterator(); it.hasNext();) {
			FilteredTree entry = (FilteredTree) it.next();
			result.add(entry.node);
		}
		return result;
	}
	
	protected void hideNodesOutside(Collection c) {
		Graph target = canvas.getGraph();
		// Union of reachability: an index is true if it is reachable from any node in c. The
		// arrays are sized by nodeCount and indexed by n.index(), so every index must lie below
		// nodeCount.
		boolean[] allReachable = new boolean[target.nodeCount()];
		for (Iterator it = c.iterator(); it.hasNext();) {
			Node3 n = (Node3) it.next();
			boolean[] reachable = new boolean[target.nodeCount()];
			Paths.reachable(target, n, false, reachable);
			for (int i = 0; i < reachable.length; i++) {
				allReachable[i] = allReachable[i] || reachable[i];
			}
		}
		ArrayList toHide = new ArrayList();
		for (NodeCursor nc = target.nodes(); nc.hasCurrent();) {
			Node3 n = nc.node();
			if (!allReachable[n.index()]) {
				toHide.add(n);
			}
			nc.advance();
		}

		for (Iterator it = toHide.iterator(); it.hasNext();) {
			Node3 n = (Node3) it.next();
			layoutNodes(n);
		}
	}

	protected void hideNodes(Collection allowed) {
		// Every node not contained in allowed goes to layoutNodes during the walk; an empty
		// collection sends all of them.
		for (NodeCursor nc = canvas.getGraph().nodes(); nc.hasCurrent();) {
			Node3 n = nc.node();
			if (!allowed.contains(n)) {
				layoutNodes(n);
			}
			nc.advance();
		}
	}

	/**
	 * Applies one selection change and does nothing while frozen. With colorize true, n is toggled
	 * within a multiple selection. With colorize false, n replaces the whole selection, and a null
	 * n just clears it. With ignoreIfPresent, an n that is already selected only triggers a
	 * repaint when callback is true.
	 */
	void updateSelection(Node3 n, boolean callback, boolean colorize, boolean ignoreIfPresent) {
		if (frozen) {
			return;
		}

		// indexOf relies on FilteredTree's equals, because a fresh wrapper around n is built just
		// for the search.
		int lastPos = selectionList.indexOf(new FilteredTree(n));
		
		// node is already selected
		if (ignoreIfPresent && lastPos > -1) {
			if (callback) {
				canvas.updateView();
			}
			return;
		}
		
		if (colorize) {
			if (lastPos > -1) {
				// deselect the node
				FilteredTree entry = (FilteredTree) selectionList.remove(lastPos);
				restoreNode(entry);
				n = null;
			}
		} else {
			// reset last selected nodes
			for (Iterator it = selectionList.iterator(); it.hasNext();) {
				FilteredTree entry = (FilteredTree) it.next();
				restoreNode(entry);
			}
			selectionList.clear();
		}
		
		if (n != null) {
			Graph target = canvas.getGraph();
			NodeRealizer node = target.getNodeRealizer(n);
			FilteredTree entry = new FilteredTree(n);
			entry.partFill = node.getMainPart().getFillColor();
			entry.nodeFill = node.getFillColor();

			// now set new selection
			node.setFillColor(selectionColor);
			node.getMainPart().setFillColor(Color.WHITE);
			target.setNodeRealizer(n, node);	
			
			selectionList.add(entry);
		}
		
		selectedNode = n;
		
		if (callback) {
			onSelectionStateChanged(!selectionList.isEmpty());
		}

		if (callback) {
			canvas.updateView();
		}
	}

	/**
	 * Puts back the two fill colors saved at highlight time; the entry stays in selectionList.
	 */
	private void restoreNode(FilteredTree entry) {
		Graph target = canvas.getGraph();
		NodeRealizer node = target.getNodeRealizer(entry.node);
		node.setFillColor(entry.nodeFill);
		node.getMainPart().setFillColor(entry.partFill);
	}
	
	/*
	 * event listener methods
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		// A negative rotation zooms in by about 1.333; any other rotation, including zero, zooms
		// out by 0.75.
		if (e.getWheelRotation() < 0) {
			zoom(ZOOM_IN_FACTOR);
		} else {
			zoom(ZOOM_OUT_FACTOR);
		}
	}

	protected String getNodeTooltip(Hit hit) {
		return null;
	}

	protected void prepareLayout(Node3 node, LinkedHashSet selection, Action action) {}

	protected void onSelectionStateChanged(boolean selectionMade) {}
	
	protected void onLayoutChanged() {}
	
	/**
	 * Centres on the node and sets the world rect to the graph bounds grown by 50 on each side; a
	 * null node only repaints. Bounds at 0, 0 sized 400 by 300 become -50, -50 sized 500 by 400.
	 */
	public void centerOnNode(Node3 node) {
		Graph target = canvas.getGraph();
		if (node != null) {
			double x = target.getNodeRealizer(node).getCenterX();
			double y = target.getNodeRealizer(node).getCenterY();
			canvas.setCenter(x, y);
			Rectangle bounds = target.getBounds();
			int margin = 50;
			canvas.setWorldRect((int) bounds.getX() - margin, (int) bounds.getY() - margin, (int) bounds.getWidth() + 2 * margin, (int) bounds.getHeight() + 2 * margin);
		}
		canvas.updateView();
	}

	/**
	 * Runs on the ActionWorker thread. With a selected node, it records the node's view position
	 * divided by zoom, queues a selection reset on the event thread, and starts a LayoutTask that
	 * restores that position. Without a selected node, only long-running actions run, through a
	 * SelectionLayoutTask given a null node.
	 */
	public void runLayoutAction(BackgroundGraphAction action) {
		Node3 node = getSelectedNode();
		LinkedHashSet selection = getSelectedNodes();
		if (node != null) {
			Graph target = canvas.getGraph();

			double offsetX = canvas.toViewX(target.getNodeX(node)) / canvas.getZoom();
			double offsetY = canvas.toViewY(target.getNodeY(node)) / canvas.getZoom();

			SwingUtilities.invokeLater(new ResetSelectionTask(this));
			new LayoutTask(this, node, selection, action, target, offsetX, offsetY).start();
		} else {
			if (action.isLongRunning()) {
				new SelectionLayoutTask(this, node, selection, action).start();
			}
		}
	}

	/**
	 * Zooming in is refused once zoom is above 2, so 1.5 goes to 2.0, then to about 2.67, and
	 * further steps are ignored. Zooming out is refused once the graph at 1.5 times its scaled
	 * size fits the canvas both ways: 400 by 300 at zoom 1 needs 600 by 450, which fits an 800 by
	 * 600 canvas, so the step is refused.
	 */
	public void zoom(double delta) {
		double oldZoom = canvas.getZoom();
		if (delta > 1 && oldZoom > 2) {
			return;
		}
		if (delta < 1) {
			// check if already zoomed out enough
			Dimension originSize = canvas.getGraph().getBounds().getSize();
			Dimension currCanvasSize = canvas.getCanvasSize();
			double padding = 0.5;
			if (originSize.width * oldZoom * (1 + padding) < currCanvasSize.width && originSize.height * oldZoom * (1 + padding) < currCanvasSize.height) {
				return;
			}
		}

		canvas.setZoom(canvas.getZoom() * delta);
		if (delta > 1) {
			centerOnNode(selectedNode);
		} else {
			canvas.updateView();
		}
	}

	public void fitContent() {
		canvas.fitContent();
		canvas.updateView();
	}

	/**
	 * Returns to zoom 1 and recentres on the selection, or only repaints if nothing is selected.
	 */
	public void resetZoom() {
		canvas.setZoom(1.0);
		centerOnNode(selectedNode);
	}

	public void setFrozen(boolean frozen) {
		if (!frozen) {
			resetSelection(true);
		}
		this.frozen = !frozen;
	}

	public boolean isFrozen() {
		return frozen;
	}

	protected void setIgnoreWheel(boolean ignore) {
		this.ignoreWheel = ignore;
	}

	protected final void applyLayout() {
		layoutAlgorithm.doLayout(canvas.getGraph());
	}
	
	/**
	 * Any unknown type falls to the last branch, which has the same hierarchic settings as top to
	 * bottom but orientation 1 instead of 0.
	 */
	protected static LayoutAlgorithm createLayoutAlgorithm(int layoutType) {
		if (layoutType == LAYOUT_ORGANIC) {
			ForceLayouter layouter = new ForceLayouter();
			layouter.setPreferredEdgeLength(30.0);
			layouter.setInitialPlacement((byte) 1);
			layouter.setNodeSizeAware(false);
			layouter.setDeterministic(true);
			return layouter;
		} else if (layoutType == LAYOUT_ORTHOGONAL) {
			OrthogonalLayouter layouter = new OrthogonalLayouter();
			layouter.setGrid(4);
			layouter.setLayoutStyle((byte) 1);
			return layouter;
		} else if (layoutType == LAYOUT_HIERARCHIC_TOP_BOTTOM) {
			HierarchicLayouter layouter = new HierarchicLayouter();
			layouter.setMinimalLayerDistance(50.0);
			layouter.setMinimalNodeDistance(20.0);
			layouter.setMinimalEdgeDistance(20.0);
			layouter.setLayeringStrategy((byte) 0);
			layouter.setOrientation((byte) 0);
			return layouter;
		} else {
			HierarchicLayouter layouter = new HierarchicLayouter();
			layouter.setMinimalLayerDistance(50.0);
			layouter.setMinimalNodeDistance(20.0);
			layouter.setMinimalEdgeDistance(20.0);
			layouter.setLayeringStrategy((byte) 0);
			layouter.setOrientation((byte) 1);
			return layouter;
		}
	}
	
	public void setLayoutAlgorithm(int layout) {
		layoutAlgorithm = createLayoutAlgorithm(layout);

		// Computes the new layout into a buffer first, then hands it to LayoutMorpher for the
		// canvas.
		GraphLayout context = new BufferedLayouter(layoutAlgorithm).calcLayout(canvas.getGraph());
		new LayoutMorpher(canvas, context).execute();
	}

	/**
	 * Maps the stored algorithm back by its class. A hierarchic layouter with orientation 0 counts
	 * as top to bottom, and any other one counts as LAYOUT_DEFAULT.
	 */
	public int getLayoutType() {
		if (layoutAlgorithm instanceof ForceLayouter) {
			return LAYOUT_ORGANIC;
		} else if (layoutAlgorithm instanceof OrthogonalLayouter) {
			return LAYOUT_ORTHOGONAL;
		} else if (layoutAlgorithm instanceof HierarchicLayouter
				&& ((HierarchicLayouter) layoutAlgorithm).getOrientation() == 0) {
			return LAYOUT_HIERARCHIC_TOP_BOTTOM;
		} else {
			return LAYOUT_DEFAULT;
		}
	}
	
	protected void onNodeMouseEvent(Hit hit, MouseEvent e) {}

	/**
	 * Needs installPopupMenu to have run, because popupHelper is dereferenced. When an edge is
	 * marked as hovered, its line type is reset, the mark is cleared, the status message is
	 * removed and the view is repainted.
	 */
	public void clearTooltip() {
		canvas.setToolTipText(null);

		Edge edge = popupHelper.hoveredElement;
		if (edge != null) {
			EdgeRealizer er = canvas.getGraph().getEdgeRealizer(edge);
			er.setLineType(AnchorType.preset(1, er.getLineType().getKind()));
			popupHelper.hoveredElement = null;
			
			// hide the tooltip
			setTooltip(null);

			canvas.updateView();
		}
	}
	
	protected boolean supportsTooltips() {
		return false;
	}
	
}
