/*
 * Hosts a graph diagram in a zoomable, navigable canvas and manages selection, hover highlighting,
 * zoom limits, layout style and PNG export around it. Mouse events arrive through
 * ZoomMouseHandler, which decides on each press whether NavigationMode gets the gesture or the
 * panel handles selection, popup menus and the arrow zones drawn by ArrowCell. Selecting a node
 * recolors its cell and keeps the old colors in a SelectionEntry, and every removal from the
 * selection list goes through restoreColors first. Zooming, scrolling and animation all act on the
 * single Context, canvas, while export renders through a temporary view and then makes canvas
 * current again. Subclasses supply the title and may override hooks for tooltips, selection
 * changes, double clicks and pre-animation work.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.editor.ArrowStyle;
import com.welneria.obf.graph.editor.CellState;
import com.welneria.obf.graph.editor.Context;
import com.welneria.obf.graph.editor.DefaultCellState;
import com.welneria.obf.editor.Diagram;
import com.welneria.obf.graph.editor.LayoutAnimator;
import com.welneria.obf.graph.editor.LineStyle;
import com.welneria.obf.graph.editor.LinkState;
import com.welneria.obf.graph.editor.NavigationMode;
import com.welneria.obf.graph.io.ImageOutputHandler;
import com.welneria.obf.graph.layout.LayoutCalculator;
import com.welneria.obf.graph.layout.LayoutResult;
import com.welneria.obf.graph.layout.Layouter;
import com.welneria.obf.graph.layout.smooth.SmoothLayouter;
import com.welneria.obf.graph.layout.spaced.SpacedLayouter;
import com.welneria.obf.graph.layout.stepped.SteppedLayouter;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.view.detail.builders.ButtonBuilder;
import com.zendeno.frontend.view.detail.builders.ExportContext;
import com.zendeno.frontend.view.detail.builders.ImportContext;
import com.zendeno.frontend.view.detail.builders.MenuBuilder;
import com.zendeno.frontend.view.detail.info.ElementInfo;
import com.zendeno.frontend.tables.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Abstract base class for panels comprising zoomable graphs.
 */
public abstract class ZoomablePanel<T extends GraphModel> extends ViewPanel<T> implements MouseWheelListener {

    /**
     * The one drawing surface for the diagram; the constructor places it in the center of a
     * BorderLayout, and all zoom, scroll and selection code reads and writes its state.
     */
    protected Context canvas = new Context();

    /**
     * Fill color given to a selected cell; its label text turns white at the same time.
     */
    private static final Color SELECTION_COLOR = new Color(100, 100, 100);

    /**
     * The node last chosen by a click or popup trigger, or null; zoom-in and zoomTo100 recenter on
     * it, and animateToElement starts from it.
     */
    private Node selected;
    /**
     * While false, updateSelection recolors cells; while true it does nothing at all.
     * setSelectionEnabled stores the negation of its argument here.
     */
    private boolean selectionEnabled = false;
    private boolean multiSelect = false;
    /**
     * One entry per highlighted node, in selection order, each holding the colors to put back.
     */
    private java.util.List<SelectionEntry> selectedEntries = new ArrayList<SelectionEntry>();

    private GraphExporter<T> controller;

    /**
     * The two factors are reciprocals (0.75 × 4/3 = 1), so one zoom-out after one zoom-in returns
     * to the same zoom, up to rounding.
     */
    public static final double ZOOM_OUT_FACTOR = 0.75;
    public static final double ZOOM_IN_FACTOR = 4.0 / 3;

    /**
     * Values for mode: anything but LEVEL_NONE makes cells ArrowCell instances, and only LEVEL_TWO
     * lets an overflowing side scroll.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;

    private int mode;

    private MenuBuilder menuBuilder;
    private ButtonBuilder buttonBuilder;
    private ImportContext selectionState;
    private ExportContext hoverState;

    /**
     * Codes accepted by createZoomStyle and setZoomStyle and returned by getZoomStyleType; an
     * unknown code builds the default layouter.
     */
    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_SMOOTH = 2;
    public static final int STYLE_STEPPED = 3;
    public static final int STYLE_FIXED = 4;

