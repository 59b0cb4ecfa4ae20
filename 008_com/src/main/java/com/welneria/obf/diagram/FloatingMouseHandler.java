/*
 * Routes mouse input on a graph view to Swing components that are drawn under an affine transform
 * instead of being laid out normally. Each event's view position is inverse-transformed into the
 * registered components, and the deepest hit becomes the hover target. A copy of the event is
 * built in that component's own coordinates and dispatched to it, and its consumption is copied
 * back, so the optional chained mode sees only unconsumed events. While active, a wrapping
 * RepaintManager redirects repaint and layout requests from inside the transformed subtrees to the
 * view, in view coordinates. setActive reads the active view, so a view must be set before
 * activation.
 */
package com.welneria.obf.diagram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Most event methods follow the same order: refresh the hover target, route the event to the press
 * or hover target, update the cursor, then offer the event to nextHandler.
 */
final class FloatingMouseHandler extends MouseInputMode implements MouseWheelListener {

   /**
    * Chained mode that runs after this one; it gets enter and exit events always and other events
    * only when no floating component consumed them; may be null.
    */
   private MouseInputMode nextHandler;
   /**
    * Target under the pointer, recomputed at the start of each move, press, release, drag, click
    * and enter; null when the pointer is over no floating component.
    */
   private DispatchTarget hoverTarget;
   /**
    * Target that owns the current press; it keeps receiving drags and releases after the pointer
    * leaves it, until pressCount falls back to zero.
    */
   private DispatchTarget pressTarget;
   /**
    * Last cursor pushed to the view, compared by reference so that setCursorAll runs only when the
    * chosen cursor changes.
    */
   private Cursor currentCursor;
   /**
    * Non-null only while active; it is the manager to uninstall on deactivation.
    */
   private CustomRepaintManager repaintManager;
   /**
    * Number of presses over a target not yet released; e.g. pressing left then right gives 2, and
    * pressTarget is cleared only once both are released.
    */
   private int pressCount;
   /**
    * True while redispatchEvent runs, so exit and wheel events arriving during a redispatch are
    * ignored and do not reset hover state.
    */
   private boolean redispatching;
   /**
    * FloatingComponent wrappers in hit-test priority order: the first one with a component under
    * the pointer wins.
    */
   private List floatingComponents = new ArrayList();

   /** Represents a component that may receive mouse events. */
   abstract class DispatchTarget {

      /** The component that may receive the events. */
      private JComponent component;

      /**
       * Creates a DispatchTarget for a specified
       * component.
       * @param component the component that may receive the events.
       */
      DispatchTarget(JComponent component) {
         this.component = component;
      }

      public JComponent getComponent() {
         return this.component;
      }

      /** Returns the cursor to be used during interaction with the component. */
      public abstract Cursor getCursor2();

      /**
       * Dispatches a MouseEvent to the underlying component.
       * @param e the event to dispatch.
       */
      public void handle(MouseEvent e) {
         // Keeps the event's own id; dispatch is called directly when a synthesized id is wanted,
         // as for hover changes.
         this.dispatch(e, e.getID());
      }

   /**
    * Dispatches a MouseEvent to the underlying component.
    * The type of the event might be different from the type of the original MouseEvent.
    * @param e the event to dispatch.
    * @param id the id of the event to dispatch.
    */
   public abstract void dispatch(final MouseEvent e, final int id);

      protected void forward(final Component component, final MouseEvent original, final int x, final int y, final int id) {
         // Hands off to the outer handler so that the redispatch flag, tooltip update and
         // consumption copying apply to every target kind; x and y must already be in the
         // component's coordinates.
         FloatingMouseHandler.this.redispatchEvent(component, original,x,y,id);
      }

   }

