/*
 * Makes a node realizer whose content is a table of nested columns and rows, each with its own
 * size, minimum size and insets, and keeps the realizer's bounds in step with that table. The
 * table (_L) is built lazily from per-realizer defaults, and its columns (_A) and rows (_C) share
 * the base _E, which clamps sizes and calls ɭ so bound labels follow every change. Header space
 * comes from the insets summed along nested elements (_B), and structural edits such as adding,
 * removing or reparenting adjust neighbouring sizes and then resize the realizer, with the feature
 * from Y() switched off while they run. The label models _Q and _P bind labels to one column or
 * row through _H parameters that hold the element's identity key. Writing emits a version byte,
 * the defaults, the nested tree with numbered keys and then the label bindings, and reading
 * consumes them in that same order.
 */
package com.welneria.obf.B.I.B;

import com.welneria.obf.B.A.Y;
import com.welneria.obf.B.A.a;
import com.welneria.obf.B.G.__;
import com.welneria.obf.B.G.k;
import com.welneria.obf.B.G.q;
import com.welneria.obf.B.G.x;
import com.welneria.obf.B.I.$A;
import com.welneria.obf.B.I.A.R;
import com.welneria.obf.B.I.A.T;
import com.welneria.obf.B.I.FA;
import com.welneria.obf.B.I.QA;
import com.welneria.obf.B.I.aB;
import com.welneria.obf.B.I.dA;
import com.welneria.obf.B.I.t;
import com.welneria.obf.B.J.X;

