/*
 * Composite node realizer that keeps an ordered list of child realizers and forwards nearly every
 * appearance, geometry, label, handle, hit-test and paint call to one selected child, the active
 * shape. When no child is active, those calls fall back to the inherited DummyNode behaviour, so
 * the group acts like a plain node. Choosing a child through setActiveShape binds the group and
 * that child to the group's graph node and, if the choice changed, tells the graph view with a
 * "realizer" event. The copying constructor and wrap duplicate each child and keep the matching
 * duplicate active. writeChildren and readChildren store the inherited state, then each child's
 * encoded class name and data, then the active child's index, and must keep that order in step.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.io.ClassNameCodec;
import com.welneria.obf.graph.io.CorruptDataException;
import com.welneria.obf.graph.model.CandidateList;
import com.welneria.obf.graph.model.Node2;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The only state added to DummyNode is the child list and the active pointer. Every override reads
 * activeShape at call time, so switching the active child at once changes what all getters below
 * return.
 */
public class GroupShape extends DummyNode {

	/**
	 * Raw list of NodeRealizer instances, cast back in childAt; the position in this list is what
	 * writeChildren stores to remember which child was active.
	 */
	private List children = new ArrayList();
	// Child that receives all delegated calls; null means this realizer handles them itself.
	private NodeRealizer activeShape;

	/**
	 * Creates an empty group with no active child, so every call goes to the inherited node
	 * behaviour until a child is added and selected.
	 */
	public GroupShape() {
	  this.children = new ArrayList();
	  this.activeShape = null;
	}

	/**
	 * Copies the inherited state through the super constructor. If the source is itself a
	 * GroupShape, each child is duplicated in order and the duplicate of the source's active shape
	 * becomes active here; for example, source children [a, b] with b active give [a', b'] with b'
	 * active. A source of any other realizer type gives a group with no children.
	 */
	public GroupShape(NodeRealizer labelText) {
		super(labelText);
		this.children = new ArrayList();
		if (labelText instanceof GroupShape) {
			GroupShape toClone = (GroupShape) labelText;
			for (int i = 0; i < toClone.childCount(); ++i) {
				NodeRealizer child = toClone.childAt(i);
				NodeRealizer childDup = child.duplicate();
				this.children.add(childDup);
				// Reference comparison: a child that is equal to but not the same object as the
				// active shape is not selected.
				if (child == toClone.getActiveShape()) {
					setActiveShape(childDup);
				}
				if (NodeRealizer.FLAG) {
					break;
				}
			}
		}
	}
	
	private void copyChildren(GroupShape labelText) {

      for (int i = 0; i < labelText.childCount(); ++i) {
        NodeRealizer child = labelText.childAt(i);
        NodeRealizer childDup = child.duplicate();
        this.children.add(childDup);
        if (child == labelText.getActiveShape()) {
          this.setActiveShape(childDup);
        }
        if (NodeRealizer.FLAG) {
          break;
        }
      }
    }

     /**
      * Returns a new group built by the copying constructor, so its children are duplicates of the
      * argument's children rather than shared instances.
      */
     public NodeRealizer wrap(NodeRealizer labelText) {
		return new GroupShape(labelText);
	}

	/**
	 * Appends without selecting the child; it receives no delegated calls until passed to
	 * setActiveShape. The same instance can be added more than once.
	 */
	public void addChild(NodeRealizer child) {
		this.children.add(child);
	}

	/**
	 * Removes the first element equal to the argument, as ArrayList.remove(Object) does;
	 * activeShape is not changed by this method.
	 */
	public void removeChild(NodeRealizer labelText) {
		this.children.remove(labelText);
	}

	public int childCount() {
		return this.children.size();
	}

	/**
	 * The index must lie in 0..childCount()-1, otherwise ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public NodeRealizer childAt(int labelText) {
		return (NodeRealizer) this.children.get(labelText);
	}

	/**
	 * Replaces the list entry only; activeShape keeps referring to the same object as before.
	 */
	public void setChildAt(int labelText, NodeRealizer realizer) {
		this.children.set(labelText, realizer);
	}

	public NodeRealizer getActiveShape() {
		return this.activeShape;
	}