   /** Custom RepaintManager for invalidating FloatingComponents. */
   final static class CustomRepaintManager
           extends RepaintManager {

      /**
       * Client property on the canvas under which the installed manager is recorded; uninstall
       * clears it again.
       */
      final static String INSTANCE_KEY = "CustomRepaintManager.Instance";

      /**
       * Manager that was current at install time; everything not specific to proxied components is
       * delegated to it, and uninstall restores it.
       */
      private final RepaintManager wrapped;

      /** Creates and installs the CustomRepaintManager on the specified component. */
      public static CustomRepaintManager install(final JComponent root) {
         // An existing CustomRepaintManager is reused instead of being wrapped again, so repeated
         // activation does not stack wrappers; setCurrentManager affects all components, not only
         // root.
         final RepaintManager current = RepaintManager.currentManager(root);
         if (current.getClass() == CustomRepaintManager.class) {
            return (CustomRepaintManager)current;
         } else {
            final CustomRepaintManager crm = new CustomRepaintManager(current);
            root.putClientProperty(INSTANCE_KEY, crm);
            RepaintManager.setCurrentManager(crm);
            return crm;
         }
      }

      /** Unstalls the CustomRepaintManager from the specified component. */
      public void uninstall(final JComponent root) {
         final RepaintManager current = RepaintManager.currentManager(root);
         // Restores the wrapped manager only while this one is still current; if another manager
         // has replaced it since, nothing changes.
         if (current == this) {
            root.putClientProperty(INSTANCE_KEY, null);
            RepaintManager.setCurrentManager(this.wrapped);
         }
      }

      protected CustomRepaintManager(final RepaintManager wrapped) {
         this.wrapped = wrapped;
      }

      public String toString() {
         return "Wrapped : " + this.wrapped.toString();
      }

      // Methods from RepaintManager.
      public void addInvalidComponent(JComponent component) {
         // Components holding a ProxyComponent under this key live inside a transformed subtree;
         // their revalidation is reported to the wrapped manager as the proxy itself.
         final CustomJComponent.ProxyComponent proxy = (CustomJComponent.ProxyComponent)component.getClientProperty("JCOMPONENT_PARENT_KEY");
         if (proxy != null) {
            while (component.getParent() != proxy &&
                   !component.isValidateRoot()) {
               component = (JComponent)component.getParent();
            }
            this.wrapped.addInvalidComponent(proxy);
         } else {
            this.wrapped.addInvalidComponent(component);
         }
      }

      public void removeInvalidComponent(JComponent component) {
         this.wrapped.removeInvalidComponent(component);
      }

      public void addDirtyRegion(JComponent c, int subX, int subY, int width, int height) {
         // Empty rectangles and requests for the proxy itself are dropped; only requests from
         // components under a proxy are translated.
         if (width <= 0 || height <= 0 || (c instanceof CustomJComponent.ProxyComponent)) {
            return;
         }
         CustomJComponent.ProxyComponent proxy = (CustomJComponent.ProxyComponent)c.getClientProperty("JCOMPONENT_PARENT_KEY");
         if (proxy != null) {
            FloatingMouseHandler.FloatingComponent fc =
               (FloatingMouseHandler.FloatingComponent)c.getClientProperty(FloatingComponent.INSTANCE_KEY);
            // Climbs toward the proxy, shifting the rectangle into each parent's coordinates,
            // until it reaches the component registered as floating; e.g. a region at (2,3) in a
            // child placed at (10,20) becomes (12,23).
            while (fc == null &&
                          c != proxy) {
               subX += c.getX();
               subY += c.getY();
               c = (JComponent)c.getParent();
               fc = (FloatingMouseHandler.FloatingComponent)c.getClientProperty(FloatingComponent.INSTANCE_KEY);
            }
            if (fc == null) {
               // floating component removed
               return;
            }
            Rectangle2D.Double pr = new Rectangle2D.Double();
            // Transforms the rectangle into an axis-aligned box in world coordinates, then into
            // view pixels; the proxy's parent is cast as sitting directly in a Graph2DView.
            fc.transformRect(new Rectangle(subX, subY, width, height), pr);
            JComponent proxyParent = (JComponent)proxy.getParent();
            Graph2DView view = (Graph2DView)proxyParent.getParent();
            subX = view.viewXOf(pr.x);
            subY = view.viewYOf(pr.y);
            // Sizes are scaled by zoom and rounded up; e.g. a 20x10 box at zoom 2 becomes 40x20,
            // and at zoom 0.25 becomes 5x3.
            width = (int)Math.ceil(pr.width * view.getZoom());
            height = (int)Math.ceil(pr.height * view.getZoom());
            // An origin left of or above pixel 1 is clamped to 1 and the size shrinks by the same
            // amount; e.g. x -3 with width 40 becomes x 1 with width 37.
            if (subX < 1) {
               width += subX; subX = 1;
            }
            if (subY < 1) {
               height += subY; subY = 1;
            }
            // Grows the region by one pixel on each side, so the example above is posted at x 0
            // with width 39.
            this.wrapped.addDirtyRegion(proxyParent, subX-1, subY-1, width+2, height+2);
         } else {
            this.wrapped.addDirtyRegion(c, subX, subY, width, height);
         }
      }

      public Rectangle getDirtyRegion(JComponent c) {
         // Proxied components report an empty dirty region and are never completely dirty, because
         // addDirtyRegion forwards their requests to the proxy's parent and does not record them
         // here.
         CustomJComponent.ProxyComponent proxy = (CustomJComponent.ProxyComponent)c.getClientProperty("JCOMPONENT_PARENT_KEY");
         if (proxy != null) {
            return new Rectangle();
         }
         return this.wrapped.getDirtyRegion(c);
      }

      public void markCompletelyDirty(JComponent c) {
         CustomJComponent.ProxyComponent proxy = (CustomJComponent.ProxyComponent)c.getClientProperty("JCOMPONENT_PARENT_KEY");
         if (proxy != null) {
            // Goes through addDirtyRegion so the full bounds are transformed and posted on the
            // proxy's parent like any other repaint.
            this.addDirtyRegion(c, 0, 0, c.getWidth(), c.getHeight());
         } else {
            this.wrapped.markCompletelyDirty(c);
         }
      }

      public void markCompletelyClean(JComponent c) {
         CustomJComponent.ProxyComponent proxy = (CustomJComponent.ProxyComponent)c.getClientProperty("JCOMPONENT_PARENT_KEY");
         // Nothing is recorded for proxied components, so there is nothing to clean.
         if (proxy == null) {
            this.wrapped.markCompletelyClean(c);
         }
      }

      public boolean isCompletelyDirty(JComponent c) {
         CustomJComponent.ProxyComponent proxy = (CustomJComponent.ProxyComponent)c.getClientProperty("JCOMPONENT_PARENT_KEY");
         if (proxy != null) {
            return false;
         }
         return this.wrapped.isCompletelyDirty(c);
      }

      public void validateInvalidComponents() {
         // Validation and painting run entirely in the wrapped manager, which holds all queued
         // requests.
         this.wrapped.validateInvalidComponents();
      }

      public void paintDirtyRegions() {
         this.wrapped.paintDirtyRegions();
      }

      // Methods from RepaintManager which delegate to the underlying manager.
      public Dimension getDoubleBufferMaximumSize() {
         return this.wrapped.getDoubleBufferMaximumSize();
      }

      public Image getOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
         return this.wrapped.getOffscreenBuffer(c, proposedWidth, proposedHeight);
      }

