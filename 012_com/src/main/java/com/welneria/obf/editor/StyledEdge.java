package com.welneria.obf.editor;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.welneria.obf.diagram.util.PathCursor;
import com.welneria.obf.diagram.io.StyleException;

/**
 * {@link BaseEdge} whose edge-related operations are delegated to the handlers
 * of a named style.
 * <p>Clients may register new styles using
 * the {@link StyleRegistry#registerStyle} method on the static {@link StyleRegistry}
 * object which is returned via the {@link #getRegistry} method.
 */
public class StyledEdge extends BaseEdge implements Styleable
   {
    /**
     * Provides user data reading/writing and copying.
     */
    public interface UserDataHandler
       {
        /**
         * Called when user data is to be written to the stream.
         * @param edge edge which receives call
         * @param userData user data to write
         * @param out stream to write to
         * @exception IOException if thrown by stream operations
         */
        public void writeUserData(BaseEdge edge, Object userData, ObjectOutputStream out) throws IOException;

        /**
         * Called when user data is to be read from the stream.
         * @param edge edge which receives call
         * @param in stream to read from
         * @return user data for edge
         * @exception IOException if thrown by stream operations
         */
        public Object readUserData(BaseEdge edge, ObjectInputStream in) throws IOException;

        /**
         * Called when a edge is copied.
         * @param srcEdge source edge (from which edge will be copied)
         * @param srcUserData user data to copy
         * @param targetEdge target edge which will use the new data
         * @return new user data object for targetEdge
         */
        public Object copyUserData(BaseEdge srcEdge, Object srcUserData, BaseEdge targetEdge);
       }

    /**
     * Paints the background of a edge.
     */
    public interface SelectionPainter
       {
        /**
         * @param edge edge to paint
         * @param graph graph edge is contained in
         * @param path path to paint
         * @param g graphics context in which to paint
         */
        public void paintSelection(BaseEdge edge, Graph graph, GeneralPath path, Graphics2D g);
       }

    /**
     * Provides caller with capability to paint decorations of an edge
     */
    public interface Decorator
       {
        /**
         * @param edge edge to paint
         * @param g graphics context in which to paint
         */
        public void paintDecorations(BaseEdge edge, Graphics2D g);
       }

    /**
     * Creates arrows for an edge
     */
    public interface ArrowFactory
       {
        /**
         * @param edge edge which calls method
         * @param context Context in which it will be used
         * @param x preferred width for arrow
         * @param y preferred height for arrow
         * @param arrowStyle arrow style of arrow
         * @return arrow shape
         */
        public Arrow createArrowShape(BaseEdge edge, Context context, double x, double y, ArrowStyle arrowStyle);
       }

    /**
     * Takes over painting of the edge body and overlay.
     */
    public interface Painter
       {
        /**
         * Paints the body of the edge
         */
        public void paintBody(BaseEdge edge, Graph graph, GeneralPath path, Graphics2D g, boolean withLineShift);

        /**
         * Paints the overlay of the edge
         */
        public void paintOverlayShape(BaseEdge edge, Graph graph, GeneralPath path, Graphics2D g, boolean withLineShift);
       }

    /**
     * Provides feedback for a selection state.
     */
    public interface FeedbackHandler
       {
        /**
         * updates feedback for the given selection state
         * @param edge edge to paint
         * @param graph graph edge is contained in
         * @param path path to paint
         * @param state selection state
         */
        public void updateFeedback(BaseEdge edge, Graph graph, GeneralPath path, SelectionState state);
       }

    /**
     * Implements bend-related operations.
     */
    public interface BendHandler
       {
        /**
         * Handler for moving a bend handle.
         * @param edge edge in which to move bend
         * @param graph graph edge is contained in
         * @param bh bend to move
         * @param x, y new coordinates of bend
         */
        public void moveBend(BaseEdge edge, Graph graph, Handle bh, double x, double y);

        /**
         * Find a bend near the specified location.
         * @param edge edge to search bends for
         * @param graph graph edge is contained in
         * @param x, y
         * @return Found bend or null
         */
        public Handle findBend(BaseEdge edge, Graph graph, double x, double y);

        /**
         * Insert new bend into a edge
         * @param edge edge to insert bend into
         * @param graph graph edge is contained in
         * @param start, end two bends within which a new bend will be added
         * @param pos position to insert bend
         */
        public void insertBend(BaseEdge edge, Graph graph, Handle start, Handle end, int pos);

        /**
         * Remove a bend from a edge
         * @param edge edge to remove bend from
         * @param graph graph edge is contained in
         * @param bh bend to remove
         * @return Handle removed, or null if not removable
         */
        public Handle removeBend(BaseEdge edge, Graph graph, Handle bh);

        /**
         * Add a bend at specified location
         * @param edge to add bend to
         * @param graph graph edge is contained in
         * @param x, y bend position to add
         * @param next bend to insert before, or null for last
         * @param pos insert location
         */
        public Handle addBend(BaseEdge edge, Graph graph, double x, double y, Handle next, int pos);

        /**
         * Return count of bends in a edge
         * @param edge
         */
        public int getBendCount(BaseEdge edge);
       }

    /**
     * Clips a edge against a specified bounding box
     */
    public interface Clipper
       {
        /**
         * Check if a edge is clipped by (contained in) a bounding box.
         * Additionally uses <code>fullyIncluded</code> criterion to
         * decide whether a edge is to be included or not.
         * @param edge edge to test for clip
         * @param graph graph edge is contained in
         * @param path edge path
         * @param clipbox clip box
         * @param fullyIncluded does clip box need to fully contain edge, or just intersect it
         */
        public boolean clip(BaseEdge edge, Graph graph, GeneralPath path, Rectangle2D clipbox, boolean fullyIncluded);
       }

    /**
     * Test's whether a specific hit point is "contained" in a edge, or near a edge, or not.
     */
    public interface HitTester
       {
        /**
         * Returns hit segment for a edge
         * @param edge edge to test
         * @param x, y point to test
         */
        public int getHitSegment(BaseEdge edge, Graph graph, GeneralPath path, double x, double y);

        /**
         * Tells if a point is contained in the edge.
         * @param edge edge to test
         * @param graph graph edge is contained in
         * @param path edge path
         * @param x, y point to test
         */
        public boolean containsPoint(BaseEdge edge, Graph graph, GeneralPath path, double x, double y);
       }

    /**
     * Manages edge-side-related operations, such as side calculation for ends of
     * edge.
     */
    public interface PathCalculator
       {
        /**
         * @see BaseEdge#calculateSide
         * @param edge edge to test
         * @param graph graph edge is contained in
         * @param sourcePoint location of source port (dictates side selection)
         * @param targetPoint location of target port (dictates side selection)
         */
        public byte calculateSide(BaseEdge edge, Graph graph, GeneralPath path, Point2D sourcePoint, Point2D targetPoint);
       }

    /**
     * Provides special control over painting of the edge's "backdrop".
     * @see #paintBackdrop
     * @see BaseEdge#paintBackdrop
     */
    public interface BackdropPainter
       {
        /**
         * Paints the edge's "backdrop".
         * @param edge edge to repaint
         * @param graph graph edge is contained in
         * @param path path to paint
         * @param g Graphics context to paint backdrop on
         */
        public void paintBackdrop(BaseEdge edge, Graph graph, GeneralPath path, Graphics2D g);
       }

    /**
     * Controls how a edge's bounds are calculated.
     * @see #addToBounds
     */
    public interface BoundsHandler
       {
        /**
         * Adds a edge's outer bounds to the given rectangle.
         * @param edge edge to update bounds for
         * @param graph graph edge is contained in
         * @param outerBounds bounds to update with call
         */
        public void updateBounds(BaseEdge edge, Graph graph, GeneralPath path, Rectangle2D outerBounds);
       }

    /**
     * Controls how the decorations at the source or target end of a edge are
     * painted.
     * @see #paintSourceDecoration
     * @see #paintTargetDecoration
     * @see BaseEdge#paintSourceDecoration
     * @see BaseEdge#paintTargetDecoration
     */
    public interface EdgeDecorator
       {
        /**
         * Paints decoration for one end of a edge.
         * @param edge edge to repaint
         * @param graph graph edge is contained in
         * @param path path to paint
         * @param g Graphics context to paint decoration
         * @param source end to paint - true = source end, false = target end
         */
        public void paintEndDecoration(BaseEdge edge, Graph graph, GeneralPath path, Graphics2D g, boolean source);
       }

    /// statics

    static Class bendHandlerClass;
    static Class pathCalculatorClass;
    static Class selectionPainterClass;
    static Class decoratorClass;
    static Class painterClass;
    static Class arrowFactoryClass;
    static Class backdropPainterClass;
    static Class hitTesterClass;
    static Class clipperClass;
    static Class userDataHandlerClass;
    static Class edgeDecoratorClass;
    static Class boundsHandlerClass;
    static Class feedbackHandlerClass;

    /// end-statics

    ////////////////////// user data handling

    private Object userData;

    /**
     * Returns the edge's user data.
     * @return user data or null
     */
    public Object getUserData()
       {
        return userData;
       }

    /**
     * Sets the edge's user data
     * @param userData the user data to set
     */
    public void setUserData(Object userData)
       {
        this.userData = userData;
       }

    ////////////////////// generator
    static StyleRegistry registry = new StyleRegistry();

    /**
     * Returns a static object used for the registration of various handlers and
     * painters
     * @return The singleton StyleRegistry instance
     */
    public static StyleRegistry getRegistry()
    {
        return (registry);
    }

    /**
     * Registry of edge styles
     */
    public final static class StyleRegistry
       {
        /**
         * The default style sets only a bend handler and a path calculator. Every other handler is
         * null, so edges with this style fall back to the BaseEdge behaviour for everything else.
         */
        private StyleSpec defaultStyle = new StyleSpec("DEFAULT");

        ////////////////////// private data

        Map styles = new HashMap();
        /**
         * This is a live read-only view of the keys of styles, so it reflects later registerStyle
         * and unregisterStyle calls without being rebuilt. The default style is never placed in
         * styles, so "DEFAULT" is not among these names and cannot be applied by name unless a
         * style of that name is registered.
         */
        Set styleNames = Collections.unmodifiableSet(styles.keySet());

        /**
         * Private ctor.
         */
        private StyleRegistry()
           {
            // init the default style
            defaultStyle.bendHandler = new DefaultBendHandler();
            defaultStyle.pathCalculator = new DefaultPathCalculator();
           }

        /**
         * Convenience method which returns a map on which styles can be custmized before
         * they are registered.
         * @see #registerStyle
         */
        @SuppressWarnings("unchecked")
		public Map createDefaultHandlers()
           {
            Map result = new HashMap();

            // The static Class fields are filled lazily on first use and then reused. Every key in
            // this map and in registerStyle must be the handler interface's Class object, or
            // hands.get finds nothing.
            result.put(
                bendHandlerClass == null ? (bendHandlerClass =
                    BendHandler.class) : bendHandlerClass,
                new DefaultBendHandler());
            result.put(
                pathCalculatorClass == null ? (pathCalculatorClass =
                    PathCalculator.class) : pathCalculatorClass,
                new DefaultPathCalculator());

            return result;
           }

        /**
         * @param name - name of style to create
         * @param hands - map containing handlers, whose key is the handler
         * interface
         * @exception IllegalArgumentException if map doesn't contain required
         * handlers
         */
        @SuppressWarnings("unchecked")
		public void registerStyle(String name, Map hands)
           {
            StyleSpec spec = new StyleSpec(name);

            spec.selectionPainter = (SelectionPainter)hands.get(
                selectionPainterClass == null ? (selectionPainterClass =
                    SelectionPainter.class) : selectionPainterClass);
            spec.decorator = (Decorator)hands.get(
                decoratorClass == null
                    ? (decoratorClass = Decorator.class)
                    : decoratorClass);
            spec.painter = (Painter)hands.get(
                painterClass == null
                    ? (painterClass = Painter.class)
                    : painterClass);
            spec.arrowFactory = (ArrowFactory)hands.get(
                arrowFactoryClass == null
                    ? (arrowFactoryClass = ArrowFactory.class)
                    : arrowFactoryClass);
            spec.backdropPainter = (BackdropPainter)hands.get(
                backdropPainterClass == null
                    ? (backdropPainterClass = BackdropPainter.class)
                    : backdropPainterClass);
            spec.pathCalculator = (PathCalculator)hands.get(
                pathCalculatorClass == null ? (pathCalculatorClass =
                    PathCalculator.class) : pathCalculatorClass);
            spec.hitTester = (HitTester)hands.get(
                hitTesterClass == null
                    ? (hitTesterClass = HitTester.class)
                    : hitTesterClass);
            spec.clipper = (Clipper)hands.get(
                clipperClass == null
                    ? (clipperClass = Clipper.class)
                    : clipperClass);
            spec.userDataHandler = (UserDataHandler)hands.get(
                userDataHandlerClass == null ? (userDataHandlerClass =
                    UserDataHandler.class) : userDataHandlerClass);
            spec.edgeDecorator = (EdgeDecorator)hands.get(
                edgeDecoratorClass == null ? (edgeDecoratorClass =
                    EdgeDecorator.class) : edgeDecoratorClass);
            spec.bendHandler = (BendHandler)hands.get(
                bendHandlerClass == null
                    ? (bendHandlerClass = BendHandler.class)
                    : bendHandlerClass);
            spec.boundsHandler = (BoundsHandler)hands.get(
                boundsHandlerClass == null
                    ? (boundsHandlerClass = BoundsHandler.class)
                    : boundsHandlerClass);
            spec.feedbackHandler = (FeedbackHandler)hands.get(
                feedbackHandlerClass == null
                    ? (feedbackHandlerClass = FeedbackHandler.class)
                    : feedbackHandlerClass);

            if (spec.pathCalculator == null)
                throw new IllegalArgumentException("Need PathCalculator instance!");
            if (spec.bendHandler == null)
                throw new IllegalArgumentException("Need BendHandler instance!");

            // Registering an existing name replaces its spec. Edges that already hold the old spec
            // keep using it, because applyStyle compares specs and edges store the spec, not its
            // name.
            styles.put(name, spec);
           }

        StyleSpec getDefaultStyle()
           {
            return defaultStyle;
           }

        public void applyStyle(StyledEdge edge, String styleName)
           {
            StyleSpec spec = (StyleSpec)styles.get(styleName);

            // An unknown or unregistered name throws IllegalArgumentException and leaves the
            // edge's current style unchanged.
            if (spec != null)
                {
                // Reapplying the spec the edge already holds does nothing, so refreshStyle runs
                // only on an actual change.
                if (edge.style != spec)
                    {
                    edge.style = spec;

                    edge.refreshStyle();
                   }
               }
            else throw new IllegalArgumentException();
           }

        /**
         * Returns an unmodifiable set of available styles
         */
        public Set getStyleNames()
           {
            return styleNames;
           }

        public void unregisterStyle(String style)
           {
            // Edges already using the removed style keep its spec; only later lookups by that name
            // fail.
            styles.remove(style);
           }
       }

    ////////////////////// constructors

    /**
     * Constructor which assigns <i>DEFAULT</i> style
     */
    public StyledEdge()
       {
        super();

        // The default spec is assigned directly because it is not in the styles map, so applyStyle
        // could not look it up by name.
        style = getRegistry().getDefaultStyle();
       }

    /**
     * Constructor which assigns indicated style
     * @param style name of style
     */
    public StyledEdge(String style)
       {
        super();

        // This throws IllegalArgumentException if the name has not been registered.
        getRegistry().applyStyle(this, style);
       }

    /**
     * Constructor used to copy BaseEdge instances
     * into StyledEdge instances
     */
    public StyledEdge(BaseEdge ce)
       {
        super();

        // Style and user data are copied first, and the base fields after. A non-styled source
        // gets the default style.
        if (ce instanceof StyledEdge)
            copyFrom((StyledEdge)ce);
        else style = getRegistry().getDefaultStyle(); // DEFAULT style

        super.copyBaseFrom(ce);
       }

    public Arrow createArrow(
        Context context,
        double width,
        double height,
        ArrowStyle style)
       {
        // Without an ArrowFactory this returns null rather than deferring to the superclass.
        if (this.style.arrowFactory != null)
            return this.style.arrowFactory.createArrowShape(this, context, width, height, style);

        return null;
       }

    private void copyFrom(StyledEdge ce)
       {
        this.style = ce.style;

        // getUserDataHandler reads this.style, which was set on the line above, so the handler of
        // the copied style decides how user data is copied. Without a handler the same object
        // reference is shared between both edges.
        if (getUserDataHandler() != null)
            this.userData = getUserDataHandler().copyUserData(ce, ce.userData, this);
        else this.userData = ce.userData;
       }

    public void addToBounds(Rectangle2D r)
       {
        // A BoundsHandler replaces the whole computation. Without one, the base bounds grow to
        // include every handle when the edge is selected, or only the selected handles otherwise.
        BoundsHandler ih = getBoundsHandler();

        if (ih != null)
            ih.updateBounds(this, handles, graph, r);
        else
            {
            super.addToBounds(r);

            if (isSelected())
                for (PathCursor pos = handles.first();
                    pos != null;
                    pos = pos.next())
                   {
                    Handle bl = (Handle)pos.get();

                    r.add(bl.getX(), bl.getY());
                   }
            else
                for (PathCursor pos = handles.first();
                    pos != null;
                    pos = pos.next())
                   {
                    Handle bl = (Handle)pos.get();

                    if (bl.isSelected())
                        r.add(bl.getX(), bl.getY());
                   }
           }
       }

    public void insertBend(Handle start, Handle end, int pos)
       {
        getBendHandler().insertBend(this, handles, start, end, pos);
       }

    public Handle removeBend(Handle bend)
       {
        return getBendHandler().removeBend(this, handles, bend);
       }

    public BaseEdge createCopy(BaseEdge original)
       {
        return new StyledEdge(original);
       }

    public Handle addBend(double x, double y, Handle next, int pos)
       {
        return getBendHandler().addBend(this, handles, x, y, next, pos);
       }

    protected void paintBackground(Graphics2D g)
       {
        SelectionPainter sh = getSelectionPainter();

        if (sh != null)
            {
            sh.paintSelection(this, handles, graph, g);
           }
        else super.paintBackground(g);
       }

    protected void paintDecoration(Graphics2D g)
       {
        Decorator sh = getDecorator();

        if (sh != null)
            {
            sh.paintDecorations(this, g);
           }
        else super.paintDecoration(g);
       }

    public void moveBend(Handle bl, double x, double y)
       {
        getBendHandler().moveBend(this, handles, bl, x, y);
       }

    public Handle findBend(double x, double y)
       {
        return getBendHandler().findBend(this, handles, x, y);
       }

    public void paintSelection(SelectionState state)
       {
        FeedbackHandler fh = getFeedbackHandler();

        if (fh != null)
            {
            fh.updateFeedback(this, handles, graph, state);
           }
        else super.paintSelection(state);
       }

    ////////////////////// style handling

    private final FeedbackHandler getFeedbackHandler()
       {
        return style.feedbackHandler;
       }

    private final Painter getPainter()
       {
        return style.painter;
       }

    private final Decorator getDecorator()
       {
        return style.decorator;
       }

    private final SelectionPainter getSelectionPainter()
       {
        return style.selectionPainter;
       }

    private final HitTester getHitTester()
       {
        return style.hitTester;
       }

    private final Clipper getClipper()
       {
        return style.clipper;
       }

    private final BendHandler getBendHandler()
       {
        return style.bendHandler;
       }

    private final PathCalculator getPathCalculator()
       {
        return style.pathCalculator;
       }

    private BoundsHandler getBoundsHandler()
       {
        return style.boundsHandler;
       }

    private BackdropPainter getBackdropPainter()
       {
        return style.backdropPainter;
       }

    private final UserDataHandler getUserDataHandler()
       {
        return style.userDataHandler;
       }

    private final EdgeDecorator getEdgeDecorator()
       {
        return style.edgeDecorator;
       }

    final static class StyleSpec
       {
        final String name;
        ArrowFactory arrowFactory;
        Decorator decorator;
        FeedbackHandler feedbackHandler;
        SelectionPainter selectionPainter;
        BoundsHandler boundsHandler;
        Painter painter;
        BackdropPainter backdropPainter;
        PathCalculator pathCalculator;
        HitTester hitTester;
        BendHandler bendHandler;
        Clipper clipper;
        UserDataHandler userDataHandler;
        EdgeDecorator edgeDecorator;

        StyleSpec(String name)
           {
            this.name = name;
           }
       }

    protected byte calculateSide(Point2D sourcePort, Point2D targetPort)
       {
        PathCalculator st = getPathCalculator();

        // No null check here; the registry guarantees registered and default styles always have a
        // PathCalculator.
        return st.calculateSide(this, handles, graph, sourcePort, targetPort);
       }

    public void paint(Graphics2D g)
       {
        // Bit 1 of flags gates all painting and bit 2 gates the body, matching the invisible and
        // undecorated branches in paintOverlay. The layout is refreshed only when the edge will
        // actually be painted.
        if ((flags & 1) != 0)
            {
            if (isLayoutStale()) updateLayout();

            if ((flags & 2) != 0)
                {
                Painter court = getPainter();

                // The body painter receives isSelected() as its withLineShift argument.
                if (court != null)
                    court.paintBody(this, handles, graph, g, isSelected());
                else
                    super.paint(g);
               }
           }
       }

    protected void paintBackdrop(Graphics2D g)
       {
        BackdropPainter bp = getBackdropPainter();

        if (bp != null)
            bp.paintBackdrop(this, handles, graph, g);
        else super.paintBackdrop(g);
       }

    protected void paintSourceDecoration(Graphics2D g)
       {
        EdgeDecorator dec = getEdgeDecorator();

        if (dec != null)
            dec.paintEndDecoration(this, handles, graph, g, true);
        else super.paintSourceDecoration(g);
       }

    protected void paintTargetDecoration(Graphics2D g)
       {
        EdgeDecorator dec = getEdgeDecorator();

        if (dec != null)
            dec.paintEndDecoration(this, handles, graph, g, false);
        else super.paintTargetDecoration(g);
       }

    public void paintOverlay(Graphics2D g)
       {
        // Bit 1 clear means invisible and bit 2 clear means undecorated; in both cases nothing is
        // painted, and not even the superclass overlay is drawn.
        if ((flags & 1) == 0)
            {
            // invisible
           }
        else if ((flags & 2) == 0)
            ; // undecorated
        else
            {
            Painter court = getPainter();

            if (court != null)
                court.paintOverlayShape(this, handles, graph, g, isSelected());
            else
                super.paintOverlay(g);
           }
       }

    ////////////////////// path stuff

    public int getBendCount()
       {
        // This relies on the same guarantee that every style has a BendHandler.
        return getBendHandler().getBendCount(this);
       }

    public boolean containsPoint(double x, double y)
       {
        HitTester ht = getHitTester();

        if (ht != null)
            return ht.containsPoint(this, handles, graph, x, y);
        return super.containsPoint(x, y);
       }

    public int getHitSegment(double x, double y)
       {
        HitTester ht = getHitTester();

        if (ht != null)
            return ht.getHitSegment(this, handles, graph, x, y);
        return super.getHitSegment(x, y);
       }

    public boolean intersects(Rectangle2D r, boolean fullyIncluded)
       {
        Clipper cl = getClipper();

        if (cl != null)
            return cl.clip(this, handles, graph, r, fullyIncluded);
        else return super.intersects(r, fullyIncluded);
       }

    ////////////////////// style set/get

    public void setStyle(String newStyleName)
       {
        getRegistry().applyStyle(this, newStyleName);
       }

    public String getStyleName()
       {
        return style.name;
       }

    ////////////////////// misc

    private StyleSpec style;

    public void readStyleData(ObjectInputStream in) throws IOException, ClassNotFoundException
       {
        // The order here mirrors writeStyleData: version byte, base data, style name, user-data
        // flag, then the payload. Changing either side alone breaks every stored stream.
        switch(in.readByte())
           {
            case 0 :

                super.readStyleData(in);

                // style

                String styleName = (String)in.readObject();
                // The style is applied before the user data is read, because the UserDataHandler
                // that reads the payload comes from that style. Swapping these steps would read
                // with the previous style's handler.
                getRegistry().applyStyle(this, styleName);

                // userData

                if (in.readBoolean())
                    {
                    UserDataHandler userDataHandler = getUserDataHandler();

                    // A stream that flags user data but whose style now has no UserDataHandler
                    // cannot be skipped past, since the payload length is unknown, so reading
                    // fails instead.
                    if (userDataHandler != null)
                        userData = userDataHandler.readUserData(this, in);
                    else throw new StyleException("No UserDataHandler registered to read userData!");
                   }

                break;

            default :

                throw new StyleException();
           }
       }

    public void writeStyleData(ObjectOutputStream out) throws IOException
       {
        // Version byte 0 heads the record; readStyleData accepts only 0 and throws StyleException
        // for any other value, so a new layout needs a new version number and a matching case on
        // the read side.
        out.writeByte(0);

        super.writeStyleData(out);

        // style data

        out.writeObject(style.name);

        // user data

        UserDataHandler userDataHandler = getUserDataHandler();

        // The boolean records whether user data follows, so the reader knows to expect the
        // payload. With no UserDataHandler the user data is dropped and false is written, even
        // when userData is non-null.
        if (userDataHandler != null)
            {
            out.writeBoolean(true);
            userDataHandler.writeUserData(this, userData, out);
           }
            else out.writeBoolean(false);
       }

    }