	/**
	 * Passing null or the group itself clears the active shape, which makes all delegating methods
	 * use the inherited behaviour again. The group is then rebound to its current node, which also
	 * binds the new active child. A realizer event naming this group as both old and new realizer
	 * fires only when there is a node, the active shape really changed and a graph view exists;
	 * selecting the same child again fires nothing.
	 */
	public void setActiveShape(NodeRealizer labelText) {

      // Kept so the change test below compares with the value from before this call.
      NodeRealizer oldShape = this.activeShape;
      if (labelText == this || labelText == null) {
    	this.activeShape = null;
        if (NodeRealizer.FLAG) {
          this.activeShape = labelText;
        }
      } else {
        this.activeShape = labelText;
      }
      Node2 node = this.getNode();
      // Runs even when nothing changed, so the active child always ends up bound to the same node
      // as the group.
      this.attachTo(node);
      if (node != null && this.activeShape != oldShape) {
        GraphView view = this.getGraphView();
        if (view != null) {
          view.fireRealizerEvent(node, "realizer", this, this);
        }
      }
    }

	/**
	 * Binds the inherited state first, then the active child, so both report the same node; with
	 * no active child only the group is bound.
	 */
	void attachTo(Node2 labelText) {
      super.attachTo(labelText);
      if (this.activeShape != null) {
        this.activeShape.attachTo(labelText);
      }
    }

