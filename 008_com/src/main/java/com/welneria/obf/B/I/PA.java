/*
 * Models a port attached to an owner node (held as a Flags) whose position comes from a locator
 * model parameter. Its painting, hit testing, bounds and copying go to a named PortConfiguration,
 * or to shared default handlers for any slot that configuration leaves empty. Edges attach to a
 * port through keys stored on their Overlay realizers: the owner maps each port to a key, and each
 * edge realizer records a source key, a target key and an endpoint offset relative to the owner.
 * Changing the locator model first invalidates label bounds, then recomputes that offset and
 * pushes it to the attached edge realizers. Configurations live in one static registry shared by
 * all ports, and a port holds a direct reference to its configuration.
 */
package com.welneria.obf.B.I;

import com.welneria.obf.B.graph.Edge;
import com.welneria.obf.B.graph.EdgeCursor;
import com.welneria.obf.B.graph.EdgeList;
import com.welneria.obf.B.graph.Node2;
import com.welneria.obf.B.geom.Box2;
import com.welneria.obf.B.geom.Point2;
import com.welneria.obf.B.view.port.Port;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PA implements Port {
   /**
    * Single registry shared by every PA; a port's configuration can only be switched to names
    * registered here.
    */
   private static final PortConfigurationRegistry registry = new PortConfigurationRegistry();
   /**
    * Fallback used for any handler slot that the current configuration leaves null.
    */
   private static final DefaultPortHandlers defaultHandlers = new DefaultPortHandlers();
   /**
    * Set through setOwner and null for a detached port; then collectEdges returns an empty list,
    * getRealizerKey yields null and indexInOwner yields -1.
    */
   Flags owner = null;
   /**
    * Parameter whose own model computes the absolute location; see getLocation.
    */
   ModelParameter locatorModel;
   PortConfiguration configuration;
   boolean selected;
   Object userObject;
   /**
    * Class objects of the seven handler interfaces, filled lazily on first lookup by the registry
    * and then reused as map keys and type tokens.
    */
   static Class portPainterClass;
   static Class portHitTesterClass;
   static Class portRectIntersectorClass;
   static Class portBoundsProviderClass;
   static Class portSelectionHandlerClass;
   static Class portCopierClass;
   static Class portBoundsApplierClass;

   // Resolves a class by name, caching is done by the callers.
   static Class class$(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException classnotfoundexception) {
         // Wraps the checked exception in an Error, so the lazy lookups written inside expressions
         // need no throws clause.
         throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
   }

   /**
    * Starts with the PortLocationModel.CENTER parameter, the registry's default configuration, no
    * selection and no user object.
    */
   public PA() {
      this.locatorModel = PortLocationModel.CENTER;
      this.configuration = getRegistry().getDefaultConfiguration();
      this.selected = false;
      this.userObject = null;
   }

   /**
    * Shares the source's locator parameter and configuration by reference. Without a copier the
    * user object reference is shared as well. With a copier, it receives the source, the source's
    * user object and this partly built port, and its return value becomes the new user object.
    */
   public PA(PA source) {
      this.locatorModel = source.locatorModel;
      this.configuration = source.configuration;
      this.selected = source.selected;
      if (this.configuration.copier == null) {
         this.userObject = source.userObject;
         if (!Flags.enabled) {
            return;
         }
      }

      this.userObject = this.configuration.copier.copy(source, source.userObject, this);
   }

   /**
    * Goes through copyOf, so a subclass that overrides copyOf also controls what duplicate
    * produces.
    */
   public PA duplicate() {
      return this.copyOf(this);
   }

   public PA copyOf(PA source) {
      return new PA(source);
   }

   protected void setOwner(Flags owner) {
      this.owner = owner;
   }

   public Flags getOwner() {
      return this.owner;
   }

   public void setRealizer(Overlay realizer) {
      assignRealizer(this, realizer);
   }

   /**
    * Links the source end of an edge realizer to a port. A null port clears the source key.
    * Otherwise the owner's key for the port and the port's offset from the owner are stored. A
    * port without an owner, or one its owner has no key for, raises IllegalArgumentException.
    */
   public static void assignRealizer(PA port, Overlay realizer) {
      boolean enabled = Flags.enabled;
      if (port == null) {
         realizer.sourceKey = null;
         if (!enabled) {
            return;
         }
      }

      Object key = getRealizerKey(port);
      if (key != null) {
         realizer.sourceKey = key;
         realizer.setSourceLocation(getRelativeLocation(port));
         if (!enabled) {
            return;
         }
      }

      throw new IllegalArgumentException("NodePort not in NodeRealizer.");
   }

   public static PA sourcePortOf(Overlay realizer) {
      return portOf(realizer, true);
   }

   public void setTargetRealizer(Overlay realizer) {
      assignTargetRealizer(this, realizer);
   }

   /**
    * Mirror of assignRealizer for the target end, writing targetKey and the target location.
    */
   public static void assignTargetRealizer(PA port, Overlay realizer) {
      boolean enabled = Flags.enabled;
      if (port == null) {
         realizer.targetKey = null;
         if (!enabled) {
            return;
         }
      }

      Object key = getRealizerKey(port);
      if (key != null) {
         realizer.targetKey = key;
         realizer.setTargetLocation(getRelativeLocation(port));
         if (!enabled) {
            return;
         }
      }

      throw new IllegalArgumentException("NodePort not in NodeRealizer.");
   }

   public static PA targetPortOf(Overlay realizer) {
      return portOf(realizer, false);
   }

   /**
    * Resolves the stored key back to a port through the source or target node map. Yields null
    * when no key is stored or the realizer has no source realizer.
    */
   private static PA portOf(Overlay realizer, boolean source) {
      Object key = source ? realizer.sourceKey : realizer.targetKey;
      return key != null && realizer.getSourceRealizer() != null ? (source ? realizer.getSourceNodeMap() : realizer.getTargetNodeMap()).findPort(key) : null;
   }

   /**
    * Each call builds a new EdgeList, and the cursor walks that list rather than the node's own
    * edges.
    */
   public EdgeCursor getAllEdges() {
      return this.collectEdges(true, true).cursor();
   }

   public EdgeCursor getOutEdges() {
      return this.collectEdges(true, false).cursor();
   }

   public EdgeCursor getInEdges() {
      return this.collectEdges(false, true).cursor();
   }

   /**
    * Gathers edges of the owner's node whose realizer keys are identical (==) to this port's key.
    * The first flag walks in-edges and matches each realizer's targetKey; the second walks
    * out-edges and matches sourceKey. The HashSet stops a self-loop attached at both ends from
    * being added twice. The list stays empty without an owner, a node, any edges or a node
    * realizer.
    */
   private EdgeList collectEdges(boolean incoming, boolean outgoing) {
      boolean enabled = Flags.enabled;
      EdgeList edges = new EdgeList();
      Flags owner = this.getOwner();
      if (owner != null) {
         Object key = getRealizerKey(this);
         Node2 node = owner.getNode();
         if (node != null && node.edgeCount() > 0 && node.getRealizer() != null) {
            GraphView view = owner.getGraphView();
            HashSet hashSet = new HashSet();
            EdgeCursor cursor;
            Object portKey = null;
            Object edgeKey = null;
            // true while the keys of the current edge still have to be compared
            boolean pending;
            // The labelled block lets the in-edge pass fall through into the out-edge pass. The
            // while loop below runs that pass, with pending alternating between reading a
            // realizer's key and comparing it.
            collect: {
               if (incoming) {
                  cursor = node.inCursor();

                  do {
                     if (!cursor.valid()) {
                        break;
                     }

                     Overlay realizer = view.getEdgeRealizer(cursor.edge());
                     portKey = key;
                     edgeKey = realizer.targetKey;
                     if (enabled) {
                        pending = true;
                        break collect;
                     }

                     if (portKey == edgeKey && hashSet.add(cursor.edge())) {
                        edges.add(cursor.edge());
                     }

                     cursor.next();
                  } while(!enabled);
               }

               // When only the first pass is requested, the result is returned here.
               if (!outgoing) {
                  return edges;
               }

               cursor = node.outCursor();
               pending = false;
            }

            while(true) {
               if (!pending) {
                  if (cursor.valid()) {
                     Overlay realizer = view.getEdgeRealizer(cursor.edge());
                     portKey = key;
                     edgeKey = realizer.sourceKey;
                     pending = true;
                     continue;
                  }

                  return edges;
               }

               // Same identity test as in the in-edge pass; a self-loop already taken there is
               // rejected by the set.
               if (portKey == edgeKey && hashSet.add(cursor.edge())) {
                  edges.add(cursor.edge());
               }

               cursor.next();
               if (enabled) {
                  return edges;
               }

               pending = false;
            }
         }
      }

      return edges;
   }

   /**
    * Detaches a port: removes its edges from the graph view, then its labels from the owner, then
    * the port itself. A port without an owner is left untouched. Edges are removed while walking a
    * list collected beforehand by getAllEdges.
    */
   public static void removeAllEdges(PA port) {
      boolean enabled = Flags.enabled;
      Flags owner = port.getOwner();
      if (owner == null) {
         return;
      }

      GraphView view = owner.getGraphView();
      Node2 node = owner.getNode();
      if (view != null && node.edgeCount() > 0) {
         EdgeCursor cursor = port.getAllEdges();

         while(cursor.valid()) {
            view.removeEdge(cursor.edge());
            cursor.next();
            if (enabled) {
               break;
            }
         }
      }

      Iterator iterator = LabelSupport.labelsOf(port).iterator();

      while(iterator.hasNext()) {
         Label label = (Label)iterator.next();
         owner.removeLabel(label);
         if (enabled) {
            return;
         }

         if (enabled) {
            break;
         }
      }

      owner.removePort(port);
   }

   public boolean isSelected() {
      return this.selected;
   }

   /**
    * Acts only on a real change. The flag is stored first, then the owner's graph view, if any,
    * receives a graph event for this port, and then the configuration's selection handler, if set,
    * is called.
    */
   public void setSelected(boolean selected) {
      if (this.selected != selected) {
         this.selected = selected;
         Flags owner = this.getOwner();
         if (owner != null) {
            GraphView view = owner.getGraphView();
            if (view != null) {
               view.fireGraphEvent(this);
            }
         }

         if (this.configuration.selectionHandler != null) {
            this.configuration.selectionHandler.onSelectionChanged(this);
         }
      }

   }

   public ModelParameter getLocatorModel() {
      return this.locatorModel;
   }

   /**
    * The parameter is stored before refresh, so the location pushed to attached edges already
    * reflects it.
    */
   public void setLocatorModel(ModelParameter model) {
      this.locatorModel = model;
      this.refresh();
   }

   /**
    * Absolute location: the parameter's own model turns the parameter into a point for this port.
    */
   public Point2 getLocation() {
      ModelParameter parameter = this.getLocatorModel();
      return parameter.getModel().getPortPoint(this, parameter);
   }

   /**
    * Label bounds are invalidated first; then the endpoints of attached edges are moved to the
    * current location.
    */
   void refresh() {
      this.invalidateEdges();
      this.updateRealizers();
   }

   /**
    * Marks the bounds of the labels attached to this port as invalid so they are recomputed for
    * the new location; does nothing without an owner.
    */
   private void invalidateEdges() {
      boolean enabled = Flags.enabled;
      if (this.getOwner() != null) {
         Iterator iterator = LabelSupport.labelsOf(this).iterator();

         while(iterator.hasNext()) {
            ((Label)iterator.next()).invalidateBounds();
            if (enabled) {
               return;
            }
         }
      }

   }

   /**
    * Pushes the owner-relative location to the attached edge realizers. The source end moves when
    * sourceKey is this port's key and the target end when targetKey is, so a self-loop gets both.
    * Needs an owner with a graph view.
    */
   private void updateRealizers() {
      boolean enabled = Flags.enabled;
      Flags owner = this.getOwner();
      if (owner != null) {
         GraphView view = owner.getGraphView();
         if (view != null) {
            Object key = getRealizerKey(this);
            Point2 location = getRelativeLocation(this);
            EdgeCursor cursor = this.getAllEdges();

            while(cursor.valid()) {
               Overlay realizer = view.getEdgeRealizer(cursor.edge());
               if (key == realizer.sourceKey) {
                  realizer.setSourceLocation(location);
               }

               if (key == realizer.targetKey) {
                  realizer.setTargetLocation(location);
               }

               cursor.next();
               if (enabled) {
                  break;
               }
            }
         }
      }

   }

   public Object getUserObject() {
      return this.userObject;
   }

   public void setUserObject(Object userObject) {
      this.userObject = userObject;
   }

   public String getConfigurationName() {
      return this.configuration.name;
   }

   /**
    * Throws IllegalArgumentException for an unregistered name. Switching configuration neither
    * refreshes edges nor fires an event.
    */
   public void setConfiguration(String name) {
      getRegistry().applyConfiguration(this, name);
   }

   public static PortConfigurationRegistry getRegistry() {
      return registry;
   }

   /**
    * Looks up the edge's realizer in the view and resolves its source or target key to a port.
    */
   static PA portOfEdge(GraphView view, Edge edge, boolean source) {
      return portOf(view.getEdgeRealizer(edge), source);
   }

   /**
    * Port location minus owner position. With the port at (30, 40) and the owner at (10, 10), the
    * result is (20, 30). Needs an owner.
    */
   static Point2 getRelativeLocation(PA port) {
      Point2 location = port.getLocation();
      Flags owner = port.getOwner();
      return new Point2(location.getX() - owner.getX(), location.getY() - owner.getY());
   }

   static void translateByPoint(PA port, Point2 offset) {
      translateBy(port, offset.getX(), offset.getY());
   }

   /**
    * Target point is the owner's position plus the offset, not the port's current location plus
    * the offset. With the owner at (10, 10), dx 5 and dy 0, the port is placed at (15, 10).
    */
   static void translateBy(PA port, double dx, double dy) {
      Flags owner = port.getOwner();
      moveTo(port, owner.getX() + dx, owner.getY() + dy);
   }

   /**
    * Asks the current model for the parameter that places the port at (x, y) on its owner, then
    * installs it, which also refreshes labels and attached edges.
    */
   static void moveTo(PA port, double x, double y) {
      port.setLocatorModel(port.getLocatorModel().getModel().getModelParameter(port.getOwner(), new Point2(x, y)));
   }

   /**
    * Copies the configured bounds into a new Rectangle2D.Double.
    */
   static Rectangle2D getBounds(PA port) {
      Box2 box = port.getBoundsModel();
      return new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
   }

   /**
    * Key under which edge realizers refer to this port; null for a port without an owner.
    */
   static Object getRealizerKey(PA port) {
      Flags owner = port.getOwner();
      return owner == null ? null : owner.keyOf(port);
   }

   /**
    * Position of the port in the owner's iteration order, compared by identity; -1 when there is
    * no owner or no match. With ports A, B, C, port C yields 2.
    */
   static int indexInOwner(PA port) {
      boolean enabled = Flags.enabled;
      Flags owner = port.getOwner();
      if (owner != null) {
         int index = 0;

         for(Iterator iterator = owner.portIterator(); iterator.hasNext(); ++index) {
            if (iterator.next() == port) {
               return index;
            }

            if (enabled) {
               break;
            }
         }
      }

      return -1;
   }

   /**
    * Scans ports from the last index down and keeps the one with the smallest squared distance.
    * The strict comparison means that on a tie the higher index, seen first, wins. Returns null
    * when the owner has no ports. Example: ports at (0, 0) and (3, 4) with query (1, 1) give
    * squared distances 2 and 13, so the first port is returned.
    */
   static PA nearestPort(Flags owner, double x, double y) {
      boolean enabled = Flags.enabled;
      int count = owner.portCount();
      PA nearest = null;
      if (count > 0) {
         double bestDistance = Double.POSITIVE_INFINITY;
         int index = count;

         while(true) {
            --index;
            if (index < 0) {
               break;
            }

            PA candidate = owner.portAt(index);
            Point2 location = candidate.getLocation();
            double distance = squaredDistance(location.getX(), location.getY(), x, y);
            if (bestDistance > distance) {
               bestDistance = distance;
               nearest = candidate;
               if (enabled) {
                  break;
               }
            }
         }
      }

      return nearest;
   }

   /**
    * Squared Euclidean distance. It ranks points the same way as true distance without a square
    * root: (4, 6) and (1, 2) give 9 + 16 = 25.
    */
   static double squaredDistance(double x1, double y1, double x2, double y2) {
      x1 -= x2;
      y1 -= y2;
      return x1 * x1 + y1 * y1;
   }

   static boolean ownedBy(PA port, Flags owner) {
      return refersTo(port.getOwner(), owner);
   }

   /**
    * True for the same owner, or when the second is a GroupShape whose active shape is the first.
    * The check is not symmetric.
    */
   static boolean refersTo(Flags first, Flags second) {
      return first == second || second instanceof GroupShape && first == ((GroupShape)second).getActiveShape();
   }

   /**
    * Each configuration slot overrides the shared default only when it is set. The same null check
    * guards intersection, painting, bounds and bounds application.
    */
   public boolean containsPoint(double x, double y) {
      return this.configuration.hitTester == null ? defaultHandlers.containsPoint(this, x, y) : this.configuration.hitTester.containsPoint(this, x, y);
   }

   /**
    * result is handed on unchanged; what is written into it is up to the handler.
    */
   public boolean intersectsRect(double x1, double y1, double x2, double y2, Point2D result) {
      return this.configuration.intersector == null ? defaultHandlers.intersectsRect(this, x1, y1, x2, y2, result) : this.configuration.intersector.intersectsRect(this, x1, y1, x2, y2, result);
   }

   public void paint(Graphics2D graphics) {
      if (this.configuration.painter == null) {
         defaultHandlers.paintPort(this, graphics);
         if (!Flags.enabled) {
            return;
         }
      }

      this.configuration.painter.paintPort(this, graphics);
   }

   public Box2 getBoundsModel() {
      return this.configuration.boundsProvider == null ? defaultHandlers.getBounds(this) : this.configuration.boundsProvider.getBounds(this);
   }

   public void setBounds(Rectangle2D bounds) {
      if (this.configuration.boundsApplier == null) {
         defaultHandlers.applyBounds(this, bounds);
         if (!Flags.enabled) {
            return;
         }
      }

      this.configuration.boundsApplier.applyBounds(this, bounds);
   }

   /**
    * Painting is limited to selected ports drawn on graphics that RenderHints supports.
    */
   static boolean shouldPaint(PA port, Graphics2D graphics) {
      return port.isSelected() && RenderHints.supports(graphics);
   }

   /**
    * Copy hook whose return value becomes the copy's user object. target is the new port, already
    * holding the source's locator parameter, configuration and selection flag.
    */
   public interface _D {
      Object copy(PA source, Object userObject, PA target);
   }

   /**
    * Bounds setter that setBounds uses instead of the default.
    */
   public interface _I {
      void applyBounds(PA port, Rectangle2D bounds);
   }

   /**
    * Called after the selected flag has changed and the graph event has been fired.
    */
   public interface _F {
      void onSelectionChanged(PA port);
   }

   /**
    * Supplies the box returned by getBoundsModel and, through it, by getBounds.
    */
   public interface _H {
      Box2 getBounds(PA port);
   }

   /**
    * Paints the port instead of the default painter.
    */
   public interface _E {
      void paintPort(PA port, Graphics2D graphics);
   }

   /**
    * Rectangle intersection test used instead of the default.
    */
   public interface _C {
      boolean intersectsRect(PA port, double x1, double y1, double x2, double y2, Point2D result);
   }

   /**
    * Point hit test used by containsPoint.
    */
   public interface _A {
      boolean containsPoint(PA port, double x, double y);
   }

   /**
    * Named bundle of handler slots; a null slot makes the port fall back to the default handlers.
    * Slots are filled only in registerConfiguration.
    */
   private static final class PortConfiguration {
      final String name;
      _E painter;
      _A hitTester;
      _C intersector;
      _H boundsProvider;
      _F selectionHandler;
      _D copier;
      _I boundsApplier;

      PortConfiguration(String name) {
         this.name = name;
      }
   }

   /**
    * Name-to-configuration map reached through PA.getRegistry. Its constructor is private, so the
    * static instance in PA is the only one.
    */
   public static final class PortConfigurationRegistry {
      final Map configurations;
      final Set names;
      final PortConfiguration defaultConfiguration;

      private PortConfigurationRegistry() {
         this.configurations = new HashMap();
         // Unmodifiable view of the map's keys, so getConfigurationNames reflects later
         // registrations and removals while callers cannot edit it.
         this.names = Collections.unmodifiableSet(this.configurations.keySet());
         // Kept out of the map: it has no handlers, does not appear among the names, and cannot be
         // applied by name unless one is registered as "DEFAULT".
         this.defaultConfiguration = new PortConfiguration("DEFAULT");
      }

      /**
       * Empty map to fill for registerConfiguration, keyed by handler interface classes such as
       * PA._E.class.
       */
      public Map createConfigurationMap() {
         return new HashMap();
      }

      /**
       * Builds a configuration from the map, looking up each handler under its interface's Class;
       * absent entries leave the slot null, so the defaults apply. Values are cast, so a value of
       * the wrong type under a key throws ClassCastException. Registering an existing name
       * replaces the map entry.
       */
      public void registerConfiguration(String name, Map handlers) {
         PortConfiguration configuration = new PortConfiguration(name);
         configuration.painter = (_E)handlers.get(PA.portPainterClass == null ? (PA.portPainterClass = PA.class$("com.welneria.obf.B.I.PA$_E")) : PA.portPainterClass);
         configuration.hitTester = (_A)handlers.get(PA.portHitTesterClass == null ? (PA.portHitTesterClass = PA.class$("com.welneria.obf.B.I.PA$_A")) : PA.portHitTesterClass);
         configuration.intersector = (_C)handlers.get(PA.portRectIntersectorClass == null ? (PA.portRectIntersectorClass = PA.class$("com.welneria.obf.B.I.PA$_C")) : PA.portRectIntersectorClass);
         configuration.boundsProvider = (_H)handlers.get(PA.portBoundsProviderClass == null ? (PA.portBoundsProviderClass = PA.class$("com.welneria.obf.B.I.PA$_H")) : PA.portBoundsProviderClass);
         configuration.selectionHandler = (_F)handlers.get(PA.portSelectionHandlerClass == null ? (PA.portSelectionHandlerClass = PA.class$("com.welneria.obf.B.I.PA$_F")) : PA.portSelectionHandlerClass);
         configuration.copier = (_D)handlers.get(PA.portCopierClass == null ? (PA.portCopierClass = PA.class$("com.welneria.obf.B.I.PA$_D")) : PA.portCopierClass);
         configuration.boundsApplier = (_I)handlers.get(PA.portBoundsApplierClass == null ? (PA.portBoundsApplierClass = PA.class$("com.welneria.obf.B.I.PA$_I")) : PA.portBoundsApplierClass);
         this.configurations.put(name, configuration);
      }

      /**
       * Ports already using the removed configuration keep it; only lookups by that name through
       * applyConfiguration and getHandler change.
       */
      public void unregisterConfiguration(String name) {
         this.configurations.remove(name);
      }

      public Set getConfigurationNames() {
         return this.names;
      }

      /**
       * Stores a reference to the registered configuration in the port.
       */
      public void applyConfiguration(PA port, String name) {
         PortConfiguration configuration = (PortConfiguration)this.configurations.get(name);
         if (configuration == null) {
            throw new IllegalArgumentException(new StringBuffer().append("NodePort configuration does not exist: \"").append(name).append("\"").toString());
         } else {
            if (port.configuration != configuration) {
               port.configuration = configuration;
            }

         }
      }

      /**
       * Returns the handler stored under name for the given interface class, matched by identity.
       * Yields null for an unknown name, an unknown type or an empty slot.
       */
      public Object getHandler(String name, Class handlerType) {
         PortConfiguration configuration = (PortConfiguration)this.configurations.get(name);
         if (configuration != null) {
            if (handlerType == (PA.portPainterClass == null ? (PA.portPainterClass = PA.class$("com.welneria.obf.B.I.PA$_E")) : PA.portPainterClass)) {
               return configuration.painter;
            }

            if (handlerType == (PA.portHitTesterClass == null ? (PA.portHitTesterClass = PA.class$("com.welneria.obf.B.I.PA$_A")) : PA.portHitTesterClass)) {
               return configuration.hitTester;
            }

            if (handlerType == (PA.portRectIntersectorClass == null ? (PA.portRectIntersectorClass = PA.class$("com.welneria.obf.B.I.PA$_C")) : PA.portRectIntersectorClass)) {
               return configuration.intersector;
            }

            if (handlerType == (PA.portBoundsProviderClass == null ? (PA.portBoundsProviderClass = PA.class$("com.welneria.obf.B.I.PA$_H")) : PA.portBoundsProviderClass)) {
               return configuration.boundsProvider;
            }

            if (handlerType == (PA.portSelectionHandlerClass == null ? (PA.portSelectionHandlerClass = PA.class$("com.welneria.obf.B.I.PA$_F")) : PA.portSelectionHandlerClass)) {
               return configuration.selectionHandler;
            }

            if (handlerType == (PA.portCopierClass == null ? (PA.portCopierClass = PA.class$("com.welneria.obf.B.I.PA$_D")) : PA.portCopierClass)) {
               return configuration.copier;
            }

            if (handlerType == (PA.portBoundsApplierClass == null ? (PA.portBoundsApplierClass = PA.class$("com.welneria.obf.B.I.PA$_I")) : PA.portBoundsApplierClass)) {
               return configuration.boundsApplier;
            }
         }

         return null;
      }

      /**
       * Used by the no-argument PA constructor.
       */
      PortConfiguration getDefaultConfiguration() {
         return this.defaultConfiguration;
      }
   }
}