import java.awt.Color;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class H extends T {
  private static final int ļ = 30;
  private static final String Ļ = "y.view.TableGroupNodeRealizer.DEFAULT_CONFIGURATION";
  /**
   * Shared all-zero insets, used wherever null insets are given for an element, the table or the
   * defaults.
   */
  private static final X Ľ = new X(0.0, 0.0, 0.0, 0.0);
  /**
   * Table model, null until ɺ first needs it; Ƅ gives each realizer its own deep copy, and writing
   * stores a flag telling whether it exists.
   */
  private H._L ĸ;
  /**
   * Default width, height, minimum width and minimum height handed to every newly created column
   * or row; changing them affects only elements created afterwards.
   */
  private double Ĺ;
  private double Ŀ;
  private double ķ;
  private double Ķ;
  /**
   * Default insets for new columns (ĺ) and new rows (ŀ).
   */
  private X ĺ;
  private X ŀ;
  /**
   * When true, Ȃ spreads a change of the realizer's size over the first or last columns and rows.
   */
  private boolean ľ;
  public static int I;

  public H() {
    ɼ();
  }

  /**
   * Copy constructor; the label loop below re-binds row and column labels, which works because
   * copied elements keep the source element's key object, so an _H parameter still finds its
   * element in the copy.
   */
  public H($A source) {
    super(source);
    int guard = I;
    if (source instanceof H) {
      H other = (H) source;
      int index = 0;
      int count = l();
      // the table state was copied by the super constructor; only the label bindings remain
      do {
        // The do-while ends only through this return, once every label index has been visited.
        if (index >= count) {
          return;
        }
        aB sourceLabel = other.Ä(index);
        aB label = Ä(index);
        __ model = label.G();
        // Only labels already using a row or column model take over the source parameter, and only
        // when that parameter really is an _H.
        if (model instanceof H._Q || model instanceof H._P) {
          Object parameter = sourceLabel.C();
          if (parameter instanceof H._H) {
            label.B(parameter);
          }
        }
        index++;
      } while (guard == 0);
    }
    // Reached only when the source is not an H, because the loop above leaves through a return;
    // such a copy gets the default setup.
    ɼ();
  }

  public boolean ɑ() {
    return ľ;
  }

  public void ɣ(boolean enabled) {
    this.ľ = enabled;
  }

  /**
   * Shrinks or grows the realizer to the table's minimum size at its current position: parents
   * first take the sum of their children, then ɬ and ɗ give the size, with the feature switched
   * off meanwhile.
   */
  public void ɵ() {
    boolean active = ɧ();
    if (active) {
      ɞ(false);
    }
    Ȓ();
    ɱ(C(), A(), ɬ(), ɗ());
    if (active) {
      ɞ(active);
    }
  }

  /**
   * Recomputes each parent element's size from its children, for the top-level columns and then
   * the top-level rows.
   */
  private void Ȓ() {
    int guard = I;
    H._D table = ɺ();
    Iterator iterator = table.U().iterator();
    while (iterator.hasNext()) {
      ɲ((H._N) iterator.next());
      if (guard != 0) {
        break;
      }
    }
    iterator = table.L().iterator();
    while (iterator.hasNext()) {
      ɦ((H._O) iterator.next());
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Post-order pass: a leaf keeps its width, a parent becomes its left and right insets plus the
   * results of its children, still clamped by c(); for insets 5 and 5 and children of 30 and 40 it
   * becomes 80.
   */
  private double ɲ(H._N column) {
    int guard = I;
    List children = column.U();
    if (!children.isEmpty()) {
      X insets = column.D();
      double width = insets.D + insets.C;
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        width += ɲ((H._N) iterator.next());
        if (guard != 0) {
          return column.V();
        }
      }
      column.c(width);
    }
    return column.V();
  }

  /**
   * Same as ɲ for rows, summing top and bottom insets with the child heights.
   */
  private double ɦ(H._O row) {
    int guard = I;
    List children = row.L();
    if (!children.isEmpty()) {
      X insets = row.D();
      double height = insets.E + insets.B;
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        height += ɦ((H._O) iterator.next());
        if (guard != 0) {
          return row.¤();
        }
      }
      row.ª(height);
    }
    return row.¤();
  }

  /**
   * Width a column needs: a leaf uses its current width, a parent the larger of its own width and
   * insets plus children; with insets 0, children 30 and 40 and own width 60 it returns 70.
   */
  private double ɖ(H._N column) {
    int guard = I;
    List children = column.U();
    if (children.isEmpty()) {
      return column.V();
    }
    X insets = column.D();
    double width = insets.D + insets.C;
    for (H._N child : (List<H._N>) children) {
      width += ɖ(child);
      if (guard != 0) {
        return width;
      }
    }
    return Math.max(width, column.V());
  }

  /**
   * Width the realizer needs: the row header's left and right space, which already holds the table
   * insets, plus ɖ of each top-level column.
   */
  private double ɬ() {
    int guard = I;
    H._D table = ɺ();
    H._B header = new H._B();
    ǿ(header);
    double width = header.C + header.D;
    for (H._N column : (List<H._N>) table.U()) {
      width += ɖ(column);
      if (guard != 0) {
        return width;
      }
    }
    return width;
  }

  /**
   * Height a row needs, the vertical counterpart of ɖ.
   */
  private double ɴ(H._O row) {
    int guard = I;
    List children = row.L();
    if (children.isEmpty()) {
      return row.¤();
    }
    X insets = row.D();
    double height = insets.E + insets.B;
    for (H._O child : (List<H._O>) children) {
      height += ɴ(child);
      if (guard != 0) {
        return height;
      }
    }
    return Math.max(height, row.¤());
  }

  /**
   * Height the realizer needs: the top and bottom header space from the columns plus ɴ of each
   * top-level row.
   */
  private double ɗ() {
    int guard = I;
    H._D table = ɺ();
    H._B header = new H._B();
    ɜ(header);
    double height = header.B + header.A;
    for (H._O row : (List<H._O>) table.L()) {
      height += ɴ(row);
      if (guard != 0) {
        return height;
      }
    }
    return height;
  }

  /**
   * Takes over the table state of another H; the table is deep-copied through the _L copy
   * constructor so the two realizers never share elements, while the default insets objects are
   * assigned by reference.
   */
  protected void Ƅ(FA source) {
    super.Ƅ(source);
    if (source instanceof H) {
      H other = (H) source;
      if (other.ĸ == null) {
        ĸ = null;
      } else {
        ĸ = new H._L(other.ĸ);
      }
      Ĺ = other.Ĺ;
      Ŀ = other.Ŀ;
      ķ = other.ķ;
      Ķ = other.Ķ;
      ĺ = other.ĺ;
      ŀ = other.ŀ;
      ľ = other.ľ;
    }
  }

  public $A Ð($A source) {
    return new H(source);
  }

  /**
   * Lazily builds the table with one row and one column sized from the current defaults, so a
   * fresh table is never empty.
   */
  public H._D ɺ() {
    if (ĸ == null) {
      ĸ = new H._L(Ĺ, Ŀ, ķ, Ķ, ĺ, ŀ);
    }
    return ĸ;
  }

  public double ɰ() {
    return Ĺ;
  }

  public void ȉ(double width) {
    Ĺ = width;
  }

  public double ɟ() {
    return ķ;
  }

  public void ɻ(double minWidth) {
    this.ķ = minWidth;
  }

  public X Ǽ() {
    return ĺ;
  }

  public void ȗ(X insets) {
    this.ĺ = insets;
  }

  public double ɓ() {
    return Ŀ;
  }

  public void ɫ(double height) {
    Ŀ = height;
  }

  public double ɒ() {
    return Ķ;
  }

  public void ȁ(double minHeight) {
    Ķ = minHeight;
  }

  public X ǽ() {
    return ŀ;
  }

  public void ɚ(X insets) {
    this.ŀ = insets;
  }

  /**
   * Builds the configuration map registered under the default configuration name, starting from
   * the factory's F() map: some keys are cleared, one gets a composite t of four parts, one _G
   * instance is installed under two keys, _K supplies the size bounds, and an anonymous class
   * computes bounds.
   */
  public static Map ǭ() {
    int guard = I;
    Map map = ƈ().F();
    map.put(FA._K.class, C.o());
    map.put(FA._J.class, null);
    map.put(FA._M.class, null);
    t composite = new t();
    composite.ľ(new J());
    composite.ľ(new G());
    composite.ľ(new I());
    composite.ľ(new A());
    map.put(FA._L.class, composite);
    H._G insetsProvider = new H._G();
    map.put(T._B.class, insetsProvider);
    map.put(FA._B.class, insetsProvider);
    map.put(FA._E.class, new H._K());
    // Bounds computation: the node's own rectangle is raised to the table's minimum size, merged
    // with the incoming rectangle, and then passed to each label and to each j(index) entry so
    // they can extend it.
    map.put(FA._C.class, new FA._C() {
      public void A($A node, Rectangle2D bounds) {
        int guard = H.I;
        double left = node.C();
        double top = node.A();
        double width = node.B();
        double height = node.D();
        if (node instanceof H) {
          H table = (H) node;
          // The table's minimum size overrides a smaller current size; with width 100 and ɬ() 120
          // the width used is 120.
          double minWidth = table.ɬ();
          if (width < minWidth) {
            width = minWidth;
          }
          double minHeight = table.ɗ();
          if (height < minHeight) {
            height = minHeight;
          }
        }
        // Merges only with a rectangle that has positive width and height; an empty one is
        // overwritten. Node (0, 0, 120, 50) and bounds (-10, 0, 20, 20) give left -10 and width
        // 130.
        if (bounds.getWidth() > 0.0 && bounds.getHeight() > 0.0) {
          double right = left + width;
          double bottom = top + height;
          left = Math.min(left, bounds.getX());
          top = Math.min(top, bounds.getY());
          width = Math.max(right, bounds.getMaxX()) - left;
          height = Math.max(bottom, bounds.getMaxY()) - top;
        }
        bounds.setFrame(left, top, width, height);
        if (node.l() > 0) {
          int count = node.l();
          for (int index = 0; index < count; index++) {
            node.Ä(index).Y(bounds);
            if (guard != 0) {
              return;
            }
          }
        }
        if (node.ê() > 0) {
          int count = node.ê();
          for (int index = 0; index < count; index++) {
            node.j(index).i(bounds);
            if (guard != 0) {
              break;
            }
          }
        }
      }
    });
    if (guard != 0) {
      com.welneria.obf.B.A.D.Ė = !com.welneria.obf.B.A.D.Ė;
    }
    return map;
  }

  /**
   * Applies the default look and sizes: two colours, 30 for every default size, zero insets, no
   * table yet and redistribution on; then registers the default configuration the first time any
   * realizer needs it and selects it.
   */
  private void ɼ() {
    I(new Color(248, 236, 201));
    H(new Color(0, 66, 244, 64));
    ǰ(false);
    Ƒ(H._G.B);
    Ĺ = 30.0;
    Ŀ = 30.0;
    ķ = 30.0;
    Ķ = 30.0;
    ĺ = Ľ;
    ŀ = Ľ;
    ĸ = null;
    ľ = true;
    ȇ();
    FA._O factory = ƈ();
    // The map is registered once per factory, so later realizers reuse it instead of rebuilding
    // it.
    if (!factory.A().contains("y.view.TableGroupNodeRealizer.DEFAULT_CONFIGURATION")) {
      factory.E("y.view.TableGroupNodeRealizer.DEFAULT_CONFIGURATION", ǭ());
    }
    Ɖ("y.view.TableGroupNodeRealizer.DEFAULT_CONFIGURATION");
  }

  /**
   * Stores four style entries: the alternating column and row styles use a one-wide line and a
   * light translucent fill, the two selection styles a three-wide line and a stronger fill.
   */
  private void ȇ() {
    dA thinLine = dA.F(1, (byte) 0);
    dA thickLine = dA.F(3, (byte) 0);
    F._A style = new F._A(thinLine, Color.BLACK, new Color(71, 74, 67, 64));
    F._A selectionStyle = new F._A(thickLine, Color.BLACK, new Color(71, 74, 67, 128));
    Ɗ("y.view.tabular.TableNodePainter.ALTERNATE_COLUMN_STYLE", style);
    Ɗ("y.view.tabular.TableNodePainter.ALTERNATE_ROW_STYLE", style);
    Ɗ("y.view.tabular.TableNodePainter.ALTERNATE_COLUMN_SELECTION_STYLE", selectionStyle);
    Ɗ("y.view.tabular.TableNodePainter.ALTERNATE_ROW_SELECTION_STYLE", selectionStyle);
  }

  /**
   * Accepts the realizer's own node at once; any other node must be non-null, the realizer must be
   * bound, and both nodes must lie in the same graph, checked in that order.
   */
  private void ɤ(Y node) {
    if (o() != node) {
      if (node == null) {
        throw new IllegalArgumentException("null");
      }
      if (o() == null) {
        throw new IllegalStateException("realizer not bound to node");
      }
      if (node.U() != o().U()) {
        throw new IllegalArgumentException("node does not belong to graph");
      }
    }
  }

  /**
   * True only when the owner node is a proper ancestor of the given node in the graph's hierarchy;
   * false when there is no hierarchy or the chain ends without meeting the owner.
   */
  private boolean ɐ(Y node) {
    int guard = I;
    Y owner = o();
    com.welneria.obf.B.I.A.A hierarchy = com.welneria.obf.B.I.A.A.c(owner.U());
    if (hierarchy == null) {
      return false;
    }
    Y parent = hierarchy.A(node);
    while (parent != null) {
      if (parent == owner) {
        return true;
      }
      parent = hierarchy.A(parent);
      if (guard != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Validates the node first, so the cast of its graph to QA only happens for nodes of this
   * realizer's graph.
   */
  private $A Ȉ(Y node) {
    ɤ(node);
    return ((QA) node.U()).ȁ(node);
  }

  /**
   * Hierarchy of the owner's graph, or null when the realizer is unbound or the node has no graph.
   */
  private com.welneria.obf.B.I.A.A ɽ() {
    Y node = o();
    if (node != null) {
      com.welneria.obf.B.A.D graph = node.U();
      if (graph != null) {
        return com.welneria.obf.B.I.A.A.c(graph);
      }
    }
    return null;
  }

  /**
   * Calls ð on every label; each size or order change of the table ends here so bound labels
   * follow the new geometry.
   */
  private void ɭ() {
    int guard = I;
    int count = l();
    if (count > 0) {
      for (int index = 0; index < count; index++) {
        Ä(index).ð();
        if (guard != 0) {
          break;
        }
      }
    }
  }

  /**
   * True only when Y() returns an object, Ǻ() holds and Ǝ() does not; editing methods use it to
   * switch that object off while they work and back on afterwards.
   */
  private boolean ɧ() {
    return Y() != null && Ǻ() && !Ǝ();
  }

  private void ɞ(boolean enabled) {
    com.welneria.obf.B.I.A.B feature = Y();
    if (feature != null) {
      feature.ư(enabled);
    }
  }

  /**
   * Rectangle of a column, found by walking from the column up to the table: the widths of earlier
   * siblings and each enclosing column's left inset give x, and enclosing top and bottom insets
   * trim the height. Row header width 10 and top-level columns 40 and 60 put the second column at
   * C() + 50.
   */
  private Rectangle2D Ǿ(H._N column) {
    double left = 0.0;
    double top = 0.0;
    double bottom = 0.0;
    H._N current = column;
    while (current != null) {
      H._R parent = current.b();
      // widths of the siblings before the current column
      Iterator iterator = parent.U().iterator();
      while (iterator.hasNext()) {
        H._N sibling = (H._N) iterator.next();
        if (sibling == current) {
          break;
        }
        left += sibling.V();
      }
      if (parent instanceof H._N) {
        H._N parentColumn = (H._N) parent;
        X insets = parentColumn.D();
        if (insets != null) {
          left += insets.D;
          top += insets.E;
          bottom += insets.B;
        }
        current = parentColumn;
      } else if (parent == ɺ()) {
        left += Ȋ();
        X insets = ɺ().l();
        top += insets.E;
        bottom += insets.B;
        current = null;
      } else {
        // A parent that is neither a column nor this table means the column has been detached.
        throw new IllegalStateException("Invalid or no parent.");
      }
    }
    return new Rectangle2D.Double(C() + left, A() + top, column.V(), D() - top - bottom);
  }

  /**
   * Rectangle of a row, the vertical counterpart of Ǿ: earlier siblings and enclosing top insets
   * give y, enclosing left and right insets trim the width.
   */
  private Rectangle2D ɕ(H._O row) {
    double left = 0.0;
    double right = 0.0;
    double top = 0.0;
    H._O current = row;
    while (current != null) {
      H._M parent = current.Â();
      // heights of the siblings above the current row
      Iterator iterator = parent.L().iterator();
      while (iterator.hasNext()) {
        H._O sibling = (H._O) iterator.next();
        if (sibling == current) {
          break;
        }
        top += sibling.¤();
      }
      if (parent instanceof H._O) {
        H._O parentRow = (H._O) parent;
        X insets = parentRow.D();
        if (insets != null) {
          left += insets.D;
          right += insets.C;
          top += insets.E;
        }
        current = parentRow;
      } else if (parent == ɺ()) {
        top += ɝ();
        X insets = ɺ().l();
        left += insets.D;
        right += insets.C;
        current = null;
      } else {
        throw new IllegalStateException("Invalid or no parent.");
      }
    }
    return new Rectangle2D.Double(C() + left, A() + top, B() - left - right, row.¤());
  }

  /**
   * Top header height, including the table's top inset; ǻ below gives the bottom one.
   */
  double ɝ() {
    H._B header = new H._B();
    ɜ(header);
    return header.B;
  }

  double ǻ() {
    H._B header = new H._B();
    ɜ(header);
    return header.A;
  }

  private void ɜ(H._B header) {
    ɸ(ɺ(), header);
  }

  // top and bottom space taken by the column headers
  private static void ɸ(H._D table, H._B header) {
    int guard = I;
    double top = 0.0;
    double bottom = 0.0;
    Iterator iterator = table.U().iterator();
    while (iterator.hasNext()) {
      ɨ((H._N) iterator.next(), header);
      if (top < header.B) {
        top = header.B;
      }
      if (bottom < header.A) {
        bottom = header.A;
        if (guard != 0) {
          break;
        }
      }
    }
    // Each side keeps the maximum over the top-level columns and then adds the table insets;
    // column tops 10 and 25 with table top inset 5 give 30.
    header.B = top;
    header.A = bottom;
    X insets = table.l();
    header.B += insets.E;
    header.A += insets.B;
  }

  /**
   * Header space one column adds above and below: its own top and bottom insets plus the largest
   * child values; the shared header object is overwritten by each recursive call, so it is read
   * right after the call. Top inset 10 with child tops 0 and 15 gives 25.
   */
  private static void ɨ(H._N column, H._B header) {
    int guard = I;
    X insets = column.D();
    double top = insets != null ? insets.E : 0.0;
    double bottom = insets != null ? insets.B : 0.0;
    List children = column.U();
    if (children.isEmpty()) {
      header.B = top;
      header.A = bottom;
      // Leaf columns contribute only their own insets.
      if (guard == 0) {
        return;
      }
    }
    double childTop = 0.0;
    double childBottom = 0.0;
    Iterator iterator = children.iterator();
    while (iterator.hasNext()) {
      ɨ((H._N) iterator.next(), header);
      if (childTop < header.B) {
        childTop = header.B;
      }
      if (childBottom < header.A) {
        childBottom = header.A;
        if (guard != 0) {
          break;
        }
      }
    }
    header.B = top + childTop;
    header.A = bottom + childBottom;
  }

  /**
   * Left header width, including the table's left inset; ɯ below gives the right one.
   */
  double Ȋ() {
    H._B header = new H._B();
    ǿ(header);
    return header.C;
  }

  double ɯ() {
    H._B header = new H._B();
    ǿ(header);
    return header.D;
  }

  private void ǿ(H._B header) {
    Ȍ(ɺ(), header);
  }

  // left and right space taken by the row headers
  private static void Ȍ(H._D table, H._B header) {
    int guard = I;
    double left = 0.0;
    double right = 0.0;
    // Keeps the maximum over the top-level rows, then adds the table's left and right insets.
    Iterator iterator = table.L().iterator();
    while (iterator.hasNext()) {
      ȃ((H._O) iterator.next(), header);
      if (left < header.C) {
        left = header.C;
      }
      if (right < header.D) {
        right = header.D;
        if (guard != 0) {
          break;
        }
      }
    }
    header.C = left;
    header.D = right;
    X insets = table.l();
    header.C += insets.D;
    header.D += insets.C;
  }

  /**
   * Left and right space one row adds, the horizontal counterpart of ɨ, with the same reuse of the
   * header object.
   */
  private static void ȃ(H._O row, H._B header) {
    int guard = I;
    X insets = row.D();
    double left = insets != null ? insets.D : 0.0;
    double right = insets != null ? insets.C : 0.0;
    List children = row.L();
    if (children.isEmpty()) {
      header.C = left;
      header.D = right;
      if (guard == 0) {
        return;
      }
    }
    double childLeft = 0.0;
    double childRight = 0.0;
    Iterator iterator = children.iterator();
    while (iterator.hasNext()) {
      ȃ((H._O) iterator.next(), header);
      if (childLeft < header.C) {
        childLeft = header.C;
      }
      if (childRight < header.D) {
        childRight = header.D;
        if (guard != 0) {
          break;
        }
      }
    }
    header.C = left + childLeft;
    header.D = right + childRight;
  }

  /**
   * Row under a point: the point must pass ä, the top header and the table's left inset are
   * subtracted, and the top-level rows are walked by stacked height. With top header 20 and rows
   * of 30 and 40, a point 55 below the top gives dy 35, past the first row, and 5 into the second.
   */
  private H._O ȏ(double px, double py) {
    int guard = I;
    if (ä(px, py)) {
      X insets = ɺ().l();
      H._B header = new H._B();
      ɜ(header);
      double dx = px - C();
      double dy = py - A() - header.B;
      double width = B();
      double innerX = dx - insets.D;
      double innerWidth = width - (insets.D + insets.C);
      // Points left or right of the inner width, or inside the top header, hit no row and give
      // null.
      if (innerX >= 0.0 && dy >= 0.0 && innerX <= innerWidth) {
        Iterator iterator = ɺ().L().iterator();
        while (iterator.hasNext()) {
          H._O row = (H._O) iterator.next();
          // A point exactly on a border belongs to the upper row because of the less-or-equal
          // test; a point below every row gives null.
          if (dy <= row.¤()) {
            return ɩ(row, innerX, dy, innerWidth);
          }
          dy -= row.¤();
          if (guard != 0) {
            break;
          }
        }
      }
    }
    return null;
  }

  /**
   * Descends into child rows: a point inside the row's own inset band returns the row, otherwise
   * the child under the point is searched with coordinates made relative to the row's interior.
   */
  private H._O ɩ(H._O row, double dx, double dy, double width) {
    int guard = I;
    if (!row.L().isEmpty()) {
      X insets = row.D();
      double innerX = dx;
      double innerY = dy;
      double innerWidth = width;
      if (insets != null) {
        // a point in the row's own header hits the row itself
        if (dx < insets.D || dx > width - insets.C || dy < insets.E || dy > row.¤() - insets.B) {
          return row;
        }
        innerX -= insets.D;
        innerY -= insets.E;
        innerWidth -= insets.D + insets.C;
      }
      Iterator iterator = row.L().iterator();
      while (iterator.hasNext()) {
        H._O child = (H._O) iterator.next();
        if (guard != 0) {
          return child;
        }
        if (innerY <= child.¤()) {
          return ɩ(child, innerX, innerY, innerWidth);
        }
        innerY -= child.¤();
      }
    }
    // Leaves, and points below all children, resolve to the row itself.
    return row;
  }

  /**
   * Column under a point, the horizontal counterpart of ȏ: the left header width is subtracted and
   * the top-level columns are walked by stacked width.
   */
  private H._N ȅ(double px, double py) {
    int guard = I;
    if (ä(px, py)) {
      X insets = ɺ().l();
      H._B header = new H._B();
      ǿ(header);
      double dx = px - C() - header.C;
      double dy = py - A();
      double height = D();
      double innerY = dy - insets.E;
      double innerHeight = height - (insets.E + insets.B);
      if (dx >= 0.0 && innerY >= 0.0 && innerY <= innerHeight) {
        Iterator iterator = ɺ().U().iterator();
        while (iterator.hasNext()) {
          H._N column = (H._N) iterator.next();
          if (dx <= column.V()) {
            return ə(column, dx, innerY, innerHeight);
          }
          dx -= column.V();
          if (guard != 0) {
            break;
          }
        }
      }
    }
    return null;
  }

  /**
   * Descends into child columns the same way ɩ does for rows, returning the column for points in
   * its own inset band.
   */
  private H._N ə(H._N column, double dx, double dy, double height) {
    int guard = I;
    if (!column.U().isEmpty()) {
      X insets = column.D();
      double innerX = dx;
      double innerY = dy;
      double innerHeight = height;
      if (insets != null) {
        // a point in the column's own header hits the column itself
        if (dx < insets.D || dx > column.V() - insets.C || dy < insets.E || dy > height - insets.B) {
          return column;
        }
        innerX -= insets.D;
        innerY -= insets.E;
        innerHeight -= insets.E + insets.B;
      }
      Iterator iterator = column.U().iterator();
      while (iterator.hasNext()) {
        H._N child = (H._N) iterator.next();
        if (guard != 0) {
          return child;
        }
        if (innerX <= child.V()) {
          return ə(child, innerX, innerY, innerHeight);
        }
        innerX -= child.V();
      }
    }
    return column;
  }

  /**
   * Binds a label to a column: the column model is installed only if another model is in place,
   * then the parameter carries the column's key, with the ratio clamped to 0 through 1 by _H.
   */
  public void ȑ(aB label, H._N column, boolean inside, double ratio) {
    if (!(label.G() instanceof H._Q)) {
      label.Ğ(new H._Q());
    }
    label.B(new H._H(((H._E) column).B, inside, ratio));
  }

  /**
   * Binds a label to a row; besides the parameter it passes 270 to À for ratios below 0.5 and 90
   * otherwise.
   */
  public void ɷ(aB label, H._O row, boolean inside, double ratio) {
    if (!(label.G() instanceof H._P)) {
      label.Ğ(new H._P());
    }
    label.B(new H._H(((H._E) row).B, inside, ratio));
    if (ratio < 0.5) {
      label.À(270.0);
    } else {
      label.À(90.0);
    }
  }

  /**
   * Reads what ç writes: version byte, super data, redistribution flag, table and label bindings;
   * versions 0 and 1 are accepted, and any other byte throws the K exception.
   */
  public void Ú(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    byte version = stream.readByte();
    switch (version) {
      case 0:
      case 1: {
        super.Ú(stream);
        ɣ(stream.readBoolean());
        H._I keys = new H._I();
        ɥ(keys, stream, version);
        ɶ(keys, stream);
        if (I != 0) {
          break;
        }
        return;
      }
      default:
        break;
    }
    throw new com.welneria.obf.B.H.K();
  }

  /**
   * Label bindings are read by position, so the labels must already exist in the order in which
   * they were written.
   */
  private void ɶ(H._I keys, ObjectInputStream stream) throws IOException, ClassNotFoundException {
    int guard = I;
    int count = l();
    aB[] labels = new aB[count];
    for (int index = 0; index < count; index++) {
      labels[index] = Ä(index);
      if (guard != 0) {
        break;
      }
    }
    // Each column binding is label position, model gap, key number, inside flag and ratio; a key
    // number that no column received maps to the default key through _I.
    int columnBindings = stream.readInt();
    for (int index = 0; index < columnBindings; index++) {
      aB label = labels[stream.readInt()];
      label.Ğ(new H._Q(stream.readDouble()));
      label.B(new H._H(keys.D(stream.readInt()), stream.readBoolean(), stream.readDouble()));
      if (guard != 0) {
        break;
      }
    }
    int rowBindings = stream.readInt();
    for (int index = 0; index < rowBindings; index++) {
      aB label = labels[stream.readInt()];
      label.Ğ(new H._P(stream.readDouble()));
      label.B(new H._H(keys.A(stream.readInt()), stream.readBoolean(), stream.readDouble()));
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Stream order: column minimum width, width and insets, row minimum height, height and insets, a
   * table flag, then table insets, columns and rows. The stored defaults are applied through the
   * setters only at the end.
   */
  private void ɥ(H._I keys, ObjectInputStream stream, byte version) throws IOException, ClassNotFoundException {
    // the defaults are cleared while the table is read so that it is built from the stored sizes only
    ķ = 0.0;
    double columnMinWidth = stream.readDouble();
    Ĺ = 0.0;
    double columnWidth = stream.readDouble();
    ĺ = null;
    X columnInsets = Ȁ(stream, version);
    Ķ = 0.0;
    double rowMinHeight = stream.readDouble();
    Ŀ = 0.0;
    double rowHeight = stream.readDouble();
    ŀ = null;
    X rowInsets = Ȁ(stream, version);
    if (stream.readBoolean()) {
      H._D table = ɺ();
      table.j(Ȁ(stream, version));
      ɡ(table, keys, stream, version);
      ȍ(table, keys, stream, version);
    }
    ɻ(columnMinWidth);
    ȉ(columnWidth);
    ȗ(columnInsets);
    ȁ(rowMinHeight);
    ɫ(rowHeight);
    ɚ(rowInsets);
  }

  /**
   * Reads a count and then that many columns; nested parents get all of them appended, and a count
   * of zero leaves the parent as it is.
   */
  private void ɡ(H._R parent, H._I keys, ObjectInputStream stream, byte version) throws IOException, ClassNotFoundException {
    int guard = I;
    int count = stream.readInt();
    if (count > 0) {
      // a new table already has its first column
      if (parent == ɺ()) {
        Ȇ(parent.T(0), keys, stream, version);
        if (guard != 0) {
          Ȇ(parent.S(), keys, stream, version);
        }
      } else {
        Ȇ(parent.S(), keys, stream, version);
      }
      for (int index = 1; index < count; index++) {
        Ȇ(parent.S(), keys, stream, version);
        if (guard != 0) {
          break;
        }
      }
    }
  }

  /**
   * Reads in ȕ's order: key number, minimum width, width, insets, children. The minimum goes first
   * so that setting the width is clamped against the stored minimum rather than the old one.
   */
  private void Ȇ(H._N column, H._I keys, ObjectInputStream stream, byte version) throws IOException, ClassNotFoundException {
    keys.C(stream.readInt(), column);
    column.d(stream.readDouble());
    column.c(stream.readDouble());
    column.B(Ȁ(stream, version));
    ɡ(column, keys, stream, version);
  }

  /**
   * Row counterpart of ɡ, reusing the table's first row for the first stored top-level row.
   */
  private void ȍ(H._M parent, H._I keys, ObjectInputStream stream, byte version) throws IOException, ClassNotFoundException {
    int guard = I;
    int count = stream.readInt();
    if (count > 0) {
      // a new table already has its first row
      if (parent == ɺ()) {
        ɠ(parent.M(0), keys, stream, version);
        if (guard != 0) {
          ɠ(parent.P(), keys, stream, version);
        }
      } else {
        ɠ(parent.P(), keys, stream, version);
      }
      for (int index = 1; index < count; index++) {
        ɠ(parent.P(), keys, stream, version);
        if (guard != 0) {
          break;
        }
      }
    }
  }

  /**
   * Row counterpart of Ȇ, in ȋ's order.
   */
  private void ɠ(H._O row, H._I keys, ObjectInputStream stream, byte version) throws IOException, ClassNotFoundException {
    keys.B(stream.readInt(), row);
    row.Á(stream.readDouble());
    row.ª(stream.readDouble());
    row.B(Ȁ(stream, version));
    ȍ(row, keys, stream, version);
  }

  /**
   * Version 0 stores insets as a serialized object; later versions store a presence flag and four
   * doubles, read back in the order ȓ writes them.
   */
  private static X Ȁ(ObjectInputStream stream, byte version) throws IOException, ClassNotFoundException {
    switch (version) {
      case 0:
        return (X) stream.readObject();
      default:
        if (stream.readBoolean()) {
          double first = stream.readDouble();
          double second = stream.readDouble();
          double third = stream.readDouble();
          double fourth = stream.readDouble();
          return new X(first, second, third, fourth);
        }
        return null;
    }
  }

  /**
   * Writes version 1, then the super data, the redistribution flag, the table and the label
   * bindings; Ú must read them in this order.
   */
  public void ç(ObjectOutputStream stream) throws IOException {
    stream.writeByte(1);
    super.ç(stream);
    stream.writeBoolean(ɑ());
    H._F indexes = new H._F();
    Ȗ(indexes, stream);
    ɘ(indexes, stream);
  }

  /**
   * Writes the row and column label bindings after the table, so each key already has its number;
   * column-bound labels come first, then row-bound ones, each as label position, gap, key number,
   * inside flag and ratio.
   */
  private void ɘ(H._F indexes, ObjectOutputStream stream) throws IOException {
    int guard = I;
    int count = l();
    HashMap positions = new HashMap<>();
    ArrayList columnLabels = new ArrayList<>(count);
    ArrayList rowLabels = new ArrayList<>(count);
    for (int index = 0; index < count; index++) {
      aB label = Ä(index);
      // Positions come from each label's index, which is what ɶ uses to find the label again.
      positions.put(label, new Integer(index));
      __ model = label.G();
      if (model instanceof H._Q) {
        columnLabels.add(label);
      } else if (model instanceof H._P) {
        rowLabels.add(label);
      }
      if (guard != 0) {
        break;
      }
    }
    stream.writeInt(columnLabels.size());
    Iterator iterator = columnLabels.iterator();
    while (iterator.hasNext()) {
      aB label = (aB) iterator.next();
      stream.writeInt((Integer) positions.get(label));
      stream.writeDouble(((H._J) label.G()).R());
      H._H parameter = H._J.L(label.C());
      // A key carried by no column, such as the default key, gets a fresh number here, and _I
      // turns that unknown number back into the default key on reading.
      stream.writeInt(indexes.B(parameter.B));
      stream.writeBoolean(parameter.A);
      stream.writeDouble(parameter.C);
      if (guard != 0) {
        break;
      }
    }
    stream.writeInt(rowLabels.size());
    iterator = rowLabels.iterator();
    while (iterator.hasNext()) {
      aB label = (aB) iterator.next();
      stream.writeInt((Integer) positions.get(label));
      stream.writeDouble(((H._J) label.G()).R());
      H._H parameter = H._J.L(label.C());
      stream.writeInt(indexes.A(parameter.B));
      stream.writeBoolean(parameter.A);
      stream.writeDouble(parameter.C);
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Writes the six defaults and then a table flag; a realizer whose table was never built writes
   * false and nothing more.
   */
  private void Ȗ(H._F indexes, ObjectOutputStream stream) throws IOException {
    stream.writeDouble(ɟ());
    stream.writeDouble(ɰ());
    ȓ(Ǽ(), stream);
    stream.writeDouble(ɒ());
    stream.writeDouble(ɓ());
    ȓ(ǽ(), stream);
    if (ĸ == null) {
      stream.writeBoolean(false);
      if (I == 0) {
        return;
      }
    }
    stream.writeBoolean(true);
    ȓ(ĸ.l(), stream);
    ȕ(ĸ.U(), indexes, stream);
    ȋ(ĸ.L(), indexes, stream);
  }

  /**
   * Pre-order write: the count, then per column its key number, minimum width, width, insets and
   * children.
   */
  private void ȕ(List columns, H._F indexes, ObjectOutputStream stream) throws IOException {
    int guard = I;
    stream.writeInt(columns.size());
    if (!columns.isEmpty()) {
      Iterator iterator = columns.iterator();
      while (iterator.hasNext()) {
        H._N column = (H._N) iterator.next();
        stream.writeInt(indexes.D(column));
        stream.writeDouble(column.W());
        stream.writeDouble(column.V());
        ȓ(column.D(), stream);
        ȕ(column.U(), indexes, stream);
        if (guard != 0) {
          break;
        }
      }
    }
  }

  /**
   * Row counterpart of ȕ, using row key numbers, minimum heights and heights.
   */
  private void ȋ(List rows, H._F indexes, ObjectOutputStream stream) throws IOException {
    int guard = I;
    stream.writeInt(rows.size());
    if (!rows.isEmpty()) {
      Iterator iterator = rows.iterator();
      while (iterator.hasNext()) {
        H._O row = (H._O) iterator.next();
        stream.writeInt(indexes.C(row));
        stream.writeDouble(row.µ());
        stream.writeDouble(row.¤());
        ȓ(row.D(), stream);
        ȋ(row.L(), indexes, stream);
        if (guard != 0) {
          break;
        }
      }
    }
  }

  /**
   * Null insets are written as a single false; otherwise true and four doubles follow.
   */
  private static void ȓ(X insets, ObjectOutputStream stream) throws IOException {
    if (insets == null) {
      stream.writeBoolean(false);
      if (I == 0) {
        return;
      }
    }
    stream.writeBoolean(true);
    stream.writeDouble(insets.E);
    stream.writeDouble(insets.D);
    stream.writeDouble(insets.B);
    stream.writeDouble(insets.C);
  }

  /**
   * Finds the realizer that owns a column; only _A instances are expected here.
   */
  static H Ȅ(H._N column) {
    return ((H._A) column).A();
  }

  /**
   * The table container answers through q(), any other container is taken to be a column.
   */
  static H ɢ(H._R container) {
    if (container instanceof H._L) {
      return ((H._L) container).q();
    }
    return ((H._A) container).A();
  }

  static H Ȏ(H._O row) {
    return ((H._C) row).A();
  }

  static H ɮ(H._M container) {
    if (container instanceof H._L) {
      return ((H._L) container).q();
    }
    return ((H._C) container).A();
  }

  /**
   * Grows the realizer to at least the given size and never shrinks it; when no growth is needed
   * it only refreshes the labels.
   */
  private void ɳ(double width, double height) {
    double currentWidth = B();
    double currentHeight = D();
    if (width > currentWidth || height > currentHeight) {
      ɱ(C(), A(), Math.max(width, currentWidth), Math.max(height, currentHeight));
      if (I == 0) {
        return;
      }
    }
    ɭ();
  }

  /**
   * Removes a column with the feature switched off; the finally block restores it even when the
   * removal throws.
   */
  private void ɪ(H._L table, List siblings, H._N column) {
    boolean active = ɧ();
    if (active) {
      ɞ(false);
    }
    try {
      Ȑ(table, siblings, column);
    } finally {
      if (active) {
        ɞ(active);
      }
    }
  }

  // removes a column and moves its children into its place
  private void Ȑ(H._L table, List siblings, H._N column) {
    // The header heights are compared before and after, because lifting children up a level can
    // reduce the deepest inset stack that defines the header.
    int guard = I;
    List children = column.U();
    H._R parent = column.b();
    H._B before = new H._B();
    ɜ(before);
    int position = siblings.indexOf(column);
    for (int index = 0; index < children.size(); index++) {
      ((H._A) children.get(index)).H_3 = parent;
      if (guard != 0) {
        break;
      }
    }
    siblings.remove(position);
    siblings.addAll(position, children);
    H._B after = new H._B();
    ɜ(after);
    double topDelta = before.B - after.B;
    // A smaller top header adds the difference to the first top-level row and its first
    // descendants, so the realizer's height stays the same; a header of 30 before and 20 after
    // adds 10.
    if (topDelta > 0.0) {
      H._O row = (H._O) table.I.get(0);
      while (row != null) {
        row.ª(row.¤() + topDelta);
        List rowChildren = row.L();
        if (rowChildren.isEmpty()) {
          row = null;
          continue;
        }
        row = (H._O) rowChildren.get(0);
        if (guard != 0) {
          break;
        }
      }
    }
    double bottomDelta = before.A - after.A;
    // The same for the bottom header, applied to the last row and its last descendants.
    if (bottomDelta > 0.0) {
      H._O row = (H._O) table.I.get(table.I.size() - 1);
      while (row != null) {
        row.ª(row.¤() + bottomDelta);
        List rowChildren = row.L();
        if (rowChildren.isEmpty()) {
          row = null;
          continue;
        }
        row = (H._O) rowChildren.get(rowChildren.size() - 1);
        if (guard != 0) {
          break;
        }
      }
    }
    if (children.isEmpty()) {
      // the neighbour takes over the width of the removed column
      if (siblings.size() > 0) {
        // A removed last column gives its width to the previous sibling and that sibling's last
        // descendants; otherwise the following sibling and its first descendants receive it.
        // Siblings of 40, 30 and 50 with the middle one removed leave 40 and 80.
        boolean atEnd = position == siblings.size();
        H._N neighbour = (H._N) siblings.get(atEnd ? position - 1 : position);
        while (neighbour != null) {
          neighbour.c(neighbour.V() + column.V());
          List neighbourChildren = neighbour.U();
          if (guard != 0) {
            return;
          }
          if (neighbourChildren.isEmpty()) {
            neighbour = null;
            continue;
          }
          neighbour = (H._N) neighbourChildren.get(atEnd ? neighbourChildren.size() - 1 : 0);
        }
      }
      ɭ();
      return;
    }
    // A column with children keeps the total width: its left inset goes to the first child chain
    // and its right inset to the last.
    X insets = column.D();
    if (insets != null) {
      if (insets.D > 0.0) {
        H._N child = (H._N) children.get(0);
        while (child != null) {
          child.c(child.V() + insets.D);
          List grandChildren = child.U();
          if (grandChildren.isEmpty()) {
            child = null;
            continue;
          }
          child = (H._N) grandChildren.get(0);
          if (guard != 0) {
            break;
          }
        }
      }
      if (insets.C > 0.0) {
        H._N child = (H._N) children.get(children.size() - 1);
        while (child != null) {
          child.c(child.V() + insets.C);
          List grandChildren = child.U();
          if (guard != 0) {
            return;
          }
          if (grandChildren.isEmpty()) {
            child = null;
            continue;
          }
          child = (H._N) grandChildren.get(grandChildren.size() - 1);
        }
      }
    }
    ɭ();
  }

  /**
   * Row counterpart of ɪ, restoring the feature in a finally block.
   */
  private void Ȕ(H._L table, List siblings, H._O row) {
    boolean active = ɧ();
    if (active) {
      ɞ(false);
    }
    try {
      ɛ(table, siblings, row);
    } finally {
      if (active) {
        ɞ(active);
      }
    }
  }

  // removes a row and moves its children into its place
  private void ɛ(H._L table, List siblings, H._O row) {
    // Row counterpart of Ȑ: changes of the left and right header widths go to the first and last
    // column chains, and a removed leaf row's height goes to a neighbour.
    int guard = I;
    List children = row.L();
    H._M parent = row.Â();
    H._B before = new H._B();
    ǿ(before);
    int position = siblings.indexOf(row);
    for (int index = 0; index < children.size(); index++) {
      ((H._C) children.get(index)).N = parent;
      if (guard != 0) {
        break;
      }
    }
    siblings.remove(position);
    siblings.addAll(position, children);
    H._B after = new H._B();
    ǿ(after);
    double leftDelta = before.C - after.C;
    if (leftDelta > 0.0) {
      H._N column = (H._N) table.K.get(0);
      while (column != null) {
        column.c(column.V() + leftDelta);
        List columnChildren = column.U();
        if (columnChildren.isEmpty()) {
          column = null;
          continue;
        }
        column = (H._N) columnChildren.get(0);
        if (guard != 0) {
          break;
        }
      }
    }
    double rightDelta = before.D - after.D;
    if (rightDelta > 0.0) {
      H._N column = (H._N) table.K.get(table.K.size() - 1);
      while (column != null) {
        column.c(column.V() + rightDelta);
        List columnChildren = column.U();
        if (columnChildren.isEmpty()) {
          column = null;
          continue;
        }
        column = (H._N) columnChildren.get(columnChildren.size() - 1);
        if (guard != 0) {
          break;
        }
      }
    }
    if (children.isEmpty()) {
      // the neighbour takes over the height of the removed row
      if (siblings.size() > 0) {
        boolean atEnd = position == siblings.size();
        H._O neighbour = (H._O) siblings.get(atEnd ? position - 1 : position);
        while (neighbour != null) {
          neighbour.ª(neighbour.¤() + row.¤());
          List neighbourChildren = neighbour.L();
          if (guard != 0) {
            return;
          }
          if (neighbourChildren.isEmpty()) {
            neighbour = null;
            continue;
          }
          neighbour = (H._O) neighbourChildren.get(atEnd ? neighbourChildren.size() - 1 : 0);
        }
      }
      ɭ();
      return;
    }
    X insets = row.D();
    if (insets != null) {
      if (insets.E > 0.0) {
        H._O child = (H._O) children.get(0);
        while (child != null) {
          child.ª(child.¤() + insets.E);
          List grandChildren = child.L();
          if (grandChildren.isEmpty()) {
            child = null;
            continue;
          }
          child = (H._O) grandChildren.get(0);
          if (guard != 0) {
            break;
          }
        }
      }
      if (insets.B > 0.0) {
        H._O child = (H._O) children.get(children.size() - 1);
        while (child != null) {
          child.ª(child.¤() + insets.B);
          List grandChildren = child.L();
          if (guard != 0) {
            return;
          }
          if (grandChildren.isEmpty()) {
            child = null;
            continue;
          }
          child = (H._O) grandChildren.get(grandChildren.size() - 1);
        }
      }
    }
    ɭ();
  }

  /**
   * Collects nodes of the owner's descendants that lie in the given rectangle; nothing is
   * collected when there is no hierarchy.
   */
  private void ɹ(Rectangle2D bounds, Collection result) {
    com.welneria.obf.B.I.A.A hierarchy = ɽ();
    if (hierarchy != null) {
      ɔ(hierarchy, o(), bounds, result);
    }
  }

  // collects the nodes inside the bounds; a group counts only if all of its children do
  private void ɔ(com.welneria.obf.B.I.A.A hierarchy, Y parent, Rectangle2D bounds, Collection result) {
    int guard = I;
    com.welneria.obf.B.A.E children = hierarchy.E(parent);
    while (children.C()) {
      Y node = children.I();
      // A group counts only if every direct child ended up in the collected set; its collected
      // descendants are added either way, and a group without children is tested like a plain
      // node.
      if (hierarchy.Û(node)) {
        com.welneria.obf.B.A.E groupChildren = hierarchy.E(node);
        if (groupChildren.C()) {
          LinkedHashSet contained = new LinkedHashSet<>();
          ɔ(hierarchy, node, bounds, contained);
          boolean all = true;
          while (groupChildren.C()) {
            if (!contained.contains(groupChildren.I())) {
              all = false;
              break;
            }
            groupChildren.B();
          }
          if (all) {
            result.add(node);
          }
          result.addAll(contained);
        } else {
          $A realizer = Ȉ(node);
          // A plain node counts when the point given by its realizer's d() and g() lies in the
          // rectangle.
          if (bounds.contains(realizer.d(), realizer.g())) {
            result.add(node);
          }
        }
      } else {
        $A realizer = Ȉ(node);
        if (bounds.contains(realizer.d(), realizer.g())) {
          result.add(node);
        }
      }
      children.B();
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Redistributes column and row sizes only when the width or the height really changed.
   */
  public void F(double width, double height) {
    Rectangle2D.Double oldBounds = new Rectangle2D.Double(C(), A(), B(), D());
    super.F(width, height);
    if (oldBounds.getWidth() != B() || oldBounds.getHeight() != D()) {
      Ȃ(oldBounds);
    }
  }

  /**
   * Sets position and size through ɱ, then redistributes once if the size changed.
   */
  public void n(double x, double y, double width, double height) {
    Rectangle2D.Double oldBounds = new Rectangle2D.Double(C(), A(), B(), D());
    ɱ(x, y, width, height);
    if (oldBounds.getWidth() != B() || oldBounds.getHeight() != D()) {
      Ȃ(oldBounds);
    }
  }

  public void Ù(Rectangle2D bounds) {
    n(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
  }

  /**
   * Redistribution runs only while ɑ() is true.
   */
  protected void Ȃ(Rectangle2D oldBounds) {
    if (ɑ()) {
      H._K.K(this, oldBounds);
    }
  }

  /**
   * Calls the super methods directly so internal resizes do not pass through this class's F and
   * trigger another redistribution.
   */
  private void ɱ(double x, double y, double width, double height) {
    super.F(width, height);
    super.E(x, y);
  }

  /**
   * Row label model: positions labels along a row's horizontal extent, with a default gap of 3.
   */
  public static final class _P extends H._J {
    public _P() {
      this(3.0);
    }

    public _P(double gap) {
      super(gap);
    }

    public Object D() {
      return super.D();
    }

    /**
     * Parameter for a box near a row: a box centre left or right of the row gives an outside
     * parameter at 0 or 1, otherwise the ratio of the box's left edge within the usable range. Row
     * x 0 width 100, box width 20, gap 3: range 74, start 3; a left edge of 40 gives (40 - 3) / 74
     * = 0.5.
     */
    H._H M(com.welneria.obf.B.J.K box, H._E row) {
      double gap = R();
      double centerX = box.É + box.È * 0.5;
      Rectangle2D bounds = row.H();
      if (centerX < bounds.getX()) {
        return new H._H(row.B, false, 0.0);
      }
      if (centerX > bounds.getMaxX()) {
        return new H._H(row.B, false, 1.0);
      }
      double left = box.É;
      double range = bounds.getWidth() - box.È - 2.0 * gap;
      double start = bounds.getX() + gap;
      double end = start + range;
      if (left < start) {
        return new H._H(row.B, true, 0.0);
      }
      if (left > end) {
        return new H._H(row.B, true, 1.0);
      }
      return new H._H(row.B, true, (left - start) / range);
    }

    /**
     * Position for a parameter, vertically centred on the row: inside positions use gap plus ratio
     * times range, outside ones sit left of the row for ratios below 0.5 and right of it
     * otherwise; with the numbers above, ratio 0.5 gives x 40.
     */
    com.welneria.obf.B.J.M Q(com.welneria.obf.B.J.I size, H._E row, H._H parameter) {
      int guard = H.I;
      double gap = R();
      Rectangle2D bounds = row.H();
      double top = bounds.getCenterY() - size.Ç * 0.5;
      double left;
      if (parameter.A) {
        double range = bounds.getWidth() - size.È - 2.0 * gap;
        left = bounds.getX() + gap + range * parameter.C;
      } else if (parameter.C < 0.5) {
        left = bounds.getX() - size.È - gap;
        if (guard != 0) {
          left = bounds.getMaxX() + gap;
        }
      } else {
        left = bounds.getMaxX() + gap;
      }
      return new com.welneria.obf.B.J.M(left, top);
    }

    /**
     * Top-level rows are the roots of every search this model does.
     */
    Collection S(H._D table) {
      return table.L();
    }

    /**
     * Row a label is bound to, or null when the label does not use this model or no row carries
     * its key.
     */
    public static H._O V(aB label) {
      if (label.G() instanceof H._P) {
        return (H._O) P((H) label.Ī(), (H._P) label.G(), L(label.C()));
      }
      return null;
    }

    public static H._O U(H realizer, Object parameter) {
      return (H._O) P(realizer, new H._P(), L(parameter));
    }

    /**
     * Labels bound to the row, matched by identity of the key object.
     */
    public static Collection W(H._O row) {
      int guard = H.I;
      H realizer = H.Ȏ(row);
      ArrayList labels = new ArrayList<>(realizer.l());
      Object key = ((H._C) row).B;
      int count = realizer.l();
      for (int index = 0; index < count; index++) {
        aB label = realizer.Ä(index);
        if (label.G() instanceof H._P && key == L(label.C()).B) {
          labels.add(label);
        }
        if (guard != 0) {
          break;
        }
      }
      return labels;
    }

    public static double T(Object parameter) {
      return L(parameter).C;
    }

    public static Object X(H._O row, boolean inside, double ratio) {
      return new H._H(((H._E) row).B, inside, ratio);
    }
  }

  /**
   * Column label model, the vertical counterpart of _P, placing labels along a column's height
   * with a default gap of 3.
   */
  public static final class _Q extends H._J {
    public _Q() {
      this(3.0);
    }

    public _Q(double gap) {
      super(gap);
    }

    public Object D() {
      return super.D();
    }

    /**
     * Same as _P.M with y and height in place of x and width.
     */
    H._H M(com.welneria.obf.B.J.K box, H._E column) {
      double gap = R();
      double centerY = box.Ë + box.Ç * 0.5;
      Rectangle2D bounds = column.H();
      if (centerY < bounds.getY()) {
        return new H._H(column.B, false, 0.0);
      }
      if (centerY > bounds.getMaxY()) {
        return new H._H(column.B, false, 1.0);
      }
      double top = box.Ë;
      double range = bounds.getHeight() - box.Ç - 2.0 * gap;
      double start = bounds.getY() + gap;
      double end = start + range;
      if (top < start) {
        return new H._H(column.B, true, 0.0);
      }
      if (top > end) {
        return new H._H(column.B, true, 1.0);
      }
      return new H._H(column.B, true, (top - start) / range);
    }

    /**
     * Centres the label horizontally on the column and places it along the column's height, or
     * above or below it when outside.
     */
    com.welneria.obf.B.J.M Q(com.welneria.obf.B.J.I size, H._E column, H._H parameter) {
      int guard = H.I;
      double gap = R();
      Rectangle2D bounds = column.H();
      double left = bounds.getCenterX() - size.È * 0.5;
      double top;
      if (parameter.A) {
        double range = bounds.getHeight() - size.Ç - 2.0 * gap;
        top = bounds.getY() + gap + range * parameter.C;
      } else if (parameter.C < 0.5) {
        top = bounds.getY() - size.Ç - gap;
        if (guard != 0) {
          top = bounds.getMaxY() + gap;
        }
      } else {
        top = bounds.getMaxY() + gap;
      }
      return new com.welneria.obf.B.J.M(left, top);
    }

    Collection S(H._D table) {
      return table.U();
    }

    public static H._N a(aB label) {
      if (label.G() instanceof H._Q) {
        return (H._N) P((H) label.Ī(), (H._Q) label.G(), L(label.C()));
      }
      return null;
    }

    public static H._N Y(H realizer, Object parameter) {
      return (H._N) P(realizer, new H._Q(), L(parameter));
    }

    public static Collection Z(H._N column) {
      int guard = H.I;
      H realizer = H.Ȅ(column);
      ArrayList labels = new ArrayList<>(realizer.l());
      Object key = ((H._A) column).B;
      int count = realizer.l();
      for (int index = 0; index < count; index++) {
        aB label = realizer.Ä(index);
        if (label.G() instanceof H._Q && key == L(label.C()).B) {
          labels.add(label);
        }
        if (guard != 0) {
          break;
        }
      }
      return labels;
    }

    public static double b(Object parameter) {
      return L(parameter).C;
    }

    public static Object ___2(H._N column, boolean inside, double ratio) {
      return new H._H(((H._E) column).B, inside, ratio);
    }
  }

  /**
   * Shared base of the row and column label models; the gap h is fixed at construction.
   */
  private abstract static class _J implements __ {
    static final int f = 3;
    // key of the default parameter, which belongs to no row or column
    static final Object i = new Object();
    /**
     * Ratios offered as candidates: two for outside positions and five for inside ones, so each
     * element yields seven.
     */
    private static final double[] j = {0.0, 1.0};
    private static final double[] g = {0.0, 0.25, 0.5, 0.75, 1.0};
    private final double h;

    _J(double h) {
      this.h = h;
    }

    public double R() {
      return h;
    }

    /**
     * Default parameter: centred inside, with a key no element carries, so N falls back to the
     * owner's centre for it.
     */
    public Object D() {
      return new H._H(i, true, 0.5);
    }

    public com.welneria.obf.B.J.L A(com.welneria.obf.B.J.I size, q owner, Object parameter) {
      com.welneria.obf.B.J.M position = N(size, owner, parameter);
      return new com.welneria.obf.B.J.L(new com.welneria.obf.B.J.M(position.B(), position.J() + size.Ë()), size);
    }

    /**
     * Depth-first search, using the list as a stack, for the element whose key matches the
     * parameter; without a match the label is centred on the owner. Owner x 0 width 100 and label
     * width 20 give x 40.
     */
    private com.welneria.obf.B.J.M N(com.welneria.obf.B.J.I size, q owner, Object parameter) {
      int guard = H.I;
      if (owner instanceof H) {
        H._H target = L(parameter);
        H._D table = ((H) owner).ɺ();
        ArrayList pending = new ArrayList<>();
        pending.addAll(S(table));
        while (!pending.isEmpty()) {
          H._E element = (H._E) pending.remove(pending.size() - 1);
          if (element.B == target.B) {
            return Q(size, element, target);
          }
          pending.addAll(element.C);
          if (guard != 0) {
            break;
          }
        }
      }
      return new com.welneria.obf.B.J.M(owner.C() + (owner.B() - size.È) * 0.5, owner.A() + (owner.D() - size.Ç) * 0.5);
    }

    /**
     * Seven candidates per element of the whole tree, five inside and two outside; a table with
     * two rows and no child rows offers 14 row candidates.
     */
    public a C(k label, q owner) {
      int guard = H.I;
      com.welneria.obf.B.J.K box = label.A();
      a candidates = new a();
      if (owner instanceof H) {
        H._D table = ((H) owner).ɺ();
        ArrayList pending = new ArrayList<>();
        pending.addAll(S(table));
        while (!pending.isEmpty()) {
          H._E element = (H._E) pending.remove(pending.size() - 1);
          for (int pass = 0; pass < 2; pass++) {
            boolean inside = pass % 2 == 0;
            double[] ratios = inside ? g : j;
            for (int index = 0; index < ratios.length; index++) {
              H._H parameter = new H._H(element.B, inside, ratios[index]);
              candidates.add(new x(Q(box, element, parameter), box, parameter, label, true));
              if (guard != 0) {
                break;
              }
            }
            if (guard != 0) {
              break;
            }
          }
          pending.addAll(element.C);
          if (guard != 0) {
            return candidates;
          }
        }
      }
      return candidates;
    }

    /**
     * Rejects any box with a NaN value, then builds a rectangle around the box's anchor, offset by
     * half of Ê() and Ë(), and looks for the nearest parameter.
     */
    public Object B(com.welneria.obf.B.J.L box, q owner) {
      if (K(box)) {
        throw new IllegalArgumentException("Invalid label bounds: " + box);
      }
      com.welneria.obf.B.J.M anchor = box.ą();
      com.welneria.obf.B.J.I size = box.ë();
      return J(new com.welneria.obf.B.J.K(anchor.B() - size.Ê() * 0.5, anchor.J() - size.Ë() * 0.5, size.Ê(), size.Ë()), owner);
    }

    // the parameter whose position lies closest to the given box
    private Object J(com.welneria.obf.B.J.K box, q owner) {
      // Each element's best parameter comes from M and its position from Q; the distance is
      // measured from the box's Ì() point, and on a tie the element met first keeps its place.
      int guard = H.I;
      H._H nearest = null;
      if (owner instanceof H) {
        H._D table = ((H) owner).ɺ();
        double bestDistance = Double.POSITIVE_INFINITY;
        ArrayList pending = new ArrayList<>();
        pending.addAll(S(table));
        while (!pending.isEmpty()) {
          H._E element = (H._E) pending.remove(pending.size() - 1);
          H._H parameter = M(box, element);
          com.welneria.obf.B.J.M position = Q(box, element, parameter);
          double distance = com.welneria.obf.B.J.M.K(box.Ì(), position);
          if (guard != 0) {
            return nearest;
          }
          if (bestDistance > distance) {
            bestDistance = distance;
            nearest = parameter;
          }
          pending.addAll(element.C);
        }
      }
      if (nearest == null) {
        return D();
      }
      return nearest;
    }

    /**
     * Finds the element carrying the parameter's key, or null when any argument is null or no
     * element matches.
     */
    static H._E P(H realizer, H._J model, H._H parameter) {
      int guard = H.I;
      if (realizer != null && model != null && parameter != null) {
        H._D table = realizer.ɺ();
        ArrayList pending = new ArrayList<>();
        pending.addAll(model.S(table));
        while (!pending.isEmpty()) {
          H._E element = (H._E) pending.remove(pending.size() - 1);
          if (element.B == parameter.B) {
            return element;
          }
          pending.addAll(element.C);
          if (guard != 0) {
            break;
          }
        }
      }
      return null;
    }

    public static boolean O(Object parameter) {
      return L(parameter).A;
    }

    /**
     * A parameter of the wrong type becomes an IllegalArgumentException instead of a
     * ClassCastException.
     */
    static H._H L(Object parameter) {
      try {
        return (H._H) parameter;
      } catch (ClassCastException e) {
        throw new IllegalArgumentException("Invalid model parameter type.");
      }
    }

    /**
     * True when any of the six values read from the box is NaN.
     */
    static boolean K(com.welneria.obf.B.J.L box) {
      return Double.isNaN(box.ã()) || Double.isNaN(box.ô()) || Double.isNaN(box.è()) || Double.isNaN(box.â())
          || Double.isNaN(box.ù()) || Double.isNaN(box.à());
    }

    abstract H._H M(com.welneria.obf.B.J.K box, H._E element);

    abstract com.welneria.obf.B.J.M Q(com.welneria.obf.B.J.I size, H._E element, H._H parameter);

    abstract Collection S(H._D table);
  }

  private static final class _H {
    // key of the bound row or column
    final Object B;
    // whether the label sits inside the row or column
    final boolean A;
    // position ratio, clamped to [0, 1]
    final double C;

    _H(Object key, boolean inside, double ratio) {
      B = key;
      A = inside;
      C = Math.min(1.0, Math.max(0.0, ratio));
    }
  }

  /**
   * Size bounds for table realizers: the minimum comes from the table's minimum sizes, and the
   * maximum is unbounded in both directions.
   */
  private static final class _K implements FA._E {
    public com.welneria.obf.B.J.I E($A node) {
      if (node instanceof H) {
        return M((H) node);
      }
      return new com.welneria.obf.B.J.I(0.0, 0.0);
    }

    /**
     * A realizer whose table was never built reports a zero minimum.
     */
    private static com.welneria.obf.B.J.I M(H realizer) {
      if (realizer.ĸ == null) {
        return new com.welneria.obf.B.J.I(0.0, 0.0);
      }
      H._D table = realizer.ɺ();
      return new com.welneria.obf.B.J.I(J(table), O(table));
    }

    /**
     * Minimum width: row header space plus each top-level column's minimum.
     */
    private static double J(H._D table) {
      int guard = H.I;
      H._B header = new H._B();
      H.Ȍ(table, header);
      double width = header.C + header.D;
      for (H._N column : (List<H._N>) table.U()) {
        width += N(column);
        if (guard != 0) {
          return width;
        }
      }
      return width;
    }

    /**
     * Leaves give their minimum width and parents the sum of their children plus their own insets;
     * insets 5 and 5 with leaf minimums 30 and 20 give 60. Unlike ɖ, current widths play no part.
     */
    private static double N(H._N column) {
      int guard = H.I;
      List children = column.U();
      if (children.isEmpty()) {
        return column.W();
      }
      double width = 0.0;
      X insets = column.D();
      if (insets != null) {
        width += insets.D + insets.C;
      }
      for (H._N child : (List<H._N>) children) {
        width += N(child);
        if (guard != 0) {
          return width;
        }
      }
      return width;
    }

    private static double O(H._D table) {
      int guard = H.I;
      H._B header = new H._B();
      H.ɸ(table, header);
      double height = header.B + header.A;
      for (H._O row : (List<H._O>) table.L()) {
        height += I(row);
        if (guard != 0) {
          return height;
        }
      }
      return height;
    }

    /**
     * Row counterpart of N, built from minimum heights.
     */
    private static double I(H._O row) {
      int guard = H.I;
      List children = row.L();
      if (children.isEmpty()) {
        return row.µ();
      }
      double height = 0.0;
      X insets = row.D();
      if (insets != null) {
        height += insets.E + insets.B;
      }
      for (H._O child : (List<H._O>) children) {
        height += I(child);
        if (guard != 0) {
          return height;
        }
      }
      return height;
    }

    public com.welneria.obf.B.J.I F($A node) {
      return new com.welneria.obf.B.J.I(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    // spreads a size change of the realizer over the first or last columns and rows,
    // depending on which edge moved
    private static void K(H realizer, Rectangle2D oldBounds) {
      // The edge that moved farther decides the end: if the left edge moved more than the right,
      // the first column chain gets the change, otherwise the last. Width 200 growing to 250 with
      // the left edge fixed adds 50 to the last column and its last descendants.
      if (realizer.ĸ != null) {
        double width = realizer.B();
        double height = realizer.D();
        double left = realizer.C();
        double top = realizer.A();
        double right = left + width;
        double bottom = top + height;
        double oldWidth = oldBounds.getWidth();
        double oldHeight = oldBounds.getHeight();
        double oldLeft = oldBounds.getX();
        double oldRight = oldLeft + oldWidth;
        double oldTop = oldBounds.getY();
        double oldBottom = oldTop + oldHeight;
        double widthDelta = width - oldWidth;
        double heightDelta = height - oldHeight;
        H._D table = realizer.ɺ();
        if (widthDelta != 0.0) {
          List columns = table.U();
          if (Math.abs(oldLeft - left) > Math.abs(oldRight - right)) {
            if (widthDelta > 0.0) {
              double minWidth = J(table);
              // If the old width was already below the table minimum, only the part of the new
              // width above that minimum is handed out; a minimum of 220 and a new width of 250
              // give 30.
              if (minWidth > oldWidth) {
                double excess = width - minWidth;
                if (excess > 0.0) {
                  G(excess, columns, true);
                }
              } else {
                G(widthDelta, columns, true);
              }
            } else {
              // Shrinking takes the amount from columns starting at the chosen end, each one
              // limited by its minimum.
              H(-widthDelta, columns, true);
            }
          } else if (widthDelta > 0.0) {
            double minWidth = J(table);
            if (minWidth > oldWidth) {
              double excess = width - minWidth;
              if (excess > 0.0) {
                G(excess, columns, false);
              }
            } else {
              G(widthDelta, columns, false);
            }
          } else {
            H(-widthDelta, columns, false);
          }
        }
        // Rows follow the same rules vertically, comparing top and bottom edge movement.
        if (heightDelta != 0.0) {
          List rows = table.L();
          if (Math.abs(oldTop - top) > Math.abs(oldBottom - bottom)) {
            if (heightDelta > 0.0) {
              double minHeight = O(table);
              if (minHeight > oldHeight) {
                double excess = height - minHeight;
                if (excess > 0.0) {
                  G(excess, rows, true);
                }
              } else {
                G(heightDelta, rows, true);
              }
            } else {
              H(-heightDelta, rows, true);
            }
          } else if (heightDelta > 0.0) {
            double minHeight = O(table);
            if (minHeight > oldHeight) {
              double excess = height - minHeight;
              if (excess > 0.0) {
                G(excess, rows, false);
              }
            } else {
              G(heightDelta, rows, false);
            }
          } else {
            H(-heightDelta, rows, false);
          }
        }
      }
    }

    /**
     * Adds the amount to the element at the chosen end and to its first or last descendant on
     * every level, so each parent still equals the sum of its children.
     */
    private static void G(double amount, List elements, boolean first) {
      int guard = H.I;
      H._E element = (H._E) elements.get(first ? 0 : elements.size() - 1);
      while (element != null) {
        element.G(element.C() + amount);
        List children = element.C;
        if (children.isEmpty()) {
          element = null;
          continue;
        }
        element = (H._E) children.get(first ? 0 : children.size() - 1);
        if (guard != 0) {
          break;
        }
      }
    }

    /**
     * Takes the amount from elements starting at the chosen end until it is used up, and returns
     * at most the amount. Taking 50 where the last column has width 60 and minimum 30 takes 30
     * there and 20 from the next one.
     */
    private static double H(double amount, List elements, boolean first) {
      double remaining = amount;
      double shrunk = 0.0;
      if (first) {
        Iterator iterator = elements.iterator();
        do {
          if (!iterator.hasNext()) {
            break;
          }
          double step = L(remaining, (H._E) iterator.next(), first);
          remaining -= step;
          shrunk += step;
        } while (!(shrunk >= amount));
      } else {
        ListIterator iterator = elements.listIterator(elements.size());
        while (iterator.hasPrevious()) {
          double step = L(remaining, (H._E) iterator.previous(), first);
          remaining -= step;
          shrunk += step;
          if (shrunk >= amount) {
            break;
          }
        }
      }
      return Math.min(amount, shrunk);
    }

    /**
     * A parent first takes the reduction from its children and then from itself by what they gave;
     * because G clamps, the returned value is the reduction really made. Size 60 with minimum 30,
     * asked for 50, returns 30.
     */
    private static double L(double amount, H._E element, boolean first) {
      List children = element.C;
      double wanted = children.isEmpty() ? amount : H(amount, children, first);
      double size = element.C();
      element.G(size - wanted);
      return size - element.C();
    }
  }

  /**
   * Supplies header insets for table realizers and adjusts group bounds.
   */
  private static final class _G extends R {
    private static final X B = new X(0.0, 0.0, 0.0, 0.0);

    /**
     * Returns the header space as insets built in top, left, bottom, right order, and zero insets
     * for other realizers.
     */
    public X B($A node) {
      if (node instanceof H) {
        H realizer = (H) node;
        H._B header = new H._B();
        realizer.ǿ(header);
        realizer.ɜ(header);
        return new X(header.B, header.C, header.A, header.D);
      }
      return B;
    }

    /**
     * Works only on T groups for which Ǻ() holds, clearing that state first; when Ǝ() holds or X()
     * finds no children, it only enlarges the group to U's size, and only if T() allows it, never
     * shrinking it.
     */
    public void A($A node) {
      if (node instanceof T) {
        T group = (T) node;
        if (!group.Ǻ()) {
          return;
        }
        group.Ǳ(false);
        if (group.Ǝ() || X(group)) {
          if (!T()) {
            return;
          }
          Dimension2D minimum = U(group);
          double[] size = {minimum.getWidth(), minimum.getHeight()};
          Y(node, size);
          double width = group.B();
          boolean changed = false;
          if (width < size[0]) {
            width = size[0];
            changed = true;
          }
          double height = group.D();
          if (height < size[1]) {
            height = size[1];
            changed = true;
          }
          if (!changed) {
            return;
          }
          group.n(group.C(), group.A(), width, height);
          if (H.I == 0) {
            return;
          }
        }
        // Otherwise the group takes the rectangle from P, raised to the constraint minimum.
        Rectangle2D bounds = P(node);
        double[] size = {bounds.getWidth(), bounds.getHeight()};
        Y(node, size);
        node.n(bounds.getX(), bounds.getY(), size[0], size[1]);
      }
    }

    /**
     * Raises both entries of the size array in place to the constraint minimum when either is
     * below it.
     */
    private void Y($A node, double[] size) {
      com.welneria.obf.B.I.E constraints = node.t();
      if (constraints != null) {
        com.welneria.obf.B.J.I minimum = constraints.Ʊ();
        if (size[0] < minimum.È || size[1] < minimum.Ç) {
          size[0] = Math.max(size[0], minimum.È);
          size[1] = Math.max(size[1], minimum.Ç);
        }
      }
    }

    /**
     * True when there is no hierarchy or the owner node has no children in it.
     */
    private boolean X($A node) {
      com.welneria.obf.B.I.A.A hierarchy = R(node);
      return hierarchy == null || !hierarchy.E(node.o()).C();
    }
  }

  /**
   * Row element: N is the parent container, either the table or another row, and the owning
   * realizer is fixed.
   */
  private static final class _C extends H._E implements H._O {
    private H._M N;
    private final H realizer;

    _C(H realizer, double height, double minHeight, X insets) {
      this(realizer, null, height, minHeight, insets);
    }

    _C(H realizer, H._M parent, double height, double minHeight, X insets) {
      super(height, minHeight, insets);
      this.realizer = realizer;
      N = parent;
    }

    /**
     * Deep copy of a row: children are copied and attached to the copy, while the copy's own
     * parent is left null for the caller to set.
     */
    _C(H realizer, H._C source) {
      super(source);
      int guard = H.I;
      this.realizer = realizer;
      Iterator iterator = source.C.iterator();
      while (iterator.hasNext()) {
        H._C copy = new H._C(realizer, (H._C) iterator.next());
        copy.N = this;
        C.add(copy);
        if (guard != 0) {
          return;
        }
      }
      N = null;
    }

    H A() {
      return realizer;
    }

    public void Á(double minHeight) {
      F(minHeight);
    }

    public double µ() {
      return I();
    }

    public void ª(double height) {
      G(height);
    }

    public double ¤() {
      return C();
    }

    /**
     * Rows fit their top and bottom insets.
     */
    double K(X insets) {
      return insets.E + insets.B;
    }

    public Rectangle2D H() {
      return realizer.ɕ(this);
    }

    public H._O P() {
      return N(C.size());
    }

    /**
     * Adds a child row with the realizer's defaults. A first child that fits the parent's inner
     * height is stretched to it and nothing grows; otherwise the parent and every ancestor row
     * grow. A parent of 30 without insets takes a first child of 30 as is; a second child of 30
     * makes it 60.
     */
    public H._O N(int index) {
      boolean active = realizer.ɧ();
      if (active) {
        realizer.ɞ(false);
      }
      try {
        H._C row = new H._C(realizer, realizer.ɓ(), realizer.ɒ(), realizer.ǽ());
        H._B before = new H._B();
        realizer.ǿ(before);
        double height = realizer.ɗ();
        double inner = C();
        X insets = D();
        if (insets != null) {
          inner -= insets.E + insets.B;
        }
        double grow;
        // the ancestors grow unless the first child fits into the inner height
        if (!C.isEmpty() || row.¤() > inner) {
          grow = C.isEmpty() ? row.¤() - inner : row.¤();
          H._M ancestor = this;
          while (ancestor instanceof H._O) {
            H._O current = (H._O) ancestor;
            current.ª(current.¤() + grow);
            ancestor = current.Â();
          }
        } else {
          grow = 0.0;
          row.ª(inner);
        }
        C.add(index, row);
        row.N = this;
        H._B after = new H._B();
        realizer.ǿ(after);
        // The realizer grows by the added height and by any change in row header width that the
        // deeper nesting causes.
        realizer.ɳ(A().B() + after.C - before.C + after.D - before.D, height + grow);
        return row;
      } finally {
        if (active) {
          realizer.ɞ(active);
        }
      }
    }

    /**
     * Removal moves the row's children into its place; the last top-level row can be removed only
     * if it has children to take over.
     */
    public void º() {
      H._M parent = Â();
      if (parent == null) {
        throw new IllegalStateException("Parent container is null.");
      }
      H._L table = Ä();
      if (table == parent) {
        if (table.I.size() > 1 || O() > 0) {
          realizer.Ȕ(table, table.I, this);
          if (H.I == 0) {
            return;
          }
        }
        throw new IllegalStateException("Sole row in table.");
      }
      realizer.Ȕ(table, ((H._C) parent).C, this);
    }

    public H._O M(int index) {
      return (H._O) C.get(index);
    }

    public int O() {
      return C.size();
    }

    private H._L Ä() {
      return A().ĸ;
    }

    public List L() {
      return G;
    }

    public H._M Â() {
      return N;
    }

    /**
     * Validates the new parent before anything changes, then moves the row with the feature
     * switched off.
     */
    public void À(H._M parent) {
      Å(parent);
      boolean active = realizer.ɧ();
      if (active) {
        realizer.ɞ(false);
      }
      try {
        Ã(parent);
      } finally {
        if (active) {
          realizer.ɞ(active);
        }
      }
    }

    /**
     * heightDelta tracks the net change of the total row height, counting the moved row's height
     * as gained on attach and correcting that where the new parent absorbs it.
     */
    private void Ã(H._M parent) {
      H._B before = new H._B();
      realizer.ǿ(before);
      double widthDelta = 0.0;
      double heightDelta = 0.0;
      if (N instanceof H._L) {
        ((H._L) N).I.remove(this);
      } else if (N instanceof H._C) {
        H._C oldParent = (H._C) N;
        int position = ¥();
        oldParent.C.remove(position);
        // An old parent left without children keeps its height as a leaf, so the moved row adds
        // its full height.
        if (oldParent.C.isEmpty()) {
          heightDelta += C();
        } else {
          // the ancestors shrink only down to their minimum heights
          double shrink = C();
          H._M ancestor = N;
          // Ancestors shrink only as far as their minimums allow. A row of 30 leaving a parent of
          // 90 with minimum 50 shrinks it by 30; with minimum 80 it shrinks by 10, and the
          // remaining 20 goes to a neighbouring sibling chain.
          while (ancestor instanceof H._O) {
            H._O current = (H._O) ancestor;
            double spare = current.¤() - current.µ();
            if (shrink > spare) {
              shrink = spare;
            }
            ancestor = current.Â();
          }
          if (shrink < C()) {
            double rest = C() - shrink;
            heightDelta += rest;
            boolean atEnd = oldParent.C.size() == position;
            H._O sibling = (H._O) oldParent.C.get(atEnd ? position - 1 : position);
            while (sibling != null) {
              sibling.ª(sibling.¤() + rest);
              List children = sibling.L();
              if (children.isEmpty()) {
                sibling = null;
              } else {
                sibling = (H._O) children.get(atEnd ? children.size() - 1 : 0);
              }
            }
          }
          if (shrink > 0.0) {
            ancestor = N;
            while (ancestor instanceof H._O) {
              H._O current = (H._O) ancestor;
              current.ª(current.¤() - shrink);
              ancestor = current.Â();
            }
          }
        }
      }
      N = parent;
      if (N instanceof H._L) {
        ((H._L) N).I.add(this);
      } else if (N instanceof H._C) {
        H._C newParent = (H._C) N;
        newParent.C.add(this);
        // A first child adopts the new parent's inner height, or makes the ancestors grow by its
        // excess.
        if (newParent.C.size() == 1) {
          double parentHeight = newParent.¤();
          X insets = newParent.D();
          double inner = parentHeight - (insets.E + insets.B);
          double height = C();
          if (height < inner) {
            G(inner);
            heightDelta -= height;
          } else if (height > inner) {
            double grow = height - inner;
            H._M ancestor = newParent;
            while (ancestor instanceof H._O) {
              H._O current = (H._O) ancestor;
              current.ª(current.¤() + grow);
              ancestor = current.Â();
            }
            heightDelta = heightDelta - height + grow;
          } else {
            heightDelta -= height;
          }
        } else {
          H._M ancestor = newParent;
          while (ancestor instanceof H._O) {
            H._O current = (H._O) ancestor;
            current.ª(current.¤() + C());
            ancestor = current.Â();
          }
        }
      }
      H._B after = new H._B();
      realizer.ǿ(after);
      // A change in row header width from the new nesting widens or narrows the realizer as well.
      if (after.C != before.C || after.D != before.D) {
        widthDelta += after.C - before.C + (after.D - before.D);
      }
      if (heightDelta != 0.0 || widthDelta != 0.0) {
        realizer.ɱ(A().C(), A().A(), A().B() + widthDelta, A().D() + heightDelta);
        return;
      }
      realizer.ɭ();
    }

    /**
     * The row must be attached, the new parent must be non-null, must not be the row or one of its
     * descendants, and must lead up to this table.
     */
    private void Å(H._M parent) {
      if (N == null) {
        throw new IllegalStateException("Old parent is null.");
      }
      if (parent == null) {
        throw new IllegalArgumentException("New parent is null.");
      }
      H._M ancestor = parent;
      while (ancestor instanceof H._O) {
        if (ancestor == this) {
          throw new IllegalArgumentException("New parent is descendant of row.");
        }
        ancestor = ((H._O) ancestor).Â();
      }
      if (ancestor != Ä()) {
        throw new IllegalArgumentException("Parent does not belong to table.");
      }
    }

    /**
     * Index among the siblings, or -1 for a detached row.
     */
    public int ¥() {
      if (N == null) {
        return -1;
      }
      H._L table = Ä();
      return (table == N ? table.I : ((H._C) N).C).indexOf(this);
    }

    /**
     * Reorders the row among its siblings without changing any size; the index refers to the list
     * after the row has been taken out.
     */
    public void £(int index) {
      if (N == null) {
        throw new IllegalStateException("Parent container is null.");
      }
      int current = ¥();
      if (current != index) {
        H._L table = Ä();
        List siblings = table == N ? table.I : ((H._C) N).C;
        siblings.remove(current);
        siblings.add(index, this);
        realizer.ɭ();
      }
    }

    /**
     * Only leaf rows collect the nodes lying in their rectangle; rows with children return an
     * empty result.
     */
    public com.welneria.obf.B.A.X ¢() {
      com.welneria.obf.B.A.X nodes = new com.welneria.obf.B.A.X();
      if (C.isEmpty()) {
        realizer.ɹ(H(), nodes);
      }
      return nodes;
    }
  }

  /**
   * Column element, the horizontal counterpart of _C, with H_3 as the parent container.
   */
  private static final class _A extends H._E implements H._N {
    private H._R H_3;
    private final H realizer;

    _A(H realizer, double width, double minWidth, X insets) {
      this(realizer, null, width, minWidth, insets);
    }

    _A(H realizer, H._R parent, double width, double minWidth, X insets) {
      super(width, minWidth, insets);
      this.realizer = realizer;
      H_3 = parent;
    }

    /**
     * Deep copy of a column; the copy's parent is left null for the caller to set.
     */
    _A(H realizer, H._A source) {
      super(source);
      int guard = H.I;
      this.realizer = realizer;
      Iterator iterator = source.C.iterator();
      while (iterator.hasNext()) {
        H._A copy = new H._A(realizer, (H._A) iterator.next());
        copy.H_3 = this;
        C.add(copy);
        if (guard != 0) {
          return;
        }
      }
      H_3 = null;
    }

    H A() {
      return realizer;
    }

    public void d(double minWidth) {
      F(minWidth);
    }

    public double W() {
      return I();
    }

    public void c(double width) {
      G(width);
    }

    public double V() {
      return C();
    }

    /**
     * Columns fit their left and right insets.
     */
    double K(X insets) {
      return insets.D + insets.C;
    }

    public Rectangle2D H() {
      return realizer.Ǿ(this);
    }

    public H._N S() {
      return Q(C.size());
    }

    /**
     * Adds a child column, the horizontal counterpart of _C.N: a first child that fits the inner
     * width is stretched to it, otherwise the ancestors grow by the added width.
     */
    public H._N Q(int index) {
      int guard = H.I;
      boolean active = realizer.ɧ();
      if (active) {
        realizer.ɞ(false);
      }
      H._A result;
      try {
        H._A column = new H._A(realizer, realizer.ɰ(), realizer.ɟ(), realizer.Ǽ());
        H._B before = new H._B();
        realizer.ɜ(before);
        double width = realizer.ɬ();
        double inner = C();
        X insets = D();
        if (insets != null) {
          inner -= insets.D + insets.C;
        }
        double grow;
        // the ancestors grow unless the first child fits into the inner width
        if (!C.isEmpty() || column.V() > inner) {
          grow = C.isEmpty() ? column.V() - inner : column.V();
          H._R ancestor = this;
          while (ancestor instanceof H._N) {
            H._N current = (H._N) ancestor;
            current.c(current.V() + grow);
            ancestor = current.b();
          }
        } else {
          grow = 0.0;
          column.c(inner);
        }
        C.add(index, column);
        column.H_3 = this;
        H._B after = new H._B();
        realizer.ɜ(after);
        // The realizer grows by the added width and by any change in column header height.
        realizer.ɳ(width + grow, A().D() + after.B - before.B + after.A - before.A);
        result = column;
      } finally {
        if (active) {
          realizer.ɞ(active);
        }
      }
      if (com.welneria.obf.B.A.D.Ė) {
        guard++;
        H.I = guard;
      }
      return result;
    }

    /**
     * Removal moves the column's children into its place; the last top-level column can be removed
     * only if it has children.
     */
    public void ___2() {
      if (H_3 == null) {
        throw new IllegalStateException("Parent container is null.");
      }
      H._L table = e();
      if (table == H_3) {
        if (table.K.size() > 1 || R() > 0) {
          realizer.ɪ(table, table.K, this);
          if (H.I == 0) {
            return;
          }
        }
        throw new IllegalStateException("Sole column in table.");
      }
      realizer.ɪ(table, ((H._A) H_3).C, this);
    }

    public H._N T(int index) {
      return (H._N) C.get(index);
    }

    public int R() {
      return C.size();
    }

    private H._L e() {
      return A().ĸ;
    }

    public List U() {
      return G;
    }

    public H._R b() {
      return H_3;
    }

    public void a(H._R parent) {
      g(parent);
      boolean active = realizer.ɧ();
      if (active) {
        realizer.ɞ(false);
      }
      try {
        f(parent);
      } finally {
        if (active) {
          realizer.ɞ(active);
        }
      }
    }

    /**
     * Horizontal counterpart of _C.Ã: widthDelta tracks the net change of the total column width,
     * and header height changes adjust the realizer height.
     */
    private void f(H._R parent) {
      H._B before = new H._B();
      realizer.ɜ(before);
      double widthDelta = 0.0;
      double heightDelta = 0.0;
      if (H_3 instanceof H._L) {
        ((H._L) H_3).K.remove(this);
      } else if (H_3 instanceof H._A) {
        H._A oldParent = (H._A) H_3;
        int position = Z();
        oldParent.C.remove(position);
        if (oldParent.C.isEmpty()) {
          widthDelta += C();
        } else {
          // the ancestors shrink only down to their minimum widths
          double shrink = C();
          H._R ancestor = H_3;
          while (ancestor instanceof H._N) {
            H._N current = (H._N) ancestor;
            double spare = current.V() - current.W();
            if (shrink > spare) {
              shrink = spare;
            }
            ancestor = current.b();
          }
          if (shrink < C()) {
            double rest = C() - shrink;
            widthDelta += rest;
            boolean atEnd = oldParent.C.size() == position;
            H._N sibling = (H._N) oldParent.C.get(atEnd ? position - 1 : position);
            while (sibling != null) {
              sibling.c(sibling.V() + rest);
              List children = sibling.U();
              if (children.isEmpty()) {
                sibling = null;
              } else {
                sibling = (H._N) children.get(atEnd ? children.size() - 1 : 0);
              }
            }
          }
          if (shrink > 0.0) {
            ancestor = H_3;
            while (ancestor instanceof H._N) {
              H._N current = (H._N) ancestor;
              current.c(current.V() - shrink);
              ancestor = current.b();
            }
          }
        }
      }
      H_3 = parent;
      if (H_3 instanceof H._L) {
        ((H._L) H_3).K.add(this);
      } else if (H_3 instanceof H._A) {
        H._A newParent = (H._A) H_3;
        newParent.C.add(this);
        if (newParent.C.size() == 1) {
          double parentWidth = newParent.V();
          X insets = newParent.D();
          double inner = parentWidth - (insets.D + insets.C);
          double width = C();
          if (width < inner) {
            G(inner);
            widthDelta -= width;
          } else if (width > inner) {
            double grow = width - inner;
            H._R ancestor = newParent;
            while (ancestor instanceof H._N) {
              H._N current = (H._N) ancestor;
              current.c(current.V() + grow);
              ancestor = current.b();
            }
            widthDelta = widthDelta - width + grow;
          } else {
            widthDelta -= width;
          }
        } else {
          H._R ancestor = newParent;
          while (ancestor instanceof H._N) {
            H._N current = (H._N) ancestor;
            current.c(current.V() + C());
            ancestor = current.b();
          }
        }
      }
      H._B after = new H._B();
      realizer.ɜ(after);
      if (after.B != before.B || after.A != before.A) {
        heightDelta += after.B - before.B + (after.A - before.A);
      }
      if (heightDelta != 0.0 || widthDelta != 0.0) {
        realizer.ɱ(A().C(), A().A(), A().B() + widthDelta, A().D() + heightDelta);
        return;
      }
      realizer.ɭ();
    }

    /**
     * Same checks as _C.Å for columns.
     */
    private void g(H._R parent) {
      if (H_3 == null) {
        throw new IllegalStateException("Old parent is null.");
      }
      if (parent == null) {
        throw new IllegalArgumentException("New parent is null.");
      }
      H._R ancestor = parent;
      while (ancestor instanceof H._N) {
        if (ancestor == this) {
          throw new IllegalArgumentException("New parent is descendant of column.");
        }
        ancestor = ((H._N) ancestor).b();
      }
      if (ancestor != e()) {
        throw new IllegalArgumentException("Parent does not belong to table.");
      }
    }

    public int Z() {
      if (H_3 == null) {
        return -1;
      }
      H._L table = e();
      return (table == H_3 ? table.K : ((H._A) H_3).C).indexOf(this);
    }

    /**
     * Reorders the column among its siblings without changing sizes.
     */
    public void Y(int index) {
      if (H_3 == null) {
        throw new IllegalStateException("Parent container is null.");
      }
      int current = Z();
      if (current != index) {
        H._L table = e();
        List siblings = table == H_3 ? table.K : ((H._A) H_3).C;
        siblings.remove(current);
        siblings.add(index, this);
        realizer.ɭ();
      }
    }

    /**
     * Only leaf columns collect the nodes in their rectangle.
     */
    public com.welneria.obf.B.A.X X() {
      com.welneria.obf.B.A.X nodes = new com.welneria.obf.B.A.X();
      if (C.isEmpty()) {
        realizer.ɹ(H(), nodes);
      }
      return nodes;
    }
  }

  /**
   * Common state of rows and columns: B is an identity key kept by copies so label bindings
   * survive, C the mutable children with G as read-only view, E the minimum, F the size, A insets
   * that are never null and D_3 the selection flag.
   */
  private abstract static class _E {
    final Object B;
    final List C;
    final List G;
    private boolean D_3;
    private double E;
    private double F;
    private X A;

    /**
     * The starting size is the largest of size, minimum and insets sum; size 30 with left and
     * right insets of 20 starts at 40.
     */
    _E(double size, double minSize, X insets) {
      B = new Object();
      C = new ArrayList<>();
      G = Collections.unmodifiableList(C);
      A = insets == null ? H.Ľ : insets;
      E = minSize;
      F = Math.max(Math.max(size, minSize), K(A));
    }

    _E(H._E source) {
      B = source.B;
      C = new ArrayList<>(source.C.size());
      G = Collections.unmodifiableList(C);
      E = source.E;
      F = source.F;
      D_3 = source.D_3;
      A = source.A;
    }

    /**
     * Values of zero or below are ignored; a larger minimum raises the size and refreshes labels,
     * a smaller one leaves the size alone.
     */
    void F(double minSize) {
      if (minSize > 0.0) {
        E = minSize;
        if (F < minSize) {
          F = minSize;
          A().ɭ();
        }
      }
    }

    double I() {
      return E;
    }

    /**
     * The size never drops below the insets sum or the minimum; with minimum 30 and insets summing
     * to 10, a request of 20 gives 30. Labels refresh only when the stored value changes.
     */
    void G(double size) {
      double max = Math.max(size, Math.max(K(A), E));
      if (F != max) {
        F = max;
        A().ɭ();
      }
    }

    double C() {
      return F;
    }

    /**
     * Null gives zero insets; the size grows to fit the insets but labels are not refreshed here.
     */
    public void B(X insets) {
      if (insets == null) {
        A = H.Ľ;
      } else {
        A = insets;
      }
      if (F < K(A)) {
        F = K(A);
      }
    }

    public X D() {
      return A;
    }

    abstract double K(X insets);

    public boolean E() {
      return D_3;
    }

    public void J(boolean selected) {
      D_3 = selected;
    }

    public abstract Rectangle2D H();

    abstract H A();
  }

  private final class _L implements H._D {
    private final List I;
    private final List J;
    private final List K;
    private final List L;
    private X M;

    _L(double columnWidth, double rowHeight, double columnMinWidth, double rowMinHeight, X columnInsets, X rowInsets) {
      I = new ArrayList<>();
      J = Collections.unmodifiableList(I);
      I.add(new H._C(H.this, this, rowHeight, rowMinHeight, rowInsets));
      K = new ArrayList<>();
      K.add(new H._A(H.this, this, columnWidth, columnMinWidth, columnInsets));
      L = Collections.unmodifiableList(K);
      M = H.Ľ;
    }

    /**
     * Deep copy that attaches the copied rows and columns to this table and keeps the source
     * insets.
     */
    _L(H._L source) {
      int guard = H.I;
      I = new ArrayList<>(source.I.size());
      J = Collections.unmodifiableList(I);
      Iterator iterator = source.I.iterator();
      while (iterator.hasNext()) {
        H._C row = new H._C(H.this, (H._C) iterator.next());
        I.add(row);
        row.N = this;
        if (guard != 0) {
          break;
        }
      }
      K = new ArrayList<>(source.K.size());
      L = Collections.unmodifiableList(K);
      Iterator columnIterator = source.K.iterator();
      while (columnIterator.hasNext()) {
        H._A column = new H._A(H.this, (H._A) columnIterator.next());
        K.add(column);
        column.H_3 = this;
        if (guard != 0) {
          return;
        }
      }
      M = source.M;
    }

    public H q() {
      return H.this;
    }

    public int O() {
      return I.size();
    }

    public H._O M(int index) {
      return (H._O) I.get(index);
    }

    /**
     * Row under a node's position, only for nodes below the owner in the hierarchy, otherwise
     * null.
     */
    public H._O k(Y node) {
      H.this.ɤ(node);
      if (H.this.ɐ(node)) {
        $A realizer = q().Ȉ(node);
        return H.this.ȏ(realizer.d(), realizer.g());
      }
      return null;
    }

    public H._O r(double x, double y) {
      return H.this.ȏ(x, y);
    }

    /**
     * Moves a node into a leaf row: x is clamped into the row's horizontal span and y set to its
     * centre. Nodes not below the owner, or rows of another table, are ignored.
     */
    public void m(Y node, H._O row) {
      H.this.ɤ(node);
      if (H.this.ɐ(node) && x(row)) {
        if (!row.L().isEmpty()) {
          throw new IllegalArgumentException("row has child rows");
        }
        boolean active = H.this.ɧ();
        if (active) {
          H.this.ɞ(false);
        }
        try {
          Rectangle2D bounds = H.this.ɕ(row);
          QA graph = (QA) node.U();
          double centerX = graph.ƕ(node);
          if (centerX < bounds.getMinX()) {
            centerX = bounds.getMinX();
          }
          if (centerX > bounds.getMaxX()) {
            centerX = bounds.getMaxX();
          }
          graph.Ƣ(node, centerX, bounds.getCenterY());
        } finally {
          if (active) {
            H.this.ɞ(active);
          }
        }
      }
    }

    /**
     * True when the row's parent chain ends at this table.
     */
    private boolean x(H._O row) {
      int guard = H.I;
      H._M parent = row.Â();
      while (parent instanceof H._O) {
        parent = ((H._O) parent).Â();
        if (guard != 0) {
          return false;
        }
      }
      return parent == this;
    }

    /**
     * Selected rows at every depth, in pre-order.
     */
    public Collection p() {
      ArrayList selected = new ArrayList<>();
      v(I, selected);
      return selected;
    }

    private void v(List rows, List selected) {
      int guard = H.I;
      for (H._O row : (List<H._O>) rows) {
        if (row.E()) {
          selected.add(row);
        }
        if (row.L().isEmpty()) {
          continue;
        }
        v(row.L(), selected);
        if (guard != 0) {
          break;
        }
      }
    }

    public int R() {
      return K.size();
    }

    public H._N T(int index) {
      return (H._N) K.get(index);
    }

    public H._N n(Y node) {
      H.this.ɤ(node);
      if (H.this.ɐ(node)) {
        $A realizer = q().Ȉ(node);
        return H.this.ȅ(realizer.d(), realizer.g());
      }
      return null;
    }

    public H._N o(double x, double y) {
      return H.this.ȅ(x, y);
    }

    public void i(Y node, H._N column) {
      H.this.ɤ(node);
      if (H.this.ɐ(node) && s(column)) {
        if (!column.U().isEmpty()) {
          throw new IllegalArgumentException("column has child columns");
        }
        boolean active = H.this.ɧ();
        if (active) {
          H.this.ɞ(false);
        }
        try {
          Rectangle2D bounds = H.this.Ǿ(column);
          QA graph = (QA) node.U();
          double centerY = graph.Ɖ(node);
          if (centerY < bounds.getMinY()) {
            centerY = bounds.getMinY();
          }
          if (centerY > bounds.getMaxY()) {
            centerY = bounds.getMaxY();
          }
          graph.Ƣ(node, bounds.getCenterX(), centerY);
        } finally {
          if (active) {
            H.this.ɞ(active);
          }
        }
      }
    }

    private boolean s(H._N column) {
      int guard = H.I;
      H._R parent = column.b();
      while (parent instanceof H._N) {
        parent = ((H._N) parent).b();
        if (guard != 0) {
          return false;
        }
      }
      return parent == this;
    }

    public Collection h() {
      ArrayList selected = new ArrayList<>();
      y(K, selected);
      return selected;
    }

    private void y(List columns, List selected) {
      int guard = H.I;
      for (H._N column : (List<H._N>) columns) {
        if (column.E()) {
          selected.add(column);
        }
        if (column.U().isEmpty()) {
          continue;
        }
        y(column.U(), selected);
        if (guard != 0) {
          break;
        }
      }
    }

    /**
     * Sets the table insets, null meaning zero, and grows the realizer to fit the headers and the
     * top-level sizes, never shrinking it.
     */
    public void j(X insets) {
      int guard = H.I;
      if (insets == null) {
        M = H.Ľ;
      } else {
        M = insets;
      }
      H._B header = new H._B();
      H.this.ǿ(header);
      H.this.ɜ(header);
      double width = header.C + header.D;
      double height = header.B + header.A;
      Iterator iterator = U().iterator();
      while (iterator.hasNext()) {
        width += ((H._N) iterator.next()).V();
        if (guard != 0) {
          break;
        }
      }
      iterator = L().iterator();
      while (iterator.hasNext()) {
        height += ((H._O) iterator.next()).¤();
        if (guard != 0) {
          return;
        }
      }
      H.this.ɳ(width, height);
    }

    public X l() {
      return M;
    }

    public H._O P() {
      return N(I.size());
    }

    /**
     * Adds a top-level row with the default sizes; the realizer grows by its height and by any
     * change in row header width.
     */
    public H._O N(int index) {
      boolean active = H.this.ɧ();
      if (active) {
        H.this.ɞ(false);
      }
      try {
        H._B before = new H._B();
        H.this.ǿ(before);
        double height = H.this.ɗ();
        H._C row = new H._C(H.this, H.this.ɓ(), H.this.ɒ(), H.this.ǽ());
        I.add(index, row);
        row.N = this;
        H._B after = new H._B();
        H.this.ǿ(after);
        H.this.ɳ(q().B() + after.C - before.C + after.D - before.D, height + row.¤());
        return row;
      } finally {
        if (active) {
          H.this.ɞ(active);
        }
      }
    }

    public List L() {
      return J;
    }

    public int w(H._O row) {
      return I.indexOf(row);
    }

    /**
     * Reorders a top-level row; rows whose parent is not this table are ignored.
     */
    public void z(H._O row, int index) {
      if (row.Â() == this) {
        int current = w(row);
        if (current != index) {
          I.remove(current);
          I.add(index, row);
          H.this.ɭ();
        }
      }
    }

    public H._N S() {
      return Q(K.size());
    }

    /**
     * Adds a top-level column, growing the realizer by its width and by any change in column
     * header height.
     */
    public H._N Q(int index) {
      boolean active = H.this.ɧ();
      if (active) {
        H.this.ɞ(false);
      }
      try {
        H._B before = new H._B();
        H.this.ɜ(before);
        double width = H.this.ɬ();
        H._A column = new H._A(H.this, H.this.ɰ(), H.this.ɟ(), H.this.Ǽ());
        K.add(index, column);
        column.H_3 = this;
        H._B after = new H._B();
        H.this.ɜ(after);
        H.this.ɳ(width + column.V(), q().D() + after.B - before.B + after.A - before.A);
        return column;
      } finally {
        if (active) {
          H.this.ɞ(active);
        }
      }
    }

    public List U() {
      return L;
    }

    public int t(H._N column) {
      return K.indexOf(column);
    }

    /**
     * Reorders a top-level column; others are ignored.
     */
    public void u(H._N column, int index) {
      if (column.b() == this) {
        int current = t(column);
        if (current != index) {
          K.remove(current);
          K.add(index, column);
          H.this.ɭ();
        }
      }
    }
  }

  // space taken by the row and column headers
  private static final class _B {
    // top
    double B;
    // left
    double C;
    // bottom
    double A;
    // right
    double D;

    /**
     * Filled as an out-parameter by the header routines, which both read and overwrite its fields.
     */
    _B() {}
  }

  /**
   * Container of columns: the table or a column.
   */
  public interface _R {
    H._N S();

    H._N Q(int index);

    H._N T(int index);

    int R();

    List U();
  }

  /**
   * Container of rows: the table or a row.
   */
  public interface _M {
    H._O P();

    H._O N(int index);

    H._O M(int index);

    int O();

    List L();
  }

  /**
   * Column as seen from outside; sizes are clamped as described for _E.
   */
  public interface _N extends H._R {
    H._R b();

    void a(H._R parent);

    int Z();

    void Y(int index);

    void ___2();

    com.welneria.obf.B.A.X X();

    boolean E();

    void J(boolean selected);

    void d(double minWidth);

    double W();

    void c(double width);

    double V();

    Rectangle2D H();

    void B(X insets);

    X D();
  }

  /**
   * Row as seen from outside.
   */
  public interface _O extends H._M {
    H._M Â();

    void À(H._M parent);

    int ¥();

    void £(int index);

    void º();

    com.welneria.obf.B.A.X ¢();

    boolean E();

    void J(boolean selected);

    void Á(double minHeight);

    double µ();

    void ª(double height);

    double ¤();

    Rectangle2D H();

    void B(X insets);

    X D();
  }

  /**
   * Table as both row and column container, with lookups by point or node, node placement and
   * selection queries.
   */
  public interface _D extends H._M, H._R {
    H q();

    H._O r(double x, double y);

    H._O k(Y node);

    void m(Y node, H._O row);

    Collection p();

    H._N o(double x, double y);

    H._N n(Y node);

    void i(Y node, H._N column);

    Collection h();

    void j(X insets);

    X l();
  }

  // numbers the row and column keys while writing
  private static final class _F {
    /**
     * Numbers are handed out on first request from 0 upward, with separate maps for column keys
     * (B) and row keys (A).
     */
    final Map B = new HashMap<>();
    final Map A = new HashMap<>();

    _F() {}

    int D(H._N column) {
      return B(((H._E) column).B);
    }

    int B(Object key) {
      Integer index = (Integer) B.get(key);
      if (index == null) {
        index = new Integer(B.size());
        B.put(key, index);
      }
      return index;
    }

    int C(H._O row) {
      return A(((H._E) row).B);
    }

    int A(Object key) {
      Integer index = (Integer) A.get(key);
      if (index == null) {
        index = new Integer(A.size());
        A.put(key, index);
      }
      return index;
    }
  }

  // maps the stored numbers back to row and column keys while reading
  private static final class _I {
    /**
     * Keys are recorded while the table is read, before the label bindings that refer to them.
     */
    final Map A = new HashMap<>();
    final Map B = new HashMap<>();

    _I() {}

    void C(int index, H._N column) {
      A.put(new Integer(index), ((H._E) column).B);
    }

    Object D(int index) {
      Object key = A.get(new Integer(index));
      return key == null ? H._J.i : key;
    }

    void B(int index, H._O row) {
      B.put(new Integer(index), ((H._E) row).B);
    }

    Object A(int index) {
      Object key = B.get(new Integer(index));
      return key == null ? H._J.i : key;
    }
  }
}