	/**
	 * Pattern shared by the setters below: with no active child the inherited setter stores the
	 * value and the method returns; otherwise only the active child is updated and the group's
	 * inherited value stays as it was. After switching active child, the getters report the new
	 * child's own values, not ones set earlier.
	 */
	public void setStrokeColor(Color labelText) {
      if (this.activeShape == null) {
        super.setStrokeColor(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setStrokeColor(labelText);
    }

	/**
	 * Getters mirror the setters: read from the active child when there is one, else from the
	 * inherited state.
	 */
	public Color getStrokeColor() {
		return this.activeShape == null?super.getStrokeColor():this.activeShape.getStrokeColor();
	}

	public void setFillColor(Color fillColor) {
      if (this.activeShape == null) {
        super.setFillColor(fillColor);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setFillColor(fillColor);
    }

	public Color getFillColor() {
		return this.activeShape == null?super.getFillColor():this.activeShape.getFillColor();
	}

	public void setTextColor(Color labelText) {
      if (this.activeShape == null) {
        super.setTextColor(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setTextColor(labelText);
    }

	public Color getTextColor() {
		return this.activeShape == null?super.getTextColor():this.activeShape.getTextColor();
	}

	public void setLineStyle(LineStyle lineType) {
      if (this.activeShape == null) {
        super.setLineStyle(lineType);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setLineStyle(lineType);
    }

	public LineStyle getLineStyle() {
		return this.activeShape == null?super.getLineStyle():this.activeShape.getLineStyle();
	}

	public void setVisible(boolean visible) {
      if (this.activeShape == null) {
        super.setVisible(visible);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setVisible(visible);
    }

	public boolean isVisible() {
		return this.activeShape == null?super.isVisible():this.activeShape.isVisible();
	}

	/**
	 * Unlike the other setters, this delegates only when the active child is a DummyNode, the type
	 * that has depth. A null active child fails the instanceof test as well, so in both cases the
	 * inherited depth is set.
	 */
	public void setDepth(byte labelText) {
      if (this.activeShape instanceof DummyNode) {
        ((DummyNode)this.activeShape).setDepth(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      super.setDepth(labelText);
    }

	/**
	 * Uses the same DummyNode test as setDepth, so depth is written and read on the same object.
	 */
	public byte getDepth() {
		return this.activeShape instanceof DummyNode?((DummyNode)this.activeShape).getDepth():super.getDepth();
	}

	public void setLabel(String label) {
      if (this.activeShape == null) {
        super.setLabel(label);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setLabel(label);
    }

	public String getLabel() {
		return this.activeShape == null?super.getLabel():this.activeShape.getLabel();
	}

	public Label getBounds2() {
		return this.activeShape == null?super.getBounds2():this.activeShape.getBounds2();
	}

	/**
	 * Label placement goes to the same object whose label getLabel and getBounds2 return.
	 */
	public void setAlignmentX(Label labelText) {
      if (this.activeShape == null) {
        super.setAlignmentX(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setAlignmentX(labelText);
    }

	public void setAlignmentY(Label labelText) {
      if (this.activeShape == null) {
    	 super.setAlignmentY(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setAlignmentY(labelText);
    }

	public void setAnchorMode(Label labelText) {
      if (this.activeShape == null) {
        super.setAnchorMode(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setAnchorMode(labelText);
    }

	public void removeLabelAt(int index) {
      if (this.activeShape == null) {
        super.removeLabelAt(index);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.removeLabelAt(index);
    }

	public Label getAlignment() {
		return this.activeShape == null?super.getAlignment():this.activeShape.getAlignment();
	}

	public Label getHandleAt(int labelText) {
		return this.activeShape == null?super.getHandleAt(labelText):this.activeShape.getHandleAt(labelText);
	}

	public int getHandleCount() {
		return this.activeShape == null?super.getHandleCount():this.activeShape.getHandleCount();
	}

	/**
	 * Handle edits and queries all go to the object chosen by activeShape, so handles added while
	 * one child is active are not returned through the group after another child becomes active.
	 */
	public void addHandle(NodePort labelText) {
      if (this.activeShape == null) {
        super.addHandle(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.addHandle(labelText);
    }

	public void setSelectionState(int labelText) {
      if (this.activeShape == null) {
    	super.setSelectionState(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setSelectionState(labelText);
    }

	public void removeHandle(NodePort labelText) {
      if (this.activeShape == null) {
        super.removeHandle(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.removeHandle(labelText);
    }

	public NodePort findHandle(int labelText) {
		return this.activeShape == null?super.findHandle(labelText):this.activeShape.findHandle(labelText);
	}

	public int getHandleIndexCount() {
		return this.activeShape == null?super.getHandleIndexCount():this.activeShape.getHandleIndexCount();
	}

	public Iterator handleIterator() {
		return this.activeShape == null?super.handleIterator():this.activeShape.handleIterator();
	}

	/**
	 * Protected hook forwarded like the public setters, so invalidation reaches the realizer whose
	 * geometry the group reports.
	 */
	protected void invalidateLayout() {
      if (this.activeShape == null) {
        super.invalidateLayout();
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.invalidateLayout();
    }

	/**
	 * Package-private lookups forward the same way as the public handle methods, so a handle and
	 * its key come from the same realizer.
	 */
	NodePort findHandleFor(Object labelText) {
		return this.activeShape == null?super.findHandleFor(labelText):this.activeShape.findHandleFor(labelText);
	}

	Object handleKey(NodePort labelText) {
		return this.activeShape == null?super.handleKey(labelText):this.activeShape.handleKey(labelText);
	}

	/**
	 * Position and size are the active child's own; the group computes no bounds over its other
	 * children.
	 */
	public double getX() {
		return this.activeShape == null?super.getX():this.activeShape.getX();
	}

	public double getY() {
		return this.activeShape == null?super.getY():this.activeShape.getY();
	}

	/**
	 * Moves only the active child; other children keep their coordinates and are reported as they
	 * are once they become active.
	 */
	public void setLocation(double labelText, double labelText1) {
      if (this.activeShape == null) {
        super.setLocation(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setLocation(labelText, labelText1);
    }

	public void setWidth(double labelText) {
      if (this.activeShape == null) {
        super.setWidth(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setWidth(labelText);
    }

	public void setHeight(double labelText) {
      if (this.activeShape == null) {
        super.setHeight(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setHeight(labelText);
    }

	public double getWidth() {
		return this.activeShape == null?super.getWidth():this.activeShape.getWidth();
	}

	public double getHeight() {
		return this.activeShape == null?super.getHeight():this.activeShape.getHeight();
	}

	public void setSize(double labelText, double labelText1) {
      if (this.activeShape == null) {
        super.setSize(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setSize(labelText, labelText1);
    }

	public void setMinWidth(double labelText) {
      if (this.activeShape == null) {
        super.setMinWidth(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setMinWidth(labelText);
    }

	public void setMinHeight(double labelText) {
      if (this.activeShape == null) {
        super.setMinHeight(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setMinHeight(labelText);
    }

	public void translate(double labelText, double labelText1) {
      if (this.activeShape == null) {
        super.translate(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.translate(labelText, labelText1);
    }

	public double getMinX() {
		return this.activeShape == null?super.getMinX():this.activeShape.getMinX();
	}

	public double getMinY() {
		return this.activeShape == null?super.getMinY():this.activeShape.getMinY();
	}

	public void setBoundsRect(double labelText, double labelText1, double labelText2, double labelText3) {
      if (this.activeShape == null) {
        super.setBoundsRect(labelText, labelText1, labelText2, labelText3);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setBoundsRect(labelText, labelText1, labelText2, labelText3);
    }

	public void setFrame(Rectangle2D labelText) {
      if (this.activeShape == null) {
        super.setFrame(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setFrame(labelText);
    }

	public void setPosition(double payloadMesg, double who) {
      if (this.activeShape == null) {
        super.setPosition(payloadMesg, who);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setPosition(payloadMesg, who);
    }

	public void setOpacity(double labelText) {
      if (this.activeShape == null) {
        super.setOpacity(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setOpacity(labelText);
    }

	public void setRotation(double labelText) {
      if (this.activeShape == null) {
        super.setRotation(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setRotation(labelText);
    }

	public void setLocked(boolean labelText) {
      if (this.activeShape == null) {
    	 super.setLocked(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setLocked(labelText);
    }

	public boolean isLocked() {
		return this.activeShape == null?super.isLocked():this.activeShape.isLocked();
	}

	/**
	 * Whole flag bytes set here and single flags set through setStyleFlag land on the same object,
	 * the active child or else the inherited state.
	 */
	public void setStyleFlags(byte labelText) {
      if (this.activeShape == null) {
        super.setStyleFlags(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setStyleFlags(labelText);
    }

	public byte getStyleFlags() {
		return this.activeShape == null?super.getStyleFlags():this.activeShape.getStyleFlags();
	}

	public void setStyleFlag(byte labelText, boolean labelText1) {
      if (this.activeShape == null) {
        super.setStyleFlag(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setStyleFlag(labelText, labelText1);
    }

	/**
	 * Selection state is held by the active child too, and isSelected reads that same object.
	 */
	public void setSelected(boolean labelText) {
      if (this.activeShape == null) {
        super.setSelected(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setSelected(labelText);
    }

	public boolean isSelected() {
		return this.activeShape == null?super.isSelected():this.activeShape.isSelected();
	}

	public Rectangle2D.Double getOutline() {
		return this.activeShape == null?super.getOutline():this.activeShape.getOutline();
	}

	/**
	 * Hit tests use the active child's geometry, so a point that only lies inside an inactive
	 * child does not hit the group.
	 */
	public byte getHandleHit(double labelText, double labelText1) {
		return this.activeShape == null?super.getHandleHit(labelText, labelText1):this.activeShape.getHandleHit(labelText, labelText1);
	}

	public boolean intersectsLine(double labelText, double labelText1, double labelText2, double labelText3, Point2D labelText4) {
		return this.activeShape == null?super.intersectsLine(labelText, labelText1, labelText2, labelText3, labelText4):this.activeShape.intersectsLine(labelText, labelText1, labelText2, labelText3, labelText4);
	}

	public boolean containsLine(double labelText, double labelText1, double labelText2, double labelText3, Point2D labelText4) {
		return this.activeShape == null?super.containsLine(labelText, labelText1, labelText2, labelText3, labelText4):this.activeShape.containsLine(labelText, labelText1, labelText2, labelText3, labelText4);
	}

	public void setFrameMode(Rectangle2D labelText, byte labelText1) {
      if (this.activeShape == null) {
    	  super.setFrameMode(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setFrameMode(labelText, labelText1);
    }

	public void setClipRect(Rectangle2D labelText) {
      if (this.activeShape == null) {
        super.setClipRect(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.setClipRect(labelText);
    }

	public boolean intersectsRect(double labelText, double labelText1, double labelText2, double labelText3) {
		return this.activeShape == null?super.intersectsRect(labelText, labelText1, labelText2, labelText3):this.activeShape.intersectsRect(labelText, labelText1, labelText2, labelText3);
	}

	public boolean containsPoint(double labelText, double labelText1) {
		return this.activeShape == null?super.containsPoint(labelText, labelText1):this.activeShape.containsPoint(labelText, labelText1);
	}

	public boolean containsRect(double labelText, double labelText1, double labelText2, double labelText3) {
		return this.activeShape == null?super.containsRect(labelText, labelText1, labelText2, labelText3):this.activeShape.containsRect(labelText, labelText1, labelText2, labelText3);
	}

	public CandidateList getAnchorAt(double labelText) {
		return this.activeShape == null?super.getAnchorAt(labelText):this.activeShape.getAnchorAt(labelText);
	}

	/**
	 * Unlike the other getters this has no inherited fallback: with no active child it returns
	 * null.
	 */
	public NodeFactory getOwnerCanvas() {
		NodeRealizer realizer = this.getActiveShape();
		return realizer != null?realizer.getOwnerCanvas():null;
	}

	/**
	 * Painting goes to the active child or the inherited code; no paint method here iterates the
	 * children list, so inactive children are not drawn through the group.
	 */
	protected void paintChildren(Graphics2D labelText) {
      if (this.activeShape == null) {
        super.paintChildren(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintChildren(labelText);
    }

	public void paintSelection(Graphics2D labelText) {
      if (this.activeShape == null) {
        super.paintSelection(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintSelection(labelText);
    }

	public void paintWithStyle(Graphics2D labelText, byte labelText1) {
      if (this.activeShape == null) {
        super.paintWithStyle(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintWithStyle(labelText, labelText1);
    }

	public void paintOutline(Graphics2D labelText, byte labelText1) {
      if (this.activeShape == null) {
        super.paintOutline(labelText, labelText1);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintOutline(labelText, labelText1);
    }

	public void paintHandles(Graphics2D labelText) {
      if (this.activeShape == null) {
        super.paintHandles(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintHandles(labelText);
    }

	public void paintLabel(Graphics2D labelText) {

      if (this.activeShape == null) {
        super.paintLabel(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintLabel(labelText);
    }

	public void paintShadow(Graphics2D labelText) {
      if (this.activeShape == null) {
        super.paintShadow(labelText);
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.paintShadow(labelText);
    }

	public void refresh() {
      if (this.activeShape == null) {
        super.refresh();
        if (!NodeRealizer.FLAG) {
          return;
        }
      }

      this.activeShape.refresh();
    }

	/**
	 * Writes a zero byte, the inherited state, the child count, then per child its class name
	 * encoded by ClassNameCodec followed by the child's own data, and finally the list index of
	 * the active child. readChildren reads these in the same order, so both sides must change
	 * together. For three children with the second one active, the trailing int is 1.
	 */
	public void writeChildren(ObjectOutputStream labelText) throws IOException {
      // Stays 0 when no child in the list is the active shape.
      int activeShapePos = 0;

      // format version marker
      labelText.writeByte(0);
      super.writeChildren(labelText);
      labelText.writeInt(this.children.size());

      for (int i = 0; i < this.children.size(); ++i) {
        NodeRealizer child = (NodeRealizer)this.children.get(i);
        // The class name lets readChildren create the same concrete type through its no-argument
        // constructor before the child reads its own data.
        labelText.writeObject(ClassNameCodec.encode(child.getClass().getName()));
        child.writeChildren(labelText);
        if (NodeRealizer.FLAG) {
          return;
        }
        
        // Reference match, as in the copying constructor.
        if (child == this.activeShape) {
          activeShapePos = i;
        }
      }

      labelText.writeInt(activeShapePos);
    }

	/**
	 * Reverses writeChildren: checks the leading zero byte, restores inherited state, recreates
	 * each child from its stored class name and lets it read its data, then selects the active
	 * child by the stored index. Read children are appended to the existing list, which is not
	 * cleared first.
	 */
	public void readChildren(ObjectInputStream labelText) throws IOException,
      ClassNotFoundException {
      byte CHILDREN_END_OF_BLOCK = 0;
      int childCount;
      byte verifyMarker = labelText.readByte();
      // A byte other than 0 here means the stream is not at data written by writeChildren;
      // CorruptDataException receives the expected value 0 and the byte actually read.
      if (verifyMarker != CHILDREN_END_OF_BLOCK) {
        throw new CorruptDataException((byte)0, verifyMarker);
      }
      
      super.readChildren(labelText);
      childCount = labelText.readInt();
      
      for (int i = 0; i < childCount; ++i) {
        try {
	      String className = ClassNameCodec.decode((String)labelText.readObject());
	      // Loads the named class with initialization off and with this class's loader, so the
	      // type check below runs before the class is initialized.
	      Class childClass = Class.forName(className, false, GroupShape.class.getClassLoader());
	      // Names of classes that are not NodeRealizer types stop the read with an IOException
	      // before any instance is created.
	      if (!NodeRealizer.class.isAssignableFrom(childClass)) {
	        throw new IOException("Unexpected child type: " + className);
	      }
	      // Class.newInstance needs an accessible no-argument constructor; its
	      // InstantiationException and IllegalAccessException are rethrown below as IOException
	      // carrying only the message.
	      NodeRealizer child = (NodeRealizer) childClass.newInstance();
          // The child is bound to the group's node only while it reads its data and is unbound
          // afterwards; it is bound again only if setActiveShape later selects it.
          child.attachTo(this.getNode());
          child.readChildren(labelText);
          child.attachTo((Node2)null);
          this.addChild(child);
        } catch (InstantiationException labelText2) {
          throw new IOException(labelText2.getMessage());
        } catch (IllegalAccessException e1) {
          throw new IOException(e1.getMessage());
        }

        if (NodeRealizer.FLAG) {
          return;
        }
      }   
      // setActiveShape also rebinds the group and the chosen child to the node and may fire a
      // realizer event.
      this.setActiveShape(this.childAt(labelText.readInt()));
    }  
  
}
