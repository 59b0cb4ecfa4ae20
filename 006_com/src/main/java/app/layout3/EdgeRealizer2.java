package app.layout3;

import app.linked.Node3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A text part of a node: the node's main label and further labels such as the connectors of a
 * table node. The part belongs to a {@link NodeRealizer} (its owner) and is centered in the
 * owner's box; the locator and value say where the part is attached (a port locator and the
 * port it names, or the row or edge connector it stands for).
 */
public class EdgeRealizer2 extends Label {
    private static final byte VERSION = 0;

    private NodeRealizer owner;
    private Object locator;
    private Object value;
    private Color textColor = Color.black;
    /** Background of the part's box; null leaves it unfilled. */
    private Color fillColor;

    private boolean selected;

    /** Position of the part's box relative to the owner's upper left corner. */
    private double offsetX;
    private double offsetY;

    public EdgeRealizer2() {
        super();
    }

    public NodeRealizer getOwner() {
        return owner;
    }

    public void setOwner(NodeRealizer owner) {
        this.owner = owner;
        place();
    }

    /**
     * @return the graph node the owner draws, or null without owner or drawing
     */
    public Node3 getNode() {
        return owner == null ? null : owner.getDrawing();
    }

    public Object getLocator() {
        return locator;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the value that names the port when the part is placed by a port locator
     */
    public Object getPort() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Called by the owner after its size changed: the part is centered again.
     */
    public void onOwnerResized() {
        place();
    }

    protected void place() {
        if (owner == null) {
            offsetX = -width / 2.0;
            offsetY = -height / 2.0;
            return;
        }
        offsetX = (owner.getWidth() - width) / 2.0;
        offsetY = (owner.getHeight() - height) / 2.0;
    }

    private double getBoxX() {
        return (owner == null ? 0 : owner.getX()) + offsetX;
    }

    private double getBoxY() {
        return (owner == null ? 0 : owner.getY()) + offsetY;
    }

    /**
     * Extends the rectangle by the box of this part; a rectangle without width is replaced, as
     * the owner does with its own box.
     */
    public void expandBounds(Rectangle2D r) {
        if (isHidden()) {
            return;
        }
        double x = getBoxX();
        double y = getBoxY();
        if (r.getWidth() <= 0) {
            r.setFrame(x, y, width, height);
            return;
        }
        double minX = Math.min(x, r.getX());
        double maxX = Math.max(x + width, r.getX() + r.getWidth());
        double minY = Math.min(y, r.getY());
        double maxY = Math.max(y + height, r.getY() + r.getHeight());
        r.setFrame(minX, minY, maxX - minX, maxY - minY);
    }

    public void paint(Graphics2D g) {
        if (isHidden()) {
            return;
        }
        Color oldColor = g.getColor();
        java.awt.Font oldFont = g.getFont();
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(new Rectangle2D.Double(getBoxX(), getBoxY(), width, height));
        }
        g.setColor(textColor);
        g.setFont(font);
        g.drawString(text, (float) (getBoxX() + INSET), (float) (getBoxY() + INSET + getAscent()));
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * The clone has no owner; the owner that adds it sets itself.
     */
    public Object clone() {
        EdgeRealizer2 copy = (EdgeRealizer2) super.clone();
        copy.owner = null;
        return copy;
    }

    public void writeState(ObjectOutputStream out) throws IOException {
        out.writeByte(VERSION);
        out.writeUTF(text);
        out.writeBoolean(visible);
        out.writeObject(textColor);
        out.writeObject(fillColor);
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version != VERSION) {
            throw new IOException("unknown part version " + version);
        }
        text = in.readUTF();
        visible = in.readBoolean();
        textColor = (Color) in.readObject();
        fillColor = (Color) in.readObject();
        update();
    }
}
