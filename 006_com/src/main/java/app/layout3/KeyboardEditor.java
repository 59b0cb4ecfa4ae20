/*
 * Lets the user resize the selected graph nodes by dragging one of eight handles, with optional
 * snapping, aspect-ratio and center-keeping resize, label-model size limits and upkeep of group
 * insets. startDrag hit-tests the handles of active nodes, stores each node's start bounds by node
 * index, widens the selection to parent groups and adjacent edges, and saves group bounds. dragTo
 * then resizes the nodes: in the plain, min-size and flip modes it works step by step from
 * startX/startY, and in the default constrained mode it calls placeNodes, which works from the
 * fixed startPoint and originalBounds. Each size change goes through applyBounds and then
 * scaleNodeBounds, which rescales edge handles and moves the endpoints of edges in selectedEdges.
 * stopDrag finishes a drag, and restore puts back the start bounds; if restore runs mid-drag it
 * sets deferred so that the later stopDrag does the cleanup, and clear resets all drag state
 * before the next startDrag.
 */
package app.layout3;

import app.geom.Bounds;
import app.geom.Point2;
import app.geom.Size;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.tree.Group;
import app.tree.GraphEditorHelper;
import graph.transform.ArrayUtil;

import java.awt.Cursor;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Relies on members inherited from AbstractTool2: canvas, currentEvent, getGraph, setDragging,
 * isPending, getResizeModifierMask, firePropertyChanged, cursorX/cursorY and clear.
 */
public class KeyboardEditor extends AbstractTool2 {
   /**
    * Pointer position that dragTo measures its delta from; it is reset to the current point once
    * the anchor node is resized, so those modes work step by step, and clampPoint can also move
    * it.
    */
   private double startX;
   private double startY;
   /**
    * Handle under the pointer at drag start, 0 to 7 as listed in dragTo, or 8 when none was hit;
    * in flip mode it can be swapped by flippedHandleX/Y.
    */
   private byte handleType;
   /**
    * True only between a startDrag that hit a handle and the stopDrag, restore or clear that ends
    * it.
    */
   private boolean dragging;
   /**
    * First active node whose handle was hit; clampPoint, computeOffset and the flip check in
    * dragTo read its geometry.
    */
   private Node3 anchorNode;
   /**
    * Pointer-to-edge gaps from computeOffset, used by clampPoint as its margin in min-size mode.
    */
   private Point2 offset;
   /**
    * One of the MODE_ constants; both constructors pick MODE_CONSTRAINED.
    */
   private byte mode;
   /**
    * When true, startDrag starts the snap lines and placeNodes snaps the pointer unless the move
    * modifier is held.
    */
   private boolean keepCenter;
   /**
    * With LOCATION_MODE_ADJUST_GROUPS and a group controller, startDrag adds parent groups to the
    * selection and saves group bounds, so that applyBounds can re-inset ancestor groups.
    */
   private byte locationMode;
   public static final byte LOCATION_MODE_IGNORE_GROUPS = 0;
   public static final byte LOCATION_MODE_ADJUST_GROUPS = 1;
   /**
    * Bounds of each grouped node at drag start, keyed by node; null unless group adjustment is on,
    * and cleared again on mouse release.
    */
   private HashMap savedBounds;
   /**
    * Widens which edges startDrag selects; in stopDrag it also selects every edge of the selected
    * nodes.
    */
   private boolean strictEdges;
   /**
    * Edges whose endpoints move along with the resized nodes; it holds the immutable empty set
    * while idle, so startDrag must install a fresh HashSet before anything is added.
    */
   private Set selectedEdges;
   private int moveModifierMask;
   public static final String KEEP_NODE_CENTER_MASK_KEY = "KeepNodeCenterLocationModifierMask";
   public static final byte MODE_PLAIN = 0;
   public static final byte MODE_KEEP_MIN_SIZE = 1;
   public static final byte MODE_FLIP_HANDLES = 2;
   public static final byte MODE_CONSTRAINED = 3;
   /**
    * Start bounds indexed by node index and filled only for nodes that were active at drag start;
    * the other slots stay null and placeNodes skips them.
    */
   private Rectangle2D.Double[] originalBounds;
   /**
    * Fixed drag origin; placeNodes measures from here, unlike dragTo, which uses startX/startY.
    */
   private Point2 startPoint;
   private int keepCenterModifierMask;
   private KeyListener keyListener;
   private int cancelKey;
   /**
    * Set by restore when a drag is cancelled midway, so that the next stopDrag finishes the
    * cleanup; setEnabled(true) drops it.
    */
   private boolean deferred;
   /**
    * Created lazily by getSnapLines.
    */
   private SnapLines snapLines;

   public int getMoveModifierMask() {
      return this.moveModifierMask;
   }

   public void setMoveModifierMask(int modifierMask) {
      this.moveModifierMask = modifierMask;
   }

   /**
    * True when any bit of the event's modifiers overlaps the move mask; placeNodes then skips
    * snapping.
    */
   protected boolean isMoveModifier(MouseEvent e) {
      return (e.getModifiers() & this.getMoveModifierMask()) != 0;
   }

   /**
    * On first use, creates the snap lines through the overridable createSnapLines.
    */
   public SnapLines getSnapLines() {
      if(this.snapLines == null) {
         this.snapLines = this.createSnapLines();
      }

      return this.snapLines;
   }

   /**
    * Releases the old instance before replacing it; passing null makes the next getSnapLines build
    * a new one.
    */
   public void setSnapLines(SnapLines newSnapLines) {
      if(this.snapLines != null) {
         this.snapLines.release();
      }

      this.snapLines = newSnapLines;
   }

   public boolean isKeepNodeCenter() {
      return this.keepCenter;
   }

   public void setKeepNodeCenter(boolean keepCenter) {
      this.keepCenter = keepCenter;
   }

   protected SnapLines createSnapLines() {
      return new SnapLines(this.canvas);
   }

   public boolean isStrictEdges() {
      return this.strictEdges;
   }

   public void setStrictEdges(boolean strict) {
      this.strictEdges = strict;
   }

   /**
    * Both constructors set the same defaults; only this one passes the canvas to the superclass.
    */
   public KeyboardEditor(Canvas2 canvas) {
      super(canvas);
      this.mode = 3;
      this.locationMode = 1;
      this.selectedEdges = Collections.EMPTY_SET;
      this.moveModifierMask = 2;
      this.keepCenterModifierMask = 2;
      this.cancelKey = 27;
   }

   public KeyboardEditor() {
      this.mode = 3;
      this.locationMode = 1;
      this.selectedEdges = Collections.EMPTY_SET;
      this.moveModifierMask = 2;
      this.keepCenterModifierMask = 2;
      this.cancelKey = 27;
   }