    private Layouter zoomStyle = createZoomStyle(STYLE_DEFAULT);

    /**
     * Loaded once per class and shared by every ArrowCell when it paints.
     */
    private static ImageIcon nextIcon = FrontendUtil.loadImage("element_next_16.png");
    private static ImageIcon previousIcon = FrontendUtil.loadImage("element_previous_16.png");
    private static ImageIcon plusIcon = FrontendUtil.loadImage("plus.png");
    private static ImageIcon minusIcon = FrontendUtil.loadImage("minus.png");

    protected ZoomablePanel(DockableView<T> view, int mode) {
        super(view);

        this.mode = mode;
        // The panel's border moves onto the canvas and is then removed from the panel, so it is
        // drawn once, around the canvas.
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        canvas.setBorder(getBorder());

        canvas.addMouseWheelListener(this);

        canvas.setAntialiased(true);
        setBorder(null);

        controller = new GraphExporter<T>(view.getSection(), this, getTitle());
        // ArrowCell becomes the default cell state only under this test; mouseClicked casts cell
        // states to ArrowCell under the same test.
        if (mode != LEVEL_NONE) {
            canvas.getDiagram().setDefaultCellState(new ArrowCell());
        }

        // The menu builder is tied to selectionState and the button builder to hoverState;
        // subclasses reach both contexts through the getters below.
        selectionState = new ImportContext();
        hoverState = new ExportContext(getProvider().getMainWindow().getActionContext());
        menuBuilder = new MenuBuilder(getProvider().getMenuActions(), selectionState);
        buttonBuilder = new ButtonBuilder(getProvider().getToolbarActions(), hoverState);
    }

    public ElementInfo getElementInfo() {
        return controller.getElementInfo();
    }

    protected final ImportContext getSelectionState()
    {
        return selectionState;
    }

    protected final ExportContext getHoverState()
    {
        return hoverState;
    }

    public JMenuItem[] getMenuItems() {
        return menuBuilder.createMenuItems();
    }

    public AbstractButton[] getButtons() {
        return buttonBuilder.createButtons();
    }

    private void setStatus(String s) {
        if (s != null && s.startsWith("<html>")) {
            /* The status bar shows a single line: the first <br> becomes a
             * space and everything from the next <br> on is dropped, with the
             * <html> root element closed right there. */
            s = s.replaceFirst("<br>", " ");
            // Example: "<html>a<br>b<br>c</html>" becomes "<html>a b<br>c</html>" and is then cut
            // at the remaining <br> to "<html>a b</html>"; with a single <br> only the replacement
            // happens.
            int pos = s.indexOf("<br>");
            if (pos > -1) {
                String p = s.substring(0, pos);
                s = p + "</html>";
            }
        }
        getProvider().getMainWindow().getStatusBar().setStatusText(s);
    }

    public void onItemsChanged(java.util.List<MenuEntry> items) {
    }

        public void exportHeader(PrintWriter out, File file) {
    }

    public void exportFooter(PrintWriter out, File file) {
    }

    /**
     * Writes the whole diagram as a PNG at zoom 1.0 and returns the pixel size used, margins
     * included.
     */
    public Dimension exportImage(File file) throws IOException {
    	PngWriter imageWriter = new PngWriter();
        imageWriter.setHighQuality(true);
        Diagram diagram = canvas.getDiagram();
        // render into a temporary view that covers the whole graph plus a 10 pixel margin
        Context Context = imageWriter.createView(diagram);
        diagram.setCurrentView(Context);
        // Size, zoom and world rectangle are reset before updateWorldRect fills in the world
        // rectangle whose size becomes the image size.
        Context.setSize(0, 0);
        Context.setZoom(1.0);
        Context.setWorldRect(0, 0, 0, 0);
        Context.updateWorldRect();
        Dimension size = Context.getWorldRect().getSize();
        // Example: a 300 × 200 world rectangle gives a 320 × 220 image, and the view point (-10,
        // -10) leaves 10 pixels on every side.
        size.setSize(size.width + 20, size.height + 20);
        Context.setSize(size);
        Context.setViewPoint(-10, -10);
        imageWriter.write(diagram, file.getAbsolutePath());

        // Dropping the temporary view and making canvas current again leaves the on-screen view as
        // it was before the export.
        diagram.removeView(Context);

        diagram.setCurrentView(canvas);

        return size;
    }

