/*
 * Wraps a GraphComponent2 canvas in a scrollable Swing component with two scroll bars, a corner
 * panel and an optional glass pane, arranged by ViewLayout, and forwards most view operations
 * (zoom, scrolling, selection, painting, coordinate conversion) to that canvas. updateScrollBars
 * pushes scroll bar ranges from the canvas. User scrolling flows back through ScrollListener into
 * the canvas origin, and the updatingScrollBars flag keeps the two directions from triggering each
 * other. Animated zooming plays on an AnimationRunner with this component as listener, so each
 * animation event leads to refresh. A MouseTracker records the latest mouse event from the canvas,
 * and from the glass pane while a popup is open.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.anim.Animation;
import com.welneria.obf.diagram.anim.AnimationEvent;
import com.welneria.obf.diagram.anim.AnimationListener;
import com.welneria.obf.diagram.anim.AnimationRunner;
import com.welneria.obf.diagram.anim.Animations;
import com.welneria.obf.diagram.base.ObjectCursor;
import com.welneria.obf.diagram.geom.RectUtil;
import com.welneria.labeling.placement.Layouter;
import com.welneria.obf.diagram.util.Debug;
import com.welneria.obf.diagram.util.PointUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class GraphComponent extends JComponent implements CanvasHost, EditorContext2, ScrollPaneConstants, Side,
   AnimationListener{

   public static final int FIT_NONE = 0;
   public static final int FIT_WIDTH = 1;
   public static final int FIT_HEIGHT = 2;
   public static final int FIT_SELECTION = 3;
   public static final int FIT_CONTENT = 4;   
   public static final byte MODE_PLAIN = 0;
   public static final byte MODE_SELECT = 1;

   /**
    * Bit flags read by getBoundsRect; combine them with OR, e.g. BOUNDS_GRAPH | BOUNDS_LABELS = 5
    * adds drawable and label bounds but not selection bounds, and BOUNDS_NONE leaves only the
    * graph's bounding box.
    */
   public static final int BOUNDS_NONE = 0;
   public static final int BOUNDS_GRAPH = 1;
   public static final int BOUNDS_SELECTION = 2;
   public static final int BOUNDS_LABELS = 4;

   private ViewHost interactor;
   private GraphComponent2 canvas;

   private GraphView graph;
   private EditorSupport editor;

   private JScrollBar verticalScrollBar;
   private JScrollBar horizontalScrollBar;


   private int horizontalUnit = 20;
   private int verticalUnit = 30;

   private ViewLayout layout;

   /**
    * True only while updateScrollBars is setting values, so ScrollListener ignores the adjustment
    * events those calls fire instead of moving the canvas again.
    */
   private boolean updatingScrollBars;
   private boolean suspended;
   private JPanel glassPane;
   /**
    * Holds BOUNDS_* flags; it starts at BOUNDS_NONE until setBoundsMask is called.
    */
   private int boundsMask;  
   private MouseTracker mouseTracker;
   private RenderingHints renderingHints;

   public GraphComponent(){    
      this(new GraphView());
   }

   public GraphComponent(GraphView graph){              
      initialize(graph);
      this.setInteractor(new ViewHost(this));
   }


   /**
    * A null interactor leaves the component with no interactor installed, unlike the one-argument
    * constructor.
    */
   public GraphComponent(GraphView g, ViewHost interactor){
         
      initialize(g);
      if (interactor != null) {
         this.setInteractor(interactor);
      }
   }
  
   /**
    * Order matters here: the layout manager is set before children are added with its string
    * constraints, and the glass pane is added before the canvas so that, by Swing's z-order, it
    * sits above the canvas.
    */
   private void initialize(GraphView graph) 
   { 
      // This client property is read by updateScrollBars as the scroll unit in screen pixels,
      // divided by the zoom there.
      this.putClientProperty("UnitIncrementPixels",new Integer(20));
      this.graph = graph;
      graph.addInteraction(this);
      editor = new Editors.Standard(this);



      mouseTracker = new MouseTracker();

      canvas = this.createCanvas();
      canvas.addMouseListener(mouseTracker);
      
      canvas.addMouseMotionListener(mouseTracker);

      ScrollListener slistener = new ScrollListener();

      horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
      horizontalScrollBar.addAdjustmentListener(slistener);

      verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
      verticalScrollBar.addAdjustmentListener(slistener);
      
      layout = new ViewLayout();

      setLayout(layout);
      glassPane = createGlassPane();
      if(glassPane!=null){
         add(glassPane, "GLASS_PANE");
      }


      add(canvas,"CANVAS");
      add(verticalScrollBar,VERTICAL_SCROLLBAR);
      add(horizontalScrollBar,HORIZONTAL_SCROLLBAR);
      JPanel cornerComponent = new JPanel();
      add(cornerComponent, "CORNER_COMPONENT");
      if (glassPane != null) {
         // The glass pane's preferred size is taken from the layout's preferred size for the whole
         // component, computed once with all children present.
         glassPane.setPreferredSize(layout.preferredLayoutSize(this));
      }
      // Reported opaque only when every child that covers the area is opaque, so Swing does not
      // skip painting what lies beneath.
      this.setOpaque(horizontalScrollBar.isOpaque() && verticalScrollBar.isOpaque()
               && cornerComponent.isOpaque() && canvas.isOpaque());
      this.setPreferredSize(new Dimension(480, 480));
      
      renderingHints = new RenderingHints(new HashMap());
      renderingHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

      installActions();
   }


   /**
    * Returns false once the glass pane holds any child, telling Swing that children may overlap
    * and must be painted with that in mind.
    */
   public boolean isOptimizedDrawingEnabled(){
      return (glassPane == null || glassPane.getComponentCount() == 0);
   }

   /**
    * Merges actions from ActionMapFactory into the canvas action map; keys already bound there
    * keep their existing action, and only missing keys are filled in.
    */
   protected void installActions() {
    
      ActionMap am = getCanvasComponentJ().getActionMap();
      if (am == null) {
         am = new ActionMap();
         getCanvasComponentJ().setActionMap(am);
      }
      ActionMap drawActions = new ActionMapFactory(this).createActionMap();
        
      Object[] keys = drawActions.keys();

      for (int i = 0; i < keys.length; i++) {
         Object key = keys[i];

         if (am.get(key) == null) {     
            am.put(key, drawActions.get(key));
         }
      }
   }

   GraphComponent2 createCanvas() {
      return new GraphComponent2(this);
   }

   MouseEvent getLastMouseEvent() {
      return mouseTracker.lastEvent;
   }

   /**
    * The panel is non-opaque with no background, so the canvas below remains visible through it.
    */
   protected JPanel createGlassPane() {
      final JPanel gp = new GlassPanel(this);
      gp.setOpaque(false);
      gp.setBackground(null);
      return gp;
   }


   public JPanel getGlassPane() {
      return glassPane;
   }

   public void refreshCanvas(){
      canvas.refreshCanvas();
   }

   public void setSuspended(boolean b) {
      suspended = b;
   }

   public boolean isSuspended() {
      return suspended;
   }


   public void setBounds(int x, int y, int w, int h) {
      Debug.trace(this,">>>setBounds");
      super.setBounds(x, y, w, h);
      Debug.trace(this,"<<<setBounds");
    
   }
  

   /**
    * The previous interactor is uninstalled before the new one is installed, so at most one is
    * attached; i must not be null because install is called on it unconditionally.
    */
   public void setInteractor(ViewHost i) {
      if (interactor != null) {
         interactor.uninstall();
      }
      interactor = i;
      interactor.install(this);
   }

   public ViewHost getEditor() {
      return interactor;
   }



   public int getVerticalUnit() {
      return verticalUnit;
   }

   public int getHorizontalUnit() {
      return horizontalUnit;
   }
 
   public void setVerticalUnit(int verticalUnit) {
      this.verticalUnit = verticalUnit;
   }

   public void setHorizontalUnit(int horizontalUnit) {
      this.horizontalUnit = horizontalUnit;
   }

   public void setUnits(int horizontal, int vertical) {
      horizontalUnit = horizontal;
      verticalUnit = vertical;
   }
  

   /**
    * Copies the canvas scroll bounds and origin into both scroll bars in world units, with the
    * page size being the canvas size divided by zoom. Example: canvas width 800 at zoom 2 gives a
    * page of 400; block increment is half the visible amount (200), and unit increment is 20/2 =
    * 10. At zoom 40 the unit increment 20/40 truncates to 0, so the inc > 0 check keeps the
    * previous unit increment.
    */
   void updateScrollBars() {
      updatingScrollBars = true;

      Rectangle b = canvas.getScrollBounds();
      int min = b.x;
      int max = b.x + b.width;
      int pageSize = (int) (canvas.getWidth() / this.getZoom());
      int value = (int) canvas.origin.x;

      horizontalScrollBar.setValues(value, pageSize, min, max);

      min = b.y;
      max = b.y + b.height;
      pageSize = (int) (canvas.getHeight() / this.getZoom());
      value = (int) canvas.origin.y;
      verticalScrollBar.setValues(value, pageSize, min, max);
      verticalScrollBar.setBlockIncrement(verticalScrollBar.getVisibleAmount() / 2);
      horizontalScrollBar.setBlockIncrement(horizontalScrollBar.getVisibleAmount() / 2);

      Object prop = this.getClientProperty("UnitIncrementPixels");
      if(prop instanceof Number){
        int inc = (int) (((Number)prop).intValue()/ this.getZoom());
        if(inc > 0){
          verticalScrollBar.setUnitIncrement(inc);
          horizontalScrollBar.setUnitIncrement(inc);
        }
      }
      updatingScrollBars = false;
   }

   /**
    * Runs doLayout only when ViewLayout reports that a layout is needed, and returns whether it
    * did.
    */
   public boolean updateLayout(){
      boolean retValue = layout.needsLayout(this);
      if (retValue) {
         doLayout();      
      }
      return retValue;
   }

   public boolean isValidateRoot(){
      return false;
   }

   protected RenderHint createSnapshotState() {
      RenderHint state = new RenderHint();

      state.setView(this);
      // Marks the snapshot as offscreen when the component has no window ancestor.
      state.setOffscreen((SwingUtilities.getRoot(this) == null));

      return state;
   }
  

   /**
    * A null listener raises NullPointerException explicitly instead of reaching the canvas.
    */
   public void addViewListener(InteractionTool v) {
      if (v != null) {
         getCanvas().addViewListener(v);
      } else {
         throw new NullPointerException();
      }
   }

   public void removeViewListener(InteractionTool v) {
      if (v != null) {
         getCanvas().removeViewListener(v);
      } else {
         throw new NullPointerException();
      }
   }

   /**
    * The iterator comes from an unmodifiable view, so calling remove on it throws
    * UnsupportedOperationException.
    */
   public Iterator listViewListeners() {
      List l = Collections.unmodifiableList(getCanvas().getViewListeners());
      return l.iterator();
   }

   public boolean isAntialiasing() {
      return canvas.isAntialiasing();
   }

   public void setAntialiasing(boolean enable) {
      canvas.setAntialiasing(enable);
   }

   public void setGridVisible(boolean enable) {
      canvas.setGridVisible(enable);    
   }

   public void setBackgroundVisible(boolean enable) {     
      canvas.setBackgroundVisible(enable);
   }
  
   public boolean isGridVisible() {     
      return canvas.isGridVisible();
   }

   public boolean isBackgroundVisible() {     
      return canvas.isBackgroundVisible();
   }

   public void setViewScale(double scale) {     
      canvas.setViewScale(scale);    
   }

   public double getViewScale(){
      return  canvas.getViewScale();
   }
  
   public void setBorderWidth(int width) {     
      canvas.setBorderWidth(width);    
   }

   public int getBorderWidth(){
      return  canvas.getBorderWidth();
   }

   public void setSelectionColor(Color color) {
      canvas.setSelectionColor(color);  
   }

   public Color getSelectionColor(){
      return canvas.getSelectionColor();
   }



   public void setMargins(int left, int top, int right, int bottom) {     
      canvas.setMargins(left, top, right, bottom);
   }


   public Rectangle getVisibleRectangle() {
      return canvas.getScrollBounds();
   }

   public void setClipRect(double xo, double yo, double w, double h) {
      canvas.setClipRect(xo, yo, w, h);
   }


   public Rectangle2D getUnscaledBounds(){
      return canvas.getUnscaledBounds();      
   }

   public JComponent getCanvasComponentJ() {
      return canvas;
   }

   GraphComponent2 getCanvas(){
      return canvas;
   }

   public Image getSnapshot(){
      return canvas.createSnapshot();
   }

   public void fitContent(){
      fitContent(false);
   }
    
   /**
    * With animation, the target zoom and centre are computed here and handed to zoomTo; without
    * it, the canvas fits the content on its own. Horizontal and vertical units still at their
    * defaults of 20 and 30 are changed to 21 and 31 for the duration of the fit, then put back
    * afterwards.
    */
   public void fitContent(boolean allowAnimation){
      if (allowAnimation) {
         int x = getHorizontalUnit();
         int y = getVerticalUnit();
         if(x == 20) setHorizontalUnit(21);
         if(y == 30) setVerticalUnit(31);

         double scale = 1;
         Point2D center = new Point2D.Double(0, 0);

         double vw = getWidth(); //component width
         double vh = getHeight(); //component height
         Rectangle bounds = getBoundsRect(); //graph or selection bounds
         double x2 = bounds.getX();
         double y2 = bounds.getY();
         double w2 = bounds.getWidth();
         double h2 = bounds.getHeight();

         // When the bounds fit inside the component, the scale stays 1 and the view centres on the
         // bounds; empty bounds leave the centre at (0,0).
         if (w2 <= vw && h2 <= vh) { 
           if (w2 > 0 && h2 > 0) {//non-empty
             center.setLocation(x2 + 0.5 * w2, y2 + 0.5 * h2);
           }
         } else {
           //use content+padding boundary
           double padding = 10;
           x2 -= padding;
           y2 -= padding;
           w2 += 2*padding; 
           h2 += 2*padding; 

           //where dim is how many times bigger or smaller
           //than our viewport does dimension need to
           //be to fit perfectly in it
           //dim = dimension/viewport
           double dimx2 = vw / w2;
           double dimy2 = vh / h2;
           // The scale of whichever axis is tighter is chosen. Example: a 480x480 component and
           // content of 980x480 become 1000x500 after padding; 480/480 = 1 is not greater than
           // 1000/500 = 2, so the scale is 480/1000 = 0.48 and the width just fits.
           if(vw/vh > w2/h2){
            scale = dimy2;
           } else {
            scale = dimx2;
           }

           center.setLocation(x2 + 0.5 * w2, y2 + 0.5 * h2);
         }

        zoomTo(scale, center, true);

        refreshCanvas();

        //restore vert/horiz scrolling units
        if(x == 20) setHorizontalUnit(20);
        if(y == 30) setVerticalUnit(30);
      } else {
         canvas.fitContent();
      }
   }

  
   public int getBoundsMask() {
      return boundsMask;
   }
  
   public void setBoundsMask(int flags) {
      boundsMask = flags;     
   }
  

   /**
    * The result starts as the graph's bounding box, and each flag set in boundsMask unions more
    * bounds into that same rectangle in place.
    */
   public Rectangle getBoundsRect() {
      Rectangle result = graph.getBoundingBox();

      if ((boundsMask & BOUNDS_GRAPH) != 0) {
         for (ObjectCursor c = graph.drawables(); c.ok(); c.next()) {
            RectUtil.union(result, ((Drawable) c.current()).getBounds(), result);
         }
      }

      if ((boundsMask & BOUNDS_SELECTION) != 0) {
         RectUtil.union(result, canvas.selectionLayer.getBounds(), result);
      }

      if ((boundsMask & BOUNDS_LABELS) != 0) {
         RectUtil.union(result, canvas.labelLayer.getBounds(), result);
      }

      return result;
   }  

   public void setVisibleRect(Rectangle visibleRect) {
      canvas.setVisibleRect(visibleRect);
   }

   public Dimension getCanvasSize(){
     return new Dimension(canvas.getCanvasWidth(),canvas.getCanvasHeight());
   }

   /**
    * The caller's transform and clip are saved and restored around painting, so the canvas clip to
    * its own size and any transform it applies do not leak back to the caller.
    */
   public void paintCanvas(Graphics2D gfx){

      AffineTransform t = gfx.getTransform();
      Shape clip = gfx.getClip();
    
      gfx.clipRect(0, 0, canvas.getCanvasWidth(), canvas.getCanvasHeight());
      canvas.paintComponent(gfx);

      gfx.setTransform(t);
      gfx.setClip(clip);
   }

   public void scrollTo(double xo, double yo){
      canvas.scrollTo(xo, yo);
   }

   public Point2D getViewOrigin(){
   
      return canvas.getViewOrigin();
   }

   public Dimension getCanvasDimension(){
      return canvas.getSize();
   }

   /**
    * Scroll bars are brought up to date before the layout check and the view update.
    */
   public void refresh(){
      updateScrollBars();
      updateLayout();
      canvas.updateView();
   }


   /**
    * Does not change the zoom itself; it only updates the scroll bars and layout, then asks the
    * canvas to show the rectangle.
    */
   public void fitRect(Rectangle2D r){
      repaintRegion(r.getX(), r.getY(), r.getWidth(), r.getHeight());
   }
   
   public void repaintRegion(double x, double y, double width, double height){
      updateScrollBars();
      updateLayout();
      canvas.showRegion(x, y, width, height);
   }
   void paintGrid(Graphics2D gfx){
      getCanvas().paintGrid(gfx);
   }
  
   void paintNodes(Graphics2D gfx){
      getCanvas().paintNodes(gfx);
   }
   void paintEdges(Graphics2D gfx){
      getCanvas().paintEdges(gfx);
   }

   /**
    * The optional client properties give the box shape, fill colour, stroke and line colour. The
    * fill is drawn only when a fill colour is set; the stroke defaults to a new BasicStroke and
    * the line colour to black. A shape given as a property has its frame set to the selection
    * rectangle each call. The graphics colour and stroke are restored at the end.
    */
   protected void paintSelectionBox(Graphics2D g, Rectangle2D selectionRect) {
      Color oldColor = g.getColor();
      Stroke oldStroke = g.getStroke();
      RectangularShape dstRect = selectionRect;
      Object prop = this.getClientProperty("selectionbox.rectangularshape");
      if(prop instanceof RectangularShape){
          dstRect = (RectangularShape) prop;
          dstRect.setFrame(selectionRect);
      }
      prop = this.getClientProperty("selectionbox.fillcolor");
          
      if (prop instanceof Color) {
          g.setColor((Color)prop);
          g.fill(dstRect);
      }
      prop = this.getClientProperty("selectionbox.stroke");
      Stroke stroke = new BasicStroke();
      if (prop instanceof Stroke) {
          stroke = (Stroke) prop;
      }
      Color drawColor = Color.BLACK;
      prop = this.getClientProperty("selectionbox.linecolor");           
      if (prop instanceof Color) {
         drawColor = (Color)prop;
      }
      g.setStroke(stroke);
      g.setColor(drawColor);
      g.draw(dstRect);
      g.setColor(oldColor);
      g.setStroke(oldStroke);
   }

   public void updateCanvas(){
      canvas.updateCanvas();
   }

   public double getZoom(){
      return canvas.getZoom();
   }

   public void setZoom(double mag){
      canvas.setZoom(mag);
   }

   public void setViewBounds(double x, double y, double w, double h){
      canvas.setViewBounds(x, y, w, h); 
   }
  
  
   /**
    * Cursors are compared by identity with the canvas cursor; when they already match, neither the
    * canvas nor the glass pane is touched.
    */
   public void setCursorAll(Cursor c){
      if(canvas.getCursor() != c){
         canvas.setCursor(c);  
         if(glassPane != null){
            glassPane.setCursor(c);
         }
      }
   }

   public Cursor getCanvasCursor(){
      return canvas.getCursor();
   }

   public GraphView getModel() {
      return graph;
   }

   /**
    * Moves this component's interaction registration from the old graph to the new one, then fires
    * a "Graph2D" property change; passing the current graph does nothing.
    */
   public void setGraph(GraphView g) {
      if (g != graph) {
         graph.removeInteraction(this);
         GraphView  old = graph;
         graph = g;
         g.addInteraction(this);
         firePropertyChange("Graph2D", old, g);
      }
   }

   public EditorSupport getEditor2() {
      return editor;
   }
  
   public void setEditor(EditorSupport s) {
      this.editor = s;
   }
  
   public void setAnchor(int anchorPosition) {
      canvas.setAnchor(anchorPosition);
   }
  
   public void setViewport(Rectangle viewport) {
      canvas.setViewport(viewport);
   }


   public void setWorldRect(Rectangle2D r) {
      canvas.setWorldRect(r);
   }
  
   /**
    * A null menu is ignored. While a visible glass pane has no mouse or motion listeners,
    * MouseTracker is attached to it for as long as the popup is open. The popup listener then
    * removes itself and only the trackers it added. The menu is shown one pixel right of and below
    * the view position of the world point (x, y).
    */
   public void showPopup(final JPopupMenu menu, double x, double y) {
      if (menu == null) 
         return;
        
      if (glassPane != null && glassPane.isVisible()) {
            
         final boolean recordMouse = (glassPane.getMouseListeners().length == 0);
            
         if (recordMouse) {
            glassPane.addMouseListener(mouseTracker);
         }
            
         final boolean recordMotion = (glassPane.getMouseMotionListeners().length == 0);
            
         if (recordMotion) {
            glassPane.addMouseMotionListener(mouseTracker);
         }
            
         menu.addPopupMenuListener(new PopupMenuListener() {
                  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                  }
                  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                     // remove us as listener
                     menu.removePopupMenuListener(this);
                     if (recordMotion) {
                        glassPane.removeMouseMotionListener(mouseTracker);
                     }
                     if (recordMouse) {
                        glassPane.removeMouseListener(mouseTracker);
                     }
                  }
                  public void popupMenuCanceled(PopupMenuEvent e) {
                  }
               });                        
      }
      int vx = canvas.toViewX(x) + 1;
      int vy = canvas.toViewY(y) + 1;      
      menu.show(canvas, vx, vy);
   }

   /**
    * Walks up the parent chain and returns the first Frame found, or null if the component is not
    * inside one.
    */
   public Frame getFrame() {
      Container c = this.getParent();
      while (c != null) {
         if (c instanceof Frame) {
            return (Frame)c;
         }
         c = c.getParent();
      }
      return null;
   }

   public void setPaintingEnabled(boolean b){
      canvas.setPaintingEnabled(b);
   }


   public void moveNodeBy(TextComponent n, double dx, double dy){
      canvas.moveNode(n, dx, dy, null, false);
   }

   public void moveNode(TextComponent n, double x, double y, PropertyChangeListener animationListener){  
      canvas.moveNode(n, x, y, animationListener, false);
   }
  
   public void moveNodeAnimated(TextComponent n, double x, double y, PropertyChangeListener animationListener, boolean useAnim){
      canvas.moveNode(n, x, y, animationListener, useAnim);
   }

   public void moveNodeTo(TextComponent n, double x, double y, PropertyChangeListener animationListener, boolean useAnim){
      canvas.moveNodeTo(n, x, y, animationListener, useAnim, true);
   }

   public Component getComponent(){
      return this;
   }

   public Rectangle getVisibleRect(){
      return canvas.getVisibleRect();
   }

   public Rectangle2D getVisibleBounds(){
      return canvas.getVisibleBounds();
   }

   public void print(Graphics gfx){
      canvas.print(gfx);
   }
   public void setViewOffset(int x, int y){
      canvas.setViewOffset(x, y);
   }

   public void setViewOffsetF(double x, double y){
      canvas.setViewOffset(x, y);
   }

   public Point getViewLocation(){
      return canvas.getViewLocation();
   }

   public Point2D getViewPoint(){
      return canvas.getViewPoint();
   }

   JComponent getCanvasComponent(){
      return canvas.getCanvasComponent();
   }

   public CanvasHost getView(){
      return this;
   }

   public void setEditListener(Handler eListener){
   }

   public void addSelection(Drawable item){
      getCanvas().addSelection(item);
   }

   public Collection getSelection(){
      return getCanvas().getSelection();
   }

   public void removeNode(Drawable node){
      getCanvas().removeNode(node);
   }

   public void removeSelection(Drawable item){
      getCanvas().removeSelection(item);
   }

   public Collection getNodes(){
      return getCanvas().getNodes();
   }

   public void removeEdge(Drawable edge){
      getCanvas().removeEdge(edge);
   }
  
   public ViewState getRenderingHintsState(){
      return canvas.getViewState();
   }

   public void setViewState(ViewState state){
      canvas.setViewState(state);
   }

   public void setLayoutScale(double scale){
      canvas.setLayoutScale(scale);
   }

   public double getScaleFactor(){
      return canvas.getScaleFactor();
   }
   public int viewXOf(double x){
      return canvas.toViewX(x);
   }
   public int viewYOf(double y){
      return canvas.toViewY(y);
   }
   public double worldXOf(int x){
      return canvas.toWorldX(x);
   }

   public double worldYOf(int y){
      return canvas.toWorldY(y);
   }
   
   public void setPainter(ViewPainter  p){
      canvas.setPainter(p);
   }

   public ViewPainter getPainter(){
      return canvas.getPainter();
   }
  
   /**
    * Only event type 0 is handled. When its source is a running AnimationRunner in blocking mode,
    * the canvas switches to draft mode for this refresh, and afterwards the draft mode is set back
    * to its earlier value.
    */
   public void onEvent(AnimationEvent evt){
		switch(evt.getType()){
			case 0:
				Object source = evt.getSource();
				boolean PAUSE = source instanceof AnimationRunner && 
					((AnimationRunner) source).isRunning() && ((AnimationRunner)source).isBlocking();
				boolean b  = getCanvas().isDraftMode();
				if(PAUSE){
					getCanvas().setDraftMode(true);
				}
				refresh();
				if(PAUSE){
					getCanvas().setDraftMode(b);
				}
				break;
		}
	}

   public boolean isFocusTraversable(){
      return true;
   }

   public void setToolTipText(String s){
      canvas.setToolTipText(s);
   }

   /**
    * Without animation, the view scrolls to the point first and the zoom is set after that.
    */
   public void zoomTo(double newZoom, Point2D at, boolean animate){
         if (animate) {
            Animation a = createZoomAnimation(newZoom, at);
            runAnimation(a);
         } else {
            scrollTo(at.getX(), at.getY());
            setZoom(newZoom);
         }
   }

   /**
    * Builds a 500 ms zoom animation toward the point, converted to an integer Point, and wraps it
    * with Animations.smooth.
    */
   Animation createZoomAnimation(double newZoom, Point2D at){
      Point src = PointUtil.toPoint(at);
      Zoomer zoomer = new Zoomer(this);
      Animation anim = zoomer.createAnimation(newZoom, src, 500L);
      anim = Animations.smooth(anim);
      return anim;
   }

   /**
    * Each call uses a new runner with this component as its listener, so onEvent refreshes the
    * view as the animation progresses.
    */
   void runAnimation(Animation l) {
      AnimationRunner runner = new AnimationRunner();
      runner.addListener(this);
      runner.play(l);
   }

   boolean isSelectionVisible(){
      return canvas.isSelectionVisible();
   }
  
   public boolean isCaching(){
      return canvas.isCaching();
   }

   public void setCaching(boolean b){
      canvas.setCaching(b);
   }
  
   public void registerKeyboardAction(ActionListener listener,String s,KeyStroke k, int ev_type)
   {
      canvas.registerKeyboardAction(listener,s,k,ev_type);
   }
   public void registerKeyboardAction(ActionListener listener,KeyStroke k, int ev_type)
   {
      canvas.registerKeyboardAction(listener,k,ev_type);
   }
   public void unregisterKeyboardAction(KeyStroke k)
   {
      canvas.unregisterKeyboardAction(k);
   }
   public void requestFocus(){  
     canvas.requestFocus();
   }
   
   /**
    * A null value is rejected with IllegalArgumentException, so getRenderingHints never returns
    * null.
    */
   public void setRenderingHints(RenderingHints hints) {
      if (hints == null) throw new IllegalArgumentException("RenderingHints cannot be null");
      renderingHints = hints;
   }

   public RenderingHints getRenderingHints() {
      return renderingHints;
   }
   
   /**
    * Writes the model through a GraphOutput built with MODE_SELECT, using the given layouter.
    */
   public void printGraph(Layouter layouter){
      GraphOutput drawer = new GraphOutput(MODE_SELECT);
      drawer.write(this, getModel(), layouter);
   }


   /**
    * Unlike printGraph, the output is scaled to fit and centred.
    */
   public void exportGraph(Layouter layouter){
      GraphOutput drawer =
      new GraphOutput((byte) 3);
      drawer.getOptions().setScaleToFit(true);
      drawer.getOptions().setCentered(true);
      drawer.write(this, getModel(), layouter);
   }

   /**
    * Keeps only the most recent mouse event of any kind; each callback overwrites lastEvent.
    */
   private static final class MouseTracker implements MouseInputListener {
      MouseEvent lastEvent;
      MouseTracker() {}
        
      public void mouseClicked(MouseEvent e) { lastEvent = e; }
      public void mouseEntered(MouseEvent e) { lastEvent = e; }
      public void mouseExited(MouseEvent e) { lastEvent = e; }
      public void mousePressed(MouseEvent e) { lastEvent = e; }
      public void mouseReleased(MouseEvent e) { lastEvent = e; }
      public void mouseDragged(MouseEvent e) { lastEvent = e; }
      public void mouseMoved(MouseEvent e) { lastEvent = e; }
   }

   /**
    * Moves the canvas origin along the axis of the scroll bar that changed, keeping the other
    * coordinate. The view is updated only when the canvas has a positive width. Events raised
    * while updateScrollBars runs are ignored.
    */
   class ScrollListener implements AdjustmentListener{       
      public void adjustmentValueChanged (AdjustmentEvent e){
         if(updatingScrollBars)
            return;
      
         if(e.getAdjustable() == horizontalScrollBar){
            canvas.setViewOffset(e.getValue(), canvas.origin.y);
            if(canvas.getWidth() <= 0)
               return;
            canvas.updateView();
         }
         if(e.getAdjustable() == verticalScrollBar){
            canvas.setViewOffset(canvas.origin.x, e.getValue());
            if(canvas.getWidth() <= 0)
               return;
            canvas.updateView();
         }

      }
   }
}