   public void setMode(byte mode) {
      this.mode = mode;
   }

   public byte getMode() {
      return this.mode;
   }

   /**
    * Records the start state and decides whether a resize begins, which happens only when some
    * active node reports a handle under (x, y).
    */
   public void startDrag(double x, double y) {
      boolean debug = NodeRealizer.debugFlag;
      Graph dragBounds = this.getGraph();
      this.deferred = false;
      // Sized by the current node count so that node indices can index it; nodes created later
      // fall outside it and placeNodes skips them.
      this.originalBounds = new Rectangle2D.Double[dragBounds.getNodeCount()];
      this.startPoint = new Point2(x, y);
      // Replaces the immutable idle set so that edges can be added below.
      this.selectedEdges = new HashSet();
      GraphEditorHelper grp = dragBounds.getController();
      NodeCursor selectedNodes;
      // Parent groups are added only with a group controller and LOCATION_MODE_ADJUST_GROUPS;
      // otherwise the current selection is used as it is.
      if(grp != null && this.getLocationMode() == 1) {
         // add the enclosing groups of the selected nodes to the selection
         ElementList parent = new ElementList(dragBounds.getSelectedNodes());
         // The set removes duplicates, so a group shared by several selected nodes is added once;
         // a parent is taken only when its owner is this graph.
         HashSet n = new HashSet(parent);
         ListCell node = parent.firstCell();

         cells:
         while(node != null) {
            Object element = node.getElement();

            climb:
            while(true) {
               Node3 child = (Node3)element;
               Node3 parent1 = grp.getParent(child);

               while(true) {
                  if(parent1 != null) {
                     element = parent1.getOwner();
                     if(debug) {
                        break;
                     }

                     // When add succeeds, the same child's parent is fetched again; since it is
                     // now in the set, add fails and the loop moves on to the next selected node.
                     if(element == dragBounds && n.add(parent1)) {
                        parent1 = grp.getParent(child);
                        if(!debug) {
                           continue;
                        }
                     }
                  }

                  node = node.getNext();
                  if(debug) {
                     break climb;
                  }

                  continue cells;
               }
            }

            break;
         }

         // This cursor, holding the selected nodes plus their added parents, becomes the node
         // selection once a handle is hit.
         selectedNodes = (new ElementList(n.iterator())).cursor();
         if(debug) {
            selectedNodes = dragBounds.getSelectedNodes();
         }
      } else {
         selectedNodes = dragBounds.getSelectedNodes();
      }

      // 8 stands for "no handle hit"
      byte dx1 = 8;
      // Scans the nodes: the first active node whose getHandleAt is not 8 becomes the anchor, and
      // every active node has its bounds stored.
      NodeCursor nodeCursor = dragBounds.getNodeCursor();
      int w;

      while(true) {
         if(nodeCursor.valid()) {
            NodeRealizer ll = dragBounds.getNodeRealizer(nodeCursor.node());
            w = ll.isActive() ? 1 : 0;
            if(debug) {
               break;
            }

            if(w != 0) {
               this.originalBounds[nodeCursor.node().getIndex()] = ll.getBounds();
               byte handle;
               if(dx1 == 8 && (handle = ll.getHandleAt(x, y)) != 8) {
                  this.anchorNode = nodeCursor.node();
                  dx1 = handle;
               }
            }

            nodeCursor.next();
            if(!debug) {
               continue;
            }
         }

         this.handleType = dx1;
         w = dx1;
         break;
      }

      boolean snap;
      startSnap: {
         // With no handle hit nothing is resized, but the key listener and snap lines are still
         // set up below.
         if(w != 8) {
            this.startX = x;
            this.startY = y;
            this.dragging = true;
            this.setDragging(true);
            this.canvas.setMode(1);
            // Needs the anchorNode and handleType set above.
            this.offset = this.computeOffset(x, y);
            EdgeList realizer = new EdgeList();
            EdgeCursor connectNodes = dragBounds.getEdgeCursor();

            // Collects edges that touch a selected node. An edge is added from its source side
            // when it is valid, when strictEdges is on and it has bends, or when its source port
            // differs from Point2.ZERO; the target side uses the same test with the target port.
            // Only valid edges join selectedEdges, so only their endpoints follow the nodes.
            while(connectNodes.valid()) {
               Edge e = connectNodes.current();
               boolean src = dragBounds.isNodeSelected(e.getSourceNode());
               boolean tgt = dragBounds.isNodeSelected(e.getTargetNode());
               snap = src;
               if(debug) {
                  break startSnap;
               }

               edgeChecked: {
                  if(src || tgt) {
                     boolean moveEdge = this.isValidEdge(e);
                     if(src && (moveEdge || this.strictEdges && dragBounds.getEdgeRealizer(e).getBendCount() > 0 || !dragBounds.getSourcePort(e).equals(Point2.ZERO))) {
                        realizer.add(e);
                        // Either way the edge was added once from the source side, so both exits
                        // leave edgeChecked and skip the target test.
                        if(!moveEdge) {
                           break edgeChecked;
                        }

                        this.selectedEdges.add(e);
                        if(!debug) {
                           break edgeChecked;
                        }
                     }

                     if(tgt && (moveEdge || this.strictEdges && dragBounds.getEdgeRealizer(e).getBendCount() > 0 || !dragBounds.getTargetPort(e).equals(Point2.ZERO))) {
                        realizer.add(e);
                        if(moveEdge) {
                           this.selectedEdges.add(e);
                        }
                     }
                  }
               }

               connectNodes.next();
               if(debug) {
                  break;
               }
            }

            // Groups the two selection changes into one batch; the edge selection is replaced with
            // the collected edges.
            dragBounds.beginBatch();
            dragBounds.setSelectedNodes(selectedNodes);
            dragBounds.setSelectedEdges(realizer.toArray());
            dragBounds.endBatch();
         }

         // Installs one cancel-key listener per drag; a negative cancelKey turns this off, and
         // clear removes the listener.
         if(this.keyListener == null && this.cancelKey >= 0) {
            this.keyListener = new KeyReleaseHandler(this);
            this.canvas.getComponent().addKeyListener(this.keyListener);
         }

         snap = this.isKeepNodeCenter();
      }

      // Snap lines start only in keep-center mode, from the start point, the current node
      // selection and the start bounds.
      if(snap) {
         this.getSnapLines().start(this.startPoint, new ElementList(dragBounds.getSelectedNodes()), ArrayUtil.copyArray(this.originalBounds));
      }

      ElementList realizer1 = new ElementList();
      // Nodes collected by EdgeRouter.collectSelectionClosure are put on layer 0.
      EdgeRouter.collectSelectionClosure(this.getGraph(), realizer1, realizer1, null);
      NodeCursor closureCursor = realizer1.cursor();

      do {
         if(!closureCursor.valid()) {
            // After the layer loop, group adjustment stores the bounds of every grouped node and
            // returns; in every other case savedBounds ends up null.
            if(grp != null && this.getLocationMode() == 1) {
               this.savedBounds = new HashMap();
               NodeCursor nodes = dragBounds.getNodeCursor();

               do {
                  if(!nodes.valid()) {
                     return;
                  }

                  Node3 groupNode = nodes.node();
                  if(grp.isGrouped(groupNode)) {
                     NodeRealizer groupRealizer = dragBounds.getNodeRealizer(groupNode);
                     this.savedBounds.put(groupNode, groupRealizer.getBounds());
                  }

                  nodes.next();
               } while(!debug);
            }
            break;
         }

         dragBounds.getNodeRealizer(closureCursor.node()).setLayer((byte)0);
         closureCursor.next();
      } while(!debug);

      this.savedBounds = null;
   }

