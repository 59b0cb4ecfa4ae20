/*
 * Shows a graph on a canvas and adds selection highlighting, quick search over node labels, wheel
 * and trackpad zoom, layout switching, SVG export, clipboard copy and an undo history of selection
 * edits. The constructor wires up the canvas, the input handlers, a renderer map and the menu and
 * toolbar sources. Subclasses supply createModel, deselectNode and getTitle, and may override
 * hooks such as onSelectionChanged, getTooltipText and addNodeActions. Selection lives in the
 * highlighted list of NodeState entries, which keep a node's colors so restoreState can put them
 * back; focusNode follows the last selected or clicked node. Quick search needs prepareSearch
 * before search, because prepareSearch builds the sortedNodes array that searchFrom walks.
 */
package com.zendeno.frontend.graph.view;

import c.c.r;
import c.f.ar;
import c.f.br;
import c.f.cj;
import c.f.e.q;
import c.f.h.t;
import c.f.h_2;
import c.f.i.e_2;
import app.canvas.ao;
import app.canvas.bf;
import app.canvas.bo;
import app.canvas.bp;
import app.canvas.cl;
import app.canvas.cu;
import app.canvas.dl;
import app.canvas.dm;
import app.canvas.dr;
import app.canvas.eh;
import app.canvas.ej;
import app.canvas.gj;
import app.canvas.gp;
import app.canvas.gt;
import app.canvas.hh;
import app.canvas.kd;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ShortcutText;
import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.quicksearch.Lifecycle;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.SearchController;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.welneria.framework.gui.quicksearch.TextMatcher;
import com.welneria.framework.gui.scroll.ScrollWheelSupport;
import com.welneria.framework.gui.menutoolbar.CombinedMenuItemSource;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.CombinedButtonSource;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.listener.ColorUtils;
import com.zendeno.core.util.svg.SvgOptions;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.display.ExportOptionsHook;
import com.zendeno.frontend.view.display.actions.ExportAction;
import com.zendeno.frontend.statistics.ui.StatisticsPanel;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.install4j.runtime.util.HtmlTextHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class GraphPanel<F extends ActiveViewHolder, H extends GraphUndoEdit> extends StatisticsPanel<F> implements QuickSearchListener, Lifecycle {
    protected static final String QUICK_SEARCH_KEY = "QuickSearch";
    protected static final int LARGE_GRAPH_NODE_COUNT = 1000;
    /**
     * Fill that selectNode puts on each selected node; restoreState later reapplies the fill saved
     * in the node's NodeState.
     */
    protected static final Color HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(100, 100, 100), new Color(54, 88, 128));
    /**
     * Color selectNode applies through z() on a selected node, built from the UI key
     * Label.foreground.
     */
    protected static final Color LABEL_COLOR = new LazyUiManagerColor("Label.foreground", Color.WHITE, null);
    protected static final Color PANEL_BACKGROUND = new LightOrDarkColor(new Color(229, 229, 229), new Color(76, 80, 82));
    public static final Icon NEXT_ICON = DialogUtil.loadIcon("element_next_16.png");
    public static final Icon NEXT_LIGHT_ICON = DialogUtil.loadIcon("element_next_light_16.png");
    private static final Icon PREVIOUS_ICON = DialogUtil.loadIcon("element_previous_16.png");
    private static final Icon PLUS_ICON = DialogUtil.loadIcon("plus_9.png");
    public static final Icon LAYOUT_ICON = DialogUtil.loadIcon("layouter_16.png");
    /**
     * Declared before graph on purpose: field initializers run in order, and createDocument reads
     * canvas.J().
     */
    protected final cu canvas = new cu();
    /**
     * Filled in by createDocument while fields are still initializing, before the constructor body
     * and before any subclass fields exist, so an override of createDocument must not rely on
     * subclass state.
     */
    protected final bo graph = this.createDocument();
    /**
     * Set by selectNode, setFocusNode and left clicks on a node; zoomBy, zoomReset and applyAction
     * use it as their target.
     */
    protected r focusNode;
    /**
     * While true, selectNode returns at once, so neither clicks nor quick search change the
     * selection.
     */
    private boolean locked = false;
    private boolean selectEnabled = false;
    /**
     * Keeps selection order; getHighlightedNodes and the clipboard copy both follow this order.
     */
    private List<NodeState> highlighted = new ArrayList<>();
    /**
     * Supplies the ExportAction returned by getDetailsModel and receives the hook from
     * applyFilter.
     */
    private GraphExportTask<F> quickSearch;
    public static final double MIN_ZOOM = 0.75;
    public static final double MAX_ZOOM = 1.3333333333333333;
    public static final int LAYOUT_TOP_DOWN = 0;
    public static final int LAYOUT_LEFT_RIGHT = 1;
    /**
     * Constructor argument; any value other than 0 installs ExpandableNode as the node template
     * and turns on the expand click zones in mouseClicked.
     */
    private int layoutKind;
    private CombinedMenuItemSource primaryActions;
    private CombinedMenuItemSource secondaryActions;
    private CombinedButtonSource zoomActions;
    private MenuBuilder contextMenuGroup;
    private final MenuBuilder fixedMenuGroup;
    private ToolBarBuilder selectionModel;
    /**
     * Codes accepted by createLayout and returned by getLayoutKind; any other code falls through
     * to the same settings as LAYOUT_DEFAULT.
     */
    public static final int LAYOUT_DEFAULT = 1;
    public static final int LAYOUT_TREE = 2;
    public static final int LAYOUT_RADIAL = 3;
    public static final int LAYOUT_FLOW = 4;
    /**
     * createLayout also assigns outgoingEdgeStyle and incomingEdgeStyle. Those two fields have no
     * initializers, so the values stored here survive the rest of field initialization.
     */
    private br layoutAlgorithm = this.createLayout(1);
    private cj outgoingEdgeStyle;
    private cj incomingEdgeStyle;
    /**
     * Assigned only by installPopupMenu; clearEdgeHover reads its hoverEdge field.
     */
    private GraphPanel<F, H>.MouseHandler mouseHandler;
    private SearchController keyHandler;
    /**
     * Null outside a search session; prepareSearch fills it with the graph's nodes in sorted
     * order.
     */
    private r[] sortedNodes;
    /**
     * Position in sortedNodes of the current match; NEXT and PREVIOUS step from here.
     */
    private int highlightIndex = 0;
    /**
     * True while a revealNode flash timer is pending, so only one flash runs at a time.
     */
    private boolean flashing;
    private GraphUndoRedoAction history;
    /**
     * One renderer registered for three label classes in the QuickSearch render map; it holds the
     * current match highlight that search sets and clears.
     */
    private CellTextRenderer cellRenderer = new CellTextRenderer();
    /**
     * Last mouse position in canvas pixels, updated by mouseMoved; the magnify listener uses it to
     * anchor the zoom.
     */
    private Point lastMousePoint;

    /**
     * Called by selectOnly and deselectAllExcept for each node outside the kept set, with the edit
     * that collects the changes; both calls here pass false as the flag.
     */
    protected abstract void deselectNode(r node, H edit, boolean flag);

    /**
     * Supplies a fresh edit for each bulk selection change; the edit then goes to notifySelection
     * and setSelectionHistory.
     */
    protected abstract H createModel();

    protected GraphPanel(ViewPanel<F> viewPanel, int layoutKind) {
        super(viewPanel);
        this.layoutKind = layoutKind;
        this.setLayout(new BorderLayout());
        this.add(this.canvas, "Center");
        // The scroll pane border is put on the canvas view through ComponentHelper.
        ComponentHelper.apply(this.canvas, (view) -> view.setBorder(UIManager.getBorder("ScrollPane.border")));
        this.canvas.g(true);
        ((ao)this.canvas.W()).a(SwingUtils.getControlBackgroundColor());
        (new GraphPanel.PlainWheelHandler()).a(this.canvas);
        // isZoomable runs during construction, before subclass fields are initialized, so an
        // override must return a constant-like answer.
        if (this.isZoomable()) {
            (new GraphPanel.ModifierWheelHandler()).a(this.canvas);
            if (Util.isMacOS()) {
                ScrollWheelSupport.addMagnifyListener(this, (magnification) -> {
                    // The trackpad reports a relative change, so magnification 0.1 gives factor
                    // 1.1 and -0.1 gives 0.9.
                    double factor = 1.0 + magnification;
                    Point2D newCenter = null;
                    if (this.lastMousePoint != null) {
                        // keep the point under the mouse in place while zooming
                        Rectangle visibleRect = this.canvas.getVisibleRect();
                        Point2D center = ((bp)this.canvas.w()).g();
                        // Turns the mouse pixel into a position inside the visible rectangle in
                        // proportion to the canvas size. For example, a visible x of 100, visible
                        // width 400, canvas width 800 and mouse x 200 give 100 + 200/800*400 =
                        // 200.
                        double mouseX = visibleRect.getX() + this.lastMousePoint.getX() / (double)this.canvas.getWidth() * visibleRect.getWidth();
                        double mouseY = visibleRect.getY() + this.lastMousePoint.getY() / (double)this.canvas.getHeight() * visibleRect.getHeight();
                        // Scaling the center's offset from the mouse by 1/factor keeps the point
                        // under the mouse fixed. For example, center 400, mouse 200 and factor 2
                        // give offset 100 and a new center of 300.
                        double offsetX = (center.getX() - mouseX) / factor;
                        double offsetY = (center.getY() - mouseY) / factor;
                        newCenter = new Point2D.Double(mouseX + offsetX, mouseY + offsetY);
                    }

                    // zoomBy may ignore the factor at its limits, but the computed center is still
                    // applied afterwards.
                    this.zoomBy(factor);
                    if (newCenter != null) {
                        this.canvas.a(newCenter.getX(), newCenter.getY());
                    }

                });
            }
        }

        this.setupInputMaps();
        // Starts from the renderer map that gp.e() supplies and registers it again under
        // "QuickSearch", the same string held by QUICK_SEARCH_KEY and passed to z().b by the
        // ExpandableNode constructor.
        kd.b rendererBuilder = gp.e();
        Map renderMap = this.createRenderMap(rendererBuilder);
        renderMap.put(kd.d_2.class, this.cellRenderer);
        renderMap.put(kd.c_2.class, this.cellRenderer);
        renderMap.put(kd.a.class, this.cellRenderer);
        rendererBuilder.a("QuickSearch", renderMap);
        JComponent view = this.canvas.w();
        // The canvas view is moved from the shared Swing ToolTipManager to the manager that
        // SwingUtils returns, so it is handled by only one of the two.
        ToolTipManager.sharedInstance().unregisterComponent(view);
        SwingUtils.getToolTipManager().registerComponent(view);
        // getTitle is abstract and is called here during construction, so subclasses must be able
        // to answer before their own fields are set.
        this.quickSearch = new GraphExportTask<>(viewPanel.getParentGroup(), this, this.getTitle());
        // With layout kind 0, nodes keep the canvas's default template and the expand zones in
        // mouseClicked are skipped.
        if (layoutKind != 0) {
            this.canvas.J().b(new GraphPanel.ExpandableNode(this));
        }

        hh options = new hh();
        options.e(true);
        this.canvas.J().a(options);
        // configureCanvas and installEdgeStyles can be overridden and run inside the constructor,
        // before history is assigned.
        this.configureCanvas();
        this.installEdgeStyles();
        this.contextMenuGroup = new MenuBuilder();
        this.fixedMenuGroup = new MenuBuilder();
        this.selectionModel = new ToolBarBuilder(true);
        // Each source merges a model from the owning view with a local builder. Subclasses add
        // items to these builders through getPrimaryMenu, getSecondaryMenu and
        // getSelectionHandler, and the items appear together with the view's own.
        this.primaryActions = new CombinedMenuItemSource(this.getView().getTopPanelModel(), this.contextMenuGroup);
        this.secondaryActions = new CombinedMenuItemSource(this.getView().getBottomPanelModel(), this.fixedMenuGroup);
        this.zoomActions = new CombinedButtonSource(this.getView().getLayoutModel(), this.selectionModel);
        // The controller gets this panel as its QuickSearchListener, and its key listener on the
        // canvas view starts a search when the user types.
        this.keyHandler = new SearchController(this);
        this.canvas.w().addKeyListener(this.keyHandler.getKeyListener());
        // Assigned last, so overridable methods called earlier in the constructor must not use
        // getHistory or resetView.
        this.history = new GraphUndoRedoAction();
    }

    /**
     * Applies the Label.foreground UI color in three places on the canvas document: K(), the
     * default item from J(), and that item's z().
     */
    protected void configureCanvas() {
        LazyUiManagerColor color = new LazyUiManagerColor("Label.foreground");
        this.canvas.J().K().a(color);
        gt defaultItem = this.canvas.J().J();
        defaultItem.c(color);
        defaultItem.z().a(color);
    }

    public cu getCanvas() {
        return this.canvas;
    }

    private Map<Object, Object> createRenderMap(kd.b builder) {
        return builder.a();
    }

    public GraphUndoRedoAction getHistory() {
        return this.history;
    }

    /**
     * Runs from a field initializer, so it may use only canvas.
     */
    protected bo createDocument() {
        return this.canvas.J();
    }

    protected void removeNodeView(r node) {
        this.graph.c(node);
    }

    /**
     * Clears the graph through k() and drops the undo history as well, since recorded edits would
     * refer to nodes that no longer exist.
     */
    protected void resetView() {
        this.graph.k();
        this.history.clear();
    }

    /**
     * New nodes start at the origin; placement is left to the layout run.
     */
    protected r createNode(String label) {
        return this.graph.a(0.0D, 0.0D, label);
    }

    protected void setNodeLabel(gt item, String label) {
        item.f(label);
    }

    /**
     * Snapshots the nodes from graph.p() at this moment, so nodes added later are not searched
     * until the next prepareSearch. Layout kind 4 sorts by E() then D(); every other kind sorts by
     * D() then E().
     */
    @Override
    public void prepareSearch() {
        this.resetSearch();
        this.sortedNodes = this.graph.p();
        this.highlightIndex = 0;
        Arrays.sort(this.sortedNodes, this.getLayoutKind() == 4 ? new GraphPanel.YFirstComparator() : new GraphPanel.XFirstComparator());
    }

    /**
     * Empty text clears the highlight and reports no match.
     */
    @Override
    public boolean search(SearchContext context, SearchMode mode) {
        if (context.getSearchText().isEmpty()) {
            this.clearSearchHighlight();
            return false;
        } else {
            int index = this.highlightIndex;
            if (mode == SearchMode.QUICKSEARCH_NEXT) {
                ++index;
            } else if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
                --index;
            }

            // A match from the stepped index wins. If none is found in QUICKSEARCH_NORMAL mode,
            // the search wraps to index 0, provided highlightIndex is not -1. Any other mode
            // reports true even without a new match: with 5 nodes and the highlight at 4, NEXT
            // tries index 5, the loop never runs, and the call still returns true with the
            // highlight left on node 4.
            return this.searchFrom(index, context, mode) || mode == SearchMode.QUICKSEARCH_NORMAL && this.highlightIndex != -1 && this.searchFrom(0, context, mode) || mode != SearchMode.QUICKSEARCH_NORMAL;
        }
    }

    /**
     * searchFrom rejects matches whose end lies past this value, so a subclass can limit matching
     * to a leading part of the label; the default allows the whole label.
     */
    protected int measureLabel(String label) {
        return label.length();
    }

    /**
     * Walks backwards for QUICKSEARCH_PREVIOUS and forwards for every other mode, stopping at
     * either end of sortedNodes, so it never wraps by itself. Nodes whose label is null are
     * skipped.
     */
    private boolean searchFrom(int index, SearchContext context, SearchMode mode) {
        while (index > -1 && index < this.sortedNodes.length) {
            String label = this.graph.l(this.sortedNodes[index]).y();
            if (label != null) {
                TextMatcher.HighlightState state = new TextMatcher.HighlightState();
                TextMatcher.match(label, context, state);
                if (state.isMatched() && state.matchEnd() <= this.measureLabel(label)) {
                    this.highlightIndex = index;
                    r node = this.sortedNodes[this.highlightIndex];
                    gp renderers = this.graph.l(node).z();
                    // An empty match, where the end is not after the start, still moves
                    // highlightIndex but passes null instead of the node's renderers, so no text
                    // is highlighted.
                    this.cellRenderer.updateSelection(state.matchEnd() > state.start() ? renderers : null, state);
                    // Scrolls only when the node is not already fully visible, so the view does
                    // not jump while typing within the area on screen.
                    if (!this.isVisible(renderers)) {
                        this.scrollToNode(node);
                    }

                    this.canvas.F();
                    return true;
                }
            }

            if (mode == SearchMode.QUICKSEARCH_PREVIOUS) {
                --index;
            } else {
                ++index;
            }
        }

        return false;
    }

    @Override
    public void resetSearch() {
        this.sortedNodes = null;
        this.highlightIndex = 0;
        this.clearSearchHighlight();
    }

    /**
     * updateSelection reports whether anything changed, and F() is called on the canvas only in
     * that case.
     */
    private void clearSearchHighlight() {
        if (this.cellRenderer.updateSelection((kd)null, (TextMatcher.HighlightState)null)) {
            this.canvas.F();
        }

    }

    /**
     * Needs prepareSearch first, because sortedNodes is null outside a search. Toggle is true, so
     * confirming on a node that is already selected deselects it.
     */
    @Override
    public void selectHighlighted() {
        if (this.highlightIndex >= 0) {
            this.selectNode(this.sortedNodes[this.highlightIndex], true, true, false);
        }

    }

    @Override
    public boolean isSelectHighlightedSupported() {
        return true;
    }

    @Override
    public void startSearch() {
        this.keyHandler.begin(this.canvas.w());
    }

    /**
     * The copy binding maps to Swing's copy action, which asks the component's TransferHandler,
     * here CopyTransferHandler, for the data.
     */
    private void setupInputMaps() {
        KeyBindings.bindCopy(this.canvas.w().getInputMap());
        this.canvas.w().getActionMap().put("copy-to-clipboard", TransferHandler.getCopyAction());
        this.canvas.w().setTransferHandler(new GraphPanel.CopyTransferHandler());
    }

    /**
     * The providers read the fields each time they are asked, so a later createLayout that changes
     * outgoingEdgeStyle or incomingEdgeStyle takes effect without registering the providers again.
     */
    protected void installEdgeStyles() {
        this.canvas.J().a(cj.v_, new c.i.m() {
            @Override
            public Object a(Object key) {
                return GraphPanel.this.outgoingEdgeStyle;
            }
        });
        this.canvas.J().a(cj.w_, new c.i.m() {
            @Override
            public Object a(Object key) {
                return GraphPanel.this.incomingEdgeStyle;
            }
        });
    }

    protected boolean isZoomable() {
        return true;
    }

    public ExportAction getDetailsModel() {
        return this.quickSearch.getExportAction();
    }

    public void applyFilter(ExportOptionsHook hook) {
        this.quickSearch.setHook(hook);
    }

    protected final MenuBuilder getPrimaryMenu() {
        return this.contextMenuGroup;
    }

    protected final ToolBarBuilder getSelectionHandler() {
        return this.selectionModel;
    }

    protected final MenuBuilder getSecondaryMenu() {
        return this.fixedMenuGroup;
    }

    @Override
    public MenuItemSource getPrimaryItemSource() {
        return this.primaryActions;
    }

    @Override
    public MenuItemSource getSecondaryItemSource() {
        return this.secondaryActions;
    }

    @Override
    public ButtonSource getZoomItemSource() {
        return this.zoomActions;
    }

    /**
     * HTML tooltips are cut to their first two lines joined on one line for the status text. For
     * example, "<html>A<br>B<br>C</html>" first becomes "<html>A B<br>C</html>" and then "<html>A
     * B</html>". Null passes through and empties the status text.
     */
    private void updateTooltip(String text) {
        if (text != null && text.startsWith("<html>")) {
            text = text.replaceFirst("<br>", " ");
            int index = text.indexOf("<br>");
            if (index > -1) {
                text = text.substring(0, index) + "</html>";
            }
        }

        this.getView().getOwner().getSelectionModel().setStatusText(text);
    }

    /**
     * Default does nothing; subclasses that take item lists override it.
     */
    public void setItems(List<ItemDescriptor> items) {
    }

    /**
     * Default does nothing; subclasses decide what a document export contains.
     */
    public void writeDocument(PrintWriter writer, File file) {
    }

    /**
     * Exports the current document through a separate view that is attached only for the export.
     * The returned Dimension is the size read from u() plus 20 in each direction; for example,
     * 300x200 becomes 320x220.
     */
    public Dimension exportToSvg(PrintWriter out) throws IOException {
        d.a.a.h svgWriter = new d.a.a.h();
        svgWriter.a(new d.a.a.d_2() {
            @Override
            protected void a(c.c.f edge, Element element) {
                // An edge tooltip is written as a title element at the start of the edge's
                // element, where SVG viewers read it as hover text.
                String tooltip = GraphPanel.this.getEdgeTooltip(edge);
                if (tooltip != null) {
                    Element title = element.getOwnerDocument().createElement("title");
                    title.setTextContent(tooltip);
                    if (element.getChildNodes().getLength() == 0) {
                        element.appendChild(title);
                    } else {
                        element.insertBefore(title, element.getChildNodes().item(0));
                    }
                }

            }

            // the document is written to the given print writer, not to the writer passed in here
            @Override
            protected void a(Node node, Writer writer) throws IOException {
                try {
                    TransformerFactory factory = TransformerFactory.newInstance();
                    try {
                        // JAXP factories that do not know this attribute throw
                        // IllegalArgumentException; the export then goes on with the factory's
                        // default indentation.
                        factory.setAttribute("indent-number", 2);
                    } catch (IllegalArgumentException e) {
                    }

                    Transformer transformer = factory.newTransformer();
                    transformer.setOutputProperty("indent", "yes");
                    transformer.setOutputProperty("omit-xml-declaration", "yes");
                    transformer.transform(new DOMSource(node), new StreamResult(out));
                } catch (TransformerException e) {
                    // Only the message is kept, because the surrounding API allows IOException
                    // only.
                    throw new IOException(e.getMessage());
                }
            }
        });
        bo document = this.canvas.J();
        cu exportView = svgWriter.a(document);
        document.a(exportView);

        Dimension size;
        try {
            // The size is reset to zero and G() is called before the size is read back from u(),
            // so the measured size comes from the document rather than from a previous export.
            exportView.setSize(0, 0);
            exportView.b(1.0D);
            exportView.a(0, 0, 0, 0);
            exportView.G();
            size = exportView.u().getSize();
            size.setSize(size.width + 20, size.height + 20);
            exportView.setSize(size);
            exportView.b(-10, -10);
            svgWriter.a(document, new SvgOptions());
        } finally {
            document.c(exportView);
            document.a(this.canvas);
        }

        return size;
    }

    public r getFocusNode() {
        return this.focusNode;
    }

    protected abstract String getTitle();

    /**
     * Until this is called no mouse handler is installed, and clearEdgeHover would have no handler
     * to read.
     */
    protected void installPopupMenu(JPopupMenu menu) {
        this.mouseHandler = new GraphPanel.MouseHandler(menu);
        this.canvas.a(this.mouseHandler);
    }

    /**
     * Resets f and g to zero, reads the item's bounds, and grows them by 16 on the left and right
     * and 4 on the top and bottom, with ak_() as a minimum height. For example, 100x20 bounds with
     * a minimum of 30 become 132x28, and the height is then raised to 30.
     */
    protected static void fitNodeHeight(gt item) {
        double minHeight = item.ak_();
        Rectangle bounds = new Rectangle();
        item.f(0.0D);
        item.g(0.0D);
        item.a(bounds);
        bounds.grow(16, 4);
        if (bounds.getHeight() < minHeight) {
            bounds.height = (int)minHeight;
        }

        item.b(bounds);
    }

    /**
     * Unlike the direct field writes in selectNode and mouseClicked, this also calls
     * onSelectionChanged.
     */
    private void setFocusNode(r node) {
        this.focusNode = node;
        this.onSelectionChanged(node != null);
    }

    /**
     * Empties the list without calling restoreState, so nodes keep whatever colors they currently
     * show.
     */
    protected void clearSelection() {
        this.highlighted.clear();
        this.onSelectionChanged(false);
    }

    /**
     * With a null node and toggle false, selectNode restores every highlighted node's saved colors
     * and empties the list. This does nothing while locked, because selectNode returns early.
     */
    public void resetSelection(boolean repaint) {
        this.setFocusNode((r)null);
        this.selectNode((r)null, repaint, false, false);
    }

    /**
     * Returns a new set in selection order; NodeState equality by node rules out duplicates.
     */
    public LinkedHashSet<r> getHighlightedNodes() {
        LinkedHashSet<r> nodes = new LinkedHashSet<>(this.highlighted.size());
        for (GraphPanel.NodeState state : this.highlighted) {
            nodes.add(state.node);
        }

        return nodes;
    }

    /**
     * Null clears the whole history. Edits with no changes, or the edit already current, are not
     * recorded again, so repeated notifications do not create empty undo steps.
     */
    public final void setSelectionHistory(GraphUndoEdit edit) {
        if (edit == null) {
            this.history.clear();
        } else if (!edit.hasNoChanges() && edit != this.history.getCurrent()) {
            this.history.record(edit);
        }

    }

    /**
     * For each given node, c.a.k.a fills a flag array indexed by node index d(). The arrays are
     * ORed together, and every node whose flag stays false goes to deselectNode with one shared
     * edit.
     */
    protected void selectOnly(Collection<r> nodes) {
        H edit = this.createModel();
        bo document = this.canvas.J();
        boolean[] reachable = new boolean[document.g()];
        for (r node : nodes) {
            boolean[] nodeReachable = new boolean[document.g()];
            c.a.k.a(document, node, false, nodeReachable);

            for (int i = 0; i < nodeReachable.length; ++i) {
                reachable[i] = reachable[i] || nodeReachable[i];
            }
        }

        ArrayList<r> unreachable = new ArrayList<>();
        c.c.s cursor = document.r();
        while (cursor.d()) {
            r node = cursor.k();
            if (!reachable[node.d()]) {
                unreachable.add(node);
            }
            cursor.b();
        }

        for (r node : unreachable) {
            this.deselectNode(node, edit, false);
        }

        this.notifySelection(edit, nodes);
        this.setSelectionHistory(edit);
    }

    /**
     * A focus node is set on the edit only when exactly one node was kept; with several or none
     * the edit has no focus node.
     */
    protected final void notifySelection(H edit, Collection<r> nodes) {
        if (edit != null && nodes != null && nodes.size() == 1) {
            edit.setFocusNode(nodes.iterator().next());
        }

    }

    /**
     * Uses contains on the given collection for every node, so the cost depends on the collection
     * type passed in.
     */
    protected void deselectAllExcept(Collection<r> nodes) {
        H edit = this.createModel();
        c.c.s cursor = this.canvas.J().r();

        while (cursor.d()) {
            r node = cursor.k();
            if (!nodes.contains(node)) {
                this.deselectNode(node, edit, false);
            }

            cursor.b();
        }

        this.notifySelection(edit, nodes);
        this.setSelectionHistory(edit);
    }

    /**
     * When keepIfSelected is true and the node is already selected, only the repaint runs, which
     * keeps a multiple selection on a popup click. With toggle, a selected node is removed and
     * restored and focusNode becomes null, while an unselected node is added to the current
     * selection. Without toggle, all entries are restored and cleared first, so a null node just
     * clears the selection.
     */
    private void selectNode(r node, boolean repaint, boolean toggle, boolean keepIfSelected) {
        if (!this.locked) {
            int index = this.highlighted.indexOf(new GraphPanel.NodeState(node));
            if (!keepIfSelected || index <= -1) {
                if (toggle) {
                    if (index > -1) {
                        this.restoreState(this.highlighted.remove(index));
                        node = null;
                    }
                } else {
                    for (GraphPanel.NodeState state : this.highlighted) {
                        this.restoreState(state);
                    }

                    this.highlighted.clear();
                }

                if (node != null) {
                    bo document = this.canvas.J();
                    gt item = document.l(node);
                    GraphPanel.NodeState state = new GraphPanel.NodeState(node);
                    // The values from z().O() and s() are stored before the highlight colors
                    // replace them, so restoreState can reapply them.
                    state.savedBorder = item.z().O();
                    state.savedFill = item.s();
                    item.a(HIGHLIGHT_COLOR);
                    item.z().a(LABEL_COLOR);
                    document.a(node, item);
                    this.highlighted.add(state);
                }

                this.focusNode = node;
                if (repaint) {
                    this.onSelectionChanged(!this.highlighted.isEmpty());
                }
            }

            if (repaint) {
                this.canvas.F();
            }

        }
    }

    /**
     * Reapplies the stored fill, then the stored value through z().a.
     */
    private void restoreState(GraphPanel.NodeState state) {
        gt item = this.canvas.J().l(state.node);
        item.a(state.savedFill);
        item.z().a(state.savedBorder);
    }

    /**
     * Default returns null, so no tooltip is shown; mouseMoved passes the hit under the mouse.
     */
    protected String getTooltipText(dr hit) {
        return null;
    }

    /**
     * Default returns null; a non-null value becomes the title element of the edge in the SVG
     * export.
     */
    protected String getEdgeTooltip(c.c.f edge) {
        return null;
    }

    /**
     * Called by applyAction with the focus node, or with null, plus the selected nodes taken
     * before the selection was reset.
     */
    protected void addNodeActions(r node, LinkedHashSet<r> nodes, Action action) {
    }

    protected void onSelectionChanged(boolean hasSelection) {
    }

    protected void onDoubleClick() {
    }

    /**
     * A null node is ignored. The rectangle from document.a() is widened by 50 on every side
     * before it goes to the canvas; for example, (100, 100, 200, 80) becomes (50, 50, 300, 180).
     */
    protected void scrollToNode(r node) {
        bo document = this.canvas.J();
        if (node != null) {
            this.canvas.a(document.m(node), document.n(node));
            Rectangle bounds = document.a();
            this.canvas.a((int)bounds.getX() - 50, (int)bounds.getY() - 50, (int)bounds.getWidth() + 100, (int)bounds.getHeight() + 100);
        }

    }

    /**
     * Takes the selection before resetSelection clears it and passes it to addNodeActions. Without
     * a focus node the action runs only if it is selected by default, and then with a null node.
     */
    public void applyAction(DisabledByDefaultAction action) {
        r node = this.getFocusNode();
        LinkedHashSet<r> selected = this.getHighlightedNodes();
        if (node != null) {
            bo document = this.canvas.J();
            // Positions are divided by the zoom H() so the before and after values compare in the
            // same units.
            double oldX = this.canvas.d(document.p(node)) / this.canvas.H();
            double oldY = this.canvas.e(document.q(node)) / this.canvas.H();
            this.resetSelection(false);
            this.addNodeActions(node, selected, action);
            if (document.i(node)) {
                // keep the node at the same screen position
                double newX = this.canvas.d(document.p(node)) / this.canvas.H();
                double newY = this.canvas.e(document.q(node)) / this.canvas.H();
                // The view origin moves by the change in position; if the node's x goes from 100
                // to 160, the origin moves 60 to the right.
                this.canvas.b((int)(this.canvas.O().getX() + newX - oldX), (int)(this.canvas.O().getY() + newY - oldY));
            }

            this.canvas.F();
        } else if (action.isSelectedByDefault()) {
            this.addNodeActions((r)null, selected, action);
            this.canvas.F();
        }

    }

    /**
     * Enlarging is refused once canZoomIn reports the zoom above 2.0. Shrinking is refused once
     * canZoomOut reports that 1.5 times the graph already fits. A factor of exactly 1 passes both
     * checks. Only enlarging scrolls to the focus node.
     */
    public void zoomBy(double factor) {
        if (factor > 1.0D && this.canZoomIn()) {
            return;
        }

        if (factor < 1.0D && this.canZoomOut()) {
            return;
        }

        this.canvas.b(this.canvas.H() * factor);
        if (factor > 1.0D) {
            this.scrollToNode(this.focusNode);
        }

        this.canvas.F();
    }

    /**
     * True once the zoom exceeds 2.0; for example, 2.1 blocks any factor above 1.
     */
    private boolean canZoomIn() {
        return this.canvas.H() > 2.0D;
    }

    /**
     * For example, a graph of 200x100 at zoom 1 in a 400x200 view gives 300 < 400 and 150 < 200,
     * so this returns true and shrinking stops.
     */
    private boolean canZoomOut() {
        Dimension graphSize = this.canvas.J().a().getSize();
        Dimension viewSize = this.canvas.E();
        double zoom = this.canvas.H();
        return graphSize.width * zoom * 1.5D < (double)viewSize.width && graphSize.height * zoom * 1.5D < (double)viewSize.height;
    }

    public void fitContent() {
        this.canvas.z();
        this.canvas.F();
    }

    public void zoomReset() {
        this.canvas.b(1.0D);
        this.scrollToNode(this.focusNode);
        this.canvas.F();
    }

    /**
     * Passing false clears and restores the selection and then locks; true unlocks. The reset runs
     * before the flag is set, because selectNode ignores calls while locked.
     */
    public void setLocked(boolean unlocked) {
        if (!unlocked) {
            this.resetSelection(true);
        }

        this.locked = !unlocked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    protected void setSelectEnabled(boolean selectEnabled) {
        this.selectEnabled = selectEnabled;
    }

    /**
     * The layout runs directly when showProgress is false or the graph has fewer than 1000 nodes;
     * otherwise it runs under a wait dialog with the in-progress label.
     */
    protected final void layoutGraph(boolean showProgress) {
        this.runWithProgress(() -> this.layoutAlgorithm.b_(this.canvas.J()), FrontendMessages.getMessage("graph.layout.in.progress.label"), !showProgress || this.graph.g() < 1000);
    }

    /**
     * When the panel is not showing there is no window for a dialog, so the task runs through
     * SwingUtils.runUnchecked without one.
     */
    protected void runWithProgress(Runnable runnable, String message, boolean immediately) {
        if (this.isShowing()) {
            if (immediately) {
                runnable.run();
            } else {
                WaitDialogs.runWaitingQuietly(() -> {
                    runnable.run();
                    return null;
                }, message, SwingUtilities.getWindowAncestor(this));
            }
        } else {
            SwingUtils.runUnchecked(runnable);
        }

    }

    /**
     * Adds the label of an edge end only when that end's node exists and is not fully visible. The
     * source end is c(), and its hint shows the menu shortcut, because mouseClicked reveals c()
     * instead of d() when that modifier is held.
     */
    protected void appendEdgeLabel(StringBuilder builder, c.c.f edge, boolean source, String prefix) {
        r node = source ? edge.c() : edge.d();
        gt item = this.canvas.J().l(node);
        if (item != null && !this.isVisible(item.z())) {
            builder.append(prefix);
            this.appendNodeLabel(builder, node);
            builder.append(" <font color=\"#808080\">(");
            if (source) {
                ShortcutText.appendShortcutHint(builder, ShortcutMenu.menuShortcutMask);
            }

            builder.append(FrontendMessages.getMessage("click.to.show.label")).append(")</font>");
        }

    }

    protected void appendNodeLabel(StringBuilder builder, r node) {
        ColorUtils.appendWithLinks(builder, this.canvas.J().l(node).y(), false, false);
    }

    /**
     * Besides returning the algorithm, this sets outgoingEdgeStyle and incomingEdgeStyle: kinds 2
     * and 3 clear them, while kind 4 and the default set them from cj.a. Kind 4 and the default
     * share one q setup and differ only in a((byte)0) versus a((byte)1), which getLayoutKind tells
     * apart through i().
     */
    private br createLayout(int kind) {
        if (kind == 2) {
            t treeLayouter = new t();
            treeLayouter.g(30.0);
            treeLayouter.a((byte)1);
            treeLayouter.p(false);
            treeLayouter.n(true);
            this.outgoingEdgeStyle = null;
            this.incomingEdgeStyle = null;
            return treeLayouter;
        } else if (kind == 3) {
            e_2 radialLayouter = new e_2();
            radialLayouter.c(4);
            radialLayouter.a((byte)1);
            this.outgoingEdgeStyle = null;
            this.incomingEdgeStyle = null;
            return radialLayouter;
        } else if (kind == 4) {
            q flowLayouter = new q();
            flowLayouter.c(50.0);
            flowLayouter.a(20.0);
            flowLayouter.b(20.0);
            flowLayouter.b((byte)0);
            flowLayouter.a((byte)0);
            this.outgoingEdgeStyle = cj.a((byte)2);
            this.incomingEdgeStyle = cj.a((byte)1);
            return flowLayouter;
        } else {
            q hierarchicalLayouter = new q();
            hierarchicalLayouter.c(50.0);
            hierarchicalLayouter.a(20.0);
            hierarchicalLayouter.b(20.0);
            hierarchicalLayouter.b((byte)0);
            hierarchicalLayouter.a((byte)1);
            this.outgoingEdgeStyle = cj.a((byte)4);
            this.incomingEdgeStyle = cj.a((byte)8);
            return hierarchicalLayouter;
        }
    }

    /**
     * The edge styles that createLayout assigned are picked up through the providers from
     * installEdgeStyles. The result computed through h_2 is handed to eh, whose g() applies it to
     * the canvas.
     */
    public void setLayoutType(int kind) {
        this.layoutAlgorithm = this.createLayout(kind);
        ar layoutResult = (new h_2(this.layoutAlgorithm)).c(this.canvas.J());
        (new eh(this.canvas, layoutResult)).g();
    }

    /**
     * Derived from the algorithm's type, so every kind that createLayout treats as the default
     * reads back as 1; setLayoutType(0) then returns 1.
     */
    public int getLayoutKind() {
        if (this.layoutAlgorithm instanceof t) {
            return 2;
        } else if (this.layoutAlgorithm instanceof e_2) {
            return 3;
        } else {
            return this.layoutAlgorithm instanceof q && ((q)this.layoutAlgorithm).i() == 0 ? 4 : 1;
        }
    }

    protected void onNodeHover(dr hit, MouseEvent event) {
    }

    /**
     * Each copy shares the original item's ButtonModel, so choosing a layout in this menu also
     * selects the matching item in the group, and the reverse.
     */
    public static void addLayoutMenu(MenuBuilder menuBuilder, ButtonGroup group) {
        JMenu menu = new ShortcutMenu(FrontendMessages.getMessage("layout.menu"));
        menu.setIcon(LAYOUT_ICON);
        Enumeration elements = group.getElements();

        while (elements.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)elements.nextElement();
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(item.getAction());
            menuItem.setModel(item.getModel());
            menu.add(menuItem);
        }

        menuBuilder.addItem(menu, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    /**
     * Clears the canvas tooltip. A hovered edge is given ej.b(1, ...) again, as clearHover does,
     * and the status text is emptied as well.
     */
    public void clearEdgeHover() {
        this.canvas.setToolTipText((String)null);
        c.c.f edge = this.mouseHandler.hoverEdge;
        if (edge != null) {
            bf line = this.canvas.J().k(edge);
            line.a(ej.b(1, line.H().a()));
            this.mouseHandler.hoverEdge = null;
            this.updateTooltip((String)null);
            this.canvas.F();
        }

    }

    /**
     * Adds selection, popup, hover and expand-zone handling on top of gj. The super handlers run
     * only for presses that handlePress let through, which pressHandled records.
     */
    protected class MouseHandler extends gj {
        private JPopupMenu popupMenu;
        private boolean popupPending = false;
        private boolean pressHandled = false;
        private c.c.f hoverEdge;

        public MouseHandler(JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        /**
         * True only when selection modifiers are enabled, the click is not a double click, and a
         * bit of 192 is set in the extended modifiers.
         */
        private boolean isSelectModifier(MouseEvent event) {
            return GraphPanel.this.selectEnabled && event.getClickCount() != 2 && (event.getModifiersEx() & 192) > 0;
        }

        /**
         * Returns true, meaning the event goes to the super handler, when there is no popup menu
         * or when a press that is not a popup trigger hits no node. A popup trigger on an unlocked
         * panel sets the focus node and marks the popup as pending for mouseClicked.
         */
        private boolean handlePress(MouseEvent event) {
            if (this.popupMenu != null) {
                r node = this.d(event).m();
                if (event.isPopupTrigger() && !GraphPanel.this.isLocked()) {
                    GraphPanel.this.setFocusNode(node);
                    this.popupPending = true;
                } else if (node == null) {
                    return true;
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public dr a(double x, double y) {
            return super.a(x, y);
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // The result is kept for the whole gesture, and the released, moved, exited and c
            // handlers check it.
            this.pressHandled = this.handlePress(event);
            if (this.pressHandled) {
                super.mousePressed(event);
            }

            GraphPanel.this.canvas.requestFocus();
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // handlePress runs again because some platforms report the popup trigger on release
            // rather than on press; the press result stays in pressHandled.
            this.handlePress(event);
            if (this.pressHandled) {
                super.mouseReleased(event);
            }

            GraphPanel.this.canvas.requestFocus();
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // isMouseBlocked lets a subclass keep the hover state while it shows something over
            // the canvas.
            if (!GraphPanel.this.isMouseBlocked()) {
                GraphPanel.this.clearEdgeHover();
                if (this.pressHandled) {
                    super.mouseExited(event);
                }

            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            GraphPanel.this.lastMousePoint = event.getPoint();

            try {
                dr hit = this.d(event);
                String tooltip = GraphPanel.this.getTooltipText(hit);
                GraphPanel.this.canvas.setToolTipText(tooltip);
                c.c.f edge = hit.o();
                // The line style changes only when the hovered edge changes; moving along one edge
                // sets nothing and calls F() once.
                if (edge != this.hoverEdge) {
                    this.clearHover();
                    if (edge != null) {
                        bf line = GraphPanel.this.canvas.J().k(edge);
                        // The hovered edge gets ej.b(2, ...) built from its current H().a();
                        // clearHover later applies ej.b(1, ...) in the same way.
                        line.a(ej.b(2, line.H().a()));
                        this.hoverEdge = edge;
                    }

                    GraphPanel.this.canvas.F();
                    GraphPanel.this.updateTooltip(tooltip);
                }

                GraphPanel.this.onNodeHover(hit, event);
            } catch (NullPointerException e) {
            }

            if (this.pressHandled) {
                super.mouseMoved(event);
            }

        }

        protected void clearHover() {
            if (this.hoverEdge != null) {
                bf line = GraphPanel.this.canvas.J().k(this.hoverEdge);
                line.a(ej.b(1, line.H().a()));
                this.hoverEdge = null;
            }

        }

        /**
         * Overridden with an empty body, so the inherited b(x, y) behavior does not run.
         */
        @Override
        public void b(double x, double y) {
        }

        @Override
        public void c(double x, double y) {
            if (this.pressHandled) {
                super.c(x, y);
            }

        }

        @Override
        public void mouseClicked(MouseEvent event) {
            dr hit = this.d(event);
            if (this.popupMenu != null) {
                r node = hit.m();
                // popupPending is passed as keepIfSelected, so a right click on a node already in
                // a multiple selection keeps that selection for the menu.
                GraphPanel.this.selectNode(node, false, this.isSelectModifier(event), this.popupPending);
                if (this.popupPending) {
                    this.popupPending = false;
                    this.popupMenu.show(GraphPanel.this.canvas, event.getX(), event.getY());
                }

                if (node != null && event.getButton() == 1) {
                    GraphPanel.this.focusNode = node;
                    if (GraphPanel.this.layoutKind != 0) {
                        GraphPanel.ExpandableNode item = (GraphPanel.ExpandableNode)GraphPanel.this.canvas.J().l(node);
                        // The click zones are 18 units wide at each side of the node, where
                        // ExpandableNode paints its icons. For example, with ai_() 100 and aj_()
                        // 120, a click at 110 is in the left zone, and a click at 205 gives
                        // 100+120-205 = 15, which is in the right zone.
                        double worldX = GraphPanel.this.canvas.f((int)event.getPoint().getX());
                        if (worldX - item.ai_() < 18.0D) {
                            if (item.isExpandable()) {
                                (new BasicFlaggedAction(GraphPanel.this, true, false)).actionPerformed(null);
                                return;
                            }
                        } else if (item.ai_() + item.aj_() - worldX < 18.0D && item.getExpansionState() != ExpansionState.FULL) {
                            (new BasicFlaggedAction(GraphPanel.this, false, true)).actionPerformed(null);
                            return;
                        }
                    }

                    if (event.getClickCount() == 2) {
                        GraphPanel.this.onDoubleClick();
                    }
                }

                GraphPanel.this.onSelectionChanged(!GraphPanel.this.highlighted.isEmpty());
                // A left click on an edge reveals its d() end, or its c() end when the menu
                // shortcut modifier is held.
                if (hit.o() != null && event.getButton() == 1) {
                    this.clearHover();
                    r target = hit.o().d();
                    if ((event.getModifiersEx() & ShortcutMenu.menuShortcutMask) > 0) {
                        target = hit.o().c();
                    }

                    GraphPanel.this.revealNode(target, false);
                }

                GraphPanel.this.canvas.F();
            }

        }

        /**
         * Reads ab.i() and ab.j() before super.a, and when active passes them back in swapped
         * order before calling F() on ab.
         */
        @Override
        public void a(boolean active) {
            int first = this.ab.i();
            int second = this.ab.j();
            super.a(active);
            if (active) {
                this.ab.a(second, first);
                this.ab.F();
            }

        }
    }

    // scrolls to the node if needed and briefly flashes it
    protected void revealNode(r node, boolean forceScroll) {
        // Scrolls when forced or when the node is not fully visible. The flash swaps the style to
        // ej.b and restores it 500 ms later on the Swing timer thread. The flashing flag stops a
        // second call inside that time from saving the flash style as the one to restore.
        gt item = this.canvas.J().l(node);
        if (forceScroll || !this.isVisible(item.z())) {
            this.scrollToNode(node);
        }

        if (!this.flashing) {
            this.flashing = true;
            ej oldStyle = item.v();
            item.a(ej.b);
            this.canvas.J().a(node, item);
            Timer timer = new Timer(500, event -> {
                item.a(oldStyle);
                this.canvas.F();
                this.flashing = false;
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Asks N() to contain the whole box described by c(), d(), a() and b() of the renderers'
     * bounds.
     */
    protected boolean isVisible(gp renderers) {
        c.d.r bounds = renderers.a();
        return this.canvas.N().contains(bounds.c(), bounds.d(), bounds.a(), bounds.b());
    }

    /**
     * Default false; mouseExited skips clearing the hover while a subclass returns true.
     */
    protected boolean isMouseBlocked() {
        return false;
    }

    /**
     * Hook applied to all copied text, both selected node labels and tooltip text; the default
     * returns it unchanged.
     */
    protected String formatText(String text) {
        return text;
    }

    /**
     * Writes images through ImageIO's PNG writer; a() and b() give the description and extension
     * used for the file type.
     */
    private static class PngExporter extends c.e.i {
        @Override
        protected BufferedImage a(int width, int height) {
            return new BufferedImage(width, height, 1);
        }

        @Override
        protected void a(BufferedImage image, OutputStream stream) throws IOException {
            ImageIO.write(image, "PNG", new BufferedOutputStream(stream));
        }

        @Override
        public String a() {
            return "Portable Network Graphics";
        }

        @Override
        public String b() {
            return ".png";
        }
    }

    /**
     * Equality and hash use only the node, so highlighted.indexOf(new NodeState(node)) finds an
     * entry whatever colors it saved.
     */
    private static class NodeState implements Cloneable {
        private r node;
        private Color savedBorder;
        private Color savedFill;

        public NodeState(r node) {
            this.node = node;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof GraphPanel.NodeState)) {
                return false;
            } else {
                GraphPanel.NodeState state = (GraphPanel.NodeState)other;
                return Objects.equals(this.node, state.node);
            }
        }

        @Override
        public int hashCode() {
            return this.node != null ? this.node.hashCode() : 0;
        }
    }

    /**
     * Immutable snapshot built by ExpandableNode.getStyle from the node's flags and its s() value.
     */
    public static class NodeStyle {
        private final boolean highlighted;
        private final ExpansionState expansion;
        private final Color color;

        public NodeStyle(boolean highlighted, ExpansionState expansion, Color color) {
            this.highlighted = highlighted;
            this.expansion = expansion;
            this.color = color;
        }

        public boolean isHighlighted() {
            return this.highlighted;
        }

        public ExpansionState getExpansion() {
            return this.expansion;
        }

        public Color getColor() {
            return this.color;
        }
    }

    /**
     * Node template that paints expand icons at both sides and widens its bounds to make room for
     * them.
     */
    public static class ExpandableNode extends cl {
        private boolean expandDisabled = false;
        private ExpansionState expansionState;
        private GraphPanel owner;

        public ExpandableNode(GraphPanel owner) {
            this.expansionState = ExpansionState.UNEXPANDED;
            this.owner = owner;
            this.z().b("QuickSearch");
        }

        /**
         * Copies only the owner from the template; expansion state and expandDisabled start fresh
         * for each new item.
         */
        public ExpandableNode(gt item, GraphPanel.ExpandableNode template) {
            super(item);
            this.expansionState = ExpansionState.UNEXPANDED;
            this.owner = template.owner;
        }

        /**
         * Makes each item produced from this template an ExpandableNode, which mouseClicked relies
         * on when it casts.
         */
        @Override
        public gt a(gt item) {
            return new GraphPanel.ExpandableNode(item, this);
        }

        public void setExpandDisabled(boolean expandDisabled) {
            this.expandDisabled = expandDisabled;
        }

        public void setExpansionState(ExpansionState expansionState) {
            this.expansionState = expansionState;
        }

        public ExpansionState getExpansionState() {
            return this.expansionState;
        }

        public boolean isExpandable() {
            return !this.expandDisabled;
        }

        public GraphPanel.NodeStyle getStyle() {
            return new GraphPanel.NodeStyle(this.expandDisabled, this.expansionState, this.s());
        }

        /**
         * Left icons sit at E+2 and E+5 and are drawn only while expanding is enabled. Right icons
         * sit at G-18 and G-14 from E and are drawn unless the state is FULL, with the light
         * variant for PARTIAL. Both stay inside the 18-unit click zones used by mouseClicked.
         */
        @Override
        protected void a(Graphics2D g) {
            super.a(g);
            if (!this.expandDisabled) {
                GraphPanel.PREVIOUS_ICON.paintIcon(null, g, (int)this.E + 2, (int)(this.F + this.H / 2.0D - 17.0D));
                GraphPanel.PLUS_ICON.paintIcon(null, g, (int)this.E + 5, (int)(this.F + this.H / 2.0D + 3.0D));
            }

            if (this.expansionState != ExpansionState.FULL) {
                Icon icon = this.expansionState == ExpansionState.PARTIAL ? GraphPanel.NEXT_LIGHT_ICON : GraphPanel.NEXT_ICON;
                icon.paintIcon(null, g, (int)(this.E + this.G - 18.0D), (int)(this.F + this.H / 2.0D - 17.0D));
                GraphPanel.PLUS_ICON.paintIcon(null, g, (int)(this.E + this.G - 14.0D), (int)(this.F + this.H / 2.0D + 3.0D));
            }

        }

        /**
         * Adds 16 on each side for the icons; for example, a frame at x 50 with width 100 becomes
         * x 34 with width 132.
         */
        @Override
        public void a(Rectangle2D bounds) {
            super.a(bounds);
            bounds.setFrame(bounds.getX() - 16.0D, bounds.getY(), bounds.getWidth() + 32.0D, bounds.getHeight());
        }
    }

    /**
     * Passes on only events without the menu shortcut modifier, leaving those to
     * ModifierWheelHandler so one wheel event is not handled twice.
     */
    public static class PlainWheelHandler extends dl {
        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            if ((event.getModifiersEx() & ShortcutMenu.menuShortcutMask) == 0) {
                super.mouseWheelMoved(event);
            }

        }
    }

    public class ModifierWheelHandler extends dm {
        public ModifierWheelHandler() {
            // Calls b(false) on the inherited handler when it is created.
            this.b(false);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            // Acts only with the menu shortcut modifier held and only while shouldZoom allows it,
            // so zooming stops at the same limits zoomBy uses.
            if ((event.getModifiersEx() & ShortcutMenu.menuShortcutMask) != 0 && this.shouldZoom(event)) {
                super.mouseWheelMoved(event);
            }

        }

        /**
         * Positive rotation is checked against canZoomOut, and zero or negative against canZoomIn;
         * at a limit the event is dropped.
         */
        private boolean shouldZoom(MouseWheelEvent event) {
            if (event.getPreciseWheelRotation() > 0.0D) {
                return !GraphPanel.this.canZoomOut();
            } else {
                return !GraphPanel.this.canZoomIn();
            }
        }
    }

    private class CopyTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent component) {
            return 1;
        }

        /**
         * With a selection, copies the non-null labels in selection order, one per line, with no
         * extra newline after a label that already ends in one; if all labels are null nothing is
         * copied. Without a selection, copies the view's tooltip with HTML tags removed. An empty
         * tooltip string is still copied as empty text, while a null tooltip copies nothing.
         */
        @Override
        protected Transferable createTransferable(JComponent component) {
            if (!GraphPanel.this.highlighted.isEmpty()) {
                StringBuilder builder = new StringBuilder();

                for (GraphPanel.NodeState state : GraphPanel.this.highlighted) {
                    String label = GraphPanel.this.graph.l(state.node).y();
                    if (label != null) {
                        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
                            builder.append("\n");
                        }

                        builder.append(label);
                    }
                }

                return builder.length() == 0 ? null : new StringSelection(GraphPanel.this.formatText(builder.toString()));
            } else {
                String toolTipText = GraphPanel.this.canvas.w().getToolTipText();
                if (toolTipText != null && toolTipText.length() > 0) {
                    toolTipText = HtmlTextHelper.formatTextWithoutHtmlTags(toolTipText);
                }

                return toolTipText == null ? null : new StringSelection(GraphPanel.this.formatText(toolTipText));
            }
        }
    }

    /**
     * Items missing from the graph sort after all others; the rest compare by D(), with E()
     * breaking ties.
     */
    private class XFirstComparator implements Comparator {
        public int compareNodes(r first, r second) {
            gt firstItem = GraphPanel.this.graph.l(first);
            gt secondItem = GraphPanel.this.graph.l(second);
            if (firstItem == null && secondItem == null) {
                return 0;
            } else if (firstItem == null) {
                return 1;
            } else if (secondItem == null) {
                return -1;
            } else {
                int result = Double.compare(firstItem.D(), secondItem.D());
                if (result == 0) {
                    result = Double.compare(firstItem.E(), secondItem.E());
                }

                return result;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareNodes((r)first, (r)second);
        }
    }

    /**
     * Same null handling as XFirstComparator, but compares E() first and D() second; prepareSearch
     * uses it for layout kind 4.
     */
    private class YFirstComparator implements Comparator {
        public int compareNodes(r first, r second) {
            gt firstItem = GraphPanel.this.graph.l(first);
            gt secondItem = GraphPanel.this.graph.l(second);
            if (firstItem == null && secondItem == null) {
                return 0;
            } else if (firstItem == null) {
                return 1;
            } else if (secondItem == null) {
                return -1;
            } else {
                int result = Double.compare(firstItem.E(), secondItem.E());
                if (result == 0) {
                    result = Double.compare(firstItem.D(), secondItem.D());
                }

                return result;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareNodes((r)first, (r)second);
        }
    }
}