      public Image getVolatileOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
         return this.wrapped.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
      }

      public boolean isDoubleBufferingEnabled() {
         return this.wrapped.isDoubleBufferingEnabled();
      }

      public void setDoubleBufferingEnabled(boolean aFlag) {
         this.wrapped.setDoubleBufferingEnabled(aFlag);
      }

      public void setDoubleBufferMaximumSize(Dimension d) {
         this.wrapped.setDoubleBufferMaximumSize(d);
      }

   }

   /** DispatchTarget that will dispatch the event into the coordinate system of
    * a floating component. */
   final class FloatingDispatchTarget
           extends DispatchTarget {

      /**
       * Registered floating component whose transform leads from view coordinates into the tree
       * that holds the target component.
       */
      private final FloatingMouseHandler.FloatingComponent target;

      FloatingDispatchTarget(FloatingComponent target, JComponent component) {
         super(component);
         this.target = target;
      }

      public void dispatch(final MouseEvent e, final int id) {
         final Rectangle2D.Double viewBounds = new Rectangle2D.Double();
         this.target.transformBounds(viewBounds);

         // Converts the event's pixel position into view coordinates; mapPoint then inverts the
         // transform and subtracts component offsets, and the event is dropped when the point
         // cannot be mapped.
         final double viewX = FloatingMouseHandler.this.toViewX(e.getX());
         final double viewY = FloatingMouseHandler.this.toViewY(e.getY());
         final Point p = new Point();

         if (this.target.mapPoint(this.getComponent(), viewX, viewY, p)) {
            super.forward(this.getComponent(),e,p.x,p.y,id);
         }
      }

      public Cursor getCursor2() {
         return this.getComponent().getCursor();
      }

   }

   static final class FloatingComponent {
      static final String INSTANCE_KEY = "FloatingJComponent.Instance";

      private JComponent component;

      private AffineTransform transform;

      public FloatingComponent(JComponent component, AffineTransform transform) {
         this.component = component;
         this.component.putClientProperty(INSTANCE_KEY, this);
         this.transform = transform;
      }

      public AffineTransform getTransform() {
         return this.transform;
      }

      public JComponent getComponent() {
         return this.component;
      }

      public void transformBounds(Rectangle2D.Double result) {
         // Axis-aligned box in world coordinates that encloses the whole component after
         // transformation.
         this.transformRect(new Rectangle2D.Double(0,0,component.getWidth(),component.getHeight()),result);
      }


      public void transformRect(Rectangle2D rect, Rectangle2D result) {
         // Packs the four corners as (x,y), (x,maxY), (maxX,y), (maxX,maxY), transforms them in
         // place and takes their extremes, so rotated or sheared results stay enclosed; e.g. a 90
         // degree rotation of (0,0,10,20) yields (-20,0,20,10).
         final double[] pnz = new double[8];
         pnz[0]=pnz[2]=rect.getX(); pnz[1]=pnz[5]=rect.getY();
         pnz[3]=pnz[7]=rect.getMaxY(); pnz[4]=pnz[6]=rect.getMaxX();
         this.transform.transform(pnz,0,pnz,0,4);
         final double mx = Math.max(Math.max(pnz[0],pnz[2]),Math.max(pnz[4],pnz[6]));
         final double mn = Math.min(Math.min(pnz[0],pnz[2]),Math.min(pnz[4],pnz[6]));
         final double my = Math.max(Math.max(pnz[1],pnz[3]),Math.max(pnz[5],pnz[7]));
         final double mm = Math.min(Math.min(pnz[1],pnz[3]),Math.min(pnz[5],pnz[7]));
         result.setFrame(mn, mm, mx-mn, my-mm);
      }

      public void convertPoint(final JComponent component, int x, int y, Point2D.Double result) {
         // Adds each ancestor's offset up to the floating root, then applies the forward
         // transform; component must lie inside the floating component's tree.
         Component comp = component;
         while (comp != this.component) {
            x += comp.getX();
            y += comp.getY();
            comp = comp.getParent();
         }
         result.setLocation(x,y);
         this.transform.transform(result,result);
      }

      public JComponent findComponentAt(double x, double y) {
         double[] pnz={x,y};
         try {
            // Inverts the transform to get local coordinates, truncated toward zero; a singular
            // transform yields no hit.
            this.transform.inverseTransform(pnz,0,pnz,0,1);
         } catch (NoninvertibleTransformException ex) {
            return null;
         }
         int ix = (int)pnz[0], iy = (int)pnz[1];
         // Points outside the floating root's bounds hit nothing; e.g. local (120,5) in a
         // component 100 wide returns null.
         if (ix<0 || iy<0 || ix>=this.component.getWidth() || iy>=this.component.getHeight()) return null;

         return findDeepestComponent(this.component,ix,iy);
      }

      public boolean mapPoint(final JComponent component,final double x,final double y,final Point p) {
         final double[] pnz={x,y};
         try {
            this.transform.inverseTransform(pnz,0,pnz,0,1);
         } catch (NoninvertibleTransformException ex) {
            return false;
         }
         // Shifts the local point into component's space by subtracting each ancestor's offset; if
         // the walk runs past the top without meeting the floating root, comp becomes null and
         // false is returned.
         int ix=(int)pnz[0], iy=(int)pnz[1];
         Component comp = component;
         Container parent = null;
         while (comp != this.component) {
            parent = (Container)comp;
            if (parent != null) {
               ix -= comp.getX();
               iy -= comp.getY();
               comp = comp.getParent();
            } else {
               break;
            }
         }

         parent = (Container)comp;
         if (parent==null){ return false;}

         p.x=ix;
         p.y=iy;
         return true;
      }

   }

   /** Finds the deepest component in the Component tree starting at root
    * that contains the point x, y. The coordinates are expressed relative to
    * the coordinate space of root. */
   static final JComponent findDeepestComponent(final JComponent root, int x, int y) {
      // getComponentAt returns the container itself when no child covers the point and null when
      // the point lies outside it; each step moves the point into the child's coordinates, e.g.
      // (30,40) with a child at (10,10) continues at (20,30).
      Component comp = root;
      while (true) {
         Component child = comp.getComponentAt(x, y);
         if (comp == child) {
            // A deepest component that is not a JComponent counts as no hit.
            return comp instanceof JComponent ? (JComponent)comp : null;
         }
         if (child == null) {
            return null;
         }
         x -= child.getX();
         y -= child.getY();
         comp = child;
      }
   }

   /** DispatchTarget that dispatches events relative to a some container's
    * coordinate space. */
   final class ContainerDispatchTarget extends DispatchTarget {

      /**
       * Ancestor at which the offset walk stops.
       */
      private final JComponent root;
      /**
       * Supplies the amounts subtracted from the view position before walking up to root.
       */
      private final Flags offset;

      ContainerDispatchTarget(final JComponent root, final JComponent component, final Flags offset) {
         super(component);
         this.offset=offset;
         this.root=root;
      }

      public void dispatch(final MouseEvent e, final int id) {
         // The view position minus the offset is truncated to int, then each ancestor offset
         // between component and root is subtracted; hidden components receive nothing, and if
         // root is not an ancestor the event is dropped.
         int vx=(int)(FloatingMouseHandler.this.toViewX(e.getX())-offset.getOffsetX());
         int vy=(int)(FloatingMouseHandler.this.toViewY(e.getY())-offset.getOffsetY());
         Container parent =null;
         Component comp = this.getComponent();

         if (!(comp.isVisible())){return;}

         while (comp != this.root) {
          parent=(Container)comp;
          if (parent!=null){
           vx-=comp.getX(); vy-=comp.getY();
           comp=comp.getParent();
          }else{break;}
         }
         parent=(Container)comp;
         if (parent!=null){
          super.forward(this.getComponent(),e,vx,vy,id);
         }

      }

      public Cursor getCursor2() {
         return this.getComponent().getCursor();
      }

 }

   /** Creates a new FloatingMouseHandler that adds mouse interaction
    * with floating components.
    */
   public FloatingMouseHandler() {
      this(null);
   }

   /** Creates a new FloatingMouseHandler that adds mouse interaction
    * with floating components and chains events not consumable by the
    * floating components to the specified next handler.
    * @param nextHandler The mouse input mode to activate when the event
    *        propagation by the floating components passed by.
    */
   public FloatingMouseHandler(MouseInputMode nextHandler) {
      this.nextHandler = nextHandler;
      if (this.nextHandler != null) {
         this.nextHandler.setGrabFocusEnabled(false);
      }
      this.setGrabFocusEnabled(false);
   }

   /** Adds a floating component with the specified transform.
    * The transform must be invertible. */
   public void addFloatingComponent(JComponent component, AffineTransform transform) {
      // The FloatingComponent constructor also stores itself on component, which
      // removeFloatingComponent uses to find it; list order sets hit-test priority.
      floatingComponents.add(new FloatingComponent(component, transform));
   }

   /**
    * Removes a floating component from this mouse input mode
    * @param component the floating component to remove
    */
   public void removeFloatingComponent(final JComponent component) {
       // Adding the same component twice leaves two entries, and this removes only the one
       // recorded last on the component; a component never added finds nothing and is left
       // unchanged.
       final FloatingComponent fc = (FloatingComponent)component.getClientProperty(FloatingComponent.INSTANCE_KEY);
       if (this.floatingComponents.remove(fc)) {
           component.putClientProperty(FloatingComponent.INSTANCE_KEY,null);
       }
   }



   public void setActive(boolean active) {
      // Activation installs the repaint manager on the active view's canvas; deactivation forgets
      // hover, press and cursor state so nothing carries into the next activation.
      super.setActive(active);
      if (active) {
         this.repaintManager = CustomRepaintManager.install(this.activeView.getCanvasComponentJ());
      } else {
         hoverTarget = pressTarget = null;
         currentCursor = null;
         pressCount = 0;
         if (this.repaintManager != null) {
            this.repaintManager.uninstall(this.activeView.getCanvasComponentJ());
            this.repaintManager = null;
         }
      }
   }

   public void mouseMoved(MouseEvent e) {
      // Hover is refreshed first, so hover-change notifications reach components before the move
      // itself.
      updateHoverTarget(e);
      if (hoverTarget != null) {
         hoverTarget.handle(e);
      }
      updateCursor();
      if (nextHandler != null && !e.isConsumed()) {
         nextHandler.mouseMoved(e);
      }
   }

   public void mouseReleased(MouseEvent e) {
      updateHoverTarget(e);
      // Only releases that match a counted press are routed; a release with nothing counted, such
      // as after a press outside every floating component, is offered only to the chained mode.
      if (pressCount > 0) {
         if (pressTarget != null) {
            pressTarget.handle(e);
         }
         pressCount--;
         if (pressCount == 0) {
            pressTarget = null;
         }
      }
      updateCursor();
      if (nextHandler != null && !e.isConsumed()) {
         nextHandler.mouseReleased(e);
      }
   }

   public void mouseDragged(MouseEvent e) {
      updateHoverTarget(e);
      // Drags go to the press owner rather than the hover target, so dragging out of a component
      // keeps feeding it.
      if (pressTarget != null) {
         pressTarget.handle(e);
      }
      updateCursor();
      if (nextHandler != null && !e.isConsumed()) {
         nextHandler.mouseDragged(e);
      }
   }

   public void mousePressed(MouseEvent e) {
      updateHoverTarget(e);
      if (hoverTarget != null) {
         // Record the target and the number of buttons pressed. To
         // ensure that dragging isn't terminated when the target changes
         // due to the move, transfer the interaction target.
         if (pressCount == 0) {
            // Only the first of overlapping presses picks the owner; later buttons pressed over
            // another component still go to the first owner.
            pressTarget = hoverTarget;
         }
         pressCount++;
         pressTarget.handle(e);
      }
         updateCursor();
      if (nextHandler != null && !e.isConsumed()) {
         nextHandler.mousePressed(e);
      }
   }

   public void mouseClicked(MouseEvent e) {
      updateHoverTarget(e);
      // A pending press owner is preferred; otherwise the component under the pointer gets the
      // click.
      if (pressTarget != null) {
         pressTarget.handle(e);
      } else if (hoverTarget != null) {
         hoverTarget.handle(e);
      }
      updateCursor();
      if (nextHandler != null && !e.isConsumed()) {
         nextHandler.mouseClicked(e);
      }
   }

   public void mouseEntered(MouseEvent e) {
      updateHoverTarget(e);
      updateCursor();
      // Entries and exits are passed on whether or not anything consumed them.
      if (nextHandler != null) {
         nextHandler.mouseEntered(e);
      }
   }

   public void mouseExited(MouseEvent e) {
      // Exits raised while redispatching are ignored so that a synthesized event cannot clear the
      // hover target mid-dispatch.
      if (!redispatching) {
         if (hoverTarget != null) {
            hoverTarget.handle(e);
            // The tooltip shown for the leaving component is cleared along with it.
            this.activeView.setToolTipText(null);

            hoverTarget = null;
         }
         updateCursor();
         if (nextHandler != null) {
            nextHandler.mouseExited(e);
         }
      }
   }

   private void updateCursor() {
      Cursor cursor=null;
      // The press owner's cursor wins over the hover target's; with neither, null is passed once,
      // when it differs from the last cursor.
      if (pressTarget!=null)
         {cursor=pressTarget.getCursor2();}
      else
         if (hoverTarget!=null)
             {cursor=hoverTarget.getCursor2();}
        if (cursor!=currentCursor){this.activeView.setCursorAll(cursor);currentCursor=cursor;}
   }


   private DispatchTarget findDispatchTarget(MouseEvent event,
                                             DispatchTarget current) {
      // Floating components are tried in registration order and the first with a component under
      // the pointer decides; returning current when it already targets that component keeps its
      // identity, so updateHoverTarget sees no change.
      if (!this.floatingComponents.isEmpty()) {
         for (int i=0; i<floatingComponents.size();i++) {
            final FloatingComponent fc = (FloatingComponent)floatingComponents.get(i);
            final JComponent c = fc.findComponentAt(toViewX(event.getX()),toViewY(event.getY()));
            if (c!=null) {
               if (!(current instanceof FloatingDispatchTarget)
                     || current.getComponent() != c) {
                  return new FloatingDispatchTarget(fc,c);
               } else {
                  return current;
               }
            }
                }
                }
      return null;
   }



   private void updateHoverTarget(final MouseEvent e) {
      DispatchTarget newTarget=findDispatchTarget(e,hoverTarget);
        // On a change the old target is notified first, the tooltip is cleared, then the new
        // target is notified, each with a synthesized id instead of the event's own.
        if (newTarget!=hoverTarget)
        {
            if(hoverTarget!=null){hoverTarget.dispatch(e,0x1F9);}
            this.activeView.setToolTipText(null);
            hoverTarget=newTarget;
            if(hoverTarget!=null){hoverTarget.dispatch(e,0x1F8);}
        }
      }

   public void mouseWheelMoved(MouseWheelEvent e) {
      // Wheel events go only to the hover target, never to the chained mode, and are ignored
      // during a redispatch.
      if (!this.redispatching && hoverTarget != null) {
         hoverTarget.handle(e);
      }
   }


    public void setActiveView(Graph2DView view) {
        // Keeps the chained mode on the same view so that its coordinate conversions match this
        // one's.
        super.setActiveView(view);
        if (this.nextHandler != null) {
            this.nextHandler.setActiveView(view);
        }
   }

   protected void redispatchEvent(final Component target, final MouseEvent e, final int x, final int y, final int id) {
      // Saves and restores the flag instead of clearing it, so nested redispatches leave it set
      // until the outermost one finishes, even if dispatch throws.
      final boolean previous = this.redispatching;
      this.redispatching = true;
      try {
         final MouseEvent ne;
         if (e instanceof MouseWheelEvent) {
            final MouseWheelEvent mwe = (MouseWheelEvent)e;
            // The copy keeps time, modifiers, click count and popup flag but takes target as
            // source and the given id and coordinates; wheel events also keep scroll type, amount
            // and rotation.
            ne = new MouseWheelEvent(
                  target,id,e.getWhen(),e.getModifiers(),x,y,e.getClickCount(),
                  e.isPopupTrigger(),mwe.getScrollType(),
                  mwe.getScrollAmount(),mwe.getWheelRotation());
         } else {
            ne = new MouseEvent(
                  target,id,e.getWhen(),e.getModifiers(),x,y,e.getClickCount(),
                  e.isPopupTrigger());
         }

         target.dispatchEvent(ne);

         // For these two ids the target is asked for its tooltip at the new position, and the view
         // is given that text.
         if ((id==503) || (id==504))  {
            if (target instanceof JComponent) {
               String toolTip=((JComponent)target).getToolTipText(ne);
               this.activeView.setToolTipText(toolTip);
            }
         }
         // Consumption by the target is copied to the original, which is what makes the event
         // methods skip the chained mode.
         if (ne.isConsumed()&&!e.isConsumed()) {
            e.consume();
         }
      } finally {
         this.redispatching = previous;
      }
      }

}
