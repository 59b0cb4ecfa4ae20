package app.layout3;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Base of the text labels of the diagram: the parts of a node ({@link EdgeRealizer2}) and the
 * labels of an edge. A label holds its text, its visibility and the size of its text box; the
 * subclasses place the box relative to the element they belong to.
 */
public abstract class Label implements Cloneable {
    /** Space between the text and the border of the label box. */
    protected static final double INSET = 2.0;

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    protected String text;
    protected boolean visible = true;
    protected Font font = new Font("Dialog", Font.PLAIN, 12);
    protected double width;
    protected double height;

    protected Label() {
        this("");
    }

    protected Label(String text) {
        this.text = text == null ? "" : text;
        measure();
    }

    /**
     * Sets the text of this label; the box is measured again and the label placed again.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        update();
    }

    public String getText() {
        return text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * A label is hidden when it is switched off or has no text to show.
     */
    public boolean isHidden() {
        return !visible || text.length() == 0;
    }

    /**
     * Measures the text box again and lets the subclass place it.
     */
    public void update() {
        measure();
        place();
    }

    /**
     * Places the measured box relative to the labelled element.
     */
    protected abstract void place();

    private void measure() {
        if (text.length() == 0) {
            width = 0;
            height = 0;
            return;
        }
        Rectangle2D r = font.getStringBounds(text, FRC);
        width = r.getWidth() + 2 * INSET;
        height = font.getLineMetrics(text, FRC).getHeight() + 2 * INSET;
    }

    protected float getAscent() {
        return font.getLineMetrics(text.length() == 0 ? " " : text, FRC).getAscent();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