    /**
     * Plugs PNG encoding into ImageOutputHandler: images are created as TYPE_INT_RGB, with no
     * alpha channel, and encoded by ImageIO.
     */
    private static class PngWriter extends ImageOutputHandler {
         protected BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }

        protected void writeImage(BufferedImage image, OutputStream outs) throws IOException {
            ImageIO.write(image, "PNG", new BufferedOutputStream(outs));
        }

        public String getDescription() {
            return "Portable Network Graphics";
        }

        public String getFileExtension() {
            return ".png";
        }
    }

    public Node getSelected() {
        return selected;
    }

    protected abstract String getTitle();

    protected void installPopupMenu(JPopupMenu popupMenu) {
        canvas.addMode(new ZoomMouseHandler(popupMenu));
    }

    /**
     * Zeroing width and height first makes calcBounds report the label's own extent; grow(16, 4)
     * then adds 16 left and right and 4 top and bottom. Example: a 60 × 14 label gives 92 × 22,
     * and if the cell was 30 high the height stays 30.
     */
    protected static void fitItemToLabel(CellState item) {
        double height = item.getHeight();
        Rectangle bounds = new Rectangle();
        item.setWidth(0);
        item.setHeight(0);
        item.calcBounds(bounds);
        bounds.grow(16, 4);
        if (bounds.getHeight() < height) {
            bounds.height = (int)height;
        }
        item.setBounds(bounds);
    }

    /**
     * Sets selected and fires onSelectionChanged without touching colors or selectedEntries;
     * clearSelection pairs it with updateSelection for those.
     */
    private void setSelectedElement(Node clickedElement) {
        selected = clickedElement;
        onSelectionChanged(clickedElement != null);
    }

    /**
     * onSelectionChanged(false) fires from setSelectedElement and, when repaint is true and
     * updateSelection is active, a second time from updateSelection.
     */
    public void clearSelection(boolean repaint) {
        setSelectedElement(null);
        updateSelection(null, repaint, false, false);
    }

    /**
     * Returns a new list of the highlighted nodes in selection order; changing it does not change
     * the selection.
     */
    public Collection<Node> getSelectedElements() {
        java.util.List<Node> elements = new java.util.ArrayList<Node>(selectedEntries.size());
        for (SelectionEntry entry : selectedEntries) {
            elements.add(SelectionEntry.getElement(entry));
        }
        return elements;
    }

    /**
     * keepIfSelected leaves an already highlighted node and the rest of the selection untouched;
     * multiSelectAllowed toggles the clicked node while keeping the others; otherwise all
     * highlights are cleared before the clicked node, if any, is highlighted. repaint decides
     * whether onSelectionChanged fires and the view is redrawn.
     */
    private void updateSelection(Node clickedElement, boolean repaint, boolean multiSelectAllowed, boolean keepIfSelected) {
        if (!selectionEnabled) {
            // Only non-null nodes are ever added, so a null click finds no entry and index is -1.
            int index = selectedEntries.indexOf(new SelectionEntry(clickedElement));
            if (!keepIfSelected || index <= -1) {
                // In multi mode a click on empty space matches nothing, removes nothing and adds
                // nothing, so the existing highlights stay.
                if (multiSelectAllowed) {
                    if (index > -1) {
                        // Clicking a highlighted node in multi mode deselects it; nulling
                        // clickedElement keeps it from being added back below and leaves selected
                        // null.
                        restoreColors(selectedEntries.remove(index));
                        clickedElement = null;
                    }
                } else {
                    for (SelectionEntry entry : selectedEntries) {
                        restoreColors(entry);
                    }
                    selectedEntries.clear();
                }

                if (clickedElement != null) {
                    Diagram diagram = canvas.getDiagram();
                    CellState cell = diagram.getCellState(clickedElement);
                    SelectionEntry entry = new SelectionEntry(clickedElement);
                    // The entry's fill slot receives the label text color and its outline slot the
                    // cell fill color; restoreColors reads them back crosswise, so both places
                    // must change together.
                    SelectionEntry.setFillColor(entry, cell.getLabel().getTextColor());
                    SelectionEntry.setOutlineColor(entry, cell.getFillColor());
                    cell.setFillColor(SELECTION_COLOR);
                    cell.getLabel().setTextColor(Color.WHITE);
                    diagram.setCellState(clickedElement, cell);
                    selectedEntries.add(entry);
                }
                selected = clickedElement;
                if (repaint) {
                    onSelectionChanged(clickedElement != null);
                }
            }
            if (repaint) {
                canvas.updateView();
            }
        }
    }

    /**
     * Puts back the colors saved when the node was highlighted; removing the entry and redrawing
     * are left to the caller.
     */
    private void restoreColors(SelectionEntry entry) {
        Diagram diagram = canvas.getDiagram();
        CellState cell = diagram.getCellState(SelectionEntry.getElement(entry));
        cell.setFillColor(SelectionEntry.getOutlineColor(entry));
        cell.getLabel().setTextColor(SelectionEntry.getFillColor(entry));
    }

    /**
     * A negative rotation, the wheel turned away from the user, zooms in; zero or positive zooms
     * out. Each event zooms once, whatever its rotation amount.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.getWheelRotation() < 0) {
            zoomBy(ZOOM_IN_FACTOR);
        } else {
            zoomBy(ZOOM_OUT_FACTOR);
        }
    }

    /**
     * Tooltip and status text for the hit under the mouse; null, the default, shows none.
     */
    protected String getTooltip(ArrowStyle b) {
        return null;
    }

    /**
     * Runs on the worker thread started by animateToElement, off the Swing event thread, with the
     * node and selection as they were before clearSelection; it may change the diagram before the
     * view is re-anchored.
     */
    protected void beforeAnimation(Node element, Collection<Node> selectedElements, Action animationFinishedAction) {
    }

    protected void onSelectionChanged(boolean elementSelected) {
    }

    protected void onDoubleClick() {
    }

    /**
     * Centers on the node, then sets the world rectangle to the diagram bounds plus 50 on every
     * side (a 400 × 300 box at (0, 0) becomes 500 × 400 at (-50, -50)); with null only the view is
     * redrawn.
     */
    protected void scrollToElement(Node clickedElement) {
        Diagram diagram = canvas.getDiagram();
        if (clickedElement != null) {
            canvas.setCenter(diagram.getCenterX(clickedElement), diagram.getCenterY(clickedElement));
            Rectangle outline = diagram.getBoundingBox();
            canvas.setWorldRect((int)outline.getX() - 50, (int)outline.getY() - 50,
                      (int)outline.getWidth() + 100, (int)outline.getHeight() + 100);
        }
        canvas.updateView();
    }

    /**
     * Node and selected list are both read before clearSelection, which nulls selected and empties
     * selectedEntries.
     */
    public void animateToElement(final Action animationFinishedAction) {
        final Node selectedElement = getSelected();
        final Collection<Node> selectedElements = getSelectedElements();
        if (selectedElement != null) {
            final Diagram diagram = canvas.getDiagram();
            // The start position is the view coordinate divided by zoom; the same measure taken
            // after beforeAnimation gives the shift for the view point.
            final double startX = canvas.toViewX(diagram.getX(selectedElement)) / canvas.getZoom();
            final double startY = canvas.toViewY(diagram.getY(selectedElement)) / canvas.getZoom();
            clearSelection(false);
            new Thread() {
                public void run() {
                    beforeAnimation(selectedElement, selectedElements, animationFinishedAction);
                    // keep the element at the same position on screen
                    if (diagram.contains(selectedElement)) {
                        double newX = canvas.toViewX(diagram.getX(selectedElement)) / canvas.getZoom();
                        double newY = canvas.toViewY(diagram.getY(selectedElement)) / canvas.getZoom();
                        // Example: if the node's x moved from 100 to 140 in that measure, the view
                        // point's x grows by 40, so the node keeps its place on screen.
                        canvas.setViewPoint((int)(canvas.getViewPoint().getX() + newX - startX), (int)(canvas.getViewPoint().getY() + newY - startY));
                    }
                    // The redraw is handed to the Swing event thread with invokeLater rather than
                    // run on the worker.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            canvas.updateView();
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Zoom-in is refused once the zoom exceeds 2, so the highest reachable zoom is 2 × 4/3 ≈ 2.67.
     * Example: 1.8 goes to 2.4, and the next zoom-in does nothing.
     */
    public void zoomBy(double factor) {
        double currentZoom = canvas.getZoom();
        if (factor > 1 && currentZoom > 2) return;
        if (factor < 1) {
            // Zoom-out is refused when the diagram at 1.5 times the current zoom already fits the
            // canvas both ways. Example: a 400 × 300 box on an 800 × 600 canvas at zoom 1 gives
            // 600 < 800 and 450 < 600, so nothing happens.
            Dimension btnSize = canvas.getDiagram().getBoundingBox().getSize();
            Dimension vpSize = canvas.getCanvasSize();
            if (btnSize.width * currentZoom * 1.5 < vpSize.width && btnSize.height * currentZoom * 1.5 < vpSize.height) return;
        }
        canvas.setZoom(canvas.getZoom() * factor);
        // Zoom-in recenters on the selected node; zoom-out only redraws.
        if (factor > 1) {
            scrollToElement(selected);
        } else {
            canvas.updateView();
        }
    }

    public void fitToWindow() {
        canvas.fitContent();
        canvas.updateView();
    }

    /**
     * Sets zoom 1.0 with no limit check, then recenters on the selected node as zoom-in does.
     */
    public void zoomTo100() {
        canvas.setZoom(1.0);
        scrollToElement(selected);
    }

    /**
     * The clear runs before the flag flips to true, so old highlights are restored while
     * updateSelection still acts; passing true stores false, which lets updateSelection act again.
     */
    public void setSelectionEnabled(boolean enable) {
        if (!enable) clearSelection(true);
        selectionEnabled = !enable;
    }

    /**
     * Only enables additive shift-clicks in ZoomMouseHandler; the current selection is not
     * changed.
     */
    protected void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Applies the current layouter to the diagram at once, without the animation setZoomStyle
     * uses.
     */
    protected final void updateLayout() {
        zoomStyle.doLayout(canvas.getDiagram());
    }

    /**
     * Default and fixed both build a SpacedLayouter with the same spacing and differ only in
     * orientation, 1 versus 0; getZoomStyleType depends on that difference to tell them apart.
     */
    protected static Layouter createZoomStyle(int style) {
        if (style == STYLE_SMOOTH) {
            SmoothLayouter result = new SmoothLayouter();
            result.setMinimalNodeDistance(30);
            result.setOrientation((byte) 1);
            result.setCompact(false);
            result.setOrthogonal(true);
            return result;
        } else if (style == STYLE_STEPPED) {
            SteppedLayouter result = new SteppedLayouter();
            result.setStepCount(4);
            result.setOrientation((byte) 1);
            return result;
        } else if (style == STYLE_FIXED) {
            SpacedLayouter result = new SpacedLayouter();
            result.setLayerDistance(50);
            result.setNodeDistance(20);
            result.setEdgeDistance(20);
            result.setAlignment((byte) 0);
            result.setOrientation((byte) 0);
            return result;
        } else {
            SpacedLayouter result = new SpacedLayouter();
            result.setLayerDistance(50);
            result.setNodeDistance(20);
            result.setEdgeDistance(20);
            result.setAlignment((byte) 0);
            result.setOrientation((byte) 1);
            return result;
        }
    }

    /**
     * Replaces the layouter, computes the new positions with LayoutCalculator and plays them on
     * canvas through LayoutAnimator instead of applying them directly.
     */
    public void setZoomStyle(int style) {
        zoomStyle = createZoomStyle(style);
        LayoutResult layout = new LayoutCalculator(zoomStyle).calculate(canvas.getDiagram());
        new LayoutAnimator(canvas, layout).play();
    }

    /**
     * The code comes from the layouter's class, so a layouter of any other class reports
     * STYLE_DEFAULT; for a SpacedLayouter, orientation 0 means fixed and anything else default.
     */
    public int getZoomStyleType() {
        if (zoomStyle instanceof SmoothLayouter) return STYLE_SMOOTH;
        if (zoomStyle instanceof SteppedLayouter) return STYLE_STEPPED;
        if (zoomStyle instanceof SpacedLayouter) {
            if ((((SpacedLayouter)zoomStyle).getOrientation() == 0)) {
                return STYLE_FIXED;
            } else return STYLE_DEFAULT;
        }
        return STYLE_DEFAULT;
    }

    /**
     * Cell state that draws icons at both sides of a node and records whether each side overflows;
     * as an inner class it reads the panel's mode.
     */
    public class ArrowCell extends DefaultCellState {

        private boolean leftOverflow = false;
        private boolean rightOverflow = false;

        public ArrowCell() {
            super();
        }

        public ArrowCell(CellState prototype) {
            super(prototype);
        }

        /**
         * Copies made through createCopy stay ArrowCell, the type mouseClicked casts to.
         */
        public CellState createCopy(CellState prototype) {
            return new ArrowCell(prototype);
        }

        public void setLeftOverflow(boolean left) {
            leftOverflow = left;
        }

        public void setRightOverflow(boolean right) {
            rightOverflow = right;
        }

        public boolean isRightFree() {
            return !rightOverflow;
        }

        public boolean isLeftFree() {
            return !leftOverflow;
        }

        /**
         * Scrolling is offered only at LEVEL_TWO, on an overflowing side, and when the node has
         * outgoing links for the right side or incoming links for the left.
         */
        public boolean canScrollRight() {
            return rightOverflow && (mode == LEVEL_TWO) && (getNode().getOutDegree() > 0);
        }

        public boolean canScrollLeft() {
            return leftOverflow && (mode == LEVEL_TWO) && (getNode().getInDegree() > 0);
        }

        /**
         * Per side: no overflow draws the arrow with a plus icon; overflow draws the arrow with a
         * minus only when that side can scroll, and nothing otherwise. The arrow sits 17 above the
         * vertical center and the plus or minus 3 below it.
         */
        protected void paintNode(Graphics2D g) {
            super.paintNode(g);
            if (leftOverflow) {
                if (canScrollLeft()) {
                    previousIcon.paintIcon(null, g, (int)x + 2, (int)(y + height / 2 - 17));
                    minusIcon.paintIcon(null, g, (int)x + 5, (int)(y + height / 2 + 3));
                }

            } else {
                previousIcon.paintIcon(null, g, (int)x + 2, (int)(y + height / 2 - 17));
                plusIcon.paintIcon(null, g, (int)x + 5, (int)(y + height / 2 + 3));
            }
            if (rightOverflow) {
                if (canScrollRight()) {
                    nextIcon.paintIcon(null, g, (int)(x + width - 18), (int)(y + height / 2 - 17));
                    minusIcon.paintIcon(null, g, (int)(x + width - 14), (int)(y + height / 2 + 3));
                }
            } else {
                nextIcon.paintIcon(null, g, (int)(x + width - 18), (int)(y + height / 2 - 17));
                plusIcon.paintIcon(null, g, (int)(x + width - 14), (int)(y + height / 2 + 3));
            }
        }

        public void calcBounds(Rectangle2D outlineRect)
        {
            // Example: base bounds of 100 × 30 at x = 0 become 132 × 30 at x = -16.
            super.calcBounds(outlineRect);
            // room for the arrow icons on both sides
            outlineRect.setFrame(outlineRect.getX() - 16, outlineRect.getY(), outlineRect.getWidth() + 32, outlineRect.getHeight());            
        }
    }

    /**
     * Mouse mode installed by installPopupMenu; with a null popup menu, presses and releases pass
     * on to NavigationMode and mouseClicked does nothing.
     */
    protected class ZoomMouseHandler extends NavigationMode {

        private JPopupMenu popupMenu;

        /**
         * popupPending is set by a popup-trigger event and consumed by the next mouseClicked,
         * which shows the menu; passThrough is set on each press and decides whether the rest of
         * that gesture reaches NavigationMode.
         */
        private boolean popupPending = false;
        private boolean passThrough = false;
        /**
         * The link currently drawn with the hover line style, or null.
         */
        private Edge hoveredElement;

        public ZoomMouseHandler(JPopupMenu p) {
            popupMenu = p;
        }

        /**
         * A double click never counts as additive, even with shift held.
         */
        private boolean isAdditiveClick(MouseEvent event) {
            return multiSelect && (event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK
                    && event.getClickCount() != 2;
        }

        /**
         * Returns true when the event should go on to NavigationMode: always without a popup menu,
         * otherwise only for a non-trigger event on empty space. A popup trigger selects the node
         * under the mouse, even null, and marks the menu as pending.
         */
        private boolean selectOnEvent(MouseEvent e) {
            boolean result = true;
            if (popupMenu != null) {
                Node clickedElement = getHitInfo(e).getNode();
                if (e.isPopupTrigger()) {
                    setSelectedElement(clickedElement);
                    popupPending = true;
                    result = false;
                } else {
                    if (clickedElement == null) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }

        public void mousePressed(MouseEvent e) {
            passThrough = selectOnEvent(e);
            if (passThrough) super.mousePressed(e);
            canvas.requestFocus();
        }

        public void mouseReleased(MouseEvent e) {
            // The result is ignored so passThrough stays as the press set it; the call still
            // matters because on some platforms the popup trigger arrives with the release rather
            // than the press.
            selectOnEvent(e);
            if (passThrough) super.mouseReleased(e);
            canvas.requestFocus();
        }

        /**
         * Leaving the canvas undoes the hover: tooltip cleared, the hovered link set back to line
         * style 1 with its pattern kept, and the status bar emptied.
         */
        public void mouseExited(MouseEvent e) {
            canvas.setToolTipText(null);
            if (hoveredElement != null) {
                Diagram diagram = canvas.getDiagram();
                LinkState estate = diagram.getLinkState(hoveredElement);
                estate.setLineStyle(LineStyle.getInstance(1, estate.getLineStyle().getPattern()));
                hoveredElement = null;
                setStatus(null);
                canvas.updateView();
            }
            if (passThrough) super.mouseExited(e);
        }

        public void mouseMoved(MouseEvent e) {
            try {
                ArrowStyle b = getHitInfo(e);
                String tooltip = getTooltip(b);
                canvas.setToolTipText(tooltip);
                Edge hitElement = b.getEdge();
                // Styles and the view change only when the link under the mouse differs from the
                // last one, so moving along the same link does not redraw.
                if (hitElement != hoveredElement) {
                    if (hoveredElement != null) {
                        Diagram diagram = canvas.getDiagram();
                        LinkState estate = diagram.getLinkState(hoveredElement);
                        estate.setLineStyle(LineStyle.getInstance(1, estate.getLineStyle().getPattern()));
                        hoveredElement = null;
                    }
                    if (hitElement != null) {
                        Diagram diagram = canvas.getDiagram();
                        LinkState estate = diagram.getLinkState(hitElement);
                        estate.setLineStyle(LineStyle.getInstance(2, estate.getLineStyle().getPattern()));
                        hoveredElement = hitElement;
                    }
                    canvas.updateView();
                    // The status bar shows the tooltip text, shortened to one line by setStatus
                    // when it is HTML.
                    setStatus(tooltip);
                }
            } catch (NullPointerException ex) {
                // ignore
            }
            if (passThrough) super.mouseMoved(e);
        }

        /**
         * Left presses stop here; this method hands nothing to NavigationMode.
         */
        public void leftPressed(double x, double y) {}

        /**
         * Drags reach NavigationMode only when the press that began them set passThrough.
         */
        public void leftDragged(double x, double y) {
            if (passThrough) super.leftDragged(x, y);
        }

        /**
         * Runs only when a popup menu is installed. keepIfSelected is true while a popup is
         * pending, so right-clicking a highlighted node keeps the whole selection for the menu.
         */
        public void mouseClicked(MouseEvent e) {
            if (popupMenu != null) {
                Node clickedElement = getHitInfo(e).getNode();
                updateSelection(clickedElement, false, isAdditiveClick(e), popupPending);
                if (popupPending) {
                    popupPending = false;
                    popupMenu.show(canvas, e.getX(), e.getY());
                }
                // A left click on a node may hit an arrow zone, within 18 world units of either
                // edge. Example: for a cell at x = 100 and width 132, a click at 110 is in the
                // left zone (10 < 18) and one at 225 in the right zone (232 − 225 = 7).
                if (clickedElement != null && e.getButton() == MouseEvent.BUTTON1) {
                    selected = clickedElement;
                    if (mode != LEVEL_NONE) {
                        ArrowCell cell = (ArrowCell)canvas.getDiagram().getCellState(clickedElement);
                        double mousePos = canvas.toWorldX((int)e.getPoint().getX());
                        if (mousePos - cell.getX() < 18) {
                            // A side without overflow runs ScrollPreviousAction, an overflowing
                            // side that can scroll runs ScrollNextAction; the flags name the side,
                            // left as (true, false), right as (false, true). Returning skips the
                            // double-click hook, onSelectionChanged and the redraw below.
                            if (cell.isLeftFree()) {
                                new ScrollPreviousAction(ZoomablePanel.this, true, false).actionPerformed(null);
                                return;
                            } else if (cell.canScrollLeft()) {
                                new ScrollNextAction(ZoomablePanel.this, true, false).actionPerformed(null);
                                return;
                            }
                        } else if (cell.getX() + cell.getWidth() - mousePos < 18) {
                            if (cell.isRightFree()) {
                                new ScrollPreviousAction(ZoomablePanel.this, false, true).actionPerformed(null);
                                return;
                            } else if (cell.canScrollRight()) {
                                new ScrollNextAction(ZoomablePanel.this, false, true).actionPerformed(null);
                                return;
                            }
                        }
                    }
                    if (e.getClickCount() == 2) {
                        onDoubleClick();
                    }
                }
                // updateSelection ran with repaint false, so the change is reported and drawn
                // here, for clicks on empty space too.
                onSelectionChanged(clickedElement != null);
                canvas.updateView();
            }
        }

        public void setActive(boolean b) {
            // keep the scroll position across activation
            int x = view.getScrollX();
            int y = view.getScrollY();
            // The offsets are read before super.setActive runs and are put back only on
            // activation.
            super.setActive(b);
            if (b) {
                view.restoreScroll(y, x);
                view.updateView();
            }
        }
    }

    /**
     * Equality and hash code use the node only, so an entry built fresh from a node finds the
     * stored one with indexOf.
     */
    private static class SelectionEntry implements Cloneable {

        private Node element = null;
        private Color fillColor;
        private Color outlineColor;

        public SelectionEntry(Node clickedElement) {
            element = clickedElement;
        }

        /**
         * Object.clone copies fields shallowly, so the copy shares the node and color objects; the
         * class implements Cloneable, so super.clone does not throw here.
         */
        public SelectionEntry copy() {
            try {
                return (SelectionEntry)super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof SelectionEntry)) {
                return false;
            }

            SelectionEntry that = (SelectionEntry) o;

            return (element != null ? element.equals(that.element) : that.element == null);
        }

        public int hashCode() {
            return element != null ? element.hashCode() : 0;
        }

        /**
         * The accessors are static and take the entry as an argument; the setters return the color
         * they store.
         */
        static Node getElement(SelectionEntry e) {
            return e.element;
        }

        static Color setFillColor(SelectionEntry e, Color c) {
            e.fillColor = c;
            return c;
        }

        static Color setOutlineColor(SelectionEntry e, Color c) {
            e.outlineColor = c;
            return c;
        }

        static Color getOutlineColor(SelectionEntry e) {
            return e.outlineColor;
        }

        static Color getFillColor(SelectionEntry e) {
            return e.fillColor;
        }
    }
}