   /**
    * Dropping savedBounds stops applyBounds from re-insetting ancestor groups once the button is
    * released.
    */
   public void mouseReleased(MouseEvent e) {
      super.mouseReleased(e);
      this.savedBounds = null;
   }

   /**
    * Edges that pass EdgeValidator end up in selectedEdges, so their endpoints move with the
    * nodes.
    */
   protected boolean isValidEdge(Edge e) {
      return EdgeValidator.validate(e, this.getGraph());
   }

   /**
    * Resizes by the delta since startX/startY. MODE_CONSTRAINED hands the work to placeNodes
    * instead, MODE_KEEP_MIN_SIZE first limits the point with clampPoint, and MODE_FLIP_HANDLES
    * mirrors the handle when the anchor collapses.
    */
   public void dragTo(double x, double y) {
      boolean debug = NodeRealizer.debugFlag;
      if(this.dragging) {
         if(this.mode == 3) {
            this.placeNodes(x, y);
            if(!debug) {
               this.canvas.repaint();
               return;
            }
         }

         if(this.mode == 1) {
            Point2 clamped = this.clampPoint(x, y);
            x = clamped.x;
            y = clamped.y;
         }

         Graph graph = this.getGraph();
         double dx = x - this.startX;
         double dy = y - this.startY;
         // Sign of the raw drag, taken before the switch flips dx/dy; it decides which side the
         // box grows or shrinks toward.
         double signX = dx > 0.0D?1.0D:-1.0D;
         double signY = dy > 0.0D?1.0D:-1.0D;
         // handles: 0-2 top (left, middle, right), 3-5 bottom, 6 left, 7 right
         switch(this.handleType) {
         // Each case turns the pointer delta into a size change: left and top handles negate it,
         // since dragging outward is negative there, and middle handles zero the unused axis and
         // its sign so that the position stays put on that axis.
         case 0:
            dx = -dx;
            dy = -dy;
            if(!debug) {
               break;
            }
         case 6:
            dx = -dx;
            dy = 0.0D;
            signY = 0.0D;
            if(!debug) {
               break;
            }
         case 3:
            dx = -dx;
            if(!debug) {
               break;
            }
         case 1:
            dx = 0.0D;
            signX = 0.0D;
            dy = -dy;
            if(!debug) {
               break;
            }
         case 4:
            dx = 0.0D;
            signX = 0.0D;
            if(!debug) {
               break;
            }
         case 2:
            dy = -dy;
            if(!debug) {
               break;
            }
         case 7:
            dy = 0.0D;
            signY = 0.0D;
         }

         NodeCursor cursor = graph.getSelectedNodes();

         NodeRealizer w1;
         while(cursor.valid()) {
            w1 = graph.getNodeRealizer(cursor.node());
            double h = w1.getWidth();
            double h1 = w1.getHeight();
            if(debug) {
               return;
            }

            // Example with the top-left handle, width 50, dragged from x 100 to 90: dx -10 becomes
            // 10 and signX is -1, so newWidth is 60, dX is -5 and newx = x - 5 - 5 = x - 10, which
            // keeps the right edge fixed.
            double newWidth = h + dx;
            double newHeight = h1 + dy;
            // Sizes never drop below 1, which is also the collapse that the flip check looks for.
            if(newWidth < 1.0D) {
               newWidth = 1.0D;
            }

            if(newHeight < 1.0D) {
               newHeight = 1.0D;
            }

            // The position shift is half the size change in the drag's direction plus half the
            // size change in the opposite direction, so the edge opposite the handle stays where
            // it is.
            double dX = Math.abs(newWidth - w1.getWidth()) * signX / 2.0D;
            double dY = Math.abs(newHeight - w1.getHeight()) * signY / 2.0D;
            double newx = w1.getX() + dX + (h - newWidth) / 2.0D;
            double newy = w1.getY() + dY + (h1 - newHeight) / 2.0D;
            this.applyBounds(w1, newx, newy, newWidth, newHeight);
            double width = w1.getWidth();
            double height = w1.getHeight();
            // Passes the size from before and after applyBounds, which may have clamped it to the
            // label model's limits.
            this.scaleNodeBounds(graph, cursor.node(), h, h1, width, height);
            // Only the anchor resets startX/startY, so every node in this pass uses the same delta
            // and the next call starts from this point.
            if(cursor.node() == this.anchorNode) {
               this.startX = x;
               this.startY = y;
               if(this.mode == 2) {
                  // Flips once the anchor was wider than 1 and has been clamped to 1, so that
                  // continuing the drag grows the box on the other side.
                  if(h > 1.0D && newWidth <= 1.0D) {
                     this.handleType = this.flippedHandleX();
                     this.setCursorFor(this.handleType);
                  }

                  if(h1 > 1.0D && newHeight <= 1.0D) {
                     this.handleType = this.flippedHandleY();
                     this.setCursorFor(this.handleType);
                  }
               }
            }

            cursor.next();
            if(debug) {
               break;
            }
         }

         this.canvas.repaint();
      }
   }

