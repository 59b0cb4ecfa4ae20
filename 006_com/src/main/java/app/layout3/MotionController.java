/*
 * Moves an EditorView by one step on each action event along a direction vector, while a handle
 * painter shows that vector on the view. The attach method records the grab point as an offset
 * from the view's location and zeroes the vector. The start and stop methods install or remove the
 * handle painter, and running tracks whether it is installed. The setVector method derives the
 * unit direction and the per-step distance. HandleOverlay reads the package-visible fields
 * directly during paint.
 */
package app.layout3;

import app.geom.DoublePair;
import app.geom.Point2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

public class MotionController implements ActionListener {
   private boolean running;
   private boolean attached;
   EditorView target;
   /**
    * The unit direction of the vector; it is (0,0) for a zero vector. The handle passes it to its
    * fill style for the tip.
    */
   double unitX;
   double unitY;
   double offsetX;
   double offsetY;
   double vectorX;
   double vectorY;
   private double speed;
   private double distance;
   private Painter handle;

   public MotionController(EditorView view, double x, double y) {
      this.speed = 1.0;
      this.handle = new HandleOverlay(this);
      this.attach(view, x, y);
   }

   public void attach(EditorView editor, double x, double y) {
      if (editor == null) return;

      // The handle is taken off the old view before switching, so it does not stay painted there.
      if(this.running && this.target != null && this.handle != null) {
         this.target.removePainter(this.handle);
         this.running = false;
      }

      this.target = editor;
      // Here target must already be assigned, because setVector refreshes it.
      setVector(0.0D, 0.0D);
      this.attached = true;
      this.offsetX = x - this.target.getLocation().getX();
      this.offsetY = y - this.target.getLocation().getY();
      this.vectorX = 0.0D;
      this.vectorY = 0.0D;
      this.unitX = 0.0D;
      this.unitY = 0.0D;
   }

   public void setSpeed(double speed) {
      this.speed = speed;
   }

   public double getSpeed() {
      return this.speed;
   }

   /**
    * Replacing the handle uninstalls the current one; the new handle shows only after the next
    * start.
    */
   public void setHandle(Painter handle) {
      if(this.running && this.target != null && this.handle != null) {
         this.target.removePainter(this.handle);
         this.running = false;
      }

      this.handle = handle;
   }

   public Painter getHandle() {
      return this.handle;
   }

   public void start() {
      if(this.target == null) return;

      // When the controller is already running or has no handle, only a repaint is requested.
      if(this.running || this.handle == null) {
         this.target.refresh();
      } else {
         this.target.addPainter(this.handle);
         this.running = true;
         this.target.refresh();
      }
   }

   public void stop() {
      if(this.target == null) return;

      if(this.running) {
         this.target.removePainter(this.handle);
         this.running = false;
         this.target.refresh();
      } else {
         this.target.refresh();
      }
   }

   public void setVector(double vx, double vy) {
      double v = Math.sqrt(vx * vx + vy * vy);
      this.vectorX = vx;
      this.vectorY = vy;
      if(v == 0.0D) {
         this.unitX = 0.0D;
         this.unitY = 0.0D;
         if(NodeRealizer.debugFlag) {
            this.unitX = vx / v;
            this.unitY = vy / v;
         }
      } else {
         this.unitX = vx / v;
         this.unitY = vy / v;
      }

      // The step length is speed times the square root of the vector's length, not the length
      // itself. Vector (3,4) has length 5, so at speed 1 each step moves about 2.24 along
      // (0.6,0.8).
      this.distance = this.speed * Math.sqrt(v);
      this.target.refresh();
   }

   public void actionPerformed(ActionEvent event) {
      this.step();
      this.target.refresh();
   }

   /**
    * Shifts the target by one step along the unit direction. A zero vector gives unit (0,0) and
    * leaves the location unchanged.
    */
   private void step() {
      Point2D loc = this.target.getLocation();
      this.target.setLocation(loc.getX() + this.unitX * this.distance,
                              loc.getY() + this.unitY * this.distance);
   }

   public DoublePair getDirection() {
      return new DoublePair(this.unitX, this.unitY);
   }

   /**
    * Returns the grabbed point: the current location plus the offset recorded in attach.
    */
   public Point2 getPosition() {
      double x = this.target.getLocation().getX() + this.offsetX;
      double y = this.target.getLocation().getY() + this.offsetY;
      return new Point2(x, y);
   }
}