   /**
    * Resizes from the fixed startPoint against originalBounds, so each call recomputes the result
    * instead of adding to the previous one. The resize modifier keeps each node's start aspect
    * ratio, and the keep-center modifier moves both opposite sides, doubling the size change so
    * the center stays in place.
    */
   private void placeNodes(double x, double y) {
      boolean debug = NodeRealizer.debugFlag;
      boolean move = this.isResizeModifier(this.currentEvent);
      boolean square = this.isKeepCenterModifier(this.currentEvent);
      // Snapping applies in keep-center mode unless the move modifier is held; otherwise the snap
      // lines are cleared.
      if(this.isKeepNodeCenter() && !this.isMoveModifier(this.currentEvent)) {
         Point2 snapped = this.getSnapLines().snap(new Point2(x, y), this.handleType, move, square);
         x = snapped.x;
         y = snapped.y;
         if(debug) {
            this.getSnapLines().clear();
         }
      } else {
         this.getSnapLines().clear();
      }

      double dx = x - this.startPoint.x;
      double dy = y - this.startPoint.y;
      Graph graph = this.getGraph();
      NodeCursor cursor = graph.getSelectedNodes();

      while(cursor.valid()) {
         NodeRealizer w1 = graph.getNodeRealizer(cursor.node());
         double oldWidth = w1.getWidth();
         double oldHeight = w1.getHeight();
         // The defaults of 1 and Double.MAX_VALUE are replaced by the label model's limits when it
         // supplies them.
         Size minSize = new Size(1.0D, 1.0D);
         Size maxSize = new Size(Double.MAX_VALUE, Double.MAX_VALUE);
         NodeLabelModel label = w1.getLabelModel();
         if(label != null) {
            minSize = label.getMinSize() != null?label.getMinSize():minSize;
            maxSize = label.getMaxSize() != null?label.getMaxSize():maxSize;
         }

         // width delta, height delta, x delta, y delta
         double[] coords = new double[]{0.0D, 0.0D, 0.0D, 0.0D};
         // Skips nodes created after startDrag and nodes that were inactive then, since neither
         // has start bounds.
         if(cursor.node().getIndex() < this.originalBounds.length) {
            Rectangle2D.Double r = this.originalBounds[cursor.node().getIndex()];
            if(r != null) {
               // Start aspect ratio; with the resize modifier, minRatioSize/maxRatioSize adjust
               // the min and max sizes to it so that the limits do not break the ratio.
               double ratio = r.getWidth() / r.getHeight();
               if(move) {
                  minSize = this.minRatioSize(ratio, minSize);
                  maxSize = this.maxRatioSize(ratio, maxSize);
               }

               // Left and top sides use the symmetric clamps, where a positive delta shrinks the
               // box and shifts its position; right and bottom one-sided cases use
               // clampWidth/clampHeight, where a positive delta grows it. For corners with the
               // resize modifier, whichever axis, scaled by the ratio, gives the larger box drives
               // both dimensions.
               switch(this.handleType) {
               case 0:
                  if(move) {
                     if(ratio * dy < dx) {
                        if(square) {
                           this.clampWidthSymmetric(ratio * dy, coords, minSize, maxSize, r, true);
                           this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, true);
                           if(!debug) {
                              break;
                           }
                        }

                        this.clampWidthSymmetric(ratio * dy, coords, minSize, maxSize, r, false);
                        this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, false);
                        if(!debug) {
                           break;
                        }
                     }

                     if(square) {
                        this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(dx / ratio, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, false);
                     this.clampHeightSymmetric(dx / ratio, coords, minSize, maxSize, r, false);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, true);
                     this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, false);
                  this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, false);
                  if(!debug) {
                     break;
                  }
               case 1:
                  if(move) {
                     if(square) {
                        this.clampWidthSymmetric(ratio * dy, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     // Top middle handle with the ratio kept: half of the matching width change
                     // goes to each side, so the box stays centered horizontally; for example,
                     // with ratio 2 and a drag up of 10, the height grows by 10, the width by 20,
                     // and x moves left by 10.
                     this.clampWidthSymmetric(ratio * dy * 0.5D, coords, minSize, maxSize, r, true);
                     this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, false);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, false);
                  if(!debug) {
                     break;
                  }
               case 2:
                  if(move) {
                     if(-ratio * dy > dx) {
                        if(square) {
                           this.clampWidthSymmetric(ratio * dy, coords, minSize, maxSize, r, true);
                           this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, true);
                           if(!debug) {
                              break;
                           }
                        }

                        this.clampWidth(-ratio * dy, coords, minSize, maxSize, r);
                        this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, false);
                        if(!debug) {
                           break;
                        }
                     }

                     if(square) {
                        this.clampWidthSymmetric(-dx, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(-dx / ratio, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidth(dx, coords, minSize, maxSize, r);
                     this.clampHeightSymmetric(-dx / ratio, coords, minSize, maxSize, r, false);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampWidthSymmetric(-dx, coords, minSize, maxSize, r, true);
                     this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampWidth(dx, coords, minSize, maxSize, r);
                  this.clampHeightSymmetric(dy, coords, minSize, maxSize, r, false);
                  if(!debug) {
                     break;
                  }
               case 6:
                  if(move) {
                     if(square) {
                        this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(dx / ratio, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, false);
                     // Left middle handle with the ratio kept: the matching height change is split
                     // evenly above and below, so the box stays centered vertically.
                     this.clampHeightSymmetric(dx / ratio * 0.5D, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, false);
                  if(!debug) {
                     break;
                  }
               case 7:
                  if(move) {
                     if(square) {
                        this.clampWidthSymmetric(-dx, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(-dx / ratio, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidth(dx, coords, minSize, maxSize, r);
                     this.clampHeightSymmetric(-dx / ratio * 0.5D, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampWidthSymmetric(-dx, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampWidth(dx, coords, minSize, maxSize, r);
                  if(!debug) {
                     break;
                  }
               case 3:
                  if(move) {
                     if(-ratio * dy < dx) {
                        if(square) {
                           this.clampWidthSymmetric(-ratio * dy, coords, minSize, maxSize, r, true);
                           this.clampHeightSymmetric(-dy, coords, minSize, maxSize, r, true);
                           if(!debug) {
                              break;
                           }
                        }

                        this.clampWidthSymmetric(-ratio * dy, coords, minSize, maxSize, r, false);
                        this.clampHeight(dy, coords, minSize, maxSize, r);
                        if(!debug) {
                           break;
                        }
                     }

                     if(square) {
                        this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(dx / ratio, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, false);
                     this.clampHeight(-dx / ratio, coords, minSize, maxSize, r);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, true);
                     this.clampHeightSymmetric(-dy, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampWidthSymmetric(dx, coords, minSize, maxSize, r, false);
                  this.clampHeight(dy, coords, minSize, maxSize, r);
                  if(!debug) {
                     break;
                  }
               case 4:
                  if(move) {
                     if(square) {
                        this.clampWidthSymmetric(-ratio * dy, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(-dy, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidthSymmetric(-ratio * dy * 0.5D, coords, minSize, maxSize, r, true);
                     this.clampHeight(dy, coords, minSize, maxSize, r);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampHeightSymmetric(-dy, coords, minSize, maxSize, r, true);
                     if(!debug) {
                        break;
                     }
                  }

                  this.clampHeight(dy, coords, minSize, maxSize, r);
                  if(!debug) {
                     break;
                  }
               case 5:
                  if(move) {
                     if(ratio * dy > dx) {
                        if(square) {
                           this.clampWidthSymmetric(-ratio * dy, coords, minSize, maxSize, r, true);
                           this.clampHeightSymmetric(-dy, coords, minSize, maxSize, r, true);
                           if(!debug) {
                              break;
                           }
                        }

                        this.clampWidth(ratio * dy, coords, minSize, maxSize, r);
                        this.clampHeight(dy, coords, minSize, maxSize, r);
                        if(!debug) {
                           break;
                        }
                     }

                     if(square) {
                        this.clampWidthSymmetric(-dx, coords, minSize, maxSize, r, true);
                        this.clampHeightSymmetric(-dx / ratio, coords, minSize, maxSize, r, true);
                        if(!debug) {
                           break;
                        }
                     }

                     this.clampWidth(dx, coords, minSize, maxSize, r);
                     this.clampHeight(dx / ratio, coords, minSize, maxSize, r);
                     if(!debug) {
                        break;
                     }
                  }

                  if(square) {
                     this.clampWidthSymmetric(-dx, coords, minSize, maxSize, r, true);
                     this.clampHeightSymmetric(-dy, coords, minSize, maxSize, r, true);
                     if(debug) {
                        this.clampWidth(dx, coords, minSize, maxSize, r);
                        this.clampHeight(dy, coords, minSize, maxSize, r);
                     }
                  } else {
                     this.clampWidth(dx, coords, minSize, maxSize, r);
                     this.clampHeight(dy, coords, minSize, maxSize, r);
                  }
               }

               // coords holds the width, height, x and y changes against the start bounds; the
               // node is touched only when the result differs from its current bounds.
               double lx = r.getX() + coords[2];
               double ly = r.getY() + coords[3];
               double lw = r.getWidth() + coords[0];
               double lh = r.getHeight() + coords[1];
               if(lx != w1.getX() || lw != w1.getWidth() || ly != w1.getY() || lh != w1.getHeight()) {
                  this.applyBounds(w1, lx, ly, lw, lh);
                  double width = w1.getWidth();
                  double height = w1.getHeight();
                  // oldWidth/oldHeight were read before applyBounds, so edge handles scale by this
                  // call's change only.
                  this.scaleNodeBounds(graph, cursor.node(), oldWidth, oldHeight, width, height);
               }
            }
         }

         cursor.next();
         if(debug) {
            break;
         }
      }

   }

   /**
    * Grows one side of the minimum so that the minimum box has the given ratio: a ratio below the
    * minimum's own raises the height, otherwise the width grows. Example: a minimum of 10 by 10
    * with ratio 2 gives 20 by 10.
    */
   private Size minRatioSize(double ratio, Size size) {
      double w = size.getWidth();
      double h = size.getHeight();
      if(ratio < size.getWidth() / size.getHeight()) {
         h = size.getWidth() / ratio;
         if(NodeRealizer.debugFlag) {
            w = size.getHeight() * ratio;
         }
      } else {
         w = size.getHeight() * ratio;
      }

      return new Size(w, h);
   }

   /**
    * Shrinks one side of the maximum to the ratio: a ratio above the maximum's own lowers the
    * height, otherwise the width shrinks. Example: a maximum of 100 by 100 with ratio 2 gives 100
    * by 50.
    */
   private Size maxRatioSize(double ratio, Size size) {
      double w = size.getWidth();
      double h = size.getHeight();
      if(ratio > size.getWidth() / size.getHeight()) {
         h = size.getWidth() / ratio;
         if(NodeRealizer.debugFlag) {
            w = size.getHeight() * ratio;
         }
      } else {
         w = size.getHeight() * ratio;
      }

      return new Size(w, h);
   }

   /**
    * In placeNodes this flag is the one that keeps the aspect ratio.
    */
   protected boolean isResizeModifier(MouseEvent event) {
      return (event.getModifiers() & this.getResizeModifierMask()) != 0;
   }

   protected boolean isKeepCenterModifier(MouseEvent event) {
      return (event.getModifiers() & this.getKeepCenterModifierMask()) != 0;
   }

   /**
    * Fires a property change under KEEP_NODE_CENTER_MASK_KEY only when the value actually changes.
    */
   public void setKeepCenterModifierMask(int modifierMasks) {
      int oldMasks = this.keepCenterModifierMask;
      if(oldMasks != modifierMasks) {
         this.keepCenterModifierMask = modifierMasks;
         this.firePropertyChanged("KeepNodeCenterLocationModifierMask", oldMasks, modifierMasks);
      }

   }

   public int getKeepCenterModifierMask() {
      return this.keepCenterModifierMask;
   }

   /**
    * One-sided height change for bottom handles; it writes arr[1] only and leaves y alone. A
    * negative dy is limited so the height stays at or above the minimum, and a positive one so it
    * stays at or below the maximum; zero leaves arr untouched. Example: height 40, minimum 30 and
    * dy -15 give -10.
    */
   private void clampHeight(double dy, double[] arr, Size minSize, Size maxSize, Rectangle2D.Double bounds) {
      boolean debug = NodeRealizer.debugFlag;
      if(dy < 0.0D) {
         double maxHeight = minSize.getHeight();
         // A negative minimum turns off the lower bound.
         if(maxHeight >= 0.0D && bounds.getHeight() + dy < maxHeight) {
            arr[1] = maxHeight - bounds.getHeight();
            if(!debug) {
               return;
            }
         }

         arr[1] = dy;
         if(!debug) {
            return;
         }
      }

      if(dy > 0.0D) {
         double maxHeight = maxSize.getHeight();
         // Double.MAX_VALUE counts as no upper bound.
         if(maxHeight < Double.MAX_VALUE && bounds.getHeight() + dy > maxHeight) {
            arr[1] = maxHeight - bounds.getHeight();
            if(!debug) {
               return;
            }
         }

         arr[1] = dy;
      }

   }

   /**
    * Same rule as clampHeight, applied to width for right-side handles; it writes arr[0] only.
    */
   private void clampWidth(double dx, double[] arr, Size minSize, Size maxSize, Rectangle2D.Double bounds) {
      boolean debug = NodeRealizer.debugFlag;
      if(dx < 0.0D) {
         double maxWidth = minSize.getWidth();
         if(maxWidth >= 0.0D && bounds.getWidth() + dx < maxWidth) {
            arr[0] = maxWidth - bounds.getWidth();
            if(!debug) {
               return;
            }
         }

         arr[0] = dx;
         if(!debug) {
            return;
         }
      }

      if(dx > 0.0D) {
         double maxWidth = maxSize.getWidth();
         if(maxWidth < Double.MAX_VALUE && bounds.getWidth() + dx > maxWidth) {
            arr[0] = maxWidth - bounds.getWidth();
            if(!debug) {
               return;
            }
         }

         arr[0] = dx;
      }

   }

   /**
    * Change for a left-side handle, where a positive dx moves the left edge right. The width
    * changes by -dx, or by -2dx when symm also moves the right edge, and x changes by dx; when a
    * limit is hit, the width is set to that limit and x shifts by the whole change, or by half of
    * it with symm. Example: width 50, minimum 30, dx 15 gives -15 and x +15 without symm; with
    * symm, 50 - 30 < 30, so the width changes by -20 and x by +10.
    */
   private void clampWidthSymmetric(double dx, double[] arr, Size minSize, Size maxSize, Rectangle2D.Double bounds, boolean symm) {
      boolean debug = NodeRealizer.debugFlag;
      double flp = symm?2.0D:1.0D;
      if(dx > 0.0D) {
         double maxWidth = minSize.getWidth();
         if(maxWidth >= 0.0D && bounds.getWidth() - dx * flp < maxWidth) {
            arr[0] = maxWidth - bounds.getWidth();
            arr[2] = -arr[0] / flp;
            if(!debug) {
               return;
            }
         }

         arr[0] = -dx * flp;
         arr[2] = dx;
         if(!debug) {
            return;
         }
      }

      if(dx < 0.0D) {
         double maxWidth = maxSize.getWidth();
         if(maxWidth < Double.MAX_VALUE && bounds.getWidth() - dx * flp > maxWidth) {
            arr[0] = maxWidth - bounds.getWidth();
            arr[2] = -arr[0] / flp;
            if(!debug) {
               return;
            }
         }

         arr[2] = dx;
         arr[0] = -dx * flp;
      }

   }

   /**
    * clampWidthSymmetric's rule applied to heights for top handles, writing arr[1] and arr[3].
    */
   private void clampHeightSymmetric(double dy, double[] arr, Size minSize, Size maxSize, Rectangle2D.Double bounds, boolean symm) {
      boolean debug = NodeRealizer.debugFlag;
      double flp = symm?2.0D:1.0D;
      if(dy > 0.0D) {
         double maxHeight = minSize.getHeight();
         if(maxHeight >= 0.0D && bounds.getHeight() - dy * flp < maxHeight) {
            arr[1] = maxHeight - bounds.getHeight();
            arr[3] = -arr[1] / flp;
            if(!debug) {
               return;
            }
         }

         arr[1] = -dy * flp;
         arr[3] = dy;
         if(!debug) {
            return;
         }
      }

      if(dy < 0.0D) {
         double maxHeight = maxSize.getHeight();
         if(maxHeight < Double.MAX_VALUE && bounds.getHeight() - dy * flp > maxHeight) {
            arr[1] = maxHeight - bounds.getHeight();
            arr[3] = -arr[1] / flp;
            if(!debug) {
               return;
            }
         }

         arr[3] = dy;
         arr[1] = -dy * flp;
      }

   }

   /**
    * Turns the old and new sizes into scale factors, using 1 when the old size is zero or
    * negative; for example, a width going from 50 to 75 gives 1.5.
    */
   protected void scaleNodeBounds(Graph graph, Node3 node, double oldWidth, double oldHeight, double newWidth, double newHeight) {
      this.scaleEdgeHandles(graph, node, oldWidth > 0.0D?newWidth / oldWidth:1.0D, oldHeight > 0.0D?newHeight / oldHeight:1.0D, false);
   }

   /**
    * Scales the source handle of each in-edge and the target handle of each out-edge by sx, sy.
    * Edges in selectedEdges then have their endpoint moved to the handle's absolute position on v,
    * with true passed for in-edges and false for out-edges. connectNodes also refreshes each moved
    * edge through SelectionHelper.
    */
   private void scaleEdgeHandles(Graph g, Node3 v, double sx, double sy, boolean connectNodes) {
      boolean debug = NodeRealizer.debugFlag;
      NodeRealizer r = g.getNodeRealizer(v);
      Edge e = v.getFirstInEdge();
      EdgeRealizer r1 = null;
      EdgeHandle h = null;
      boolean move = false;
      int state;

      while(true) {
         if(e != null) {
            r1 = g.getEdgeRealizer(e);
            h = r1.getSourceHandle();
            h.setPosition(h.getX() * sx, h.getY() * sy);
            move = this.selectedEdges.contains(e);
            if(debug) {
               state = 1;
               break;
            }

            if(move) {
               EdgeUtil.moveEndpoint(this.canvas, r1, h.computeX(r), h.computeY(r), true);
               if(connectNodes) {
                  SelectionHelper.refresh(r1);
               }
            }

            e = e.getNextInEdge();
            if(!debug) {
               continue;
            }
         }

         e = v.getFirstOutEdge();
         state = 0;
         break;
      }

      // Two-step loop over the out-edges: state 0 scales the next edge's handle and sets state 1,
      // and state 1 moves that edge's endpoint and advances.
      while(true) {
         if(state != 0) {
            if(move) {
               EdgeUtil.moveEndpoint(this.canvas, r1, h.computeX(r), h.computeY(r), false);
               if(connectNodes) {
                  SelectionHelper.refresh(r1);
               }
            }

            e = e.getNextOutEdge();
            if(!debug) {
               state = 0;
               continue;
            }
         } else if(e != null) {
            r1 = g.getEdgeRealizer(e);
            h = r1.getTargetHandle();
            h.setPosition(h.getX() * sx, h.getY() * sy);
            move = this.selectedEdges.contains(e);
            state = 1;
            continue;
         }

         return;
      }
   }

   /**
    * Mirrors the handle left to right (0 and 2, 3 and 5, 6 and 7); the middle handles and 8 stay
    * the same.
    */
   byte flippedHandleX() {
      switch(this.handleType) {
      case 0:
         return 2;
      case 2:
         return 0;
      case 3:
         return 5;
      case 5:
         return 3;
      case 6:
         return 7;
      case 7:
         return 6;
      default:
         return this.handleType;
      }
   }

   /**
    * Mirrors the handle top to bottom (0 and 3, 1 and 4, 2 and 5); the side handles 6 and 7 and
    * the value 8 stay the same.
    */
   byte flippedHandleY() {
      switch(this.handleType) {
      case 0:
         return 3;
      case 1:
         return 4;
      case 2:
         return 5;
      case 3:
         return 0;
      case 4:
         return 1;
      case 5:
         return 2;
      default:
         return this.handleType;
      }
   }

   /**
    * Every size change and every restore passes through here, so the label limits and group rules
    * below apply to all of them.
    */
   protected void applyBounds(NodeRealizer r, double lx, double ly, double lw, double lh) {
      boolean debug = NodeRealizer.debugFlag;
      if(r.getLabelModel() != null) {
         NodeLabelModel grp = r.getLabelModel();
         Size parentRect = grp.getMinSize();
         // When x differs from the current x, the left edge is the one moving, so a clamped width
         // keeps the right edge fixed instead. Example: a node at x 0 with width 50, asked for x
         // 30 and width 20 with a minimum of 40, gets width 40 and x 10.
         if(lw < parentRect.getWidth()) {
            lw = parentRect.getWidth();
            if(lx != r.getX()) {
               lx = r.getX() + r.getWidth() - lw;
            }
         }

         if(lh < parentRect.getHeight()) {
            lh = parentRect.getHeight();
            if(ly != r.getY()) {
               ly = r.getY() + r.getHeight() - lh;
            }
         }

         Size i = grp.getMaxSize();
         if(lw > i.getWidth()) {
            lw = i.getWidth();
            if(lx != r.getX()) {
               lx = r.getX() + r.getWidth() - lw;
            }
         }

         if(lh > i.getHeight()) {
            lh = i.getHeight();
            if(ly != r.getY()) {
               ly = r.getY() + r.getHeight() - lh;
            }
         }
      }

      GraphEditorHelper helper = GraphEditorHelper.of(this.canvas.getGraph());
      boundsSet: {
         if(helper != null && r.asGroup() != null) {
            Group group = r.asGroup();
            // a non-empty bounded group keeps its size and gets new insets instead
            if(group.isBounded() && r.getDrawing() != null && helper.getChildren(r.getDrawing()).valid()) {
               Rectangle2D groupBounds = group.getGroupBounds();
               double left = Math.max(0.0D, groupBounds.getX() - lx);
               double top = Math.max(0.0D, groupBounds.getY() - ly);
               double right = Math.max(0.0D, lx + lw - groupBounds.getMaxX());
               double bottom = Math.max(0.0D, ly + lh - groupBounds.getMaxY());
               group.setGroupBounds(new Bounds(top, left, bottom, right));
               if(!debug) {
                  break boundsSet;
               }
            }

            r.setBounds(lx, ly, lw, lh);
            if(debug) {
               r.setBounds(lx, ly, lw, lh);
            }
         } else {
            r.setBounds(lx, ly, lw, lh);
         }
      }

      // While savedBounds is present, each ancestor group gets insets measured between its
      // drag-start bounds and its current group bounds, walking up while the parent is still valid
      // in the graph.
      if(helper != null && this.savedBounds != null && this.getLocationMode() == 1) {
         Node3 parent = r.getDrawing();
         Graph n = this.getGraph();

         while((parent = helper.getParent(parent)) != null && n.isNodeValid(parent)) {
            Group grp1 = n.getNodeRealizer(parent).asGroup();
            if(grp1 != null) {
               Rectangle2D parentRect1 = (Rectangle2D)this.savedBounds.get(parent);
               Rectangle2D v = grp1.getGroupBounds();
               double left = Math.max(0.0D, v.getX() - parentRect1.getX());
               double top = Math.max(0.0D, v.getY() - parentRect1.getY());
               double right = Math.max(0.0D, parentRect1.getMaxX() - v.getMaxX());
               double bottom = Math.max(0.0D, parentRect1.getMaxY() - v.getMaxY());
               grp1.setGroupBounds(new Bounds(top, left, bottom, right));
               if(debug) {
                  return;
               }
            }
         }
      }

   }

   /**
    * Finishes a resize in this order: center adjustment, edge selection, end of the canvas update,
    * label update, then clear. When a cancel only marked the drag as deferred, only clear runs.
    */
   public void stopDrag(double x, double y) {
      this.getSnapLines().release();
      if(this.dragging) {
         this.dragging = false;
         this.roundCenters();
         this.collectEdgeNodes();
         this.canvas.endUpdate();
         this.canvas.setMode(0);
         this.getGraph().updateLabels();
         this.setDragging(false);
         this.clear();
         if(!NodeRealizer.debugFlag) {
            return;
         }
      }

      if(this.deferred) {
         this.deferred = false;
         this.clear();
      }

   }

   /**
    * Uses a set so that an edge between two selected nodes is selected once.
    */
   private void collectEdgeNodes() {
      boolean debug = NodeRealizer.debugFlag;
      if(this.strictEdges) {
         HashSet elements = new HashSet();

         for(NodeCursor cur = this.getGraph().getSelectedNodes(); cur.valid(); cur.next()) {
            elements.addAll(new EdgeList(cur.node().getEdges()));
            if(debug) {
               return;
            }

            if(debug) {
               break;
            }
         }

         SelectionHelper.select(this.getGraph(), elements);
      }

   }

   /**
    * Enabling drops a pending deferred cleanup and attaches the snap lines to the canvas;
    * disabling releases them.
    */
   public void setEnabled(boolean enabled) {
      if(enabled) {
         this.deferred = false;
         this.getSnapLines().start(this.canvas);
         if(NodeRealizer.debugFlag) {
            this.getSnapLines().release();
         }
      } else {
         this.getSnapLines().release();
      }

      super.setEnabled(enabled);
   }

   /**
    * Returns to idle: selectedEdges goes back to the immutable empty set and originalBounds and
    * startPoint to null, so a new startDrag is needed before the next resize.
    */
   public void clear() {
      this.getSnapLines().release();
      if(this.keyListener != null) {
         this.canvas.getComponent().removeKeyListener(this.keyListener);
         this.keyListener = null;
      }

      this.dragging = false;
      this.originalBounds = null;
      this.selectedEdges = Collections.EMPTY_SET;
      this.startPoint = null;
      this.setDragging(false);
      super.clear();
   }

   /**
    * Puts back each selected node's start bounds through applyBounds, so label limits and group
    * insets are applied again. Mid-drag it only sets deferred and leaves the cleanup to stopDrag;
    * otherwise it clears right away.
    */
   protected void restore() {
      boolean debug = NodeRealizer.debugFlag;
      Graph graph = this.canvas.getGraph();
      restoreBounds: {
         if(this.originalBounds != null) {
            NodeCursor g = graph.getSelectedNodes();

            do {
               if(!g.valid()) {
                  break;
               }

               Node3 e = g.node();
               Rectangle2D.Double src = this.originalBounds[e.getIndex()];
               this.applyBounds(graph.getNodeRealizer(e), src.getX(), src.getY(), src.getWidth(), src.getHeight());
               g.next();
               if(debug) {
                  break restoreBounds;
               }
            } while(!debug);
         }

         this.canvas.setMode(0);
         this.canvas.repaint();
      }

      if(this.dragging) {
         this.dragging = false;
         this.deferred = true;
         if(!debug) {
            return;
         }
      }

      this.setDragging(false);
      this.clear();
   }

   /**
    * Passes each active node's center through cursorX/cursorY, then refreshes edge endpoints with
    * unit scale and connectNodes turned on.
    */
   void roundCenters() {
      boolean debug = NodeRealizer.debugFlag;
      Graph g = this.getGraph();
      NodeCursor nc = g.getNodeCursor();

      while(nc.valid()) {
         NodeRealizer nr = g.getNodeRealizer(nc.node());
         if(nr.isActive()) {
            double x = nr.getCenterX();
            double y = nr.getCenterY();
            nr.setCenter(this.cursorX(x), this.cursorY(y));
            this.scaleEdgeHandles(g, nc.node(), 1.0D, 1.0D, true);
         }

         nc.next();
         if(debug) {
            break;
         }
      }

   }

   /**
    * Gives each handle 0 to 7 its own predefined AWT cursor; any other value, 8 included, gets
    * predefined cursor 0.
    */
   public static Cursor cursorFor(byte handle) {
      switch(handle) {
      case 0:
         return Cursor.getPredefinedCursor(6);
      case 1:
         return Cursor.getPredefinedCursor(8);
      case 2:
         return Cursor.getPredefinedCursor(7);
      case 3:
         return Cursor.getPredefinedCursor(4);
      case 4:
         return Cursor.getPredefinedCursor(9);
      case 5:
         return Cursor.getPredefinedCursor(5);
      case 6:
         return Cursor.getPredefinedCursor(10);
      case 7:
         return Cursor.getPredefinedCursor(11);
      default:
         return Cursor.getPredefinedCursor(0);
      }
   }

   private void setCursorFor(byte handle) {
      this.canvas.setCursor(cursorFor(handle));
   }

   /**
    * Min-size mode: limits the pointer per handle, with one switch each for right, left, top and
    * bottom sides, using the anchor's width and height, its far edges tx and ty, and the offset
    * from computeOffset. When the point is not limited, startX or startY may be moved to it so the
    * next delta starts there.
    */
   private Point2 clampPoint(double x, double y) {
      boolean debug = NodeRealizer.debugFlag;
      Graph g = this.canvas.getGraph();
      double w = g.getNodeWidth(this.anchorNode);
      double h = g.getNodeHeight(this.anchorNode);
      double tx = w + g.getNodeMinX(this.anchorNode);
      double ty = h + g.getNodeMinY(this.anchorNode);
      double minWidth = this.offset.x;
      double minHeight = this.offset.y;
      double cx = x;
      double cy = y;
      switch(this.handleType) {
      case 2:
      case 5:
      case 7:
         if(cx < w + minWidth) {
            cx = w + minWidth;
            if(!debug) {
               break;
            }
         }

         if(cx < tx + minWidth && this.startX <= x) {
            this.startX = cx;
         }
         break;
      default:
         break;
      }

      switch(this.handleType) {
      case 0:
      case 3:
      case 6:
         if(cx > tx - minWidth) {
            cx = tx - minWidth;
            if(!debug) {
               break;
            }
         }

         if(cx > w - minWidth && this.startX >= x) {
            this.startX = cx;
         }
         break;
      default:
         break;
      }

      switch(this.handleType) {
      case 0:
      case 1:
      case 2:
         if(cy > ty - minHeight) {
            cy = ty - minHeight;
            if(!debug) {
               break;
            }
         }

         if(cy > h - minHeight && this.startY >= y) {
            this.startY = cy;
         }
         break;
      default:
         break;
      }

      switch(this.handleType) {
      case 3:
      case 4:
      case 5:
         if(cy < h + minHeight) {
            cy = h + minHeight;
            if(!debug) {
               break;
            }
         }

         if(cy < ty + minHeight && this.startY <= y) {
            this.startY = cy;
         }
         break;
      default:
         break;
      }

      return new Point2(cx, cy);
   }

   /**
    * For each side, the gap between the pointer and a value taken from the anchor: x - tx for
    * right handles, w - x for left, h - y for top and y - ty for bottom; middle handles leave the
    * other axis at 0.
    */
   Point2 computeOffset(double x, double y) {
      Graph g = this.canvas.getGraph();
      double w = g.getNodeWidth(this.anchorNode);
      double h = g.getNodeHeight(this.anchorNode);
      double tx = w + g.getNodeMinX(this.anchorNode);
      double ty = h + g.getNodeMinY(this.anchorNode);
      double ox = 0.0D;
      double oy = 0.0D;
      switch(this.handleType) {
      case 2:
      case 5:
      case 7:
         ox = x - tx;
         break;
      default:
         break;
      }

      switch(this.handleType) {
      case 0:
      case 3:
      case 6:
         ox = w - x;
         break;
      default:
         break;
      }

      switch(this.handleType) {
      case 0:
      case 1:
      case 2:
         oy = h - y;
         break;
      default:
         break;
      }

      switch(this.handleType) {
      case 3:
      case 4:
      case 5:
         oy = y - ty;
         break;
      default:
         break;
      }

      return new Point2(ox, oy);
   }

   public int getCancelKey() {
      return this.cancelKey;
   }

   public void setCancelKey(int cancelKey) {
      this.cancelKey = cancelKey;
   }

   /**
    * Restores only while the superclass reports a pending gesture.
    */
   public void cancelIfActive() throws UnsupportedOperationException {
      if(this.isPending()) {
         this.restore();
      }

   }

   public byte getLocationMode() {
      return this.locationMode;
   }

   public void setLocationMode(byte selectionArgsMode) {
      this.locationMode = selectionArgsMode;
   }

   /**
    * Static accessors that let package code read the editor's cancel key and replace its key
    * listener, returning the value that was stored.
    */
   static int getCancelKeyOf(KeyboardEditor editor) {
      return editor.cancelKey;
   }

   static KeyListener setKeyListenerOf(KeyboardEditor editor, KeyListener listener) {
      return editor.keyListener = listener;
   }
}
